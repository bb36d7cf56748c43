package com.duowan.huanjuwan.app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.beans.UpdateInfo;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily check for a newer client. The update file (UPDATE_API with "android" and a time stamp)
 * is a plain JSON object:
 * {"versionCode": "3", "versionName": "1.2.0", "size": "8.5M", "description": "...",
 *  "downloadUrl": "http://..."}
 * versionCode is the integer versionCode of the offered build (a string or a number).
 */
public class UpdateUtils {

	private static final String TAG = "UpdateUtils";
	private static final String PREFS_NAME = "update_check";
	private static final String KEY_CHECK_DATE = "check_date";
	private static final String PLATFORM = "android";

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	private static SharedPreferences prefs() {
		return HuanjuwanApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean hasCheckToday() {
		return today().equals(prefs().getString(KEY_CHECK_DATE, null));
	}

	public static void saveCheckDate() {
		prefs().edit().putString(KEY_CHECK_DATE, today()).commit();
	}

	public static String getUpdateUrl() {
		return String.format(HuanjuwanAPI.UPDATE_API, PLATFORM, System.currentTimeMillis());
	}

	public static String getCurrentVersionCode() {
		Context context = HuanjuwanApplication.getAppContext();
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error on getCurrentVersionCode", e);
			return "0";
		}
	}

	public static String getVersionCode(JSONObject json) {
		return json.optString("versionCode");
	}

	/**
	 * True when the server's version code is a number greater than the current one.
	 */
	public static boolean isNeedUpdate(String current, String server) {
		try {
			return Integer.parseInt(server.trim()) > Integer.parseInt(current.trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static UpdateInfo parseToUpdateInfo(JSONObject json) {
		UpdateInfo info = new UpdateInfo();
		info.setVersionName(json.optString("versionName"));
		info.setSize(json.optString("size"));
		info.setDescription(json.optString("description"));
		info.setDownloadUrl(json.optString("downloadUrl"));
		return info;
	}
}
