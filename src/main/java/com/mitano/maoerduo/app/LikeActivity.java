/*
 * Lists the users who liked one blog post, given by the "blog_id" extra, and opens a user's page
 * when their name or avatar is tapped. onCreate starts loadData, which fetches the list on a
 * worker thread using the session value and the post ID. Each entry becomes a User, and the new
 * list is passed to the handler. The handler replaces datas on the main thread and notifies the
 * adapter. The adapter draws each row from datas and loads avatars through the shared image cache.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.entity.User;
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

public class LikeActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Only the handler changes this list, on the main thread, and the adapter reads it.
	 */
	private ArrayList<User> datas = new ArrayList<User>();
	private ListView listView;
	private LayoutInflater inflater;
	private LikeAdapter adapter;
	private ImageButton bt_left;
	private ImageButton bt_right;
	private int blog_id;
	
	// 0: list loaded, 4: session expired
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Message 1, which the loader sends on errors, falls to default and changes nothing on
			// screen.
			switch (msg.what) {
			case 0:
				// The list is cleared before adding, so each load replaces the rows instead of
				// appending to them.
				datas.clear();
				datas.addAll((ArrayList<User>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case 4:
				Toast.makeText(LikeActivity.this, "请重新登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(LikeActivity.this, LoginActivity.class));
				break;
			default:
				break;
			}
		}
	};
	
	private HttpManager httpManager = new HttpManager();
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        this.setContentView(R.layout.activity_like);
        
        // On API levels above 9, this permits everything under the main thread's StrictMode
        // policy, so disk or network work there is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        // This defaults to 0 when the starting Intent has no blog_id extra.
        blog_id = this.getIntent().getIntExtra("blog_id", 0);
        
        // loadData runs before the adapter is created below. That order works because the handler
        // runs on this main thread and can only handle the result after onCreate returns.
        loadData();
        
        inflater = getLayoutInflater();
        TextView textView = (TextView)findViewById(R.id.example_center);
		textView.setText("点赞");
		
		bt_left = (ImageButton)this.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		
		bt_right = (ImageButton)this.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.INVISIBLE);
		
		adapter = new LikeAdapter();
        listView = (ListView) findViewById(R.id.lv_list);
        listView.setAdapter(adapter);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    
    private void loadData() {
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				nameValuePairs.add(new BasicNameValuePair("blog_id", blog_id + ""));
				
				// The request carries the session value s and the post ID.
				String response = httpManager.httpGetData(MaoerduoConstants.UrlLikeUserList, nameValuePairs);
				try {
					if (response != null) {
						JSONObject jsonObj = new JSONObject(response);
						String returnCode = jsonObj.getString("err_no");
						// Code 1006 means the session has expired, and any code other than 1000,
						// or a null list, sends message 1. A null response sends nothing.
						if (returnCode.equalsIgnoreCase("1006")) {
							handler.sendEmptyMessage(4);
						}
						else if (!returnCode.equalsIgnoreCase("1000")) {
							handler.sendEmptyMessage(1);
						}
						else {
							if(jsonObj.isNull("list")){
								handler.sendEmptyMessage(1);
							}
							else{
								// Filled here and put in datas on the main thread.
								ArrayList<User> users = new ArrayList<User>();
								if (!jsonObj.isNull("list")) {
									JSONArray likes = jsonObj.getJSONArray("list");
									for (int j = 0; j < likes.length(); j ++) {
										JSONObject obj = (JSONObject) likes.get(j);
										
										User user = new User();
										// uid arrives as a string and is parsed to an int. Fields
										// that are absent stay unset on the User.
										if (!obj.isNull("uid")) {
											user.setUid(Integer.parseInt(obj.getString("uid")));
										}
										if (!obj.isNull("name")) {
											user.setName(obj.getString("name"));
										}
										if (!obj.isNull("intro")) {
											user.setIntro(obj.getString("intro"));
										}
										if (!obj.isNull("avatar_small")) {
											user.setAvatar_small(obj.getString("avatar_small"));
											// Every avatar URL is also added to the shared
											// GlobalUtils.imageUrlList, which the adapter passes
											// to the image cache.
											GlobalUtils.imageUrlList.add(user.getAvatar_small());
										}
										
										// Unlike the fields above, v is read without a null check.
										// An entry without it throws JSONException, which ends the
										// loop and sends message 1.
										user.setIs_v(Integer.parseInt(obj.getString("v")));
										users.add(user);
									}
								}
								// This is sent even when the list is empty, and the handler then
								// clears any rows shown.
								handler.obtainMessage(0, users).sendToTarget();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
				
			}}).start();		
			
	}

    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_left:
			// No enter animation plays, and this screen slides out to the left.
			this.finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}
    
    class LikeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.like_item, null);
				convertView.setTag(holder);
				holder.iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
				holder.iv_v = (ImageView)convertView.findViewById(R.id.iv_v);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.tv_intro = (TextView)convertView.findViewById(R.id.tv_intro);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final User user = datas.get(position);
			
			// The view's imageUrl tag is set to this row's avatar and its header tag to 1 before
			// the cache call. Both are set on every bind, so a recycled row carries the current
			// user's values.
			holder.iv_avatar.setTag(R.id.imageUrl, user.getAvatar_small());
			holder.iv_avatar.setTag(R.id.header, 1);
			
			GlobalUtils.IMAGE_CACHE.get(user.getAvatar_small(), GlobalUtils.imageUrlList, holder.iv_avatar);
			// Only is_v equal to 1 shows the badge. Any other value makes it invisible while it
			// keeps its space.
			if(user.getIs_v() == 1){
				holder.iv_v.setVisibility(View.VISIBLE);
			}
			else{
				holder.iv_v.setVisibility(View.INVISIBLE);
			}
			
			// A new listener is made on each bind and captures this row's user, so a recycled row
			// opens the page of the user it now shows.
			View.OnClickListener clickListener = new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LikeActivity.this, UserActivity.class);
					intent.putExtra("userName", user.getName());
					// The user's page is opened by name, with request code 2.
					startActivityForResult(intent, 2);
				}
				
			};
			
			holder.tv_name.setOnClickListener(clickListener);
			holder.iv_avatar.setOnClickListener(clickListener);
			
			holder.tv_name.setText(user.getName());
			holder.tv_intro.setText(user.getIntro());
			
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView iv_avatar;
			ImageView iv_v;
			TextView tv_name;
			TextView tv_intro;
		}
		
	}

}
