/*
 * Shows the users who follow the uid passed in the "uid" extra. onCreate starts a thread that
 * fetches the list from the server, parses each entry into a User and hands the batch to the
 * main-thread handler, which appends it to datas and refreshes FansAdapter. Each row shows an
 * avatar, a badge and a name. Tapping the name or avatar opens UserActivity, and the follow button
 * posts a follow or unfollow request, flipping the row's state when the server answers err_no
 * "1000".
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
import android.widget.Button;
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

public class FansActivity extends Activity implements View.OnClickListener
{
	private ImageButton bt_left, bt_right;
	private ListView listView;
	private FansAdapter adapter;
	private LayoutInflater inflater;
	private HttpManager httpManager = new HttpManager();
	/**
	 * Backing list for FansAdapter; it is changed only on the main thread in handler, never by the
	 * worker thread.
	 */
	private ArrayList<User> datas = new ArrayList<User>();
	private String uid;
	Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				// msg.obj is the ArrayList<User> built by the worker thread. addAll appends, so a
				// second load would add rows rather than replace them.
				datas.addAll((ArrayList<User>) msg.obj);
				adapter.notifyDataSetChanged();
				break;
				
			case 4:
				// Sent when the server answers err_no "1006": the user is told to log in again and
				// LoginActivity is started on top of this screen.
				Toast.makeText(FansActivity.this, "请重新登录",Toast.LENGTH_SHORT).show();
				startActivity(new Intent(FansActivity.this, LoginActivity.class));
				break;
			}
		};
	};
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(FansActivity.this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fans);
		
        // permitAll drops the thread-policy checks for the main thread, where the follow button's
        // click handler makes its HTTP post.
        if (Build.VERSION.SDK_INT > 9) 
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        uid = getIntent().getStringExtra("uid");
        // Without a uid there is nothing to load, so the screen closes; the return keeps the rest
        // of onCreate, which reads uid, from running.
        if (uid == null)
        {
    		Toast.makeText(this, "没有相关信息", Toast.LENGTH_SHORT).show();
    		finish();
    		overridePendingTransition(0, R.anim.out_to_left);
    		return;
        }
		
		inflater = getLayoutInflater();
        
        TextView tv_center = (TextView)findViewById(R.id.example_center);
        // The first title is used when uid equals the logged-in UserManager.uid, ignoring case;
        // any other uid gets the second.
        if (uid.equalsIgnoreCase(UserManager.uid))
        {
            tv_center.setText("关注我的人");
        }
        else
        {
        	tv_center.setText("关注他的人");
        }
		
		bt_left = (ImageButton)findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right= (ImageButton)findViewById(R.id.bt_right);
		bt_right.setVisibility(ImageButton.INVISIBLE);
		
		// The adapter is attached while datas is still empty, and rows appear once the handler
		// receives the fetched list.
		adapter = new FansAdapter();
		listView = (ListView)findViewById(R.id.lv_list);
		listView.setAdapter(adapter);
		
		
		//从服务器获取数据
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				nameValuePairs.add(new BasicNameValuePair("uid", uid));
				
				String result = httpManager.httpGetData(MaoerduoConstants.UrlFans, nameValuePairs);
				if (result != null)
				{
					try 
					{
						JSONObject jsonObj = new JSONObject(result);
						String err_no = jsonObj.getString("err_no");
						
						// Only err_no "1000" counts as success; "1006" takes the re-login path and
						// every other code sends message 1.
						if (err_no.equalsIgnoreCase("1006")) 
						{
							handler.sendEmptyMessage(4);
						}
						else if (!err_no.equalsIgnoreCase("1000"))
						{
							handler.sendEmptyMessage(1);
						} 
						else 
						{
							if (!jsonObj.isNull("list"))
							{
								JSONArray list = jsonObj.getJSONArray("list");
								// Filled here and added to datas on the main thread.
								ArrayList<User> users = new ArrayList<User>();
								if (list.length() > 0)
								{
									for (int i=0; i<list.length(); i++)
									{
										JSONObject obj = (JSONObject) list.get(i);
										User user = new User();
										if (!obj.isNull("uid")) 
										{
											user.setUid(Integer.parseInt(obj.getString("uid")));
										}
										if (!obj.isNull("name")) 
										{
											user.setName(obj.getString("name"));
										}

										if (!obj.isNull("avatar_small"))
										{
											user.setAvatar_small(obj.getString("avatar_small"));
											// Each avatar URL is also added to the shared
											// GlobalUtils.imageUrlList, the same list getView
											// passes to IMAGE_CACHE.get.
											GlobalUtils.imageUrlList.add(user.getAvatar_small());
										}
										if (!obj.isNull("followed"))
										{
											user.setFollow(obj.getInt("followed"));
										}
										// Unlike the other fields, "v" is read without an isNull
										// check. If it is missing, getString throws JSONException,
										// the catch below sends message 1, and none of the users
										// in this response are shown.
										user.setIs_v(Integer.parseInt(obj.getString("v")));
										users.add(user);
									}
								}
								
								// An empty "list" array still sends message 0 with an empty batch,
								// so the adapter refreshes with no rows added.
								handler.obtainMessage(0, users).sendToTarget();
							}
							else 
							{
								handler.sendEmptyMessage(1);
							}
						}
					} 
					catch (JSONException e) 
					{
						// Any JSON error drops the whole batch, including users parsed before the
						// failing entry.
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				}
				else
				{
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.bt_left:
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
			
		default:
			break;
		}
	}
	

	class FansAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return datas.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			// Rows are recycled: the first time, a row is inflated and its child views are cached
			// in a ViewHolder tag, and later binds reuse that holder.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.fans_item, null);
				convertView.setTag(holder);
				
				holder.iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
				holder.iv_v = (ImageView) convertView.findViewById(R.id.iv_v);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.bt_follow = (Button)convertView.findViewById(R.id.bt_follow);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final User user = datas.get(position);
			// Both tags are set again on every bind, so a recycled avatar view carries this row's
			// URL when IMAGE_CACHE.get receives it.
			holder.iv_avatar.setTag(R.id.imageUrl, user.getAvatar_small());
			holder.iv_avatar.setTag(R.id.header, 1);
			//显示图片
			GlobalUtils.IMAGE_CACHE.get(user.getAvatar_small(), GlobalUtils.imageUrlList, holder.iv_avatar);
			
			if (user.getIs_v() == 1) 
			{
				holder.iv_v.setVisibility(ImageView.VISIBLE);
			}
			else
			{
				holder.iv_v.setVisibility(ImageView.INVISIBLE);
			}
			
			// Listeners are recreated on every bind so that, in a recycled row, they capture this
			// row's user and not the one shown there before.
			View.OnClickListener clickListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent intent =new Intent(FansActivity.this, UserActivity.class);
					intent.putExtra("userName", user.getName());
					// Request code 2 is not read anywhere in this class.
					FansActivity.this.startActivityForResult(intent, 2);
				}
			};
			holder.tv_name.setOnClickListener(clickListener);
			holder.iv_avatar.setOnClickListener(clickListener);
			
			// A final copy of holder lets the anonymous listener below reach this row's button.
			final ViewHolder holder1 = holder;
			if (user.getFollow() == 1)
			{
				holder.bt_follow.setBackgroundResource(R.drawable.bt_cancle_follow);
			}
			else
			{
				holder.bt_follow.setBackgroundResource(R.drawable.bt_follow);
			}
			holder.bt_follow.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The request is sent from the click handler itself, on the main thread.
					// user.getFollow() chooses the endpoint: 1 posts to UrlDelFollow, and any
					// other value posts to UrlAddFollow.
					String result = null;
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			        nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
			        nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(user.getUid())));
					//取消关注
					if (user.getFollow() == 1)
					{
						//发送请求
						result = httpManager.httpPostData(MaoerduoConstants.UrlDelFollow, nameValuePairs);
						if (result != null) 
						{
							try 
							{
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getString("err_no").equalsIgnoreCase("1000"))
								{
									// The local state and button image change only after err_no
									// "1000". A null result or any other code leaves the row as it
									// was, so a second tap sends the same request again.
									user.setFollow(0);
									holder1.bt_follow.setBackgroundResource(R.drawable.bt_follow);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					else //关注
					{
						//发送请求
						result = httpManager.httpPostData(MaoerduoConstants.UrlAddFollow, nameValuePairs);
						if (result != null) 
						{
							try 
							{
								JSONObject jsonObject = new JSONObject(result);
								if (jsonObject.getString("err_no").equalsIgnoreCase("1000"))
								{
									user.setFollow(1);
									holder1.bt_follow.setBackgroundResource(R.drawable.bt_cancle_follow);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			holder.tv_name.setText(user.getName());
			
			return convertView;
		}
		
		class ViewHolder
		{
			ImageView iv_avatar, iv_v;
			Button bt_follow;
			TextView tv_name;
		}
	}

}
