/*
 * Tests build the people screens directly, after the harness has signed in and set up accounts and
 * server state through call(). Because the screens load over the network asynchronously, most
 * checks wait until a list adapter reaches a given row count or until the refresh spinner is no
 * longer VISIBLE. Small helpers read a TextView, read the resource a background was built from,
 * and push a grid through its paging scroll listener.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitano.maoerduo.app.BlogActivity;
import com.mitano.maoerduo.app.FansActivity;
import com.mitano.maoerduo.app.FollowActivity;
import com.mitano.maoerduo.app.IntroductionActivity;
import com.mitano.maoerduo.app.SettingsActivity;
import com.mitano.maoerduo.app.Tab4Activity;
import com.mitano.maoerduo.app.Tab5Activity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J16 to J21: profiles, fans, follows, news, the me tab and editing name and intro. */
public class PeopleTest extends Harness {

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource id the view's background was created from, so a button's state
	 * can be compared with an R.drawable constant instead of by its pixels.
	 */
	private static int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * Opens a profile by name through the "userName" extra and returns once the refresh spinner is
	 * no longer VISIBLE, whether the request succeeded or failed.
	 */
	private static UserActivity profile(String name) throws Exception {
		UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("userName", name))
				.setup().get();
		waitFor(() -> user.findViewById(R.id.pb_refresh).getVisibility() != View.VISIBLE);
		return user;
	}

	/**
	 * Waits until the screen's lv_list adapter holds exactly rows entries, then returns the list.
	 */
	private static ListView list(Activity screen, int rows) throws Exception {
		ListView list = screen.findViewById(R.id.lv_list);
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	/** The first page and the footer, then one scroll to the end loads the last 2 of 11. */
	private static void pageToTheEnd(GridView grid) throws Exception {
		// The first page holds 10 of the 11 items. Selecting item 9 and waiting until it is the
		// last visible item puts the grid at its end. The IDLE scroll state, handed straight to
		// the listener, then asks for the next page, and the footer turning off marks that page as
		// loaded: 10 + 1 = 11.
		waitFor(() -> grid.getAdapter().getCount() == 10);
		grid.setSelection(9);
		waitFor(() -> grid.getLastVisiblePosition() == 9);
		shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> !((com.mitano.maoerduo.adapter.GridViewAdapter) grid.getAdapter()).isFooterViewEnable());
		assertEquals(11, grid.getAdapter().getCount());
	}

	@Test
	public void profileShowsCountsAndPagesBlogsAndLikesUntilTheTotals() throws Exception {
		login();
		JSONObject nami = account("娜美");
		// The second account posts 11 blogs and likes each one, so its blog list and its like list
		// both hold 11 entries, one more than a page.
		call(MaoerduoConstants.UrlChangeInfo, "s", nami.getString("s"), "name", "娜美", "intro", "航海士");
		for (int i = 0; i < 11; i++) {
			call(MaoerduoConstants.UrlLike, "s", nami.getString("s"), "blog_id", blog(nami.getString("s"), "blog " + i));
		}
		UserActivity user = profile("娜美");
		assertEquals("11\n帖子", text(user, R.id.tv_blogs));
		assertEquals("0\n粉丝", text(user, R.id.tv_fans));
		assertEquals("航海士", text(user, R.id.tv_introduction));
		GridView grid = user.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 10);
		// bt_right reloads the profile; the wait makes sure that reload has ended before the grid
		// is used again.
		user.findViewById(R.id.bt_right).performClick();
		waitFor(() -> user.findViewById(R.id.pb_refresh).getVisibility() != View.VISIBLE);
		account("robin");
		profile("robin");
		// Switching to likes loads that list's own first page of 10. Switching back to blogs must
		// show 10 without any wait.
		user.findViewById(R.id.bt_like_list).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 10);
		user.findViewById(R.id.bt_blog_list).performClick();
		assertEquals(10, grid.getAdapter().getCount());
		// A scroll to the end of the blog list starts its second page, and the switch to likes
		// follows before that load is awaited. After likes is paged to 11, the blog list must also
		// show 11, so each load lands in its own list.
		grid.setSelection(9);
		waitFor(() -> grid.getLastVisiblePosition() == 9);
		shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		user.findViewById(R.id.bt_like_list).performClick();
		pageToTheEnd(grid);
		user.findViewById(R.id.bt_blog_list).performClick();
		assertEquals(11, grid.getAdapter().getCount());
		// Tapping a cell opens the blog. Tapping the counts opens the fans and follows screens,
		// and the fans screen receives this profile's uid.
		grid.performItemClick(null, 0, 0);
		started(user, BlogActivity.class);
		user.findViewById(R.id.tv_fans).performClick();
		assertEquals(nami.getString("uid"), started(user, FansActivity.class).getIntent().getStringExtra("uid"));
		user.findViewById(R.id.tv_follows).performClick();
		started(user, FollowActivity.class);
	}

	@Test
	public void followButtonChangesOnlyWhenTheServerAgrees() throws Exception {
		login();
		account("娜美");
		UserActivity user = profile("娜美");
		View follow = user.findViewById(R.id.bt_follow);
		// bt_follow_long means not following and bt_cancle_follow_long means following. Each tap
		// waits for the new background and for the button to be enabled again before the next tap.
		assertEquals(R.drawable.bt_follow_long, background(follow));
		follow.performClick();
		waitFor(() -> background(follow) == R.drawable.bt_cancle_follow_long);
		waitFor(follow::isEnabled);
		follow.performClick();
		waitFor(() -> background(follow) == R.drawable.bt_follow_long);
		waitFor(follow::isEnabled);
		// After the burst of taps from tapsAtOnce settles and the button is enabled again, it must
		// show the not-following background.
		tapsAtOnce(follow);
		waitFor(follow::isEnabled);
		assertEquals(R.drawable.bt_follow_long, background(follow));
	}

	@Test
	public void unknownUserIsNotFound() throws Exception {
		login();
		// A name the server does not know leaves iv_v invisible and shows the not-found toast.
		assertEquals(View.INVISIBLE, profile("nobody").findViewById(R.id.iv_v).getVisibility());
		assertEquals("没有找到该用户", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fansListMyFollowersWithFollowToggles() throws Exception {
		login();
		JSONObject nami = account("娜美");
		// The second account follows the signed-in user, so the signed-in user's fans list has
		// exactly that one row.
		call(MaoerduoConstants.UrlAddFollow, "s", nami.getString("s"), "uid", UserManager.uid);
		FansActivity fans = Robolectric.buildActivity(FansActivity.class, new Intent().putExtra("uid", UserManager.uid))
				.setup().get();
		assertEquals("关注我的人", text(fans, R.id.example_center));
		ListView list = list(fans, 1);
		// Rows are built straight from the adapter with getView. A tap on a row's follow button
		// must switch it to bt_cancle_follow at once, without waiting.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("娜美", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		row.findViewById(R.id.bt_follow).performClick();
		assertEquals(R.drawable.bt_cancle_follow, background(row.findViewById(R.id.bt_follow)));
		// For another uid the title changes. That account's one fan comes from the follow just
		// made through the row's button.
		FansActivity hers = Robolectric.buildActivity(FansActivity.class,
				new Intent().putExtra("uid", nami.getString("uid"))).setup().get();
		assertEquals("关注他的人", text(hers, R.id.example_center));
		list(hers, 1);
		// Without a uid extra the screen shows a toast and finishes itself.
		FansActivity none = Robolectric.buildActivity(FansActivity.class).setup().get();
		assertEquals("没有相关信息", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void followsAndPlatformFriendsWithReauthorization() throws Exception {
		login();
		JSONObject nami = account("娜美");
		// The signed-in user follows the second account. That row's button starts as
		// bt_cancle_follow and turns to bt_follow as soon as it is tapped.
		call(MaoerduoConstants.UrlAddFollow, "s", UserManager.s, "uid", nami.getString("uid"));
		FollowActivity follows = Robolectric.buildActivity(FollowActivity.class,
				new Intent().putExtra("uid", UserManager.uid)).setup().get();
		assertEquals("我关注的人", text(follows, R.id.example_center));
		ListView list = list(follows, 1);
		View button = list.getAdapter().getView(0, null, list).findViewById(R.id.bt_follow);
		assertEquals(R.drawable.bt_cancle_follow, background(button));
		button.performClick();
		assertEquals(R.drawable.bt_follow, background(button));

		call(MaoerduoConstants.UrlLogin, "type", "1", "third_uid", "42", "access_token", "t", "name", "微博朋友");
		// With qqToken cleared, the QQ friends list must still load one row, named as the second
		// account.
		UserManager.qqToken = null;
		FollowActivity qq = Robolectric.buildActivity(FollowActivity.class,
				new Intent().putExtra("uid", UserManager.uid).putExtra("tag", "qq")).setup().get();
		assertEquals("QQ好友推荐", text(qq, R.id.example_center));
		list(qq, 1);
		assertEquals("娜美", ((TextView) list(qq, 1).getAdapter().getView(0, null, null).findViewById(R.id.tv_name))
				.getText().toString());
		// The Weibo friends screen first shows a toast asking for Weibo authorization again. After
		// that, UserManager.name is the Weibo user's name and the list loads its row.
		FollowActivity weibo = Robolectric.buildActivity(FollowActivity.class,
				new Intent().putExtra("uid", UserManager.uid).putExtra("tag", "weibo")).setup().get();
		assertEquals("微博好友推荐", text(weibo, R.id.example_center));
		waitFor(() -> "请再次授权微博登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("微博用户1000001", UserManager.name);
		list(weibo, 1);

		// answering makes the server reply to /third_user with err_no 1009 and to /weibo_users
		// with a fixed profile. Each round then opens a friends screen and waits for the failure
		// toast. ShadowToast.reset stops the previous round's toast from satisfying the wait.
		answering("/third_user", "{\"err_no\":\"1009\"}", "/weibo_users", "{\"screen_name\":\"w\",\"description\":\"\","
				+ "\"avatar_large\":\"a\",\"gender\":\"m\"}");
		for (String platform : new String[] { "qq", "weibo", "weibo" }) {
			ShadowToast.reset();
			Robolectric.buildActivity(FollowActivity.class,
					new Intent().putExtra("uid", UserManager.uid).putExtra("tag", platform)).setup();
			waitFor(() -> "授权失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
			// After each weibo round, the /third_user answer is set again before the next round.
			if (platform.equals("weibo")) {
				answering("/third_user", "{\"err_no\":\"1009\"}");
			}
		}
	}

	@Test
	public void newsListsWhatHappenedToMeOnce() throws Exception {
		login();
		// Four events reach the signed-in user: a follow, a like and a comment on its blog, and a
		// mention in the second account's blog. The mention, made last, is row 0; the follow, made
		// first, is row 3.
		String mine = blog(UserManager.s, "mine");
		JSONObject nami = account("娜美");
		call(MaoerduoConstants.UrlAddFollow, "s", nami.getString("s"), "uid", UserManager.uid);
		call(MaoerduoConstants.UrlLike, "s", nami.getString("s"), "blog_id", mine);
		call(MaoerduoConstants.UrlComment, "s", nami.getString("s"), "blog_id", mine, "comment", "好");
		blog(nami.getString("s"), "看 @QQ用户");
		Tab4Activity news = Robolectric.buildActivity(Tab4Activity.class).setup().get();
		ListView list = news.findViewById(R.id.lv_list);
		waitFor(() -> list.getAdapter().getCount() == 4);
		Thread.sleep(300);
		View mention = list.getAdapter().getView(0, null, list);
		assertEquals("提到了你", ((TextView) mention.findViewById(R.id.tv_message)).getText().toString());
		assertEquals("关注了你", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.tv_message))
				.getText().toString());
		// A follow row has no blog, so its iv_blog is GONE.
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.iv_blog).getVisibility());
		// In the mention row, the picture opens the blog and the name opens the author's profile
		// through userName.
		mention.findViewById(R.id.iv_blog).performClick();
		started(news, BlogActivity.class);
		mention.findViewById(R.id.tv_name).performClick();
		assertEquals("娜美", started(news, UserActivity.class).getIntent().getStringExtra("userName"));
		// A like from a third account followed by a refresh gives 5 rows, and the new row is at
		// index 4, after the rows already shown.
		call(MaoerduoConstants.UrlLike, "s", account("b").getString("s"), "blog_id", mine);
		news.findViewById(R.id.bt_right).performClick();
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("赞了你的帖子", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.tv_message))
				.getText().toString());
		// A refresh that the server answers with err_no 1000 must still end with the spinner
		// hidden.
		answering("/news_list", "{\"err_no\":\"1000\"}");
		news.findViewById(R.id.bt_right).performClick();
		waitFor(() -> news.findViewById(R.id.pb_refresh).getVisibility() != View.VISIBLE);
	}

	@Test
	public void meTabShowsMyProfileWithEditAndSettings() throws Exception {
		login();
		blog(UserManager.s, "mine");
		call(MaoerduoConstants.UrlChangeInfo, "s", UserManager.s, "name", "QQ用户", "intro", "路飞");
		Tab5Activity me = Robolectric.buildActivity(Tab5Activity.class).setup().get();
		GridView grid = me.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("路飞", text(me, R.id.tv_introduction));
		grid.performItemClick(null, 0, 0);
		// Opening a post from the me tab starts an activity for result with parentActivty set to
		// "me".
		Intent open = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals("me", open.getStringExtra("parentActivty"));
		me.findViewById(R.id.bt_edit).performClick();
		Intent edit = shadowOf(me).getNextStartedActivityForResult().intent;
		assertEquals(IntroductionActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("路飞", edit.getStringExtra("intro"));
		// A result with code 10 and a new intro updates the shown intro straight away.
		shadowOf(me).receiveResult(edit, 10, new Intent().putExtra("intro", "索隆"));
		assertEquals("索隆", text(me, R.id.tv_introduction));
		me.findViewById(R.id.bt_left).performClick();
		started(me, SettingsActivity.class);
	}

	@Test
	public void editingNameAndIntro() throws Exception {
		login();
		account("娜美");
		IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class,
				new Intent().putExtra("intro", "hi")).setup().get();
		// tv_count shows how many of the 140 characters are used: "hi" gives 2/140.
		assertEquals("2/140", text(intro, R.id.tv_count));
		EditText name = intro.findViewById(R.id.et_name);
		EditText text = intro.findViewById(R.id.et_intro);
		// With 140 characters already in the field, inserting "b" at position 50 must leave the
		// cursor at 50.
		text.setText(new String(new char[140]).replace('\0', 'a'));
		text.setSelection(50);
		text.getText().insert(50, "b");
		assertEquals(50, text.getSelectionStart());
		// At 138 characters, a nine-character insert at 138 fills the field only to 140/140, and
		// the cursor must stay within 0 to 140 after the cut.
		text.getText().delete(138, 140);
		text.setSelection(138);
		text.getText().insert(138, "一个九个字的词语啊");
		assertEquals("140/140", text(intro, R.id.tv_count));
		assertTrue(text.getSelectionStart() >= 0 && text.getSelectionStart() <= 140);
		text.setText("新的简介");
		assertEquals("4/140", text(intro, R.id.tv_count));
		// An empty name and a 31-character name get the same toast.
		for (String bad : new String[] { "", "0123456789012345678901234567890" }) {
			name.setText(bad);
			intro.findViewById(R.id.bt_save).performClick();
			assertEquals("名字不能为空也不能过长", ShadowToast.getTextOfLatestToast());
		}
		// The name given to account() earlier fails with a toast. A different name then succeeds,
		// finishes the screen with result code 10 and returns the intro text in the "intro" extra.
		name.setText("娜美");
		intro.findViewById(R.id.bt_save).performClick();
		waitFor(() -> "修改失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		name.setText("路飞");
		intro.findViewById(R.id.bt_save).performClick();
		waitFor(intro::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("路飞", UserManager.name);
		assertEquals(10, shadowOf(intro).getResultCode());
		assertEquals("新的简介", shadowOf(intro).getResultIntent().getStringExtra("intro"));
	}
}
