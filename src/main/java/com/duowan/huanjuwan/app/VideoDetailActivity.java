package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.duowan.huanjuwan.app.beans.VideoInfo;

/**
 * Plays one video: the local file of a saved recording, else the server's URL. Expects the
 * VideoInfo under "video_info".
 */
public class VideoDetailActivity extends Activity {
	private static final String TAG = "VideoDetailActivity";

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);

		VideoInfo info = (VideoInfo) getIntent().getSerializableExtra("video_info");
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "play error " + what + "/" + extra);
				Toast.makeText(VideoDetailActivity.this, R.string.video_play_failure, Toast.LENGTH_SHORT).show();
				finish();
				return true;
			}
		});
		// local rows carry only the file path, server rows only the URL
		if (info.getLocalVideoPath() != null) {
			mVideoView.setVideoPath(info.getLocalVideoPath());
		} else {
			mVideoView.setVideoURI(Uri.parse(info.getVideoUrl()));
		}

		findViewById(R.id.video_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		mVideoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// starts playing, and goes on after a pause
		mVideoView.start();
	}
}
