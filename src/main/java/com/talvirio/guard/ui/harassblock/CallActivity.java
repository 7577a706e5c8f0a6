/*
 * Call log screen built on HarassInfoBase: it binds the "calllog" data with CommDefs.HARASSCALL
 * and wires the select-all, restore and delete buttons. onPause records from
 * cursorManager.changeHasRead whether anything changed, and onResume reloads the list only when
 * that flag is set.
 */
package com.talvirio.guard.ui.harassblock;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

public class CallActivity extends HarassInfoBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harass_info_call);
		countDes = getString(R.string.harass_count_des);
		modeDes = getString(R.string.harass_mode_des);
		listView = (ListView) findViewById(R.id.calllist);
		initCommonData("calllog", CommDefs.HARASSCALL);
		initCommonView(listView);
		allSelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setSelect(allSelectButton, R.string.harass_call);

			}
		});
		resumeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				resumeDataInfo("calllog", R.string.harass_call);

			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteDataInfo("calllog", R.string.whitelist_add, R.string.delete_call);

			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The value stored here is what the next onResume tests before it calls refreshList.
		isChange = cursorManager.changeHasRead("calllog", CommDefs.HARASSCALL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isChange) {
			refreshList("calllog");
		}
	}

}
