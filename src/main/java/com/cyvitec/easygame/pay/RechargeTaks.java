/*
 * Sends one recharge order off the main thread and shows the outcome as a long toast: a fixed text
 * on success, otherwise the error message.
 */
package com.cyvitec.easygame.pay;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cyvitec.easygame.pay.net.MyException;
import com.cyvitec.easygame.pay.net.PayInfo;
import com.talvirio.guard.R;

/** 充值：向支付服务器下单，结果以提示显示。 */
public class RechargeTaks extends AsyncTask<RechargeActivity.PayMessage, Void, TaskMessage> {
	private Context mCon;

	public RechargeTaks(Context con) {
		mCon = con;
	}

	@Override
	protected TaskMessage doInBackground(RechargeActivity.PayMessage... params) {
		// errorCode stays 0 unless recharge returns normally, so any MyException reads as failure.
		TaskMessage result = new TaskMessage();
		try {
			// Only the first PayMessage is used.
			PayInfo.recharge(mCon, params[0].name, params[0].money);
			result.errorCode = 100;
		} catch (MyException e) {
			result.errorMsg = e.getMessage();
		}
		return result;
	}

	@Override
	protected void onPostExecute(TaskMessage result) {
		Toast.makeText(mCon, result.errorCode == 100 ? mCon.getString(R.string.recharge_submitted) : result.errorMsg,
				Toast.LENGTH_LONG).show();
	}
}
