package com.duowan.huanjuwan.app.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.duowan.huanjuwan.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 常用工具方法
 */
public class Utils {

	private static final String TAG = "Utils";
	private static final long VIBRATE_MILLIS = 200;
	private static final int UPLOAD_JPEG_QUALITY = 85;

	public static void LogDebug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static boolean networkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Shows a toast when there is no network; true means the caller should stop.
	 */
	public static boolean noNetworkToast(Context context) {
		if (networkConnected(context)) {
			return false;
		}
		Toast.makeText(context, R.string.network_error_hint, Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 text; null is hashed as "".
	 */
	public static String getMD5(String str) {
		MessageDigest md = newMD5();
		try {
			md.update((str == null ? "" : str).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return toHex(md.digest());
	}

	/**
	 * Lower-case hex MD5 of the file's bytes, or null when it cannot be read.
	 */
	public static String getFileMD5(File file) {
		MessageDigest md = newMD5();
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.e(TAG, "Error on getFileMD5", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return toHex(md.digest());
	}

	private static MessageDigest newMD5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Error on getAppVersionName", e);
			return "";
		}
	}

	/**
	 * The app's cache directory, on external storage when it is mounted.
	 */
	public static File getDiskCacheDir(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * A sub directory of the cache directory, created if missing.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = new File(getDiskCacheDir(context), uniqueName);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A sub directory of the app's files directory (external when mounted), created if missing,
	 * so that another app (the camera) can write into it.
	 */
	public static String getDocumentPath(Context context, String subDir) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalFilesDir(null);
		}
		if (base == null) {
			base = context.getFilesDir();
		}
		File dir = new File(base, subDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static String getTimeFormatString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
	}

	public static DisplayMetrics getMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Screen width (x) and height (y) in pixels.
	 */
	public static Point getDisplaySize(Context context) {
		DisplayMetrics dm = getMetrics(context);
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * getMetrics(context).density + 0.5f);
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static void vibratePhone(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_MILLIS);
		}
	}

	/**
	 * Limits the text to max characters; a cut-off input shows a toast.
	 */
	public static void setEditTextLimit(final Context context, EditText editText, final int max) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				CharSequence result = super.filter(source, start, end, dest, dstart, dend);
				if (result != null) {
					Toast.makeText(context, String.format("最多输入%d个字", max), Toast.LENGTH_SHORT).show();
				}
				return result;
			}
		} });
	}

	public static void hideVirtualKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void autoVirtualKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * True when the focused view is an EditText and the touch falls outside it.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (!(v instanceof EditText)) {
			return false;
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		float x = event.getRawX();
		float y = event.getRawY();
		return x < location[0] || x > location[0] + v.getWidth()
				|| y < location[1] || y > location[1] + v.getHeight();
	}

	/**
	 * Decodes the file downsampled (by powers of two) to fit maxWidth x maxHeight; 0 means that
	 * side is not limited. Returns null if the file cannot be decoded.
	 */
	public static Bitmap getCompressBitmapFromFile(String path, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while ((maxWidth > 0 && opts.outWidth / sample > maxWidth)
				|| (maxHeight > 0 && opts.outHeight / sample > maxHeight)) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * The image re-encoded as JPEG, downsampled to fit maxWidth x maxHeight (0 = not limited).
	 */
	public static byte[] getJpegForUpload(String path, int maxWidth, int maxHeight) {
		Bitmap bmp = getCompressBitmapFromFile(path, maxWidth, maxHeight);
		return BitmapUtils.bmpToJPEGByteArray(bmp, UPLOAD_JPEG_QUALITY, true);
	}

	/**
	 * The file name of the path with a ".jpg" extension, e.g. "/a/b/IMG_1.png" gives "IMG_1.jpg".
	 */
	public static String getJpegName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name + ".jpg";
	}

	public static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}
}
