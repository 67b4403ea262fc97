/*
 * Runs the home tab: it shows the blog list and handles its refreshes and photo uploads. initView
 * builds a BlogListWithMoreAdapter that also serves as the list's scroll listener and holds the
 * activity's handler. It starts a first load when the network is up. The handler is given to both
 * the adapter and the upload task, and it turns message codes into updates of the spinner, the
 * refresh button and the list. When isUploading is set on resume, a placeholder Blog goes to the
 * top of the list and an HttpMultipartPost sends the edited photo.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.adapter.BlogListWithMoreAdapter;
import com.mitano.maoerduo.customView.PinnedHeaderListView;
import com.mitano.maoerduo.customView.RefreshableView;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.FileUtils;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpMultipartPost;
import com.mitano.maoerduo.util.MaoerduoConstants;

import java.io.File;
import java.io.IOException;

public class Tab1Activity extends Activity implements View.OnClickListener {
	private ImageButton bt_left, bt_right;
	private ProgressBar pb_refresh;
	private RefreshableView refreshableView;
	private PinnedHeaderListView listView;
	private View header;
	/**
	 * Static, so other code can reach it without an instance; each onCreate replaces it with a new
	 * adapter bound to the newest activity.
	 */
	public static BlogListWithMoreAdapter adapter;// 自定义的适配器
	private HttpMultipartPost post;
	/**
	 * Read and cleared in onResume; while true, the next resume starts one upload.
	 */
	public static boolean isUploading = false;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Codes 0 and 2 end a successful load: the spinner is hidden, the refresh button
			// returns, the list scrolls to the top, and isLoadNew is cleared so another load may
			// start. Codes 1 and 3 set the footer status to 1 or 4 instead and leave isLoadNew as
			// it is.
			switch (msg.what) {
			// 正常更新列表
			case 0:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				listView.setSelection(0);
				isLoadNew = false;
				break;
			// 更新列表fail
			case 1:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				adapter.footerView.setStatus(1);
				adapter.notifyDataSetChanged();
				break;
			// 发布更新列表
			case 2:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				listView.setSelection(0);
				isLoadNew = false;
				break;
			case 3:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				adapter.footerView.setStatus(4);
				adapter.notifyDataSetChanged();
				break;
			// 未登录
			case 4:
				pb_refresh.setVisibility(View.INVISIBLE);
				bt_right.setVisibility(View.VISIBLE);
				Toast.makeText(Tab1Activity.this, "请重新登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Tab1Activity.this, LoginActivity.class));
				break;
			// 更新本地列表
			case 5:
				adapter.notifyDataSetChanged();
				break;
				//更新上传列表
			case 6:
				// Both checks use Blog equality to find the shared uploadBlog instance before
				// loadData(true) reloads the list.
				if(adapter.datas.contains(uploadBlog))
				{
					adapter.datas.remove(uploadBlog);
				}
				adapter.loadData(true);
				break;
			}
		};
	};
	/**
	 * Set by loadNew and by the pull-to-refresh listener; it is cleared by initView and by message
	 * codes 0 and 2.
	 */
	private boolean isLoadNew = false;// 保证刷新过程的唯一性
	/**
	 * One placeholder instance is reused for every upload and shown as the in-progress row.
	 */
	Blog uploadBlog=new Blog();

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(Tab1Activity.this);
		setContentView(R.layout.activity_home);
		// 允许在主线程中访问网络
		if (Build.VERSION.SDK_INT > 9)
	      {
	          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	          StrictMode.setThreadPolicy(policy);
	      }
		
		initView();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(isUploading)
		{
			// Cleared at once so that later resumes do not start the same upload again.
			isUploading=false;
			listView.setSelection(0);
			listView.setSelected(true);
			
			//将照片保存本地
			File bitmapFile = null;
			try
			{
				 // GlobalUtils.editingBitmap is written as temp.jpg; an IOException is only
				 // printed and leaves bitmapFile null.
				 bitmapFile = FileUtils.saveBitmap("temp.jpg",
						GlobalUtils.editingBitmap);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			
			//建立一个空的blog并添加进去
			uploadBlog.setProgressbar(true);
			
			if(!adapter.datas.contains(uploadBlog))
			{
				
			}
			// A broadcast in the first row stays on top and the placeholder goes second;
			// otherwise, including when the list is empty, the placeholder goes first. Example:
			// [broadcast, A] becomes [broadcast, placeholder, A].
			if(adapter.datas.size()>0&&adapter.datas.get(0).isBroadcast())
			{
				adapter.datas.add(1, uploadBlog);
			}
			else 
			{
				adapter.datas.add(0,uploadBlog);
			}
			adapter.notifyDataSetChanged();
			
			//http请求
			// A photo that could not be saved leaves no path; the upload then fails and still ends
			// with message 6, which takes the placeholder out again.
			post = new HttpMultipartPost(this,
					MaoerduoConstants.UrlCreateBlog, bitmapFile == null ? null : bitmapFile
							.getAbsolutePath());
			post.setHandler(handler);

			// The post gets the adapter's upload progress bar, its text view and GlobalUtils.title
			// before execute starts it.
			post.setProgressbar(adapter.uploadView.pb_upload);
			post.setTextview(adapter.uploadView.tv_upload);
			post.setTitle(GlobalUtils.title);

			post.execute();
		}
		// Paired with StatService.onPause in onPause, so each visible period is reported to the
		// statistics service.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() { 
		super.onPause();
		StatService.onPause(this);
	}
	
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Any result, whatever its codes, only redraws the list.
			adapter.notifyDataSetChanged();
		}

	

	@Override
	protected void onDestroy() {
		// 存储数据缓存
		try {
			// Saved before super.onDestroy; a failure is printed and swallowed so that destruction
			// still completes.
			GlobalUtils.IMAGE_CACHE.saveDataToDb(this, "image_cache");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_right:
			// A refresh needs a connection; without one, a toast is shown and no load starts.
			if (!GlobalUtils.isNetworkConnected(this)) {
				Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
				return;
			}
			loadNew();
			break;
		}
	}

	private void initView() {
		// Reset here because the first load below goes through loadNew, which does nothing while
		// this is true.
		isLoadNew = false;

		((TextView) findViewById(R.id.example_center)).setText("猫耳多");
		bt_left = (ImageButton) findViewById(R.id.bt_left);
		bt_left.setVisibility(View.INVISIBLE);
		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);

		pb_refresh = (ProgressBar) findViewById(R.id.pb_refresh);

		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);

		// 分段listview实现
		adapter = new BlogListWithMoreAdapter(this);
		adapter.setHandler(handler);
		
		listView = (PinnedHeaderListView) findViewById(R.id.section_list_view);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		header = getLayoutInflater().inflate(
				R.layout.blog_list_section, listView, false);
		// The header is inflated against listView for its layout params but not attached, because
		// the list draws it as the pinned header.
		listView.setPinnedHeaderView(header);
		
		
			if (!GlobalUtils.isNetworkConnected(this)) {
				Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT).show();
			} else {
				loadNew();
			}
		

		refreshableView.setOnRefreshListener(
				new RefreshableView.PullToRefreshListener() {
					@Override
					public void onRefresh() {
						// Marks a load as running and calls loadData(true) directly rather than on
						// a new thread as loadNew does, then ends the pull animation at once
						// without waiting for a result.
						isLoadNew = true;
						adapter.loadData(true);
						
						refreshableView.finishRefreshing();
					}
				}, 0);

	}
	
	private void loadNew()
	{

		// The guard lets one load run at a time; the flag is set on the calling thread right after
		// the worker thread starts.
		if (!isLoadNew) {
			pb_refresh.setVisibility(View.VISIBLE);
			bt_right.setVisibility(View.INVISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// On the worker thread, the list data is loaded first and then the messages.
					adapter.loadData(true);
					adapter.loadMessage();
				}
			}).start();
			isLoadNew = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirm dialog; confirming ends the process with System.exit(0), and
		// cancelling only closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Tab1Activity.this);
			builder.setMessage("确认退出该应用吗？");

			builder.setTitle("提示");

			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
							dialog.dismiss();
							
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.create().show();
		}
		return false;

	}
	
	
	

}
