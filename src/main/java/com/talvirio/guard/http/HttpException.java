/*
 * A checked exception for a failed request, carrying a message and the underlying cause, which may
 * be null.
 */
package com.talvirio.guard.http;

/**
 * 网络请求失败：连接、读写或服务器应答出错
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message, Throwable cause) {
		super(message, cause);
	}
}
