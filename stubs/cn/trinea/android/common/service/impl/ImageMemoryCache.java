/*
 * Holds drawables by URL in a map of at most maxSize entries. getFromMemory drops an entry older
 * than validTime (when validTime is non-negative) and marks a hit as used. putInMemory evicts the
 * entry that removeType orders first.
 */
package cn.trinea.android.common.service.impl;

import android.graphics.drawable.Drawable;
import android.view.View;

import cn.trinea.android.common.entity.CacheObject;
import cn.trinea.android.common.entity.FailedReason;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in for the trinea common library (see ImageCache): the pictures kept in
 * memory, at most maxSize of them, and the listener told about each request.
 */
public class ImageMemoryCache {

	public interface OnImageCallbackListener {
		void onPreGet(String imageUrl, View view);

		void onGetNotInCache(String imageUrl, View view);

		void onGetSuccess(String imageUrl, Drawable imageDrawable, View view, boolean isInCache);

		void onGetFailed(String imageUrl, Drawable loadingDrawable, View view, FailedReason failedReason);
	}

	private final Map<String, CacheObject<Drawable>> memory = new HashMap<String, CacheObject<Drawable>>();
	private final int maxSize;
	private Comparator<CacheObject<?>> removeType = new RemoveTypeLastUsedTimeFirst<String>();
	private long validTime = -1;
	protected OnImageCallbackListener listener;

	public ImageMemoryCache(int maxSize) {
		this.maxSize = maxSize;
	}

	public void setOnImageCallbackListener(OnImageCallbackListener listener) {
		this.listener = listener;
	}

	public void setCacheFullRemoveType(RemoveTypeLastUsedTimeFirst<String> removeType) {
		this.removeType = removeType;
	}

	/** How long, in ms, a picture stays valid; negative keeps it for good. */
	public void setValidTime(long validTime) {
		this.validTime = validTime;
	}

	protected synchronized CacheObject<Drawable> getFromMemory(String url) {
		CacheObject<Drawable> object = memory.get(url);
		if (object != null && validTime >= 0 && System.currentTimeMillis() - object.getEnterTime() > validTime) {
			memory.remove(url);
			object = null;
		}
		if (object != null) {
			object.use();
		}
		return object;
	}

	protected synchronized CacheObject<Drawable> putInMemory(String url, Drawable drawable) {
		if (memory.size() >= maxSize && !memory.containsKey(url)) {
			CacheObject<Drawable> first = Collections.min(memory.values(), removeType);
			memory.values().remove(first);
		}
		CacheObject<Drawable> object = new CacheObject<Drawable>(drawable);
		memory.put(url, object);
		return object;
	}
}
