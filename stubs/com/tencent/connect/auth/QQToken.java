package com.tencent.connect.auth;

/**
 * Part of the stand-in for QQ sign-in (see com.tencent.tauth.Tencent): the session of one QQ app id.
 */
public class QQToken {
	private String openId;
	private String accessToken;
	private long expiresTime;

	public void setAccessToken(String openId, String accessToken, long expiresInSeconds) {
		this.openId = openId;
		this.accessToken = accessToken;
		this.expiresTime = System.currentTimeMillis() + expiresInSeconds * 1000;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && System.currentTimeMillis() < expiresTime;
	}
}
