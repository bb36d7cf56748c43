// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid;

/**
 * Callbacks of one request, all run on the main thread. A cancelled request gets none of them.
 */
public abstract class Listener<T> {
	/** Before the request runs. */
	public void onPreExecute() {
	}

	/** When no fresh cached response is used and the request goes out to the network. */
	public void onNetworking() {
	}

	public abstract void onSuccess(T response);

	public void onError(NetroidError error) {
	}

	/** After onSuccess or onError. */
	public void onFinish() {
	}
}
