package com.duowan.huanjuwan.app.bs2client;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * URLs and request signing for the storage server.
 */
public class Bs2ClientUtil {
	// host that starts uploads and serves downloads
	private static final String DEFAULT_HOST = "bs2.example";

	/**
	 * Finds, in the reply to a start-upload request, the zone host that takes the parts (group 1)
	 * and the upload id (group 2): {"zone":"...","uploadid":"..."}.
	 */
	public static final Pattern UPLOAD_ID_PATTERN = Pattern.compile(
			"\"zone\"\\s*:\\s*\"([^\"]+)\".*?\"uploadid\"\\s*:\\s*\"([^\"]+)\"");

	public static String generateRequestURI(String host, String path) {
		return "http://" + host + "/" + path;
	}

	public static String generateRequestURI(String path) {
		return generateRequestURI(DEFAULT_HOST, path);
	}

	/**
	 * Where a completed upload is read from.
	 */
	public static String generateLargeFileLoadDownURL(String bucketName, String path) {
		return generateRequestURI(DEFAULT_HOST, bucketName + "/" + path);
	}

	/**
	 * "accessKey:signature:expires", the signature being the Base64 HMAC-SHA1, with the bucket's
	 * secret key, of "METHOD\nbucket\npath\nexpires\n".
	 */
	public static String getAuthorization(String method, String path, String expires, Bucket bucket)
			throws InvalidKeyException, NoSuchAlgorithmException {
		String canonical = method + "\n" + bucket.getBucketName() + "\n" + path + "\n" + expires + "\n";
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(bucket.getSecretKey().getBytes("UTF-8"), "HmacSHA1"));
			byte[] sign = mac.doFinal(canonical.getBytes("UTF-8"));
			return bucket.getAccessKey() + ":" + Base64.encodeToString(sign, Base64.NO_WRAP) + ":" + expires;
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
			throw new IllegalStateException(e);
		}
	}
}
