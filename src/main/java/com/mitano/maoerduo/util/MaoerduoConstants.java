/*
 * Every value is computed once when the class is first used, so the server base and both folders
 * stay fixed for the rest of the process. Each address is the base plus a path with no trailing
 * slash. The picture path is the exception: it ends in a slash so a file name can be appended
 * directly.
 */
package com.mitano.maoerduo.util;

import android.os.Environment;

/**
 * Server addresses and storage folders. Every address is built on one base, read from the system
 * property maoerduo.server.
 */
public class MaoerduoConstants {
	/**
	 * Without the property, the base falls back to localhost port 8080. Setting the property after
	 * this class has loaded has no effect.
	 */
	public static final String SERVER = System.getProperty("maoerduo.server", "http://localhost:8080");

	public static final String UrlLogin = SERVER + "/login";
	public static final String UrlTimeline = SERVER + "/timeline";
	public static final String UrlNewMessage = SERVER + "/new_message";
	public static final String UrlNewNews = SERVER + "/new_news";
	public static final String UrlLike = SERVER + "/like";
	public static final String UrlDelLike = SERVER + "/del_like";
	public static final String UrlDetail = SERVER + "/detail";
	public static final String UrlDelBlog = SERVER + "/del_blog";
	public static final String UrlComment = SERVER + "/comment";
	public static final String UrlCommentList = SERVER + "/comment_list";
	public static final String UrlDelComment = SERVER + "/del_comment";
	public static final String UrlLikeUserList = SERVER + "/like_user_list";
	public static final String UrlUserInfo = SERVER + "/user_info";
	public static final String UrlBlogList = SERVER + "/blog_list";
	public static final String UrlLikeBlogList = SERVER + "/like_blog_list";
	public static final String UrlFans = SERVER + "/fans";
	public static final String UrlFollow = SERVER + "/follow";
	public static final String UrlThirdUser = SERVER + "/third_user";
	public static final String UrlWeiboUsers = SERVER + "/weibo_users";
	public static final String UrlAddFollow = SERVER + "/add_follow";
	public static final String UrlDelFollow = SERVER + "/del_follow";
	public static final String UrlRecommentTag = SERVER + "/recommend_tag";
	public static final String UrlRecommend = SERVER + "/recommend";
	public static final String UrlTagBlog = SERVER + "/tag_blog";
	public static final String UrlSearchUser = SERVER + "/search_user";
	public static final String UrlSearchTag = SERVER + "/search_tag";
	public static final String UrlNewsList = SERVER + "/news_list";
	public static final String UrlChangeInfo = SERVER + "/change_info";
	public static final String UrlFrameList = SERVER + "/frame_list";
	public static final String UrlCreateBlog = SERVER + "/create_blog";
	public static final String UrlThumbPath = SERVER + "/pic/";
	public static final String UrlApp = SERVER + "/app";
	public static final String UrlCheckUpdate = SERVER + "/version";
	public static final String UrlAbout = SERVER + "/about";

	/**
	 * Both folders sit under the external storage root, read at class load. The cache folder has
	 * no trailing slash and the photo folder has one. FileUtils and UpdateManager use them as the
	 * parent of a File, where either form works.
	 */
	public static final String DEFAULT_CACHE_FOLDER = Environment.getExternalStorageDirectory().getPath()
			+ "/maoerduo/cache";
	public static final String NativePhotoDir = Environment.getExternalStorageDirectory().getPath()
			+ "/maoerduo/photo/";
	public static final float StandardScreenWidth = 720f;
	public static final float StandardScreenHeight = 1280f;
}
