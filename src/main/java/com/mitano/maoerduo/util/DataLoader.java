/*
 * Each startLoading call becomes one background request built from the map. The JSON reply becomes
 * Blog items, and the outcome goes to the single listener in onPostExecute. Plain entries carry
 * blog_id and pic_small, while entries with a tag become title-only Blog items flagged as tags.
 * The listener must be set before a load finishes.
 */
package com.mitano.maoerduo.util;

import android.content.Context;
import android.os.AsyncTask;

import com.mitano.maoerduo.entity.Blog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads a list of blogs, or of tags, in the background. The map names the address ("url") and the
 * request parameters; each load reports to the listener on the main thread. The loads of one
 * loader run one after another, so they report in the order they were started.
 */
public class DataLoader {

	public interface OnCompletedListener {
		void onCompletedSucceed(List<Blog> list);

		void onCompletedFailed(String msg);

		void getCount(int count);
	}

	/** The page loaded last; it moves only when a load that names a page succeeds. */
	public int page = 1;
	private OnCompletedListener listener;
	private HttpManager httpManager = new HttpManager();
	/**
	 * At most one worker thread, fed by an unbounded queue, runs the loads in the order they were
	 * submitted. The thread ends after 30 idle seconds and is made again on the next load.
	 */
	private Executor executor = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public DataLoader(Context context) {
	}

	public void setOnCompletedListerner(OnCompletedListener listener) {
		this.listener = listener;
	}

	public void startLoading(HashMap<String, String> map) {
		// Copied so that later changes to the caller's map cannot alter a queued load. The copy is
		// read both in the background and in onPostExecute.
		final HashMap<String, String> params = new HashMap<String, String>(map);
		new AsyncTask<Void, Void, List<Blog>>() {
			private String error;

			@Override
			protected List<Blog> doInBackground(Void... voids) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// The url entry is the address, not a query parameter, so it stays out of the
					// query string.
					if (!entry.getKey().equals("url")) {
						nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
				}
				String result = httpManager.httpGetData(params.get("url"), nameValuePairs);
				try {
					JSONObject jsonObj = new JSONObject(result);
					// Any err_no other than 1000 fails the load, and the message names the code.
					if (!jsonObj.getString("err_no").equalsIgnoreCase("1000")) {
						error = "err_no " + jsonObj.getString("err_no");
						return null;
					}
					List<Blog> blogs = new ArrayList<Blog>();
					// A missing or null list gives an empty result, which still counts as success.
					JSONArray list = jsonObj.isNull("list") ? new JSONArray() : jsonObj.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						Blog blog = new Blog();
						if (obj.has("tag")) {
							blog.setTag(true);
							blog.setTitle(obj.getString("tag"));
						} else {
							blog.setBlog_id(Integer.parseInt(obj.getString("blog_id")));
							blog.setPic_small(obj.getString("pic_small"));
						}
						blogs.add(blog);
					}
					return blogs;
				} catch (Exception e) {
					error = "加载失败";
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Blog> blogs) {
				if (blogs == null) {
					listener.onCompletedFailed(error);
				} else {
					// Example: a successful load with page "3" sets page to 3, while a failed load
					// leaves the old value.
					if (params.containsKey("page")) {
						page = Integer.parseInt(params.get("page"));
					}
					listener.onCompletedSucceed(blogs);
				}
			}
		}.executeOnExecutor(executor);
	}
}
