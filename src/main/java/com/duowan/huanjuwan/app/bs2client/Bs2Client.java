/*
 * Uploads a local file to a bucket in parts over HTTP, and deletes stored objects.
 * uploadLargeFileData drives the upload: reqUploadIdAndZone gets a zone host and an upload id.
 * partitioningUpload then PUTs each 512 KiB chunk with a part number counting from zero, and
 * completeUpload posts the part count to finish. Every request goes through the one HttpClient and
 * reads the Bucket in appInfo, which must be set before an upload or delete.
 */
package com.duowan.huanjuwan.app.bs2client;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Bs2Client {
	private static final String TAG = "Bs2Client";
	/**
	 * One client reused for the start, part, complete and delete requests of this instance.
	 */
	private HttpClient httpClient = new DefaultHttpClient();
	/**
	 * Supplies the bucket name for URLs and the credentials passed to getAuthorization; the
	 * no-argument constructor leaves it null until setAppInfo is called.
	 */
	private Bucket appInfo;

	public Bs2Client() {
	}

	public Bs2Client(Bucket appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Returns the URL from Bs2ClientUtil once every part and the completion call succeed. Returns
	 * null when no upload id comes back, when completion is not answered with 200, or when a
	 * checked exception is caught and logged. A part rejected with a non-200 status throws a
	 * RuntimeException that is not caught here. listener must be non-null; after each part it gets
	 * the file size and the running byte total.
	 */
	public String uploadLargeFileData(String filePath, String bs2Path,
			String contentType, ProcessListener listener) {
		long transferredBytes = 0;
		FileInputStream inputStream = null;
		File localFile = null;
		byte[] readBytes = null;
		// Each part is 512 * 1024 = 524288 bytes except the last; a 1,200,000-byte file goes as
		// parts 0 and 1 of 524288 bytes and part 2 of 151424 bytes, then completes with a part
		// count of 3.
		int partitionSize = 512 * 1024;
		String uploadId;
		int partitionNumber = 0;
		String bs2ZoneHost = null;
		long fileSize = 0;
		// Starts true so an empty file, which sends no parts, still goes on to the completion call
		// with a count of 0.
		boolean isCompleteUpload = true;
		String mime = contentType;
		List<String> uploadIdAndZone = null;
		try {
			uploadIdAndZone = reqUploadIdAndZone(appInfo.getBucketName(),
					bs2Path);
			// Index 0 holds the zone host and index 1 the upload id; an empty list means the start
			// reply did not match and nothing is uploaded.
			if (uploadIdAndZone != null && uploadIdAndZone.size() != 0) {
				bs2ZoneHost = uploadIdAndZone.get(0);
				uploadId = uploadIdAndZone.get(1);
				localFile = new File(filePath);
				fileSize = localFile.length();
				inputStream = new FileInputStream(localFile);
				readBytes = new byte[partitionSize];
				int bytesRead = 0;
				int readLength = 0;
				while ((bytesRead = inputStream.read(readBytes, 0,
						partitionSize)) != -1) {
					byte[] uploadByte = null;
					// A full read sends the shared buffer itself, which the next read overwrites
					// only after the PUT has returned; a short read is copied so the part carries
					// only the bytes read.
					if (bytesRead == partitionSize) {
						uploadByte = readBytes;

					} else {
						uploadByte = Arrays.copyOfRange(readBytes, 0,
								bytesRead);
					}
					readLength = uploadByte.length;
					isCompleteUpload = partitioningUpload(uploadByte, bs2Path,
							uploadId, partitionNumber, appInfo.getBucketName(),
							bs2ZoneHost);
					// Part numbers start at 0, so after the loop partitionNumber equals the number
					// of parts sent.
					partitionNumber++;
					transferredBytes += readLength;
					listener.transferred(fileSize, transferredBytes);
				}
				if (isCompleteUpload) {
					isCompleteUpload = completeUpload(partitionNumber, uploadId,
							appInfo.getBucketName(), bs2Path, bs2ZoneHost, mime);
				}

				if (isCompleteUpload == true) {
					return Bs2ClientUtil.generateLargeFileLoadDownURL(
							appInfo.getBucketName(), bs2Path);
				} else {
					return null;
				}
			} else {
				return null;
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException in Bs2Client, error = {}",
					e);
			return null;
		} catch (HttpClientException e) {
			Log.e(TAG, "HttpClientException in Bs2Client, error = {}", e);
			return null;
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException in Bs2Client, error = {}", e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, "IOException in Bs2Client, error = {}", e);
			return null;
		} catch (InvalidKeyException e) {
			Log.e(TAG, "InvalidKeyException in Bs2Client, error = {}", e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException in Bs2Client, error = {}", e);
			return null;
		} finally {
			// Closes the file whether the upload returned a URL, returned null or threw.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends one part as a signed PUT to the zone host and returns true only on status 200; any
	 * other status throws, so it never returns false.
	 */
	private boolean partitioningUpload(byte[] uploadByte, String bs2Path,
			String uploadId, int partitionNumber, String bucketName,
			String bs2ZoneHost) throws ClientProtocolException, IOException,
			InvalidKeyException, NoSuchAlgorithmException {
		// Expiry is the current time in whole seconds since the epoch, the same scheme the start
		// and delete requests use.
		long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
		String expires = String.valueOf(timestamp);
		String url = Bs2ClientUtil.generateRequestURI(bs2ZoneHost, bs2Path)
				+ "?uploadid=" + uploadId + "&bucket=" + bucketName
				+ "&partnumber=" + partitionNumber;
		HttpPut httpPut = new HttpPut(url);
		ByteArrayEntity entity = new ByteArrayEntity(uploadByte);
		httpPut.setEntity(entity);
		Date date = Calendar.getInstance().getTime();
		httpPut.setHeader("Date", date.toString());
		String authorization = Bs2ClientUtil.getAuthorization("PUT", bs2Path,
				expires, appInfo);
		httpPut.setHeader("Authorization", authorization);
		HttpResponse response = httpClient.execute(httpPut);
		EntityUtils.consume(response.getEntity());
		if (response.getStatusLine().getStatusCode() == 200) {
			return true;
		}
		throw new RuntimeException("partitioningUpload error");
	}

	/**
	 * Finishes the upload by POSTing the part count as XML to the zone host; mime is appended only
	 * when a content type is given, and the result is true only for status 200.
	 */
	private boolean completeUpload(int completedPartitionNumber,
			String uploadId, String bucketName, String bs2Path,
			String bs2ZoneHost, String contentType)
			throws ClientProtocolException, IOException {
		String url = Bs2ClientUtil.generateRequestURI(bs2ZoneHost, bs2Path)
				+ "?uploadscomplete&bucket=" + bucketName + "&uploadid="
				+ uploadId;
		if (contentType != null) {
			url = url + "&mime=" + contentType;
		}
		HttpPost httpPost = new HttpPost(url);
		Date date = Calendar.getInstance().getTime();
		httpPost.setHeader("Date", date.toString());
		String entity = String
				.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><uploadscomplete><partcount>%s</partcount></uploadscomplete>",
						completedPartitionNumber);
		httpPost.setEntity(new StringEntity(entity));
		HttpResponse response = httpClient.execute(httpPost);
		EntityUtils.consume(response.getEntity());
		return response.getStatusLine().getStatusCode() == 200 ? true : false;
	}

	/**
	 * Starts an upload with a signed POST to a URI built from bs2Path alone, then URL-decodes the
	 * reply and strips newlines before matching UPLOAD_ID_PATTERN, whose first and second groups
	 * become the zone host and upload id.
	 */
	private List<String> reqUploadIdAndZone(String bucketName, String bs2Path)
			throws HttpClientException, InvalidKeyException,
			NoSuchAlgorithmException, ClientProtocolException, IOException {
		List<String> list = new ArrayList<String>();
		long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
		String expires = String.valueOf(timestamp);
		String url = Bs2ClientUtil.generateRequestURI(bs2Path) + "?uploads&bucket="
				+ bucketName;
		HttpPost httpPost = new HttpPost(url);
		Date date = Calendar.getInstance().getTime();
		httpPost.setHeader("Date", date.toString());
		String authorization = Bs2ClientUtil.getAuthorization("POST", bs2Path,
				expires, appInfo);
		httpPost.setHeader("Authorization", authorization);
		HttpResponse response = httpClient.execute(httpPost);
		String result = EntityUtils.toString(response.getEntity());
		result = URLDecoder.decode(result, "UTF-8");
		Matcher m = Bs2ClientUtil.UPLOAD_ID_PATTERN.matcher(result.replaceAll(
				"\n\t|\n", ""));
		// Only the first match is used; with no match the list stays empty.
		if (m.find()) {
			list.add(m.group(1));
			list.add(m.group(2));
		}
		return list;
	}

	/**
	 * Returns true only when the DELETE gets status 200; any other status, or any caught exception
	 * after it is logged, ends in a RuntimeException, so callers never see false.
	 */
	public boolean deleteLargeFileData(String bs2Path) {
		String url = Bs2ClientUtil.generateRequestURI("bs2.example",
				appInfo.getBucketName() + "/" + bs2Path);
		long timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
		String expires = String.valueOf(timestamp);
		HttpDelete httpDelete = null;
		HttpResponse response;
		try {
			httpDelete = new HttpDelete(url);
			httpDelete.setHeader("Date", Calendar.getInstance().getTime()
					.toString());
			String authorization = Bs2ClientUtil.getAuthorization("DELETE",
					bs2Path, expires, appInfo);
			httpDelete.setHeader("Authorization", authorization);
			response = httpClient.execute(httpDelete);
			EntityUtils.consume(response.getEntity());
			if (response.getStatusLine().getStatusCode() == 200) {
				return true;
			}
		} catch (InvalidKeyException e) {
			Log.e(TAG, "InvalidKeyException in Bs2Client, error = {}", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException in Bs2Client, error = {}", e);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ClientProtocolException in Bs2Client, error = {}", e);
		} catch (IOException e) {
			Log.e(TAG, "IOException in Bs2Client, error = {}", e);
		}
		throw new RuntimeException("deleteLargeFileData error");
	}

	public Bucket getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(Bucket appInfo) {
		this.appInfo = appInfo;
	}
}
