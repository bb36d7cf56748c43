package com.duowan.huanjuwan.app;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;

import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.server.StandInServer;

/** Starts the stand-in server once for the run and lets the main looper run until a reply lands. */
public class TestHost {

	/** Models that the app keeps as singletons: each test's application starts with none. */
	private static final String[] SINGLETONS = { "app.models.GambleSceneManager", "app.models.Netroid",
			"app.models.LocalVideoManager", "app.models.AlbumManager", "app.models.GambleHotManager",
			"app.models.GuideModel", "app.models.QuestionManager", "app.models.HuanjuwanSwitchManager",
			"app.models.GambleMyStateManager", "app.models.OfflineDataManager", "app.CrashHandler",
			"app.views.ShakeDetector", "app.models.UserManager", "whoisspyoffline.GameModel",
			"app.models.SceneManager", "app.models.GameManager" };

	/**
	 * Drops the singletons and the server's kept state; tests call it when they end. The HTTP cache
	 * goes too: the application's onTerminate, which runs after this, makes the next test's Netroid
	 * over this test's cache folder.
	 */
	public static void reset() throws Exception {
		File[] cached = Utils.getDiskCacheDir(RuntimeEnvironment.getApplication(), "netroid").listFiles();
		for (File f : cached) {
			f.delete();
		}
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.duowan.huanjuwan." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		server().reset();
	}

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
