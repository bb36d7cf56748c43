/*
 * Turns accelerometer samples into shake callbacks. Each sample's magnitude in units of gravity is
 * compared with a threshold, and a shake within one second of the last accepted one is dropped.
 * Accepted shakes are posted to the main looper. A single static instance is kept: create replaces
 * any earlier one through destroy, start and stop register and unregister it as a sensor listener,
 * and destroy also drops callbacks already posted. With no instance, start, stop and destroy do
 * nothing.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 摇一摇检测：监听加速度传感器，合加速度超过阈值时在UI线程回调OnShake。
 * 全局只有一个实例，create之后用start/stop开关监听，destroy释放。
 */
public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void OnShake();
	}

	// 合加速度超过重力的倍数才算一次摇动
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;
	// 两次摇动之间的最短间隔(毫秒)
	private static final int SHAKE_INTERVAL_MS = 1000;

	/**
	 * Null before create and after destroy; every static method checks it.
	 */
	private static ShakeDetector sInstance;

	private final SensorManager mSensorManager;
	private final Sensor mAccelerometer;
	private final OnShakeListener mListener;
	/**
	 * Bound to the main looper, so OnShake runs on the UI thread whatever thread delivers the
	 * sensor events.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// so that the first shake always counts
	private long mLastShakeTime = -SHAKE_INTERVAL_MS;
	private boolean mListening = false;

	private ShakeDetector(Context context, OnShakeListener listener) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Null on a device without an accelerometer; start checks for that before registering.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mListener = listener;
	}

	public static void create(Context context, OnShakeListener listener) {
		destroy();
		// The application context keeps the static instance from holding on to an Activity.
		sInstance = new ShakeDetector(context.getApplicationContext(), listener);
	}

	public static void start() {
		if (sInstance != null && !sInstance.mListening && sInstance.mAccelerometer != null) {
			// mListening takes registerListener's result, so a failed registration leaves it false
			// and start can be tried again.
			sInstance.mListening = sInstance.mSensorManager.registerListener(sInstance, sInstance.mAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
		}
	}

	public static void stop() {
		if (sInstance != null && sInstance.mListening) {
			sInstance.mSensorManager.unregisterListener(sInstance);
			sInstance.mListening = false;
		}
	}

	public static void destroy() {
		stop();
		if (sInstance != null) {
			// Removes OnShake runnables that are posted but have not run yet, so none fires after
			// destroy.
			sInstance.mHandler.removeCallbacksAndMessages(null);
		}
		sInstance = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// At rest this is about 1 (gravity alone).
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce < SHAKE_THRESHOLD_GRAVITY) {
			return;
		}
		// elapsedRealtime is monotonic, so a wall-clock change cannot block shakes or let two
		// through together.
		long now = SystemClock.elapsedRealtime();
		if (now - mLastShakeTime < SHAKE_INTERVAL_MS) {
			return;
		}
		mLastShakeTime = now;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.OnShake();
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
