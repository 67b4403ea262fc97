package cn.trinea.android.common.service.impl;

import cn.trinea.android.common.entity.CacheObject;

import java.util.Comparator;

/**
 * Part of the stand-in for the trinea common library (see ImageCache): when the cache is full, the
 * entry used longest ago goes first.
 */
public class RemoveTypeLastUsedTimeFirst<T> implements Comparator<CacheObject<?>> {

	@Override
	public int compare(CacheObject<?> a, CacheObject<?> b) {
		return Long.compare(a.getUsedTime(), b.getUsedTime());
	}
}
