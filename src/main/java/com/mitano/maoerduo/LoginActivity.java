/*
 * Signs the user in through QQ or Weibo, then logs that platform account in to the app's server
 * and opens ExampleActivity. onCreate builds the SDK clients that onClick and the listeners read
 * back from GlobalUtils, so it must run before either flow starts. A QQ sign-in chains two
 * callbacks: the login response is handed to UserManager, then the user-info response, and only
 * then does login() post the stored QQ id, token and name. Weibo goes through AuthListener, which
 * saves the token, fetches the profile from the server and then calls login(). Every error or
 * cancel ends in failed(), which hides the spinner so the user can try again.
 */
package com.mitano.maoerduo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitano.maoerduo.app.ExampleActivity;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;
import com.mitano.maoerduo.weibo.AccessTokenKeeper;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sign-in with QQ or Weibo. The platform's account is then logged in to the app's server, and the
 * main screen opens.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private UserManager userManager;
	private HttpManager httpManager = new HttpManager();
	private ProgressBar pb_login;
	private SsoHandler mSsoHandler;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_login);
		// The sign-in callbacks log in to the server on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// Stored in GlobalUtils statics, where onClick and the listeners below read them back.
		GlobalUtils.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		GlobalUtils.mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		GlobalUtils.mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html", "email,follow_app_official_microblog");
		userManager = new UserManager(this);
		pb_login = (ProgressBar) findViewById(R.id.pb_login);
		findViewById(R.id.bt_qq_login).setOnClickListener(this);
		findViewById(R.id.bt_weibo_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The spinner shows before either flow starts; only failed() hides it, and on success this
		// screen finishes with it still showing.
		pb_login.setVisibility(View.VISIBLE);
		if (v.getId() == R.id.bt_qq_login) {
			GlobalUtils.mTencent.login(this, "all", new BaseUiListener() {
				@Override
				public void onComplete(Object response) {
					// The login response goes to UserManager first. login() below reads the QQ id,
					// token and name from UserManager's static fields, so both callbacks must
					// complete before it runs.
					userManager.qqAuth((JSONObject) response);
					new UserInfo(LoginActivity.this, GlobalUtils.mQQAuth.getQQToken()).getUserInfo(new BaseUiListener() {
						@Override
						public void onComplete(Object response) {
							userManager.qqUserInfo((JSONObject) response);
							// Type "2" is sent for a QQ account and "1" for a Weibo one.
							login("2", UserManager.qqOpenID, UserManager.qqToken, UserManager.qqName);
						}
					});
				}
			});
		} else {
			GlobalUtils.mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
			// Without the Weibo app, authorization uses the web page; with it, SsoHandler hands
			// off to the app, and its answer comes back through onActivityResult.
			if (!GlobalUtils.mWeiboShareAPI.isWeiboAppInstalled()) {
				GlobalUtils.mWeiboAuth.authorize(new AuthListener(), 1);
			} else {
				mSsoHandler = new SsoHandler(this, GlobalUtils.mWeiboAuth);
				mSsoHandler.authorize(new AuthListener());
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler stays null until a Weibo sign-in takes the installed-app path, so results
		// before that are not passed on.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Posts the platform id, token and name to the login URL on the calling thread. A null reply,
	 * or one UserManager.UserLogedin rejects, counts as failure. On success the main screen opens
	 * and this one finishes, so Back does not return here.
	 */
	private void login(String type, String thirdUid, String token, String name) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("type", type));
		nameValuePairs.add(new BasicNameValuePair("third_uid", thirdUid));
		nameValuePairs.add(new BasicNameValuePair("access_token", token));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		String loginResult = httpManager.httpPostData(MaoerduoConstants.UrlLogin, nameValuePairs);
		if (loginResult == null || !userManager.UserLogedin(loginResult)) {
			failed();
		} else {
			startActivity(new Intent(this, ExampleActivity.class));
			finish();
		}
	}

	private void failed() {
		pb_login.setVisibility(View.INVISIBLE);
		Toast.makeText(this, "授权失败，请重试", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shared by both QQ steps so that an error or cancel at either one lands in failed();
	 * subclasses supply only onComplete.
	 */
	private abstract class BaseUiListener implements IUiListener {
		@Override
		public void onError(UiError e) {
			failed();
		}

		@Override
		public void onCancel() {
			failed();
		}
	}

	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// An invalid or expired token fails at once, and nothing is saved or sent.
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (!mAccessToken.isSessionValid()) {
				failed();
				return;
			}
			AccessTokenKeeper.writeAccessToken(getApplicationContext(), mAccessToken);
			userManager.weiboAuth(mAccessToken);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("uid", mAccessToken.getUid()));
			nameValuePairs.add(new BasicNameValuePair("access_token", mAccessToken.getToken()));
			// A null or malformed reply makes the JSONObject constructor or weiboUserInfo throw,
			// which ends in failed() before login runs.
			try {
				userManager.weiboUserInfo(new JSONObject(
						httpManager.httpGetData(MaoerduoConstants.UrlWeiboUsers, nameValuePairs)));
			} catch (Exception e) {
				failed();
				return;
			}
			login("1", UserManager.weiboOpenID, UserManager.weiboToken, UserManager.weiboName);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			failed();
		}

		@Override
		public void onCancel() {
			failed();
		}
	}
}
