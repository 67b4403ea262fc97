/*
 * Starts the splash screen from the launcher intent and follows each way it can move on. A fresh
 * install goes to login, a logged-in user goes to the main tabs with a welcome toast, an offline
 * start shows a network error toast, and a newer server version brings an update dialog. The last
 * test swaps the harness's server for one serving edited data. It then checks that the splash
 * waits on the dialog and that accepting it starts installing a downloaded package.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.baidu.android.pushservice.PushManager;
import com.mitano.maoerduo.app.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.ReplacementServer;

/** J1: the splash screen's ways on. */
public class StartTest extends Harness {

	private SplashActivity launch() {
		// This is the intent the package manager gives for the app's package, so the splash starts
		// as it would from the launcher.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mitano.maoerduo");
		return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
	}

	@Test
	public void freshInstallGoesToLogin() throws Exception {
		SplashActivity splash = launch();
		// The splash moves on asynchronously, so the test polls until the next screen has been
		// started.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PushManager.working);
		// Back on the splash must ask before quitting instead of closing at once.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("确认退出猫耳多吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void loggedInIsWelcomedBack() throws Exception {
		login();
		SplashActivity splash = launch();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("欢迎回来：QQ用户", ShadowToast.getTextOfLatestToast());
		assertEquals(ExampleActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsNetworkError() throws Exception {
		// With no active network, the splash must still start a next screen, and it must show the
		// network error toast.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashActivity splash = launch();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newerVersionKeepsSplashOnUpdateDialog() throws Exception {
		File data = File.createTempFile("data", ".json", new File("stubs/server"));
		data.deleteOnExit();
		// The copy differs only in its version code, raised from 1 to 2. The replace needs the
		// exact spacing used in data.json; otherwise nothing changes and no update dialog appears.
		Files.write(data.toPath(), new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8")
				.replace("\"code\": 1", "\"code\": 2").getBytes("UTF-8"));
		// The harness's server is replaced, on the same port, by one that serves the edited copy.
		server.stop();
		server = new ReplacementServer(data);
		server.start(PORT);
		SplashActivity splash = launch();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("新版本来了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Time is let pass and the main looper drained, so any delayed move on from the splash
		// would have run; none may have.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(!splash.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent install = shadowOf(splash).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The package downloaded through the dialog must be exactly as long as
		// target/android/resources.ap_.
		assertEquals(new File("target/android/resources.ap_").length(), new File(install.getData().getPath()).length());
	}
}
