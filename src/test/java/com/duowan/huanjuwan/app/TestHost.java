package com.duowan.huanjuwan.app;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.os.Looper;

import com.duowan.huanjuwan.server.StandInServer;

/** Starts the stand-in server once for the run and lets the main looper run until a reply lands. */
public class TestHost {

	public static StandInServer server() {
		return StandInServer.startOnce();
	}

	/** Idles the main looper (where the app's replies are delivered) until done is true. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Idles the main looper for a while, so that requests in flight are answered. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
