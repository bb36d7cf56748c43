// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;

/** A request whose result is the body as text. */
public class StringRequest extends Request<String> {
	public StringRequest(int method, String url, Listener<String> listener) {
		super(method, url, listener);
	}

	@Override
	protected String parse(byte[] data, String charset) throws Exception {
		return new String(data, charset);
	}
}
