// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Downloads URLs into files through the queue, at most parallelTaskCount at a time; the others
 * wait in order. Use it from the main thread.
 */
public class FileDownloader {
	private final RequestQueue mRequestQueue;
	private final int mParallelTaskCount;
	private final LinkedList<DownloadController> mWaiting = new LinkedList<DownloadController>();
	private int mRunning;

	public FileDownloader(RequestQueue queue, int parallelTaskCount) {
		mRequestQueue = queue;
		mParallelTaskCount = parallelTaskCount;
	}

	/** Queues url to be stored at storeFilePath; listener gets onSuccess(null) once it is written. */
	public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
		DownloadController controller = new DownloadController(storeFilePath, url, new Relay(listener));
		mWaiting.add(controller);
		schedule();
		return controller;
	}

	private void schedule() {
		while (mRunning < mParallelTaskCount && !mWaiting.isEmpty()) {
			mRunning++;
			mRequestQueue.add(mWaiting.removeFirst());
		}
	}

	/** One download; the body is written to a temporary file, then renamed into place. */
	public static class DownloadController extends Request<Void> {
		private final File mStoreFile;

		DownloadController(String storeFilePath, String url, Listener<Void> listener) {
			super(0, url, listener);
			mStoreFile = new File(storeFilePath);
		}

		@Override
		protected Void parse(byte[] data, String charset) throws IOException {
			File tmp = new File(mStoreFile.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(mStoreFile)) {
				throw new IOException("cannot move " + tmp + " to " + mStoreFile);
			}
			return null;
		}
	}

	/** Passes the callbacks on and lets the next waiting download start when one finishes. */
	private class Relay extends Listener<Void> {
		private final Listener<Void> mListener;

		Relay(Listener<Void> listener) {
			mListener = listener;
		}

		@Override
		public void onPreExecute() {
			if (mListener != null) {
				mListener.onPreExecute();
			}
		}

		@Override
		public void onNetworking() {
			if (mListener != null) {
				mListener.onNetworking();
			}
		}

		@Override
		public void onSuccess(Void response) {
			if (mListener != null) {
				mListener.onSuccess(response);
			}
		}

		@Override
		public void onError(NetroidError error) {
			if (mListener != null) {
				mListener.onError(error);
			}
		}

		@Override
		public void onFinish() {
			if (mListener != null) {
				mListener.onFinish();
			}
			mRunning--;
			schedule();
		}
	}
}
