/*
 * Sends a form POST whose fields are signed so the server can check them. post copies the params
 * into a name-sorted map, adds the current time, and joins the pairs into one canonical string.
 * sign turns that string into the signature. Every field plus the signature then goes out as a
 * UTF-8 form body on the calling thread.
 */
package com.duowan.huanjuwan.app.bs2client;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Signed form POST. Besides the params it sends ts (epoch seconds) and sign: the Base64
 * HMAC-SHA1, with SIGN_KEY, of all other params sorted by name as "k1=v1&k2=v2...".
 */
public class SecurityRequest {
	private static final String SIGN_KEY = "party-games-comment-key";

	/**
	 * Returns the response body, or null when the server does not answer 200. Runs on the calling
	 * thread.
	 */
	public static String post(String url, Map<String, String> params) throws SignatureException, IOException {
		// TreeMap orders keys by string order, so the canonical string and the form fields share
		// one order. A caller's own ts is overwritten on the next line.
		TreeMap<String, String> sorted = new TreeMap<String, String>(params);
		sorted.put("ts", String.valueOf(System.currentTimeMillis() / 1000));

		StringBuilder canonical = new StringBuilder();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			// No '&' goes before the first pair, so {a=1, ts=5} gives "a=1&ts=5".
			if (canonical.length() > 0) {
				canonical.append('&');
			}
			canonical.append(e.getKey()).append('=').append(e.getValue());
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		// sign is added after the loop, so it never takes part in the string it signs.
		pairs.add(new BasicNameValuePair("sign", sign(canonical.toString())));

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(httpPost);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			return body;
		} finally {
			// The client is made per call, so its connections are freed here on success, failure
			// or a non-200 reply.
			client.getConnectionManager().shutdown();
		}
	}

	private static String sign(String data) throws SignatureException {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SIGN_KEY.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (GeneralSecurityException | IOException e) {
			throw new SignatureException("Error on signing request: " + e.getMessage());
		}
	}
}
