/*
 * Keeps the signed-in user's profile, third-party login tokens and two app settings in public
 * static fields, mirrored in the private "tencent" SharedPreferences file. Constructing an
 * instance loads the saved values into the statics and into the shared User object me. Every
 * method afterwards reads or writes through the user_preferences that the constructor sets, so an
 * instance must be created before any static method is called. QQ and Weibo callbacks save tokens
 * first, then profile data, which sets the logged-in flag, while the app's own login reply is
 * parsed by UserLogedin. Each setter commits to disk and then updates its static copy.
 */
package com.mitano.maoerduo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.mitano.maoerduo.entity.User;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class  UserManager {

	/**
	 * Null until the constructor runs, and every method dereferences it.
	 */
	public static SharedPreferences  user_preferences = null;
	public static String uid = null;
	public static String name = null;
	public static String avatar_small = null;
	public static String avatar_big = null;
	public static String userid = null;
	public static String s = null;
	/**
	 * Copied from the login reply's "v" field, and 0 when never saved.
	 */
	public static int is_v = 0;


	public static String qqToken = null;//token
	public static String qqOpenID = null;//openID
	public static String qqName = null;//昵称

	public static String weiboToken = null;//token
	public static String weiboOpenID = null;//uid
	public static String weiboName = null;
	public static String intro = null; //一句话
	public static String v_info = null;
	public static boolean pushSupported = true;
	public static boolean savepicSupported = true;
	/**
	 * One shared profile object that the constructor and UserLogedin fill in step with the static
	 * fields.
	 */
	public static User me =new User();

	public UserManager(Activity context){
		// Taking the application context ties the preferences to the app rather than to this
		// Activity.
		user_preferences = context.getApplicationContext().getSharedPreferences("tencent",Context.MODE_PRIVATE);
		uid = user_preferences.getString("uid", "");
		name = user_preferences.getString("name", "");
		avatar_small = user_preferences.getString("avatar_small", "");
				//IMAGE_CACHE为空时，表明静态变量已被清空，需要重新启动应用
				if(GlobalUtils.IMAGE_CACHE==null){
				Intent i =context.getBaseContext().getPackageManager()
		                .getLaunchIntentForPackage( context.getBaseContext().getPackageName() );
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(i);
		} else {
			// The return value is discarded, so the call is made only for its effect on the shared
			// cache, as with every IMAGE_CACHE.get call in this class.
			GlobalUtils.IMAGE_CACHE.get(avatar_small);
			avatar_big = user_preferences.getString("avatar_big", "");
			GlobalUtils.IMAGE_CACHE.get(avatar_big);
			s = user_preferences.getString("s", "");
			userid = user_preferences.getString("userid", "");
			pushSupported = user_preferences.getBoolean("pushSupported", true);
			savepicSupported = user_preferences.getBoolean("savepicSupported", true);
			is_v = user_preferences.getInt("is_v", 0);
			v_info = user_preferences.getString("v_info", "");
			me.setAvatar_small(avatar_small);
			me.setAvatar_big(avatar_big);
			me.setName(name);
			// uid defaults to "" when never saved, and this check keeps parseInt from throwing on
			// it, so me keeps its default uid.
			if(uid!=null&&!uid.isEmpty())
				me.setUid(Integer.parseInt(uid));
		}
		
		
	}
	

	/**
	 * Writes disk first, then the static and me, so all three hold the same name.
	 */
	public static  void changeName(String name){
		SharedPreferences.Editor editor = user_preferences.edit();
	    editor.putString("name", name);  
	    editor.commit();
		UserManager.name =name;
		me.setName(name);
	}

	/**
	 * Reads the flag from disk on every call, so it reflects logIn, logOut and the callbacks at
	 * once.
	 */
	public boolean checkLogedin(){
		boolean isLogedin =user_preferences.getBoolean("logedin", false);
		return isLogedin;
	}
	
	public void qqAuth(JSONObject values){
		 try {
			SharedPreferences.Editor editor = user_preferences.edit();
			editor.putString("qq_openid", values.getString("openid"));
			editor.putString("qq_access_token", values.getString("access_token"));
			qqOpenID = values.getString("openid");
			qqToken = values.getString("access_token");
			// expires_in arrives as seconds in a string and becomes an absolute time in
			// milliseconds. For example, "7776000" saved at time now gives now + 7,776,000,000.
			editor.putLong("qq_expires_in", System.currentTimeMillis()+Long.parseLong(values.getString("expires_in"))*1000);  
		    editor.commit(); 
		 }catch (JSONException e) {
			 e.printStackTrace();
		 }
	}
	
	public void qqUserInfo(JSONObject values){
		 String user_name =null;
		 try {
		  SharedPreferences.Editor editor = user_preferences.edit();
		  editor.putString("qq_name", values.getString("nickname"));
		  user_name=values.getString("nickname");
		  qqName=user_name;
			 String user_figureurl =null;
			 // figureurl_qq_2 is used when present and non-null. Otherwise figureurl_qq_1 is
			 // required, and if it is absent the method throws and every pending edit is dropped.
			 if(values.isNull("figureurl_qq_2")==false)
			 {
				  user_figureurl = values.getString("figureurl_qq_2");
			 }
			 else {
				 user_figureurl = values.getString("figureurl_qq_1");
			}

			 GlobalUtils.IMAGE_CACHE.get(user_figureurl);
			 
			 editor.putString("qq_figureurl", user_figureurl); 

			 if(values.isNull("gender")==false)
			 {
				 editor.putString("qq_gender", values.getString("gender")); 
			 } else {
				 editor.putString("qq_gender", "男");
			 }
			 // Only the first account to supply a profile fills user_name and user_avatar, and
			 // later QQ or Weibo bindings leave them as they are.
			 if(user_preferences.getString("user_name", "").equalsIgnoreCase(""))
			 {
				 editor.putString("user_name", user_name); 
				 editor.putString("user_avatar", user_figureurl);
			 }
			 // The logged-in flag is set only after the whole profile parses, so a failed parse
			 // leaves it unchanged.
			 editor.putBoolean("logedin", true);
			 editor.putBoolean("qq_binded", true);
			 editor.commit();
		 }catch (JSONException e) {
			 e.printStackTrace();
		 }
	}
	
	public void weiboAuth(Oauth2AccessToken mAccessToken ){
		SharedPreferences.Editor editor = user_preferences.edit();

		editor.putString("weibo_openid",mAccessToken.getUid());
		editor.putString("weibo_access_token", mAccessToken.getToken());
		weiboToken = mAccessToken.getToken();
		weiboOpenID =mAccessToken.getUid();
		// getExpiresTime is stored without the seconds conversion done in qqAuth.
		editor.putLong("weibo_expires_in",mAccessToken.getExpiresTime());
		editor.commit(); 
	}
	
	public void weiboUserInfo(JSONObject values){
		 String user_name =null;
		 String user_description = null;
		 try {
			  user_name=values.getString("screen_name");
			  weiboName=user_name;
			  user_description =values.getString("description");
			  String user_figureurl = values.getString("avatar_large");
			  SharedPreferences.Editor editor = user_preferences.edit();
			  editor.putString("weibo_name", user_name);
			  editor.putString("weibo_description", user_description);
			  editor.putString("weibo_figureurl", user_figureurl);
			  GlobalUtils.IMAGE_CACHE.get(user_figureurl);
			  
			  // Only "m", in any letter case, maps to the first value, and every other code maps
			  // to the second.
			  if(values.getString("gender").equalsIgnoreCase("m"))
			  {
			   editor.putString("weibo_gender", "男");
			  } 
			  else 
			  {
			   editor.putString("weibo_gender", "女");
			  }
			  // Same first-binding rule as in qqUserInfo.
			  if(user_preferences.getString("user_name", "").equalsIgnoreCase(""))
			  {
				  editor.putString("user_name", user_name); 
				  editor.putString("user_avatar", user_figureurl);
			  }
			  
			  editor.putBoolean("weibo_binded", true);
			  editor.putBoolean("logedin", true);
			  editor.commit();
			  
			  Log.i("userindo", user_name +":"+ user_description +":"+ user_figureurl); 
		 }catch (JSONException e) {
			 e.printStackTrace();
		 }
	}
	
	/**
	 * 解析登录返回结果，err_no为1000时保存用户信息
	 */
	public boolean  UserLogedin(String details){
		try {
			JSONObject jsonObj = new JSONObject(details);
			String err_no = jsonObj.getString("err_no");
			Log.i("info", "UserLogedin err_no:"+err_no);
			// Any other err_no returns false with nothing changed.
			if(err_no.equalsIgnoreCase("1000"))
			{
				JSONObject data = jsonObj.getJSONObject("data");
				// Statics are assigned as each field is read. If a later key such as "s" is
				// missing, the statics already read keep their new values, while me and disk keep
				// the old ones, and false is returned.
				uid = data.getString("uid");
				name = data.getString("name");
				avatar_small=data.getString("avatar_small");
				avatar_big = data.getString("avatar_big");
				int v=data.getInt("v");
				v_info=data.getString("v_info");
				is_v=v;
				s = data.getString("s");
				me.setUid(Integer.parseInt(uid));
				me.setName(name);
				me.setAvatar_big(avatar_big);
				me.setAvatar_small(avatar_small);
				me.setIs_v(v);
				me.setV_info(v_info);
				SharedPreferences.Editor editor = user_preferences.edit();
				editor.putString("uid", uid);
				editor.putString("name", name);
				editor.putString("avatar_small", avatar_small);
				editor.putString("avatar_big", avatar_big);
				GlobalUtils.IMAGE_CACHE.get(avatar_small);
				GlobalUtils.IMAGE_CACHE.get(avatar_big);
				editor.putString("s", s);
				editor.putInt("is_v", v);
				editor.putString("v_info", v_info);
				editor.putBoolean("logedin", true);
				editor.commit();
				return true;
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Stored under "userid", kept apart from uid, which identifies the account.
	 */
	public static void saveBaiduPushUserid(String userid){
		SharedPreferences.Editor editor = user_preferences.edit();
		editor.putString("userid", userid);
		editor.commit();
		UserManager.userid = userid;
	}
	
	public static void setPushSupported(boolean supported) {
		SharedPreferences.Editor editor = user_preferences.edit();
		editor.putBoolean("pushSupported", supported);
		editor.commit();
		pushSupported = supported;
	}

	public static void setSavepicSupported(boolean supported) {
		SharedPreferences.Editor editor = user_preferences.edit();
		editor.putBoolean("savepicSupported", supported);
		editor.commit();
		savepicSupported = supported;
	}

	/**
	 * Sets only the flag. logOut likewise clears only the flag, leaving the saved profile and
	 * tokens in place.
	 */
	public static void logIn() {
		SharedPreferences.Editor editor = user_preferences.edit();
		editor.putBoolean("logedin", true);
		editor.commit();
	}
	
	public static void logOut() {
		SharedPreferences.Editor editor = user_preferences.edit();
		editor.putBoolean("logedin", false);
		editor.commit();
	}
}
