/*
 * Keeps the app's offline copy of the scene, banner and offline-game lists in an
 * OfflineDatabaseHelper database, and keeps an image file cache in an images folder under the app
 * cache directory. The single instance is made lazily with the application context. Building it
 * creates the folder and, on first run, copies the files under assets/images into it. Each save
 * method replaces a stored list with the given one, and images are stored and found by a file name
 * derived from their URL.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.FileUtils;
import com.duowan.huanjuwan.app.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class OfflineDataManager {

	private static final String TAG = "DefaultDataManager";
	
	private static OfflineDataManager mInstance;
	private static final String ASSETS_DIR = "images";
	/**
	 * Preferences key for the flag recording that the asset images have been copied, so the copy
	 * runs once rather than on every start.
	 */
	private static final String KEY_HAS_COPY_ASSETS_FILES = "copyAssetsFiles";
	
	private Context mContext;
	private OfflineDatabaseHelper mDBHelper;
	private File mCacheDir;
	
	public static synchronized OfflineDataManager getInstance() {
		if (mInstance == null) {
			mInstance = new OfflineDataManager();
		}
		return mInstance;
	}
	
	private OfflineDataManager() {
		mContext = HuanjuwanApplication.getAppContext();
		mDBHelper = new OfflineDatabaseHelper(mContext);
		mCacheDir = new File(mContext.getCacheDir(), ASSETS_DIR);
		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}
		// Runs in the constructor, so the first getInstance call does file I/O on whatever thread
		// makes it.
		copyAssetsFiles();	
	}
	
	public void resetDatabase() {
		mDBHelper.resetDatabase();
	}
	
	public List<SceneInfo> getScenesList() {
		return mDBHelper.getScenesList();
	}
	
	/**
	 * Makes the stored scenes match the given list: each given scene is inserted or updated, then
	 * every previously stored scene whose id is not in the list is deleted. For stored ids 1, 2, 3
	 * and given ids 2, 4, scenes 2 and 4 are written and scenes 1 and 3 are removed. An empty list
	 * deletes all stored scenes.
	 */
	public void saveScenesList(List<SceneInfo> scenes) {
		List<SceneInfo> currentScenes = mDBHelper.getScenesList();
		List<Integer> sceneIds = new ArrayList<Integer>();
		for (SceneInfo item : scenes) {
			mDBHelper.insertOrUpdateScene(item);
			sceneIds.add(item.getId());
		}
		for (SceneInfo item : currentScenes) {
			if (!sceneIds.contains(item.getId())) {
				mDBHelper.deleteScene(item.getId());
			}
		}
	}
	
	public List<SceneInfo> getBannersList() {
		return mDBHelper.getBannersList();
	}
	
	/**
	 * Same sync as saveScenesList, applied to the banner table.
	 */
	public void saveBannersList(List<SceneInfo> banners) {
		List<SceneInfo> currentBanners = mDBHelper.getBannersList();
		List<Integer> sceneIds = new ArrayList<Integer>();
		for (SceneInfo item : banners) {
			mDBHelper.insertOrUpdateBanner(item);
			sceneIds.add(item.getId());
		}
		for (SceneInfo item : currentBanners) {
			if (!sceneIds.contains(item.getId())) {
				mDBHelper.deleteBanner(item.getId());
			}
		}
	}
	
	public List<OfflineGameInfo> getOfflineGamesList() {
		return mDBHelper.getOfflineGamesList();
	}
	
	/**
	 * Same sync for offline games. The current list is read before any insert, so only rows that
	 * existed beforehand can be deleted.
	 */
	public void saveOfflineGamesList(List<OfflineGameInfo> offlineGames) {
		List<OfflineGameInfo> currentOfflineGames = getOfflineGamesList();
		List<Integer> offlineGameIds = new ArrayList<Integer>();
		for (OfflineGameInfo item : offlineGames) {
			mDBHelper.insertOrUpdateOfflineGame(item);
			offlineGameIds.add(item.getId());
		}
		for (OfflineGameInfo item : currentOfflineGames) {
			if (!offlineGameIds.contains(item.getId())) {
				mDBHelper.deleteOfflineGame(item.getId());
			}
		}
	}
	
	/**
	 * Looks up the file named by Utils.getMD5 of the URL. Returns null when no such file exists or
	 * when BitmapFactory cannot decode it.
	 */
	public Bitmap getCachedImage(String urlStr) {
		String key = Utils.getMD5(urlStr);
		File image = new File(mCacheDir, key);
		if (image.exists() && image.isFile()) {
			return BitmapFactory.decodeFile(image.getAbsolutePath());
		}
		return null;
	}
	
	public void saveImage(Bitmap bmp, String urlStr) {
		String key = Utils.getMD5(urlStr);
		File image = new File(mCacheDir, key);
		// An existing file is never overwritten, so the first bitmap saved for a URL stays; repeat
		// saves from the listeners cost only the existence check.
		if (!image.exists() || !image.isFile()) {
			// Encoded as PNG, which is lossless, so the quality argument of 100 has no effect.
			byte[] data = BitmapUtils.bmpToByteArray(bmp, Bitmap.CompressFormat.PNG, 100, false);
			try {
				FileUtils.write(data, image);
			} catch (IOException e) {
				// A write failure is only logged; the caller gets no signal.
				Log.e(TAG, "Error on saveImage:", e);
			}
		}
	}
	
	private void copyAssetsFiles() {
		if (!hasCopyAssetsFile()) {
			try {
				String[] files = mContext.getAssets().list(ASSETS_DIR);
				if (files != null) {
					for (int i = 0; i < files.length; ++i) {
						String filename = ASSETS_DIR + "/" + files[i];
						// Each asset keeps its own file name, so getCachedImage finds it only when
						// that name equals the key computed for an image URL.
						copyAssetsFile(filename, new File(mCacheDir, files[i]));
					}
				}
				// The flag is saved only after every file has been copied. An IOException skips
				// it, so the next construction of the manager tries the whole copy again.
				saveHasCopyAssetsFile();
			} catch (IOException e) {
				Log.e(TAG, "Error on findImagesFromAsserts:", e);
			}
		}
	}
	
	private void copyAssetsFile(String filename, File to) throws IOException {
		InputStream input = mContext.getAssets().open(filename);
		if (!to.exists()) {
			to.createNewFile();
		}
		// FileOutputStream truncates an existing file, so a repeated copy overwrites the earlier
		// one.
		OutputStream out = new FileOutputStream(to);
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the stream; each pass writes only the bytes actually read,
		// up to 1024.
		while ((length = input.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		out.flush();
		out.close();
		input.close();
	}
	
	private boolean hasCopyAssetsFile() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean(KEY_HAS_COPY_ASSETS_FILES, false);
	}
	
	private void saveHasCopyAssetsFile() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(KEY_HAS_COPY_ASSETS_FILES, true);
		// commit writes synchronously, so the flag is on disk before the constructor returns.
		editor.commit();
	}

}
