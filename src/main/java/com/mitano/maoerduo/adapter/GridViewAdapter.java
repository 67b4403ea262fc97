/*
 * Adapts a list of Blog entries into grid cells sized for three columns. Entries not marked as
 * tags show a square image loaded through GlobalUtils.IMAGE_CACHE, and tag entries show their
 * title in a half-height cell. When the footer is enabled, the last position renders a single
 * lazily created FooterView instead of its entry. Footer clicks go to the listener set through
 * setOnFooterViewClickListener.
 */
package com.mitano.maoerduo.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitano.maoerduo.R;
import com.mitano.maoerduo.customView.FooterView;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.GlobalUtils;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {

    /**
     * A non-null list passed to the constructor is used directly, not copied, so the caller's
     * later changes show up once the adapter is notified.
     */
    private List<Blog> mList = new ArrayList<Blog>();
    private FooterView footerView;
    /**
     * Off by default; while it is on, the entry at the last position is never drawn, because the
     * footer takes its place.
     */
    private boolean footerViewEnable = false;
    private Context mContext;
    private View.OnClickListener footerViewClickListener;

    public GridViewAdapter(Context context, List<Blog> list) {
        if (list != null)
            this.mList = list;
        mContext = context;
    }

    public boolean isFooterViewEnable() {
        return footerViewEnable;
    }

    public void setFootreViewEnable(boolean enable) {
        footerViewEnable = enable;
    }

    public void setOnFooterViewClickListener(
            View.OnClickListener l) {
        footerViewClickListener = l;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // For an empty list, size minus one is -1, which never matches a position, so no footer is
        // returned.
        if (footerViewEnable && i == mList.size() - 1) {
            // Only one footer instance is ever built and reused, and its click is forwarded to
            // whatever listener is set at click time.
            if (footerView == null) {
                footerView = new FooterView(viewgroup.getContext());
                footerView.setGravity(Gravity.CENTER_HORIZONTAL);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (footerViewClickListener != null)
                            footerViewClickListener.onClick(view);
                    }
                });
            }
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    GlobalUtils.screenWidth, AbsListView.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(layoutParams);
            // The footer's status is reset to 1 each time the footer is bound.
            setFooterViewStatus(1);
            return footerView;
        } else {
            ViewHolder viewHolder;
            // The footer and the blank views returned for hidden entries carry no ViewHolder tag,
            // so they are never reused as a normal cell and a fresh one is inflated.
            if (view == null || view == footerView || view.getTag() == null) {
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.gridview_item, viewgroup, false);
                viewHolder = new ViewHolder();
                viewHolder.iv_blog = (ImageView) view
                        .findViewById(R.id.iv_blog);
                viewHolder.tv_blog = (TextView) view
                        .findViewById(R.id.tv_blog);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Entries whose blog_id appears in GlobalUtils.blogIds are drawn as empty cells.
            for (int j = 0; j < GlobalUtils.blogIds.size(); j++) {
                int deleteId = GlobalUtils.blogIds.get(j);
                if (deleteId == mList.get(i).getBlog_id()) {
                    return new View(mContext);
                }
            }
            if (mList.get(i).isTag() == false) {
                // Cells are a third of the screen width minus 3 pixels. For example, a
                // 720-pixel-wide screen gives 237 by 237 for images, and 237 by 120 for tag cells
                // below.
                viewHolder.iv_blog
                        .setLayoutParams(new RelativeLayout.LayoutParams(
                                GlobalUtils.screenWidth / 3 - 3,
                                GlobalUtils.screenWidth / 3 - 3));
                viewHolder.iv_blog.setVisibility(View.VISIBLE);
                // The URL tag must be set before requesting the image; the cache callback applies
                // the drawable only if this tag still matches.
                viewHolder.iv_blog.setTag(R.id.imageUrl, mList.get(i)
                        .getPic_small());
                GlobalUtils.IMAGE_CACHE.get(mList.get(i).getPic_small(),
                        viewHolder.iv_blog);
                viewHolder.tv_blog.setVisibility(View.INVISIBLE);
                viewHolder.tv_blog.setText("");
            } else {
                viewHolder.iv_blog
                        .setLayoutParams(new RelativeLayout.LayoutParams(
                                GlobalUtils.screenWidth / 3 - 3,
                                GlobalUtils.screenWidth / 6));
                // The image is kept INVISIBLE rather than gone, so it still reserves its
                // half-height area behind the title text.
                viewHolder.iv_blog.setVisibility(View.INVISIBLE);
                viewHolder.tv_blog.setVisibility(View.VISIBLE);
                viewHolder.tv_blog.setLayoutParams(new RelativeLayout.LayoutParams(
                        GlobalUtils.screenWidth / 3 - 3,
                        GlobalUtils.screenWidth / 6));
                viewHolder.tv_blog.setText(mList.get(i).getTitle());
            }
            return view;
        }
    }

    public FooterView getFooterView() {
        return footerView;
    }

    /**
     * Does nothing until the footer has been created by a first bind of the last position.
     */
    public void setFooterViewStatus(int status) {
        if (footerView != null) {
            footerView.setStatus(status);
        }
    }

    public static class ViewHolder {
        public ImageView iv_blog;
        public TextView tv_blog;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Blog entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
