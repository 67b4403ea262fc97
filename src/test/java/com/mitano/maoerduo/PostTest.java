/*
 * Takes a photo from the camera intent through styling, framing, titling with a topic and a
 * mention, and posting, then checks the home feed and the server's tag search. Other tests cover
 * server frames, rotation, each pixel style, a photo that cannot be saved, and the 140-character
 * title limit. Screens are chained by hand: startedForResult takes the activity a screen opened,
 * and giveBack hands a finished screen's result to its opener. GlobalUtils.editingBitmap is read
 * by the editing screens, so tests set it before building them.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mitano.maoerduo.app.BeautifyActivity;
import com.mitano.maoerduo.app.EditActivity;
import com.mitano.maoerduo.app.ExampleActivity;
import com.mitano.maoerduo.app.FrameActivity;
import com.mitano.maoerduo.app.NotifyActivity;
import com.mitano.maoerduo.app.Tab1Activity;
import com.mitano.maoerduo.app.Tab3Activity;
import com.mitano.maoerduo.imagefilter.BitmapFilter;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** J8, J9: taking, styling, framing, titling and posting a photo. */
public class PostTest extends Harness {

	/** The device's media store, as far as the camera intent needs it: a scanned file keeps its file address. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Whatever the method, returns a Bundle whose EXTRA_STREAM is a file URI for the path in
		 * arg.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Hands the result an activity set when it finished back to the one that started it. */
	private static void giveBack(Activity from, Activity to, int requestCode) {
		// The result is matched through a copy of from's own intent, the one to used to start it,
		// so to's onActivityResult gets the code and data that from set.
		ShadowActivity shadow = shadowOf(from);
		shadowOf(to).receiveResult(new Intent(from.getIntent()), shadow.getResultCode(), shadow.getResultIntent());
	}

	/**
	 * Returns the bitmap now in iv_bitmap, which must hold a BitmapDrawable.
	 */
	private static Bitmap shown(Activity beautify) {
		return ((BitmapDrawable) ((ImageView) beautify.findViewById(R.id.iv_bitmap)).getDrawable()).getBitmap();
	}

	@Test
	public void photoFromCameraIsStyledFramedTitledAndPosted() throws Exception {
		login();
		account("娜美");
		call(MaoerduoConstants.UrlAddFollow, "s", UserManager.s, "uid", account("娜美").getString("uid"));
		ActivityController<Tab1Activity> home = Robolectric.buildActivity(Tab1Activity.class).setup();
		// The signed-in user follows the second account, and the home feed settles on 2 entries
		// before the post.
		waitFor(() -> Tab1Activity.adapter.datas.size() == 2);
		// The home screen stays paused during the post and is resumed at the end, when its feed
		// must show the new post.
		home.pause();
		ExampleActivity main = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// The tab tagged "拍摄" is opened by clicking the bt_tab_item inside its indicator view.
		shadowOf(shadowOf(main.getTabHost()).getSpecByTag("拍摄")).getIndicatorAsView()
				.findViewById(R.id.bt_tab_item).performClick();
		Tab3Activity camera = started(main, Tab3Activity.class);
		// Registered under MediaStore.AUTHORITY, MediaScanner answers the media store calls made
		// on the camera path.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		camera.findViewById(R.id.bt_image_lib).performClick();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(camera).getNextStartedActivityForResult().intent.getData());
		camera.findViewById(R.id.bt_take_photo).performClick();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The test writes a 400x300 JPEG to the EXTRA_OUTPUT path and returns RESULT_OK. The
		// editor then shows a 300x300 picture, a square on the shorter side.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(200, 40, 40));
		FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		BeautifyActivity beautify = startedForResult(camera, BeautifyActivity.class);
		assertEquals(300, shown(beautify).getWidth());
		assertEquals(300, shown(beautify).getHeight());

		((LinearLayout) beautify.findViewById(R.id.ll_beauty)).getChildAt(8).performClick();
		int gray = shown(beautify).getPixel(150, 150);
		assertEquals(Color.red(gray), Color.blue(gray));
		beautify.findViewById(R.id.bt_frame).performClick();
		// The frame grid lists 5 frames. Picking the first and handing its result back must change
		// the pixel at (2, 2).
		FrameActivity frames = startedForResult(beautify, FrameActivity.class);
		GridView grid = frames.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 5);
		grid.performItemClick(null, 0, 0);
		giveBack(frames, beautify, 3);
		assertEquals(Color.rgb(0xE6, 0x4C, 0x65), shown(beautify).getPixel(2, 2));

		beautify.findViewById(R.id.bt_right).performClick();
		EditActivity edit = startedForResult(beautify, EditActivity.class);
		EditText title = edit.findViewById(R.id.et_edit);
		// The title must end up as the typed text, then "#" and the topic text, then "@", the
		// picked name and a space.
		title.append("今天");
		edit.findViewById(R.id.bt_topic).performClick();
		title.append("海贼王 ");
		edit.findViewById(R.id.bt_notify).performClick();
		NotifyActivity notify = startedForResult(edit, NotifyActivity.class);
		ListView people = notify.findViewById(R.id.lv_list);
		waitFor(() -> people.getAdapter().getCount() == 1);
		people.performItemClick(null, 0, 0);
		giveBack(notify, edit, 0);
		assertEquals("今天#海贼王 @娜美 ", title.getText().toString());
		// Posting passes its result back through the editor to the camera screen, which then
		// finishes while the main screen returns to tab 0.
		edit.findViewById(R.id.bt_post).performClick();
		giveBack(edit, beautify, 10);
		giveBack(beautify, camera, 10);
		assertTrue(camera.isFinishing());
		assertEquals(0, main.getTabHost().getCurrentTab());

		// On resume, the feed shows a progress row at index 1. The test then waits until the feed
		// has 3 entries and row 1 is the new post with the typed title.
		home.resume();
		assertTrue(Tab1Activity.adapter.datas.get(1).isProgressbar());
		waitFor(() -> Tab1Activity.adapter.datas.size() == 3 && !Tab1Activity.adapter.datas.get(1).isProgressbar());
		assertEquals("今天#海贼王 @娜美 ", Tab1Activity.adapter.datas.get(1).getTitle());
		// The topic must reach the server: a tag search for part of it finds the full tag first.
		JSONObject tags = call(MaoerduoConstants.UrlSearchTag, "s", UserManager.s, "wd", "海贼");
		assertEquals("海贼王", tags.getJSONArray("list").getJSONObject(0).getString("tag"));
	}

	@Test
	public void serverFramesFollowTheBuiltInOnesAndFrameThePhoto() throws Exception {
		login();
		// A new 100x100 bitmap is fully transparent, so after framing the middle pixel stays at
		// alpha 0 while the border takes the frame's colour.
		GlobalUtils.editingBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		BeautifyActivity beautify = Robolectric.buildActivity(BeautifyActivity.class).setup().get();
		beautify.findViewById(R.id.bt_frame).performClick();
		FrameActivity frames = startedForResult(beautify, FrameActivity.class);
		GridView grid = frames.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 5);
		// Entry 3 is a frame from the server. Building its view starts the download, and the click
		// waits until waitForPicture sees the picture, so the result carries the URL in
		// "drawable".
		grid.getAdapter().getView(3, null, grid);
		String url = MaoerduoConstants.SERVER + "/frame/frame_pink.png";
		waitForPicture(url);
		grid.performItemClick(null, 3, 3);
		assertEquals(url, shadowOf(frames).getResultIntent().getStringExtra("drawable"));
		giveBack(frames, beautify, 3);
		assertEquals(Color.rgb(0xFF, 0x80, 0xAB), shown(beautify).getPixel(1, 1));
		assertEquals(0, Color.alpha(shown(beautify).getPixel(50, 50)));
	}

	@Test
	public void rotationTurnsThePhotoAQuarter() throws Exception {
		login();
		// This screen is built before the test sets editingBitmap. Rotate and next must start
		// nothing.
		BeautifyActivity empty = Robolectric.buildActivity(BeautifyActivity.class).setup().get();
		empty.findViewById(R.id.bt_rotate).performClick();
		empty.findViewById(R.id.bt_right).performClick();
		assertEquals(null, shadowOf(empty).getNextStartedActivity());
		Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// A red pixel at (0, 0) of a 10x10 photo must land at (9, 0), so one tap turns the picture
		// a quarter turn clockwise: (x, y) goes to (9 - y, x).
		photo.setPixel(0, 0, Color.RED);
		GlobalUtils.editingBitmap = photo;
		BeautifyActivity beautify = Robolectric.buildActivity(BeautifyActivity.class).setup().get();
		beautify.findViewById(R.id.bt_rotate).performClick();
		assertEquals(Color.RED, shown(beautify).getPixel(9, 0));
		assertEquals(Color.BLUE, shown(beautify).getPixel(0, 0));
	}

	@Test
	public void eachStyleChangesThePixelsAsItsNameSays() {
		// Every style runs on one flat colour, rgb(180, 90, 30). The centre pixel (10, 10) and the
		// corner pixel (0, 0) are kept, so a style that treats edges differently shows it.
		Bitmap photo = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(180, 90, 30));
		int[][] out = new int[13][];
		for (int style = 1; style <= 12; style++) {
			Bitmap styled = BitmapFilter.changeStyle(photo, style);
			out[style] = new int[] { styled.getPixel(10, 10), styled.getPixel(0, 0) };
		}
		// Style 1 gives equal channels; 2 pure black or white; 3 red over green over blue; 4 blue
		// above red; 5 red a multiple of 85; 6 and 7 push channels past the original; 8 a bluer
		// corner; 9 mid gray; 10 stays within 8 of the original; 11 one fixed colour; 12 a greener
		// centre with the corner unchanged.
		int c = out[1][0];
		assertTrue(Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
		assertTrue(out[2][0] == Color.BLACK || out[2][0] == Color.WHITE);
		assertTrue(Color.red(out[3][0]) > Color.green(out[3][0]) && Color.green(out[3][0]) > Color.blue(out[3][0]));
		assertTrue(Color.blue(out[4][0]) > Color.red(out[4][0]));
		assertEquals(0, Color.red(out[5][0]) % 85);
		assertTrue(Color.red(out[6][0]) > 180 && Color.blue(out[6][0]) < 30);
		assertTrue(Color.red(out[7][0]) > 180 && Color.green(out[7][0]) > 90 && Color.blue(out[7][0]) > 30);
		assertTrue(Color.blue(out[8][1]) > Color.blue(out[8][0]));
		assertEquals(Color.rgb(128, 128, 128), out[9][0]);
		assertTrue(Math.abs(Color.red(out[10][0]) - 180) < 8 && Math.abs(Color.blue(out[10][0]) - 30) < 8);
		assertEquals(Color.rgb(75, 165, 225), out[11][0]);
		assertTrue(Color.green(out[12][0]) > 90 && out[12][1] == Color.rgb(180, 90, 30));
	}

	@Test
	public void aPhotoThatCannotBeSavedIsNotPosted() throws Exception {
		login();
		// Making temp.jpg a directory makes saving the photo to that path fail. With isUploading
		// set, the feed must settle on 2 entries with a footer at index 1 and no post row. The
		// directory is removed at the end so later tests can write the file.
		File blocked = new File(MaoerduoConstants.NativePhotoDir, "temp.jpg");
		blocked.delete();
		blocked.mkdirs();
		GlobalUtils.editingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Tab1Activity.isUploading = true;
		Robolectric.buildActivity(Tab1Activity.class).setup();
		waitFor(() -> Tab1Activity.adapter.datas.size() == 2 && Tab1Activity.adapter.datas.get(1).isFooter());
		blocked.delete();
	}

	@Test
	public void titleStopsAt140() throws Exception {
		GlobalUtils.editingBitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		EditText title = edit.findViewById(R.id.et_edit);
		// Appending "bc" to 139 characters keeps only the "b": the title stops at 140.
		title.append(new String(new char[139]).replace('\0', 'a'));
		title.append("bc");
		assertEquals(140, title.length());
		assertEquals('b', title.getText().charAt(139));
	}
}
