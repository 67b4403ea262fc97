/*
 * Lets the user write a caption, capped at 140 characters, for a picture already held in
 * GlobalUtils.editingBitmap, with buttons that insert "#" tags or "@name" mentions picked in
 * NotifyActivity. On post it may save the bitmap to a file, puts the caption in GlobalUtils.title
 * and finishes with result code 10. If no bitmap is present the screen closes at once with a
 * toast.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.util.FileUtils;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.UserManager;

import java.io.IOException;

public class EditActivity extends Activity implements View.OnClickListener 
{
	private TextView tv_description;
	private ImageButton bt_left, bt_right;
	private ImageView iv_bitmap;
	private Button bt_topic, bt_notify;
	private Button bt_post;
	private EditText et_edit;
	private final static int SCALE = 5;
	private static final int NOTIFY_SOMEONE = 0;
	private String description;
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(EditActivity.this);
		// requestWindowFeature must come before setContentView, or Android throws when the feature
		// is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit);
		
		TextView tv_center = (TextView)findViewById(R.id.example_center);
		tv_center.setText("发布图片");
		
		bt_left = (ImageButton)findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		
		bt_right = (ImageButton)findViewById(R.id.bt_right);
		bt_right.setVisibility(Button.INVISIBLE);
		
		iv_bitmap = (ImageView)findViewById(R.id.iv_bitmap);

		bt_topic = (Button)findViewById(R.id.bt_topic);
		bt_topic.setOnClickListener(this);
		
		bt_notify = (Button)findViewById(R.id.bt_notify);
		bt_notify.setOnClickListener(this);  
		
		bt_post = (Button)findViewById(R.id.bt_post);
		bt_post.setOnClickListener(this);
		
		et_edit = (EditText)findViewById(R.id.et_edit);
		// Every change to the text passes through this watcher, including the "#" and "@name "
		// appends from the buttons and from NotifyActivity, so the 140 limit covers them too.
		et_edit.addTextChangedListener(new TextWatcher() {
			private boolean isEdit = true; 
			private int selectionStart;
			private int selectionEnd;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
               
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Example: with 140 characters and the cursor after them, typing one more gives
				// length 141 and cursor 141, so delete(140, 141) removes the new character and
				// leaves 140.
				if (s.length() > 140 ){
					//限制最多140字，删除光标前多出的字符
					selectionStart = et_edit.getSelectionStart();
					selectionEnd = et_edit.getSelectionEnd();
					s.delete(selectionStart-1, selectionEnd);
					// setText resets the cursor, so the position is saved first and put back
					// afterwards, one to the left for the deleted character.
					int tempSelection = selectionStart;
					// setText on the trimmed text fires this watcher again, but after a single
					// typed character the length is now 140, so the nested call does nothing.
					et_edit.setText(s);
					// Math.min keeps the restored cursor inside the shortened text.
					et_edit.setSelection(Math.min(tempSelection - 1, s.length()));
				}
			}
		});
		
		tv_description = (TextView)findViewById(R.id.tv_description);
		String description = "您可以给发布的内容添加标签，让感兴趣的人快速发现你的内容。\n\n标签示例：\n今天的cos路飞的新作品 #海贼王 #路飞\n\n 您还可以将您的内容@给您的好友告知他们 \n\n@示例 \n 今天看到一个人cos路飞好像呀！你们快来看看@娜美 @索隆";
		SpannableString styledText = new SpannableString(description);
		// The span bounds are character offsets into description, so any edit to that text means
		// recomputing them, or the colour lands on the wrong characters.
		styledText.setSpan(new ForegroundColorSpan(0xffe64c65), 31, 58, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		styledText.setSpan(new ForegroundColorSpan(0xffe64c65), 83, 118, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_description.append(styledText);
		tv_description.setMovementMethod(LinkMovementMethod.getInstance());
		
		// All views are set up before this check, so when the bitmap is missing the layout is
		// built first and then the activity closes with a toast.
		if (GlobalUtils.editingBitmap != null)
		{
			iv_bitmap.setImageBitmap(GlobalUtils.editingBitmap);
		}
		else
		{
			Toast.makeText(EditActivity.this, "图片加载失败，请重试", Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
		}
		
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
			
		case R.id.bt_topic:
			et_edit.append("#");
			break;
			
		case R.id.bt_notify:
			Intent intentNotify = new Intent(this, NotifyActivity.class);
			// The chosen name comes back in onActivityResult under request code NOTIFY_SOMEONE.
			this.startActivityForResult(intentNotify, NOTIFY_SOMEONE);
			break;
			
		case R.id.bt_post:
			//判断是否需要保存图片
			if (UserManager.savepicSupported)
			{
				try {
					// The file is named after the current time in milliseconds, and a failed save
					// only prints the stack trace, so posting still goes on.
					FileUtils.saveBitmap(String.valueOf(System.currentTimeMillis()), GlobalUtils.editingBitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			//发布图片
			Intent intent = new Intent();
			intent.putExtra("finish", true);
			// The caption reaches the caller through the static GlobalUtils.title, not through the
			// intent, which carries only the finish flag.
			GlobalUtils.title = et_edit.getText().toString();
			setResult(10, intent);
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		}
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case NOTIFY_SOMEONE:
			// A cancelled NotifyActivity gives null data, and an empty name leaves the text
			// unchanged. Otherwise "@name " is appended, with a trailing space that keeps the next
			// typed word apart from the mention.
			if (data != null)
			{
				String name = data.getStringExtra("name");
				Log.i("info", "onActivityResult:" +name);
				if (name != null && name.length() > 0)
				{
					et_edit.append("@"+name+" ");
				}
			}
			break;
		}
	}
	
	
}
