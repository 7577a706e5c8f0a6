/*
 * Intercepted SMS tab. It follows HarassInfoBase's setup order on table "msglog" and wires select,
 * resume and delete, where delete can also whitelist the numbers. On pause it marks the records
 * read and keeps the returned flag, so the next onResume reloads the list and shows them in the
 * read color.
 */
package com.talvirio.guard.ui.harassblock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

/** 拦截记录的短信标签页，与 CallActivity 相对 */
public class SmsActivity extends HarassInfoBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harass_info_sms);
		countDes = getString(R.string.harass_count_des);
		// A non-null modeDes makes initCommonView show the current block mode line.
		modeDes = getString(R.string.harass_mode_des);
		listView = (ListView) findViewById(R.id.smslist);
		initCommonData("msglog", CommDefs.HARASSSMS);
		initCommonView(listView);
		allSelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelect(allSelectButton, R.string.harass_sms);
			}
		});
		resumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resumeDataInfo("msglog", R.string.harass_sms);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteDataInfo("msglog", R.string.whitelist_add, R.string.delete_sms);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause; the flag decides whether the next onResume reloads the list.
		isChange = cursorManager.changeHasRead("msglog", CommDefs.HARASSSMS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isChange) {
			refreshList("msglog");
		}
	}
}
