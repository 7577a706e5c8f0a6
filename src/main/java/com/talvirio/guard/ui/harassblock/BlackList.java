/*
 * Blacklist screen built on ListMgrBase: it sets its layout and list view, points the shared base
 * logic at the "blacklist" data with CommDefs.HARASSBLACK, and wires the add, select-all and
 * restore actions. Adding goes through a popup menu with group id 10, whose first item opens an
 * entry dialog, while a number returned from another activity is added in onActivityResult.
 */
package com.talvirio.guard.ui.harassblock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

public class BlackList extends ListMgrBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harass_blacklist);
		countDes = getString(R.string.bleacklist_des);
		listView = (ListView) findViewById(R.id.blacklist);
		initCommonData("blacklist", CommDefs.HARASSBLACK);
		initCommonView(listView);

		RelativeLayout addLayout = (RelativeLayout) findViewById(R.id.addlayout);

		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Group id 10 is the value OnPopupMenuClick checks to recognise clicks from this
				// menu.
				showAddMenu(R.array.privacy_contacts_add_menu, R.string.blacklist_add, 10);
			}
		});
		allSelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				setSelect(allSelectButton, R.string.blacklist_add);
			}
		});
		resumeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				resumeContacts("blacklist", R.string.blacklist_add);
			}
		});
	}

	@Override
	public void OnPopupMenuClick(View v, int groupId, int itemId) {
		// The base class handles the click first; here only item 0 of group 10 opens the manual
		// entry dialog.
		super.OnPopupMenuClick(v, groupId, itemId);
		if (groupId == 10 && itemId == 0) {
			showDiyDialog(R.string.blacklist_add, "blacklist", R.string.blacklist);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns no data, so only a picked number is added.
		if (resultCode == RESULT_OK) {
			addData(data, "blacklist", R.string.blacklist);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
