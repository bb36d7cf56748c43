// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Response bodies on disk, one file per key (the URL): the expiry time, then the body. When the
 * files pass maxSize bytes the oldest are removed.
 */
public class DiskCache {
	private final File mDir;
	private final int mMaxSize;

	public DiskCache(File dir, int maxSize) {
		mDir = dir;
		mMaxSize = maxSize;
	}

	/** The stored body, or null when there is none or it has expired. */
	public synchronized byte[] get(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				if (in.readLong() < System.currentTimeMillis()) {
					file.delete();
					return null;
				}
				byte[] data = new byte[(int) file.length() - 8];
				in.readFully(data);
				return data;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			file.delete();
			return null;
		}
	}

	public synchronized void put(String key, byte[] data, long expireAt) {
		mDir.mkdirs();
		File file = fileFor(key);
		try {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			try {
				out.writeLong(expireAt);
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			return;
		}
		trim();
	}

	private void trim() {
		File[] files = mDir.listFiles();
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; total > mMaxSize && i < files.length; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}

	private File fileFor(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(mDir, new BigInteger(1, digest).toString(16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
