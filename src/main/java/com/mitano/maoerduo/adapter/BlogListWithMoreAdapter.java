/*
 * Supplies the rows of a timeline list and the content of its pinned header, and loads timeline
 * pages and broadcast messages from the server. Besides regular blogs, the backing list `datas`
 * can hold marker entries: a broadcast at index 0, an upload-progress entry and one shared footer
 * entry. These are drawn with three view instances created once. `loadData` and `loadMessage` make
 * blocking HTTP calls, so they run off the main thread, as `onScrollStateChanged` shows. They
 * change `datas` only through runnables posted to `handler`, and report outcomes as message codes
 * 0 to 5, so `handler` must be set before either is called or a like is tapped.
 */
package com.mitano.maoerduo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.R;
import com.mitano.maoerduo.app.CommentActivity;
import com.mitano.maoerduo.app.LikeActivity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.customView.BroadcastView;
import com.mitano.maoerduo.customView.FooterView;
import com.mitano.maoerduo.customView.PinnedHeaderListView;
import com.mitano.maoerduo.customView.PinnedHeaderListView.PinnedHeaderAdapter;
import com.mitano.maoerduo.customView.UploadProgressView;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.entity.Comment;
import com.mitano.maoerduo.entity.User;
import com.mitano.maoerduo.util.FileUtils;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.StringUtils;
import com.mitano.maoerduo.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogListWithMoreAdapter extends BaseAdapter implements
		PinnedHeaderAdapter, OnScrollListener {

	/**
	 * The `Activity` inflates rows, starts every follow-up screen with request code 2, and reaches
	 * the application's `SharedPreferences`.
	 */
	private Activity context;
	private LayoutInflater inflater;
	/**
	 * Rows in display order. Regular blogs are mixed with marker entries, which `getView`
	 * recognises by their flags.
	 */
	public ArrayList<Blog> datas = new ArrayList<Blog>();
	private HttpManager httpManager = new HttpManager();
	/**
	 * Highest blog id seen so far. It is sent as `blog_id` when loading newer blogs; 0 means
	 * nothing is loaded yet, and then `blog_id` is not sent.
	 */
	public int firstID = 0;
	/**
	 * Lowest blog id seen so far. It is sent as `blog_id` when loading older blogs; 0 means none
	 * is known yet.
	 */
	public int lastID = 0;
	private View.OnClickListener footerViewClickListener;
	public FooterView footerView;
	public UploadProgressView uploadView;
	public BroadcastView broadcastView;
	/**
	 * Receives the list updates posted by the load methods and the like button, and the result
	 * codes: 0 or 1 when a new or old load finishes, 2 or 3 when the reply has no list, 4 for
	 * err_no "1006", and 5 after a broadcast is added.
	 */
	private Handler handler;
	/**
	 * A zero-height layout that collapses a title, like area or comment area while the view stays
	 * in the row. One instance is shared by every row.
	 */
	private LayoutParams layoutInvisible = new LayoutParams(LayoutParams.FILL_PARENT,
			0); // not visible
	private LayoutParams layoutVisible = new LayoutParams(LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT);

	/**
	 * Gates both the drawing of the footer entry in `getView` and the automatic loading of older
	 * blogs in `onScrollStateChanged`.
	 */
	private boolean footerViewEnable = true;

	/**
	 * One sentinel instance marks the footer's place. `loadData` removes it and appends it again
	 * after each load, so it stays last.
	 */
	private Blog footerBlog;

	public boolean isFooterViewEnable() {
		return footerViewEnable;
	}

	public void setFootreViewEnable(boolean enable) {
		this.footerViewEnable = enable;
	}

	public void setOnFooterViewClickListener(View.OnClickListener onClickListener) {
		this.footerViewClickListener = onClickListener;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Creates the footer, upload and broadcast views once. `getView` returns these same instances
	 * for their marker rows, and the check before inflating keeps them from being reused as blog
	 * rows.
	 */
	public BlogListWithMoreAdapter(Activity context) {
		this.context = context;
		this.inflater = context.getLayoutInflater();
		if (footerView == null) {
			footerView = new FooterView(context);
		}
		if (uploadView == null) {
			uploadView = new UploadProgressView(context);
		}
		if (broadcastView == null) {
			broadcastView = new BroadcastView(context);
			broadcastView.bt_close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Index 0 is removed because `getView` draws the broadcast only at position 0.
					datas.remove(0);
					notifyDataSetChanged();
				}
			});
		}
		footerBlog = new Blog();
		footerBlog.setFooter(true);
	}

	@Override
	public int getCount() {
		// The count includes the marker entries, so the footer, upload and broadcast rows each
		// take a position.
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

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Blogs whose ids appear in GlobalUtils.blogIds are drawn as empty rows from then on.
		final Blog blog = datas.get(position);
		if (blog != null) {
			// drop blogs that were deleted elsewhere
			for (int i = 0; i < GlobalUtils.blogIds.size(); i++) {
				int deleteId = GlobalUtils.blogIds.get(i);
				if (deleteId == blog.getBlog_id()) {
					// This blank view has no tag. If it comes back later as a `convertView`, the
					// null-tag check forces a fresh blog layout.
					return new View(context);
				}
			}
			if (datas.size() > 0 && blog.isProgressbar()) {
				return uploadView;
			}
			if (footerViewEnable && blog.isFooter()) { //是否使用底部加载
				return footerView;
			}
			// broadcast
			if (position == 0 && blog.isBroadcast()) {
				// In this method `parseString` works by appending, as with the comment text after
				// each name below. Clearing the view first leaves only the current title.
				broadcastView.tv_broadcast.setText("");
				StringUtils.parseString(context, broadcastView.tv_broadcast, datas
						.get(0).getTitle());

				return broadcastView;
			}
			ViewHolder vh;
			// A recycled view can be reused only if it carries a `ViewHolder` tag. The three
			// marker views and the blank rows do not, so a new `blog_item` is inflated for them.
			if ((convertView == null) || convertView == footerView
					|| convertView == uploadView || convertView == broadcastView
					|| convertView.getTag() == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.blog_item, null);
				vh.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);	// Head Pic
				vh.iv_v = (ImageView) convertView.findViewById(R.id.iv_v);				// VIP
				vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);			// UserName
				
				vh.tv_title = (TextView) convertView.findViewById(R.id.tv_title);		// Body content
				vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);			// Time
				
				vh.bt_like = (Button) convertView.findViewById(R.id.bt_like);			// Like  button
				// Each action button is a fifth of the screen wide, and its height keeps a 114:44
				// ratio. For example, a `screenWidth` of 1080 gives width 216 and height
				// 216*44/114 = 83 in integer math.
				vh.bt_like.getLayoutParams().width = GlobalUtils.screenWidth / 5;
				vh.bt_like.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;
				
				vh.bt_comment = (Button) convertView.findViewById(R.id.bt_comment);			//Comment Button
				vh.bt_comment.getLayoutParams().width = GlobalUtils.screenWidth / 5;
				vh.bt_comment.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;

				vh.bt_share = (Button) convertView.findViewById(R.id.bt_share);			//Share Button
				vh.bt_share.getLayoutParams().width = GlobalUtils.screenWidth / 5;
				vh.bt_share.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;

				vh.iv_blog = (ImageView) convertView.findViewById(R.id.iv_blog);			// Main Pic

				vh.ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
				vh.iv_like = (ImageView) convertView.findViewById(R.id.iv_like);
				vh.tv_like = (TextView) convertView.findViewById(R.id.tv_like);

				vh.ll_comment = (LinearLayout) convertView
						.findViewById(R.id.ll_comment);
				vh.iv_comment = (ImageView) convertView.findViewById(R.id.iv_comment);
				vh.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// reset the view
			vh.tv_name.setText("");
			vh.tv_title.setText("");
			vh.tv_time.setText("");
			vh.tv_like.setText("");
			vh.tv_comment.setText("");
			
			vh.tv_name.setText(blog.getName());
			vh.tv_time.setText(StringUtils.parseTime(blog.getCtime()));
			// The main picture is square, with each side equal to the screen width.
			vh.iv_blog.setLayoutParams(new FrameLayout.LayoutParams(GlobalUtils.screenWidth,
					GlobalUtils.screenWidth));
			// The progress bar is looked up again on every bind rather than kept from the inflate
			// step. It is shown again before each new image request.
			vh.pb_blog = (ProgressBar) convertView.findViewById(R.id.pb_blog);
			vh.pb_blog.setVisibility(View.VISIBLE);
			vh.iv_blog.setImageResource(R.drawable.iv_hint);
			// The URL and the progress bar are attached to the image view as tags before the view
			// is handed to `IMAGE_CACHE`. The placeholder set above stays until the request
			// replaces it.
			vh.iv_blog.setTag(R.id.imageUrl, blog.getPic_big());
			vh.iv_blog.setTag(R.id.progressBar, vh.pb_blog);
			GlobalUtils.IMAGE_CACHE.get(blog.getPic_big(), vh.iv_blog);

			vh.iv_avatar.setTag(R.id.imageUrl, blog.getAvatar_small());
			// Header tag 1 is also set on the avatar in the pinned header.
			vh.iv_avatar.setTag(R.id.header, 1);
			GlobalUtils.IMAGE_CACHE.get(blog.getAvatar_small(), GlobalUtils.imageUrlList,
					vh.iv_avatar);

			StringUtils.parseString(context, vh.tv_title, blog.getTitle());

			// Tapping the name or the avatar opens `UserActivity` for this blog's author.
			OnClickListener clickListener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, UserActivity.class);
					intent.putExtra("userName", blog.getName());
					context.startActivityForResult(intent, 2);//启动UserActivity
					context.overridePendingTransition(R.anim.in_from_right, 0);
				}
			};

			vh.tv_name.setOnClickListener(clickListener);
			vh.iv_avatar.setOnClickListener(clickListener);

			if (blog.getIs_v() == 1) {
				vh.iv_v.setVisibility(View.VISIBLE);
			} else {
				// `INVISIBLE` rather than `GONE` keeps the badge's space, so the name does not
				// shift between rows.
				vh.iv_v.setVisibility(View.INVISIBLE);
			}

			if (blog.getIs_like() == 1) {
				vh.bt_like.setBackgroundResource(R.drawable.button_liked);
			} else {
				vh.bt_like.setBackgroundResource(R.drawable.button_unlike);
			}
			// A final copy of the holder, so the anonymous listener and the runnables it posts can
			// capture it.
			final ViewHolder vh1 = vh;
			vh.bt_like.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					// Tapping toggles the like on the server, off the main thread; the button waits
					// for the answer. Local state changes only when err_no is "1000", on the main
					// thread. On that result, is_like, like_total and the likes list are updated
					// together. Any other reply, a null reply or unparsable JSON leaves the row
					// unchanged.
					view.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The state is read when the worker thread runs. `is_like` 1 sends
							// `UrlDelLike`; any other value sends `UrlLike`.
							if (blog.getIs_like() == 1) {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
								nameValuePairs.add(new BasicNameValuePair("blog_id", ""
										+ blog.getBlog_id()));
								String likeResult = httpManager.httpPostData(
										MaoerduoConstants.UrlDelLike, nameValuePairs);
								if (likeResult != null) {
									try {
										JSONObject jsonObj = new JSONObject(likeResult);
										String err_no = jsonObj.getString("err_no");
										if (err_no.equalsIgnoreCase("1000")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													blog.setIs_like(0);
													vh1.bt_like.setBackgroundResource(R.drawable.button_unlike);
													blog.setLike_total(blog.getLike_total() - 1);
													if (blog.getLikes().contains(UserManager.me)) {
														blog.getLikes().remove(UserManager.me);
													}
													notifyDataSetChanged();
												}
											});
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} else {
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
								nameValuePairs.add(new BasicNameValuePair("blog_id", ""
										+ blog.getBlog_id()));
								String likeResult = httpManager.httpPostData(
										MaoerduoConstants.UrlLike, nameValuePairs);
								if (likeResult != null) {
									try {
										JSONObject jsonObj = new JSONObject(likeResult);
										String err_no = jsonObj.getString("err_no");
										if (err_no.equalsIgnoreCase("1000")) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													blog.setIs_like(1);
													vh1.bt_like.setBackgroundResource(R.drawable.button_liked);
													blog.setLike_total(blog.getLike_total() + 1);
													if (!blog.getLikes().contains(UserManager.me)) {
														// The current user is inserted at index 0, so their
														// name shows first among the like names.
														blog.getLikes().add(0, UserManager.me);
													}
													notifyDataSetChanged();
												}
											});
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							// This is posted after any state update, and the handler runs posts in
							// order, so the button is enabled again only after the row has
							// changed. It runs whatever the server replied.
							handler.post(new Runnable() {
								@Override
								public void run() {
									view.setEnabled(true);
								}
							});
						}
					}).start();
				}
			});

			vh.bt_comment.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, CommentActivity.class);
					intent.putExtra("blog_id", blog.getBlog_id());
					// The blog object reaches `CommentActivity` through `GlobalUtils.tempBlog`,
					// alongside the `blog_id` extra.
					GlobalUtils.tempBlog = blog;
					context.startActivityForResult(intent, 2);//启动 CommentActivity
				}
			});

			vh.bt_share.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// Sharing needs the big picture from the cache. A null drawable gives a toast
					// instead. Any exception, for example from a missing cache entry, ends the
					// click without a message.
					try {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) GlobalUtils.IMAGE_CACHE
								.get(blog.getPic_big()).getData();
						if (bitmapDrawable == null) {
							Toast.makeText(context, "图片下载中", Toast.LENGTH_SHORT).show();
						} else {
							shareToFriends(blog.getTitle() + " 来自"
									+ MaoerduoConstants.UrlApp, bitmapDrawable);
						}
					} catch (Exception e) {
					}
				}
			});
			// An empty title collapses the title view to zero height.
			if (blog.getTitle().length() == 0) {
				vh.tv_title.setLayoutParams(layoutInvisible);
			} else {
				vh.tv_title.setLayoutParams(layoutVisible);
			}
			// add like users
			vh.tv_like.setText("");
			// Zero likes collapses the like area. One to three likes list up to three names as
			// links. More than three show only the count, which links to `LikeActivity`.
			if (blog.getLike_total() == 0) {
				vh.ll_like.setLayoutParams(layoutInvisible);
			} else if (blog.getLike_total() <= 3) {// like user less than three
				vh.ll_like.setLayoutParams(layoutVisible);
				// Each name is a separate `ClickableSpan` that opens that user's page. The link
				// text itself is used as the user name.
				for (int i = 0; i < blog.getLikes().size() && i < 3; i++) {
					final SpannableString spanLike = new SpannableString(blog
							.getLikes().get(i).getName());
					ClickableSpan clickSpan = new ClickableSpan() {

						@Override
						public void updateDrawState(TextPaint ds) {
							// Links are drawn in opaque blue without an underline.
							ds.setColor(0xFF3bafda);
							ds.setUnderlineText(false);
						}

						@Override
						public void onClick(View view) {
							Intent intent = new Intent(context, UserActivity.class);
							intent.putExtra("userName", spanLike.toString());
							context.startActivityForResult(intent, 2);//启动UserActivity
						}
					};
					spanLike.setSpan(clickSpan, 0, spanLike.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					vh.tv_like.append(spanLike);
					// A comma follows every name except the last in the list and the third. For
					// example, likes a, b give "a,b", and four stored names give "a,b,c".
					if (i != blog.getLikes().size() - 1 && i != 2) {
						vh.tv_like.append(",");
					}
				}
			} else {
				vh.ll_like.setLayoutParams(layoutVisible);
				final SpannableString spanLike = new SpannableString(""
						+ blog.getLike_total() + "个赞");
				ClickableSpan clickSpan = new ClickableSpan() {

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(0xFF3bafda);
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, LikeActivity.class);
						intent.putExtra("blog_id", blog.getBlog_id());
						context.startActivityForResult(intent, 2);//启动LikeActivity
					}
				};
				spanLike.setSpan(clickSpan, 0, spanLike.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				vh.tv_like.append(spanLike);
			}
			// `LinkMovementMethod` is what lets taps reach the `ClickableSpan`s in this text.
			vh.tv_like.setMovementMethod(LinkMovementMethod.getInstance());

			// add comments
			vh.tv_comment.setText("");
			// Zero comments collapses the comment area. More than three adds a link at the top to
			// `CommentActivity` with the total count. The loop below always lists up to the first
			// three stored comments.
			if (blog.getComment_total() == 0) {
				vh.ll_comment.setLayoutParams(layoutInvisible);
			} else if (blog.getComment_total() <= 3) {// Comment less than three
				vh.ll_comment.setLayoutParams(layoutVisible);
			} else {
				vh.ll_comment.setLayoutParams(layoutVisible);
				SpannableString spanCommentTotal = new SpannableString("查看全部"
						+ blog.getComment_total() + "条评论\n");
				ClickableSpan clickSpan = new ClickableSpan() {

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(0xFF3bafda);
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, CommentActivity.class);
						intent.putExtra("blog_id", blog.getBlog_id());
						GlobalUtils.tempBlog = blog;
						context.startActivityForResult(intent, 2);//启动CommentActivity
					}
				};
				spanCommentTotal.setSpan(clickSpan, 0, spanCommentTotal.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				vh.tv_comment.append(spanCommentTotal);
			}

			// Each comment line is the author's name as a link, then a colon, then the comment
			// text, which `parseString` appends.
			for (int i = 0; i < blog.getComments().size() && i < 3; i++) {
				final Comment comment = blog.getComments().get(i);
				SpannableString spanCommentName = new SpannableString(comment.getName());
				ClickableSpan clickSpan = new ClickableSpan() {

					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(0xFF3bafda);
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, UserActivity.class);
						intent.putExtra("userName", comment.getName());
						context.startActivityForResult(intent, 2);//启动UserActivity
					}
				};
				spanCommentName
						.setSpan(clickSpan, 0, spanCommentName.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				vh.tv_comment.append(spanCommentName);
				vh.tv_comment.append(":");
				StringUtils.parseString(context, vh.tv_comment, comment.getComment()
						+ "\n");
			}
			vh.tv_comment.setMovementMethod(LinkMovementMethod.getInstance());
			return convertView;
		}
		return null;
	}

	/**
	 * The position last written into the pinned header. Reconfiguring is skipped while the same
	 * position stays on top.
	 */
	private int curPosition = -1;
	/**
	 * Set together with `curPosition`. When the header position changes, the list is refreshed
	 * before the header is filled.
	 */
	private int lastItem = 0;

	@Override
	public int getPinnedHeaderState(int position) {
		if (position == 0 && datas.size() > 0 && datas.get(0) != null
				&& (datas.get(0).isBroadcast() || datas.get(0).isProgressbar())) {
			return 0;
		}
		if (position == 1 && datas.get(1).isProgressbar()) {
			return 0;
		}

		return 2;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void configurePinnedHeader(View header, final int position) {
		if (lastItem != position) {
			notifyDataSetChanged();
		}
		if (curPosition != position) {
			ImageView iv_avatar = (ImageView) header.findViewById(R.id.iv_avatar);
			ImageView iv_v = (ImageView) header.findViewById(R.id.iv_v);
			float density = context.getResources().getDisplayMetrics().density;
			iv_avatar.setTag(R.id.imageUrl, datas.get(position).getAvatar_small());
			iv_avatar.setTag(R.id.header, 1);
			// A cached avatar is drawn at once. Otherwise it is requested with the view, the same
			// way the row avatar is.
			if (GlobalUtils.IMAGE_CACHE.get(datas.get(position).getAvatar_small()) != null) {
				iv_avatar.setImageDrawable(GlobalUtils.IMAGE_CACHE.get(
						datas.get(position).getAvatar_small()).getData());
			} else {
				GlobalUtils.IMAGE_CACHE.get(datas.get(position).getAvatar_small(),
						GlobalUtils.imageUrlList, iv_avatar);
			}
			if (datas.get(position).getIs_v() == 1) {
				iv_v.setVisibility(View.VISIBLE);
			} else {
				iv_v.setVisibility(View.INVISIBLE);
			}

			TextView tv_name = (TextView) header.findViewById(R.id.tv_name);
			tv_name.setText(datas.get(position).getName());

			TextView tv_time = (TextView) header.findViewById(R.id.tv_time);
			tv_time.setText(StringUtils.parseTime(datas.get(position).getCtime()));

			OnClickListener clickListener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, UserActivity.class);
					// `datas` is read at click time, so the click opens whatever blog sits at that
					// index when tapped.
					intent.putExtra("userName", datas.get(position).getName());
					context.startActivityForResult(intent, 2);//启动UserActivity
				}
			};

			tv_name.setOnClickListener(clickListener);
			iv_avatar.setOnClickListener(clickListener);
			curPosition = position;
			lastItem = position;
		}
	}

	/**
	 * `flag` true asks for blogs newer than `firstID` (`new`=1); false asks for blogs older than
	 * `lastID` (`new`=0). For example, with `firstID` 120 and `flag` true, the request carries
	 * new=1 and blog_id=120. The HTTP call blocks.
	 */
	public void loadData(boolean flag) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
		if (flag) {
			nameValuePairs.add(new BasicNameValuePair("new", "1"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("new", "0"));
		}
		if (flag && firstID != 0) {
			nameValuePairs.add(new BasicNameValuePair("blog_id", firstID + ""));
		}
		if (!flag && lastID != 0) {
			nameValuePairs.add(new BasicNameValuePair("blog_id", lastID + ""));
		}
		String result = httpManager.httpGetData(MaoerduoConstants.UrlTimeline,
				nameValuePairs);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String err_no = jsonObj.getString("err_no");
				if (flag) {
					Log.i("info loadnew", "UserLogedin result:" + result);
				} else {
					Log.i("info loadold", "UserLogedin result:" + result);
				}
				if (err_no.equalsIgnoreCase("1000") || err_no.equalsIgnoreCase("1006")) {
					if (err_no.equalsIgnoreCase("1006")) {
						handler.sendEmptyMessage(4);
					} else {
						// A reply without a list sends 2 or 3 and returns at once. This skips the
						// footer step and messages 0 and 1.
						if (!jsonObj.isNull("list")) {
							JSONArray list = jsonObj.getJSONArray("list");
							// An empty list posts nothing and goes on to the footer step.
							if (list.length() > 0) {
								ArrayList<Blog> newdatas = new ArrayList<Blog>();
								for (int i = 0; i < list.length(); i++) {
									JSONObject obj = (JSONObject) list.get(i);
									Blog blog = new Blog();
									blog.setBlog_id(Integer.parseInt(obj
											.getString("blog_id")));
									blog.setUid(Integer.parseInt(obj.getString("uid")));
									blog.setPic_small(obj.getString("pic_small"));
									blog.setPic_big(obj.getString("pic_big"));
									// Both the big picture URL and the avatar URL are added to
									// `GlobalUtils.imageUrlList`, the same list passed with avatar
									// requests.
									GlobalUtils.imageUrlList
											.add(obj.getString("pic_big"));
									blog.setTitle(obj.getString("title"));
									blog.setCtime(obj.getString("ctime"));
									blog.setLike_total(Integer.parseInt(obj
											.getString("like_total")));
									blog.setComment_total(Integer.parseInt(obj
											.getString("comment_total")));
									blog.setName(obj.getString("name"));
									blog.setAvatar_small(obj.getString("avatar_small"));
									blog.setIs_v(Integer.parseInt(obj.getString("v")));
									blog.setIs_like(obj.getInt("is_like"));
									GlobalUtils.imageUrlList.add(obj
											.getString("avatar_small"));

									if (!obj.isNull("like_user")) {
										JSONArray likes = obj.getJSONArray("like_user");
										for (int j = 0; j < likes.length(); j++) {
											JSONObject likeObj = (JSONObject) likes
													.get(j);
											User user = new User();
											user.setUid(Integer.parseInt(likeObj
													.getString("uid")));
											user.setName(likeObj.getString("name"));
											blog.getLikes().add(user);
										}
									}

									if (!obj.isNull("latest_comments")) {
										JSONArray comments = obj
												.getJSONArray("latest_comments");
										for (int j = 0; j < comments.length(); j++) {
											JSONObject commentObj = (JSONObject) comments
													.get(j);
											Comment comment = new Comment();
											comment.setComment_id(Integer
													.parseInt(commentObj
															.getString("comment_id")));
											comment.setBlog_id(Integer
													.parseInt(commentObj
															.getString("blog_id")));
											comment.setComment(commentObj
													.getString("comment"));
											comment.setCtime(commentObj
													.getString("ctime"));
											comment.setUid(Integer.parseInt(commentObj
													.getString("uid")));
											comment.setName(commentObj
													.getString("name"));
											blog.getComments().add(comment);
										}
									}
									newdatas.add(blog);
									// `firstID` keeps the maximum and `lastID` the minimum across
									// every load. For example, starting at 0 and 0, ids 105, 103,
									// 101 give `firstID` 105 and `lastID` 101, so the next older
									// load sends blog_id=101. Both change here, on the calling
									// thread, before the posted list change runs.
									if (blog.getBlog_id() > firstID) { // get the max blog id
										firstID = blog.getBlog_id();
									}
									if (lastID == 0) {
										lastID = blog.getBlog_id();
									} else if (blog.getBlog_id() < lastID) { // get the min blog id
										lastID = blog.getBlog_id();
									}
								}
								// Newer blogs go below the special rows at the top. If index 1 is
								// an upload row, they are inserted at 2. If only index 0 is
								// special, at 1. Otherwise at 0. Older blogs are appended. The list
								// changes on the main thread, together with its notification.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (flag) {
											if (datas.size() > 1 && datas.get(1).isProgressbar()) {
												datas.addAll(2, newdatas);
											} else if (datas.size() > 0
													&& (datas.get(0).isBroadcast() || datas
															.get(0).isProgressbar())) {
												datas.addAll(1, newdatas);
											} else {
												datas.addAll(0, newdatas);
											}
										} else {
											datas.addAll(newdatas);
										}
										notifyDataSetChanged();
									}
								});
							}
						} else {
							if (flag) {
								handler.sendEmptyMessage(2);
								return;
							} else {
								handler.sendEmptyMessage(3);
								return;
							}
						}
					}
				}
				// Any other err_no, "1006" too, unparsable JSON and a null reply fall through to
				// the footer step and send 0 or 1, so the load ends.
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Posted after the data runnable, so it runs after the new rows are in place. Removing the
		// footer and adding it again moves it behind any appended older blogs.
		handler.post(new Runnable() {
			@Override
			public void run() {
				datas.remove(footerBlog);
				if (!datas.contains(footerBlog)) {
					datas.add(footerBlog);
				}
				notifyDataSetChanged();
			}
		});
		// Sent after the posts, so the handler sees the finished list when the message arrives.
		if (flag) {
			handler.sendEmptyMessage(0);
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Fetches the latest message and adds it as a broadcast entry at index 0 only when its id
	 * differs from the last one stored. Because the id is saved in `SharedPreferences`, a message
	 * with the same id is not inserted again, even after a restart. The HTTP call blocks.
	 */
	public void loadMessage() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
		String result = httpManager.httpGetData(MaoerduoConstants.UrlNewMessage,
				nameValuePairs);
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String err_no = jsonObj.getString("err_no");
				Log.i("info", "UserLogedin result:" + result);
				if (err_no.equalsIgnoreCase("1000") || err_no.equalsIgnoreCase("1006")) {
					if (err_no.equalsIgnoreCase("1006")) {
						handler.sendEmptyMessage(4);
					} else {
						if (!jsonObj.isNull("message")) {
							JSONObject message = jsonObj.getJSONObject("message");
							Blog blog = new Blog();
							blog.setBroadcast(true);
							blog.setBlog_id(Integer.parseInt(message.getString("id")));
							// `getLastBroadcastId` returns 0 when nothing has been stored yet.
							if (getLastBroadcastId() != Integer.parseInt(message
									.getString("id"))) {
								// The id is saved before the entry is posted, so a second call
								// with the same message inserts nothing.
								setLastBroadcastId(Integer.parseInt(message
										.getString("id")));
								blog.setTitle(message.getString("content"));
								handler.post(new Runnable() {
									@Override
									public void run() {
										datas.add(0, blog);
										notifyDataSetChanged();
									}
								});
								handler.sendEmptyMessage(5);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public FooterView getFooterView() {
		return footerView;
	}

	public void setFooterViewStatus(int status) {
		if (footerView != null) {
			footerView.setStatus(status);
		}
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Each scroll tells a `PinnedHeaderListView` which item is now first visible. Nothing
		// happens for other list types or an empty list.
		if (totalItemCount > 0) {
			if (absListView instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) absListView)
						.configureHeaderView(firstVisibleItem);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// An older-blog load starts only when scrolling stops with the last row visible, the
		// footer idle, the footer enabled and the footer entry present.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// footer status 1 = idle, 2 = loading
			if (absListView.getLastVisiblePosition() == (absListView.getCount() - 1)
					&& footerView.getStatus() == 1) {
				if (isFooterViewEnable() && datas.contains(footerBlog)) {
					// The status moves to 2 before the thread starts, so another idle event cannot
					// start a second load while this one runs.
					footerView.setStatus(2);
					new Thread(new Runnable() {

						@Override
						public void run() {
							loadData(false);
						}
					}).start();
				}
			}
		}
	}

	private void shareToFriends(String shareText, BitmapDrawable bitmapDrawable) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "好友推荐");

		File file = null;
		try {
			file = FileUtils.saveBitmap("maoerduo", bitmapDrawable.getBitmap());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (file != null) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			// `FLAG_ACTIVITY_NEW_TASK` is set on the share intent before the chooser is started.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(Intent.createChooser(shareIntent, "分享"));
		}
	}

	/**
	 * Saves the broadcast id under "lastBroadcastId" in the private "datas" preferences. `commit`
	 * writes synchronously on the calling thread.
	 */
	private void setLastBroadcastId(int id) {
		SharedPreferences data_preferences = context.getApplicationContext()
				.getSharedPreferences("datas", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = data_preferences.edit();
		editor.putInt("lastBroadcastId", id);
		editor.commit();
	}

	private int getLastBroadcastId() {
		SharedPreferences data_preferences = context.getApplicationContext()
				.getSharedPreferences("datas", Activity.MODE_PRIVATE);
		int lastBroadcastId = data_preferences.getInt("lastBroadcastId", 0);
		return lastBroadcastId;
	}

	/**
	 * Holds the views found in one inflated `blog_item`. It is stored as the row's tag, so reused
	 * rows skip `findViewById`; the tag is also what `getView` checks before reusing a view.
	 */
	static class ViewHolder {
		ImageView iv_avatar;
		ImageView iv_v;
		TextView tv_name;
		TextView tv_title;
		TextView tv_time;
		Button bt_like;
		Button bt_comment;
		Button bt_share;
		ImageView iv_blog;
		ProgressBar pb_blog;
		LinearLayout ll_like;
		ImageView iv_like;
		TextView tv_like;
		LinearLayout ll_comment;
		ImageView iv_comment;
		TextView tv_comment;
	}
}
