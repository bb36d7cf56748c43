package com.duowan.huanjuwan.app.bs2client;

/**
 * An HTTP exchange with the storage server that went wrong.
 */
public class HttpClientException extends Exception {
	private static final long serialVersionUID = 1L;
}
