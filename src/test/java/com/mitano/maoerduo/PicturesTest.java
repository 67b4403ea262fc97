/*
 * Covers the app's picture paths against the harness server. These are the shared IMAGE_CACHE that
 * fills tagged ImageViews, BitmapService's download and holder counting, a decode with the native
 * heap reported as full, AsyncImageTask, and the codes that upload reports. Any test that stops
 * the server starts it again on PORT before it ends, so later tests can reach it.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Debug;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.trinea.android.common.service.impl.ImageCache;

import com.mitano.maoerduo.util.AsyncImageTask;
import com.mitano.maoerduo.util.BitmapService;
import com.mitano.maoerduo.util.FileUtils;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** J23: pictures through the image cache, BitmapService and AsyncImageTask; the upload's endings. */
public class PicturesTest extends Harness {
	private static final String AVATAR = MaoerduoConstants.SERVER + "/avatar.png";

	/**
	 * The R.id.imageUrl tag is the URL the view currently waits for.
	 */
	private static ImageView tagged(String url) {
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		view.setTag(R.id.imageUrl, url);
		return view;
	}

	@Test
	public void cachedPicturesReachOnlyTheViewStillWaitingForThem() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		ImageView view = tagged(AVATAR);
		ProgressBar progress = new ProgressBar(RuntimeEnvironment.getApplication());
		view.setTag(R.id.progressBar, progress);
		// rebound asks for AVATAR but its tag names another URL, so it must stay empty after the
		// download. Meanwhile view gets the picture, its progress bar becomes INVISIBLE and one
		// animation runs.
		ImageView rebound = tagged("another");
		GlobalUtils.IMAGE_CACHE.get(AVATAR, view);
		GlobalUtils.IMAGE_CACHE.get(AVATAR, rebound);
		waitFor(() -> view.getDrawable() != null);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		assertEquals(1, shadowOf(view).getAnimations().size());
		assertNull(rebound.getDrawable());

		// A second request for the same URL sets the drawable before get returns, and no animation
		// runs. A request with a null view must not throw.
		ImageView again = tagged(AVATAR);
		GlobalUtils.IMAGE_CACHE.get(AVATAR, again);
		assertNotNull(again.getDrawable());
		assertTrue(shadowOf(again).getAnimations().isEmpty());
		GlobalUtils.IMAGE_CACHE.get(AVATAR, (View) null);

		// After the cache is saved to the "image_cache" database, a new ImageCache that reads the
		// database must hold the picture while the server is down.
		GlobalUtils.IMAGE_CACHE.saveDataToDb(RuntimeEnvironment.getApplication(), "image_cache");
		server.stop();
		ImageCache restarted = new ImageCache(30, 512);
		restarted.initData(RuntimeEnvironment.getApplication(), "image_cache");
		assertNotNull(restarted.get(AVATAR).getData());
		server.start(PORT);
	}

	@Test
	public void bitmapServiceDownloadsOnceAndCountsHolders() throws Exception {
		login();
		String id = blog(UserManager.s, "x");
		String name = id + ".jpg";
		// Deleting the local file makes the first call download the picture. The second call
		// succeeds with the server stopped, so it reads the saved file.
		new File(MaoerduoConstants.NativePhotoDir, name).delete();
		assertNotNull(BitmapService.getBtimapDrawable(name, 1));
		server.stop();
		assertNotNull(BitmapService.getBtimapDrawable(name, 1));
		// Each holder id counts once for the name, so holders 1 and 2 give a size of 2. Clearing
		// holder 1 keeps the bitmap; clearing holder 2, the last one, recycles the bitmap and
		// removes the entry.
		Bitmap bitmap = BitmapService.createBitmap(name, 2);
		assertEquals(2, GlobalUtils.imageCacheMap.get(name).size());
		BitmapService.clearBitmap(name, 1);
		assertTrue(!bitmap.isRecycled());
		BitmapService.clearBitmap(name, 2);
		assertTrue(bitmap.isRecycled());
		assertNull(GlobalUtils.imageCacheMap.get(name));
		assertNull(BitmapService.getBtimapDrawable("missing.jpg", 3));
		// A bare socket on PORT sends a chunked 200 header and one 10-byte chunk, then closes
		// without the closing zero-length chunk. The download must return null and leave no
		// cut.jpg behind.
		try (ServerSocket cut = new ServerSocket(PORT)) {
			new Thread(() -> {
				try (Socket request = cut.accept()) {
					request.getInputStream().read(new byte[4096]);
					request.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			assertNull(BitmapService.getBtimapDrawable("cut.jpg", 4));
			assertFalse(new File(MaoerduoConstants.NativePhotoDir, "cut.jpg").exists());
		}
		server.start(PORT);
	}

	/** A native heap reported past the Java heap's limit. */
	@Implements(Debug.class)
	public static class FullNativeHeap {
		@Implementation
		protected static long getNativeHeapAllocatedSize() {
			return Runtime.getRuntime().maxMemory() + 1;
		}
	}

	@Test
	@Config(shadows = FullNativeHeap.class)
	public void aFullNativeHeapStillDecodesAThumbnail() throws Exception {
		// An 8x8 picture is saved and decoded on a daemon thread. The 5 s join turns a decode that
		// never returns into a failed assertion, and the daemon flag keeps such a thread from
		// holding the JVM open.
		File file = FileUtils.saveBitmap("full", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		Thread decode = new Thread(() -> BitmapService.createBitmap(file.getName(), 5));
		decode.setDaemon(true);
		decode.start();
		decode.join(5000);
		assertFalse(decode.isAlive());
	}

	@Test
	public void asyncImageTaskSetsAFilesPictureAsBackground() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// AsyncImageTask takes a file path and sets the decoded picture as the view's background.
		new AsyncImageTask(view).execute(FileUtils.saveBitmap("task", bitmap).getPath());
		waitFor(() -> view.getBackground() != null);
	}

	@Test
	public void uploadEndsWithSixWhateverHappens() throws Exception {
		login();
		String file = FileUtils.saveBitmap("up", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).getPath();
		// With an invalid session the upload reports 4 and then 6; with the server down it reports
		// only 6.
		UserManager.s = "expired";
		assertEquals("[4, 6]", upload(file, "").toString());
		server.stop();
		assertEquals("[6]", upload(file, "").toString());
		server.start(PORT);
	}
}
