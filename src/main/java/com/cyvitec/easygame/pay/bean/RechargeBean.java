/*
 * Plain fields of one recharge record, filled by Gson from the rechargelog reply.
 */
package com.cyvitec.easygame.pay.bean;

/** 一条充值记录：状态（0 失败，1 审核中，2 成功，9 取消）、时间、金额。 */
public class RechargeBean {
	public int change_desc;
	public String change_time;
	public String user_money;
}
