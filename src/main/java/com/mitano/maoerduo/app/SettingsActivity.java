/*
 * Builds a settings screen as one flat list of strings in which each group header is followed by
 * its items, and routes taps by list position. onCreate calls initData once to fill the lists
 * before the adapter is attached. The adapter then uses groupkey to disable headers and give them
 * their own layout, and uses the fixed positions 9 and 10 to show switch rows. onItemClick and
 * getView both hard-code positions, so the order of entries in initData has to stay as it is. The
 * two switches read and write flags held in UserManager, and the push switch also starts or stops
 * the push service.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.FileUtils;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;
import com.mitano.maoerduo.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity {
	private MyAdapter adapter;
	private ImageButton bt_left, bt_right;
	private ListView lv_list;
	/**
	 * Flattened rows shown by the adapter, with each header followed by its items; it stays null
	 * until initData runs, so the adapter must not be attached before that.
	 */
	private List<String> list = null;
	/**
	 * Header texts; any row whose text equals one of these is treated as a header, so an item that
	 * shared a header's text would also become a header row.
	 */
	private List<String> groupkey = new ArrayList<String>();
	private List<String> codeList = new ArrayList<String>();
	private List<String> recommendList = new ArrayList<String>();
	private List<String> helpList = new ArrayList<String>();
	private List<String> preferList = new ArrayList<String>();
	private List<String> userList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityStack.getInstance().addActivity(SettingsActivity.this);
		// Must come before setContentView, since Android refuses window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings);

		((TextView) findViewById(R.id.example_center)).setText("设置");
		bt_left = (ImageButton) findViewById(R.id.bt_left);
		bt_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing and then passing 0 as the enter animation and out_to_left as the exit
				// animation makes only this screen animate away.
				SettingsActivity.this.finish();
				overridePendingTransition(0,
						R.anim.out_to_left);
			}
		});

		bt_right = (ImageButton) findViewById(R.id.bt_right);
		bt_right.setVisibility(View.GONE);

		lv_list = (ListView) findViewById(R.id.lv_list);

		initData();

		adapter = new MyAdapter();
		lv_list.setAdapter(adapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Positions follow initData: 0 header, 1-2 code items, 3 header, 4, 5 header, 6-7,
				// 8 header, 9-10 switches, 11 header, 12-13. Headers never reach here because
				// isEnabled rejects them, and the switch rows 9 and 10 fall to default because
				// their buttons handle taps.
				switch(position)
				{
				//二维码扫描
				case 1:
					startActivity(new Intent(SettingsActivity.this,CaptureActivity.class));
					break;
					//我的二维码
				case 2:
					startActivity(new Intent(SettingsActivity.this,CodeActivity.class));
					break;
					//微博好友推荐
				case 4:
					Intent intent=new Intent(SettingsActivity.this,FollowActivity.class);
					intent.putExtra("tag", "weibo");
					intent.putExtra("uid", UserManager.uid);
					startActivity(intent);
					break;
					//申请加v认证
				case 6:
					Intent intent2=new Intent(SettingsActivity.this,AboutActivity.class);
					intent2.putExtra("tag", "v");
					startActivity(intent2);
					break;
					//联系我们
				case 7:
					Intent intent3=new Intent(SettingsActivity.this,AboutActivity.class);
					intent3.putExtra("tag", "contact");
					startActivity(intent3);
					break;
					//清除缓存
				case 12:
					// Deletes what lies under MaoerduoConstants.DEFAULT_CACHE_FOLDER through
					// FileUtils, then confirms with a toast.
					FileUtils.delAllFile(MaoerduoConstants.DEFAULT_CACHE_FOLDER);
					Toast.makeText(SettingsActivity.this, "已成功清除缓存", Toast.LENGTH_SHORT).show();
					break;
					//注销
				case 13:
					// This activity is not finished here, so it stays beneath the login screen.
					UserManager.logOut();
					startActivity(new Intent(SettingsActivity.this,LoginActivity.class));
					break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Appends to the field lists without clearing them, so a second call would duplicate every
	 * header and item; the result is the 14-entry list whose indices onItemClick and getView rely
	 * on.
	 */
	public void initData() {
		list = new ArrayList<String>();
		groupkey.add("二维码");
		groupkey.add("好友推荐");
		groupkey.add("支持");
		groupkey.add("偏好");
		groupkey.add("用户");
		codeList.add("扫描二维码");
		codeList.add("我的二维码");
		recommendList.add("微博好友推荐");
		helpList.add("申请加v认证");
		helpList.add("联系我们");
		preferList.add("广播");
		preferList.add("保存原始照片");
		userList.add("清除历史记录");
		userList.add("注销");

		list.add("二维码");
		list.addAll(codeList);
		list.add("好友推荐");
		list.addAll(recommendList);
		list.add("支持");
		list.addAll(helpList);
		list.add("偏好");
		list.addAll(preferList);
		list.add("用户");
		list.addAll(userList);
	}

	/**
	 * Serves list from the enclosing activity; the item id is simply the position.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 设置类别的key不可点击
		@Override
		public boolean isEnabled(int position) {
			// Example: position 3 holds 好友推荐, which is in groupkey, so the row is disabled;
			// position 4 holds 微博好友推荐 and falls through to the default, which is enabled.
			if (groupkey.contains(getItem(position))) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = null;

			// A new view is inflated on each call and convertView is not used, so every row gets
			// the layout that matches its position: the tag layout for headers, the switch layout
			// for 9 and 10, and the plain item layout otherwise.
			if (groupkey.contains(getItem(position))) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.settings_item_tag, null);
			} else if (position == 9 || position == 10) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.settings_switch_item, null);
			} else {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.settings_item, null);
			}

			// Every layout inflated above must contain tv_title, since the text is set without a
			// null check.
			TextView text = (TextView) view.findViewById(R.id.tv_title);
			text.setText((String) getItem(position));

			ImageView iv_right = (ImageView) view.findViewById(R.id.iv_right);
			switch (position) {
			
			case 12:
			case 13:
				// INVISIBLE rather than GONE keeps the arrow's space, so these rows keep the same
				// width as the others.
				iv_right.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
			
			ImageButton bt_switch;
			// The image shows UserManager.pushSupported at bind time; the click handler flips the
			// flag, stops or starts the push service to match, and then swaps the image, so icon,
			// flag and service change together.
			if(position==9)
			{
				bt_switch=(ImageButton) view.findViewById(R.id.bt_switch);
				if(UserManager.pushSupported)
				{
					bt_switch.setImageResource(R.drawable.button_switch_open);
				}
				else {
					bt_switch.setImageResource(R.drawable.button_switch_close);
				}
				
				// bt_switch is a local that is reassigned for row 10, so the listener captures
				// this final copy.
				final ImageButton button=bt_switch;
				bt_switch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(UserManager.pushSupported)
						{
							UserManager.setPushSupported(false);
							PushManager.stopWork(getApplicationContext());
							button.setImageResource(R.drawable.button_switch_close);
						}
						else 
						{
							UserManager.setPushSupported(true);
							// The key passed on is the value Utils.getMetaValue returns for the
							// name api_key.
							PushManager.startWork(getApplicationContext(),
									0 /* login type */,
									Utils.getMetaValue(getApplicationContext(), "api_key"));
							button.setImageResource(R.drawable.button_switch_open);
						}
						
					}
				});
			}
			
			if(position==10)
			{
				// Works like the push switch but only flips UserManager.savepicSupported; no
				// service is involved.
				bt_switch=(ImageButton) view.findViewById(R.id.bt_switch);
				if(UserManager.savepicSupported)
				{
					bt_switch.setImageResource(R.drawable.button_switch_open);
				}
				else {
					bt_switch.setImageResource(R.drawable.button_switch_close);
				}
				
				final ImageButton button=bt_switch;
				bt_switch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(UserManager.savepicSupported)
						{
							UserManager.setSavepicSupported(false);
							button.setImageResource(R.drawable.button_switch_close);
						}
						else 
						{
							UserManager.setSavepicSupported(true);
							button.setImageResource(R.drawable.button_switch_open);
						}
						
					}
				});
			}

			return view;
		}

	}


}
