// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid;

/** Why a request failed: an HTTP status, an I/O failure or a body that could not be parsed. */
public class NetroidError extends Exception {
	public NetroidError(String message) {
		super(message);
	}

	public NetroidError(Throwable cause) {
		super(cause);
	}
}
