/*
 * Carries either a server reply or a network error text as its message.
 */
package com.cyvitec.easygame.pay.net;

/** 支付服务器的错误，消息为 "代码:说明"。 */
public class MyException extends Exception {
	public MyException(String message) {
		super(message);
	}
}
