/*
 * Callback receiving a file's total size and bytes sent so far.
 */
package com.duowan.huanjuwan.app.bs2client;

public interface ProcessListener {
	void transferred(long totalSize, long transferredBytes);
}
