/*
 * Shows one user's profile and two switchable grids of posts: the user's own posts and the posts
 * they liked. onCreate reads a uid and name from the intent, and getUserInfo fetches the profile
 * on a background thread. That thread posts a code to handler, which fills the header views on the
 * main thread and then requests the first page of the user's posts. Paging goes through one shared
 * DataLoader: each request pushes a flag onto loading, and onCompletedSucceed or onCompletedFailed
 * pops it to pick which list, adapter and oldest id to update. The follow button posts to an add
 * or delete URL on its own thread.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.adapter.GridViewAdapter;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.entity.User;
import com.mitano.maoerduo.util.DataLoader;
import com.mitano.maoerduo.util.DataLoader.OnCompletedListener;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the loader's completion listener and as the click listener for the header buttons and
 * both adapters' footer views.
 */
public class UserActivity extends Activity implements OnCompletedListener,
		OnClickListener {
	/**
	 * Built from intent extras, then overwritten field by field on getUserInfo's background
	 * thread; the handler reads it on the main thread after message 0.
	 */
	private User user;
	private ImageView iv_avatar, iv_v;
	private LinearLayout ll_introduction_v;
	private TextView tv_blogs, tv_fans, tv_follows, tv_introduction,
			tv_introduction_v;
	private ImageButton bt_left, bt_right;
	private ProgressBar pb_refresh;
	TextView tv_title;
	private Button bt_blog_list, bt_like_list, bt_follow;
	private ImageView iv_lable_red; // 标签的指示灯
	private int label_width, label_height; // 标签的指示灯的宽和高

	private DataLoader loader;
	/**
	 * Set when a list reaches its server total or its load fails; after that the scroll listener
	 * no longer starts loads for that list.
	 */
	private boolean isLoadFinished, isLikeLoadFinished;
	private GridView gridview;
	private GridViewAdapter blogAdapter;
	private GridViewAdapter likeAdapter;
	private int blogCount = 0, likeCount = 0; // 帖子总数量
	private int page = 1; // 页数，默认显示第一页
	private List<Blog> blogList = new ArrayList<Blog>();
	private List<Blog> likeList = new ArrayList<Blog>();
	/**
	 * Zero means no page has arrived yet; the handler starts the first page only while this is
	 * still zero.
	 */
	private int oldestBlog_id = 0;// 当前查看的帖子中最老的一个帖子ID
	private int oldestLike_id = 0;// 当前查看的帖子中最老的一个帖子ID
	/**
	 * Holds the DataLoader parameters url, uid and blog_id; url and uid are set once, and blog_id
	 * is rewritten before every page request.
	 */
	private HashMap<String, String> blogLoaderMap = new HashMap<String, String>();
	/**
	 * Filled on the first switch to the liked tab in lableScroll.
	 */
	private HashMap<String, String> likeLoaderMap = new HashMap<String, String>();
	private boolean isShowMyBlog = true; // 当前是否在显示自己的帖子列表
	/**
	 * One entry per page request, in the order started, which is the order the loader answers
	 * in: true for my posts, false for the liked ones.
	 */
	private LinkedList<Boolean> loading = new LinkedList<Boolean>();

	/**
	 * Shared by the profile thread and the follow thread.
	 */
	private HttpManager httpManager = new HttpManager();

	/**
	 * NewApi is suppressed for the StrictMode calls, which run only above SDK 9. The views are
	 * looked up before getUserInfo, because getUserInfo toggles pb_refresh and bt_right at once.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user);
		// The permissive policy keeps StrictMode from rejecting disk or network work on the main
		// thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// A missing uid extra gives 0, which here means "unknown": getUserInfo then looks the user
		// up by name alone.
		Intent intent = getIntent();
		user = new User();
		user.setUid(intent.getIntExtra("uid", 0));
		user.setName(intent.getStringExtra("userName"));
		tv_title = (TextView) findViewById(R.id.example_center);
		tv_title.setText(user.getName());
		// Long names are cut to 8 characters plus an ellipsis, so "abcdefghij" shows as
		// "abcdefgh...".
		if (user.getName() != null && user.getName().length() > 8) {
			tv_title.setText(user.getName().substring(0, 8) + "...");
		} else {
			tv_title.setText(user.getName());
		}
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		iv_v = (ImageView) findViewById(R.id.iv_v);
		ll_introduction_v = (LinearLayout) findViewById(R.id.ll_introduction_v);
		tv_introduction_v = (TextView) findViewById(R.id.tv_introduction_v);
		gridview = (GridView) findViewById(R.id.gridview);
		bt_left = (ImageButton) findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		pb_refresh = (ProgressBar) findViewById(R.id.pb_refresh);
		bt_follow = (Button) findViewById(R.id.bt_follow);
		bt_follow.setOnClickListener(this);
		bt_blog_list = (Button) findViewById(R.id.bt_blog_list);
		bt_blog_list.setOnClickListener(this);
		bt_like_list = (Button) findViewById(R.id.bt_like_list);
		bt_like_list.setOnClickListener(this);
		iv_lable_red = (ImageView) findViewById(R.id.iv_lable_red);
		tv_blogs = (TextView) findViewById(R.id.tv_blogs);
		tv_fans = (TextView) findViewById(R.id.tv_fans);
		tv_fans.setOnClickListener(this);
		tv_follows = (TextView) findViewById(R.id.tv_follows);
		tv_follows.setOnClickListener(this);
		tv_introduction = (TextView) findViewById(R.id.tv_introduction);

		// Each tab indicator is half the screen width less a 30 px margin; with a 1080 px screen
		// that is (1080 - 30) / 2 = 525.
		label_width = (GlobalUtils.screenWidth - 30) / 2;
		label_height = bt_blog_list.getLayoutParams().height;
		iv_lable_red.setLayoutParams(new FrameLayout.LayoutParams(label_width,
				label_height));

		// The loader is created after this thread starts. It is still in place before message 0
		// uses it, because the handler runs on the main thread only after onCreate returns.
		getUserInfo();
		initGridView();
		loader = new DataLoader(this);
		loader.setOnCompletedListerner(this);
	}

	/**
	 * Dispatches on the view id. The two footer ids arrive from whichever adapter is shown,
	 * through setOnFooterViewClickListener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_left:
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		case R.id.bt_right:
			getUserInfo();
			break;
		case R.id.tv_fans:
			// A uid of 0 means the profile was never resolved. The uid is passed on as a string
			// extra.
			if (user.getUid() == 0) {
				Toast.makeText(this, "此人信息为空", Toast.LENGTH_SHORT).show();
			} else {
				Intent intentFans = new Intent(this, FansActivity.class);
				intentFans
						.putExtra("uid", user.getUid() + "");
				startActivity(intentFans);
			}
			break;
		case R.id.tv_follows:
			if (user.getUid() == 0) {
				Toast.makeText(this, "此人信息为空", Toast.LENGTH_SHORT).show();
			} else {
				Intent intentFollow = new Intent(this, FollowActivity.class);
				intentFollow
						.putExtra("uid", user.getUid() + "");
				startActivity(intentFollow);
			}
			break;
		case R.id.bt_blog_list:
			lableScroll(false);
			break;
		case R.id.bt_like_list:
			lableScroll(true);
			break;
		case R.id.bt_follow: {
			if (user.getUid() == 0) {
				Toast.makeText(this, "无法关注", Toast.LENGTH_SHORT).show();
				break;
			}
			// Both the add and the delete follow request send the same pair list: the
			// UserManager.s value and the target uid.
			final List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
			nameValuePairs.add(new BasicNameValuePair("uid", user.getUid()
					+ ""));
			// The request runs off the main thread while the button waits. The button image and
			// the follow flag change only when the server answers err_no "1000", on the main
			// thread. On any other answer or a null result nothing changes.
			bt_follow.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The current follow flag picks the action: 1 sends an unfollow, and any other
					// value sends a follow.
					if (user.getFollow() == 1) {
						String result = httpManager
								.httpPostData(
										MaoerduoConstants.UrlDelFollow, nameValuePairs);
						if (result != null) {
							try {
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getString("err_no").equalsIgnoreCase("1000")) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											user.setFollow(0);
											bt_follow.setBackgroundResource(R.drawable.bt_follow_long);
										}
									});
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
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getString("err_no").equalsIgnoreCase("1000")) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											user.setFollow(1);
											bt_follow
													.setBackgroundResource(R.drawable.bt_cancle_follow_long);
										}
									});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// This is posted after both branches, so the button is enabled again whatever
					// the outcome, including a null result or bad JSON.
					handler.post(new Runnable() {
						@Override
						public void run() {
							bt_follow.setEnabled(true);
						}
					});
				}
			}).start();
			break;
		}
		// The footer row loads more only when the shown list's footer status is 1; the footer
		// button below loads without checking.
		case R.id.foot_view_layout: {// 在FootView栏点击时，出现刷新状态
			if ((isShowMyBlog && blogAdapter.getFooterView().getStatus() == 1)
					|| (!isShowMyBlog && likeAdapter.getFooterView().getStatus() == 1)) {
				loadMoreData();
			}
			break;
		}
		case R.id.footview_button: // 在FootView按钮点击时，出现刷新状态
			loadMoreData();
			break;
		default:
			break;
		}
	}

	/**
	 * Created when the activity is built on the main thread, so handleMessage runs there. Code 0
	 * means the profile loaded, 1 means not found or a failed request, and 4 means err_no 1006.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				tv_title.setText(user.getName().length() > 8 ? user.getName().substring(0, 8)
						+ "..." : user.getName());
				tv_blogs.setText(user.getBlog_num() + "\n帖子");
				tv_fans.setText(user.getFans_num() + "\n粉丝");
				tv_follows.setText(user.getFollow_num() + "\n正在关注");
				tv_introduction.setText(user.getIntro());
				if (user.getFollow() == 1) {
					bt_follow
							.setBackgroundResource(R.drawable.bt_cancle_follow_long);
				} else {
					bt_follow.setBackgroundResource(R.drawable.bt_follow_long);
				}
				// The URL and header tags are set on the view before it is handed to the image
				// cache lookup.
				iv_avatar.setTag(R.id.imageUrl, user.getAvatar_big());
				iv_avatar.setTag(R.id.header, 1);
				GlobalUtils.IMAGE_CACHE.get(user.getAvatar_big(), iv_avatar);

				// A v value of 1 shows the badge and the verification text; any other value hides
				// both and collapses the text row.
				if (user.getIs_v() == 1) {
					iv_v.setVisibility(View.VISIBLE);
					ll_introduction_v.setVisibility(View.VISIBLE);
					tv_introduction_v.setText(user.getV_info());
				} else {
					iv_v.setVisibility(View.INVISIBLE);
					ll_introduction_v.setVisibility(View.GONE);
				}

				// The first page of posts is requested only after the profile arrives, so the
				// request uses the uid returned by the server. A refresh after posts are loaded
				// only updates the profile.
				if (oldestBlog_id == 0) {
					blogLoaderMap.put("url", MaoerduoConstants.UrlBlogList);
					blogLoaderMap.put("uid", user.getUid()+"");
					blogLoaderMap.put("blog_id", oldestBlog_id+ "");
					loading.add(true);
					loader.startLoading(blogLoaderMap);
				}
				break;
			case 1:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				Toast.makeText(UserActivity.this, "没有找到该用户", Toast.LENGTH_SHORT)
						.show();
				// Detaching the listener leaves the follow button inert for a user who could not
				// be found.
				bt_follow.setOnClickListener(null);
				break;
			case 4:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				Toast.makeText(UserActivity.this, "请重新登录", Toast.LENGTH_SHORT)
						.show();
				// 验证未通过，跳转到登录界面
				Intent intent = new Intent(UserActivity.this,
						LoginActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	/**
	 * 获取用户的资料
	 * 
	 */
	private void getUserInfo() {
		// The spinner takes the refresh button's place until the handler receives one of its
		// codes.
		pb_refresh.setVisibility(View.VISIBLE);
		bt_right.setVisibility(View.INVISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				// The uid is sent only when it is known, and the name only when it is non-null, so
				// the request carries whichever keys identify the user.
				if (user.getUid() != 0) {
					nameValuePairs.add(new BasicNameValuePair("uid", user
							.getUid() + ""));
				}
				if (user.getName() != null) {
					nameValuePairs.add(new BasicNameValuePair("name", user
							.getName()));
				}
				String result = httpManager.httpGetData(
						MaoerduoConstants.UrlUserInfo, nameValuePairs);
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						String err_no = jsonObj.getString("err_no");
						// err_no 1005 and a missing data object become code 1, and 1006 becomes
						// code 4; any other err_no is parsed as a profile.
						if (err_no.equalsIgnoreCase("1005")) {
							handler.sendEmptyMessage(1);
						} else if (err_no.equalsIgnoreCase("1006")) {
							handler.sendEmptyMessage(4);
						} else {
							// A response with no "data" is reported as a user who was not found.
							if (jsonObj.isNull("data")) {
								handler.sendEmptyMessage(1);
								return;
							}
							JSONObject obj = jsonObj.getJSONObject("data");
							String uid = obj.getString("uid");
							String name = obj.getString("name");
							String avatar_small = obj
									.getString("avatar_small");
							String avatar_big = obj.getString("avatar_big");
							String fans_num = obj.getString("fans_num");
							String follow_num = obj.getString("follow_num");
							String v_info = obj.getString("v_info");
							String intro = obj.getString("intro");
							int blog_num = obj.getInt("blog_num");
							int is_v = Integer.parseInt(obj.getString("v"));
							blogCount = blog_num; // 专门用来保存帖子的总量
							int like_num = obj.getInt("like_num");
							likeCount = like_num;

							// 当前是否已经关注了该用户（1：已关注，0：未关注）
							int follow = 0;
							// The followed value is used only when JSON holds it as an Integer;
							// any other type leaves follow at 0.
							if (obj.get("followed") instanceof Integer) {
								follow = obj.getInt("followed");
							}

							// Every field is written before sendEmptyMessage(0), so the handler
							// sees the complete profile.
							user.setName(name);
							user.setAvatar_big(avatar_big);
							user.setAvatar_small(avatar_small);
							user.setFans_num(Integer.parseInt(fans_num));
							user.setFollow_num(Integer.parseInt(follow_num));
							user.setBlog_num(blog_num);
							user.setLike_num(like_num);
							user.setIntro(intro);
							user.setV_info(v_info);
							// The server's uid replaces the intent's uid, so the list requests and
							// follow requests use it even when the lookup was by name.
							user.setUid(Integer.parseInt(uid));
							user.setFollow(follow); // 设置是否已关注标志
							user.setIs_v(is_v); // 设置是否是Ｖ认证标志

							handler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * 加载更多的帖子
	 * */
	private void loadMoreData() {
		// Requests the next page of the shown list, starting from that list's oldest id. Footer
		// status 2 is the value the scroll listener checks to avoid a second request. The flag is
		// queued before startLoading so the answer is matched to the right list.
		if (loader != null) {
			if (isShowMyBlog) {
				blogLoaderMap.put("blog_id", oldestBlog_id + "");
				if (blogAdapter != null) {
					blogAdapter.setFooterViewStatus(2);
				}
				loading.add(true);
				loader.startLoading(blogLoaderMap);
			} else {
				likeLoaderMap.put("blog_id", oldestLike_id + "");
				if (likeAdapter != null) {
					likeAdapter
							.setFooterViewStatus(2);
				}
				loading.add(false);
				loader.startLoading(likeLoaderMap);
			}
		}
	}

	/**
	 * Only the post adapter is made here; the liked adapter is created on the first switch to that
	 * tab.
	 */
	private void initGridView() {
		blogAdapter = new GridViewAdapter(this, blogList);
		blogAdapter.setOnFooterViewClickListener(this);
		gridview.setAdapter(blogAdapter);
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(UserActivity.this,
						BlogActivity.class);
				if (isShowMyBlog) {
					// position indexes whichever list is shown, matching the adapter that isShowMyBlog
					// selects.
					intent.putExtra("blog_id", blogList.get(position).getBlog_id());
				} else {
					intent.putExtra("blog_id", likeList.get(position).getBlog_id());
				}
				startActivityForResult(intent, 2);
			}
		});
		// Loads the next page when scrolling stops with the last row, footer included, in view,
		// unless the shown list is finished or its footer status is already 2.
		gridview.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// 判断数据是否已经加载完毕
						if (isShowMyBlog ? isLoadFinished : isLikeLoadFinished) {
							return;
						}
						// 不在刷新中时才加载
						if ((isShowMyBlog && blogAdapter.getFooterView()
								.getStatus() != 2)
								|| (!isShowMyBlog && likeAdapter
										.getFooterView().getStatus() != 2)) {
							loadMoreData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * 标签滚动条
	 * 
	 * @param right
	 *            = false 为我的帖子; = true 为喜欢的帖子
	 */
	private void lableScroll(boolean right) {
		// Acts only on an actual change of tab; pressing the tab already shown does nothing. The
		// indicator slides by label_width - 4 and stays there because of fill-after.
		if (right && isShowMyBlog) { // 喜欢的帖子列表
			bt_like_list.setTextColor(getResources().getColor(R.color.white));
			bt_blog_list.setTextColor(getResources().getColor(R.color.blue));
			TranslateAnimation ta = new TranslateAnimation(0, label_width - 4,
					0, 0);
			ta.setDuration(200);
			ta.setFillAfter(true);
			iv_lable_red.startAnimation(ta);
			isShowMyBlog = false;
			// The first visit to the liked tab creates its adapter and requests its first page
			// with oldestLike_id still 0.
			if (likeAdapter == null) {
				likeAdapter = new GridViewAdapter(this, likeList);
				likeAdapter.setOnFooterViewClickListener(this);

				likeLoaderMap.put("url", MaoerduoConstants.UrlLikeBlogList);
				likeLoaderMap.put("uid", user.getUid() + "");
				likeLoaderMap.put("blog_id", oldestLike_id + "");
				loading.add(false);
				loader.startLoading(likeLoaderMap);
			}
			gridview.setAdapter(likeAdapter);
		} else if (!right && !isShowMyBlog) { // 自己的帖子列表
			bt_blog_list.setTextColor(getResources().getColor(R.color.white));
			bt_like_list.setTextColor(getResources().getColor(R.color.blue));
			TranslateAnimation ta = new TranslateAnimation(label_width - 4, 0,
					0, 0);
			ta.setDuration(200);
			ta.setFillAfter(true);
			iv_lable_red.startAnimation(ta);
			isShowMyBlog = true;
			gridview.setAdapter(blogAdapter);
		}
	}

	@Override
	public void onCompletedSucceed(List<Blog> blogs) {
		// Pops the flag of the oldest pending request. Any trailing null placeholder is removed
		// before the new posts are appended, so it never ends up mid-list.
		if (loading.poll()) {
			if (blogAdapter.isFooterViewEnable()) {
				// 移除用来显示FooterView的空值
				blogList.remove(blogList.get(blogList.size() - 1));
			}
			// Keeps the smallest id seen; with ids 50, 48 and 45 it becomes 45, and loadMoreData
			// then sends blog_id 45.
			for (int i = 0; i < blogs.size(); i++) {
				if (oldestBlog_id == 0) {
					oldestBlog_id = blogs.get(i).getBlog_id();
				} else if (oldestBlog_id > blogs.get(i).getBlog_id()) {
					oldestBlog_id = blogs.get(i).getBlog_id();// 保存当前集合的最老帖子的ID
				}
			}
			// Paging stops once the loaded posts reach the server total from getUserInfo. For
			// example, with blogCount 25, 20 already loaded and 5 arriving, the footer is dropped
			// and no more loads are started.
			if (blogList.size() + blogs.size() >= blogCount) {
				isLoadFinished = true;
				blogList.addAll(blogs);
				blogAdapter.setFootreViewEnable(false); // 不显示FooterView
				blogAdapter.notifyDataSetChanged();
			} else {
				blogList.addAll(blogs);
				// The null entry is the footer's row, and it is removed again at the start of the
				// next result.
				blogList.add(null); // 在列表中赋一个空值用来显示FooterView
				blogAdapter.setFootreViewEnable(true); // 显示FooterView
				blogAdapter.notifyDataSetChanged();
			}
		} else {
			// Same steps as the branch above, applied to the liked list, likeCount and
			// oldestLike_id.
			if (likeAdapter.isFooterViewEnable()) {
				// 移除用来显示FooterView的空值
				likeList.remove(likeList.get(likeList.size() - 1));
			}
			for (int i = 0; i < blogs.size(); i++) {
				if (oldestLike_id == 0) {
					oldestLike_id = blogs.get(i).getBlog_id();
				} else if (oldestLike_id > blogs.get(i).getBlog_id()) {
					oldestLike_id = blogs.get(i).getBlog_id();// 保存当前集合的最老帖子的ID
				}
			}
			if (likeList.size() + blogs.size() >= likeCount) {
				isLikeLoadFinished = true;
				likeList.addAll(blogs);
				likeAdapter.setFootreViewEnable(false); // 不显示FooterView
				likeAdapter.notifyDataSetChanged();
			} else {
				likeList.addAll(blogs);
				likeList.add(null); // 在列表中赋一个空值用来显示FooterView
				likeAdapter.setFootreViewEnable(true); // 显示FooterView
				likeAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCompletedFailed(String message) {
		// The popped flag tells which list the failed request belonged to.
		if (loading.poll()) {
			// A failed load ends paging for its list and removes the footer placeholder first.
			if (blogAdapter.isFooterViewEnable()) {
				// 移除用来显示FooterView的空值
				blogList.remove(blogList.get(blogList.size() - 1));
			}
			blogAdapter.notifyDataSetChanged();
			isLoadFinished = true;
			blogAdapter.setFootreViewEnable(false);
		} else {
			if (likeAdapter.isFooterViewEnable()) {
				// 移除用来显示FooterView的空值
				likeList.remove(likeList.get(likeList.size() - 1));
			}
			likeAdapter.notifyDataSetChanged();
			isLikeLoadFinished = true;
			likeAdapter.setFootreViewEnable(false);
		}
	}

	/**
	 * Left empty; the totals used for paging come from getUserInfo instead.
	 */
	@Override
	public void getCount(int count) {
	}
}
