package com.sina.weibo.sdk.api.share;

import android.content.Context;

/**
 * Part of the stand-in for Weibo sign-in (see com.sina.weibo.sdk.auth.WeiboAuth): the host has no
 * Weibo app unless appInstalled says so.
 */
public class WeiboShareSDK {
	public static boolean appInstalled;

	/**
	 * context and appKey are ignored here, whereas the real SDK checks the device for the Weibo
	 * app.
	 */
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean isWeiboAppInstalled() {
				return appInstalled;
			}
		};
	}
}
