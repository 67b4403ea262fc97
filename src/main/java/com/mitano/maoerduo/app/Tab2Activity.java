/*
 * Shows a grid of recommended tags and blog posts. loadData clears the shared list and starts two
 * requests, one for tags and one for posts, through one DataLoader. Each result comes back to
 * onCompletedSucceed, which puts tag results at the front and replaces the posts after them, then
 * refreshes the GridViewAdapter that wraps the same list. Tapping a tag opens TagActivity and any
 * other item opens BlogActivity; the right button reloads, and the search box opens
 * SearchActivity. The back key asks for confirmation before ending the process.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.adapter.GridViewAdapter;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.DataLoader;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tab2Activity extends Activity implements DataLoader.OnCompletedListener, View.OnClickListener {
	
	private ImageButton bt_left, bt_right;			// 刷新按钮
	private EditText et_search; 					// 搜索框
	private ProgressBar pb_refresh;					// 刷新等待
	
	private GridView gridview;
	private GridViewAdapter adapter;
	
	private DataLoader loader;
	/**
	 * The two requests use separate map objects, each with the keys "url" and "s" set in loadData,
	 * so filling one never changes the other's parameters.
	 */
	private HashMap<String, String> loaderMapTag;
	private HashMap<String, String> loaderMapBlog;
	
	private int page = 1;
	
	public static final int PAGE_SIZE = 18;

	private boolean isLoadFinished;
	
	private ArrayList<Blog> recomends;
	
	/** The data. */
	private List<Blog> list = new ArrayList<Blog>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		recomends = new ArrayList<Blog>();
		
		loaderMapTag = new HashMap<String, String>();
		loaderMapBlog = new HashMap<String, String>();
		
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_explore);

		// From API 10 up, the main thread's StrictMode policy is replaced with one that permits
		// everything, so blocking disk or network work on the main thread is neither logged nor
		// stopped.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		TextView center = (TextView) findViewById(R.id.example_center);
		center.setText("发现");

		// Without a network only a toast is shown; setup and the first load still go ahead.
		if (!GlobalUtils.isNetworkConnected(this)) {
			Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
		}

		bt_left = (ImageButton) findViewById(R.id.bt_left);
		// INVISIBLE hides the unused left button but keeps its space in the title bar layout.
		bt_left.setVisibility(View.INVISIBLE);

		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);

		pb_refresh = (ProgressBar) findViewById(R.id.pb_refresh);

		et_search = (EditText) findViewById(R.id.et_search);
		// Not focusable, so a tap does not start text entry; it only reaches onClick, which opens
		// SearchActivity.
		et_search.setFocusable(false);
		et_search.setOnClickListener(this);
		
		gridview = (GridView) findViewById(R.id.gridview);
		// Must run before loadData, which calls adapter.notifyDataSetChanged and would fail while
		// adapter is still null.
		initGridView();
		
		// 注册回调事件
		loader = new DataLoader(this);
		// The listener is set before the first loadData, so both results reach onCompletedSucceed
		// or onCompletedFailed on this activity.
		loader.setOnCompletedListerner(this);

		// 加载数据
		loadData();

		// 设置Footer属性
		adapter.setFootreViewEnable(false);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// StatService page tracking is paired: onResume here and onPause below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}


	// 点击响应
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_right: {
			// Offline, the tap only shows a toast and the current grid is kept.
			if (!GlobalUtils.isNetworkConnected(this)) {
				Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
			} else {
				loadData(); // 刷新当前数据
			}
			break;
		}
		case R.id.et_search: {
			// 跳转到搜索页面
			startActivity(new Intent(Tab2Activity.this, SearchActivity.class));
			break;
		}
		}

	}
	
	/**
	 * 加载数据
	 */
	private void loadData() {
		// The list is emptied before both requests start, so each refresh rebuilds it from the two
		// results in whichever order they arrive. The grid is told at once.
		if(list != null){
			list.clear();
			adapter.notifyDataSetChanged();
		}
		
		// 显示进度条
		pb_refresh.setVisibility(View.VISIBLE);
		// Hidden while loading so refresh cannot be tapped again. Either completion callback shows
		// it again, so it reappears when the first of the two results arrives.
		bt_right.setVisibility(View.INVISIBLE);
		
		// 启动异步任务
		loaderMapTag.put("url", MaoerduoConstants.UrlRecommentTag);
		loaderMapTag.put("s", UserManager.s);
		// Both requests go through the same DataLoader; the post request starts right after the
		// tag request without waiting for it.
		loader.startLoading(loaderMapTag);
		
		loaderMapBlog.put("url", MaoerduoConstants.UrlRecommend);
		loaderMapBlog.put("s", UserManager.s);
		loader.startLoading(loaderMapBlog);
	}

	private void initGridView() {
		// The adapter is built on this same list instance, so changes made in loadData and
		// onCompletedSucceed appear after notifyDataSetChanged.
		adapter = new GridViewAdapter(this, list);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tag passes its title as the "tag" extra, and other items pass their blog_id;
				// both use request code 2.
				if(list.get(position).isTag()) {
					Intent intent = new Intent(Tab2Activity.this, TagActivity.class);
					intent.putExtra("tag", list.get(position).getTitle());
					startActivityForResult(intent, 2);
				} else {
					// 跳转到详细页面
					Intent intent = new Intent(Tab2Activity.this, BlogActivity.class);
					intent.putExtra("blog_id", list.get(position).getBlog_id());
					startActivityForResult(intent, 2);
				}
			}
		});
	}

	/**
	 * Required by OnCompletedListener; the count is not used here.
	 */
	@Override
	public void getCount(int iCount) {
	}

	@Override
	public void onCompletedSucceed(List<Blog> dataList) {
		// 隐藏进度条
		pb_refresh.setVisibility(View.INVISIBLE);
		bt_right.setVisibility(View.VISIBLE);
		
		// A non-empty result whose first item is a tag is taken as the tag result; anything else,
		// including an empty result, is taken as the post result. Example: list [T1, B1, B2] with
		// posts [B3] becomes [T1] after removal, then [T1, B3]; tags [T2] added to [B1] give [T2,
		// B1].
		if(dataList.size() > 0 && dataList.get(0).isTag()) {
			// 标签数据放在最前面
			list.addAll(0,dataList);
		} else {
			// 倒序删除，避免跳过相邻元素
			for(int i=list.size()-1;i>=0;i--) {
				if(!list.get(i).isTag()) {
					list.remove(i);
				}
			}
			list.addAll(dataList);
		}

		adapter.notifyDataSetChanged();

	}

	/**
	 * On failure the list is left as it is, and only the loading indicators are reset.
	 */
	@Override
	public void onCompletedFailed(String errMsg) {
		// 隐藏进度条
		pb_refresh.setVisibility(View.INVISIBLE);
		// 恢复刷新按钮
		bt_right.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens a confirmation dialog. Confirming calls System.exit(0), which ends
		// the whole process rather than just this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			/* 构造alertDialog的builder对象 */
			builder.setMessage("确认退出该应用吗？");
			/* 显示的内容 */
			builder.setTitle("提示");
			/* 标题 */
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
					dialog.dismiss();
				}
			});
			/* 响应事件 */
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			/* 利用builder的create创建alertDialog */
			builder.create().show();
			/* 显示alertDialog */
		}
		// False is returned for every key, back included, so this method never marks a key press
		// as handled.
		return false;
	}

}
