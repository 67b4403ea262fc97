/*
 * Checks the main tab screen after a login. Tab icons must swap between their down and up images
 * as the current tab changes. The camera tab must open its own screen without becoming current. A
 * new follower must mark the news tab, and a session the server rejects must send the user back to
 * login.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.mitano.maoerduo.app.ExampleActivity;
import com.mitano.maoerduo.app.Tab3Activity;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J4: the main tabs. */
public class TabsTest extends Harness {

	/**
	 * Tab tags in tab order, so an index into this array is also the tab's position.
	 */
	private static final String[] TITLES = { "首页", "发现", "拍摄", "动态", "我" };

	private static ImageView tab(ExampleActivity main, int tab) {
		// Finds the image button inside the tab's indicator view, reached through Robolectric's
		// shadow of the tab spec.
		return shadowOf(shadowOf(main.getTabHost()).getSpecByTag(TITLES[tab])).getIndicatorAsView()
				.findViewById(R.id.bt_tab_item);
	}

	private static int icon(ExampleActivity main, int tab) {
		return shadowOf(tab(main, tab).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsSwitchIconsAndCameraOpensItsOwnScreen() throws Exception {
		login();
		ExampleActivity main = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		assertEquals(TITLES[4], shadowOf(main.getTabHost()).getSpecByTag(TITLES[4]).getTag());
		assertEquals(R.drawable.button_tab_home_down, icon(main, 0));
		assertEquals(R.drawable.button_tab_explore_up, icon(main, 1));
		tab(main, 1).performClick();
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals(R.drawable.button_tab_home_up, icon(main, 0));
		assertEquals(R.drawable.button_tab_explore_down, icon(main, 1));
		tab(main, 2).performClick();
		// The camera tab is not selected: the current tab stays 1 while Tab3Activity is started
		// instead.
		assertEquals(1, main.getTabHost().getCurrentTab());
		started(main, Tab3Activity.class);
	}

	@Test
	public void newsNoticeMarksNewsTab() throws Exception {
		login();
		JSONObject other = account("fan");
		// Another account follows this user through the server. The news tab icon must then turn
		// to its notification image, which the test polls for.
		call(MaoerduoConstants.UrlAddFollow, "s", other.getString("s"), "uid", UserManager.uid);
		ExampleActivity main = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(() -> icon(main, 3) == R.drawable.button_tab_news_notification_up);
	}

	@Test
	public void expiredSessionGoesToLogin() throws Exception {
		login();
		// A session value the server rejects must bring the relogin toast and the login screen.
		UserManager.s = "expired";
		ExampleActivity main = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
		started(main, LoginActivity.class);
	}
}
