/*
 * Runs a search screen with two modes, users or tags, picked by a sliding tab whose state lives in
 * isSearchUser. On start a DataLoader fetches recommended tags into a grid through
 * onCompletedSucceed. Typed text is kept in searchText, and the text watcher and lableScroll
 * decide which of the grid, the result list and the search button are visible. doSearch queries
 * the user or tag endpoint on a worker thread and parses the JSON. It hands the parsed list to the
 * main thread through the handler, which then sends a message code that refreshes the list view or
 * shows an error.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.adapter.GridViewAdapter;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.entity.Tag;
import com.mitano.maoerduo.entity.User;
import com.mitano.maoerduo.util.DataLoader;
import com.mitano.maoerduo.util.DataLoader.OnCompletedListener;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DataLoader callback for the recommended-tag load and as the click listener for the
 * header buttons. The user adapter also passes it to each avatar image.
 */
public class SearchActivity extends Activity implements OnCompletedListener, OnClickListener {

	public static final int PAGE_SIZE = 18;
	private static final int COUNT = 55;
	private ImageButton bt_left;
	private ImageButton bt_right;
	private GridView gridview;
	private GridViewAdapter adapter;
	private DataLoader loader;
	private EditText et_search;
	private ProgressDialog pd;
	private Button bt_cancle;
	private Button bt_user;
	private Button bt_tag;
	private Button bt_tag_result;
	private TextView tv_search;
	private ListView lv_result;
	private UserAdapter userAdapter;
	private TagAdapter tagAdapter;
	private ImageView iv_lable_red;
	/**
	 * Half the screen width less 30 px. For a 720 px screen that is (720 - 30) / 2 = 345. It sets
	 * the red indicator's width and, less 4, how far the indicator slides.
	 */
	private int label_width;
	private int label_height;
	private LayoutInflater inflater;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		// Relaxes the main thread's StrictMode policy on API levels above 9 so that disk or
		// network work on this thread is not flagged.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Kept for the inner adapters, which inflate their rows with it.
		inflater = getLayoutInflater();
		((TextView) findViewById(R.id.example_center)).setText("发现");
		et_search = (EditText) findViewById(R.id.et_search);
		initEditext();
		bt_left = (ImageButton) findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setVisibility(View.INVISIBLE);
		bt_cancle = (Button) findViewById(R.id.bt_cancle);
		bt_cancle.setOnClickListener(this);
		bt_user = (Button) findViewById(R.id.bt_user);
		bt_user.setOnClickListener(this);
		bt_tag = (Button) findViewById(R.id.bt_tag);
		bt_tag.setOnClickListener(this);
		bt_tag_result = (Button) findViewById(R.id.bt_tag_result);
		bt_tag_result.setOnClickListener(this);
		tv_search = (TextView) findViewById(R.id.tv_search);
		tv_search.setOnClickListener(this);
		lv_result = (ListView) findViewById(R.id.lv_result);
		lv_result.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list is chosen by the mode at click time, so the position indexes whichever
				// list the shown adapter reads.
				if (isSearchUser) {
					User user = listUser.get(position);
					Intent intentUser = new Intent(SearchActivity.this, UserActivity.class);
					intentUser.putExtra("userName", user.getName());
					startActivity(intentUser);
				} else {
					Tag tag = listTag.get(position);
					Intent intentTag = new Intent(SearchActivity.this, TagActivity.class);
					intentTag.putExtra("tag", tag.getWord());
					startActivity(intentTag);
				}
			}
		});
		userAdapter = new UserAdapter();
		tagAdapter = new TagAdapter();
		iv_lable_red = (ImageView) findViewById(R.id.iv_lable_red);
		// Must run after setContentView, because the height is copied from bt_user's layout
		// params.
		label_width = (GlobalUtils.screenWidth - 30) / 2;
		label_height = bt_user.getLayoutParams().height;
		iv_lable_red.setLayoutParams(new FrameLayout.LayoutParams(label_width, label_height));
		gridview = (GridView) findViewById(R.id.gridview);
		initGridView();
		loader = new DataLoader(this);
		loader.setOnCompletedListerner(this);
		// loaderMapTag is a field initializer, so it already exists when onCreate runs. The loader
		// reports back through onCompletedSucceed.
		loaderMapTag.put("url", MaoerduoConstants.UrlRecommentTag);
		loaderMapTag.put("s", UserManager.s);
		loader.startLoading(loaderMapTag);
		adapter.setFootreViewEnable(false);
		// isSearchUser starts true, so this call switches to tag mode and slides the indicator
		// right. The screen therefore opens on tags.
		lableScroll(true);
	}
	/** 推荐标签 */
	private HashMap<String, String> loaderMapTag = new HashMap<String, String>();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the back and cancel buttons close the screen with the same slide-out animation.
		case R.id.bt_left:
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		case R.id.bt_cancle:
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		case R.id.bt_user:
			lableScroll(false);
			break;
		case R.id.bt_tag:
			lableScroll(true);
			et_search.setHint("搜索标签");
			break;
		case R.id.tv_search:
			doSearch();
			break;
		}
	}

	/**
	 * Gives the search box focus at once, sets the user-mode hint and installs the listeners that
	 * drive the soft keyboard and the visibility rules.
	 */
	private void initEditext() {
		et_search.setFocusable(true);
		et_search.setFocusableInTouchMode(true);
		et_search.requestFocus();
		et_search.setHint("搜索用户");
		et_search.setInputType(InputType.TYPE_CLASS_TEXT);
		et_search.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Copied into a final local so the delayed Runnable can capture it.
				final boolean isFocus = hasFocus;
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (isFocus) {
							imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						} else {
							imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
						}
					}

				}, 500);
			}
		});
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Kept in a field because doSearch reads it, including from its worker thread.
				searchText = s.toString();
				// Any text shows the search button and hides both lists until a search finishes.
				// Empty text in user mode shows the user list. Empty text in tag mode shows
				// earlier tag results if there are any, and otherwise the recommended grid.
				if (searchText.length() > 0) {
					tv_search.setVisibility(View.VISIBLE);
					gridview.setVisibility(View.INVISIBLE);
					lv_result.setVisibility(View.INVISIBLE);
				} else {
					tv_search.setVisibility(View.INVISIBLE);
					if (isSearchUser) {
						gridview.setVisibility(View.INVISIBLE);
						lv_result.setVisibility(View.VISIBLE);
						lv_result.setAdapter(userAdapter);
					} else {
						if (listTag.size() > 0) {
							gridview.setVisibility(View.INVISIBLE);
							lv_result.setVisibility(View.VISIBLE);
							lv_result.setAdapter(tagAdapter);
						} else {
							gridview.setVisibility(View.VISIBLE);
							lv_result.setVisibility(View.INVISIBLE);
						}
					}
				}
				// Set even when empty, where the button is hidden anyway. For text "cat" it reads
				// 搜索"cat".
				tv_search.setText("搜索\"" + searchText + "\"");
			}
		});
	}

	/** 获取用户传入的搜索词 */
	private String searchText = "";

	/**
	 * Acts only when the mode changes. Calling it with true while already in tag mode, or with
	 * false while in user mode, does nothing. setFillAfter keeps the indicator at its end
	 * position. With label_width 345 it moves between 0 and 341 px.
	 */
	private void lableScroll(boolean right) {
		if (right && isSearchUser) {
			bt_user.setTextColor(getResources().getColor(R.color.blue));
			bt_tag.setTextColor(getResources().getColor(R.color.white));
			TranslateAnimation ta = new TranslateAnimation(0, label_width - 4, 0f, 0f);
			ta.setDuration(200);
			ta.setFillAfter(true);
			iv_lable_red.startAnimation(ta);
			isSearchUser = false;
			et_search.setHint("搜索标签");
			gridview.setVisibility(View.VISIBLE);
			// Follows the same visibility rules as the text watcher, so the view is right for the
			// current text after a switch.
			if (searchText.length() > 0) {
				tv_search.setVisibility(View.VISIBLE);
				gridview.setVisibility(View.INVISIBLE);
				lv_result.setVisibility(View.INVISIBLE);
			} else {
				if (listTag.size() > 0) {
					gridview.setVisibility(View.INVISIBLE);
					lv_result.setVisibility(View.VISIBLE);
					lv_result.setAdapter(tagAdapter);
				} else {
					gridview.setVisibility(View.VISIBLE);
					lv_result.setVisibility(View.INVISIBLE);
				}
			}
		} else if (!right && !isSearchUser) {
			bt_tag.setTextColor(getResources().getColor(R.color.blue));
			bt_user.setTextColor(getResources().getColor(R.color.white));
			TranslateAnimation ta = new TranslateAnimation(label_width - 4, 0, 0f, 0f);
			ta.setDuration(200);
			ta.setFillAfter(true);
			iv_lable_red.startAnimation(ta);
			isSearchUser = true;
			et_search.setHint("搜索用户");
			if (searchText.length() > 0) {
				tv_search.setVisibility(View.VISIBLE);
				gridview.setVisibility(View.INVISIBLE);
				lv_result.setVisibility(View.INVISIBLE);
			} else {
				gridview.setVisibility(View.INVISIBLE);
				lv_result.setVisibility(View.VISIBLE);
				lv_result.setAdapter(userAdapter);
			}
		}
	}

	/**
	 * Does nothing for empty text. The dialog is created once and reused, and it cannot be
	 * cancelled, so it closes only when the handler gets message 2, 3 or 4.
	 */
	private void doSearch() {
		if (searchText.length() == 0) {
			return;
		}
		if (pd == null) {
			pd = new ProgressDialog(SearchActivity.this);
		}
		pd.setMessage("搜索中...");
		pd.setCancelable(false);
		pd.show();
		// The endpoint and the query are read when the thread runs, from isSearchUser and
		// searchText.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
					nameValuePairs.add(new BasicNameValuePair("wd", searchText));
					String result;
					if (isSearchUser) {
						result = httpManager.httpGetData(MaoerduoConstants.UrlSearchUser, nameValuePairs);
					} else {
						result = httpManager.httpGetData(MaoerduoConstants.UrlSearchTag, nameValuePairs);
					}
					try {
						Log.i("inforesult", result);
						JSONObject jsonObj = new JSONObject(result);
						// A missing err_no throws JSONException, which ends in message 3.
						String err_no = jsonObj.getString("err_no");
						// "1006" leads to message 4, which opens the login screen. Any other value
						// except "1000" is treated as no results.
						if (err_no.equalsIgnoreCase("1006")) {
							handler.sendEmptyMessage(4);
						} else if (!err_no.equalsIgnoreCase("1000")) {
							handler.sendEmptyMessage(3);
						} else {
							// A success reply without a list counts as no results.
							if (jsonObj.isNull("list")) {
								handler.sendEmptyMessage(3);
							} else {
								if (!jsonObj.isNull("list")) {
									// The lists are filled here and replace the shown ones on the
									// main thread, where the adapters read them.
									if (isSearchUser) {
										final List<User> found = new ArrayList<User>();
										JSONArray users = jsonObj.getJSONArray("list");
										for (int j = 0; j < users.length(); j++) {
											JSONObject userObj = (JSONObject) users.get(j);
											User user = new User();
											user.setAvatar_small(userObj.getString("avatar_small"));
											// A non-numeric uid or num throws
											// NumberFormatException. The outer catch turns it into
											// message 3, and the shown list is left as it was.
											user.setUid(Integer.parseInt(userObj.getString("uid")));
											user.setName(userObj.getString("name"));
											found.add(user);
										}
										handler.post(new Runnable() {
											@Override
											public void run() {
												listUser.clear();
												listUser.addAll(found);
											}
										});

									} else {
										final List<Tag> found = new ArrayList<Tag>();
										JSONArray tags = jsonObj.getJSONArray("list");
										for (int j = 0; j < tags.length(); j++) {
											JSONObject tagObj = (JSONObject) tags.get(j);
											Tag tag = new Tag();
											tag.setWord(tagObj.getString("tag"));
											tag.setCount(Integer.parseInt(tagObj.getString("num")));
											found.add(tag);
										}
										handler.post(new Runnable() {
											@Override
											public void run() {
												listTag.clear();
												listTag.addAll(found);
											}
										});
									}
								}
								// Goes into the same main-thread queue after the posted Runnable,
								// so the list is replaced before case 2 refreshes the adapter.
								handler.sendEmptyMessage(2);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(3);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * The grid adapter gets the same list object that onCompletedSucceed adds to, so new items
	 * show after notifyDataSetChanged. Only items whose isTag is true react to a click. They open
	 * TagActivity with the item title as the tag.
	 */
	private void initGridView() {
		adapter = new GridViewAdapter(this, list);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.get(position).isTag()) {
					Intent intent = new Intent(SearchActivity.this, TagActivity.class);
					intent.putExtra("tag", list.get(position).getTitle());
					startActivityForResult(intent, 2);
				}
			}
		});

	}

	/**
	 * Built while the activity is constructed on the main thread, so its messages and posted
	 * Runnables run there in the order they were sent. Code 0 refreshes the grid, 2 shows results,
	 * 3 reports nothing found and 4 sends the user to log in.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// Clearing the text fires afterTextChanged with an empty string, which hides
				// tv_search and makes lv_result visible; the adapter is set and told afterwards, so
				// both steps are needed to show the results.
				et_search.setText("");
				// pd is never null here, since doSearch creates it before starting the thread that
				// sends this message.
				pd.dismiss();
				if (isSearchUser) {
					lv_result.setAdapter(userAdapter);
					userAdapter.notifyDataSetChanged();
				} else {
					lv_result.setAdapter(tagAdapter);
					tagAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				Toast.makeText(SearchActivity.this, "没有搜到任何信息", Toast.LENGTH_SHORT).show();
				pd.dismiss();
				break;
			case 4:
				pd.dismiss();
				Toast.makeText(SearchActivity.this, "请重新登录", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(SearchActivity.this, LoginActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	private int page = 1;

	@Override
	public void onCompletedSucceed(List<Blog> blogs) {
		// A batch whose first item is a tag goes to the front of the grid, and any other batch is
		// appended. With 3 items already shown, a tag batch of 5 puts those 5 at positions 0 to 4.
		// An empty batch changes nothing.
		if (blogs.size() > 0 && blogs.get(0).isTag()) {
			list.addAll(0, blogs);
		} else {
			list.addAll(blogs);
		}
		adapter.notifyDataSetChanged();

	}

	@Override
	public void onCompletedFailed(String message) {

	}

	@Override
	public void getCount(int count) {

	}

	/**
	 * These lists are shared with the adapters. listUser and listTag are changed only inside
	 * Runnables posted to the handler, so they change on the main thread where the adapters read
	 * them.
	 */
	private List<Blog> list = new ArrayList<Blog>();
	private List<User> listUser = new ArrayList<User>();
	private List<Tag> listTag = new ArrayList<Tag>();
	/**
	 * Starts in user mode; onCreate switches it to tag mode.
	 */
	private boolean isSearchUser = true;
	private HttpManager httpManager = new HttpManager();

	/**
	 * Shows listTag rows. getItem and getItemId return fixed values, so callers index listTag
	 * directly.
	 */
	class TagAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listTag.size();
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
			// Reuses a recycled row and its holder when one is given, and inflates a new row
			// otherwise.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.tag_item, null);
				holder.tv_tag = (TextView) convertView.findViewById(R.id.tv_tag);
				holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Tag tag = listTag.get(position);
			// A tag "cat" with count 12 shows as "#cat" and "约有12个帖子".
			holder.tv_tag.setText("#" + tag.getWord());
			holder.tv_count.setText("约有" + tag.getCount() + "个帖子");
			// Each row gets a fresh listener bound to its current tag, so a recycled row opens the
			// tag it now shows.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intentTag = new Intent(SearchActivity.this, TagActivity.class);
					intentTag.putExtra("tag", tag.getWord());
					startActivity(intentTag);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_tag;
			TextView tv_count;
		}

	}

	/**
	 * Shows listUser rows the same way the tag adapter shows listTag, with an avatar and a name.
	 */
	class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listUser.size();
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.user_item, null);
				holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final User user = listUser.get(position);
			// The avatar URL and a header flag are stored on the image view under the imageUrl and
			// header keys before the cache call. A recycled view therefore carries the URL of the
			// row it now shows.
			holder.iv_avatar.setTag(R.id.imageUrl, user.getAvatar_small());
			holder.iv_avatar.setTag(R.id.header, 1);
			GlobalUtils.IMAGE_CACHE.get(user.getAvatar_small(), holder.iv_avatar);
			holder.iv_avatar.setOnClickListener(SearchActivity.this);

			holder.tv_name.setText(user.getName());
			// The row opens UserActivity for its own user. The list-level item listener in
			// onCreate does the same by position.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intentUser = new Intent(SearchActivity.this, UserActivity.class);
					intentUser.putExtra("userName", user.getName());
					startActivity(intentUser);
				}
			});
			return convertView;
		}

		class ViewHolder {
			ImageView iv_avatar;
			TextView tv_name;
		}

	}

}
