/*
 * LinearLayout that puts an inflated header above its second child, a ListView, and lets a
 * downward pull at the list's top reveal it. onLayout hides the header with a negative top margin
 * once its height is known. onInterceptTouchEvent takes over a move only when the list is at its
 * top and the finger has gone down past the touch slop. onTouchEvent then moves the header by half
 * the drag; a release once it fully shows sets REFRESHING and runs the listener on a new thread.
 * The listener must call finishRefreshing, which records the time under the id and hides the
 * header.
 */
package com.mitano.maoerduo.customView;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitano.maoerduo.R;

/**
 * Pull-to-refresh around the ListView it holds: pulling the list down from its top reveals a
 * header; releasing once the whole header shows refreshes, running the listener off the main
 * thread. The time of the last refresh is kept for each listener id.
 */
public class RefreshableView extends LinearLayout {

	public interface PullToRefreshListener {
		void onRefresh();
	}

	private static final int STATUS_PULL_TO_REFRESH = 0;
	private static final int STATUS_RELEASE_TO_REFRESH = 1;
	private static final int STATUS_REFRESHING = 2;
	private static final int STATUS_REFRESH_FINISHED = 3;
	private static final String UPDATED_AT = "updated_at";

	private PullToRefreshListener mListener;
	private SharedPreferences preferences;
	private View header;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView description;
	private TextView updateAt;
	private LinearLayout.LayoutParams headerLayoutParams;
	private int hideHeaderHeight;
	/**
	 * Starts as finished; STATUS_REFRESHING blocks new pulls until finishRefreshing posts its
	 * reset.
	 */
	private int currentStatus = STATUS_REFRESH_FINISHED;
	private float yDown;
	private int touchSlop;
	/**
	 * Part of the preferences key, so each list keeps its own last-refresh time; it stays -1 until
	 * setOnRefreshListener is called.
	 */
	private int mId = -1;

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, null, true);
		progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
		description = (TextView) header.findViewById(R.id.description);
		updateAt = (TextView) header.findViewById(R.id.updated_at);
		addView(header, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (listView == null) {
			// Done only on the first layout, when header.getHeight() is real. A margin of minus
			// that height moves the header fully above the view. The ListView must be the child
			// after the header.
			hideHeaderHeight = -header.getHeight();
			headerLayoutParams = (LinearLayout.LayoutParams) header.getLayoutParams();
			headerLayoutParams.topMargin = hideHeaderHeight;
			header.setLayoutParams(headerLayoutParams);
			listView = (ListView) getChildAt(1);
		}
	}

	public void setOnRefreshListener(PullToRefreshListener listener, int id) {
		mListener = listener;
		mId = id;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			yDown = event.getRawY();
		}
		View first = listView.getChildAt(0);
		// Example: with a touch slop of 8, a move 10 pixels below the down point is taken over if
		// the list's first row sits at its top or the list has no rows. Upward moves, and any move
		// during a refresh, stay with the list.
		return event.getAction() == MotionEvent.ACTION_MOVE && currentStatus != STATUS_REFRESHING
				&& event.getRawY() - yDown > touchSlop
				&& (first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() == 0));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Half the drag moves the header. With a 120-pixel header, hideHeaderHeight is -120,
			// so a 200-pixel pull gives a margin of -20 (the pull state), and only a pull past 240
			// gives a positive margin (the release state).
			headerLayoutParams.topMargin = Math.max(0, (int) (event.getRawY() - yDown)) / 2 + hideHeaderHeight;
			header.setLayoutParams(headerLayoutParams);
			currentStatus = headerLayoutParams.topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
			updateHeaderView();
		} else if (event.getAction() == MotionEvent.ACTION_UP && currentStatus == STATUS_RELEASE_TO_REFRESH) {
			currentStatus = STATUS_REFRESHING;
			headerLayoutParams.topMargin = 0;
			header.setLayoutParams(headerLayoutParams);
			updateHeaderView();
			// onRefresh runs off the main thread, so it must not touch views directly;
			// finishRefreshing posts its work for that reason.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (mListener != null) {
						mListener.onRefresh();
					}
				}
			}).start();
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Releasing before the header fully shows, or a cancel, hides it again without
			// recording a time.
			finishRefreshing();
		}
		return true;
	}

	/**
	 * Hides the header again; may be called from any thread.
	 */
	public void finishRefreshing() {
		post(new Runnable() {
			@Override
			public void run() {
				if (currentStatus == STATUS_REFRESHING) {
					// The time is saved only when a refresh actually ran, not when an unfinished
					// pull is dropped.
					preferences.edit().putLong(UPDATED_AT + mId, System.currentTimeMillis()).commit();
				}
				currentStatus = STATUS_REFRESH_FINISHED;
				headerLayoutParams.topMargin = hideHeaderHeight;
				header.setLayoutParams(headerLayoutParams);
				updateHeaderView();
			}
		});
	}

	private void updateHeaderView() {
		progressBar.setVisibility(currentStatus == STATUS_REFRESHING ? View.VISIBLE : View.GONE);
		description.setText(currentStatus == STATUS_RELEASE_TO_REFRESH ? R.string.release_to_refresh
				: currentStatus == STATUS_REFRESHING ? R.string.refreshing : R.string.pull_to_refresh);
		long lastUpdateTime = preferences.getLong(UPDATED_AT + mId, -1);
		// Whole elapsed minutes. A stored time in the future gives a negative value and the
		// time-error text. Example: 45 shows 45分钟, 90 shows 1小时 and 3000 shows 2天.
		long minutes = (System.currentTimeMillis() - lastUpdateTime) / 60000;
		if (lastUpdateTime == -1) {
			updateAt.setText(R.string.not_updated_yet);
		} else if (minutes < 0) {
			updateAt.setText(R.string.time_error);
		} else if (minutes == 0) {
			updateAt.setText(R.string.updated_just_now);
		} else {
			updateAt.setText(getResources().getString(R.string.updated_at,
					minutes < 60 ? minutes + "分钟" : minutes < 1440 ? minutes / 60 + "小时" : minutes / 1440 + "天"));
		}
	}
}
