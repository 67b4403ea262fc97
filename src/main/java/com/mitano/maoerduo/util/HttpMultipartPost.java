/*
 * The background step wraps the file in a multipart body, streams it while publishing the percent
 * sent, and returns the reply text or null. The optional progress bar and text view are updated on
 * the main thread. The reply is checked for err_no 1006 before the handler is told. The handler
 * must be set before execute, and the execute arguments are ignored.
 */
package com.mitano.maoerduo.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a picture with its title as multipart/form-data, showing the progress in the given
 * views. The handler gets 6 when the upload ends, whether it worked or not, after 4 when the
 * session has run out.
 */
public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	/**
	 * Computed once when the class loads, so every upload in the process uses the same boundary.
	 */
	private static final String BOUNDARY = "----maoerduo" + System.currentTimeMillis();
	private String url;
	private String filePath;
	private Handler handler;
	private ProgressBar progressbar;
	private TextView textview;
	private String title = "";

	public HttpMultipartPost(Context context, String url, String filePath) {
		this.url = url;
		this.filePath = filePath;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setProgressbar(ProgressBar progressbar) {
		this.progressbar = progressbar;
	}

	public void setTextview(TextView textview) {
		this.textview = textview;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	@Override
	protected void onPreExecute() {
		// Calling the update hook directly resets the views to 0% on the main thread before any
		// bytes go out.
		onProgressUpdate(0);
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			// The head holds the s and title fields, then the header of the pic part. The file
			// bytes follow it directly, and the tail closes the pic part and the whole body.
			byte[] head = (field("s", UserManager.s) + field("title", title) + "--" + BOUNDARY
					+ "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8");
			byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The declared length is head plus file plus tail, so head and tail are built as bytes
			// before connecting, and the file must keep its size while it is sent.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(head);
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			long sent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				sent += len;
				// Example: 8192 bytes sent of a 20000-byte file reports 40.
				publishProgress((int) (sent * 100 / file.length()));
			}
			in.close();
			out.write(tail);
			out.close();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private String field(String name, String value) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (progressbar != null) {
			progressbar.setProgress(values[0]);
		}
		if (textview != null) {
			textview.setText("正在上传 " + values[0] + "%");
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			// A null or unparseable reply skips the 4 and goes straight to the 6.
			if (result != null && new JSONObject(result).getString("err_no").equalsIgnoreCase("1006")) {
				handler.sendEmptyMessage(4);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(6);
	}
}
