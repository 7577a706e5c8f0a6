/*
 * Collects a phone number, checks its format locally, then registers it with a remote service on a
 * background thread while a spinner is shown. The worker thread never touches views. It sends one
 * of three message codes to LocalHandler, which runs on the main thread, closes the spinner and
 * shows a toast. On success the handler clears the "promotion_show" preference and finishes with
 * result code ATTEND_SUCESS, which PromotionPage checks in onActivityResult so that it closes too.
 */
package com.talvirio.guard.ui.promotion;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talvirio.guard.R;
import com.talvirio.guard.service.FoxGuardService;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.FoxGuardClient;
import com.talvirio.guard.util.SharedPreferenceUtil;

import java.lang.ref.WeakReference;

/**
 * 领取活动
 * 
 */
public class AttendActivity extends Activity implements View.OnClickListener {

	/**
	 * Public so the launching page can compare it with the result code it receives.
	 */
	public static final int ATTEND_SUCESS = 2;
	/**
	 * Message codes sent from the worker thread to LocalHandler; each maps to one toast.
	 */
	private final static int NO_NET = 1;
	private final static int NUM_REPEAT = 0;
	private LocalHandler mHandler;
	private EditText mPhoneNum;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread, so the no-argument Handler constructor binds it to the main
		// looper and messages sent from the worker thread are handled on the UI thread.
		mHandler = new LocalHandler(this);
		setContentView(R.layout.promotion_dialog);
		initViews();

	}

	private void initViews() {
		mPhoneNum = (EditText) findViewById(R.id.promotion_dialog_input_phone_num);
		Button ok = (Button) findViewById(R.id.promotion_dialog_ok);
		ok.setOnClickListener(this);
		Button cancel = (Button) findViewById(R.id.promotion_dialog_cancel);
		cancel.setOnClickListener(this);

		mDialog = new ProgressDialog(this);
		mDialog.setMessage(getString(R.string.promotion_attend_wait));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key cannot close it, so the user cannot submit again until the handler answers.
		mDialog.setCancelable(false);
	}

	private void attendActivity() {
		final String number = mPhoneNum.getText().toString();
		// Needs exactly 11 digits: a 1, then 3, 5 or 8, then nine more digits. For example,
		// 15012345678 passes, while 12012345678 fails on the second digit.
		if (!number.equals("") && number.matches("1(3|5|8)[0-9]{9}")) {
			showAttendActivityDialog();

			// The remote call must stay off the main thread. number is final so that the anonymous
			// Runnable can capture it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						FoxGuardService fgs = FoxGuardClient.getInstance()
								.getFoxGuardService();
						// Only a return of exactly 100 counts as success; every other value is
						// reported as a repeated number.
						if (100 == fgs.addActivity(number)) {
							mHandler.sendEmptyMessage(ATTEND_SUCESS);
						} else {
							mHandler.sendEmptyMessage(NUM_REPEAT);
						}
					} catch (Exception e) {
						// Any exception, not only a network error, is reported as no network.
						mHandler.sendEmptyMessage(NO_NET);
					}

				}
			}).start();

		} else {
			// 请输入正确的手机号码
			DataMethod.showShortToast(this,
					R.string.promotion_input_phone_num_error);
		}
	}

	private void showAttendActivityDialog() {
		mDialog.show();

	}

	@Override
	protected void onDestroy() {
		// A reply that comes after the window is gone finds the spinner already closed.
		mDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.promotion_dialog_ok:
			attendActivity();
			break;

		case R.id.promotion_dialog_cancel:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Static, and holds the activity only weakly, so a queued message does not keep a finished
	 * activity in memory.
	 */
	static class LocalHandler extends Handler {
		WeakReference<AttendActivity> mActivity;

		LocalHandler(AttendActivity activity) {
			mActivity = new WeakReference<AttendActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Every reply closes the spinner first. The spinner was made non-cancelable, so this
			// and onDestroy are the only places it goes away.
			AttendActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.mDialog.dismiss();
			switch (msg.what) {
			case NO_NET:
				DataMethod.showShortToast(activity,
						R.string.promotion_no_net_warn);
				break;
			case NUM_REPEAT:
				DataMethod.showShortToast(activity,
						R.string.promotion_input_phone_num_repeat);
				break;
			case ATTEND_SUCESS:
				// Storing false makes PromotionPage.show skip the page from now on.
				SharedPreferenceUtil.setBooleanPref(activity,
						"promotion_show", false);
				DataMethod.showShortToast(activity,
						R.string.promotion_attend_sucess);
				// setResult comes before finish, so the caller receives ATTEND_SUCESS.
				activity.setResult(ATTEND_SUCESS);
				activity.finish();
				break;
			default:
				break;
			}
		}

	}
}
