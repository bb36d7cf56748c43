/*
 * Builds its layout in code: a full-screen SurfaceView preview with a word label on a translucent
 * strip along the bottom. The camera opens in onResume (the first front-facing one, otherwise the
 * default one) and is released in onPause. The preview starts when both a camera and a surface
 * exist, from onResume or from surfaceChanged, whichever comes last. takePicture gives the host a
 * null bitmap at once when there is no camera or the shot cannot start; otherwise decodePhoto
 * downsamples and turns the JPEG upright before the host gets it.
 */
package com.duowan.huanjuwan.whoisspyoffline;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * Camera preview with the player's word over it. takePicture() shoots a photo (front camera when
 * there is one) and hands it to the host activity, which must implement TakePictureCallback.
 */
public class TakePictureFragment extends Fragment implements SurfaceHolder.Callback {
	private static final String TAG = "TakePictureFragment";
	// photos are decoded down to about this width
	private static final int PHOTO_WIDTH = 800;

	/**
	 * Set in onAttach; every result path calls it.
	 */
	private TakePictureCallback mCallback;
	private TextView mWordTextView;
	private String mWord;

	/**
	 * Null while paused or after a failed open, and takePicture relies on that.
	 */
	private Camera mCamera;
	private boolean mFrontCamera = false;
	/**
	 * Degrees from CameraInfo.orientation, used both for the preview and for turning the photo.
	 */
	private int mCameraOrientation = 0;
	/**
	 * Non-null only while the preview surface exists.
	 */
	private SurfaceHolder mHolder;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Casting at attach makes a host without the interface fail early instead of at the
			// first picture.
			mCallback = (TakePictureCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement TakePictureCallback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		SurfaceView preview = new SurfaceView(getActivity());
		root.addView(preview, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mWordTextView = new TextView(getActivity());
		mWordTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		mWordTextView.setTextColor(Color.WHITE);
		mWordTextView.setBackgroundColor(0x80000000);
		mWordTextView.setGravity(Gravity.CENTER);
		root.addView(mWordTextView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		// setWord may have run before the view existed
		mWordTextView.setText(mWord);

		preview.getHolder().addCallback(this);
		// Needed by older platform versions for a camera preview surface; newer ones ignore it.
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		return root;
	}

	/**
	 * May be called before the view exists; the word is shown once it does.
	 */
	public void setWord(String word) {
		mWord = word;
		if (mWordTextView != null) {
			mWordTextView.setText(word);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		openCamera();
		if (mHolder != null) {
			// If the surface outlived the pause, no surfaceChanged follows, so the preview must
			// start here.
			startPreview();
		}
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	/**
	 * Without a camera the callback gets null at once, so the round can go on.
	 */
	public void takePicture() {
		if (mCamera == null) {
			mCallback.onPictureTaken(null);
			return;
		}
		try {
			// Shutter and raw callbacks are null; only the JPEG callback is used.
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Null data or an undecodable JPEG reaches the host as a null bitmap.
					mCallback.onPictureTaken(decodePhoto(data));
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "Error on taking picture", e);
			mCallback.onPictureTaken(null);
		}
	}

	/**
	 * Decodes the JPEG and turns it upright; the front camera's photo is mirrored like its preview.
	 */
	private Bitmap decodePhoto(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int sample = 1;
		// Example: a 3264×2448 photo has a short side of 2448; 2448 / 2 = 1224 is at least 800, so
		// sample becomes 2, and 2448 / 4 = 612 is not, so it decodes at 1632×1224.
		while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= PHOTO_WIDTH) {
			sample *= 2;
		}
		// Fresh options so the bounds-only flag from the first pass is not carried into the real
		// decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bmp == null) {
			return null;
		}
		Matrix mtx = new Matrix();
		mtx.postRotate(mCameraOrientation);
		if (mFrontCamera) {
			// Mirroring after the rotation flips the already upright picture horizontally.
			mtx.postScale(-1, 1);
		}
		Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mtx, true);
		// createBitmap can return the source itself, which must not be recycled then.
		if (rotated != bmp) {
			bmp.recycle();
		}
		return rotated;
	}

	private void openCamera() {
		if (mCamera != null) {
			return;
		}
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int count = Camera.getNumberOfCameras();
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCamera = Camera.open(i);
					mFrontCamera = true;
					mCameraOrientation = info.orientation;
					break;
				}
			}
			if (mCamera == null) {
				// no front camera: the default (back) one
				mCamera = Camera.open();
				mFrontCamera = false;
				mCameraOrientation = 0;
				if (count > 0) {
					// The default camera takes the orientation reported for camera 0.
					Camera.getCameraInfo(0, info);
					mCameraOrientation = info.orientation;
				}
			}
			if (mCamera != null) {
				// portrait screen: the front preview is mirrored, so its turn is reversed
				mCamera.setDisplayOrientation(mFrontCamera ? (360 - mCameraOrientation) % 360 : mCameraOrientation);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "Error on opening camera", e);
			// A failed open, for example while another app holds the camera, leaves no camera, so
			// takePicture returns null.
			mCamera = null;
		}
	}

	private void startPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Error on starting preview", e);
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The preview is stopped before the camera is released so the camera can be opened
			// again on resume.
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mHolder = holder;
		if (mCamera != null) {
			// The preview is stopped and started again on the changed surface.
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (mCamera != null) {
			// The surface the preview draws into is gone; the camera itself is kept until onPause.
			mCamera.stopPreview();
		}
	}
}
