package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for QQ sign-in (see com.tencent.tauth.Tencent): the profile of the signed-in
 * stand-in account, given at once.
 */
public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/**
	 * The token is unused and no request is sent, whereas the SDK queries QQ's server with it.
	 */
	public void getUserInfo(IUiListener listener) {
		try {
			listener.onComplete(new JSONObject().put("nickname", "QQ用户")
					.put("figureurl_qq_2", "").put("gender", "男"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
