package com.duowan.huanjuwan.app.camera;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens one camera (back or front) with a preview on a SurfaceHolder, and can switch between them.
 * Every method tolerates a closed camera.
 */
public class CameraManager {
	// largest preview (and so video) size picked
	private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

	private Camera mCamera;
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
	private int mOrientation = 0;
	private boolean mPreviewing = false;

	/**
	 * Nothing opens here; the screen orientation comes with openDriver.
	 */
	public CameraManager(Activity activity) {
	}

	/**
	 * Opens the camera facing cameraFacing (a Camera.CameraInfo.CAMERA_FACING_* value) for a screen
	 * in screenOrientation (a Configuration.ORIENTATION_* value, 1 = portrait), and sets the preview
	 * on holder.
	 */
	public synchronized void openDriver(SurfaceHolder holder, int cameraFacing, int screenOrientation) throws IOException {
		int id = findCamera(cameraFacing);
		Camera camera;
		if (id >= 0) {
			camera = Camera.open(id);
		} else if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			camera = Camera.open();
		} else {
			throw new IOException("No camera facing " + cameraFacing);
		}
		if (camera == null) {
			throw new IOException("Camera not available");
		}
		mOrientation = 0;
		if (id >= 0) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			mOrientation = info.orientation;
		}
		mCamera = camera;
		mFacing = cameraFacing;
		mScreenOrientation = screenOrientation;
		mPreviewing = false;
		try {
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
			if (size != null) {
				params.setPreviewSize(size.width, size.height);
			}
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			camera.setParameters(params);
			camera.setDisplayOrientation(getDisplayOrientation());
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			closeDriver();
			throw e;
		} catch (RuntimeException e) {
			closeDriver();
			throw new IOException(e.getMessage());
		}
	}

	public synchronized boolean isOpen() {
		return mCamera != null;
	}

	public synchronized void closeDriver() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mPreviewing = false;
		}
	}

	public synchronized void startPreview() {
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
		}
	}

	public synchronized void stopPreview() {
		if (mCamera != null && mPreviewing) {
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}

	/**
	 * Reopens on the other camera. Throws, with the current camera kept, when there is no other one.
	 */
	public synchronized void switchCamera(SurfaceHolder holder) throws IOException {
		int other = mFacing == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		if (findCamera(other) < 0) {
			throw new IOException("No camera facing " + other);
		}
		closeDriver();
		openDriver(holder, other, mScreenOrientation);
	}

	/**
	 * The preview size as the sensor gives it (landscape, x > y), or 0x0 when closed.
	 */
	public synchronized Point getCameraResolution() {
		if (mCamera == null) {
			return new Point(0, 0);
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		return new Point(Math.max(size.width, size.height), Math.min(size.width, size.height));
	}

	public synchronized Camera getCamera() {
		return mCamera;
	}

	public boolean isUseFrontCamera() {
		return mCamera != null && mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	public boolean isUseBackCamera() {
		return mCamera != null && mFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
	}

	/**
	 * Degrees to turn the recorded video so it plays upright.
	 */
	int getRecordOrientation() {
		int degrees = getScreenDegrees();
		if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (mOrientation + degrees) % 360;
		}
		return (mOrientation - degrees + 360) % 360;
	}

	private int getDisplayOrientation() {
		int degrees = getScreenDegrees();
		if (mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front preview is mirrored
			return (360 - (mOrientation + degrees) % 360) % 360;
		}
		return (mOrientation - degrees + 360) % 360;
	}

	// a portrait screen is the phone's natural position; landscape is turned 90 degrees
	private int getScreenDegrees() {
		return mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE ? 90 : 0;
	}

	private int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
		if (sizes == null) {
			return null;
		}
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			int pixels = s.width * s.height;
			if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
				best = s;
			}
		}
		return best;
	}
}
