/*
 * Lets the user edit their display name and a profile introduction of up to 140 characters, then
 * saves both to the server. onCreate fills the fields from the incoming "intro" extra and from
 * UserManager.name. A text watcher keeps the intro field, its counter and the intro field of this
 * class in step. Save checks the name length and posts the form on a worker thread. The handler
 * then turns the server's reply into a toast, a jump to login, or a finish with result code 10
 * that carries the new intro.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class IntroductionActivity extends Activity implements View.OnClickListener{
	private ImageButton bt_left;
	private ImageButton bt_right;
	private TextView tv_count;
	/**
	 * This mirrors the intro field's text. The text watcher keeps it current, and it is sent back
	 * in the result Intent.
	 */
	private String intro;
	private EditText et_intro;
	private EditText et_name;
	private Button bt_save;
	
	// 0: saved, 1: save failed, 4: session expired
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// This runs on the main thread, and the worker thread only ever sends the codes 0, 1
			// or 4.
			switch(msg.what){
			case 0:
				Toast.makeText(IntroductionActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				// Both the shared name field and changeName receive the edited name before the
				// screen closes.
				UserManager.name = et_name.getText().toString();
				
				Intent intent = new Intent();
				// intro already holds the field's current text, because the watcher updates it on
				// every edit.
				intent.putExtra("intro", intro);
				UserManager.changeName(et_name.getText().toString());
				setResult(10, intent);
				
				finish();
				overridePendingTransition(0, R.anim.out_to_left);
				break;
			case 1:
				Toast.makeText(IntroductionActivity.this, "修改失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(IntroductionActivity.this, "请重新登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(IntroductionActivity.this, LoginActivity.class));
				break;
			default:
				break;
			}
		}
	};
	
	private HttpManager httpManager = new HttpManager();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActivityStack.getInstance().addActivity(this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.activity_signiture);
		
		intro = this.getIntent().getStringExtra("intro");
		// A missing extra becomes an empty intro, so the counter starts at 0/140.
		if(intro == null){
			intro = "";
		}
		
		TextView textView = (TextView)findViewById(R.id.example_center);
		textView.setText("编辑个人简介");
		
		bt_left = (ImageButton)this.findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		
		bt_right = (ImageButton)this.findViewById(R.id.bt_right);
		bt_right.setVisibility(View.GONE);
		
		et_name = (EditText)findViewById(R.id.et_name);
		et_name.setText(UserManager.name);
		
		tv_count = (TextView)findViewById(R.id.tv_count);
		tv_count.setText(intro.length() + "/140");
		
		et_intro = (EditText)findViewById(R.id.et_intro);
		et_intro.setText(intro);
		// The watcher is added after setText above, so filling the field at start does not trigger
		// it.
		et_intro.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			private boolean isEdit = true;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				intro = s.toString();
				tv_count.setText(intro.length() + "/140");
				selectionStart = et_intro.getSelectionStart();
				selectionEnd = et_intro.getSelectionEnd();
				// keep the intro within 140 characters
				if (s.length() > 140) {
					// This deletes from one character before the cursor up to the selection end.
					// Typing a 141st character at the end gives selectionStart 141, so delete(140,
					// 141) removes just that character.
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					// setText fires this watcher again. At 140 characters it only refreshes intro
					// and the counter, which had briefly shown 141/140.
					et_intro.setText(s);
					et_intro.setSelection(tempSelection);
				}
			}
		});
		
		bt_save = (Button)findViewById(R.id.bt_save);
		bt_save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// The name must be 1 to 30 characters long; otherwise nothing is sent.
				if(et_name.getText().toString().length() == 0 || et_name.getText().toString().length() > 30){
					Toast.makeText(IntroductionActivity.this, "名字不能为空也不能过长", Toast.LENGTH_SHORT).show();
				}
				else{
					new Thread(new Runnable(){

						@Override
						public void run() {
							// The form holds the session value s, the name and the intro text, and
							// both fields are read at the moment this thread runs.
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
							nameValuePairs.add(new BasicNameValuePair("name", et_name.getText().toString()));
							nameValuePairs.add(new BasicNameValuePair("intro", et_intro.getText().toString()));
							
							String response = httpManager.httpPostData(MaoerduoConstants.UrlChangeInfo, nameValuePairs);
							if (response != null) {
								try{
									JSONObject jsonObj = new JSONObject(response);
									// Only 1000 counts as success, and 1006 means the session has
									// expired. Any other code, a parse error or a null response
									// becomes message 1.
									String returnCode = jsonObj.getString("err_no");
									if (returnCode.equalsIgnoreCase("1006")) {
										handler.sendEmptyMessage(4);
									}
									else if (!returnCode.equalsIgnoreCase("1000")) {
										handler.sendEmptyMessage(1);
									}
									else {
										handler.sendEmptyMessage(0);
									}
								}
								catch (Exception e) {
									handler.sendEmptyMessage(1);
								}
							}
							else {
								handler.sendEmptyMessage(1);
							}
						
					
					
				
					}
		
				}).start();
					
				
				
				}
			}});
		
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

}
