/*
 * Entry page for a promotion with a fixed end time. show() opens it for a result only when
 * "promotion_show" is true, which is its default, and the end time has not passed. From here the
 * user can read the details, join through AttendActivity, or ignore the offer. Ignoring and a
 * successful join both finish with RESULT_OK. The checkbox stores the inverse of its state in
 * promotion_show.
 */
package com.talvirio.guard.ui.promotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talvirio.guard.R;
import com.talvirio.guard.util.SharedPreferenceUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 主促销页面
 * 
 */
public class PromotionPage extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	// 促销结束时间(包含该日)
	private static final String DATE = "6 Jan 2013 23:59:59";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_main);
		initViews();
	}

	private void initViews() {
		CheckBox nextNotShow = (CheckBox) findViewById(R.id.promotion_next_no_show_check);
		nextNotShow.setOnCheckedChangeListener(this);

		Button detailView = (Button) findViewById(R.id.promotion_detail_see);
		detailView.setOnClickListener(this);

		Button ok = (Button) findViewById(R.id.promotion_accept);
		ok.setOnClickListener(this);

		Button ignore = (Button) findViewById(R.id.promotion_ignore);
		ignore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.promotion_accept:
			// The request code 0 is never checked; onActivityResult looks only at the result code.
			startActivityForResult(new Intent(this, AttendActivity.class), 0);
			break;

		case R.id.promotion_ignore:
			finishForUpdate();
			break;

		case R.id.promotion_detail_see:
			startActivity(new Intent(this, PromotionDetail.class));
			break;
		default:
			break;
		}

	}

	private void finishForUpdate() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A checked box means "do not show next time", so checking it stores false.
		SharedPreferenceUtil.setBooleanPref(this,
				"promotion_show", !isChecked);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a back-press cancel, leaves this page open.
		if (resultCode == AttendActivity.ATTEND_SUCESS) {
			finishForUpdate();
		}
	}

	/**
	 * 促销是否过期
	 * 
	 * @return true 表示过期
	 */
	public static boolean isExpire() {
		Calendar promotionCal = Calendar.getInstance();
		// DATE names no time zone, so it is parsed in the device's local zone and the cut-off
		// moment depends on that zone.
		promotionCal.setTime(new Date(DATE));

		// The comparison is strict, so at exactly the end instant the promotion still counts as
		// live.
		return System.currentTimeMillis() > promotionCal.getTimeInMillis();
	}

	/**
	 * 显示促销页面
	 */
	public static void show(Activity activity) {
		boolean show = SharedPreferenceUtil.getBooleanPref(activity,
				"promotion_show", true);
		if (show && !isExpire()) {
			activity.startActivityForResult(new Intent(activity,
					PromotionPage.class), 1);
		}
	}


}
