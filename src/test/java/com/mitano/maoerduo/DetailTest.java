/*
 * Robolectric tests for the blog detail screen, the comment list and the liker list, run against
 * the replacement server that Harness starts. Each test signs in, seeds accounts, likes, comments
 * and blogs through direct server calls, then builds the activity with a blog_id extra and waits
 * on the main looper until the network answer shows. They check the rendered views, what gets
 * started next, and where the app's static state is updated, such as GlobalUtils.blogIds and
 * GlobalUtils.tempBlog.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitano.maoerduo.app.BlogActivity;
import com.mitano.maoerduo.app.CommentActivity;
import com.mitano.maoerduo.app.LikeActivity;
import com.mitano.maoerduo.app.Tab1Activity;
import com.mitano.maoerduo.app.Tab5Activity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13, J14, J15 and the detail side of J6, J7. */
public class DetailTest extends Harness {

	/**
	 * Builds BlogActivity for the given id and optional parentActivty extra. It returns once the
	 * author name is filled or a toast has appeared, so a failed load also ends the wait.
	 */
	private static BlogActivity open(String id, String parent) throws Exception {
		BlogActivity detail = Robolectric.buildActivity(BlogActivity.class,
				new Intent().putExtra("blog_id", Integer.parseInt(id)).putExtra("parentActivty", parent)).setup().get();
		waitFor(() -> ((TextView) detail.findViewById(R.id.tv_name)).length() > 0
				|| ShadowToast.getLatestToast() != null);
		return detail;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Fires the first clickable span in the view's text, which is how the tests tap a link inside
	 * a TextView.
	 */
	private static void clickSpan(android.app.Activity screen, int id) {
		TextView view = screen.findViewById(id);
		((Spannable) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
	}

	/**
	 * Presses the positive button of the newest AlertDialog, so it must run only after the code
	 * under test has shown its confirmation.
	 */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void detailShowsTheBlogLikersAndComments() throws Exception {
		login();
		JSONObject nami = account("娜美");
		String id = blog(nami.getString("s"), "看 #海贼王");
		// Two fans each like once and comment twice, giving 2 likes and 4 comments; the later fan
		// and the later comments are expected first.
		for (String name : new String[] { "a", "b" }) {
			JSONObject fan = account(name);
			call(MaoerduoConstants.UrlLike, "s", fan.getString("s"), "blog_id", id);
			call(MaoerduoConstants.UrlComment, "s", fan.getString("s"), "blog_id", id, "comment", "评" + name);
			call(MaoerduoConstants.UrlComment, "s", fan.getString("s"), "blog_id", id, "comment", "再评" + name);
		}
		BlogActivity detail = open(id, null);
		assertEquals("娜美", text(detail, R.id.tv_name));
		assertEquals("看 #海贼王", text(detail, R.id.tv_title));
		// Likers are listed by name, newest first: b liked after a, so the text is "b,a".
		assertEquals("b,a", text(detail, R.id.tv_like));
		// The comment block shows the total and then the three newest comments, so a's first
		// comment is left out of the preview.
		assertEquals("查看全部4条评论\nb:再评b\nb:评b\na:再评a\n", text(detail, R.id.tv_comment));
		// The delete button stays hidden when the blog belongs to another account.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.bt_delete).getVisibility());
		detail.findViewById(R.id.tv_name).performClick();
		assertEquals("娜美", started(detail, UserActivity.class).getIntent().getStringExtra("userName"));
		// Tapping the "view all comments" span starts CommentActivity for a result, and that list
		// then holds all four comments.
		clickSpan(detail, R.id.tv_comment);
		CommentActivity comments = startedForResult(detail, CommentActivity.class);
		ListView list = comments.findViewById(R.id.lv_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void likeUnlikeAndShareOnTheDetail() throws Exception {
		login();
		String id = blog(account("娜美").getString("s"), "hers");
		BlogActivity detail = open(id, null);
		View like = detail.findViewById(R.id.bt_like);
		like.performClick();
		// "QQ用户" is the name of the account that login() signs in, so it appears as the only liker
		// once the server accepts the like.
		waitFor(() -> "QQ用户".equals(text(detail, R.id.tv_like)));
		assertEquals(R.drawable.button_liked, shadowOf(like.getBackground()).getCreatedFromResId());
		// The button is re-enabled only after the like request finishes, so the next tap must wait
		// for that.
		waitFor(like::isEnabled);
		like.performClick();
		// When unliked with no likers left, the likes row collapses to height 0, and the server
		// agrees the count is back to 0.
		waitFor(() -> detail.findViewById(R.id.ll_like).getLayoutParams().height == 0);
		assertEquals("0", call(MaoerduoConstants.UrlDetail, "s", UserManager.s, "blog_id", id).getJSONObject("data")
				.getString("like_total"));

		String pic = call(MaoerduoConstants.UrlDetail, "s", UserManager.s, "blog_id", id).getJSONObject("data")
				.getString("pic_big");
		// Sharing sends the cached picture, so the test waits until the image cache holds it
		// before tapping share.
		waitForPicture(pic);
		detail.findViewById(R.id.bt_share).performClick();
		// Share starts a chooser, and the wrapped send intent carries an image type.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		waitFor(like::isEnabled);
		// The server holds back its answer and then replies 404, so the failed like must leave the
		// unliked drawable in place.
		tapsAtOnce(like);
		waitFor(like::isEnabled);
		assertEquals(R.drawable.button_unlike, shadowOf(like.getBackground()).getCreatedFromResId());
	}

	@Test
	public void deleteIsOfferedOnlyOnMyOwnBlogFromMe() throws Exception {
		login();
		String mine = blog(UserManager.s, "mine");
		String hers = blog(account("娜美").getString("s"), "hers");
		// Deleting is hidden both for another account's blog opened from "me" and for your own
		// blog opened without that parent.
		assertEquals(View.INVISIBLE, open(hers, "me").findViewById(R.id.bt_delete).getVisibility());
		assertEquals(View.INVISIBLE, open(mine, null).findViewById(R.id.bt_delete).getVisibility());
		// The home feed is loaded first (broadcast, this blog and footer make 3 rows), so the
		// deletion can be checked there as well.
		Robolectric.buildActivity(Tab1Activity.class).setup();
		waitFor(() -> Tab1Activity.adapter.datas.size() == 3);

		Tab5Activity me = Robolectric.buildActivity(Tab5Activity.class).setup().get();
		GridView grid = me.findViewById(R.id.gridview);
		// The "me" grid shows the single blog of the signed-in account; tapping it opens the
		// detail with the parent that enables delete.
		waitFor(() -> grid.getChildCount() == 1);
		grid.performItemClick(null, 0, 0);
		BlogActivity detail = startedForResult(me, BlogActivity.class);
		waitFor(() -> detail.findViewById(R.id.bt_delete).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.bt_delete).performClick();
		confirm();
		waitFor(detail::isFinishing);
		// After confirming, the detail finishes with result code 4 and records the deleted id in
		// GlobalUtils.blogIds.
		assertEquals(4, shadowOf(detail).getResultCode());
		assertTrue(GlobalUtils.blogIds.contains(Integer.parseInt(mine)));
		// Robolectric does not route results on its own, so the result is handed back to the "me"
		// screen by hand; its grid cell then loses its picture view.
		shadowOf(me).receiveResult(detail.getIntent(), 4, shadowOf(detail).getResultIntent());
		waitFor(() -> grid.getChildAt(0).findViewById(R.id.iv_blog) == null);
		// Row 1 of the home feed was the deleted blog and now renders without a name view, because
		// its id is in GlobalUtils.blogIds.
		View row = Tab1Activity.adapter.getView(1, null, null);
		assertEquals(null, row.findViewById(R.id.tv_name));
	}

	@Test
	public void aBlogThatCannotLoadSaysSo() throws Exception {
		login();
		// Id 999 does not exist on the server, and the detail answers with the "加载失败" toast.
		open("999", null);
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		// With the server down the request fails to connect, and exactly one more toast is
		// expected.
		server.stop();
		Robolectric.buildActivity(BlogActivity.class, new Intent().putExtra("blog_id", 1)).setup();
		waitFor(() -> ShadowToast.shownToastCount() == shown + 1);
		server.start(PORT);
		// A reply with err_no "1000" and a data object missing most fields must also end in the
		// same "加载失败" toast.
		answering("/detail", "{\"err_no\":\"1000\",\"data\":{\"pic_big\":\"p\",\"avatar_small\":\"a\",\"v\":\"\"}}");
		Robolectric.buildActivity(BlogActivity.class, new Intent().putExtra("blog_id", 1)).setup();
		waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsArePostedOnTopAndOwnOnesDeleted() throws Exception {
		login();
		String id = blog(account("娜美").getString("s"), "hers");
		call(MaoerduoConstants.UrlComment, "s", account("娜美").getString("s"), "blog_id", id, "comment", "first");
		// CommentActivity updates the blog held in GlobalUtils.tempBlog, so this fresh Blog shows
		// the changes to its count and list.
		Blog blog = new Blog();
		GlobalUtils.tempBlog = blog;
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("blog_id", Integer.parseInt(id))).setup().get();
		ListView list = comments.findViewById(R.id.lv_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// An empty comment box is refused locally with a toast and no request.
		comments.findViewById(R.id.bt_comment).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((EditText) comments.findViewById(R.id.et_comment)).setText("mine @娜美");
		comments.findViewById(R.id.bt_comment).performClick();
		// The posted comment goes to the top: index 0 in both the list and tempBlog, and the total
		// becomes 2.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(2, blog.getComment_total());
		assertEquals("mine @娜美", blog.getComments().get(0).getComment());
		// Only the signed-in account's own comment row shows a delete button.
		View own = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, own.findViewById(R.id.bt_delete).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.bt_delete).getVisibility());
		own.findViewById(R.id.bt_delete).performClick();
		confirm();
		// Deleting lowers the count both in tempBlog and on the server, from 2 to 1.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(1, blog.getComment_total());
		assertEquals("1", call(MaoerduoConstants.UrlDetail, "s", UserManager.s, "blog_id", id).getJSONObject("data")
				.getString("comment_total"));
		// An invalid session makes the server refuse the post; the app shows "请重新登录" and must
		// dismiss its progress dialog.
		UserManager.s = "expired";
		((EditText) comments.findViewById(R.id.et_comment)).setText("again");
		comments.findViewById(R.id.bt_comment).performClick();
		waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void likersShowBadgeAndIntroAndOpenTheirProfile() throws Exception {
		login();
		String id = blog(UserManager.s, "mine");
		JSONObject nami = account("娜美");
		// Gives the liker an intro so the row can show it; the badge view stays invisible for this
		// account.
		call(MaoerduoConstants.UrlChangeInfo, "s", nami.getString("s"), "name", "娜美", "intro", "航海士");
		call(MaoerduoConstants.UrlLike, "s", nami.getString("s"), "blog_id", id);
		LikeActivity likes = Robolectric.buildActivity(LikeActivity.class,
				new Intent().putExtra("blog_id", Integer.parseInt(id))).setup().get();
		ListView list = likes.findViewById(R.id.lv_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("航海士", ((TextView) row.findViewById(R.id.tv_intro)).getText().toString());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_v).getVisibility());
		row.findViewById(R.id.tv_name).performClick();
		assertEquals("娜美", started(likes, UserActivity.class).getIntent().getStringExtra("userName"));
	}
}
