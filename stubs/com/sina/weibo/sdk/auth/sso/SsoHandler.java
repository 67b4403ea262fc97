package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Part of the stand-in for Weibo sign-in (see WeiboAuth): sign-in through the Weibo app completes at
 * once as well, so no result comes back later.
 */
public class SsoHandler {
	private final WeiboAuth auth;

	public SsoHandler(Activity activity, WeiboAuth auth) {
		this.auth = auth;
	}

	public void authorize(WeiboAuthListener listener) {
		auth.authorize(listener, 0);
	}

	/**
	 * The body is empty here, whereas the SDK passes the activity result on to the listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
