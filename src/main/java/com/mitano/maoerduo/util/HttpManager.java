/*
 * Both calls share one path. The pairs are encoded as a UTF-8 form string, and the connection
 * opens with 10-second connect and read timeouts. GET appends the string to the URL, POST writes
 * it as the body, and only bodies from HTTP 200 replies are returned.
 */
package com.mitano.maoerduo.util;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP calls to the server. Each returns the body, or null when the call fails.
 */
public class HttpManager {
	private static final int TIMEOUT = 10000;

	public String httpGetData(String url, List<NameValuePair> params) {
		String query = encode(params);
		// An empty pair list leaves the url as it is, with no trailing question mark.
		return request(query.length() == 0 ? url : url + "?" + query, null);
	}

	public String httpPostData(String url, List<NameValuePair> params) {
		return request(url, encode(params));
	}

	private String encode(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				try {
					sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
					// A null value still sends "name=", so the server sees the key with an empty
					// value.
					if (pair.getValue() != null) {
						sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
					}
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sb.toString();
	}

	private String request(String url, String form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// A null form means GET. httpPostData with no pairs passes "" and still sends a POST
			// with an empty body.
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(form.getBytes("UTF-8"));
				os.close();
			}
			// Any status other than 200, including other 2xx codes, returns null without reading
			// the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.i("info", "http failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
