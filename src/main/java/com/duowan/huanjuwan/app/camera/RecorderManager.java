package com.duowan.huanjuwan.app.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.duowan.huanjuwan.app.common.Utils;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records a video in segments (each start/stop is one MP4 file) from the CameraManager's camera,
 * up to MAX_DURATION ms in all, and joins the segments into one MP4.
 */
public class RecorderManager {
	private static final String TAG = "RecorderManager";
	private static final int MAX_DURATION = 30000;

	private CameraManager mCameraManager;
	private SurfaceView mSurfaceView;
	private File mDir;

	private MediaRecorder mRecorder;
	private String mCurrentFile;
	private long mStartTime = 0;
	private boolean mStart = false;
	// finished segments and their total length in ms
	private List<String> mSegments = new ArrayList<String>();
	private int mRecordedTime = 0;

	public RecorderManager(CameraManager cameraManager, SurfaceView surfaceView, Activity activity) {
		mCameraManager = cameraManager;
		mSurfaceView = surfaceView;
		mDir = Utils.getDiskCacheDir(activity, "video_record");
	}

	/**
	 * Starts a new segment; withAudio records the microphone too. Does nothing while recording, at
	 * the cap, or with the camera closed.
	 */
	public void startRecord(boolean withAudio) {
		Camera camera = mCameraManager.getCamera();
		if (mStart || mRecordedTime >= MAX_DURATION || camera == null) {
			return;
		}
		// taking the snapshot stops the preview
		mCameraManager.startPreview();
		Camera.Size size = camera.getParameters().getPreviewSize();
		mDir.mkdirs();
		mCurrentFile = new File(mDir, "segment_" + System.currentTimeMillis() + ".mp4").getPath();

		camera.unlock();
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setCamera(camera);
			if (withAudio) {
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			}
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoSize(size.width, size.height);
			recorder.setVideoEncodingBitRate(2 * 1024 * 1024);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			if (withAudio) {
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
			recorder.setOrientationHint(mCameraManager.getRecordOrientation());
			recorder.setOutputFile(mCurrentFile);
			recorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Error on starting recorder", e);
			recorder.release();
			camera.lock();
			new File(mCurrentFile).delete();
			return;
		}
		mRecorder = recorder;
		mStartTime = System.currentTimeMillis();
		mStart = true;
	}

	/**
	 * Ends the current segment. A segment too short to hold any frame is dropped.
	 */
	public void stopRecord() {
		stopRecord(System.currentTimeMillis());
	}

	private void stopRecord(long now) {
		if (!mStart) {
			return;
		}
		mStart = false;
		// no segment counts past the cap
		int elapsed = (int) Math.min(now - mStartTime, MAX_DURATION - mRecordedTime);
		boolean saved = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			Log.e(TAG, "Error on stopping recorder", e);
			saved = false;
		}
		mRecorder.release();
		mRecorder = null;
		Camera camera = mCameraManager.getCamera();
		if (camera != null) {
			camera.lock();
		}
		if (saved) {
			mSegments.add(mCurrentFile);
			mRecordedTime += elapsed;
		} else {
			new File(mCurrentFile).delete();
		}
	}

	/**
	 * Total ms recorded at now, over all segments; at MAX_DURATION the recording is stopped.
	 */
	public int checkIfMax(long now) {
		if (mStart && mRecordedTime + (now - mStartTime) >= MAX_DURATION) {
			stopRecord(now);
		}
		if (mStart) {
			return mRecordedTime + (int) (now - mStartTime);
		}
		return mRecordedTime;
	}

	public int getDuration() {
		return checkIfMax(System.currentTimeMillis());
	}

	/**
	 * Joins the segments in order into a new MP4 file and returns its path, or null when there is
	 * nothing to join or the join fails. The segments stay until reset().
	 */
	public String combineVideoFiles() {
		if (mSegments.isEmpty()) {
			return null;
		}
		File out = new File(mDir, "video_" + System.currentTimeMillis() + ".mp4");
		FileOutputStream fos = null;
		try {
			List<Track> videoTracks = new ArrayList<Track>();
			List<Track> audioTracks = new ArrayList<Track>();
			for (String path : mSegments) {
				Movie movie = MovieCreator.build(path);
				for (Track track : movie.getTracks()) {
					if ("vide".equals(track.getHandler())) {
						videoTracks.add(track);
					} else if ("soun".equals(track.getHandler())) {
						audioTracks.add(track);
					}
				}
			}
			Movie result = new Movie();
			if (!videoTracks.isEmpty()) {
				result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
			}
			if (!audioTracks.isEmpty()) {
				result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			}
			Container container = new DefaultMp4Builder().build(result);
			fos = new FileOutputStream(out);
			container.writeContainer(fos.getChannel());
			return out.getPath();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Error on combining video files", e);
			out.delete();
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Stops any recording and deletes the segments.
	 */
	public void reset() {
		stopRecord();
		for (String path : mSegments) {
			new File(path).delete();
		}
		mSegments.clear();
		mRecordedTime = 0;
	}

	public boolean isStart() {
		return mStart;
	}
}
