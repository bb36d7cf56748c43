/*
 * Sets up process-wide state when the app starts: it stores the application instance and context
 * in static fields, initializes JPush push messaging, crash capture and analytics forwarding,
 * resets saved offline game data and starts the local notification service. It also sends network
 * requests through the shared Netroid queue. A feature-switch request goes out on every launch. A
 * topic list sync and an offline game info fetch go out only when the question manager reports no
 * check in the last 24 hours. Every request carries one of three tags, so onTerminate can cancel
 * whatever is still pending.
 */
package com.duowan.huanjuwan.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.jpush.android.api.JPushInterface;

import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.beans.Topic;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.HuanjuwanSwitchManager;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.huanjuwangame.AndroidInterFace;
import com.duowan.huanjuwan.huanjuwangame.ReportListener;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HuanjuwanApplication extends Application {
	
	private static final String TAG = "HuanjuwanApplication";
	
	/**
	 * Request tags; each request below is tagged with one of these so it can be cancelled as a
	 * group.
	 */
	private static final String INIT_DATABASE_REQUEST = "initDatabaseRequest";
	private static final String INIT_OFFLINEGAME_REQUEST = "initOfflinegameRequest";
	private static final String INIT_SWITCH_REQUEST = "initSwitchRequest";
	
	/**
	 * Both are set in onCreate and stay null before it; getInstance and getAppContext return them.
	 */
	private static HuanjuwanApplication mInstance = null;
	private static Context mAppContext = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mInstance = this;
		mAppContext = getApplicationContext();
		
		// 初始化极光推送
		JPushInterface.setDebugMode(false); 	// 关闭日志
        JPushInterface.init(this);     			// 初始化 JPush
		
		// 初始化题库
		initTopicDatabase();
		// 初始化开关
		initSwitchMark();
		
		// 初始化捕获异常
		CrashHandler.getInstance();
		
		// Events reported by the game side are passed on to the analytics SDK, using the
		// application context.
		AndroidInterFace.setReportListener(new ReportListener() {
			
			@Override
			public void onEvent(String id) {
				MobclickAgent.onEvent(HuanjuwanApplication.mAppContext, id);
			}
		});
		
		// 对本地保存的离线游戏资源进行处理
		OfflineDataManager.getInstance().resetDatabase();
		Intent intent = new Intent(getAppContext(), GambleLocalNotificationService.class);
		startService(intent);
	}
	
	public static HuanjuwanApplication getInstance() {
		return mInstance;
	}
	
	public static Context getAppContext() {
		return mAppContext;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Cancelling is by tag, so the per-topic update requests, which share
		// INIT_DATABASE_REQUEST with the topic list request, are cancelled with it.
		Netroid.getInstance().getRequestQueue().cancelAll(INIT_DATABASE_REQUEST);
		Netroid.getInstance().getRequestQueue().cancelAll(INIT_OFFLINEGAME_REQUEST);
		Netroid.getInstance().getRequestQueue().cancelAll(INIT_SWITCH_REQUEST);
	}
	
	/**
	 * 初始化题库
	 */
	private void initTopicDatabase() {
		final QuestionManager qm = QuestionManager.getInstance();
		if (! qm.hasCheckedIn24H()) {	// 24小时内未检查过才检查
			// The check is recorded before the request is sent, so it counts even if the request
			// fails.
			qm.saveCheckedInfo();
			
			final Handler handler = new Handler();
			// The Handler is created on the thread running onCreate, so the request is queued only
			// after that thread's current work, including onCreate, has finished.
			handler.post(new Runnable() {
				@Override
				public void run() {
					JsonObjectRequest jsonRequest = new JsonObjectRequest(HuanjuwanAPI.TOPIC_INIT_API,
							null, new Listener<JSONObject>() {

						@Override
						public void onSuccess(JSONObject json) {
							// initMap collects the ids present on the server; localMap maps each
							// local topic id to its last update time.
							Map<Integer, Long> initMap = new HashMap<Integer, Long>();
							
							Map<Integer, Long> localMap = new HashMap<Integer, Long>();
							List<Topic> localTopics = qm.getTopicList();
							Iterator<Topic> iterator = localTopics.iterator();
							while (iterator.hasNext()) {
								Topic item = iterator.next();
								localMap.put(item.getId(), item.getUptime());
							}
							
							// 更新本地题库
							List<Topic> topics = qm.parseTopicList(json);
							iterator = topics.iterator();
							while (iterator.hasNext()) {
								Topic item = iterator.next();
								initMap.put(item.getId(), item.getUptime());
								
								int id = item.getId();
								long updateTime = item.getUptime();
								// A known topic is updated only if the server time is newer, and
								// the local time is passed as the starting point. For example,
								// local 100 and server 150 give updateTopic(id, 100), while equal
								// times send nothing. A topic missing locally is fetched from time
								// 0.
								if (localMap.containsKey(item.getId())) {
									if (updateTime > localMap.get(item.getId())) {
										updateTime = localMap.get(item.getId());
										updateTopic(id, updateTime);
									}
								} else {
									updateTime = 0;
									updateTopic(id, updateTime);
								}
							}
							
							// 关闭那些本地存在但是线上没有的题库
							iterator = localTopics.iterator();
							while (iterator.hasNext()) {
								Topic item = iterator.next();
								// Enabled local topics whose id is absent from the server list are
								// disabled; topics that are already disabled are left alone.
								if (item != null && item.isEnabled()
										&& ! initMap.containsKey(item.getId())) {
									qm.disableTopic(item.getId());
								}
							}
						}
					});
					
					jsonRequest.setTag(INIT_DATABASE_REQUEST);
					jsonRequest.setCacheExpireTime(TimeUnit.MINUTES, 10);
					Netroid.getInstance().addToRequestQueue(jsonRequest);
				}
			});
			
			// 初始化离线游戏信息
			updateOfflineGame();
		}
	}
	
	private void updateTopic(int id, long updateTime) {
		Utils.LogDebug(TAG, "Call updateTopic");
		Utils.LogDebug(TAG, "topic id=" + id + ", update=" + updateTime);
		
		final QuestionManager qm = QuestionManager.getInstance();
		// The URL is built by the question manager from the topic id and the time chosen in
		// initTopicDatabase.
		JsonObjectRequest request = new JsonObjectRequest(qm.getUpdateUrlString(id, updateTime), null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(final JSONObject json) {
				// Writing the questions runs on a new thread rather than in the listener callback.
				new Thread(new Runnable() {
					public void run() {
						qm.updateTopicQuestion(json);
					}
				}).start();
			}
		});
		request.setTag(INIT_DATABASE_REQUEST);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
	private void updateOfflineGame() {
		Utils.LogDebug(TAG, "updateOfflineGame");
		JsonObjectRequest request = new JsonObjectRequest(HuanjuwanAPI.OFFLINE_GAMEINFO_URL, null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(final JSONObject json) {
				// Parsing and saving run on a new thread, and the parsed list is handed to
				// saveOfflineGamesList.
				new Thread(new Runnable() {
					public void run() {
						List<OfflineGameInfo> offlineGameList = RequestResultParse.parseOfflineGamesInfo(json);
						OfflineDataManager.getInstance().saveOfflineGamesList(offlineGameList);
					}
				}).start();
			}
		});
		request.setTag(INIT_OFFLINEGAME_REQUEST);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
	/**
	 * 初始化开关
	 */
	private void initSwitchMark() {
		// Unlike the topic sync, this runs on every launch; the parsed switch values are stored in
		// the switch manager singleton.
		JsonObjectRequest request = new JsonObjectRequest(HuanjuwanAPI.FUNCTION_SWITCH_API, null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject json) {
				HuanjuwanSwitchManager.getInstance().setSwitchMark(RequestResultParse.parseFunctionSwitchJson(json));
			}
		});
		request.setTag(INIT_SWITCH_REQUEST);
		Netroid.getInstance().addToRequestQueue(request);
	}
	
}
