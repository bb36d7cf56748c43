// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One HTTP request and how to parse its response. Method 0 is GET, 1 is POST.
 */
public abstract class Request<T> {
	private final int mMethod;
	private final String mUrl;
	final Listener<T> mListener;
	private Object mTag;
	long mCacheExpireMs;
	boolean mForceUpdate;
	private volatile boolean mCanceled;

	public Request(int method, String url, Listener<T> listener) {
		mMethod = method;
		mUrl = url;
		mListener = listener;
	}

	public int getMethod() {
		return mMethod;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}

	/** The response is kept on disk under the URL and reused for this long after it arrived. */
	public void setCacheExpireTime(TimeUnit unit, int amount) {
		mCacheExpireMs = unit.toMillis(amount);
	}

	/** When true a cached response is not used (a new one is still stored). */
	public void setForceUpdate(boolean forceUpdate) {
		mForceUpdate = forceUpdate;
	}

	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	/** Form fields of a POST; none by default. */
	protected Map<String, String> getParams() {
		return null;
	}

	/** The body to send: getParams() form-encoded, or null when there are none. */
	public byte[] getBody(String charset) throws UnsupportedEncodingException {
		Map<String, String> params = getParams();
		if (params == null || params.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
		}
		return sb.toString().getBytes(charset);
	}

	public String getBodyContentType(String charset) {
		return "application/x-www-form-urlencoded; charset=" + charset;
	}

	/** Turns a response body (fresh or cached) into the result; runs on a worker thread. */
	protected abstract T parse(byte[] data, String charset) throws Exception;
}
