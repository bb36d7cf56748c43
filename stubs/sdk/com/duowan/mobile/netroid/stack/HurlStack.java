// A small stand-in for the Netroid HTTP library, written from the app's callers.
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Opens the HttpURLConnection of a request with this User-Agent (and socket factory for https). */
public class HurlStack {
	private static final int TIMEOUT_MS = 15000;

	private final String mUserAgent;
	private final SSLSocketFactory mSslSocketFactory;

	public HurlStack(String userAgent, SSLSocketFactory sslSocketFactory) {
		mUserAgent = userAgent;
		mSslSocketFactory = sslSocketFactory;
	}

	/** Sends the request line, headers and body (when not null); the caller reads the response. */
	public HttpURLConnection performRequest(Request<?> request, byte[] body, String contentType) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		if (mSslSocketFactory != null && conn instanceof HttpsURLConnection) {
			((HttpsURLConnection) conn).setSSLSocketFactory(mSslSocketFactory);
		}
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		conn.setUseCaches(false);
		conn.setRequestProperty("User-Agent", mUserAgent);
		conn.setRequestMethod(request.getMethod() == 1 ? "POST" : "GET");
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		return conn;
	}
}
