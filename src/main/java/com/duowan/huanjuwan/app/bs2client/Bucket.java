package com.duowan.huanjuwan.app.bs2client;

/**
 * A storage bucket and the key pair that signs requests to it.
 */
public class Bucket {
	private String bucketName;
	private String accessKey;
	private String secretKey;

	public Bucket(String bucketName, String accessKey, String secretKey) {
		this.bucketName = bucketName;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}
}
