/*
 * checkUpdateInfo does the network check on the caller's thread. Only when the server's
 * version_code is higher does it post the offer dialog to the main thread. Choosing 立即更新 calls
 * download. That shows a progress dialog, streams the file to the cache folder on a new thread,
 * and then, back on the main thread, closes the dialog and starts the installer intent. The user
 * cannot dismiss either dialog.
 */
package com.mitano.maoerduo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import com.mitano.maoerduo.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server for the latest version of the app. A newer one than this package is offered in a
 * dialog whose button downloads it, with its progress, and hands it to the system installer.
 */
public class UpdateManager {
	private Activity context;
	private HttpManager httpManager = new HttpManager();

	public UpdateManager(Activity context) {
		this.context = context;
	}

	/**
	 * Runs off the main thread. True when an update is offered.
	 */
	public boolean checkUpdateInfo() {
		try {
			// A failed request gives a null body, which the JSONObject constructor rejects with an
			// exception, so the method ends in the catch and returns false.
			JSONObject data = new JSONObject(httpManager.httpGetData(MaoerduoConstants.UrlCheckUpdate, null))
					.getJSONObject("data");
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// An equal version counts as current: a version_code of 12 against an installed 12
			// returns false.
			if (Integer.parseInt(data.getString("version_code")) <= versionCode) {
				return false;
			}
			final String message = data.getString("info");
			final String url = data.getString("url");
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(context).setTitle("发现新版本").setMessage(message).setCancelable(false)
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									download(url);
								}
							}).show();
				}
			});
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds and shows a dialog, so it must run on the main thread, as it does from the button
	 * handler.
	 */
	private void download(final String url) {
		View view = context.getLayoutInflater().inflate(R.layout.update, null);
		final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("正在下载").setView(view)
				.setCancelable(false).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Returns -1 when the server sends no length, and the progress then stays at
					// 0.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					// The name is fixed, so each download overwrites the previous file.
					final File apk = new File(MaoerduoConstants.DEFAULT_CACHE_FOLDER, "maoerduo.apk");
					apk.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(apk);
					byte[] buffer = new byte[8192];
					int count = 0;
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						count += len;
						// Example: 300000 of 1200000 bytes gives 25.
						progress.setProgress(length > 0 ? count * 100 / length : 0);
					}
					fos.close();
					is.close();
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
