/*
 * Holds one comment on a blog as parsed from the server: the text, its time, and the author's uid,
 * name, is_v flag and small avatar. The blog id can be set but is never read back through this
 * class.
 */
package com.mitano.maoerduo.entity;

public class Comment {
	private int comment_id;
	private int blog_id;
	private String comment;
	/**
	 * Kept as the server's text. StringUtils.parseTime expects the yyyy-MM-dd HH:mm:ss form and
	 * turns it into the age the lists show.
	 */
	private String ctime;
	private int uid;
	private String name;
	private int is_v;
	private String avatar_small;

	public int getComment_id() {
		return comment_id;
	}

	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}

	public void setBlog_id(int blog_id) {
		this.blog_id = blog_id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIs_v() {
		return is_v;
	}

	public void setIs_v(int is_v) {
		this.is_v = is_v;
	}

	public String getAvatar_small() {
		return avatar_small;
	}

	public void setAvatar_small(String avatar_small) {
		this.avatar_small = avatar_small;
	}
}
