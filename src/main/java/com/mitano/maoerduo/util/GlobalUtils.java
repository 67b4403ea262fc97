/*
 * Everything here is static and set from outside, so the values last for the whole process.
 * Nothing is initialised beyond the empty collections. XR and YR can only be set through their
 * setters, and only XR has a getter. The two lists are synchronized, but the two image maps are
 * plain HashMaps.
 */
package com.mitano.maoerduo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.trinea.android.common.service.impl.ImageCache;

import com.mitano.maoerduo.entity.Blog;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State shared by all screens: the screen metrics SplashActivity records, the image cache, the
 * picture being edited and the sign-in objects.
 */
public class GlobalUtils {
	public static ImageCache IMAGE_CACHE;
	public static int screenWidth;
	public static int screenHeight;
	public static float density;
	public static int densityDPI;
	public static float widthInch;
	public static float heightInch;
	public static float scale;
	private static float XR;
	private static float YR;

	public static Bitmap editingBitmap;
	public static String title;
	public static Blog tempBlog;
	/** Ids of blogs deleted in this run; the lists drop them when they draw them. */
	public static List<Integer> blogIds = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Synchronized like blogIds. Iterating over it still needs a synchronized block on the list
	 * itself.
	 */
	public static List<String> imageUrlList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The values are weak references, so a cached bitmap can be collected, after which get()
	 * returns null.
	 */
	public static Map<String, WeakReference<Bitmap>> imageCaches = new HashMap<String, WeakReference<Bitmap>>();
	public static Map<String, ArrayList<Integer>> imageCacheMap = new HashMap<String, ArrayList<Integer>>();

	public static IWeiboShareAPI mWeiboShareAPI;
	public static WeiboAuth mWeiboAuth;
	public static Tencent mTencent;
	public static QQAuth mQQAuth;

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as offline.
		return info != null && info.isConnected();
	}

	public static void setXR(float xr) {
		XR = xr;
	}

	public static float getXR() {
		return XR;
	}

	public static void setYR(float yr) {
		YR = yr;
	}

	public static void setScale(float s) {
		scale = s;
	}

	public static void setDensity(float d) {
		density = d;
	}

	public static void setDensityDPI(int dpi) {
		densityDPI = dpi;
	}

	public static int getDensityDPI() {
		return densityDPI;
	}

	public static void setWidthInch(float inch) {
		widthInch = inch;
	}

	public static void setHeightInch(float inch) {
		heightInch = inch;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}
}
