/*
 * Shows the photo found in GlobalUtils.editingBitmap and lets the user rotate it in 90-degree
 * steps, pick one of thirteen filter styles and lay a frame chosen in FrameActivity over it, then
 * hands the result to EditActivity. The rotation angle, style code and current frame are kept in
 * fields, and beatify() rebuilds the picture from originalBitmap each time one changes. Because of
 * that rebuild, effects do not pile up on the last result: rotation, filter and frame are applied
 * again in that order. The starting style and frame come from the launching intent.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.imagefilter.BitmapFilter;
import com.mitano.maoerduo.imagefilter.Componse;
import com.mitano.maoerduo.util.GlobalUtils;

import java.util.ArrayList;
import java.util.List;

public class BeautifyActivity extends Activity implements OnClickListener{
	private static final int SCALE = 5;
	/**
	 * Request code for FrameActivity, matched in onActivityResult; EditActivity uses request code
	 * 10.
	 */
	private static final int CHOOSE_FRAME = 3;
	private Bitmap originalBitmap;
	private Bitmap beautifyBitmap;
	private ImageView iv_bitmap;
	private Button bt_left;
	private Button bt_right;
	private Button bt_rotate;
	private Button bt_frame;
	private LinearLayout ll_beautify;
	/**
	 * Angle in degrees that grows by 90 per press and is never reset; 450 turns the image the same
	 * way as 90.
	 */
	private int rotate=0;
	/**
	 * Filter code passed to BitmapFilter.changeStyle, not a position in beautifiyTypes; 0 means no
	 * filter.
	 */
	private int styleNo=0;
	private int frameNo=0;
	private Bitmap currentFrame=null;
	private List<View> beautifyIvs = new ArrayList<View>();
	private List<View> frameIvs = new ArrayList<View>();
	private int frameID;
	private String frameUrl;
	/**
	 * Button labels; position i is the index that beautify(int) receives when that button is
	 * tapped.
	 */
	String[] beautifiyTypes ={"原始","美白","怀旧","光照","冰冻","漫画","羽化","版画","黑白","反色","油画","浮雕","铸融"};
	private boolean hasFrame=false;
	private boolean isNative=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_beautify);
		Intent intent = getIntent();
		styleNo=intent.getIntExtra("styleNo", 0);
		frameNo=intent.getIntExtra("frameNo", 0);
		//初始化相框里面的值
		if(intent.getBooleanExtra("hasFrame", false)){
			hasFrame=true;
			if(intent.getBooleanExtra("native", false)){
				isNative=true;
				frameID = intent.getIntExtra("drawable", R.drawable.frame1);
				currentFrame=BitmapFactory.decodeResource(getResources(), frameID);
				Log.i("infoframe", isNative+":"+frameID);
			}else{
				isNative=false;
				frameUrl = intent.getStringExtra("drawable");
				// A frame that is not native is looked up in IMAGE_CACHE by its URL, and the cast
				// needs the cached data to be a BitmapDrawable.
				currentFrame=((BitmapDrawable)GlobalUtils.IMAGE_CACHE.get(frameUrl).getData()).getBitmap();
				Log.i("infoframe", isNative+":"+frameUrl);
			}
		}else{
			hasFrame=false;
		}

		iv_bitmap=(ImageView) findViewById(R.id.iv_bitmap);
		iv_bitmap.setDrawingCacheEnabled(true);
		// Makes the preview a square whose side is the screen width.
		iv_bitmap.setLayoutParams(new LinearLayout.LayoutParams(GlobalUtils.screenWidth, GlobalUtils.screenWidth));
		bt_left=(Button) findViewById(R.id.bt_left);
		bt_left.setOnClickListener(this);
		bt_right=(Button) findViewById(R.id.bt_right);
		bt_right.setOnClickListener(this);
		bt_rotate=(Button) findViewById(R.id.bt_rotate);
		bt_frame=(Button) findViewById(R.id.bt_frame);
		bt_frame.setOnClickListener(this);
		bt_rotate.setOnClickListener(this);
		ll_beautify=(LinearLayout) findViewById(R.id.ll_beauty);
		// Null leaves the preview empty, and beatify() then returns at once.
		originalBitmap=GlobalUtils.editingBitmap;
		if (originalBitmap!= null){
			beautifyBitmap=originalBitmap;
			iv_bitmap.setImageBitmap(originalBitmap);
		}
		initBeautifyButton();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case CHOOSE_FRAME:
			// A null result or one without "hasFrame" removes the frame, so returning from
			// FrameActivity without a choice drops the current frame.
			if(data!=null){
				if(data.getBooleanExtra("hasFrame",false)){
					hasFrame=true;
					if(data.getBooleanExtra("native", false)){
						isNative=true;
						frameID = data.getIntExtra("drawable", R.drawable.frame1);
						currentFrame=BitmapFactory.decodeResource(getResources(), frameID);
						Log.i("infoframe", isNative+":"+frameID);
					}else{
						isNative=false;
						frameUrl = data.getStringExtra("drawable");
						currentFrame=((BitmapDrawable)GlobalUtils.IMAGE_CACHE.get(frameUrl).getData()).getBitmap();
						Log.i("infoframe", isNative+":"+frameUrl);
					}
				
				}else{
					hasFrame=false;
					currentFrame=null;
				}	
			}else{
				hasFrame=false;
				currentFrame=null;
			}
			// Redraws so the new frame is combined with the current rotation and style.
			beatify();
			break;
		// When EditActivity asks to finish, this activity passes the same flag with result code 10
		// to its own caller, so the chain closes together.
		case 10:
			if(data!=null&&data.getBooleanExtra("finish", false)){
				Intent intent = new Intent();
				intent.putExtra("finish", true);
				setResult(10, intent);
				finish();
				overridePendingTransition(0, R.anim.out_to_left);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for(int i=0;i<frameIvs.size();i++){
			ImageView iv_frame = (ImageView) frameIvs.get(i).findViewById(R.id.iv_beautify);
			Bitmap bm= ((BitmapDrawable)iv_frame.getDrawable()).getBitmap();
			   if (bm!=null && !bm.isRecycled()) {
					bm.recycle();
			   }
		}
		

	}
	private void initBeautifyButton() {
		// The thirteen item views are inflated only once; later calls only attach them again.
		if(beautifyIvs.size()==0){
			for(int i=0;i<beautifiyTypes.length;i++){
				View viewBeautify=LayoutInflater.from(this).inflate(R.layout.beautify_item, null);
				ImageView view=(ImageView) viewBeautify.findViewById(R.id.iv_beautify);
				TextView tv_beautify=(TextView) viewBeautify.findViewById(R.id.tv_beautify);
				final int index=i;
				tv_beautify.setText(beautifiyTypes[i]);
				beautifyIvs.add(viewBeautify);
				viewBeautify.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						beautify(index);			
					}
				});
			}
		}
		// Clears the row first, because adding a view that already has a parent throws.
		ll_beautify.removeAllViews();
		for(int i=0;i<beautifyIvs.size();i++){
			ll_beautify.addView(beautifyIvs.get(i));
			// The layout params are read after addView, since a view inflated with a null root
			// gets LinearLayout params only when it is added.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) beautifyIvs.get(i).getLayoutParams();
			param.rightMargin=5;
			param.leftMargin=5;
		}
		// First render, which applies the style and frame taken from the intent.
		beatify();
	}

	// maps the button index to the filter style number
	private void beautify(int type) {
		// For example the second label (index 1) sets styleNo 7; an index outside 0 to 12 leaves
		// styleNo unchanged, and beatify() still redraws.
		switch(type){
		case 0:
			iv_bitmap.setImageBitmap(originalBitmap);
			styleNo=0;
			break;
		case 1:
			styleNo=7;
			break;
		case 2:
			styleNo=3;
			break;
		case 3:
			styleNo=12;
			break;
		case 4:
			styleNo=4;
			break;
		case 5:
			styleNo=5;
			break;
		case 6:
			styleNo=8;
			break;
		case 7:
			styleNo=2;
			break;
		case 8:
			styleNo=1;
			break;
		case 9:
			styleNo=11;
			break;
		case 10:
			styleNo=10;
			break;
		case 11:
			styleNo=9;
			break;
		case 12:
			styleNo=6;
			break;
		}
		beatify();
	}
	private void rotate(){
		rotate+=90;
		beatify();
	}
	private void beatify(){
		// Without a photo to edit there is nothing to draw.
		if(originalBitmap==null){
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		// Builds a rotated copy of the untouched original; at 90 or 270 degrees the width and
		// height swap.
		beautifyBitmap = Bitmap.createBitmap(originalBitmap, 0,
				0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, false);
		// The filter runs after rotation and the frame goes on last, so the frame is neither
		// filtered nor rotated.
		if(styleNo!=0){
			beautifyBitmap=BitmapFilter.changeStyle(beautifyBitmap, styleNo);
		}
		if(currentFrame!=null){
			beautifyBitmap=Componse.getComponseBitmap(beautifyBitmap, currentFrame);
		}
		iv_bitmap.setImageBitmap(beautifyBitmap);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_left:
			// Hides the preview before the shared bitmap is recycled, because the view may still
			// be showing that same object; clearing the global keeps other screens from reading a
			// recycled bitmap.
			iv_bitmap.setVisibility(View.INVISIBLE);
			if(GlobalUtils.editingBitmap!=null&&!GlobalUtils.editingBitmap.isRecycled()){
				GlobalUtils.editingBitmap.recycle();
				GlobalUtils.editingBitmap=null;
			}
			finish();
			overridePendingTransition(0, R.anim.out_to_left);
			break;
		case R.id.bt_right:
			if(originalBitmap==null){
				break;
			}
			// Passes the bitmap on screen, with all effects applied, to EditActivity through the
			// global field.
			GlobalUtils.editingBitmap=((BitmapDrawable)iv_bitmap.getDrawable()).getBitmap();
			Intent intent = new Intent(BeautifyActivity.this,EditActivity.class);
			startActivityForResult(intent, 10);
			break;
		case R.id.bt_rotate:
			rotate();
			break;
		case R.id.bt_frame:
			Intent intentFrame = new Intent(BeautifyActivity.this,FrameActivity.class);
			startActivityForResult(intentFrame, CHOOSE_FRAME);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			iv_bitmap.setVisibility(View.INVISIBLE);
			if(GlobalUtils.editingBitmap!=null&&!GlobalUtils.editingBitmap.isRecycled()){
				GlobalUtils.editingBitmap.recycle();
				GlobalUtils.editingBitmap=null;
			}
			finish();
			break;
		}
		// Returns false, so the key is reported as not handled even when back finished the
		// activity.
		return false;
	}

}
