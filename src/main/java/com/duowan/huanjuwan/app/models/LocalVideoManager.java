/*
 * Gives the app one shared entry point for locally saved videos, built on a single
 * HuanDatabaseHelper opened with the application context. Saving copies the recorded file and its
 * cover image into the app's disk cache, then records them in the database. Listing and deleting
 * pass straight through to the helper.
 */
package com.duowan.huanjuwan.app.models;

import android.util.Log;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.common.FileUtils;
import com.duowan.huanjuwan.app.common.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class LocalVideoManager {
	private static final String TAG = "LocalVideoManager";
	
	private static LocalVideoManager mInstance = null;
	private HuanDatabaseHelper mHuanDBHelper = null;
	
	private LocalVideoManager() {
		mHuanDBHelper = new HuanDatabaseHelper(HuanjuwanApplication.getAppContext());
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one manager, and so only one
	 * database helper.
	 */
	public static synchronized LocalVideoManager getInstance() {
		if(mInstance == null) {
			mInstance = new LocalVideoManager();
		}
		
		return mInstance;
	}
	
	public List<VideoInfo> getLocalVideos() {
		return mHuanDBHelper.getLocalVideos();
	}
	
	/**
	 * Copies the video into the "saved_video" cache directory, writes the cover beside it, then
	 * stores or updates the row keyed by the video's MD5. It returns the helper's result. A failed
	 * video copy saves no row and returns -1; a failed cover write is only logged.
	 */
	public int saveLocalVideo(String localVideoPath, byte[] coverJpeg, int iQuestionId, String questionName, int sceneId) {
		File sourceVideoFile = new File(localVideoPath);
        // The MD5 is taken from the source before copying and becomes the key that decides between
        // a new row and an update.
        String video_md5 = Utils.getFileMD5(sourceVideoFile);
        String video_name = sourceVideoFile.getName();
        
        File videoSavePath = Utils.getDiskCacheDir(HuanjuwanApplication.getAppContext(), "saved_video");
        File saveVideoFile = new File(videoSavePath, video_name);
        // Example: clip.mp4 gives clip.jpeg. Every .mp4 in the name is replaced, and a name
        // without one is left as it is.
        String cover_filename = video_name.replace(".mp4", ".jpeg");
        File saveCoverFile = new File(videoSavePath, cover_filename);
        
        // File.delete here removes an empty directory of that name and does nothing when the path
        // does not exist. An existing regular file is left in place for the copy.
        if(!saveVideoFile.exists() || !saveVideoFile.isFile()) {
        	saveVideoFile.delete();
        }
        try {
			FileUtils.copyFile(sourceVideoFile, saveVideoFile);
		} catch (IOException e) {
			Log.e(TAG, "Error on Copy video file", e);
			return -1;
		}
        
        if(!saveCoverFile.exists() || !saveCoverFile.isFile()) {
        	saveCoverFile.delete();
        }
        try {
			// The cover path is stored in the row whether or not this write succeeds.
			FileUtils.write(coverJpeg, saveCoverFile);
		} catch (Exception e) {
			Log.e(TAG, "Error on Copy cover file", e);
		}
        
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setLocalVideoPath(saveVideoFile.getAbsolutePath());
        videoInfo.setVideoMd5(video_md5);
        videoInfo.setLocalCoverPath(saveCoverFile.getAbsolutePath());
        videoInfo.setQuestionId(iQuestionId);
        videoInfo.setQuestionName(questionName);
		videoInfo.setSceneId(sceneId);
        // Passing null makes the helper look up the MD5 first, so saving the same video again
        // updates its row instead of adding one.
        return mHuanDBHelper.insertOrUpdateLocalVideo(null, videoInfo);
	}
    /**
     * Removes only the database row; the copied video and cover files stay in the cache directory.
     */
    public int deleteLocalVideo(int id) {
        return mHuanDBHelper.deleteLocalVideo(id);
    }
}
