/*
 * White list page: initList loads the white table, and the add row opens a menu in group 11. Item
 * 0 opens manual entry, the other items go through ListMgrBase to the pick screen, and a RESULT_OK
 * pick is added to the white table.
 */
package com.talvirio.guard.ui.harassblock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talvirio.guard.R;
import com.talvirio.guard.util.CommDefs;

/** 白名单：名单中的号码总是放行 */
public class WhiteList extends ListMgrBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList(CommDefs.HARASS_WHITETABLE, CommDefs.HARASSWHITE, R.string.whitelist, R.string.whitelist_des);
		findViewById(R.id.addlayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddMenu(R.array.privacy_contacts_add_menu, R.string.whitelist_add, 11);
			}
		});
	}

	@Override
	public void OnPopupMenuClick(View v, int groupId, int itemId) {
		// super starts the pick screen for items above 0; this method handles item 0.
		super.OnPopupMenuClick(v, groupId, itemId);
		if (groupId == 11 && itemId == 0) {
			showDiyDialog(R.string.whitelist_add, CommDefs.HARASS_WHITETABLE, R.string.whitelist);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code is handled the same way, since every pick adds to this table; a
		// cancelled pick adds nothing.
		if (resultCode == RESULT_OK) {
			addData(data, CommDefs.HARASS_WHITETABLE, R.string.whitelist);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
