/*
 * Loads the server's about page into a WebView, passing the caller's "tag" extra as a query
 * parameter.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.MaoerduoConstants;

/**
 * Shows the server's page for the extra "tag": "v" to apply for the V badge, "contact" to reach
 * us.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_about);
		((WebView) findViewById(R.id.webview)).loadUrl(MaoerduoConstants.UrlAbout + "?tag="
				+ Uri.encode(getIntent().getStringExtra("tag")));
	}
}
