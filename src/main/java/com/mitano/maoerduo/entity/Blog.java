/*
 * Mutable holder with a getter for every field and a setter for all but likes, which is read and
 * changed through the list that getLikes returns. The four boolean flags default to false, so a
 * plain post needs none of them set.
 */
package com.mitano.maoerduo.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One post, or one of the special rows the lists carry: a tag, the load-more footer, a broadcast
 * message or the upload progress row. Equality stays identity, since special rows share id 0.
 */
public class Blog {
	private int blog_id;
	private int uid;
	private String pic_small;
	private String pic_big;
	/**
	 * Starts empty rather than null, so a post whose title is never set can still be used without
	 * a null check.
	 */
	private String title = "";
	private String ctime;
	private int like_total;
	private int comment_total;
	private String name;
	private String avatar_small;
	/**
	 * is_v and is_like are kept as ints, as the server's numeric values, not as booleans.
	 */
	private int is_v;
	private int is_like;
	/**
	 * Created once per object and never replaced; callers change it in place through getLikes.
	 */
	private List<User> likes = new ArrayList<User>();
	/**
	 * Unlike likes, this list can be replaced through setComments. getComments returns the live
	 * list, not a copy.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	private boolean tag;
	private boolean footer;
	private boolean broadcast;
	private boolean progressbar;

	public int getBlog_id() {
		return blog_id;
	}

	public void setBlog_id(int blog_id) {
		this.blog_id = blog_id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getPic_small() {
		return pic_small;
	}

	public void setPic_small(String pic_small) {
		this.pic_small = pic_small;
	}

	public String getPic_big() {
		return pic_big;
	}

	public void setPic_big(String pic_big) {
		this.pic_big = pic_big;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public int getLike_total() {
		return like_total;
	}

	public void setLike_total(int like_total) {
		this.like_total = like_total;
	}

	public int getComment_total() {
		return comment_total;
	}

	public void setComment_total(int comment_total) {
		this.comment_total = comment_total;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAvatar_small() {
		return avatar_small;
	}

	public void setAvatar_small(String avatar_small) {
		this.avatar_small = avatar_small;
	}

	public int getIs_v() {
		return is_v;
	}

	public void setIs_v(int is_v) {
		this.is_v = is_v;
	}

	public int getIs_like() {
		return is_like;
	}

	public void setIs_like(int is_like) {
		this.is_like = is_like;
	}

	public List<User> getLikes() {
		return likes;
	}

	public ArrayList<Comment> getComments() {
		return comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		// The given list is kept as passed, so later changes to it show through here, and a null
		// is stored as well.
		this.comments = comments;
	}

	public boolean isTag() {
		return tag;
	}

	public void setTag(boolean tag) {
		this.tag = tag;
	}

	public boolean isFooter() {
		return footer;
	}

	public void setFooter(boolean footer) {
		this.footer = footer;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	public boolean isProgressbar() {
		return progressbar;
	}

	public void setProgressbar(boolean progressbar) {
		this.progressbar = progressbar;
	}
}
