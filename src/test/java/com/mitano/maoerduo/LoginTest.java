/*
 * Each test opens the login screen from the harness, taps a platform button, and checks which
 * screen the app opens and what UserManager and its preferences hold afterwards. The harness
 * server answers the sign-in calls; stopping it and restarting it on PORT gives the failure case.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.mitano.maoerduo.app.ExampleActivity;
import com.mitano.maoerduo.util.UserManager;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J2, J3: signing in with QQ or Weibo against the server. */
public class LoginTest extends Harness {

	@Test
	public void qqLoginStoresSessionAndOpensMainScreen() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.bt_qq_login).performClick();
		assertEquals(ExampleActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("QQ用户", UserManager.name);
		assertTrue(UserManager.user_preferences.getBoolean("logedin", false));
		// The session key in memory must equal the one stored under "s", and the uid string must
		// parse to the number the user object holds.
		assertEquals(UserManager.s, UserManager.user_preferences.getString("s", null));
		assertEquals(Integer.parseInt(UserManager.uid), UserManager.me.getUid());
	}

	@Test
	public void refusedLoginStaysWithToast() throws Exception {
		LoginActivity login = loginScreen();
		// With the server down, the tap must leave the screen open, start nothing and hide the
		// progress bar. Restarting on PORT afterwards keeps the server up for the tests that
		// follow.
		server.stop();
		login.findViewById(R.id.bt_qq_login).performClick();
		assertEquals("授权失败，请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.pb_login).getVisibility());
		server.start(PORT);
	}

	@Test
	public void weiboLoginThenNextStartSkipsLogin() throws Exception {
		LoginActivity login = loginScreen();
		// Both Weibo paths, with the client app reported installed and not installed, must sign in
		// the same account. A fresh login screen is built for each further round because the one
		// before has already started the main screen.
		for (boolean appInstalled : new boolean[] { true, false }) {
			WeiboShareSDK.appInstalled = appInstalled;
			login.findViewById(R.id.bt_weibo_login).performClick();
			assertEquals(ExampleActivity.class.getName(),
					shadowOf(login).getNextStartedActivity().getComponent().getClassName());
			assertEquals("微博用户1000001", UserManager.name);
			assertEquals("1000001", UserManager.user_preferences.getString("weibo_openid", null));
			login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		}
		// A later start goes through the splash screen, which must hand off straight to the main
		// screen. The hand-off is not immediate, so the test waits until a started activity is
		// pending.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(ExampleActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
