/*
 * Shows a grid of blogs for the tag passed in the "tag" intent extra, fetching pages through a
 * DataLoader whose request parameters live in loaderMap. loadNewData starts again from the
 * loader's current page, while loadMoreData asks for the next page, either from a footer click or
 * from scrolling to the bottom. Both paths end in onCompletedSucceed or onCompletedFailed. These
 * callbacks append results to the list the adapter was built with and manage a trailing null entry
 * that stands for the footer.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.adapter.GridViewAdapter;
import com.mitano.maoerduo.customView.FooterView;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.DataLoader;
import com.mitano.maoerduo.util.MaoerduoConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagActivity extends Activity implements DataLoader.OnCompletedListener, View.OnClickListener {

	private ImageButton bt_left;

	private ImageButton bt_right;

	private GridView gridview;

	/**
	 * Handed to the adapter in initGridView and changed only here, each change followed by
	 * notifyDataSetChanged; while the footer is enabled its last element is a null placeholder.
	 */
	private List<Blog> list = new ArrayList<Blog>();

	private GridViewAdapter adapter;

	private ProgressBar pb_refresh;

	private DataLoader loader;

	/**
	 * Set true by both completion callbacks; the scroll listener uses it to avoid loading more
	 * before any load has finished.
	 */
	private boolean isLoadFinished;

	/**
	 * Request parameters reused for every load: "url" and "tag" are set once in onCreate, "page"
	 * is rewritten before each startLoading call.
	 */
	private HashMap<String, String> loaderMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tag);
		Intent i = getIntent();
		TextView title = (TextView)findViewById(R.id.example_center);
		title.setText(i.getStringExtra("tag"));
		gridview = (GridView) findViewById(R.id.gridview);
		bt_left = (ImageButton) findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		pb_refresh = (ProgressBar) findViewById(R.id.pb_refresh);
		loaderMap.put("url", MaoerduoConstants.UrlTagBlog);
		loaderMap.put("tag", i.getStringExtra("tag"));
		// The grid must be set up first, because loadNewData calls adapter.setFootreViewEnable and
		// adapter is only created in initGridView.
		initGridView();
		loadNewData();
	}

	@Override
	public void onClick(View v) {
		// footer status 1: waiting for a click to load more
		if(v instanceof FooterView && adapter.getFooterView().getStatus() == 1) {
			loadMoreData();
		}
		else {
			switch (v.getId()) {
				case R.id.foot_view_layout:
					if (adapter != null && adapter.getFooterView().getStatus() == 1) {
						loadMoreData();
					}
					break;
				// Unlike the footer layout case, the button loads more without checking the footer
				// status.
				case R.id.footview_button:
					loadMoreData();
					break;

				case R.id.bt_left:
					finish();
					overridePendingTransition(0, R.anim.out_to_left);
					break;
				case R.id.bt_right:
					loadNewData();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 加载最新数据
	 */
	private void loadNewData() {
		list.clear();
		pb_refresh.setVisibility(View.VISIBLE);
	    bt_right.setVisibility(View.INVISIBLE);
		loader = new DataLoader(TagActivity.this);
		loader.setOnCompletedListerner(this);
		// A fresh DataLoader is created for each refresh, so the page sent is whatever page value
		// a new loader starts with.
		loaderMap.put("page", loader.page + "");
		loader.startLoading(loaderMap);
		adapter.setFootreViewEnable(false);
	}

	/**
	 * 加载更多
	 */
	private void loadMoreData() {
		if (loader != null) {
            // Asks for the page after the loader's current one; the loader is reused rather than
            // recreated, so the refresh state is kept.
            loaderMap.put("page", (loader.page + 1) + "");
			if (adapter != null) {
				// footer status 2: loading
				adapter.setFooterViewStatus(2);
			}
			loader.startLoading(loaderMap);
		}
	}

	/**
	 * 初始化GridView
	 */
	private void initGridView() {
		adapter = new GridViewAdapter(TagActivity.this, list);
		adapter.setOnFooterViewClickListener(this);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(TagActivity.this, BlogActivity.class);
				intent.putExtra("blog_id", list.get(position).getBlog_id());
				startActivityForResult(intent, 2);
			}
		});
		gridview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Loads more only once scrolling stops on the last item (the footer placeholder),
				// after a load has completed, and while the footer is enabled and not already
				// loading.
				if (scrollState == SCROLL_STATE_IDLE && isLoadFinished
						&& adapter.isFooterViewEnable()
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					if (adapter.getFooterView().getStatus() != 2) {
						loadMoreData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

	}

	/**
	 * 完成加载
	 */
	@Override
	public void onCompletedSucceed(List<Blog> result) {
		pb_refresh.setVisibility(View.INVISIBLE);
		bt_right.setVisibility(View.VISIBLE);
		if (adapter.isFooterViewEnable()) {
			// Drops the null footer placeholder before new results are appended, so it never ends
			// up in the middle of the list.
			list.remove(list.get(list.size() - 1));
		}
		isLoadFinished = true;
		list.addAll(result);
		adapter.notifyDataSetChanged();
		if (result == null || result.size() == 0) {
			adapter.setFootreViewEnable(false);
		} else {
			// Re-adds the placeholder after the results: with 10 blogs and 8 new ones, the list
			// goes 11 → 10 → 18 → 19 entries, the last being null.
			list.add(null);
			adapter.notifyDataSetChanged();
			adapter.setFootreViewEnable(true);
		}
	}

	@Override
	public void onCompletedFailed(String msg) {
		pb_refresh.setVisibility(View.INVISIBLE);
		bt_right.setVisibility(View.VISIBLE);
		if (adapter.isFooterViewEnable()) {
			list.remove(list.get(list.size() - 1));
		}
		adapter.notifyDataSetChanged();
		isLoadFinished = true;
		// Disabling the footer stops the scroll listener from requesting more after a failure; the
		// refresh button is shown again for a retry.
		adapter.setFootreViewEnable(false);
	}

	@Override
	public void getCount(int count) {

	}
}
