/*
 * Lists the people the signed-in user follows and returns the tapped one's name to the caller as
 * the "name" extra with RESULT_OK. It reuses the like-list layout, retitled and with its right
 * button hidden. A background thread fetches the list with the session values from UserManager and
 * parses it into User objects. It then posts them to the main thread through the handler, where
 * they join datas and the adapter redraws. The left button finishes without a result.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitano.maoerduo.ActivityStack;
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
import org.json.JSONObject;

/**
 * Picks one of the people I follow to mention; the name goes back as the extra "name".
 */
public class NotifyActivity extends Activity {
	/**
	 * Backs the adapter and changes only on the main thread, through the handler. The item click
	 * reads this same list, so positions match the rows drawn.
	 */
	private List<User> datas = new ArrayList<User>();
	private ArrayAdapter<User> adapter;
	private HttpManager httpManager = new HttpManager();

	/**
	 * Created during construction on the main thread, so everything posted to it runs there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_like);
		((TextView) findViewById(R.id.example_center)).setText("提醒谁看");
		findViewById(R.id.bt_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.bt_right).setVisibility(View.INVISIBLE);
		adapter = new ArrayAdapter<User>(this, R.layout.like_item, R.id.tv_name, datas) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				User user = getItem(position);
				((TextView) view.findViewById(R.id.tv_name)).setText(user.getName());
				ImageView iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
				// Rows are recycled, so the URL tag is reset on every bind, together with the
				// image request for that row.
				iv_avatar.setTag(R.id.imageUrl, user.getAvatar_small());
				GlobalUtils.IMAGE_CACHE.get(user.getAvatar_small(), iv_avatar);
				// An is_v of 1 shows the V badge; any other value hides it, and INVISIBLE keeps
				// its space.
				view.findViewById(R.id.iv_v).setVisibility(user.getIs_v() == 1 ? View.VISIBLE : View.INVISIBLE);
				return view;
			}
		};
		ListView listView = (ListView) findViewById(R.id.lv_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra("name", datas.get(position).getName()));
				finish();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
				nameValuePairs.add(new BasicNameValuePair("uid", UserManager.uid));
				String result = httpManager.httpGetData(MaoerduoConstants.UrlFollow, nameValuePairs);
				try {
					// A null reply makes the JSONObject constructor throw, and so does a missing
					// key or a non-numeric "v". All of these are caught below, and the list stays
					// empty.
					JSONArray list = new JSONObject(result).getJSONArray("list");
					final List<User> users = new ArrayList<User>();
					for (int i = 0; i < list.length(); i++) {
						JSONObject obj = list.getJSONObject(i);
						User user = new User();
						user.setName(obj.getString("name"));
						user.setAvatar_small(obj.getString("avatar_small"));
						user.setIs_v(Integer.parseInt(obj.getString("v")));
						users.add(user);
					}
					// Users are collected in a local list first and added in one post, since the
					// adapter's list may only change on the main thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							datas.addAll(users);
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
