/*
 * Tests that Bs2Client uploads a local file in parts to a bucket, reports cumulative progress,
 * returns a URL serving the same bytes and deletes the object. The upload helper writes the data
 * to a temp file and records each progress count, so both tests can check the sequence of reported
 * counts.
 */
package com.duowan.huanjuwan.app.bs2client;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.duowan.huanjuwan.app.TestHost;

/** Chunked upload and delete against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Bs2ClientTest extends TestHost {

	static String upload(Bs2Client client, byte[] data, String path, List<Long> sent) throws Exception {
		File f = File.createTempFile("bs2", ".mp4");
		Files.write(f.toPath(), data);
		return client.uploadLargeFileData(f.getPath(), path, "video/mp4", (total, done) -> {
			// Every progress callback must report the whole file length as its total.
			assertEquals(data.length, total);
			sent.add(done);
		});
	}

	@Test
	public void uploadsInPartsOf512KiBThenDeletes() throws Exception {
		byte[] data = new byte[1200000];
		new Random(7).nextBytes(data);
		List<Long> sent = new ArrayList<Long>();
		Bs2Client client = new Bs2Client(new Bucket("hjwvideo", "ak", "sk"));
		String url = upload(client, data, "video/7/clip.mp4", sent);
		// 1200000 bytes split into 524288-byte parts gives 524288, then 1048576, then the
		// 151712-byte remainder, which ends at 1200000.
		assertEquals(Arrays.asList(524288L, 1048576L, 1200000L), sent);
		assertEquals("http://bs2.example/hjwvideo/video/7/clip.mp4", url);
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(data, in.readAllBytes());
		}
		assertTrue(client.deleteLargeFileData("video/7/clip.mp4"));
		// After deletion, the test server must no longer hold the object.
		assertNull(TestHost.server().file("/hjwvideo/video/7/clip.mp4"));
	}

	@Test
	public void emptyFileCompletesWithNoPartsAndDeletingItTwiceThrows() throws Exception {
		List<Long> sent = new ArrayList<Long>();
		Bs2Client client = new Bs2Client(new Bucket("hjwvideo", "ak", "sk"));
		assertEquals("http://bs2.example/hjwvideo/empty.mp4", upload(client, new byte[0], "empty.mp4", sent));
		// Zero bytes produce no parts, so no progress is reported.
		assertTrue(sent.isEmpty());
		assertEquals(0, TestHost.server().file("/hjwvideo/empty.mp4").length);
		assertTrue(client.deleteLargeFileData("empty.mp4"));
		try {
			client.deleteLargeFileData("empty.mp4");
			fail();
		} catch (RuntimeException e) {
			// Deleting an object that no longer exists raises a RuntimeException carrying this
			// message.
			assertEquals("deleteLargeFileData error", e.getMessage());
		}
	}
}
