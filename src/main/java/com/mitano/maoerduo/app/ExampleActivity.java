/*
 * Main tab screen: prepare builds five TabItem entries, each with a title, two drawables and an
 * Intent for its tab activity, and the TabHostActivity hooks below read that list to size, label
 * and launch each tab. On creation it selects the first tab and starts one background request
 * asking the server whether there is news. The answer comes back to the main thread through
 * handler, which either marks the fourth tab or sends the user to log in.
 */
package com.mitano.maoerduo.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExampleActivity extends TabHostActivity
{
	private LayoutInflater mLayoutInflater;
	private HttpManager httpManager = new HttpManager();
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views. what 0 swaps the fourth tab's icon (index 3) to its notification image, and what 4
	 * asks for a new login.
	 */
	Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				imageButtons.get(3).setImageResource(R.drawable.button_tab_news_notification_up);
				break;
				
			case 4:
				Toast.makeText(ExampleActivity.this, "请重新登录",Toast.LENGTH_SHORT).show();
				startActivity(new Intent(ExampleActivity.this, LoginActivity.class));
				break;
			}
		};
	};
	
	@Override
	protected void prepare() 
	{
		TabItem home	= new TabItem("首页", R.drawable.button_tab_home_up, R.drawable.button_tab_home_down, new Intent(this, Tab1Activity.class));
		TabItem square = new TabItem("发现", R.drawable.button_tab_explore_up, R.drawable.button_tab_explore_down, new Intent(this, Tab2Activity.class));
		TabItem send	= new TabItem("拍摄", R.drawable.button_tab_camera,R.drawable.button_tab_camera, new Intent(this, Tab3Activity.class));
		TabItem message = new TabItem("动态", R.drawable.button_tab_news_up, R.drawable.button_tab_news_down, new Intent(this, Tab4Activity.class));
		TabItem me	  = new TabItem("我",	R.drawable.button_tab_me_up, R.drawable.button_tab_me_down, new Intent(this, Tab5Activity.class));
		
		// mItems is replaced on each call, and every getTabItem method below indexes into it, so
		// they only work after prepare has run. The order of adds is the tab position.
		mItems = new ArrayList<TabItem>();
		mItems.add(home);
		mItems.add(square);
		mItems.add(send);
		mItems.add(message);
		mItems.add(me);
		mLayoutInflater = getLayoutInflater();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(ExampleActivity.this);
		
		// Selects position 0, the first item added in prepare.
		setCurrentTab(0);
		
		checkNewsNew();
	}

	
	//检查最新动态
	private void checkNewsNew()
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
		
				String result = httpManager.httpGetData(MaoerduoConstants.UrlNewNews, nameValuePairs);
				// A null result ends the thread without sending any message.
				if (result != null)
				{
					try {
						JSONObject jsonObj = new JSONObject(result);
						// err_no "1006" is handled as a lost session. getString throws
						// JSONException when err_no or notice is absent; that is caught below, so
						// no message is sent.
						if (jsonObj.getString("err_no").equalsIgnoreCase("1006")) 
						{
							handler.sendEmptyMessage(4);
						}
						else
						{
							if (jsonObj.getString("notice").equalsIgnoreCase("1"))
							{
								handler.sendEmptyMessage(0);
							}
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	
	
	/**
	 * 用来填充要显示的内容的TabItem布局,填充文字、背景和图标
	 * @param textView
	 * @param position
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	protected void setTabItemTextView(TextView textView,int position) 
	{
		textView.setPadding(3,3,3,3);
		textView.setText(mItems.get(position).getTitle());
		textView.setTextColor(android.R.color.transparent);
		textView.setBackgroundResource(mItems.get(position).getBg());
			
		//设置drawableTop
		textView.setCompoundDrawablesWithIntrinsicBounds(0, mItems.get(position).getIcon(), 0, 0);
	}
	
	
	/**
	 * 用来填充要显示的内容的TabItem布局
	 * @param position
	 */
	@Override
	protected void setTabItemImageButton(ImageView imageButton, int position) 
	{
		if (position != 2)
		{
			// Each tab is a fifth of the screen wide, and its height keeps a 128:98
			// width-to-height ratio, while the tab at position 2 is square. Example: screenWidth
			// 1080 gives a width of 216, and 216 / 128 * 98 = 165.375, cast to a height of 165.
			imageButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalUtils.screenWidth/5, (int)(GlobalUtils.screenWidth/5/128.0f*98)));
		}
		else
		{
			imageButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalUtils.screenWidth/5, (int)(GlobalUtils.screenWidth/5/128.0f*128)));
		}
		
		// Both candidate sizes are logged for every tab, whichever one was applied.
		Log.i("info imageview", String.valueOf(GlobalUtils.screenWidth/5)+":"+(int)(GlobalUtils.screenWidth/5/128.0f*98));
		Log.i("info imageview", String.valueOf(GlobalUtils.screenWidth/5)+":"+(int)(GlobalUtils.screenWidth/5/128.0f*128));
		imageButton.setImageResource(mItems.get(position).getIcon());
	}

	/**
	 * 用来表示你选择的Tab标签,你要赋予一个唯一标识值
	 * @return
	 */
	@Override
	protected String getTabItemId(int position) 
	{
		// The title doubles as the tab id, so two tabs with the same title could not be told
		// apart.
		return mItems.get(position).getTitle();
	}

	/**
	 * 表示当前你按下的标签对应哪个Activity
	 * @return
	 */
	@Override
	protected Intent getTabItemIntent(int position) 
	{
		return mItems.get(position).getIntent();
	}
	
	/**
	 * 用来表示Tab标签的个数
	 * @return
	 */
	@Override
	protected int getTabItemCount() 
	{
		// The count follows mItems, five after prepare.
		return mItems.size();
	}

}
