// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid;

/** Sends requests over HTTP for the queue. */
public interface Network {
	/** Returns the body of a 2xx response; anything else is an error. */
	byte[] performRequest(Request<?> request) throws NetroidError;

	/** The charset of form bodies and of text responses. */
	String getCharset();
}
