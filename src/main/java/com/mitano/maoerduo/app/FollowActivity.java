/*
 * Shows a list of users fetched from the app server and lets the viewer follow or unfollow each
 * one. Without a tag extra the list is the accounts that the given uid follows; with a Weibo or QQ
 * tag it is friend recommendations from that provider. onCreate reads the extras and sets up the
 * views, then loadData parses the server reply on a worker thread and hands User objects to the
 * Handler, which appends them to datas and refreshes FansAdapter on the main thread. Error 1009
 * starts Weibo or QQ authorization again, and a successful new server login runs loadData once
 * more.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.entity.User;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowActivity extends Activity implements OnClickListener {
	private LayoutInflater inflater;
	/**
	 * Backing list for FansAdapter. It is only appended to, through handler message 0, and never
	 * cleared, so a second loadData after re-authorization adds its users after those already
	 * shown.
	 */
	private ArrayList<User> datas = new ArrayList<User>();
	private ListView listView;
	private FansAdapter adapter;
	private HttpManager httpManager = new HttpManager();
	private ImageButton bt_left;
	private ImageButton bt_right;
	/**
	 * Both come from the launching intent; tag is compared case-insensitively, so "QQ" and "qq"
	 * select the same provider.
	 */
	private String uid;
	private String tag;
	private UserManager userManager;
	private Oauth2AccessToken mAccessToken;
	private UserInfo mInfo;
	private SsoHandler mSsoHandler;

	/**
	 * The Handler is built with no Looper argument during field initialisation, so it binds to the
	 * thread that creates the activity, and adapter updates happen there. Message 0 carries an
	 * ArrayList<User>, 4 and 5 carry nothing, and every other code, including the 1 sent on
	 * failures, reaches default and is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				datas.addAll((ArrayList<User>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 4:
				Toast.makeText(FollowActivity.this,
						"请重新授权登录", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				if (tag.equalsIgnoreCase("weibo")) {
					Toast.makeText(FollowActivity.this,
							"请再次授权微博登录", Toast.LENGTH_SHORT).show();
					GlobalUtils.mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(
							FollowActivity.this, "YOUR_WEIBO_APP_KEY");
					// Without the Weibo app, authorization goes through the web flow with
					// AuthListener. With it, SSO is used, and its result comes back through
					// onActivityResult, which is why mSsoHandler is kept in a field.
					if (!GlobalUtils.mWeiboShareAPI.isWeiboAppInstalled()) {
						GlobalUtils.mWeiboAuth.authorize(new AuthListener(), 1);
					} else {
						mSsoHandler = new SsoHandler(FollowActivity.this,
								GlobalUtils.mWeiboAuth);
						mSsoHandler.authorize(new AuthListener());
					}

				} else if (tag.equalsIgnoreCase("qq")) {
					Toast.makeText(FollowActivity.this,
							"请再次授权QQ登录", Toast.LENGTH_SHORT).show();
					// After QQ login, doComplete stores the returned values in userManager before
					// updateUserInfo reads the QQ session to fetch the profile.
					IUiListener listener = new BaseUiListener() {
						@Override
						protected void doComplete(JSONObject values) {
							userManager.qqAuth(values);
							updateUserInfo();
						}
					};
					GlobalUtils.mTencent.loginWithOEM(FollowActivity.this,
							"all", listener, "10000144", "10000144", "xxxx");
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_fans);
		// Network requests are made on the main thread, so relax StrictMode
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");
		tag = intent.getStringExtra("tag");
		// Without a uid the activity finishes and returns before any view, adapter or SDK object
		// is created.
		if (uid == null) {
			Toast.makeText(this, "没有相关信息", Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			return;
		}

		// Stores fresh QQ and Weibo SDK objects in GlobalUtils statics. Handler message 5 and
		// updateUserInfo read these statics later, so this call must come first.
		initSocializationComponent();
		userManager = new UserManager(this);
		inflater = this.getLayoutInflater();
		TextView title = (TextView) findViewById(R.id.example_center);
		// With no tag, the title depends on whether uid matches the logged-in UserManager.uid: own
		// list or someone else's. A tag other than weibo or qq leaves the layout's default title.
		if (tag == null || tag.length() == 0) {
			if (uid.equalsIgnoreCase(UserManager.uid)) {
				title.setText("我关注的人");
			} else {
				title.setText("他关注的人");
			}
		} else {
			if (tag.equalsIgnoreCase("weibo")) {
				title.setText("微博好友推荐");
			} else if (tag.equalsIgnoreCase("qq")) {
				title.setText("QQ好友推荐");
			}
		}
		bt_left = (ImageButton) this.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right = (ImageButton) this.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.INVISIBLE);

		// The adapter must be attached before loadData starts, because message 0 calls
		// adapter.notifyDataSetChanged.
		adapter = new FansAdapter();
		listView = (ListView) this.findViewById(R.id.lv_list);
		listView.setAdapter(adapter);
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// mSsoHandler is only set in the Weibo SSO branch of message 5. Other results, such as
		// request code 2 from UserActivity, pass through unchanged when it is null.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Runs the request on a new thread and always sends the session value "s". Weibo sends type 1
	 * and QQ sends type 2 with that provider's token to UrlThirdUser. Any other tag falls through
	 * to UrlFollow with uid.
	 */
	private void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				String result = null;
				if (tag != null && tag.equalsIgnoreCase("weibo")) {
					nameValuePairs.add(new BasicNameValuePair("type", "1"));
					nameValuePairs.add(new BasicNameValuePair("token",
							UserManager.weiboToken));
					result = httpManager.httpGetData(
							MaoerduoConstants.UrlThirdUser, nameValuePairs);
				} else if (tag != null && tag.equalsIgnoreCase("qq")) {
					nameValuePairs.add(new BasicNameValuePair("type", "2"));
					nameValuePairs.add(new BasicNameValuePair("token",
							UserManager.qqToken));
					result = httpManager.httpGetData(
							MaoerduoConstants.UrlThirdUser, nameValuePairs);
				} else {
					nameValuePairs.add(new BasicNameValuePair("uid", uid));
					result = httpManager.httpGetData(
							MaoerduoConstants.UrlFollow, nameValuePairs);
				}
				// A null reply sends message 1, so nothing changes on screen.
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						String err_no = jsonObj.getString("err_no");
						// Reply codes map as follows: 1006 gives message 4, 1009 gives message 5,
						// 1000 means success, and anything else gives 1. A missing err_no makes
						// getString throw JSONException, which also ends in message 1.
						if (err_no.equalsIgnoreCase("1006")) {
							handler.sendEmptyMessage(4);
						} else if (err_no.equalsIgnoreCase("1009")) {
							handler.sendEmptyMessage(5);
						} else if (err_no.equalsIgnoreCase("1000")) {
							// A missing or null list sends message 1. An empty list still sends
							// message 0 with no users, which leaves the list as it was.
							if (!jsonObj.isNull("list")) {
								JSONArray list = jsonObj.getJSONArray("list");
								// Filled here and added to datas on the main thread.
								ArrayList<User> users = new ArrayList<User>();
								if (list.length() > 0) {
									for (int i = 0; i < list.length(); i++) {
										JSONObject obj = (JSONObject) list
												.get(i);
										User user = new User();
										if (!obj.isNull("uid")) {
											// uid arrives as a string; a value such as "12a"
											// throws NumberFormatException, which the catch below
											// turns into message 1.
											user.setUid(Integer
													.parseInt(obj
															.getString("uid")));
										}
										if (!obj.isNull("name")) {
											user.setName(obj.getString("name"));
										}
										if (!obj.isNull("avatar_small")) {
											user.setAvatar_small(obj
													.getString("avatar_small"));
											// Each avatar URL is also added to the shared
											// GlobalUtils.imageUrlList, which getView passes to
											// IMAGE_CACHE.get.
											GlobalUtils.imageUrlList.add(user
													.getAvatar_small());
										}
										if (!obj.isNull("followed")) {
											user.setFollow(obj
													.getInt("followed"));
										}
										// Unlike the other fields, "v" is read without an isNull
										// check, so every list entry must carry it; a missing key
										// or one that is not a number ends the parse, and the
										// handler gets message 1 with no refresh.
										user.setIs_v(Integer.parseInt(obj
												.getString("v")));
										users.add(user);
									}
								}
								// Only a completed list crosses to the main thread; datas itself
								// is never touched on this worker thread.
								handler.obtainMessage(0, users).sendToTarget();
							} else {
								handler.sendEmptyMessage(1);
							}
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_left:
			FollowActivity.this.finish();
			FollowActivity.this.overridePendingTransition(0,
					R.anim.out_to_left);
			break;
		}
	}

	/**
	 * Does nothing unless the QQ session is valid. Otherwise it fetches the QQ profile, stores it
	 * in userManager, and logs in to the app server as type 2 with the QQ open id, token and name.
	 * On success it calls loadData, which appends another batch.
	 */
	private void updateUserInfo() {
		if (GlobalUtils.mQQAuth != null && GlobalUtils.mQQAuth.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					userManager.qqUserInfo((JSONObject) response);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("type", "2"));
					nameValuePairs.add(new BasicNameValuePair("third_uid",
							UserManager.qqOpenID));
					nameValuePairs.add(new BasicNameValuePair("access_token",
							UserManager.qqToken));
					nameValuePairs.add(new BasicNameValuePair("name",
							UserManager.qqName));
					String loginResult = httpManager.httpPostData(
							MaoerduoConstants.UrlLogin, nameValuePairs);
					Log.i("info", "UserLogedin result:" + loginResult);
					// A null reply or one that UserLogedin rejects only shows a toast; the list is
					// not reloaded.
					if (loginResult == null || !userManager.UserLogedin(loginResult)) {
						Toast.makeText(FollowActivity.this, "授权失败，请重试",
								Toast.LENGTH_SHORT).show();
					} else {
						loadData();
					}
				}

				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(this, GlobalUtils.mQQAuth
					.getQQToken());
			mInfo.getUserInfo(listener);
		}
	}

	/**
	 * The Weibo auth object carries the app key, the OAuth redirect URL and a comma-separated list
	 * of requested permission scopes.
	 */
	private void initSocializationComponent() {
		GlobalUtils.mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());
		GlobalUtils.mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());
		GlobalUtils.mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,"
						+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
						+ "follow_app_official_microblog," + "invitation_write");
	}

	/**
	 * Handles the Weibo authorization result. A valid token is saved through AccessTokenKeeper and
	 * passed to userManager, then used to fetch the Weibo profile from UrlWeiboUsers. The app
	 * server login uses the resulting open id, token and name.
	 */
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(getApplicationContext(),
						mAccessToken);
				userManager.weiboAuth(mAccessToken);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("uid", mAccessToken
						.getUid()));
				nameValuePairs.add(new BasicNameValuePair("access_token",
						mAccessToken.getToken()));
				String json = httpManager.httpGetData(
						MaoerduoConstants.UrlWeiboUsers, nameValuePairs);
				// Without a readable profile the re-authorization fails.
				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(json);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(FollowActivity.this, "授权失败，请重试",
							Toast.LENGTH_SHORT).show();
					return;
				}
				userManager.weiboUserInfo(jsonObj);
				// The parameter list is reused, so it is cleared first; the profile query's uid
				// and access_token keys would otherwise be sent to the login as well.
				nameValuePairs.clear();
				nameValuePairs.add(new BasicNameValuePair("type", "1"));
				nameValuePairs.add(new BasicNameValuePair("third_uid",
						UserManager.weiboOpenID));
				nameValuePairs.add(new BasicNameValuePair("access_token",
						UserManager.weiboToken));
				nameValuePairs.add(new BasicNameValuePair("name",
						UserManager.weiboName));
				String loginResult = httpManager.httpPostData(
						MaoerduoConstants.UrlLogin, nameValuePairs);
				Log.i("info", "UserLogedin result:" + loginResult);
				if (loginResult == null || !userManager.UserLogedin(loginResult)) {
					Toast.makeText(FollowActivity.this, "授权失败，请重试",
							Toast.LENGTH_SHORT).show();
				} else {
					loadData();
				}
			} else {
				// An invalid token ends here. The "code" value from the bundle is appended to the
				// failure message only when it is non-empty.
				String code = values.getString("code");
				String message = "登录失败";
				if (!TextUtils.isEmpty(code)) {
					message += "\nObtained the code: " + code;
				}
				Toast.makeText(FollowActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(FollowActivity.this, e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(FollowActivity.this, "微博登录取消", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Casts every QQ response to JSONObject and forwards it to doComplete, which subclasses
	 * override. Errors and cancellation are ignored.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject) response);
		}

		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	}

	/**
	 * Rows are looked up by position directly in datas; getItem and getItemId return fixed values
	 * and are not used by the code shown.
	 */
	class FansAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row inflates fans_item and caches its child views in a ViewHolder stored as
			// the view's tag. A recycled row reads that holder back.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.fans_item, null);
				convertView.setTag(holder);
				holder.iv_avatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.iv_v = (ImageView) convertView.findViewById(R.id.iv_v);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.bt_follow = (Button) convertView
						.findViewById(R.id.bt_follow);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final User user = datas.get(position);

			// The avatar's URL is stored as a view tag before the cache lookup; IMAGE_CACHE.get
			// receives the URL, the shared URL list and the target view.
			holder.iv_avatar.setTag(R.id.imageUrl, user.getAvatar_small());
			holder.iv_avatar.setTag(R.id.header, 1);
			GlobalUtils.IMAGE_CACHE.get(user.getAvatar_small(),
					GlobalUtils.imageUrlList, holder.iv_avatar);
			// Rows are recycled, so both branches must set the badge visibility. INVISIBLE keeps
			// the badge's space in the layout, for example when is_v is 0.
			if (user.getIs_v() == 1) {
				holder.iv_v.setVisibility(View.VISIBLE);
			} else {
				holder.iv_v.setVisibility(View.INVISIBLE);
			}
			// Listeners are rebuilt on every bind so that a recycled row opens the profile of its
			// current user, passing the name under request code 2.
			OnClickListener clickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FollowActivity.this,
							UserActivity.class);
					intent.putExtra("userName", user.getName());
					startActivityForResult(intent, 2);
				}
			};
			holder.tv_name.setOnClickListener(clickListener);
			holder.iv_avatar.setOnClickListener(clickListener);

			if (user.getFollow() == 1) {
				holder.bt_follow.setBackgroundResource(R.drawable.bt_cancle_follow);
			} else {
				holder.bt_follow.setBackgroundResource(R.drawable.bt_follow);
			}
			holder.bt_follow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs
							.add(new BasicNameValuePair("s", UserManager.s));
					nameValuePairs.add(new BasicNameValuePair("uid", user
							.getUid() + ""));
					// Posts "s" and the user's uid to the unfollow endpoint when followed is 1,
					// otherwise to the follow endpoint. The flag and button image flip only when
					// err_no is 1000; a null reply or a parse error leaves both unchanged.
					if (user.getFollow() == 1) {
						String result = httpManager.httpPostData(
								MaoerduoConstants.UrlDelFollow, nameValuePairs);
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								if (json.getString("err_no").equalsIgnoreCase(
										"1000")) {
									user.setFollow(0);
									holder.bt_follow
											.setBackgroundResource(R.drawable.bt_follow);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						String result = httpManager.httpPostData(
								MaoerduoConstants.UrlAddFollow, nameValuePairs);
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								if (json.getString("err_no").equalsIgnoreCase(
										"1000")) {
									user.setFollow(1);
									holder.bt_follow
											.setBackgroundResource(R.drawable.bt_cancle_follow);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

			// The name is set last, after the listeners, on every bind, so a recycled row never
			// keeps the previous user's name.
			holder.tv_name.setText(user.getName());

			return convertView;
		}

		/**
		 * Holds the four child views of a row so that binding avoids repeated findViewById calls.
		 */
		class ViewHolder {
			ImageView iv_avatar;
			ImageView iv_v;
			TextView tv_name;
			Button bt_follow;
		}

	}
}
