// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.cache.DiskCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a pool of worker threads and delivers their results on the main looper. A
 * request with a cache expire time is answered from the disk cache while its entry is fresh.
 */
public class RequestQueue {
	private static final int PRE_EXECUTE = 0, NETWORKING = 1, SUCCESS = 2, ERROR = 3, FINISH = 4;

	private final Network mNetwork;
	private final int mThreadPoolSize;
	private final DiskCache mCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Set<Request<?>> mCurrent = new HashSet<Request<?>>();
	private final List<Request<?>> mWaiting = new ArrayList<Request<?>>();
	private ExecutorService mExecutor;

	public RequestQueue(Network network, int threadPoolSize, DiskCache cache) {
		mNetwork = network;
		mThreadPoolSize = threadPoolSize;
		mCache = cache;
	}

	/** Starts the workers; requests added before run now. */
	public synchronized void start() {
		mExecutor = Executors.newFixedThreadPool(mThreadPoolSize);
		for (Request<?> request : mWaiting) {
			submit(request);
		}
		mWaiting.clear();
	}

	public synchronized void add(Request<?> request) {
		mCurrent.add(request);
		if (mExecutor == null) {
			mWaiting.add(request);
		} else {
			submit(request);
		}
	}

	/** Cancels every pending request whose tag is this very object. */
	public synchronized void cancelAll(Object tag) {
		for (Request<?> request : mCurrent) {
			if (request.getTag() == tag) {
				request.cancel();
			}
		}
	}

	private void submit(final Request<?> request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					perform(request);
				} finally {
					synchronized (RequestQueue.this) {
						mCurrent.remove(request);
					}
				}
			}
		});
	}

	private <T> void perform(Request<T> request) {
		if (request.isCanceled()) {
			return;
		}
		deliver(request, PRE_EXECUTE, null, null);
		try {
			deliver(request, SUCCESS, fetch(request), null);
		} catch (Exception e) {
			deliver(request, ERROR, null, e instanceof NetroidError ? (NetroidError) e : new NetroidError(e));
		}
		deliver(request, FINISH, null, null);
	}

	private <T> T fetch(Request<T> request) throws Exception {
		String charset = mNetwork.getCharset();
		boolean cacheable = mCache != null && request.mCacheExpireMs > 0;
		if (cacheable && !request.mForceUpdate) {
			byte[] data = mCache.get(request.getUrl());
			if (data != null) {
				try {
					return request.parse(data, charset);
				} catch (Exception e) {
					// a bad entry is fetched again below
				}
			}
		}
		if (request.isCanceled()) {
			throw new NetroidError("cancelled");
		}
		deliver(request, NETWORKING, null, null);
		byte[] data = mNetwork.performRequest(request);
		T result = request.parse(data, charset);
		if (cacheable) {
			mCache.put(request.getUrl(), data, System.currentTimeMillis() + request.mCacheExpireMs);
		}
		return result;
	}

	/** Runs one callback on the main thread unless the request has been cancelled by then. */
	private <T> void deliver(final Request<T> request, final int step, final T result, final NetroidError error) {
		final Listener<T> listener = request.mListener;
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (request.isCanceled()) {
					return;
				}
				switch (step) {
				case PRE_EXECUTE: listener.onPreExecute(); break;
				case NETWORKING: listener.onNetworking(); break;
				case SUCCESS: listener.onSuccess(result); break;
				case ERROR: listener.onError(error); break;
				default: listener.onFinish();
				}
			}
		});
	}
}
