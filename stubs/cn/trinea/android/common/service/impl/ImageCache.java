package cn.trinea.android.common.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.trinea.android.common.entity.CacheObject;
import cn.trinea.android.common.entity.FailedReason;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the image cache of the trinea common library, which no registry serves, written
 * from the app's calls: pictures are kept in memory and as files in the cache folder, missing ones
 * are downloaded with HttpURLConnection on worker threads, and the listener hears of each result
 * on the main thread. The folder's index is saved to and reloaded from the app's preferences.
 */
public class ImageCache extends ImageMemoryCache {
	private final int fileMaxSize;
	private final Map<String, String> files = new LinkedHashMap<String, String>();
	private final Map<String, List<View>> waiting = new HashMap<String, List<View>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "image-cache");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Context context;
	private String cacheFolder;
	private int httpReadTimeOut = 10000;
	private boolean openWaitingQueue;

	public ImageCache(int memoryMaxSize, int fileMaxSize) {
		super(memoryMaxSize);
		this.fileMaxSize = fileMaxSize;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCacheFolder(String cacheFolder) {
		this.cacheFolder = cacheFolder;
		new File(cacheFolder).mkdirs();
	}

	public void setHttpReadTimeOut(int httpReadTimeOut) {
		this.httpReadTimeOut = httpReadTimeOut;
	}

	/** With the queue open, every view asking for a picture that is on its way gets it too. */
	public void setOpenWaitingQueue(boolean openWaitingQueue) {
		this.openWaitingQueue = openWaitingQueue;
	}

	public void initData(Context context, String tag) {
		synchronized (files) {
			for (Map.Entry<String, ?> entry : context.getSharedPreferences(tag, Context.MODE_PRIVATE).getAll()
					.entrySet()) {
				if (new File((String) entry.getValue()).exists()) {
					files.put(entry.getKey(), (String) entry.getValue());
				}
			}
		}
	}

	public void saveDataToDb(Context context, String tag) {
		SharedPreferences.Editor editor = context.getSharedPreferences(tag, Context.MODE_PRIVATE).edit().clear();
		synchronized (files) {
			for (Map.Entry<String, String> entry : files.entrySet()) {
				editor.putString(entry.getKey(), entry.getValue());
			}
		}
		editor.commit();
	}

	/**
	 * The cached picture. One that is not cached is fetched: null is returned when the fetch starts,
	 * an entry without data while it is on its way.
	 */
	public CacheObject<Drawable> get(String url) {
		CacheObject<Drawable> object = getFromMemory(url);
		if (object == null) {
			Drawable drawable = readFile(url);
			if (drawable != null) {
				object = putInMemory(url, drawable);
			} else if (url != null && url.length() > 0 && !load(url, null)) {
				object = new CacheObject<Drawable>(null);
			}
		}
		return object;
	}

	public boolean get(String url, View view) {
		if (listener != null) {
			listener.onPreGet(url, view);
		}
		CacheObject<Drawable> object = getFromMemory(url);
		if (object != null) {
			if (listener != null) {
				listener.onGetSuccess(url, object.getData(), view, true);
			}
			return true;
		}
		if (listener != null) {
			listener.onGetNotInCache(url, view);
		}
		if (url != null && url.length() > 0) {
			load(url, view);
		}
		return false;
	}

	/**
	 * urlList is ignored, so nothing is preloaded, unlike the trinea cache, which preloads the
	 * pictures around url in that list.
	 */
	public boolean get(String url, List<String> urlList, View view) {
		return get(url, view);
	}

	/** Fetches the picture for the view; false when it is on its way already. */
	private boolean load(final String url, View view) {
		synchronized (waiting) {
			List<View> views = waiting.get(url);
			if (views != null) {
				if (view != null && openWaitingQueue) {
					views.add(view);
				}
				return false;
			}
			views = new ArrayList<View>();
			if (view != null) {
				views.add(view);
			}
			waiting.put(url, views);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = readFile(url);
				boolean inCache = drawable != null;
				Throwable error = null;
				try {
					if (drawable == null) {
						drawable = download(url);
					}
					putInMemory(url, drawable);
				} catch (Exception e) {
					error = e;
				}
				deliver(url, drawable, inCache, error);
			}
		});
		return true;
	}

	private void deliver(final String url, final Drawable drawable, final boolean inCache, final Throwable error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<View> views;
				synchronized (waiting) {
					views = waiting.remove(url);
				}
				for (View view : views) {
					if (listener == null) {
						break;
					}
					if (error == null) {
						listener.onGetSuccess(url, drawable, view, inCache);
					} else {
						listener.onGetFailed(url, null, view, new FailedReason(error));
					}
				}
			}
		});
	}

	private Drawable readFile(String url) {
		String path;
		synchronized (files) {
			path = files.get(url);
		}
		return path != null && new File(path).exists() ? decode(path) : null;
	}

	private Drawable download(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(httpReadTimeOut);
		conn.setReadTimeout(httpReadTimeOut);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			File file = new File(cacheFolder, new BigInteger(1, MessageDigest.getInstance("MD5").digest(
					url.getBytes("UTF-8"))).toString(16));
			file.getParentFile().mkdirs();
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			Drawable drawable = decode(file.getPath());
			if (drawable == null) {
				file.delete();
				throw new IOException("not a picture: " + url);
			}
			synchronized (files) {
				files.put(url, file.getPath());
				Iterator<String> oldest = files.values().iterator();
				while (files.size() > fileMaxSize) {
					new File(oldest.next()).delete();
					oldest.remove();
				}
			}
			return drawable;
		} finally {
			conn.disconnect();
		}
	}

	private Drawable decode(String path) {
		android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(path);
		return bitmap == null ? null : new BitmapDrawable(context == null ? null : context.getResources(), bitmap);
	}
}
