package cn.trinea.android.common.entity;

/**
 * Part of the stand-in for the trinea common library (see ImageCache): one cached value with the
 * times it entered the cache and was last used.
 */
public class CacheObject<V> {
	private final V data;
	private final long enterTime = System.currentTimeMillis();
	private long usedTime = enterTime;

	public CacheObject(V data) {
		this.data = data;
	}

	public V getData() {
		return data;
	}

	public long getEnterTime() {
		return enterTime;
	}

	public long getUsedTime() {
		return usedTime;
	}

	public void use() {
		usedTime = System.currentTimeMillis();
	}
}
