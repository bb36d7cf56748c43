// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/** GET when jsonRequest is null, else POST of that JSON; the response must be a JSON object. */
public class JsonObjectRequest extends Request<JSONObject> {
	private final JSONObject mJsonRequest;

	public JsonObjectRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
		super(jsonRequest == null ? 0 : 1, url, listener);
		mJsonRequest = jsonRequest;
	}

	@Override
	public byte[] getBody(String charset) throws UnsupportedEncodingException {
		return mJsonRequest == null ? null : mJsonRequest.toString().getBytes(charset);
	}

	@Override
	public String getBodyContentType(String charset) {
		return "application/json; charset=" + charset;
	}

	@Override
	protected JSONObject parse(byte[] data, String charset) throws Exception {
		return new JSONObject(new String(data, charset));
	}
}
