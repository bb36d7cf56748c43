/*
 * Writes uncaught exceptions to a file before the process goes down. The first getInstance call
 * builds the single handler; it remembers whichever default handler was installed and puts itself
 * in that handler's place. Each later crash is appended to crash_info.txt and then passed to the
 * remembered handler. getCrashInfoFile and deleteCrashInfoFile let other screens read the log and
 * remove it.
 */
package com.duowan.huanjuwan.app;

import android.os.Build;
import android.util.Log;

import com.duowan.huanjuwan.app.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches uncaught exceptions: appends the crash (time, versions, stack trace) to a file in the
 * app's files directory, then hands the exception on to the previous default handler. The
 * settings screen sends that file as a bug report.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CrashHandler";
	private static final String CRASH_FILE_NAME = "crash_info.txt";

	private static CrashHandler mInstance = null;

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
		// Must be captured before the swap on the next line; in the other order the handler would
		// delegate to itself.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Synchronized so two threads making the first call at once cannot build and install two
	 * handlers.
	 */
	public synchronized static CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	public File getCrashInfoFile() {
		return new File(HuanjuwanApplication.getAppContext().getFilesDir(), CRASH_FILE_NAME);
	}

	public void deleteCrashInfoFile() {
		getCrashInfoFile().delete();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any Throwable while writing is logged and swallowed, so the crash still reaches the
		// previous handler.
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
			Log.e(TAG, "Error on saveCrashInfo", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) throws IOException {
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(getCrashInfoFile(), true), "UTF-8"));
		try {
			writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
			writer.println("version: " + Utils.getAppVersionName(HuanjuwanApplication.getAppContext()));
			writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			writer.println("thread: " + thread.getName());
			ex.printStackTrace(writer);
			// The blank line separates one crash block from the next in the appended file.
			writer.println();
		} finally {
			writer.close();
		}
	}
}
