/*
 * Sends each request as a form post to a path on the app's server through call(), then reads the
 * trimmed reply. The reply is a number for the balance, "100" for a completed purchase or
 * recharge, and a JSON array for the recharge log. Any other reply is raised as MyException with
 * the reply as its message. Network failures carry a fixed localized text instead.
 */
package com.cyvitec.easygame.pay.net;

import android.content.Context;

import com.cyvitec.easygame.pay.bean.RechargeBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvirio.guard.R;
import com.talvirio.guard.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 账号与支付服务器：余额、买游戏、充值、充值记录。出错时抛出 MyException（"代码:说明"）。
 */
public class PayInfo {

	/** Posts the name/value pairs to path on the app's server and returns the reply. */
	public static String call(Context con, String path, String... nameValues) throws MyException {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// nameValues alternate names and values: ("name", "u", "money", "5.0") gives two pairs, so
		// the count must be even.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		try {
			return new HttpClient().post(HttpClient.server() + path, params).trim();
		} catch (Exception e) {
			// The cause is dropped; callers see only the network error text.
			throw new MyException(con.getString(R.string.easygame_net_error));
		}
	}

	public static double refreshBalance(Context con, String user) throws MyException {
		String reply = call(con, "/easygame/pay/balance", "name", user);
		try {
			// A reply such as "12.5" is the balance. Anything that does not parse is passed on as
			// the error text.
			return Double.parseDouble(reply);
		} catch (NumberFormatException e) {
			throw new MyException(reply);
		}
	}

	public static void buyGame(Context con, String user, int gameId, int price, int type) throws MyException {
		String reply = call(con, "/easygame/pay/buy", "name", user, "gameid", "" + gameId, "price", "" + price, "type",
				"" + type);
		// Only the exact reply "100" means success.
		if (!reply.equals("100")) {
			throw new MyException(reply);
		}
	}

	/** Places a recharge order; it stays unpaid until the payment is made. */
	public static void recharge(Context con, String user, double money) throws MyException {
		// The amount is sent as Java prints a double, so 5 becomes "5.0".
		String reply = call(con, "/easygame/pay/recharge", "name", user, "money", "" + money);
		if (!reply.equals("100")) {
			throw new MyException(reply);
		}
	}

	public static ArrayList<RechargeBean> getRecharge_Log(Context con, String user) throws MyException {
		String reply = call(con, "/easygame/pay/rechargelog", "name", user);
		// A reply that does not start with "[" is treated as an error text.
		if (!reply.startsWith("[")) {
			throw new MyException(reply);
		}
		return new Gson().fromJson(reply, new TypeToken<ArrayList<RechargeBean>>() {
		}.getType());
	}
}
