package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import com.tencent.connect.auth.QQAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for QQ sign-in, which is not rebuilt here: a login completes at once, on the caller's
 * (main) thread, for a stand-in QQ account, and gives the app's QQAuth a valid session.
 */
public class Tencent {
	public static final String OPEN_ID = "qq-standin-account";
	private final QQAuth auth;

	private Tencent(QQAuth auth) {
		this.auth = auth;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(QQAuth.createInstance(appId, context));
	}

	/**
	 * The activity and scope are ignored here, unlike the real SDK, which opens QQ's authorization
	 * screen from the activity and requests that scope.
	 */
	public int login(Activity activity, String scope, IUiListener listener) {
		String token = UUID.randomUUID().toString();
		auth.getQQToken().setAccessToken(OPEN_ID, token, 7776000);
		try {
			listener.onComplete(new JSONObject().put("openid", OPEN_ID).put("access_token", token)
					.put("expires_in", "7776000"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return 0;
	}

	public int loginWithOEM(Activity activity, String scope, IUiListener listener, String registerChannel,
			String installChannel, String businessId) {
		return login(activity, scope, listener);
	}
}
