/*
 * Robolectric tests for the explore tab, the search screen and the tag page against the
 * replacement server. They seed blogs whose titles carry #tags, build the activity, wait for its
 * grid or list adapter to reach an expected count, and then check cell texts and which activity a
 * tap starts. One test calls Tab2Activity.onCompletedSucceed directly with hand-made lists, to pin
 * the order of tags and blogs no matter which reply comes first.
 */
package com.mitano.maoerduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitano.maoerduo.app.BlogActivity;
import com.mitano.maoerduo.app.SearchActivity;
import com.mitano.maoerduo.app.Tab2Activity;
import com.mitano.maoerduo.app.TagActivity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J10, J11, J12: explore, search and tag pages. */
public class ExploreTest extends Harness {

	private static Blog item(boolean tag, String title) {
		Blog blog = new Blog();
		blog.setTag(tag);
		blog.setTitle(title);
		return blog;
	}

	/**
	 * The tv_blog text of a grid cell; tag cells show the tag name and blog cells show an empty
	 * string.
	 */
	private static String cell(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_blog)).getText().toString();
	}

	@Test
	public void exploreShowsRecommendedTagsThenBlogs() throws Exception {
		login();
		blog(UserManager.s, "a #海贼王 #路飞");
		blog(UserManager.s, "b #海贼王");
		Tab2Activity explore = Robolectric.buildActivity(Tab2Activity.class).setup().get();
		GridView grid = explore.findViewById(R.id.gridview);
		// Two tags plus two blogs make 4 cells, with the tags first.
		waitFor(() -> grid.getAdapter().getCount() == 4);
		assertEquals("海贼王", cell(grid, 0));
		assertEquals("路飞", cell(grid, 1));
		assertEquals("", cell(grid, 2));
		grid.performItemClick(null, 0, 0);
		assertEquals("海贼王", started(explore, TagActivity.class).getIntent().getStringExtra("tag"));
		grid.performItemClick(null, 3, 3);
		assertTrue(started(explore, BlogActivity.class).getIntent().getIntExtra("blog_id", 0) > 0);
		explore.findViewById(R.id.et_search).performClick();
		started(explore, SearchActivity.class);
		blog(UserManager.s, "c");
		// After a third blog, refresh reloads to 2 tags plus 3 blogs = 5, and the tag order stays
		// the same.
		explore.findViewById(R.id.bt_right).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 5);
		assertEquals("路飞", cell(grid, 1));
	}

	@Test
	public void tagsGoFirstWhicheverListArrivesFirst() throws Exception {
		login();
		Tab2Activity explore = Robolectric.buildActivity(Tab2Activity.class).setup().get();
		GridView grid = explore.findViewById(R.id.gridview);
		// Waits for the first load to finish, so its replies cannot mix with the lists fed in by
		// hand below.
		waitFor(() -> explore.findViewById(R.id.pb_refresh).getVisibility() != View.VISIBLE);
		// A blog list, then a tag list, then a second blog list: the result is 2 cells, so the
		// newer blog list replaces the older one and the tag still comes first.
		explore.onCompletedSucceed(Arrays.asList(item(false, "blog")));
		explore.onCompletedSucceed(Arrays.asList(item(true, "tag")));
		explore.onCompletedSucceed(Arrays.asList(item(false, "newer blog")));
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("tag", cell(grid, 0));

		// With the server down, refresh clears the grid at once; the failure must then bring back
		// the refresh button and hide the spinner.
		server.stop();
		explore.findViewById(R.id.bt_right).performClick();
		assertEquals(0, grid.getCount());
		waitFor(() -> explore.findViewById(R.id.bt_right).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, explore.findViewById(R.id.pb_refresh).getVisibility());
		// Restarts the server so that stopServer in @After has a running server to stop.
		server.start(PORT);
	}

	@Test
	public void searchUsersAndTags() throws Exception {
		login();
		blog(UserManager.s, "x #海贼王");
		account("娜美");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		GridView grid = search.findViewById(R.id.gridview);
		// Before any query, the grid lists the recommended tags.
		waitFor(() -> grid.getAdapter().getCount() == 1);
		assertEquals("海贼王", cell(grid, 0));
		EditText box = search.findViewById(R.id.et_search);
		TextView go = search.findViewById(R.id.tv_search);
		ListView results = search.findViewById(R.id.lv_result);

		// An empty query does nothing, not even a toast.
		go.performClick();
		assertEquals(null, ShadowToast.getLatestToast());
		box.setText("海");
		// The search button's label follows the typed text.
		assertEquals("搜索\"海\"", go.getText().toString());
		go.performClick();
		waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
		View tag = results.getAdapter().getView(0, null, results);
		assertEquals("#海贼王", ((TextView) tag.findViewById(R.id.tv_tag)).getText().toString());
		assertEquals("约有1个帖子", ((TextView) tag.findViewById(R.id.tv_count)).getText().toString());
		tag.performClick();
		assertEquals("海贼王", started(search, TagActivity.class).getIntent().getStringExtra("tag"));

		search.findViewById(R.id.bt_user).performClick();
		box.setText("娜");
		go.performClick();
		// User results arrive in a new adapter, so the wait also checks that the results list no
		// longer uses the grid's adapter.
		waitFor(() -> results.getAdapter().getCount() == 1 && results.getAdapter() != grid.getAdapter());
		ListAdapter users = results.getAdapter();
		waitFor(() -> "娜美".equals(((TextView) users.getView(0, null, results).findViewById(R.id.tv_name)).getText().toString()));
		users.getView(0, null, results).performClick();
		assertEquals("娜美", started(search, UserActivity.class).getIntent().getStringExtra("userName"));
		// Switching modes and clearing the box must not replace the user results already shown.
		search.findViewById(R.id.bt_tag).performClick();
		box.setText("x");
		search.findViewById(R.id.bt_user).performClick();
		box.setText("");
		assertEquals(users, results.getAdapter());

		box.setText("nobody");
		go.performClick();
		waitFor(() -> "没有搜到任何信息".equals(ShadowToast.getTextOfLatestToast()));
		// With an invalid session the search shows "请重新登录" and closes its progress dialog.
		UserManager.s = "expired";
		go.performClick();
		waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tagPagesLoadUntilAnEmptyPage() throws Exception {
		login();
		// Ten blogs carry the tag 猫, and the first load shows all ten.
		for (int i = 0; i < 10; i++) {
			blog(UserManager.s, "#猫 " + i);
		}
		TagActivity tag = Robolectric.buildActivity(TagActivity.class,
				new android.content.Intent().putExtra("tag", "猫")).setup().get();
		GridView grid = tag.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 10);
		grid.getAdapter().getView(9, null, grid);
		// The first footer tap leaves 11 items; the second, answered by an empty page, drops back
		// to 10 and disables the footer.
		for (int count : new int[] { 11, 10 }) {
			((com.mitano.maoerduo.adapter.GridViewAdapter) grid.getAdapter()).getFooterView().performClick();
			waitFor(() -> grid.getAdapter().getCount() == count);
			if (count == 11) {
				grid.getAdapter().getView(10, null, grid);
			}
		}
		assertFalse(((com.mitano.maoerduo.adapter.GridViewAdapter) grid.getAdapter()).isFooterViewEnable());
		grid.performItemClick(null, 0, 0);
		started(tag, BlogActivity.class);
		// Refresh reloads the tag page from the start, back to 10 items.
		tag.findViewById(R.id.bt_right).performClick();
		waitFor(() -> grid.getAdapter().getCount() == 10);
	}
}
