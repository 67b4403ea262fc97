/*
 * Inflates progress_view into this layout and exposes its text view and progress bar as public
 * fields, which callers update directly.
 */
package com.mitano.maoerduo.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitano.maoerduo.R;

public class UploadProgressView extends LinearLayout {
	private Context mContext;
	public static final int HIDE = 0;
	public static final int MORE = 1;
	public static final int LOADING = 2;
	public static final int BADNETWORK = 3;
	public TextView tv_upload;
	public ProgressBar pb_upload;

	public UploadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public UploadProgressView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		// Inflating with attachToRoot true makes the layout's views children of this one, so the
		// lookups below can find them.
		LayoutInflater.from(mContext).inflate(R.layout.progress_view, this,
				true);
		tv_upload = (TextView) findViewById(R.id.tv_upload);
		pb_upload = (ProgressBar) findViewById(R.id.pb_upload);
	}
}
