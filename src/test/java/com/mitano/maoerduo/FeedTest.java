/*
 * Robolectric tests for the home feed in Tab1Activity, which keeps its rows in the static
 * Tab1Activity.adapter. The feed list holds a broadcast row first, the blogs of the signed-in
 * account and of accounts it follows, and a footer row last. The tests cover rendering, links
 * inside text, the pinned section header, refresh by button and by pull, paging on scroll, like
 * and unlike, share and error paths. They drive the adapter and list directly and wait on the main
 * looper for server replies.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.service.impl.ImageCache;

import com.mitano.maoerduo.app.CommentActivity;
import com.mitano.maoerduo.app.LikeActivity;
import com.mitano.maoerduo.app.Tab1Activity;
import com.mitano.maoerduo.app.TagActivity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.StringUtils;
import com.mitano.maoerduo.util.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** J5, J6, J7 on the home feed. */
public class FeedTest extends Harness {
	/**
	 * The Tab1Activity built by the latest openHome; row() needs its list as the parent view.
	 */
	private Tab1Activity home;

	/**
	 * The adapter is static, so this list belongs to whichever Tab1Activity was built last.
	 */
	private List<Blog> datas() {
		return Tab1Activity.adapter.datas;
	}

	private View row(int position) {
		return Tab1Activity.adapter.getView(position, null, (ListView) home.findViewById(R.id.section_list_view));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh home screen and waits until the adapter holds the given number of rows,
	 * counting the broadcast and footer rows.
	 */
	private void openHome(int rows) throws Exception {
		home = Robolectric.buildActivity(Tab1Activity.class).setup().get();
		waitFor(() -> datas().size() == rows);
	}

	private static void clickSpan(TextView view, int index) {
		((Spannable) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[index].onClick(view);
	}

	@Test
	public void homeFeedShowsFollowedBlogsWithLinksLikersAndComments() throws Exception {
		login();
		JSONObject nami = account("娜美");
		// Following the account puts its blog in the feed, while the stranger's blog below stays
		// out: broadcast + 1 blog + footer = 3 rows.
		call(MaoerduoConstants.UrlAddFollow, "s", UserManager.s, "uid", nami.getString("uid"));
		String id = blog(nami.getString("s"), "今天的cos #海贼王 @QQ用户");
		for (String name : new String[] { "a", "b", "c", "d" }) {
			JSONObject fan = account(name);
			call(MaoerduoConstants.UrlLike, "s", fan.getString("s"), "blog_id", id);
			call(MaoerduoConstants.UrlComment, "s", fan.getString("s"), "blog_id", id, "comment", "好看" + name);
		}
		blog(account("stranger").getString("s"), "not followed");
		openHome(3);
		assertTrue(datas().get(0).isBroadcast());
		assertTrue(datas().get(2).isFooter());
		View row = row(1);
		assertEquals("娜美", text(row, R.id.tv_name));
		assertEquals("刚刚", text(row, R.id.tv_time));
		assertEquals("今天的cos #海贼王 @QQ用户", text(row, R.id.tv_title));
		// With four likers the row shows a count ("4个赞") instead of names.
		assertEquals("4个赞", text(row, R.id.tv_like));
		// The comment preview shows the total, then the three newest comments, so "好看a" is left
		// out.
		assertEquals("查看全部4条评论\nd:好看d\nc:好看c\nb:好看b\n", text(row, R.id.tv_comment));
		// Span 0 of the title is the #tag link; it starts TagActivity with the tag text without
		// the '#'.
		clickSpan((TextView) row.findViewById(R.id.tv_title), 0);
		assertEquals("海贼王", started(home, TagActivity.class).getIntent().getStringExtra("tag"));
		clickSpan((TextView) row.findViewById(R.id.tv_like), 0);
		started(home, LikeActivity.class);
		clickSpan((TextView) row.findViewById(R.id.tv_comment), 0);
		started(home, CommentActivity.class);
		row.findViewById(R.id.tv_name).performClick();
		assertEquals("娜美", started(home, UserActivity.class).getIntent().getStringExtra("userName"));

		ListView list = home.findViewById(R.id.section_list_view);
		list.setSelection(1);
		waitFor(() -> list.getFirstVisiblePosition() == 1);
		// The pinned header is a private field, read by reflection; after scrolling to row 1 it
		// shows that blog's time and has been laid out.
		TextView time = ((View) org.robolectric.util.ReflectionHelpers.getField(home, "header")).findViewById(R.id.tv_time);
		assertEquals("刚刚", time.getText().toString());
		assertTrue(time.getWidth() > 0);
		long now = SystemClock.uptimeMillis();
		// A tap near the top of the list lands on the pinned header and opens its author's
		// profile.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 10, 0));
		assertEquals("娜美", started(home, UserActivity.class).getIntent().getStringExtra("userName"));
	}

	@Test
	public void likersShowUpToThreeNames() throws Exception {
		login();
		String id = blog(UserManager.s, "mine");
		for (String name : new String[] { "a", "b", "c" }) {
			call(MaoerduoConstants.UrlLike, "s", account(name).getString("s"), "blog_id", id);
		}
		openHome(3);
		// Three likers are listed by name, newest first, and no comments collapse the comment area
		// to height 0.
		assertEquals("c,b,a", text(row(1), R.id.tv_like));
		assertEquals(0, ((View) row(1).findViewById(R.id.ll_comment)).getLayoutParams().height);
	}

	@Test
	public void refreshAndPullInsertNewerBlogsBelowBroadcast() throws Exception {
		login();
		blog(UserManager.s, "one");
		openHome(3);
		blog(UserManager.s, "two");
		// Refresh inserts the newer blog at index 1, just under the broadcast row.
		home.findViewById(R.id.bt_right).performClick();
		waitFor(() -> datas().size() == 4);
		assertEquals("two", datas().get(1).getTitle());
		assertEquals("one", datas().get(2).getTitle());

		blog(UserManager.s, "three");
		long now = SystemClock.uptimeMillis();
		View refreshable = home.findViewById(R.id.refreshable_view);
		// A drag from y 60 to y 300 on the refreshable view triggers pull-to-refresh, which also
		// inserts the newest blog at index 1.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 60 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } }) {
			refreshable.dispatchTouchEvent(MotionEvent.obtain(now, now, move[0], 100, move[1], 0));
		}
		waitFor(() -> datas().size() == 5);
		assertEquals("three", datas().get(1).getTitle());
		assertTrue(datas().get(0).isBroadcast());
		assertTrue(datas().get(4).isFooter());
		waitFor(() -> home.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
	}

	@Test
	public void scrollingToTheEndLoadsOlderBlogsUntilTheBottom() throws Exception {
		login();
		for (int i = 1; i <= 10; i++) {
			blog(UserManager.s, "blog " + i);
		}
		// 11 rows = broadcast + first page of 9 blogs + footer; the next load adds the oldest
		// blog, making 12.
		openHome(11);
		ListView list = home.findViewById(R.id.section_list_view);
		// The second pass reaches the end: nothing is added, and the footer reads "已经到底了".
		for (int i = 0; i < 2; i++) {
			list.setSelection(list.getCount() - 1);
			waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
			Tab1Activity.adapter.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor(() -> datas().size() == 12);
			// The footer is set to status 2 as soon as a load starts (see the expired-session
			// test), so waiting for another status waits for the load to end.
			waitFor(() -> Tab1Activity.adapter.footerView.getStatus() != 2);
		}
		assertEquals("已经到底了", text(Tab1Activity.adapter.footerView, R.id.footview_text));
		assertEquals(12, datas().size());
		assertEquals("blog 1", datas().get(10).getTitle());
		assertTrue(datas().get(11).isFooter());
	}

	@Test
	public void broadcastShowsOnceAndCloses() throws Exception {
		login();
		openHome(2);
		assertEquals("欢迎来到猫耳多！发帖时写上 #话题 让更多人看到", datas().get(0).getTitle());
		// Closing the broadcast removes it, and a new home screen holds only the footer.
		Tab1Activity.adapter.broadcastView.bt_close.performClick();
		assertFalse(datas().get(0).isBroadcast());
		openHome(1);
		// Sleeps and idles again to make sure no broadcast row is added late.
		Thread.sleep(200);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, datas().size());
	}

	@Test
	public void likeAndUnlikeChangeTheRowOnlyWhenTheServerAgrees() throws Exception {
		login();
		blog(UserManager.s, "mine");
		openHome(3);
		View row = row(1);
		View like = row.findViewById(R.id.bt_like);
		Blog blog = datas().get(1);
		like.performClick();
		// is_like and the count change only after the server reply arrives, not at the tap.
		waitFor(() -> blog.getIs_like() == 1);
		assertEquals(1, blog.getLike_total());
		assertEquals(R.drawable.button_liked, shadowOf(like.getBackground()).getCreatedFromResId());
		assertEquals("QQ用户", text(row(1), R.id.tv_like));
		like.performClick();
		waitFor(() -> blog.getLike_total() == 0);
		assertTrue(blog.getLikes().isEmpty());
		assertEquals(R.drawable.button_unlike, shadowOf(like.getBackground()).getCreatedFromResId());
		// The held-back 404 reply must leave the blog unliked and the button drawable unchanged.
		tapsAtOnce(like);
		waitFor(like::isEnabled);
		assertEquals(0, blog.getIs_like());
		assertEquals(R.drawable.button_unlike, shadowOf(like.getBackground()).getCreatedFromResId());
	}

	@Test
	public void expiredSessionsAndBadAnswersEndTheLoads() throws Exception {
		login();
		blog(UserManager.s, "mine");
		openHome(3);
		UserManager.s = "expired";
		home.findViewById(R.id.bt_right).performClick();
		waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> home.findViewById(R.id.pb_refresh).getVisibility() == View.INVISIBLE);
		// A "{}" reply to /timeline is a bad answer; the footer goes to status 2 on the scroll and
		// returns to 1 when that answer arrives.
		answering("/timeline", "{}");
		ListView list = home.findViewById(R.id.section_list_view);
		list.setSelection(2);
		waitFor(() -> list.getLastVisiblePosition() == 2);
		Tab1Activity.adapter.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, Tab1Activity.adapter.footerView.getStatus());
		waitFor(() -> Tab1Activity.adapter.footerView.getStatus() == 1);
	}

	@Test
	public void shareSendsTheCachedPicture() throws Exception {
		login();
		blog(UserManager.s, "share me");
		openHome(3);
		View row = row(1);
		String pic = datas().get(1).getPic_big();
		// Share uses the picture from the image cache, so the test waits for it first.
		waitForPicture(pic);
		row.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The send intent points at a non-empty file holding the picture.
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		server.stop();
		// A bare socket on the port accepts connections but never answers, and the new, empty
		// image cache forces a download, so share shows the "图片下载中" toast.
		try (ServerSocket silent = new ServerSocket(PORT)) {
			GlobalUtils.IMAGE_CACHE = new ImageCache(30, 512);
			row.findViewById(R.id.bt_share).performClick();
			row.findViewById(R.id.bt_share).performClick();
			assertEquals("图片下载中", ShadowToast.getTextOfLatestToast());
		}
		server.start(PORT);
	}

	@Test
	public void textLinksAndTimes() throws Exception {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		StringUtils.parseString(RuntimeEnvironment.getApplication(), view, "看 #海贼王 和@娜美 吧");
		assertEquals("看 #海贼王 和@娜美 吧", view.getText().toString());
		ClickableSpan[] spans = ((Spannable) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
		// One span for the #tag and one for the @name, with the tag's span covering "#海贼王".
		assertEquals(2, spans.length);
		assertEquals("#海贼王", view.getText().subSequence(((Spannable) view.getText()).getSpanStart(spans[0]),
				((Spannable) view.getText()).getSpanEnd(spans[0])).toString());
		SimpleDateFormat format = new SimpleDateFormat(StringUtils.TIME_FORMAT, Locale.US);
		long now = System.currentTimeMillis();
		// Under a minute reads "刚刚", then whole minutes and hours ago; an old timestamp is shown
		// as its date part only.
		assertEquals("刚刚", StringUtils.parseTime(format.format(new Date(now - 30000))));
		assertEquals("5分钟前", StringUtils.parseTime(format.format(new Date(now - 5 * 60000 - 1000))));
		assertEquals("3小时前", StringUtils.parseTime(format.format(new Date(now - 3 * 3600000 - 1000))));
		assertEquals("2020-01-02", StringUtils.parseTime("2020-01-02 03:04:05"));
	}
}
