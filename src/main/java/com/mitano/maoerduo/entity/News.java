/*
 * Carries one news-feed item to the list: the acting user's name and small avatar, the action
 * text, an optional picture, the blog it concerns and a detail text. uid and comment_id can only
 * be set, never read back here, while the other fields have both getter and setter.
 */
package com.mitano.maoerduo.entity;

/**
 * One entry of the news feed. pic_small stays null when the entry has no picture.
 */
public class News {
	private int news_id;
	private int uid;
	private String name;
	private String avatar_small;
	private String act_message;
	/**
	 * Nothing here gives it a default, so every reader of getPic_small must handle null.
	 */
	private String pic_small;
	private int blog_id;
	private String detail;
	private int comment_id;

	public int getNews_id() {
		return news_id;
	}

	public void setNews_id(int news_id) {
		this.news_id = news_id;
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

	public String getAvatar_small() {
		return avatar_small;
	}

	public void setAvatar_small(String avatar_small) {
		this.avatar_small = avatar_small;
	}

	public String getAct_message() {
		return act_message;
	}

	public void setAct_message(String act_message) {
		this.act_message = act_message;
	}

	public String getPic_small() {
		return pic_small;
	}

	public void setPic_small(String pic_small) {
		this.pic_small = pic_small;
	}

	public int getBlog_id() {
		return blog_id;
	}

	public void setBlog_id(int blog_id) {
		this.blog_id = blog_id;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public void setComment_id(int comment_id) {
		this.comment_id = comment_id;
	}
}
