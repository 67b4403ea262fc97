/*
 * Startup screen. It records screen size and density into GlobalUtils, builds the shared image
 * cache once, then hands control to a background thread. That thread checks connectivity,
 * optionally starts push, asks UpdateManager whether an update takes over, and picks the next
 * screen. The thread never touches views: it posts numbered messages to handler, which runs on the
 * main thread because it is created while the activity is built. Each path to the next screen
 * waits one second on timer before that screen starts and this activity finishes.
 */
package com.mitano.maoerduo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.trinea.android.common.entity.FailedReason;
import cn.trinea.android.common.service.impl.ImageCache;
import cn.trinea.android.common.service.impl.ImageMemoryCache;
import cn.trinea.android.common.service.impl.RemoveTypeLastUsedTimeFirst;
import cn.trinea.android.common.util.ObjectUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.mitano.maoerduo.R;
import com.mitano.maoerduo.app.ExampleActivity;
import com.mitano.maoerduo.util.GlobalUtils;
import com.mitano.maoerduo.util.HttpManager;
import com.mitano.maoerduo.util.MaoerduoConstants;
import com.mitano.maoerduo.util.UpdateManager;
import com.mitano.maoerduo.util.UserManager;
import com.mitano.maoerduo.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

	private UserManager userManager;
	private HttpManager httpManager;
	private UpdateManager updateManager;

	/**
	 * Holds whichever TimerTask was scheduled last; the worker thread and the handler's case 2
	 * both overwrite it.
	 */
	private TimerTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().addActivity(this);
		setContentView(R.layout.activity_splash);
		// Must run before initImageCache, because the cache size is chosen from
		// GlobalUtils.densityDPI, which is set here.
		getWindowInfo();
		Log.i("info", "splash0");
		initImageCache();
		Log.i("info", "splash1");
		userManager = new UserManager(this);
		Log.i("info", "splash2");
		httpManager = new HttpManager();
		Log.i("info", "splash3");
		updateManager = new UpdateManager(this);
		Log.i("info", "splash4");
		init();
		Log.i("info", "splash5");
	}

	/**
	 * Runs the connectivity, update and login checks off the main thread, since update checking
	 * may do network work; results come back only as handler messages 0, 1 or 2.
	 */
	private void init() {
		new Thread(new Runnable() {// 开启线程处理更新与初始化与网络判断
					@Override
					public void run() {
						if (!GlobalUtils.isNetworkConnected(SplashActivity.this)) {
							handler.sendEmptyMessage(1);
						} else {
							if (UserManager.pushSupported) {
								initWithApiKey();// 初始化推送服务
							}
							// A true result means an update flow has taken over, so the thread
							// stops here and never navigates to login or the main screen.
							if (updateManager.checkUpdateInfo()) {
								return;
							}
						}
						// This check is also reached with no network, right after message 1, so an
						// offline user still moves on to the next screen.
						if (userManager.checkLogedin()) {// 如果本地已登陆
							handler.sendEmptyMessage(2);// 启动应用
						} else {// 本地未登录
							task = new TimerTask() {
								@Override
								public void run() {
									handler.sendEmptyMessage(0);
								}
							};
							timer.schedule(task, 1000);
						}
					}
				}).start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	/**
	 * Message codes: 0 opens the login screen, 1 only shows a network error toast, and 2 greets
	 * the stored user and opens ExampleActivity after a one-second delay on timer.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				startActivity(new Intent(SplashActivity.this,
						LoginActivity.class));
				finish();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), "网络连接错误",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(SplashActivity.this,
						"欢迎回来：" + UserManager.name,
						Toast.LENGTH_SHORT).show();
				task = new TimerTask() {
					@Override
					public void run() {
						startActivity(new Intent(SplashActivity.this,
								ExampleActivity.class));
						finish();
					}
				};
				timer.schedule(task, 1000);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Field initializers all run before onCreate, so timer exists by the time the worker thread or
	 * handler schedules on it, even though it is declared below handler.
	 */
	private Timer timer = new Timer();

	/**
	 * Builds GlobalUtils.IMAGE_CACHE only when it is still null, so later launches reuse the
	 * existing static cache and its listener.
	 */
	private void initImageCache() {
		Log.i("info", "堆内存：" + Debug.getNativeHeapSize() + ","
				+ Debug.getNativeHeapFreeSize() + ","
				+ Debug.getNativeHeapAllocatedSize());
		if (GlobalUtils.IMAGE_CACHE == null) {
			// The first size argument doubles on dense screens; for example, a 320 dpi device
			// takes the else branch and gets 60 instead of 30.
			if (GlobalUtils.densityDPI <= 240) {
				GlobalUtils.IMAGE_CACHE = new ImageCache(30, 512);
			} else {
				GlobalUtils.IMAGE_CACHE = new ImageCache(60, 512);
			}
			try {
				// A failure while loading stored cache data is only printed, and setup continues
				// with the rest of the configuration.
				GlobalUtils.IMAGE_CACHE.initData(this, "image_cache");
			} catch (Exception e) {
				e.printStackTrace();
			}
			GlobalUtils.IMAGE_CACHE.setContext(getApplicationContext());
			GlobalUtils.IMAGE_CACHE
					.setCacheFolder(MaoerduoConstants.DEFAULT_CACHE_FOLDER);
			// Shared callback for every image loaded through the cache; views must carry their URL
			// under R.id.imageUrl, as GridViewAdapter sets before calling get.
			ImageMemoryCache.OnImageCallbackListener imageCallBack = new ImageMemoryCache.OnImageCallbackListener() {

				@Override
				public void onGetSuccess(String imageUrl,
						Drawable imageDrawable, View view, boolean isInCache) {
					if (view != null && imageDrawable != null) {
						ImageView imageView = (ImageView) view;
						String imageUrlTag = (String) imageView
								.getTag(R.id.imageUrl);
						// A recycled view may have been re-tagged with a different URL while the
						// load was running, so the drawable is applied only if the tag still
						// matches.
						if (ObjectUtils.isEquals(imageUrlTag, imageUrl)) {
							if (imageView.getTag(R.id.progressBar) != null) {
								((ProgressBar) imageView.getTag(R.id.progressBar))
										.setVisibility(View.INVISIBLE);
							}

							imageView.setImageDrawable(imageDrawable);
							// Only images that had to be fetched fade in; images served from the
							// cache appear at once.
							if (!isInCache) {
								imageView.startAnimation(getInAlphaAnimation(1000));
							}
						}
					} else {
						Log.i("onGetSuccessfailed", (view == null ? null : view.getId()) + ";"
								+ imageUrl + ";imageDrawable is null ");
					}
				}

				@Override
				public void onGetNotInCache(String imageUrl, View view) {
				}

				@Override
				public void onGetFailed(String imageUrl,
						Drawable loadingDrawable, View view,
						FailedReason failedReason) {
				}

				@Override
				public void onPreGet(String imageUrl, View view) {
				}
			};
			GlobalUtils.IMAGE_CACHE.setOnImageCallbackListener(imageCallBack);
			GlobalUtils.IMAGE_CACHE
					.setCacheFullRemoveType(new RemoveTypeLastUsedTimeFirst<String>());
			GlobalUtils.IMAGE_CACHE.setHttpReadTimeOut(10000);
			GlobalUtils.IMAGE_CACHE.setOpenWaitingQueue(true);
			GlobalUtils.IMAGE_CACHE.setValidTime(-1);
		}
	}

	/**
	 * Fades a view from fully transparent to opaque over the given number of milliseconds.
	 */
	public static AlphaAnimation getInAlphaAnimation(long durationMillis) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(durationMillis);
		return alphaAnimation;
	}

	/**
	 * The key is read from the manifest meta-data entry named api_key.
	 */
	private void initWithApiKey() {
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(this, "api_key"));
	}

	/**
	 * The X and Y ratios compare the actual display with the constants' standard size, and scale
	 * follows the X ratio. Width and height in inches divide pixels by densityDpi.
	 */
	private void getWindowInfo() {
		GlobalUtils.screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		GlobalUtils.screenHeight = getWindowManager().getDefaultDisplay()
				.getHeight();
		GlobalUtils.setXR(GlobalUtils.screenWidth
				/ MaoerduoConstants.StandardScreenWidth);
		GlobalUtils.setYR(GlobalUtils.screenHeight
				/ MaoerduoConstants.StandardScreenHeight);
		GlobalUtils.setScale(GlobalUtils.getXR());
		DisplayMetrics dm = getResources().getDisplayMetrics();
		GlobalUtils.setDensity(dm.density);
		GlobalUtils.setDensityDPI(dm.densityDpi);
		GlobalUtils.setWidthInch(GlobalUtils.getScreenWidth()
				/ GlobalUtils.getDensityDPI());
		GlobalUtils.setHeightInch(GlobalUtils.getScreenHeight()
				/ GlobalUtils.getDensityDPI());
		Log.i("Splash",
				GlobalUtils.screenWidth
						+ ":" + GlobalUtils.screenHeight
						+ ":" + GlobalUtils.density + ":"
						+ GlobalUtils.densityDPI + ":"
						+ GlobalUtils.widthInch + ":"
						+ GlobalUtils.heightInch + ":"
						+ GlobalUtils.scale);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens a confirmation dialog. Confirming ends the whole process with
		// System.exit, and cancelling just closes the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认退出猫耳多吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.exit(0);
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
		return false;
	}

}
