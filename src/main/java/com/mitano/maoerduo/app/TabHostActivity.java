/*
 * Abstract base for the tab screen. onCreate sets the theme and layout and calls the prepare hook.
 * It then builds one tab per getTabItemCount(), each with an inflated tab_item indicator whose
 * image the subclass sets, plus an id and a content Intent the subclass supplies. The tab images
 * are clickable: every one but the third switches tabs through the static setCurrentTab, which
 * shows the selected image from mItems on the chosen button and the plain icon on the rest, while
 * the third opens Tab3Activity. The host, buttons and items are static, so setCurrentTab works
 * without an instance. onDestroy saves the image cache under "image_cache".
 */
package com.mitano.maoerduo.app;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.GlobalUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class TabHostActivity extends TabActivity {
	/**
	 * Static so the static setCurrentTab can reach it; each onCreate replaces it with the new
	 * host.
	 */
	private static TabHost mTabHost;
	private TabWidget mTabWidget;
	private LayoutInflater mLayoutflater;
	/**
	 * Filled in tab order by initTabSpec, so index i is the button of tab i.
	 */
	static List<ImageView> imageButtons; // 图标
	/**
	 * Not assigned in this class. Before setCurrentTab runs, it must be set and hold no more items
	 * than imageButtons has buttons, since each index is used in both lists.
	 */
	static List<TabItem> mItems; // Tab切换

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		// 去掉窗口标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置主题
		setTheme(R.style.Theme_Tabhost);
		setContentView(R.layout.api_tab_host);
		mLayoutflater = this.getLayoutInflater();
		mTabHost = getTabHost();
		mTabWidget = getTabWidget();
		// A fresh list on each onCreate, so buttons from an earlier instance are dropped.
		imageButtons = new ArrayList<ImageView>();

		// Runs before the tabs are built, so a subclass can prepare whatever its tab getters read.
		prepare();
		
		// 构造选项卡
		initTabSpec();
	}
	
	@Override
	protected void onDestroy() {
		try {
			// Failures while saving are only printed, so super.onDestroy still runs.
			GlobalUtils.IMAGE_CACHE.saveDataToDb(this, "image_cache");
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	private void initTabSpec() {
		// 构造选项卡
		int count = getTabItemCount();
		for (int i = 0; i < count; i++) {
			final View tabItem = mLayoutflater.inflate(R.layout.tab_item, null);
			final ImageView btTabItem = (ImageView) tabItem
					.findViewById(R.id.bt_tab_item);
			setTabItemImageButton(btTabItem, i);

			String tabItemId = getTabItemId(i);
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabItemId);
			tabSpec.setIndicator(tabItem);
			tabSpec.setContent(this.getTabItemIntent(i));

			// Final copy of i for the click listener.
			final int position = i;
			imageButtons.add(btTabItem);
			btTabItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 第三个选项卡打开新页面，其余切换选项卡
					if(position != 2) {
						setCurrentTab(position);
					} else {
						startActivity(new Intent(TabHostActivity.this, Tab3Activity.class));
					}
				}
			});

			mTabHost.addTab(tabSpec);
		}
	}

	protected void prepare() {

	}
	
	protected int getTabCount() {
		return mTabHost.getTabWidget().getTabCount();
	}

	/**
	 * Example: setCurrentTab(1) puts mItems.get(1).getBg() on button 1 and getIcon() on every
	 * other button, then selects tab 1.
	 */
	public static void setCurrentTab(int index) {
		for (int i = 0; i < mItems.size(); i++) {
			if(i != index) {
				imageButtons.get(i).setImageResource(mItems.get(i).getIcon());
			} else {
				imageButtons.get(i).setImageResource(mItems.get(i).getBg());
			}
		}
		
		// The button images are updated before the host switches tabs.
		mTabHost.setCurrentTab(index);
	}

	protected void focusCurrentTab(int index) {
		mTabWidget.focusCurrentTab(index);
	}

	/**
	 * Hooks a subclass fills in; initTabSpec calls each of them except setTabItemTextView.
	 */
	protected abstract int getTabItemCount();
	protected abstract void setTabItemImageButton(ImageView imageButton, int index);
	protected abstract void setTabItemTextView(TextView textView, int index);
	protected abstract String getTabItemId(int index);
	protected abstract Intent getTabItemIntent(int index);
}
