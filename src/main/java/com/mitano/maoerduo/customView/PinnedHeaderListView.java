/*
 * ListView that draws a separate header view over its top edge for the first visible row and
 * routes taps on that header. The adapter must implement PinnedHeaderAdapter, since setAdapter
 * casts it. onMeasure and onLayout size the header along with the list. configureHeaderView then
 * decides visibility from the adapter's state for the row, fills the header in, and shifts it up
 * when the first row's bottom is above the header's height. dispatchDraw paints it after the rows.
 */
package com.mitano.maoerduo.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a header over its top for the first visible row. The adapter says whether
 * that row has a header (0: none, 2: pinned, pushed up as the next row's top reaches it) and fills
 * it in. Taps on the header's views reach them.
 */
public class PinnedHeaderListView extends ListView {

	public interface PinnedHeaderAdapter {
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private View mTouchTarget;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that does not implement PinnedHeaderAdapter throws ClassCastException here. A
		// null adapter leaves mAdapter null, and configureHeaderView then does nothing.
		mAdapter = (PinnedHeaderAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			// Laid out at the top first, so the header has a size before configureHeaderView
			// positions it for the current first row.
			mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null || getChildCount() == 0) {
			return;
		}
		// Any state other than 2 hides the header, 0 included. This flag also gates drawing and
		// touch routing.
		mHeaderViewVisible = mAdapter.getPinnedHeaderState(position) == 2;
		if (mHeaderViewVisible) {
			int height = mHeaderView.getMeasuredHeight();
			int bottom = getChildAt(0).getBottom();
			// Example: a header height of 60 and a first-row bottom of 40 give y = -20, so the
			// header slides up by 20 pixels; a bottom of 80 gives y = 0.
			int y = bottom < height ? bottom - height : 0;
			mAdapter.configurePinnedHeader(mHeaderView, position);
			// Measured again now that it is filled: the texts were empty at the last measure.
			measureChild(mHeaderView, MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), height + y);
			invalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchTarget = null;
			// Only the x range of each child is tested, so a child counts across the header's full
			// height. If children overlap, the last one in order wins.
			if (mHeaderViewVisible && ev.getY() < mHeaderView.getBottom()) {
				ViewGroup header = (ViewGroup) mHeaderView;
				for (int i = 0; i < header.getChildCount(); i++) {
					View child = header.getChildAt(i);
					if (child.isClickable() && ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
						mTouchTarget = child;
					}
				}
			}
		}
		// Once a down lands on a header child, every event of that gesture is swallowed. The child
		// is clicked on ACTION_UP wherever the finger ends.
		if (mTouchTarget == null) {
			return super.dispatchTouchEvent(ev);
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			mTouchTarget.performClick();
		}
		return true;
	}
}
