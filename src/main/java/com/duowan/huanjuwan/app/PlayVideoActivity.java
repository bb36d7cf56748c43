/*
 * Plays back a recorded video full screen, with a snapshot of its first frame shown until the user
 * presses play. onCreate reads the path, question, scene and encoded snapshot bytes from the
 * intent, then sizes the preview image and the VideoView to the screen width. A Handler-driven
 * runnable polls the VideoView position every 10 ms and stretches the ProgressView to match. The
 * play and stop buttons switch between starting and pausing, with isPlaying and mStopPosition
 * remembering where to resume. The next button hands the same extras on to ShareVideoActivity and
 * closes this screen, while the close button and the back key both open a reusable give-up dialog.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.views.ProgressView;
import com.umeng.analytics.MobclickAgent;

public class PlayVideoActivity extends Activity {
	
	private final static String TAG = "PlayVideoActivity";
	
	private VideoView  mVideoView; //可以播放视频的View
	private ProgressView mProgressView; //显示视频播放进度的View
	/**
	 * Guards playVideo and pausePlayVideo so repeated taps neither restart nor re-save the
	 * position; pausePlayVideo and stop clear it.
	 */
	private boolean isPlaying = false;//是否播放
	private String mVideoFilePath = null;//录制的视频文件路径
	/**
	 * Position in milliseconds saved by pausePlayVideo; zero means the next play reloads the file
	 * from the start through startPlay, and any other value means seek and resume.
	 */
	private int mStopPosition = 0;//停止位置
	private Point mScreenSize;//屏幕尺寸
	
	private Button mCloseBtn = null;//关闭按钮
	private Button mNextBtn = null;//下一步按钮
	
	private int mQuestionId = -1; //要播放的视频问题ID
	private String mQuestionName = ""; //要播放视频的问题标题
	private Bitmap mSnapshotBmp = null;//视频首帧快照 
	private Button mPlayButton = null; //播放按钮
	private Button mStopButton = null; //停止按钮
	private ImageView mImageView = null; //用于显示视频首帧
	
	private Handler handler = null; 
	private Runnable progressRunnable = null;
	private Dialog giveUpVideoDialog = null;
	
	/**
	 * Passed through unchanged to ShareVideoActivity; stays 0 when the intent carries no sceneID.
	 */
	private int mSceneId=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, otherwise the window feature call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//设置无标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN ); //设置全屏显示
		
		setContentView(R.layout.activity_play_video);
		
		//获得屏幕尺寸
		mScreenSize = Utils.getDisplaySize(getApplicationContext());
		
		//获得控件
		mCloseBtn = (Button) findViewById(R.id.close_btn);
		mVideoView = (VideoView) findViewById(R.id.videoview);
		mProgressView = (ProgressView) findViewById(R.id.progressview);
		mNextBtn = (Button) findViewById(R.id.next_btn);
		mPlayButton = (Button)findViewById(R.id.play_video_button);
        mStopButton = (Button)findViewById(R.id.stop_video_button);   
        mImageView = (ImageView)findViewById(R.id.imageview);
        
		//获得传递过来的参数，要播放的视频路径
        Intent passedIntent = getIntent();
        if(passedIntent != null){
        	if(passedIntent.hasExtra("videoPath")){
        		mVideoFilePath = passedIntent.getStringExtra("videoPath");
        	}
        	if(passedIntent.hasExtra("question_id")){
        		mQuestionId = passedIntent.getIntExtra("question_id", -1);
        	}
        	if(passedIntent.hasExtra("question_name")){
        		mQuestionName = passedIntent.getStringExtra("question_name");
        	}
        	if(passedIntent.hasExtra("image_data")){
        		byte[] imageData = passedIntent.getByteArrayExtra("image_data");
        		// The decoded bitmap is used for the preview and is encoded to bytes again when
        		// moving on to the share screen.
        		mSnapshotBmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        	}
        	if(passedIntent.hasExtra("sceneID")){
         		mSceneId = passedIntent.getIntExtra("sceneID",0);
        	}
        }
        
        //若首帧截图不为空则显示首帧画面
        if(mSnapshotBmp != null){
        	ViewGroup.LayoutParams videoParams = mImageView.getLayoutParams();
        	int calculatedWidth = mScreenSize.x;
        	// Height keeps the snapshot's aspect ratio at full screen width, and multiplying
        	// before dividing keeps integer precision, e.g. a 480x640 snapshot on a
        	// 1080-pixel-wide screen gives 640*1080/480 = 1440.
        	int calculatedHeight = mSnapshotBmp.getHeight()*mScreenSize.x/mSnapshotBmp.getWidth(); 
        	videoParams.width = calculatedWidth;
        	videoParams.height = calculatedHeight;
        	mImageView.setLayoutParams(videoParams);
        	
        	// The video view gets exactly the same size as the preview image.
        	videoParams = mVideoView.getLayoutParams();
        	videoParams.width = calculatedWidth;
        	videoParams.height = calculatedHeight;
        	mVideoView.setLayoutParams(videoParams);
        	
        	mImageView.setImageBitmap(mSnapshotBmp);
        }
        
		//点击关闭按钮弹出放弃视频的对话框
        mCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showGiveUpVideoBox();
			}
		});
		
		//点击下一步按钮到分享页面
        mNextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent shareVideoIntent = new Intent(PlayVideoActivity.this, ShareVideoActivity.class);
				shareVideoIntent.putExtra("videoPath", mVideoFilePath);
				shareVideoIntent.putExtra("question_id", mQuestionId);
				shareVideoIntent.putExtra("sceneID", mSceneId);
				shareVideoIntent.putExtra("question_name", mQuestionName);
		        // The snapshot travels to the next activity as a byte array extra, the same form
		        // in which this screen received it.
		        byte[] imageData = BitmapUtils.bmpToJPEGByteArray(mSnapshotBmp, 100, false);
		        shareVideoIntent.putExtra("image_data", imageData);
				startActivity(shareVideoIntent);
				// Finishing removes this screen from the back stack, so leaving the share screen
				// does not return to playback.
				finish();
			}
		});
        
        //更新播放进度
        handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Bar width is the played fraction of the parent's measured width, e.g. position
				// 3000 ms of a 12000 ms video in an 800-pixel parent gives 0.25 * 800 = 200
				// pixels.
				int progressWidth = ((ViewGroup)mProgressView.getParent()).getMeasuredWidth();
				double percent = msg.arg1 * 1.0 / mVideoView.getDuration();
				double width = percent * progressWidth;
				mProgressView.setWidth((int)width);
				mProgressView.invalidate();
				super.handleMessage(msg);
			}
		};
		progressRunnable = new ProgressRunnable();
		// The poll loop starts at once and keeps running until onDestroy removes the callback,
		// even while nothing is playing.
		handler.post(progressRunnable);
		
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Utils.LogDebug(TAG, "Video player completion.");
				// Completion only resets the buttons and the saved position; the next play then
				// reloads the video from the beginning through startPlay.
				stop();
			}
		});
        
        //播放视频
        mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing here makes the snapshot visible again after playback starts; onResume
				// only reassigns its bitmap.
				mImageView.setVisibility(View.INVISIBLE);
				mPlayButton.setVisibility(View.INVISIBLE);
				mStopButton.setVisibility(View.VISIBLE);
				
				playVideo();
			}
		});
        
        mStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayButton.setVisibility(View.VISIBLE);
				mStopButton.setVisibility(View.INVISIBLE);
				
				pausePlayVideo();
			}
		});
	}	
	private void showGiveUpVideoBox(){
		View conView = View.inflate(this, R.layout.give_up_vedio_meg_box, null);
		// The dialog is built once and reused on later calls; it is not cancelable, so only its
		// buttons close it.
		if(giveUpVideoDialog == null){
			giveUpVideoDialog = new Dialog(this, R.style.dialog_style);
			giveUpVideoDialog.setContentView(conView);
			giveUpVideoDialog.setCancelable(false);
			giveUpVideoDialog.show();
		}else{
			giveUpVideoDialog.show();
		}
		
		Button cancel_btn = (Button)conView.findViewById(R.id.cancel_btn);
		Button go_on_exit_btn = (Button)conView.findViewById(R.id.go_on_exit_btn);
		
		cancel_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				giveUpVideoDialog.dismiss();
			}
		});
		
		go_on_exit_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				giveUpVideoDialog.dismiss();
				// Confirming exit discards this screen without going on to sharing.
				finish();
			}
		});
	}
	 /**
     * 指定onkeydown键的处理方法
     * 
     * @param keyCode
     *            按下的按键值
     * @param event
     *            按键事件
     * 
     * @return 事件处理完成返回true，否则返回false
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = false;
      // Back is intercepted so leaving goes through the give-up confirmation, like the close
      // button.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
    	  showGiveUpVideoBox();
        handled = true;
      } else {
        handled = super.onKeyDown(keyCode, event);
      }
      return handled;
    }
	@Override
	protected void onResume() {
		// resume and pause mirror each other across the lifecycle, and the snapshot bitmap is
		// reassigned to the image view on each resume.
		mVideoView.resume();
		MobclickAgent.onResume(this);
		if (mSnapshotBmp != null) {
			mImageView.setImageBitmap(mSnapshotBmp);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		mVideoView.pause();
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 停止进度刷新，避免销毁后继续运行
		handler.removeCallbacks(progressRunnable);
		// stopPlayback stops and releases the player, so after this the VideoView would need its
		// path set again to play.
		mVideoView.stopPlayback();
		super.onDestroy();
	}

	/**
	 * Loads the file from mVideoFilePath and plays from the start; playVideo calls it only when no
	 * position is saved.
	 */
	public void startPlay() {
        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoPath(mVideoFilePath);
        mVideoView.start();
    }

    private void playVideo() {
    	if(isPlaying == false){
        	// A nonzero saved position means a pause since the last start or completion, so the
        	// loaded video resumes from that point.
        	if(mStopPosition != 0){
        		mVideoView.seekTo(mStopPosition);
        		mVideoView.start();
        	}else{
        		startPlay();
        	}
        	isPlaying = true;
    	}
    }
    
    private void pausePlayVideo() {
    	if(isPlaying == true){
    		if(mVideoView != null){
        		// The current position is kept so the next play can seek back to it.
        		mStopPosition = mVideoView.getCurrentPosition();
        	}else{
        		mStopPosition = 0;
        	}
    		mVideoView.pause();
        	isPlaying = false;
    	}
    }

    /**
     * Completion handler: resets the controls and the saved position so the next play starts over.
     */
    public void stop() {		
        mPlayButton.setVisibility(View.VISIBLE);
        mStopButton.setVisibility(View.INVISIBLE);
        mStopPosition = 0;
        isPlaying = false;
    }
    
    /**
     * Runs on the main thread, where onCreate built the handler: it reads the current position,
     * sends it as arg1, and reposts itself every 10 ms.
     */
    private class ProgressRunnable implements Runnable{
		@Override
		public void run() {
			int position = 0;
			if( mVideoView != null ){
				position = mVideoView.getCurrentPosition();
			}
			Message msg = new Message();
			msg.arg1 = position;
			handler.sendMessage(msg);
			handler.postDelayed(this, 10);
		}
    }
}
