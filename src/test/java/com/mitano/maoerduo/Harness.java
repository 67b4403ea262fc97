/*
 * Base for the Robolectric tests: it binds the replacement server, or a canned HTTP server, to one
 * local port chosen per run and resets the app's static state before each test. Helpers sign in
 * through the splash and login screens, create more accounts and blogs with direct server calls,
 * and poll the main looper until a condition holds. answering and tapsAtOnce swap in a com.sun
 * HttpServer whose replies can be held back by a latch, and stopServer shuts down whichever server
 * is bound at the end of the test.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mitano.maoerduo.app.Tab1Activity;
import com.mitano.maoerduo.util.FileUtils;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.HttpMultipartPost;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;

import server.ReplacementServer;

/**
 * Each test gets a fresh replacement server on this run's port and a fresh process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Chosen once when the class loads and shared by every test in the run.
	 */
	static final int PORT = freePort();

	static {
		// Set in a static block so the value is in place before any test code reads
		// maoerduo.server.
		System.setProperty("maoerduo.server", "http://localhost:" + PORT);
	}

	protected ReplacementServer server;
	/**
	 * Non-null once answering has replaced the replacement server; stopServer then stops this one
	 * instead.
	 */
	private HttpServer fake;
	/**
	 * With a count of 0, await returns at once, so the fake answers straight away unless
	 * tapsAtOnce has closed the gate.
	 */
	private CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void startServer() throws Exception {
		server = new ReplacementServer(new File("stubs/server/data.json"));
		server.start(PORT);
		// Static fields outlive a single test, so they are cleared here to keep one test's cache,
		// deleted ids, bitmaps and upload flag from reaching the next.
		GlobalUtils.IMAGE_CACHE = null;
		GlobalUtils.blogIds.clear();
		GlobalUtils.editingBitmap = null;
		GlobalUtils.tempBlog = null;
		Tab1Activity.isUploading = false;
		com.baidu.android.pushservice.PushManager.working = false;
	}

	@After
	public void stopServer() {
		if (fake != null) {
			// Opens the gate first so a held handler returns, then stops the fake.
			gate.countDown();
			fake.stop(0);
		} else {
			server.stop();
		}
	}

	/** Puts a server in the replacement's place that answers each listed path with its body, others with 404. */
	protected void answering(final String... pathsAndBodies) throws Exception {
		// Whichever server holds the port is stopped first; the fake then binds the same port.
		if (fake != null) {
			fake.stop(0);
		} else {
			server.stop();
		}
		fake = HttpServer.create(new InetSocketAddress(PORT), 0);
		fake.createContext("/", exchange -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = null;
			// Arguments alternate path and body; any path that is not listed gets a 404 with no
			// body, which the -1 length requests.
			for (int i = 0; i < pathsAndBodies.length; i += 2) {
				if (exchange.getRequestURI().getPath().equals(pathsAndBodies[i])) {
					body = pathsAndBodies[i + 1].getBytes("UTF-8");
				}
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		fake.start();
	}

	/** Taps the view while the server holds its answer back, which the tap must not wait for; then it answers 404. */
	protected void tapsAtOnce(View view) throws Exception {
		// Closes the gate before the fake starts, so every request waits until countDown below.
		gate = new CountDownLatch(1);
		answering();
		long start = System.currentTimeMillis();
		view.performClick();
		// The click must return within 3 s, which shows the request runs off the main thread.
		assertTrue("the tap waited for the server", System.currentTimeMillis() - start < 3000);
		gate.countDown();
	}

	private static int freePort() {
		// Port 0 lets the OS pick a free port, and the socket is closed again so the servers can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs pending main-looper tasks each round, so posted callbacks and UI updates happen
			// while the test polls; after 10 s it fails with "timed out".
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Waits until the image cache holds the picture at url. */
	public static void waitForPicture(String url) throws Exception {
		// Both the cache entry and its data must be present; the cache must already exist, since
		// startServer sets it to null.
		waitFor(() -> GlobalUtils.IMAGE_CACHE.get(url) != null && GlobalUtils.IMAGE_CACHE.get(url).getData() != null);
	}

	/** A fresh start: SplashActivity's setup, on to the login screen it opens. */
	protected static LoginActivity loginScreen() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits until the splash has started its next activity, then checks that it is
		// LoginActivity.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return started(splash, LoginActivity.class);
	}

	/** A fresh start, then a QQ sign-in through LoginActivity, which opens the main screen. */
	protected static void login() throws Exception {
		LoginActivity login = loginScreen();
		login.findViewById(R.id.bt_qq_login).performClick();
		started(login, com.mitano.maoerduo.app.ExampleActivity.class);
	}

	/** Another account, signed in on the server only; returns its login data (uid, name, s). */
	protected static JSONObject account(String name) throws Exception {
		// Signs in with the name as third_uid and token, so the same name always maps to the same
		// account.
		return call(MaoerduoConstants.UrlLogin, "type", "2", "third_uid", name, "access_token", name, "name", name)
				.getJSONObject("data");
	}

	protected static JSONObject call(String url, String... params) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Arguments alternate key and value.
		for (int i = 0; i < params.length; i += 2) {
			pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
		}
		return new JSONObject(new HttpManager().httpPostData(url, pairs));
	}

	/** Uploads the picture file with the title through the app's upload; returns the handler's messages. */
	protected static List<Integer> upload(String path, String title) throws Exception {
		final List<Integer> messages = new ArrayList<Integer>();
		HttpMultipartPost post = new HttpMultipartPost(null, MaoerduoConstants.UrlCreateBlog, path);
		post.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				messages.add(msg.what);
			}
		});
		post.setTitle(title);
		post.execute();
		// Collects every message the upload posts and waits until 6 arrives, the one this helper
		// treats as the end.
		waitFor(() -> messages.contains(6));
		return messages;
	}

	/** Posts a blog with a plain picture as the account with session s. */
	protected static String blog(String s, String title) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		// The upload takes the session from UserManager.s, so it is swapped in for this account
		// and put back afterwards.
		String saved = UserManager.s;
		UserManager.s = s;
		upload(FileUtils.saveBitmap("seed", bitmap).getPath(), title);
		UserManager.s = saved;
		// The newest entry of that account's timeline is the blog just posted, and its id is
		// returned.
		return call(MaoerduoConstants.UrlTimeline, "s", s, "new", "1").getJSONArray("list").getJSONObject(0)
				.getString("blog_id");
	}

	protected static <T extends Activity> T startedForResult(Activity from, Class<T> type) {
		// Takes the latest startActivityForResult intent, checks its target class, and builds that
		// activity from it.
		android.content.Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T started(Activity from, Class<T> type) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails when nothing was started; otherwise checks the target class and builds the
		// activity from the same intent.
		assertTrue("nothing started", intent != null);
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
