/*
 * Shows a grid of photo frames and hands the one the user taps back to the activity that started
 * this screen. onCreate builds the grid first and then calls loadData. loadData adds three
 * built-in drawables to the shared list right away, then fetches more frames from the server on a
 * worker thread. Those frames reach the list only through the handler, which adds them on the main
 * thread. The adapter draws from that same list, and the item click reads it again to build a
 * result Intent with code 3 that carries either a drawable ID or an image URL.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.entity.Frame;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameActivity extends Activity implements View.OnClickListener{
	private ImageButton bt_left;
	private ImageButton bt_right;
	private GridView gridview;
	
	// 0: list loaded, 1: load failed, 4: session expired
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// This runs on the main thread, because the Handler is created while the activity is
			// built there. Message 0 carries a List<Frame> in obj; the other codes carry nothing.
			switch (msg.what) {
			case 0:
				// Server frames go after the built-in ones already in the list, so positions 0 to
				// 2 stay the native frames.
				list.addAll((List<Frame>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				Toast.makeText(FrameActivity.this, "加载相框信息失败", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(FrameActivity.this, "请重新登录", Toast.LENGTH_SHORT).show();
				// The login screen opens without finishing this one, so going back from login
				// returns here.
				startActivity(new Intent(FrameActivity.this, LoginActivity.class));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * initGridView replaces this instance before any use, so only the adapter set on the grid
	 * there is ever notified.
	 */
	private FrameGridViewAdapter adapter = new FrameGridViewAdapter();
	/**
	 * The adapter, the item click listener and the handler all share this list, and each of them
	 * touches it only on the main thread.
	 */
	private List<Frame> list = new ArrayList<Frame>();
	
	private HttpManager httpManager = new HttpManager();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityStack.getInstance().addActivity(this);
		
		this.setContentView(R.layout.activity_frame);
		
		TextView textView = (TextView)findViewById(R.id.example_center);
		textView.setText("相框");
		
		// This only warns the user. The load below still runs, and its failure is reported through
		// message 1.
		if (!GlobalUtils.isNetworkConnected(this)) {
			Toast.makeText(getApplicationContext(), "网络连接错误", Toast.LENGTH_SHORT)
					.show();
		}
		
		bt_left = (ImageButton)this.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		
		bt_right = (ImageButton)this.findViewById(R.id.bt_right);
		// INVISIBLE hides the button but keeps its space in the layout.
		bt_right.setVisibility(View.INVISIBLE);
		
		gridview = (GridView)findViewById(R.id.gridview);
		
		// This must run before loadData, which notifies the adapter that initGridView installs.
		initGridView();
		
		loadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_left:
			this.finish();
			// No enter animation plays, and this screen slides out to the left.
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}
	
	private void loadData(){
		
		// built-in frames first, then the ones from the server
		if(list.size() == 0){
			for(int i = 1; i<= 3; i++){
				Frame frame = new Frame();
				frame.setNative(true);
				
				// getIdentifier returns 0 when no drawable has that name, and the frame then keeps
				// ID 0.
				int drawable = getResources().getIdentifier("frame" + i, "drawable", getPackageName());
				frame.setDrawableID(drawable);
				
				list.add(frame);
				adapter.notifyDataSetChanged();
			}
		}
		
		new Thread(new Runnable(){

			@Override
			public void run() {

				// This runs off the main thread, so the list is never touched here and results
				// leave only through the handler.
				String response = httpManager.httpGetData(MaoerduoConstants.UrlFrameList, null);
				if (response != null) {
					try{
						JSONObject jsonObj = new JSONObject(response);
						String returnCode = jsonObj.getString("err_no");
						// Code 1005 and a null response both end in message 1, and 1006 ends in
						// message 4. Any other code is read as success.
						if (returnCode.equalsIgnoreCase("1005")) {
							handler.sendEmptyMessage(1);
						}
						else if (returnCode.equalsIgnoreCase("1006")) {
							handler.sendEmptyMessage(4);
						}
						else {
							// If the list key is absent or null, no message is sent and only the
							// built-in frames are shown.
							if(!jsonObj.isNull("list")){
								JSONArray jsonArr = jsonObj.getJSONArray("list");
								List<Frame> frames = new ArrayList<Frame>();
								for(int i = 0; i < jsonArr.length(); i++){
									JSONObject frameObj = jsonArr.getJSONObject(i);
									
									Frame frame = new Frame();
									frame.setNative(false);
									// A missing id, name or url throws JSONException and ends the
									// loop with message 1, and no server frame is added.
									frame.setId(frameObj.getInt("id"));
									frame.setName(frameObj.getString("name"));
									frame.setUrl(frameObj.getString("url"));
									
									frames.add(frame);
								}
								// The frames are added on the main thread, and the adapter is
								// notified once, after every server frame has been added.
								handler.obtainMessage(0, frames).sendToTarget();
							}
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						// This is also reached when the body is not JSON or has no err_no.
						handler.sendEmptyMessage(1);
					}
				}
				else {
					handler.sendEmptyMessage(1);
				}
				
			}}).start();
		
	}
	
	private void initGridView() {
		adapter = new FrameGridViewAdapter();
		gridview.setAdapter(adapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("hasFrame", true);
				// The position maps straight into list, because getCount returns the list's size.
				if(list.get(position).isNative()){
					intent.putExtra("native", true);
					// The drawable extra is an int resource ID for built-in frames but a String
					// URL for server frames, so the receiver must read it according to the native
					// flag.
					intent.putExtra("drawable", list.get(position).getDrawableID());
				}
				else{
					intent.putExtra("native", false);
					intent.putExtra("drawable", list.get(position).getUrl());
				}
				
				// The caller receives result code 3 together with hasFrame, and finish then
				// returns to it.
				setResult(3, intent);
				Log.i("info", "intent:" + intent.toString());
				
				finish();
			}
			
		});
		
	}
	
	class FrameGridViewAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A view is inflated only when no recycled view is passed in; otherwise the holder
			// tagged on the recycled view is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(FrameActivity.this).inflate(R.layout.gridview_item, parent, false);
				holder = new ViewHolder();
				// The item layout's iv_blog and tv_blog views serve as the frame image and its
				// label.
				holder.iv_frame = (ImageView) convertView.findViewById(R.id.iv_blog);
				holder.tv_frame = (TextView) convertView.findViewById(R.id.tv_blog);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each image is sized as a square a third of the screen width less 3 pixels. For a
			// 1080-pixel-wide screen that is 1080 / 3 - 3 = 357, and integer division drops any
			// remainder.
			RelativeLayout.LayoutParams iv_params = new RelativeLayout.LayoutParams(
					GlobalUtils.screenWidth/3 - 3, GlobalUtils.screenWidth/3 - 3);
			holder.iv_frame.setLayoutParams(iv_params);
			
			if(list.get(position).isNative()){
				holder.iv_frame.setImageResource(list.get(position).getDrawableID());
			}
			else{
				// The URL is stored as the view's imageUrl tag before the cache call. It is set on
				// every bind, so a recycled view carries its new item's URL.
				holder.iv_frame.setTag(R.id.imageUrl, list.get(position).getUrl());
				GlobalUtils.IMAGE_CACHE.get(list.get(position).getUrl(), holder.iv_frame);
			}
			
			// Frames have no caption, so the label is hidden and cleared on every bind, recycled
			// views included.
			holder.tv_frame.setVisibility(View.INVISIBLE);
			holder.tv_frame.setText("");
			
			return convertView;
		}
		
		class ViewHolder {
			public ImageView iv_frame;
			public TextView tv_frame;
		}
		
	}
}
