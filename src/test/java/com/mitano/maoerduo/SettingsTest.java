/*
 * Runs the settings screen under Robolectric after a login and checks each row by its fixed list
 * position. Rows 1, 2, 4, 6 and 7 open other screens. Rows 9 and 10 are switches whose state must
 * reach the push stub and UserManager's flags. Row 12 empties the image cache folder and row 13
 * logs out. The last test renders the user's own QR code and feeds it to the scanner as a camera
 * frame. Adding or moving a settings row shifts these positions and breaks the tests.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.baidu.android.pushservice.PushManager;
import com.mitano.maoerduo.app.AboutActivity;
import com.mitano.maoerduo.app.CaptureActivity;
import com.mitano.maoerduo.app.CodeActivity;
import com.mitano.maoerduo.app.FollowActivity;
import com.mitano.maoerduo.app.SettingsActivity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J22: the settings and what they open. */
public class SettingsTest extends Harness {

	private static ListView rows(SettingsActivity settings) {
		return settings.findViewById(R.id.lv_list);
	}

	/**
	 * No row view is built: the view passed is null and the position doubles as the id, so the
	 * screen's item listener has only those two numbers to go on.
	 */
	private static void click(SettingsActivity settings, int position) {
		rows(settings).performItemClick(null, position, position);
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		login();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, 1);
		started(settings, CaptureActivity.class);
		click(settings, 2);
		started(settings, CodeActivity.class);
		String uid = UserManager.uid;
		click(settings, 4);
		// The Weibo row must open the follow list tagged weibo, for the uid that was held before
		// the click.
		Intent weibo = started(settings, FollowActivity.class).getIntent();
		assertEquals("weibo", weibo.getStringExtra("tag"));
		assertEquals(uid, weibo.getStringExtra("uid"));
		for (int row : new int[] { 6, 7 }) {
			click(settings, row);
			AboutActivity about = started(settings, AboutActivity.class);
			// Robolectric's WebView only records the URL it was asked to load. The page is
			// therefore fetched again over HTTP to check that rows 6 and 7 each lead to their own
			// page.
			String url = shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl();
			assertTrue(new HttpManager().httpGetData(url, null).contains(row == 6 ? "申请加V认证" : "联系我们"));
		}
	}

	@Test
	public void switchesAreRemembered() throws Exception {
		login();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int row : new int[] { 9, 10 }) {
			// The adapter builds a fresh row view with nothing to reuse. One click on its switch
			// must turn the switch image to the closed drawable.
			View button = rows(settings).getAdapter().getView(row, null, rows(settings)).findViewById(R.id.bt_switch);
			button.performClick();
			assertEquals(R.drawable.button_switch_close,
					shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
		}
		assertFalse(PushManager.working);
		// The static flags are read after a UserManager is built on the settings screen; push and
		// picture saving must both be off.
		new UserManager(settings);
		assertFalse(UserManager.pushSupported);
		assertFalse(UserManager.savepicSupported);
		// Clicking row 9 again must start push work with the app's api key, which shows that row 9
		// is the push switch.
		rows(settings).getAdapter().getView(9, null, rows(settings)).findViewById(R.id.bt_switch).performClick();
		assertTrue(PushManager.working);
		assertEquals("YOUR_BAIDU_PUSH_API_KEY", PushManager.apiKey);
	}

	@Test
	public void clearingTheCacheAndLoggingOut() throws Exception {
		login();
		File cached = new File(MaoerduoConstants.DEFAULT_CACHE_FOLDER, "x.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		click(settings, 12);
		assertFalse(cached.exists());
		assertEquals("已成功清除缓存", ShadowToast.getTextOfLatestToast());
		click(settings, 13);
		started(settings, LoginActivity.class);
		loginScreen();
	}

	@Test
	public void myCodeIsReadBackByTheScanner() throws Exception {
		login();
		CodeActivity code = Robolectric.buildActivity(CodeActivity.class).setup().get();
		Bitmap qr = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is sized as a 4:2:0 YUV frame: a full luminance plane plus chroma at half that
		// size. A 640×480 preview therefore takes 307200 + 153600 = 460800 bytes. Only the
		// luminance part is filled; the chroma bytes stay zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The code sits at the top-left on a white background. For black and white pixels
				// the red channel equals the brightness, so black gives 0 and white gives 255,
				// which is stored as byte -1.
				int pixel = x < qr.getWidth() && y < qr.getHeight() ? qr.getPixel(x, y) : Color.WHITE;
				frame[y * size.width + x] = (byte) Color.red(pixel);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The scanned code must open the profile of the logged-in user, whose name comes from the
		// QQ stub, and the scanner must close itself.
		assertEquals("QQ用户", started(capture, UserActivity.class).getIntent().getStringExtra("userName"));
		assertTrue(capture.isFinishing());
	}
}
