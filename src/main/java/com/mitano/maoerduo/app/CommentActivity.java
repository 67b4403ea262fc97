/*
 * Shows the comment thread for one blog post, lets the signed-in user post a comment of at most
 * 140 characters, and lets them delete their own comments. The list and count start from the post
 * cached in GlobalUtils.tempBlog, then loadData, comment and delete each call the server on their
 * own worker thread. Each worker reports back only through the shared handler, so the list, the
 * counter and the views are only changed on the main thread. After each successful change the new
 * list and total are written back to GlobalUtils.tempBlog, and result code 2 with the blog id is
 * returned to the caller.
 */
package com.mitano.maoerduo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitano.maoerduo.ActivityStack;
import com.mitano.maoerduo.LoginActivity;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.entity.Comment;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.StringUtils;
import com.mitano.maoerduo.util.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity implements OnClickListener {
    private ListView listView;
    private ImageButton bt_left, bt_right;
    private LayoutInflater inflater;
    private CommentAdapter adapter;
    /**
     * One progress dialog shared by posting and deleting. It is created on first use and reused
     * after that, so the handler can dismiss it whichever request finished.
     */
    private ProgressDialog pd;
    private Button bt_comment;
    private EditText et_comment;
    private int blog_id;
    /**
     * Holds the latest text typed into the input box. The text watcher and the send button both
     * update it.
     */
    private String comment;
    /**
     * Comment count shown for the post. loadData may replace it with the server's figure, and the
     * handler adds one or subtracts one after a post or a delete.
     */
    private int total;
    /**
     * Runs on the main thread and receives the result codes sent by the worker threads.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Codes: 0 list loaded, 2 posted, 3 post failed, 4 session expired, 5 deleted, 6
            // delete failed. Code 1, sent by loadData on errors, falls to default and changes
            // nothing.
            switch (msg.what) {
                case 0:
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    Toast.makeText(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                    break;
                // The new comment goes to index 0, so the newest comment is at the top. Both the
                // list and the incremented total are copied into tempBlog so that other screens
                // see the change.
                case 2:
                    pd.dismiss();
                    datas.add(0, (Comment) msg.obj);
                    total++;
                    et_comment.setText("");
                    adapter.notifyDataSetChanged();
                    GlobalUtils.tempBlog.setComments(datas);
                    GlobalUtils.tempBlog.setComment_total(total);
                    break;
                // loadData can send this code before any dialog has been created, so pd may still
                // be null here. The other codes are sent only after a dialog has been shown.
                case 4:
                    if (pd != null)
                        pd.dismiss();
                    Toast.makeText(CommentActivity.this, "请重新登录", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(CommentActivity.this, LoginActivity.class));
                    break;
                // Removes the entry matching the Comment object that delete was given, then
                // decrements the total.
                case 5:
                    pd.dismiss();
                    datas.remove(msg.obj);
                    total--;
                    adapter.notifyDataSetChanged();
                    GlobalUtils.tempBlog.setComments(datas);
                    GlobalUtils.tempBlog.setComment_total(total);
                    break;
                case 6:
                    pd.dismiss();
                    Toast.makeText(CommentActivity.this, "删除失败", Toast.LENGTH_SHORT)
                            .show();
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Replaced in onCreate by the cached post's list, so this initial empty list only matters
     * until then.
     */
    private ArrayList<Comment> datas = new ArrayList<Comment>();
    private HttpManager httpManager = new HttpManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.getInstance().addActivity(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.activity_comment);
        // Defaults to 0 if the caller passed no blog id, and 0 is then sent to the server as the
        // id.
        blog_id = getIntent().getIntExtra("blog_id", 0);
        // Taking the cached list first lets existing comments display right away while the fresh
        // list is fetched.
        datas = GlobalUtils.tempBlog.getComments();
        total = GlobalUtils.tempBlog.getComment_total();
        // Set now, because a result set in onDestroy comes too late for the caller.
        setResult(2, new Intent().putExtra("blog_id", blog_id));
        // The fetch starts before the adapter exists. Its results reach the handler only after
        // onCreate returns on the main thread, so the adapter is set by then.
        loadData();

        inflater = getLayoutInflater();
        ((TextView) findViewById(R.id.example_center)).setText("评论");
        bt_left = (ImageButton) findViewById(R.id.bt_left);
        bt_left.setOnClickListener(this);
        bt_right = (ImageButton) findViewById(R.id.bt_right);
        bt_right.setVisibility(View.INVISIBLE);
        adapter = new CommentAdapter();
        et_comment = (EditText) findViewById(R.id.et_comment);
        // The input takes 70% of the screen width. For example, a 720-pixel-wide screen gives 504
        // pixels.
        et_comment.setLayoutParams(new LayoutParams((int) (GlobalUtils.screenWidth * 0.7),
                LayoutParams.WRAP_CONTENT));
        bt_comment = (Button) findViewById(R.id.bt_comment);
        // The send button is 20% of the screen wide and keeps a 130:72 width-to-height ratio. With
        // a 720-pixel screen: width 144, height 144*72/130 = 79 after integer division.
        bt_comment.setLayoutParams(new LayoutParams((int) (GlobalUtils.screenWidth * 0.2),
                (int) (GlobalUtils.screenWidth * 0.2) * 72 / 130));
        listView = (ListView) findViewById(R.id.lv_list);
        listView.setAdapter(adapter);
        et_comment.setFocusable(true);
        et_comment.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        et_comment.setFocusableInTouchMode(true);
        et_comment.requestFocus();
        et_comment.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        // The keyboard change is delayed by 500 ms, presumably so it runs once focus has settled.
        // With focus, toggleSoftInput is called; without it, the keyboard is hidden from this
        // window.
        et_comment.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final boolean isFocus = hasFocus;
                (new Handler()).postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) et_comment.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (isFocus) {
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        } else {
                            imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
                        }

                    }
                }, 500);
            }
        });
        // Limits the input to 140 characters as it is typed, matching the check done on send.
        et_comment.addTextChangedListener(new TextWatcher() {
            private boolean isEdit = true;
            private int selectionStart;
            private int selectionEnd;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int tempSelection;
                comment = s.toString();
                selectionStart = et_comment.getSelectionStart();
                selectionEnd = et_comment.getSelectionEnd();
                // When an edit makes the text longer than 140, the character just before the
                // cursor is deleted. The text is then set again, and the cursor is put back at the
                // position saved before the deletion. Typing a 141st character at the end removes
                // that character.
                if (s.length() > 140) {
                    s.delete(selectionStart - 1, selectionEnd);
                    tempSelection = selectionStart;
                    et_comment.setText(s);
                    et_comment.setSelection(tempSelection);
                }
            }
        });

        bt_comment.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // The list and total are pushed back once more.
        GlobalUtils.tempBlog.setComments(datas);
        GlobalUtils.tempBlog.setComment_total(total);
        Intent intent = new Intent();
        intent.putExtra("blog_id", blog_id);
        setResult(2, intent);
        super.onDestroy();
    };

    /**
     * Fetches the full comment list on a worker thread. It refreshes both datas and total, and it
     * reports through the handler.
     */
    private void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
                nameValuePairs.add(new BasicNameValuePair("blog_id", blog_id + ""));
                // The session value UserManager.s and the blog id are sent as query parameters. If
                // the result is null, no message is sent at all.
                result = httpManager.httpGetData(MaoerduoConstants.UrlCommentList, nameValuePairs);
                try {
                    if (result != null) {

                        JSONObject jsonObj = new JSONObject(result);
                        String err_no = jsonObj.getString("err_no");
                        // err_no 1006 means the session is rejected and leads to the login screen.
                        // Any value other than 1000 is treated as an error, as is a missing list.
                        if (err_no.equalsIgnoreCase("1006")) {
                            handler.sendEmptyMessage(4);
                        } else if (!err_no.equalsIgnoreCase("1000")) {
                            handler.sendEmptyMessage(1);
                        } else {
                            if (jsonObj.isNull("list")) {
                                handler.sendEmptyMessage(1);
                            } else {
                                // total is written from this worker thread. The main thread reads
                                // it when messages 2 and 5 are handled.
                                if (!jsonObj.isNull("total"))
                                    total = jsonObj.getInt("total");
                                if (!jsonObj.isNull("list")) {
                                    JSONArray comments = jsonObj.getJSONArray("list");
                                    final ArrayList<Comment> list = new ArrayList<Comment>();
                                    // The id, verified flag and uid arrive as strings and are
                                    // parsed to int. Each item is copied field by field into a new
                                    // Comment.
                                    for (int i = 0; i < comments.length(); i++) {
                                        JSONObject commentObj = (JSONObject) comments.get(i);
                                        Comment comment = new Comment();
                                        comment.setComment_id(Integer.parseInt(commentObj
                                                .getString("comment_id")));
                                        comment.setBlog_id(Integer.parseInt(commentObj
                                                .getString("blog_id")));
                                        comment.setComment(commentObj.getString("comment"));
                                        comment.setIs_v(Integer.parseInt(commentObj.getString("v")));
                                        comment.setCtime(commentObj.getString("ctime"));
                                        comment.setUid(Integer.parseInt(commentObj.getString("uid")));
                                        comment.setName(commentObj.getString("name"));
                                        comment.setAvatar_small(commentObj
                                                .getString("avatar_small"));
                                        list.add(comment);
                                    }
                                    // The shown list is refilled on the main thread, where the
                                    // adapter reads it.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            datas.clear();
                                            datas.addAll(list);
                                            GlobalUtils.tempBlog.setComments(datas);
                                        }
                                    });
                                }
                                // The handler's queue runs in order, so the list swap posted just
                                // above happens before this message notifies the adapter.
                                handler.sendEmptyMessage(0);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }

            }
        }).start();
    }

    /**
     * Posts one comment. The progress dialog is shown first and cannot be cancelled, so the user
     * cannot send again until the handler dismisses it with code 2, 3 or 4.
     */
    private void comment(final String comment) {
        if (pd == null)
            pd = new ProgressDialog(CommentActivity.this);
        pd.setMessage("评论...");
        pd.setCancelable(false);
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = "";
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
                    nameValuePairs.add(new BasicNameValuePair("blog_id", blog_id + ""));
                    nameValuePairs.add(new BasicNameValuePair("comment", comment));
                    // The comment text is sent by POST together with the session value and the
                    // blog id.
                    result = httpManager.httpPostData(MaoerduoConstants.UrlComment, nameValuePairs);
                    Log.i("inforesult", result);
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        String err_no = jsonObj.getString("err_no");
                        if (err_no.equalsIgnoreCase("1006")) {
                            handler.sendEmptyMessage(4);
                        } else if (!err_no.equalsIgnoreCase("1000")) {
                            handler.sendEmptyMessage(3);
                        } else {
                            // The server returns the stored comment's id, blog id, text and time.
                            // The author's uid, verified flag, name and avatar are filled from the
                            // current user in UserManager.
                            JSONObject commentObj = (JSONObject) jsonObj.get("comment");
                            Comment comment = new Comment();
                            comment.setComment_id(Integer
                                    .parseInt(commentObj.getString("comment_id")));
                            comment.setBlog_id(Integer.parseInt(commentObj.getString("blog_id")));
                            comment.setComment(commentObj.getString("comment"));
                            comment.setCtime(commentObj.getString("ctime"));
                            comment.setUid(Integer.parseInt(UserManager.uid));
                            comment.setIs_v(UserManager.is_v);
                            comment.setName(UserManager.name);
                            comment.setAvatar_small(UserManager.avatar_small);
                            // The Comment travels in msg.obj, and the handler inserts it into
                            // datas on the main thread.
                            handler.sendMessage(handler.obtainMessage(2, comment));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(3);
                    }

                } catch (Exception e) {
                    // This outer catch turns any other exception, such as a number parse failure
                    // or a null result, into the same failure code 3, so the dialog is still
                    // dismissed.
                    e.printStackTrace();
                    handler.sendEmptyMessage(3);
                }

            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_left:
                Intent intent = new Intent();
                intent.putExtra("blog_id", blog_id);
                setResult(2, intent);
                CommentActivity.this.finish();
                overridePendingTransition(0, R.anim.out_to_left);
                break;
            case R.id.bt_comment:
                // The empty check is made on the raw text before converting it to a string. The
                // 140 limit is checked again here even though the text watcher already trims
                // input.
                if (et_comment.getText().length() == 0) {
                    Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
                    break;
                }
                comment = et_comment.getText().toString();
                if (comment.length() == 0) {
                    Toast.makeText(getApplication(), "请输入评论内容", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (comment.length() > 140) {
                    Toast.makeText(getApplication(), "评论内容不能超过140字", Toast.LENGTH_SHORT).show();
                    break;
                }
                comment(comment);
                break;
        }
    }

    /**
     * Deletes one comment by id on a worker thread. Only err_no 1000 counts as success and sends
     * code 5 with the comment. A null result, any other code, or bad JSON sends code 6.
     */
    private void delete(final Comment comment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("s", UserManager.s));
                nameValuePairs.add(new BasicNameValuePair("comment_id", comment.getComment_id()
                        + ""));
                result = httpManager.httpPostData(MaoerduoConstants.UrlDelComment, nameValuePairs);

                if (result != null) {
                    try {

                        JSONObject jsonObj = new JSONObject(result);
                        String err_no = jsonObj.getString("err_no");
                        if (err_no.equalsIgnoreCase("1000")) {
                            Message msg = new Message();
                            msg.what = 5;
                            msg.obj = comment;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(6);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(6);
                    }
                } else {
                    handler.sendEmptyMessage(6);
                }

            }
        }).start();
    }

    /**
     * Adapter over datas. getCount reads the list size directly, so the list must only be changed
     * on the main thread and followed by notifyDataSetChanged.
     */
    class CommentAdapter extends BaseAdapter {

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
            ViewHolder holder;
            // Rows are recycled, and the child views are looked up only once per inflated row
            // through the ViewHolder stored in the view's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.comment_item, null);
                holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                holder.iv_v = (ImageView) convertView.findViewById(R.id.iv_v);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
                holder.bt_delete = (Button) convertView.findViewById(R.id.bt_delete);
                // The delete button is a fifth of the screen wide with a 114:44 ratio. With a
                // 720-pixel screen: 144 wide, 144*44/114 = 55 high.
                holder.bt_delete.getLayoutParams().width = GlobalUtils.screenWidth / 5;
                holder.bt_delete.getLayoutParams().height = GlobalUtils.screenWidth / 5 * 44 / 114;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every value and listener below is set again on each call because a recycled row may
            // still hold another comment's state.
            final Comment comment = datas.get(position);
            // The avatar URL and a header flag are stored in the view's tags before
            // GlobalUtils.IMAGE_CACHE is asked to load the image into that view.
            holder.iv_avatar.setTag(R.id.imageUrl, comment.getAvatar_small());
            holder.iv_avatar.setTag(R.id.header, 1);
            GlobalUtils.IMAGE_CACHE.get(comment.getAvatar_small(), holder.iv_avatar);
            holder.iv_avatar.setOnClickListener(CommentActivity.this);
            holder.tv_name.setText(comment.getName());
            holder.tv_time.setText(StringUtils.parseTime(comment.getCtime()));
            holder.tv_comment.setText("");
            if (comment.getIs_v() == 1) {
                holder.iv_v.setVisibility(View.VISIBLE);
            } else {
                holder.iv_v.setVisibility(View.INVISIBLE);
            }
            // The delete button shows only on rows whose author uid equals the current user's uid,
            // parsed from UserManager.uid. A confirmation dialog must be accepted before delete
            // runs.
            if (comment.getUid() == Integer.parseInt(UserManager.uid)) {
                holder.bt_delete.setVisibility(View.VISIBLE);
                holder.bt_delete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new Builder(CommentActivity.this);
                        builder.setMessage("确认删除该评论吗？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request thread is started before the dialog is shown. The
                                // handler's dismiss still runs afterwards, because it is handled
                                // on this same main thread.
                                delete(comment);
                                if (pd == null)
                                    pd = new ProgressDialog(CommentActivity.this);
                                pd.setMessage("正在删除...");
                                pd.setCancelable(false);
                                pd.show();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                });
            } else {
                holder.bt_delete.setVisibility(View.INVISIBLE);
            }
            // The comment text gets a trailing newline and is rendered into the row by
            // StringUtils.parseString.
            StringUtils.parseString(CommentActivity.this, holder.tv_comment, comment.getComment()
                    + "\n");
            // Tapping the name or the avatar opens UserActivity for this comment's author name,
            // using request code 2.
            OnClickListener clickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CommentActivity.this, UserActivity.class);
                    intent.putExtra("userName", comment.getName());
                    startActivityForResult(intent, 2);

                }
            };
            holder.tv_name.setOnClickListener(clickListener);
            holder.iv_avatar.setOnClickListener(clickListener);
            return convertView;
        }

        class ViewHolder {
            ImageView iv_avatar, iv_v;
            TextView tv_name, tv_time, tv_comment;
            Button bt_delete;
        }
    }
}
