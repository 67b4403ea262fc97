/*
 * Shows the news feed in a ListView backed by datas. loadData shows the spinner and starts a
 * background thread. That thread fetches the list with UserManager.s as parameter "s", parses each
 * JSON entry into a News, and posts each one to the main-thread handler, which appends it only if
 * its news_id is new. The thread then sends message 0 to refresh the list, 1 on a null response or
 * JSON error, or 4 when err_no is 1006, which opens LoginActivity. NewsAdapter draws rows with a
 * recycled ViewHolder and cached images; taps open UserActivity or BlogActivity. Loading runs in
 * onCreate, on each onResume and from the refresh button.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.entity.News;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab4Activity extends Activity implements View.OnClickListener {

	private ImageButton bt_left, bt_right;	// 左右按钮
	private ProgressBar pb_refresh;			// 刷新等待条
	private ListView listView;
	private NewsAdapter adapter;
	// 解析内容
	private ArrayList<News> datas = new ArrayList<News>();
	
	private HttpManager httpManager = new HttpManager();

	private LayoutInflater inflater;

	/**
	 * Created on the main thread with no Looper given, so it is bound to the main looper. Both the
	 * what codes below and the item Runnables posted from the loader thread run there, in the
	 * order that thread queued them.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This message is sent after every item Runnable of the same response was posted from
			// the same thread, so the adds run first and notifyDataSetChanged sees the complete
			// list.
			case 0: {
				// 隐藏进度圈
				pb_refresh.setVisibility(View.INVISIBLE);
				// 回复刷新按钮
				bt_right.setVisibility(View.VISIBLE);

				adapter.notifyDataSetChanged();
				break;
			}
			// Null response or bad JSON: datas keeps what an earlier load stored, and only the
			// loading controls are reset.
			case 1: {
				// 数据错误
				// 隐藏进度圈
				pb_refresh.setVisibility(View.INVISIBLE);
				// 回复刷新按钮
				bt_right.setVisibility(View.VISIBLE);
				break;
			}
			// On the err_no 1006 path the thread sends only this message, so no 0 or 1 follows for
			// that load.
			case 4:
				Toast.makeText(Tab4Activity.this, "请重新登录",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Tab4Activity.this, LoginActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_news);

		TextView center = (TextView) findViewById(R.id.example_center);
		center.setText("动态");

		if (!GlobalUtils.isNetworkConnected(this)) {
			Toast.makeText(getApplicationContext(), "网络连接错误",
					Toast.LENGTH_SHORT).show();
		}

		bt_left = (ImageButton) findViewById(R.id.bt_left);
		// GONE removes the left button from the layout entirely.
		bt_left.setVisibility(View.GONE);

		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);

		pb_refresh = (ProgressBar) findViewById(R.id.pb_refresh);
		
		inflater= getLayoutInflater();
		// pb_refresh and bt_right are found above because loadData uses them at once. The adapter
		// is assigned after loadData, but handler messages can only run after onCreate returns on
		// the main thread, and by then adapter is set.
		loadData();
		
	 	adapter = new NewsAdapter();
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so the first start runs loadData twice. Returning to this
		// screen loads again, and only news_ids not already in datas are added.
		loadData();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// 显示进度圈
		pb_refresh.setVisibility(View.VISIBLE);
		// 隐藏刷新按钮
		bt_right.setVisibility(View.INVISIBLE);

		// Fetching and parsing run off the main thread; views and datas are touched only through
		// handler.
		new Thread(new Runnable() {  
			@SuppressWarnings("unused")
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));

				// 获得服务器数据
				String json = httpManager.httpGetData(MaoerduoConstants.UrlNewsList, nameValuePairs);
				JSONObject jsonObj;
				// A null response from httpGetData is reported as message 1, the same as a JSON
				// error.
				if (json != null) {
					try {
						// A missing err_no makes getString throw JSONException, so such a response
						// also ends as message 1.
						jsonObj = new JSONObject(json);
						// 处理JSON数据结构
						if (jsonObj.getString("err_no").equalsIgnoreCase("1006")) {
							// 未登录
							handler.sendEmptyMessage(4);
						} else {
							// A missing or null list still counts as success: message 0 is sent
							// with nothing added.
							if (!jsonObj.isNull("list")) {
								JSONArray array = jsonObj.getJSONArray("list");
								if (array.length() > 0) {
									for (int i = 0; i < array.length(); i++) {
										JSONObject obj = (JSONObject) array.get(i);
										// Final so the posted Runnable can capture it. Each entry
										// gets its own News, and absent fields keep the News
										// defaults.
										final News item = new News();

										// 解析JSON数据
										if (!obj.isNull("news_id")) {
											item.setNews_id(Integer.parseInt(obj
													.getString("news_id")));
										}
										if (!obj.isNull("uid")) {
											item.setUid(Integer.parseInt(obj
													.getString("uid")));
										}
										if (!obj.isNull("name")) {
											item.setName(obj.getString("name"));
										}
										if (!obj.isNull("avatar_small")) {
											item.setAvatar_small(obj
													.getString("avatar_small"));
											// Avatar and picture URLs are added to the shared
											// GlobalUtils.imageUrlList, which getView passes to
											// the cache along with the avatar lookup.
											GlobalUtils.imageUrlList.add(item
													.getAvatar_small());
										}
										if (!obj.isNull("act_message")) {
											item.setAct_message(obj
													.getString("act_message"));
										}
										if (!obj.isNull("pic_small")) {
											item.setPic_small(obj
													.getString("pic_small"));
											GlobalUtils.imageUrlList.add(item
													.getPic_small());
										}
										if (!obj.isNull("blog_id")) {
											item.setBlog_id(Integer.parseInt(obj
													.getString("blog_id")));
										}
										if (!obj.isNull("detail")) {
											item.setDetail(obj
													.getString("detail"));
										}
										if (!obj.isNull("comment_id")) {
											item.setComment_id(Integer
													.parseInt(obj
															.getString("comment_id")));
										}
										
										// An item is added only if no stored entry has the same
										// news_id, so new ids go to the end. Example: datas holds
										// 5,4,3 and the response is 6,5,4, giving 5,4,3,6.
										// The two fetches at start may overlap, so the check and the
										// add go together, on the main thread where the list is read.
										handler.post(new Runnable() {
											public void run() {
												boolean isExist = false;
												for(int j=0;j<datas.size();j++) {
													if(datas.get(j).getNews_id() == item
															.getNews_id()) {
														isExist = true;
													}
												}
												if(isExist == false) {
													// 返回对象
													datas.add(item); 
												}
											}
										});
									}
								}
							}
							// 数据加载完毕
							handler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// 调用错误
						handler.sendEmptyMessage(1);
					}
				} else {
					// 调用错误
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

	@Override
	// 按键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same exit confirmation as Tab2Activity: confirming ends the process with System.exit(0),
		// and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			/* 构造alertDialog的builder对象 */
			builder.setMessage("确认退出该应用吗？");
			/* 显示的内容 */
			builder.setTitle("提示");
			/* 标题 */
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
							dialog.dismiss();
						}
					});
			/* 响应事件 */
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			/* 利用builder的create创建alertDialog */
			builder.create().show();
			/* 显示alertDialog */
		}
		return false;
	}

	// 按钮点击响应
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_right: {
			// Offline, only a toast is shown and no load starts.
			if (!GlobalUtils.isNetworkConnected(this)) {
				Toast.makeText(getApplicationContext(), "网络连接错误",
						Toast.LENGTH_SHORT).show();
			} else {
				loadData(); // 刷新当前数据
			}
			break;
		}
		}
	}

	/**
	 * Reads datas directly and keeps no copy of its own, so changes appear after
	 * notifyDataSetChanged.
	 */
	class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() { 
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values; getView reads datas by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// new row is inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.news_item, null);
				holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_message = (TextView) convertView.findViewById(R.id.tv_message);
				holder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
				holder.iv_blog = (ImageView) convertView.findViewById(R.id.iv_blog);
				convertView.setTag(holder);
			}

			final News news = datas.get(position);

			holder.tv_name.setText(news.getName());
			holder.tv_message.setText(news.getAct_message());
			holder.tv_detail.setText(news.getDetail());
			
			// R.id.imageUrl gets this row's avatar URL and R.id.header gets 1 before the view is
			// handed to IMAGE_CACHE.get together with the shared URL list.
			holder.iv_avatar.setTag(R.id.imageUrl, news.getAvatar_small());
			holder.iv_avatar.setTag(R.id.header, 1);
			GlobalUtils.IMAGE_CACHE.get(news.getAvatar_small(), GlobalUtils.imageUrlList,
					holder.iv_avatar);
			
			// 判断news中是否有图片
			if(news.getPic_small() != null) {
				// Both branches set visibility because a recycled row may have been shown or
				// hidden for an earlier News.
				holder.iv_blog.setVisibility(View.VISIBLE);
				holder.iv_blog.setTag(R.id.imageUrl, news.getPic_small());
				GlobalUtils.IMAGE_CACHE.get(news.getPic_small(), holder.iv_blog);
			} else {
				holder.iv_blog.setVisibility(View.GONE);
			}
			
			// Listeners are rebuilt on every getView so they capture this row's news; a recycled
			// row would otherwise open the user or blog of the item it showed before.
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					// 跳转到作者页面
					Intent intent = new Intent(Tab4Activity.this, UserActivity.class);
					intent.putExtra("userName", news.getName());
					startActivityForResult(intent, 2);
				}
			};
			holder.tv_name.setOnClickListener(clickListener);
			holder.iv_avatar.setOnClickListener(clickListener);
			
			// 点击跳转到相关图片的主图
			holder.iv_blog.setOnClickListener(new View.OnClickListener() {
				// Opens the blog with this row's blog_id under request code 2.
				public void onClick(View v) {
					Intent intent = new Intent(Tab4Activity.this, BlogActivity.class);
					intent.putExtra("blog_id", news.getBlog_id());
					startActivityForResult(intent, 2);
				}
			});
			
			return convertView;
		}

		/**
		 * Holds a row's views so they are looked up only once per inflated row.
		 */
		class ViewHolder {
			ImageView iv_avatar;
			TextView tv_name;
			TextView tv_message;
			TextView tv_detail;
			ImageView iv_blog;
		}
	}

}
