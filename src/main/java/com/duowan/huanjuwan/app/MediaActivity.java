/*
 * Records a short video from the camera preview in one or more segments, with a 30 s cap and a 5 s
 * minimum, and then hands the result to PlayVideoActivity. The camera is opened from onResume when
 * the surface survived a pause, or otherwise from surfaceCreated, and hasSurface records which
 * case applies. VideoRecordFragment's buttons drive startRecordVideo, stopRecordVideo,
 * combineVideo and resetCamera. The first start of a session takes a still picture, decodes it and
 * rotates it in the background, then starts recording; later starts skip the picture. A runnable
 * posted to the handler polls the recorder's elapsed time every 10 ms, and the handler widens the
 * progress view to match.
 */
package com.duowan.huanjuwan.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.camera.CameraManager;
import com.duowan.huanjuwan.app.camera.RecorderManager;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.ProgressView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * For video record
 *
 */
@SuppressLint("ValidFragment")
public class MediaActivity extends FragmentActivity{

	private static final String TAG = "MediaActivity";

	/** ImageView object for setting snapshot image*/
	private ImageView mImageView;
	/** the surfaceview for camera display  */
	private SurfaceView mSurfaceView = null;

	/**
	 * True while the preview surface exists; set in surfaceCreated and cleared in
	 * surfaceDestroyed.
	 */
	private boolean hasSurface = false;
	
	/**
	 * Runs on the main thread; handleMessage reads msg.arg1 as elapsed recording time in ms.
	 */
	Handler handler = null;
	private Runnable progressRunnable = null;

	/** button for back to prev activity */
	private Button mCloseBtn;
	private Button mSwitchCameraBtn;

	private ProgressView mProgressView;
	
	private TextView mHintView;

	/** the min time for video capture */
	private static final int MIN_VIDEO_DURATION = 5000;

	private String mVideoFilePath = null;

	private CameraManager mCameraManager = null;
	
	/** object for video recorder*/
	private RecorderManager mRecorder = null;

	private int mQuestionId = -1;

	private String mQuestionName = "";
	
	/**
	 * Null means the next start must take a snapshot first; a non-null value is reused, so later
	 * segments start recording at once.
	 */
	private Bitmap mSnapshotBmp = null;
	
	/**
	 * Stays null when the activity is recreated, because the fragment is added only on a fresh
	 * start.
	 */
	private VideoRecordFragment mRecordFragment = null;

	/**
	 * A non-zero id replaces the question name with text from SceneManager's current scene.
	 */
	private int mSceneId = 0;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_media);
		
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would place a second copy in function_layout.
		if(saveInstanceState == null){
			mRecordFragment = new VideoRecordFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.function_layout, mRecordFragment).commit();
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("question_id"))
				mQuestionId = intent.getIntExtra("question_id", -1);
			if (intent.hasExtra("question_name"))
				mQuestionName = intent.getStringExtra("question_name");
			if(intent.hasExtra("sceneID")){
				mSceneId = intent.getIntExtra("sceneID", 0);
				// Punish type 0 shows the scene name; any other type shows its result description.
				if(mSceneId != 0){
					SceneInfo sceneInfo = SceneManager.getInstance().getSceneInfo();
					if(sceneInfo.getPunishType() == 0)
						mQuestionName = sceneInfo.getName();
					else
						mQuestionName = sceneInfo.getResultDescription();
				}
			}
		}
		mImageView = (ImageView)findViewById(R.id.imageview);
		mSurfaceView = (SurfaceView)findViewById(R.id.surfaceview);
		mCloseBtn = (Button)findViewById(R.id.close_btn);
		mSwitchCameraBtn = (Button)findViewById(R.id.switch_camera_btn);
		mProgressView = (ProgressView)findViewById(R.id.progressview);
		mHintView = (TextView)findViewById(R.id.take_video_hint);
		// Hands both limits to the progress view.
		mProgressView.setCursorTime(MIN_VIDEO_DURATION,MAX_VIDEO_DURATION);
		
		
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mSwitchCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preview must stop before the switch and restart after it; any failure is only
				// logged, so the preview may stay stopped.
				try {
					mCameraManager.stopPreview();
					mCameraManager.switchCamera(mSurfaceView.getHolder());
					mCameraManager.startPreview();
				} catch (Exception e) {
					Log.e(TAG, "Error on switch Camera", e);
				}
			}
		});
		
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				ViewGroup parent =  (ViewGroup) mProgressView.getParent();
				int parentWidth = parent.getMeasuredWidth();
				// Scales elapsed time to the parent's width, for example 15000 ms in a 720 px
				// parent gives 15000 / 30000 * 720 = 360 px.
				double childWidth = msg.arg1 * 1.0 / MAX_VIDEO_DURATION * parentWidth;
				mProgressView.setWidth((int)childWidth);
				mProgressView.invalidate();
				// At the cap the screen returns to its stopped state: close and start buttons
				// shown, stop button hidden.
				if(msg.arg1 >= MAX_VIDEO_DURATION){
					mSwitchCameraBtn.setVisibility(View.INVISIBLE);
					mCloseBtn.setVisibility(View.VISIBLE);
					// Guarded because mRecordFragment is null after recreation.
					if (mRecordFragment != null) {
						mRecordFragment.showStartRecordingButtons();
						mRecordFragment.showStopRecordingButton(View.INVISIBLE);
					}
				}
				super.handleMessage(msg);
			}
		};
		
		progressRunnable = new ProgressRunnable();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		// Clearing the snapshot each time the activity becomes visible makes the next recording
		// start take a fresh picture.
		mSnapshotBmp = null;
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// A new manager on every resume; the recorder below is built afterwards so it wraps this
		// new manager and not one closed in onPause.
		mCameraManager = new CameraManager(this);

		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			try {
				initCamera(mSurfaceView.getHolder());
			} catch (IOException ioe) {
				Toast.makeText(this, getString(R.string.msg_camera_framework_bug), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			mSurfaceView.getHolder().addCallback(mSurfaceCallback);
			// Push buffers let the camera feed the surface directly.
			mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		mRecorder = new RecorderManager(mCameraManager, mSurfaceView, MediaActivity.this);
	}

	@Override
	protected void onPause() {
		// Releases the camera on every pause; onResume opens it again.
		mCameraManager.closeDriver();
		// The callback stays installed while a surface exists so surfaceDestroyed can still clear
		// hasSurface.
		if (!hasSurface) {
			mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Stops the progress poll so it cannot post again after destruction.
		handler.removeCallbacks(progressRunnable);
		if(mCameraManager!=null){
			mCameraManager.closeDriver();
		}
		if (!hasSurface) {
			mSurfaceView.getHolder().removeCallback(mSurfaceCallback);
		}
		super.onDestroy();
	}
	
	private static final int MAX_VIDEO_DURATION = 30000;
	
	/**
	 * Polls every 10 ms. checkIfMax gets the current wall-clock time and returns elapsed ms.
	 * Polling stops once the maximum is reached, after sending that final message, or when the
	 * segment is stopped or the screen goes.
	 */
	private class ProgressRunnable implements Runnable{
		public void run() {
			int delayTime = 10;
			// checkIfMax receives the current wall-clock time in ms and returns the elapsed
			// recording time in ms.
			int time = mRecorder.checkIfMax(new Date().getTime());
			Message msg = new Message();
			msg.arg1 = time;
			handler.sendMessage(msg);
			// The message carrying the cap is still sent, so the handler can restore the
			// stopped-state buttons before polling ends.
			if(time >= MAX_VIDEO_DURATION){
				return;
			}
			handler.postDelayed(this, delayTime);
		}
	}
	
	private void runProgressCheck(){
		handler.post(progressRunnable);
	}
	
	/**
	 * surfaceview callback method.
	 */
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			hasSurface = false;
			mCameraManager.closeDriver();
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Sizes the views only on the first creation; a repeat call while the surface exists
			// does nothing.
			if (!hasSurface) {
				hasSurface = true;
				try {
					initCamera(holder);
				} catch (IOException ioe) {
					Toast.makeText(MediaActivity.this, getString(R.string.msg_camera_framework_bug), Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				Point cameraResolution = mCameraManager.getCameraResolution();
				ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
				// Camera x and y are swapped, because the resolution is landscape while the camera
				// is opened for portrait.
				int width = cameraResolution.y;
				int height = cameraResolution.x;
				Utils.LogDebug(TAG, "camera, width="+width+", height="+height);
				Point displaySize = Utils.getDisplaySize(getApplicationContext());
				Utils.LogDebug(TAG, "Screen, width="+displaySize.x+", height="+displaySize.y);
				// Fits the preview to screen width, keeping its ratio; for example 1280x720 from
				// the camera gives width 720 and height 1280, so a 1080 px screen gets 1080 * 1280
				// / 720 = 1920 px. Multiplying before dividing keeps integer precision.
				height = displaySize.x * height / width;
				width = displaySize.x;
				Utils.LogDebug(TAG, "surface, width="+width+", height="+height);
				params.width = width;
				params.height = height;
				mSurfaceView.setLayoutParams(params);
				//Set the imageview same params with surfaceview
				params = mImageView.getLayoutParams();
				params.width = width;
				params.height = height;
				mImageView.setLayoutParams(params);
			}
		}
		// Restarting the preview picks up the new surface format or size.
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mCameraManager.stopPreview();
			mCameraManager.startPreview();
		}
	};

	/**
	 * Init camera
	 * @param surfaceHolder
	 * @throws IOException
	 */
	private void initCamera(SurfaceHolder surfaceHolder) throws IOException {
		try {			
			// An already open camera is kept, so calls from both onResume and surfaceCreated open
			// it only once.
			if (mCameraManager.isOpen()) {
				return;
			}
			mCameraManager.openDriver(surfaceHolder, Camera.CameraInfo.CAMERA_FACING_BACK, Configuration.ORIENTATION_PORTRAIT);
		} catch (Exception e) {
			Log.e(TAG, "Error on open Camera", e);
			// Any failure becomes an IOException; both callers then show a toast and finish the
			// activity.
			throw new IOException(e.getMessage());
		}
	}

	public void muteAll(boolean isMute) {
        List<Integer> patchedStreams = new ArrayList<Integer>();

        Field[] fields = AudioManager.class.getFields();
        for (Field field : fields) {
            if (field.getName().startsWith("STREAM_") && Modifier.isStatic(field.getModifiers())
                    && field.getType() == int.class) {
                try {
                    Integer streamType = (Integer) field.get(null);
                    patchedStreams.add(streamType);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                }
            }
        }
    }
	
	private void takeSnapshot(){
		// Only the JPEG callback is given, so the shutter and raw stages pass no data.
		mCameraManager.getCamera().takePicture(null, null,new Camera.PictureCallback() {

	    	@Override
			public void onPictureTaken(byte[] data, Camera camera) {
	    		// The decoded picture is stored at once; the rotation task replaces it only on
	    		// success.
	    		mSnapshotBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
	    		RotateImageTask task = new RotateImageTask(new RotateImageCallback() {
					@Override
					public void onSuccess(Bitmap bmp) {
						mSnapshotBmp = bmp;
					}
					public void onFailed() {
					}
	    		});
	    		task.execute(mSnapshotBmp);
				// Recording starts inside the callback, after the picture is taken, and does not
				// wait for the rotation to finish.
				mRecorder.startRecord(true);
				mRecordFragment.showStopRecordingButton(View.VISIBLE);
			}
	    });
	}
	
	private void startRecordVideo() {
		// Hint, switch and close controls stay hidden for the whole segment; stopRecordVideo shows
		// close again.
		mHintView.setVisibility(View.INVISIBLE);
		mSwitchCameraBtn.setVisibility(View.INVISIBLE);
		mCloseBtn.setVisibility(View.INVISIBLE);
		// Polling starts before the recorder does; in the snapshot path the recorder starts later,
		// from the picture callback.
		runProgressCheck();
		try {
			if (mSnapshotBmp == null) {
				takeSnapshot();
			} else {
				mRecorder.startRecord(true);
				mRecordFragment.showStopRecordingButton(View.VISIBLE);
			}
		} finally {
			muteAll(true);
		}
	}

	private void stopRecordVideo(){
		// The progress poll ends with the segment; the next start posts it again.
		handler.removeCallbacks(progressRunnable);
		// Switching camera stays blocked once any segment exists, so every segment uses the same
		// camera.
		mSwitchCameraBtn.setVisibility(View.INVISIBLE);
		mCloseBtn.setVisibility(View.VISIBLE);
		try {
			mRecorder.stopRecord();
			
		} finally {
			muteAll(false);
		}
	}
	
	private void combineVideo(){
		// Under 5000 ms recorded, a hint appears and the segments are kept, so the user can record
		// more before confirming.
		if(mRecorder.getDuration() < MIN_VIDEO_DURATION){
			
			mHintView.setText(R.string.video_duration_hint);
			mHintView.setVisibility(View.VISIBLE);
			return;
		}
		
		mVideoFilePath = mRecorder.combineVideoFiles();
		// The recorder is reset only after combining, so the combined path is read first.
		mRecorder.reset();
		openPlayVideoActivity();
	}
	
	private void resetCamera(){
		// Discards the recorded segments and the snapshot, so the next start takes a new picture.
		mRecorder.reset();
		mSnapshotBmp = null;
	}
	
	private void openPlayVideoActivity(){
		Intent showPageIntent = new Intent(this, PlayVideoActivity.class);
		showPageIntent.putExtra("videoPath", mVideoFilePath);
		showPageIntent.putExtra("question_id", mQuestionId);
		showPageIntent.putExtra("question_name", mQuestionName);
		showPageIntent.putExtra("sceneID", mSceneId);
		// The snapshot goes as JPEG bytes at quality 100 under "image_data", next to the combined
		// video path and the question and scene data.
		byte[] buff = BitmapUtils.bmpToJPEGByteArray(mSnapshotBmp, 100, false);
		showPageIntent.putExtra("image_data", buff);
		startActivity(showPageIntent);
		// Finishing here means Back from the player does not return to this recorder.
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the recorder reports that it has started.
		if (mRecorder != null && mRecorder.isStart()) {
		} else {
			finish();
		}
	}
	
	/**
	 * Fragment for recording shortcuts
	 */
	public static class VideoRecordFragment extends Fragment {

		/**
		 * Start, stop, confirm, cancel and trash controls; initStyle gives their starting state,
		 * and the click handlers move between the others.
		 */
		private Button mVideoBtn, mVideoStopBtn, mConfirmBtn, mCancelBtn, mTrashBtn;
		
		public VideoRecordFragment() {}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_video_record, container, false);
			mVideoBtn = (Button)rootView.findViewById(R.id.video_button);
			mVideoStopBtn = (Button)rootView.findViewById(R.id.video_stop_button);
			mConfirmBtn = (Button)rootView.findViewById(R.id.confirm_button);
			mCancelBtn = (Button)rootView.findViewById(R.id.cancel_button);
			mTrashBtn = (Button)rootView.findViewById(R.id.trash_button);
			mVideoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The analytics event records whether the recording is tied to a question:
					// false when no question_id extra was given (-1).
					if (media().mQuestionId == -1) {
						HashMap<String, String> itemIdMap = new HashMap<String, String>();
						itemIdMap.put("is_relate_question", String.valueOf(false));
						MobclickAgent.onEvent(getActivity(), "click_shooting_video_button", itemIdMap);
					} else {
						HashMap<String, String> itemIdMap = new HashMap<String, String>();
						itemIdMap.put("is_relate_question", String.valueOf(true));
						MobclickAgent.onEvent(getActivity(), "click_shooting_video_button", itemIdMap);
					}
					hideStartRecordingButtons();
					media().startRecordVideo();
				}
			});
			mVideoStopBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hides stop first, then stops, then offers start, confirm and cancel for the
					// next step.
					showStopRecordingButton(View.INVISIBLE);
					media().stopRecordVideo();
					showStartRecordingButtons();
				}
			});
			mConfirmBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					media().combineVideo();
				}
			});
			mCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// change cancel button to trash button
					mTrashBtn.setVisibility(View.VISIBLE);
					mCancelBtn.setVisibility(View.GONE);
				}
			});
			mTrashBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					media().resetCamera();
					// Returns the buttons to the starting state after the segments are thrown
					// away.
					initStyle();
				}
			});
			
			return rootView;
		}

		@Override
		public void onResume() {
			// Resets the buttons on every resume, before the superclass call.
			initStyle();
			super.onResume();
		}
		
		// static, as the support library adds only static fragments
		private MediaActivity media() {
			return (MediaActivity) getActivity();
		}

		public void initStyle(){
			mVideoBtn.setVisibility(View.VISIBLE);
			mVideoStopBtn.setVisibility(View.INVISIBLE);
			mConfirmBtn.setVisibility(View.INVISIBLE);
			mCancelBtn.setVisibility(View.INVISIBLE);
			mTrashBtn.setVisibility(View.INVISIBLE);
		}
		
		public void hideStartRecordingButtons(){
			mVideoBtn.setVisibility(View.INVISIBLE);
			mConfirmBtn.setVisibility(View.INVISIBLE);
			mCancelBtn.setVisibility(View.INVISIBLE);
			mTrashBtn.setVisibility(View.INVISIBLE);
		}
		public void showStopRecordingButton(int visibility){
			mVideoStopBtn.setVisibility(visibility);
		}
		
		public void showStartRecordingButtons(){
			mVideoBtn.setVisibility(View.VISIBLE);
			mConfirmBtn.setVisibility(View.VISIBLE);
			mCancelBtn.setVisibility(View.VISIBLE);
			mTrashBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Builds a .jpeg path under saved_video in the disk cache dir, named
	 * year_month_day_hourminutesecond; two calls in the same second give the same name.
	 */
	public String genImageFileName(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		String file_name = sdf.format(new Date(System.currentTimeMillis()));
		return Utils.getDiskCacheDir(HuanjuwanApplication.getAppContext()) + "/saved_video/" + file_name + ".jpeg";
	}
	
	/**
	 * AsyncTask for rotating image
	 *
	 */
	private class RotateImageTask extends AsyncTask<Bitmap, Void, Boolean> {

		/**
		 * Rotated result, written in doInBackground and read in onPostExecute.
		 */
		private RotateImageCallback cb;
		private Bitmap bmp;
		
		public RotateImageTask(RotateImageCallback cb) {
			this.cb = cb;
		}
		
		@Override
		protected Boolean doInBackground(Bitmap... params) {
			// Returns false only when no bitmap is passed; the callback then gets onFailed.
			if(params==null || params.length==0){
				return false;
			}
			Bitmap org = params[0];
			Matrix mtx = new Matrix();
			// Front camera: rotate 270 degrees, then mirror horizontally with a -1 x scale. Back
			// camera: rotate 90 degrees. Otherwise the matrix stays identity.
			if(mCameraManager.isUseFrontCamera()){
				mtx.postRotate(270);
				mtx.postScale(-1, 1);
			} else if(mCameraManager.isUseBackCamera()){
				mtx.postRotate(90);
			}
			bmp = Bitmap.createBitmap(org, 0, 0, org.getWidth(), org.getHeight(), mtx, true);
			// The source bitmap is recycled here, so only the returned copy may be drawn
			// afterwards.
			org.recycle();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread, so the callback may set mSnapshotBmp directly.
			if (cb != null) {
				if(result){
					cb.onSuccess(bmp);
				} else {
					cb.onFailed();
				}
			}
		}
	}
	
	private interface RotateImageCallback {
		void onSuccess(Bitmap bmp);
		void onFailed();
	}
}
