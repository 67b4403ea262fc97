/*
 * Shows a list footer in one of several states: a load-more prompt, a spinner with loading text,
 * an end-of-list notice, a network-error text with a visible button, or hidden. setStatus records
 * the status in curStatus and sets the visibility of the spinner, button and text, and the view
 * starts in MORE. One listener given through setOnClickListener serves both a click on the whole
 * footer and a click on the inner button.
 */
package com.mitano.maoerduo.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitano.maoerduo.R;

public class FooterView extends LinearLayout {
	private Context mContext;
	public static final int HIDE = 0;
	public static final int MORE = 1;
	public static final int LOADING = 2;
	public static final int BADNETWORK = 3;
	public static final int NOMORE=4;

	private ProgressBar progressBar;
	private TextView textView;
	private Button btn;
	private OnClickListener clickListener;
	private int curStatus;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public FooterView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.pull_to_loadmore, this,
				true);
		progressBar = (ProgressBar) findViewById(R.id.footer_loading);
		textView = (TextView) findViewById(R.id.footview_text);
		btn = (Button) findViewById(R.id.footview_button);
		// The button reads the clickListener field at click time, so a listener set after init
		// still gets button clicks; until one is set, button clicks do nothing.
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		setStatus(MORE);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		this.clickListener = l;
		super.setOnClickListener(clickListener);
	}

	public void setStatus(int status) {
		// A value outside the five constants is still stored here but leaves every view unchanged.
		curStatus = status;
		switch (status) {
		case HIDE:
			// Only the footer itself is hidden and its children keep their last state; every other
			// case makes the footer visible again.
			setVisibility(View.GONE);
			break;

		case MORE:
			progressBar.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setText("上拉加载更多");
			setVisibility(View.VISIBLE);
			break;
		case NOMORE:
			progressBar.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setText("已经到底了");
			setVisibility(View.VISIBLE);
			break;
		case LOADING:
			progressBar.setVisibility(View.VISIBLE);
			btn.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setText("正在加载...");
			setVisibility(View.VISIBLE);
			break;
		case BADNETWORK:
			progressBar.setVisibility(View.GONE);
			btn.setVisibility(View.VISIBLE);
			textView.setVisibility(View.VISIBLE);
			textView.setText("网络连接有问题");
			setVisibility(View.VISIBLE);
			break;
		}
	}

	public int getStatus(){
		return curStatus;
	}
}
