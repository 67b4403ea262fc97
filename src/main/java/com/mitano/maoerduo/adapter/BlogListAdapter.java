/*
 * Feeds a PinnedHeaderListView with generated Blog entries and keeps its floating header in step
 * with scrolling. Data comes in blocks of ten: loadData builds the first block, and loadNewData
 * prepends while loadMoreData appends, with firstID and lastID marking the numeric range already
 * generated. On each scroll event, onScroll hands the first visible position to the list view.
 * configurePinnedHeader fills the pinned header with that row's name and remembers it in lastItem.
 * getView then hides the in-row header of that row so it is not drawn twice.
 */
package com.mitano.maoerduo.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.R;
import com.mitano.maoerduo.app.CommentActivity;
import com.mitano.maoerduo.app.LikeActivity;
import com.mitano.maoerduo.app.UserActivity;
import com.mitano.maoerduo.customView.PinnedHeaderListView;
import com.mitano.maoerduo.entity.Blog;
import com.mitano.maoerduo.util.GlobalUtils;

import java.util.ArrayList;

public class BlogListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener {

    /**
     * Public and mutated in place by the load methods; callers must call notifyDataSetChanged
     * after loadNewData or loadMoreData for the list to show the change.
     */
    public ArrayList<Blog> datas;
    private Activity context;
    /**
     * Position whose header is currently shown by the pinned header; it starts at 0, so the first
     * row's own header is hidden before any scroll.
     */
    private int lastItem = 0;
    private LayoutInflater inflater;

    /**
     * firstID is the number of the first generated entry and lastID one past the last. For
     * example, after the constructor they are 0 and 10, and after one loadMoreData and one
     * loadNewData they are -10 and 20.
     */
    public int firstID = 0;
    public int lastID = 0;

    public BlogListAdapter(Activity _context) {
        this.context = _context;
        this.inflater = this.context.getLayoutInflater();
        loadData();
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The holder is reused, but its fields are looked up again on every call, so each view is
        // found fresh per bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.blog_item, null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Blog blog = this.datas.get(position);
        LinearLayout header = (LinearLayout) convertView.findViewById(R.id.ll_header);
        viewHolder.iv_avatar = (ImageButton) convertView.findViewById(R.id.iv_avatar);
        viewHolder.tv_account = (TextView) convertView.findViewById(R.id.tv_name);
        viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
        viewHolder.ll_like = (LinearLayout) convertView.findViewById(R.id.ll_like);
        viewHolder.bt_like = (Button) convertView.findViewById(R.id.bt_like);
        viewHolder.bt_comment = (Button) convertView.findViewById(R.id.bt_comment);
        viewHolder.iv_blog = (ImageView) convertView.findViewById(R.id.iv_blog);
        viewHolder.tv_account.setText(blog.getName());
        // Blog images are square, each side the full screen width in pixels.
        viewHolder.iv_blog.setLayoutParams(new LinearLayout.LayoutParams(GlobalUtils.screenWidth, GlobalUtils.screenWidth));
        viewHolder.iv_blog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentActivity.class);
                // Every click target in a row starts its screen with request code 2; no row data
                // is put into the intent.
                context.startActivityForResult(intent, 2);
            }
        });
        viewHolder.iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                context.startActivityForResult(intent, 2);
            }
        });

        viewHolder.bt_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "like", Toast.LENGTH_SHORT).show();
            }
        });

        viewHolder.bt_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CommentActivity.class);
                context.startActivityForResult(intent, 2);
            }
        });
        // Recycled rows keep views added earlier, so the like-count button is created only for a
        // freshly inflated row and reused afterwards.
        if (viewHolder.ll_like.getChildCount() == 0) {
            Button bt_like_nums = new Button(context);
            bt_like_nums.setText("XXX个赞");
            bt_like_nums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LikeActivity.class);
                    context.startActivityForResult(intent, 2);
                }
            });
            viewHolder.ll_like.addView(bt_like_nums);
        }
        // INVISIBLE rather than GONE keeps the row's height unchanged, so rows do not jump when
        // the pinned header takes over.
        if (lastItem == position) {
            header.setVisibility(View.INVISIBLE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {

        ImageButton iv_avatar;
        TextView tv_account;
        TextView tv_time;
        Button bt_comment;
        Button bt_like;
        LinearLayout ll_like;
        ImageView iv_blog;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Returns the same state, 2, for every position.
        return 2;
    }

    @Override
    public void configurePinnedHeader(View header, int position) {
        // When the pinned position changes, rows are rebound so the previously hidden row header
        // reappears and the new one is hidden. lastItem is updated only at the end of this method,
        // so the comparison sees the old value.
        if (lastItem != position) {
            notifyDataSetChanged();
        }
        ImageButton iv_avatar = (ImageButton) header.findViewById(R.id.iv_avatar);
        TextView tv_account = (TextView) header.findViewById(R.id.tv_name);
        tv_account.setText(datas.get(position).getName());
        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserActivity.class);
                context.startActivityForResult(intent, 2);
            }
        });
        lastItem = position;
    }

    /**
     * Starts a new list of ten entries numbered from firstID, advancing lastID by one per entry.
     */
    private void loadData() {
        datas = new ArrayList<Blog>();
        for (int i = 0; i < 10; i++) {
            Blog blog = new Blog();
            blog.setName("小曼达" + (firstID + i));
            datas.add(blog);
            lastID++;
        }
    }

    /**
     * Moves firstID back by ten and inserts the ten earlier entries at index 0, so existing
     * positions shift by ten.
     */
    public void loadNewData() {
        firstID -= 10;
        ArrayList<Blog> _datas = new ArrayList<Blog>();
        for (int i = 0; i < 10; i++) {
            Blog blog = new Blog();
            blog.setName("小曼达" + (firstID + i));
            _datas.add(blog);
        }
        this.datas.addAll(0, _datas);
    }

    /**
     * Appends ten entries numbered from lastID, then advances lastID once by ten.
     */
    public void loadMoreData() {
        for (int i = 0; i < 10; i++) {
            Blog blog = new Blog();
            blog.setName("小曼达" + (lastID + i));
            datas.add(blog);
        }

        lastID += 10;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pinned-header updates happen only when this listener is attached to a
        // PinnedHeaderListView; any other list view is ignored.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
}
