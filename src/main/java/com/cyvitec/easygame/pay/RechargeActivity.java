/*
 * Lets the signed-in user top up gold. It shows the name, avatar and cached balance, offers nine
 * preset amounts through a SpinnerButton popup, and on the recharge button packs the user name and
 * amount into a PayMessage that a new RechargeTaks runs. On each resume the balance is shown at
 * once from the usermoney preference while UserCenterUtil refreshes it; when that reports
 * USER_MONEY, the handler rereads the preference and redraws. A record button opens
 * RechageRecordActivity, and the header closes the screen.
 */
package com.cyvitec.easygame.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvitec.easygame.pay.utils.SpinnerButton;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.UserCenterUtil;
import com.cyvitec.easygame.utils.UserHead;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.cyvitec.easygame.widget.HeaderView;
import com.talvirio.guard.R;

public class RechargeActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "RechargeActivity";
	private static final boolean print = true;

	public static final String RECHARGE_ACTION = "com.cyvitec.easygame.recharge";
	public static final String RECHARGE_NAME = "username";
	public static final String RECHARGE_TOTAL = "total";

	/**
	 * Gold per unit of money; with 1 the gold shown equals the amount, so 10 gives 10.
	 */
	private static final int MONEY_TO_GOLD = 1;

	// ============================view============================
	private TextView mName;
	private TextView mGlodBalance;
	private HeaderView mHeaderView;
	private SpinnerButton mRechargeEdit;
	private TextView mRechargeGlod;
	private Button mRechargeBt;
	private Button mRechargeRecord;
	private ImageView mHeadImg;

	/**
	 * Last balance parsed from the usermoney preference, displayed as a double.
	 */
	private double mBalance = 0;
	private String mUserName;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only the USER_MONEY reply is handled; it rereads the usermoney preference rather
			// than taking a value from msg.
			if (msg.what == UserCenterUtil.USER_MONEY) {
				String usermoney = UserPreferenceUtil.getStringPref(
						RechargeActivity.this, "usermoney",
						"0");
				mBalance = Double.parseDouble(usermoney);
				setGlodBalance(mBalance);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mUserName = UserPreferenceUtil.getStringPref(this,
				"username",
				getResources().getString(MyApplication.getNewId("string", "easygame_nickno")));

		// finish only schedules closing, so the layout is still set and initView still runs for an
		// empty name.
		if (mUserName == null || mUserName.length() < 1) {
			Toast.makeText(this, getString(R.string.user_name_error),
					Toast.LENGTH_LONG).show();
			finish();
		}

		setContentView(MyApplication.getNewId("layout", "pay_recharge_layout"));
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requests a fresh balance with the handler for the reply, then shows the cached value
		// without waiting.
		new UserCenterUtil(this).setUserMoney(handler);
		String usermoney = UserPreferenceUtil.getStringPref(this,
				"usermoney", "0");
		mBalance = Double.parseDouble(usermoney);
		setGlodBalance(mBalance);
	}

	/**
	 * 直接启动充值界面
	 * 
	 * @param con
	 *            上下文
	 */
	public static void startRechargeActivity(Context con) {
		// Starts from the given context; the activity reads its user from preferences, not from
		// the intent.
		Intent it = new Intent(con, RechargeActivity.class);

		con.startActivity(it);
	}

	public void initView() {
		mHeadImg = (ImageView) findViewById(R.id.head_img);
		mName = (TextView) findViewById(R.id.name);
		mGlodBalance = (TextView) findViewById(R.id.money);
		mRechargeRecord = (Button) findViewById(R.id.recharge_record);
		mRechargeRecord.setOnClickListener(this);
		mRechargeEdit = (SpinnerButton) findViewById(R.id.recharge_money);
		mRechargeGlod = (TextView) findViewById(R.id.gold);
		TextView easygame_callnumber = (TextView) findViewById(MyApplication.getNewId("id", "easygame_callnumber").intValue());
		easygame_callnumber.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			// Builds a tel: URI from the help number string so the dialer opens with it filled in;
			// returning false leaves the touch unconsumed.
			Uri uri = Uri.parse("tel:"+RechargeActivity.this.getResources().getString(MyApplication.getNewId("string", "recharge_help_phone_label1").intValue()));
            Intent intent = new Intent(Intent.ACTION_DIAL,uri);
            RechargeActivity.this.startActivity(intent);
            return false;
			}});
		// The popup's nine option views, textView0 to textView8, share one listener that reads the
		// amount from the tapped view's text.
		mRechargeEdit.setResIdAndViewCreatedListener(
				R.layout.pay_recharge_choice_money, new SpinnerButton.ViewCreatedListener() {

					@Override
					public void onViewCreated(View v) {
						v.findViewById(R.id.textView0).setOnClickListener(
								mChoiseMoneyListener);
						v.findViewById(R.id.textView1).setOnClickListener(
								mChoiseMoneyListener);

						v.findViewById(R.id.textView2).setOnClickListener(
								mChoiseMoneyListener);
						v.findViewById(R.id.textView3).setOnClickListener(
								mChoiseMoneyListener);

						v.findViewById(R.id.textView4).setOnClickListener(
								mChoiseMoneyListener);
						v.findViewById(R.id.textView5).setOnClickListener(
								mChoiseMoneyListener);

						v.findViewById(R.id.textView6).setOnClickListener(
								mChoiseMoneyListener);
						v.findViewById(R.id.textView7).setOnClickListener(
								mChoiseMoneyListener);

						v.findViewById(R.id.textView8).setOnClickListener(
								mChoiseMoneyListener);

					}
				});
		// The default amount is 10, and the gold text is set to match it before any choice is
		// made.
		mRechargeEdit.setText("10");
		changeRechargeGoldText(10);
		mHeaderView = (HeaderView) findViewById(R.id.recharge_header);
		mHeaderView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {

			@Override
			public void OnHeaderClick(View v, int option) {
				 finish();

			}
		});
		mRechargeBt = (Button) findViewById(R.id.recharge_bt);
		mRechargeBt.setOnClickListener(this);
		// The stored head index, 0 if unset, is mapped by UserHead to a drawable.
		int head = Integer.parseInt(UserPreferenceUtil.getStringPref(this,
				"head", "0"));
		UserHead uh = new UserHead();
		mHeadImg.setImageResource(uh.getUserHeadsById(head));
		setUserName(mUserName);
	}

	private void setUserName(String userName) {
		mName.setText(new StringBuilder(getString(R.string.name_label)).append(
				userName).toString());
	}

	private void setGlodBalance(double balance) {
		// Appends the double as Java prints it, so a balance of 25 shows as 25.0 after the label.
		mGlodBalance
		.setText(new StringBuilder(getString(R.string.glod_label))
				.append(balance).toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recharge_bt:
			// The spinner text holds the last chosen amount; it is parsed as an int and then
			// passed on as a double.
			String moneyStr = mRechargeEdit.getText().toString();
			int money = Integer.parseInt(moneyStr);
			PayoffOrder(mUserName, money);
			break;
		case R.id.recharge_record:
			startActivity(new Intent(this, RechageRecordActivity.class));
			break;

		}
	}

	private void changeRechargeGoldText(int money) {
		String str = getString(R.string.money_to_glod_label);
		String text = String.format(str, money * MONEY_TO_GOLD);
		mRechargeGlod.setText(text);
	}

	/*
	 * ===============================进行充值接口调用======================
	 * =====
	 */

	private AsyncTask<PayMessage, Void, TaskMessage> mRechargeTaks;

	/**
	 * Each call starts a new task, and mRechargeTaks keeps only the latest one.
	 */
	private void PayoffOrder(String name, double money) {
		PayMessage msg = new PayMessage();
		msg.name = name;
		msg.money = money;
		mRechargeTaks = new RechargeTaks(this);
		mRechargeTaks.execute(msg);
	}

	/**
	 * Carries the user name and amount as the recharge task's single parameter.
	 */
	class PayMessage {
		String name;
		double money;
	}

	private ChoiseMoneyListener mChoiseMoneyListener = new ChoiseMoneyListener();

	private class ChoiseMoneyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The popup closes first; the yuan label is then stripped from the option text before
			// parsing, so an option showing 50 with the label gives 50.
			mRechargeEdit.dismiss();
			String str = ((TextView) v).getText().toString();
			String temp = str.replace(RechargeActivity.this.getResources().getString(MyApplication.getNewId("string", "yuan_label")), "");
			int money = Integer.parseInt(temp);
			mRechargeEdit.setText(new StringBuilder().append(money).toString());
			changeRechargeGoldText(money);
		}

	}

}
