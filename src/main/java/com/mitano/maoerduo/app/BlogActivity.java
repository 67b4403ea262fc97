/*
 * Shows one post fetched from the server by id, and lets the user like or unlike it, open its
 * comments, share its image or delete it. onCreate reads the post id and a caller tag from the
 * launching intent, binds the views in initView and then calls loadData, which fills the shared
 * blog field on a worker thread. Worker threads report back through handler message codes or
 * posted runnables, so view changes run on the main thread. refreshView rebuilds every text, span
 * and visibility from blog after the load, after a like toggles and whenever a child screen
 * started with request code 2 returns. A confirmed delete posts a request and, on success, hands
 * result code 4 and the id back to the caller.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.entity.Comment;
import com.mitano.maoerduo.entity.User;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.StringUtils;
import com.mitano.maoerduo.util.UserManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends Activity implements OnClickListener {
	
	/**
	 * Main-thread handler that worker threads signal with empty messages: 0 after details load, 1
	 * on any load failure, 4 when the server answers err_no 1006, 5 after a successful delete and
	 * 6 after a failed one. Other codes are ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				refreshView();
				break;
				
			case 1:
				Toast.makeText(BlogActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				break;
				
			case 4:
				Toast.makeText(BlogActivity.this, "请重新登录", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(BlogActivity.this, LoginActivity.class);
				startActivity(intent);
				break;

			case 5:
				// pd already exists here, because the delete confirmation creates and shows it in
				// the same main-thread callback that starts delete(), and this message cannot run
				// until that callback returns.
				pd.dismiss();
				Intent it = new Intent();
				it.putExtra("delete", true);
				it.putExtra("blog_id", blog.getBlog_id());
				
				// Adds the deleted id to the app-wide GlobalUtils.blogIds list, which outlives
				// this activity.
				GlobalUtils.blogIds.add(blog.getBlog_id());
				
				// result code 4 tells the caller that this blog was deleted
				setResult(4, it);
				BlogActivity.this.finish();
				// A 0 enter animation with out_to_left as exit slides this screen away; it is
				// called right after finish so it applies to that transition.
				BlogActivity.this.overridePendingTransition(0, R.anim.out_to_left);
				break;

			case 6:
				pd.dismiss();
				Toast.makeText(BlogActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private ImageButton bt_left;				
	private ProgressDialog pd;
	/**
	 * Id taken from the launching intent, 0 when the extra is missing; only the first detail
	 * request uses it, while later requests send blog.getBlog_id() from the server reply.
	 */
	private int blog_id = 0;	
	private TextView tv_name, tv_time, tv_title, tv_like, tv_comment;
	private ImageView iv_blog, iv_avatar, iv_v, iv_like, iv_comment;
	private Button bt_like, bt_comment, bt_share, bt_delete;
	/**
	 * Single Blog instance filled by loadData on a worker thread and read by refreshView and the
	 * click handlers on the main thread; CommentActivity also receives it through
	 * GlobalUtils.tempBlog.
	 */
	private Blog blog = new Blog();
	private HttpManager httpManager = new HttpManager();
	private LinearLayout ll_like;
	private LinearLayout ll_comment;
	private ProgressBar pb_blog;
	/**
	 * Caller tag from the "parentActivty" extra; refreshView shows the delete button only when it
	 * equals "me" ignoring case, and a null tag just hides it.
	 */
	private String parentActivty;

	private ImageButton bt_right;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		// requestWindowFeature has to run before setContentView, otherwise Android throws when the
		// feature is requested after content exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_blog);
		
		// Permitting everything on the UI thread keeps StrictMode on newer API levels from rejecting
		// disk or network work there.
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		TextView tv_center = (TextView) this.findViewById(R.id.example_center);
		tv_center.setText("猫耳多");

		Intent intent = getIntent();
		parentActivty = intent.getStringExtra("parentActivty");
		blog_id = intent.getIntExtra("blog_id", 0);
		
		bt_left = (ImageButton) this.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		
		bt_right = (ImageButton) this.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.INVISIBLE);
		
		// initView must bind the views before loadData starts, since the handler's refreshView
		// call uses every one of them.
		initView();
		
		loadData();
	}
	
	/**
	 * Request code 2 is used for every child screen started here (profiles, likes, comments), so
	 * the view is rebuilt from blog on return whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 2:
			refreshView();
			break;
		}
	}
	
	/**
	 * Binds the views and sizes the four action buttons to a fifth of the screen width at a 114:44
	 * width-to-height ratio; on a 1080-pixel-wide screen width is 216 and height is 216*44/114 =
	 * 83 after integer division.
	 */
	private void initView() {
		iv_avatar = (ImageView) this.findViewById(R.id.iv_avatar);
		iv_v = (ImageView) this.findViewById(R.id.iv_v);
		tv_name = (TextView) this.findViewById(R.id.tv_name);
		tv_time = (TextView) this.findViewById(R.id.tv_time);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		bt_like = (Button) this.findViewById(R.id.bt_like);
		bt_like.getLayoutParams().width = GlobalUtils.screenWidth / 5;
		bt_like.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;
		bt_comment = (Button) this.findViewById(R.id.bt_comment);
		bt_comment.getLayoutParams().width = GlobalUtils.screenWidth / 5;
		bt_comment.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;
		bt_share = (Button) this.findViewById(R.id.bt_share);
		bt_share.getLayoutParams().width = GlobalUtils.screenWidth / 5;
		bt_share.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;
		bt_delete = (Button) this.findViewById(R.id.bt_delete);
		bt_delete.getLayoutParams().width = GlobalUtils.screenWidth / 5;
		bt_delete.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;
		bt_delete.setOnClickListener(this);
		iv_blog = (ImageView) this.findViewById(R.id.iv_blog);
		ll_like = (LinearLayout) this.findViewById(R.id.ll_like);
		iv_like = (ImageView) this.findViewById(R.id.iv_like);
		tv_like = (TextView) this.findViewById(R.id.tv_like);
		ll_comment = (LinearLayout) this.findViewById(R.id.ll_comment);
		iv_comment = (ImageView) this.findViewById(R.id.iv_comment);
		tv_comment = (TextView) this.findViewById(R.id.tv_comment);
		
		tv_name.setText("张三");
		// The post image box is a square as wide as the screen, with pb_blog shown from the start.
		iv_blog.setLayoutParams(new FrameLayout.LayoutParams(GlobalUtils.screenWidth, GlobalUtils.screenWidth));
		pb_blog = (ProgressBar) this.findViewById(R.id.pb_blog);
		pb_blog.setVisibility(View.VISIBLE);
		// Clears the label set just above, so the name stays blank until refreshView fills it.
		tv_name.setText("");
		tv_like.setText("");
		tv_comment.setText("");
	}
	
	/**
	 * Sends the session token s and blog_id on a new thread and parses the reply into blog. Every
	 * outcome it handles ends with one handler message: 4 for err_no 1006, 0 after a full parse,
	 * and 1 for a null reply, any other code, a null data field, or a caught parse error.
	 */
	public void loadData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				nameValuePairs.add(new BasicNameValuePair("blog_id", blog_id + ""));
				
				String result = httpManager.httpGetData(MaoerduoConstants.UrlDetail, nameValuePairs);
				try {
					if (result != null) {
						JSONObject jsonObj = new JSONObject(result);
						String err_no = jsonObj.getString("err_no");
						// err_no is compared ignoring case; 1006 sends the user to the login
						// screen and any code other than 1000 counts as a load failure.
						if (err_no.equalsIgnoreCase("1006")) {
							handler.sendEmptyMessage(4);
						} else if(!err_no.equalsIgnoreCase("1000")) {
							handler.sendEmptyMessage(1);
						} else {
							if (jsonObj.isNull("data")) handler.sendEmptyMessage(1);
							else {
								JSONObject obj = (JSONObject) jsonObj.get("data");
								// Numeric fields arrive as strings and go through
								// Integer.parseInt, so a non-numeric value throws
								// NumberFormatException and ends as a load failure in the catch
								// below.
								if (!obj.isNull("blog_id")) blog.setBlog_id(Integer.parseInt(obj.getString("blog_id")));
								if (!obj.isNull("uid")) blog.setUid(Integer.parseInt(obj.getString("uid")));
								if (!obj.isNull("pic_big")) blog.setPic_big(obj.getString("pic_big"));
								// Unlike the guarded setters, getString throws JSONException when
								// pic_big is absent, so a missing key fails the whole load; the
								// URL joins the shared GlobalUtils.imageUrlList that refreshView
								// hands to the image cache.
								GlobalUtils.imageUrlList.add(obj.getString("pic_big"));
								if (!obj.isNull("title")) blog.setTitle(obj.getString("title"));
								if (!obj.isNull("ctime")) blog.setCtime(obj.getString("ctime"));
								if (!obj.isNull("like_total")) blog.setLike_total(Integer.parseInt(obj.getString("like_total")));
								if (!obj.isNull("comment_total")) blog.setComment_total(Integer.parseInt(obj.getString("comment_total")));
								if (!obj.isNull("name")) blog.setName(obj.getString("name"));
								if (!obj.isNull("avatar_small")) blog.setAvatar_small(obj.getString("avatar_small"));
								// "v" has no isNull check, so it is required: a missing key or
								// non-numeric value ends in the load-failed path.
								blog.setIs_v(Integer.parseInt(obj.getString("v")));
								if (!obj.isNull("is_like")) blog.setIs_like(obj.getInt("is_like"));
								GlobalUtils.imageUrlList.add(obj.getString("avatar_small"));
								
								// Each liker becomes a User holding only uid and name, appended in
								// server order; refreshView names at most the first three.
								if (!obj.isNull("like_user")) {
									JSONArray likes = obj.getJSONArray("like_user");
									for (int j = 0; j < likes.length(); j++) {
										JSONObject likeObj = (JSONObject) likes.get(j);
										User user = new User();
										user.setUid(Integer.parseInt(likeObj.getString("uid")));
										user.setName(likeObj.getString("name"));
										blog.getLikes().add(user);
									}
								}
								// Every comment entry must carry comment_id, blog_id, comment,
								// ctime, uid and name; one bad entry fails the whole load.
								if (!obj.isNull("latest_comments")) {
									JSONArray comments = obj.getJSONArray("latest_comments");
									for (int j = 0; j < comments.length(); j++) {
										JSONObject commentObj = (JSONObject) comments.get(j);
										Comment comment = new Comment();
										comment.setComment_id(Integer.parseInt(commentObj.getString("comment_id")));
										comment.setBlog_id(Integer.parseInt(commentObj.getString("blog_id")));
										comment.setComment(commentObj.getString("comment"));
										comment.setCtime(commentObj.getString("ctime"));
										comment.setUid(Integer.parseInt(commentObj.getString("uid")));
										comment.setName(commentObj.getString("name"));
										blog.getComments().add(comment);
									}
								}
								// Message 0 is sent only once blog is fully filled, so refreshView
								// on the main thread reads a complete object.
								handler.sendEmptyMessage(0);
							}
						}
					} else handler.sendEmptyMessage(1);
				} catch (JSONException | NumberFormatException e) {
					// Malformed JSON or a number that is not one shows the same load-failed toast as
					// an error code, and so does no answer at all.
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	/**
	 * bt_left closes with the slide-out animation; the avatar and name open the poster's profile
	 * by name; bt_comment opens CommentActivity. Child screens all use request code 2 so
	 * onActivityResult refreshes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_left:
			this.finish();
			this.overridePendingTransition(0, R.anim.out_to_left);
			break;
			
		case R.id.bt_right:
			loadData();
			break;
			
		case R.id.iv_avatar:
		case R.id.tv_name: {
			Intent intent = new Intent(this, UserActivity.class);
			intent.putExtra("userName", blog.getName());
			startActivityForResult(intent, 2);
			break;
		}
		
		case R.id.bt_like: {
			// The request runs off the main thread while the button waits. Local like state, the
			// count and the liker list change only when the server answers "1000", on the main
			// thread. Any other reply leaves the button unchanged.
			bt_like.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The branch follows is_like at thread start: 1 sends an unlike to UrlDelLike,
					// any other value sends a like to UrlLike. With is_like 1 and like_total 5, a
					// 1000 reply leaves is_like 0 and like_total 4.
					if (blog.getIs_like() == 1) {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
						nameValuePairs.add(new BasicNameValuePair("blog_id", blog.getBlog_id() + ""));
						String result = httpManager.httpPostData(MaoerduoConstants.UrlDelLike, nameValuePairs);
						try {
							if (result != null) {
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getString("err_no").equalsIgnoreCase("1000")) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											blog.setIs_like(0);
											bt_like.setBackgroundResource(R.drawable.button_unlike);
											blog.setLike_total(blog.getLike_total() - 1);
											// contains and remove compare by User.equals, so the
											// current user is taken out only if UserManager.me
											// matches a stored liker that way.
											if (blog.getLikes().contains(UserManager.me)) blog.getLikes().remove(UserManager.me);
											refreshView();
										}
									});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
						nameValuePairs.add(new BasicNameValuePair("blog_id", blog.getBlog_id() + ""));
						String result = httpManager.httpPostData(MaoerduoConstants.UrlLike, nameValuePairs);
						try {
							if (result != null) {
								JSONObject jsonObj = new JSONObject(result);
								if (jsonObj.getString("err_no").equalsIgnoreCase("1000")) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											blog.setIs_like(1);
											bt_like.setBackgroundResource(R.drawable.button_liked);
											blog.setLike_total(blog.getLike_total() + 1);
											// The current user goes in at index 0 so they lead the
											// names refreshView shows, and only if not already in
											// the list.
											if (!blog.getLikes().contains(UserManager.me)) blog.getLikes().add(0, UserManager.me);
											refreshView();
										}
									});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Posted on every path, including null replies and JSON errors, so the button
					// is always enabled again; the handler runs posts in order, so a success
					// update queued earlier runs before this.
					handler.post(new Runnable() {
						@Override
						public void run() {
							bt_like.setEnabled(true);
						}
					});
				}
			}).start();
			
			break;
		}
		
		case R.id.bt_comment: {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("blog_id", blog.getBlog_id());
			// The comment screen gets the blog object itself through the static
			// GlobalUtils.tempBlog, while the intent carries only the id.
			GlobalUtils.tempBlog = blog;
			startActivityForResult(intent, 2);
			break;
		}
		
		case R.id.bt_share: {
			try {
				// Sharing uses the cached post image; a null drawable shows the "downloading"
				// toast instead. Any exception here is swallowed, so the tap then does nothing.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) GlobalUtils.IMAGE_CACHE.get(blog.getPic_big()).getData();
				if (bitmapDrawable == null) Toast.makeText(BlogActivity.this, "图片下载中", Toast.LENGTH_SHORT).show();
				else shareToFriends(blog.getTitle() + " 来自" + MaoerduoConstants.UrlApp, bitmapDrawable);
			} catch (Exception e) {
			}
			break;
		}
		
		case R.id.bt_delete: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认删除该帖子吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					delete();
					// pd is created on the first delete and reused after that.
					if (pd == null){
						pd = new ProgressDialog(BlogActivity.this);
					}
					pd.setMessage("正在删除...");
					// Not cancelable, so only the handler's case 5 or 6 closes it once the delete
					// reply arrives.
					pd.setCancelable(false);
					pd.show();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
			
			break;
		}
		}
	}

	/**
	 * Runs on the main thread after the load, after like toggles and on return from child screens;
	 * it clears every text first and rebuilds the spans, so repeated calls replace rather than
	 * append.
	 */
	private void refreshView() {
		
		tv_name.setText("");
		tv_title.setText("");
		tv_time.setText("");
		tv_like.setText("");
		tv_comment.setText("");
		
		// The delete button shows only when the caller tag is "me" and the post's uid equals the
		// logged-in UserManager.uid; Integer.parseInt throws NumberFormatException if that uid is
		// null or not numeric.
		if ("me".equalsIgnoreCase(parentActivty) && blog.getUid() == Integer.parseInt(UserManager.uid)) bt_delete.setVisibility(View.VISIBLE);
		else bt_delete.setVisibility(View.INVISIBLE);
		
		tv_name.setText(blog.getName());
		tv_name.setOnClickListener(this);
		tv_time.setText(StringUtils.parseTime(blog.getCtime()));
		
		iv_blog.setLayoutParams(new FrameLayout.LayoutParams(GlobalUtils.screenWidth, GlobalUtils.screenWidth));
		pb_blog.setVisibility(View.VISIBLE);
		// The image URL and the progress bar are attached as view tags before IMAGE_CACHE.get,
		// which receives the view along with the URL and the shared URL list.
		iv_blog.setTag(R.id.imageUrl, blog.getPic_big());
		iv_blog.setTag(R.id.progressBar, pb_blog);
		GlobalUtils.IMAGE_CACHE.get(blog.getPic_big(), GlobalUtils.imageUrlList, iv_blog);
		
		iv_avatar.setTag(R.id.imageUrl, blog.getAvatar_small());
		iv_avatar.setTag(R.id.header, 1);
		GlobalUtils.IMAGE_CACHE.get(blog.getAvatar_small(), iv_avatar);
		iv_avatar.setOnClickListener(this);
		
		if (blog.getIs_v() == 1) iv_v.setVisibility(View.VISIBLE);
		else iv_v.setVisibility(View.INVISIBLE);
		
		StringUtils.parseString(this, tv_title, blog.getTitle());
		
		if (blog.getIs_like() == 1) bt_like.setBackgroundResource(R.drawable.button_liked);
		else bt_like.setBackgroundResource(R.drawable.button_unlike);
		
		bt_like.setOnClickListener(this);
		bt_comment.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		
		if (blog.getTitle().length() == 0) tv_title.setLayoutParams(layoutInvisible);
		else ll_comment.setLayoutParams(layoutVisible);
		
		tv_like.setText("");
		
		// By like_total: 0 collapses the row; 1 to 3 lists up to three liker names as links to
		// their profiles; above 3 shows one "N个赞" link to LikeActivity. With like_total 2 and
		// likers A and B the row reads "A,B".
		if (blog.getLike_total() == 0) ll_like.setLayoutParams(layoutInvisible);
		else if (blog.getLike_total() <= 3){
			ll_like.setLayoutParams(layoutVisible);
			for (int i = 0; i < blog.getLikes().size() && i<3; i++) {
				final SpannableString spanLike = new SpannableString(blog.getLikes().get(i).getName());
				ClickableSpan clickSpan = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(0xff3f738b);
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(BlogActivity.this, UserActivity.class);
						// spanLike is captured per iteration, so each link opens the profile of
						// the name it shows.
						intent.putExtra("userName", spanLike.toString());
						startActivityForResult(intent, 2);
					}
				};
				spanLike.setSpan(clickSpan, 0, spanLike.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv_like.append(spanLike);
				// No comma follows the last shown name, which is either the final liker or the
				// third one at index 2.
				if (i == blog.getLikes().size() - 1 || i == 2) {
					
				} else tv_like.append(",");
			}
		} else {
			ll_like.setLayoutParams(layoutVisible);
			final SpannableString spanLike = new SpannableString(blog.getLike_total() + "个赞");
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(0xff3f738b);
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(BlogActivity.this, LikeActivity.class);
					intent.putExtra("blog_id", blog.getBlog_id());
					startActivityForResult(intent, 2);
				}
			};
			spanLike.setSpan(clickSpan, 0, spanLike.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_like.append(spanLike);
		}
		// LinkMovementMethod is what lets the ClickableSpans in tv_like receive taps.
		tv_like.setMovementMethod(LinkMovementMethod.getInstance());
		
		tv_comment.setText("");
		
		// By comment_total: 0 collapses the section; above 3 first appends a "查看全部N条评论" link to
		// CommentActivity. Then at most three comments follow, each as a clickable name, a colon
		// and the text; with comment_total 7 the link shows 7 and three comments follow.
		if (blog.getComment_total() == 0) ll_comment.setLayoutParams(layoutInvisible);
		else if (blog.getComment_total() <= 3) ll_comment.setLayoutParams(layoutVisible);
		else {
			ll_comment.setLayoutParams(layoutVisible);
			final SpannableString spanCommentTotal = new SpannableString("查看全部" + blog.getComment_total() + "条评论\n");
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(0xff3f738b);
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(BlogActivity.this, CommentActivity.class);
					intent.putExtra("blog_id", blog.getBlog_id());
					GlobalUtils.tempBlog = blog;
					startActivityForResult(intent, 2);
				}
			};
			spanCommentTotal.setSpan(clickSpan, 0, spanCommentTotal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_comment.append(spanCommentTotal);
		}
		
		for (int i = 0; i < blog.getComments().size() && i<3; i++) {
			final Comment comment = blog.getComments().get(i);
			final SpannableString spanCommentName = new SpannableString(comment.getName());
			ClickableSpan clickSpan = new ClickableSpan() {
				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(0xff3f738b);
					ds.setUnderlineText(false);
				}

				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(BlogActivity.this, UserActivity.class);
					intent.putExtra("userName", comment.getName());
					startActivityForResult(intent, 2);
				}
			};
			spanCommentName.setSpan(clickSpan, 0, spanCommentName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_comment.append(spanCommentName);
			tv_comment.append(":");
			StringUtils.parseString(this, tv_comment, comment.getComment() + "\n");
		}
		tv_comment.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Posts the delete request on a new thread; err_no 1000 sends message 5, while any other code,
	 * a null reply or bad JSON sends message 6, so the progress dialog is closed either way.
	 */
	private void delete() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				nameValuePairs.add(new BasicNameValuePair("blog_id", blog.getBlog_id() + ""));
				String result = httpManager.httpPostData(MaoerduoConstants.UrlDelBlog, nameValuePairs);
				if (result != null) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						if (jsonObj.getString("err_no").equalsIgnoreCase("1000")) {
							handler.sendEmptyMessage(5);
						} else handler.sendEmptyMessage(6);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(6);
					}
				} else handler.sendEmptyMessage(6);
			}
		}).start();
	}
	
	/**
	 * Saves the bitmap to a JPEG in the cache folder and opens a system chooser sending it as an
	 * image stream with fixed text; if saving throws IOException, file stays null and no chooser
	 * appears.
	 */
	private void shareToFriends(String title, BitmapDrawable bitmapDrawable) {  
	     Intent intent=new Intent(Intent.ACTION_SEND);  
	    intent.setType("image/*");     
	    intent.putExtra(Intent.EXTRA_SUBJECT, "好友推荐");     
	     
	    File file = null;  
	    try {
			file = saveBitmap("maoerduo", bitmapDrawable.getBitmap());
		} catch (IOException e) {
			e.printStackTrace();
		}   
	    
	    if (file != null) {  
	        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));  
	        intent.putExtra(Intent.EXTRA_TEXT, "嗨，我正在使用猫耳多，你也来试试哈！");  
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
	        startActivity(Intent.createChooser(intent, "分享"));  
	    }  
	}  
	
	/**
	 * Writes the bitmap at JPEG quality 100 to DEFAULT_CACHE_FOLDER/bitName.jpg; FileOutputStream
	 * truncates an existing file, so repeated shares reuse one file. createNewFile throws
	 * IOException when the folder is missing or not writable.
	 */
	public File saveBitmap(String bitName, Bitmap mBitmap) throws IOException {  
	    File f = new File(MaoerduoConstants.DEFAULT_CACHE_FOLDER + "/" + bitName + ".jpg"); 
	    f.createNewFile();  
	    FileOutputStream fOut = null;  
	    try {  
	        fOut = new FileOutputStream(f);  
	    } catch (FileNotFoundException e) {  
	        e.printStackTrace();  
	    }  
	    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);    
	    try {  
	        fOut.flush();  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    }  
	    try {  
	        fOut.close();  
	    } catch (IOException e) {  
	        e.printStackTrace();
	    }  
	    return f;
	}  
	
	/**
	 * Zero height hides a section while keeping it in the layout, and full width with wrap-content
	 * height shows it; each instance is shared by several views.
	 */
	private LinearLayout.LayoutParams layoutInvisible = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
	private LinearLayout.LayoutParams layoutVisible = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
}
