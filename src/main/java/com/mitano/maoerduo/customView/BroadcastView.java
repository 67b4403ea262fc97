/*
 * Builds a banner by inflating broadcast_view into this layout, then exposes its text view and
 * close button as public fields so callers set the message and the close handling directly.
 */
package com.mitano.maoerduo.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitano.maoerduo.R;

public class BroadcastView extends LinearLayout {
	private Context mContext;
	public static final int HIDE = 0;
	public static final int MORE = 1;
	public static final int LOADING = 2;
	public static final int BADNETWORK = 3;

	public TextView tv_broadcast;
	public Button bt_close;

	public BroadcastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public BroadcastView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		// attachToRoot is true, so the inflated views become children of this layout, which the
		// findViewById calls below rely on.
		LayoutInflater.from(mContext).inflate(R.layout.broadcast_view, this,
				true);
		tv_broadcast = (TextView) findViewById(R.id.tv_broadcast);
		bt_close = (Button) findViewById(R.id.bt_close);
	}
}
