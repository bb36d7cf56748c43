/*
 * Reads, writes and copies files as whole byte arrays, strings or decoded Android bitmaps, holding
 * the entire content in memory. Both readers fill a ByteArrayOutputStream in 1024-byte chunks, and
 * the string writer and copyFile both go through write(byte[], File), which replaces whatever the
 * target file held before.
 */
package com.duowan.huanjuwan.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * 文件操作
 */
public class FileUtils {

	/**
	 * 从文件中读取内容
	 * 
	 * @throws IOException
	 */
	public static byte[] toByteArray(File from) throws IOException {
		FileInputStream fin = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			fin = new FileInputStream(from);

			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = 0;
			// read returns -1 only at end of stream, and only the first size bytes of the buffer
			// are valid; a 2500-byte file arrives as 1024, 1024 and 452 bytes.
			while ((size = fin.read(buffer)) != -1) {
				bout.write(buffer, 0, size);
			}
			bout.flush();
			return bout.toByteArray();
		} finally {
			if (fin != null) {
				fin.close();
			}
			if (bout != null) {
				bout.close();
			}
		}
	}

	/**
	 * 从文件中读出内容
	 * 
	 * @throws IOException
	 */
	public static String readFile(File from, Charset encoding) throws IOException {
		FileInputStream fin = null;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			fin = new FileInputStream(from);

			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			int size = 0;
			while ((size = fin.read(buffer)) != -1) {
				bout.write(buffer, 0, size);
			}
			bout.flush();
			// Decoding happens once, after the whole file is read, so a multibyte character split
			// across two chunks still decodes correctly.
			return bout.toString(encoding.name());
		} finally {
			if (fin != null) {
				fin.close();
			}
			if (bout != null) {
				bout.close();
			}
		}

	}

	
	/**
	 * 保存数据到文件
	 * 
	 * @throws IOException
	 */
	public static void write(byte[] from, File to) throws IOException {
		// Opening the stream truncates an existing file; it sits outside the try because a failed
		// open leaves nothing to close.
		FileOutputStream fout = new FileOutputStream(to);
		try {
			fout.write(from);
			fout.flush();
		} finally {
			if (fout != null) {
				fout.close();
			}
		}
	}

	
	/**
	 * 保存字符串到文件
	 * 
	 * @throws IOException
	 */
	public static void write(String from, File to, Charset charset) throws IOException {
		// A null string writes nothing and leaves any existing file as it was.
		if (from != null) {
			byte[] data = from.getBytes(charset);
			write(data, to);
		}
	}


	/**
	 * 加载图片资源
	 * 
	 * @throws IOException
	 */
	public static Bitmap readFile(File file) throws IOException {
		byte[] data = FileUtils.toByteArray(file);
		// BitmapFactory.decodeByteArray returns null rather than throwing when the bytes are not a
		// decodable image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * 拷贝文件
	 * 
	 * @throws IOException
	 */
	public static void copyFile(File from, File to) throws IOException {
		byte[] data = toByteArray(from);
		write(data, to);
	}

}
