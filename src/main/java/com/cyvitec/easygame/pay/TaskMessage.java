/*
 * Plain holder; errorCode stays 0 until success sets it to 100.
 */
package com.cyvitec.easygame.pay;

/** 充值结果：errorCode 100 成功，否则 errorMsg 为服务器的说明。 */
class TaskMessage {
	int errorCode;
	String errorMsg;
}
