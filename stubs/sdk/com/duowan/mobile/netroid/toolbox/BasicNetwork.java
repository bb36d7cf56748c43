// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.stack.HurlStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Sends a request through the stack and reads the whole body of a 2xx response. */
public class BasicNetwork implements Network {
	private final HurlStack mStack;
	private final String mCharset;

	public BasicNetwork(HurlStack stack, String charset) {
		mStack = stack;
		mCharset = charset;
	}

	@Override
	public String getCharset() {
		return mCharset;
	}

	@Override
	public byte[] performRequest(Request<?> request) throws NetroidError {
		HttpURLConnection conn = null;
		try {
			conn = mStack.performRequest(request, request.getBody(mCharset), request.getBodyContentType(mCharset));
			int status = conn.getResponseCode();
			// Any non-2xx status fails at once with no retry, unlike Netroid's BasicNetwork, which
			// retries under the request's retry policy.
			if (status < 200 || status > 299) {
				throw new NetroidError("HTTP " + status + " from " + request.getUrl());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new NetroidError(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
