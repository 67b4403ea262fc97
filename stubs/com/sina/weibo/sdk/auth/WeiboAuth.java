package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for Weibo sign-in, which is not rebuilt here: an authorization completes at once, on the
 * caller's (main) thread, for a stand-in Weibo account.
 */
public class WeiboAuth {
	public static final String UID = "1000001";

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}

	/**
	 * type is ignored and neither failure nor cancel is ever reported, unlike the SDK's sign-in
	 * dialog.
	 */
	public void authorize(WeiboAuthListener listener, int type) {
		Bundle values = new Bundle();
		values.putString("uid", UID);
		values.putString("access_token", UUID.randomUUID().toString());
		values.putString("expires_in", "7776000");
		listener.onComplete(values);
	}
}
