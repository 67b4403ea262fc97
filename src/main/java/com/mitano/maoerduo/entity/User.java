/*
 * Holds a user profile as the server reports it: identity, two avatar sizes, the is_v flag with
 * v_info, an intro, the follow state and the counters. Every field is mutable through setters, and
 * like_num has a setter but no getter. Identity in collections rests on uid alone.
 */
package com.mitano.maoerduo.entity;

/**
 * A person. Two users are equal when their uids are, so the signed-in user matches the liker
 * entries parsed from the server.
 */
public class User {
	private int uid;
	private String name;
	private String avatar_small;
	private String avatar_big;
	private int is_v;
	private String v_info;
	private String intro;
	private int follow;
	private int fans_num;
	private int follow_num;
	private int blog_num;
	private int like_num;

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

	public String getAvatar_small() {
		return avatar_small;
	}

	public void setAvatar_small(String avatar_small) {
		this.avatar_small = avatar_small;
	}

	public String getAvatar_big() {
		return avatar_big;
	}

	public void setAvatar_big(String avatar_big) {
		this.avatar_big = avatar_big;
	}

	public int getIs_v() {
		return is_v;
	}

	public void setIs_v(int is_v) {
		this.is_v = is_v;
	}

	public String getV_info() {
		return v_info;
	}

	public void setV_info(String v_info) {
		this.v_info = v_info;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public int getFollow() {
		return follow;
	}

	public void setFollow(int follow) {
		this.follow = follow;
	}

	public int getFans_num() {
		return fans_num;
	}

	public void setFans_num(int fans_num) {
		this.fans_num = fans_num;
	}

	public int getFollow_num() {
		return follow_num;
	}

	public void setFollow_num(int follow_num) {
		this.follow_num = follow_num;
	}

	public int getBlog_num() {
		return blog_num;
	}

	public void setBlog_num(int blog_num) {
		this.blog_num = blog_num;
	}

	public void setLike_num(int like_num) {
		this.like_num = like_num;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, so equals(null) is false without a separate check. A
		// subclass instance with the same uid also counts as equal.
		return o instanceof User && ((User) o).uid == uid;
	}

	@Override
	public int hashCode() {
		// Returning the uid keeps hashCode consistent with equals, so users work as HashMap keys
		// and in contains lookups. Two objects with the same uid but different names hash and
		// compare alike.
		return uid;
	}
}
