/*
 * Base class for the list pages, built on HarassInfoBase's list and selection. initList sets the
 * layout, title and count text, loads the table, and wires select all and remove. showAddMenu
 * opens a popup whose items 1 to 3 launch HarassPickActivity, while item 0 is left to the
 * subclass, which uses showDiyDialog. Both routes end in add, which rejects numbers already in the
 * table and otherwise inserts and reloads.
 */
package com.talvirio.guard.ui.harassblock;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.PopupMenu;
import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.DataMethod;

/**
 * 黑名单、白名单、关键词页的基类：添加（手动输入，或从联系人、通话记录、短信中选）和移出名单。
 */
public abstract class ListMgrBase extends HarassInfoBase implements PopupMenu.OnPopupMenuClickListener {

	/** showAddMenu 所建添加菜单的组 id */
	private int mAddGroup = -1;

	@Override
	void initCommonView(ListView listView) {
		super.initCommonView(listView);
		deleteButton.setVisibility(View.GONE);
		resumeButton.setText(R.string.harass_remove);
	}

	/** 白名单和关键词页：用黑名单的布局，换标题 */
	void initList(final String table, int type, final int titleRes, int countRes) {
		setContentView(R.layout.harass_blacklist);
		((HeaderView) findViewById(R.id.harass_header)).setHeaderTitle(getString(titleRes));
		countDes = getString(countRes);
		listView = (ListView) findViewById(R.id.blacklist);
		initCommonData(table, type);
		initCommonView(listView);
		allSelectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSelect(allSelectButton, titleRes);
			}
		});
		resumeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resumeContacts(table, titleRes);
			}
		});
	}

	void showAddMenu(int arrayRes, int titleRes, int groupId) {
		// Remembered so that clicks from menus of other groups are ignored.
		mAddGroup = groupId;
		PopupMenu popupMenu = new PopupMenu(this);
		popupMenu.setHeaderTitle(titleRes);
		for (String item : getResources().getStringArray(arrayRes)) {
			popupMenu.addItem(groupId, item);
		}
		popupMenu.setOnPopupMenuClickListener(this);
		popupMenu.show();
	}

	/** 添加菜单的 1-3 项：从联系人、通话记录、短信中选号码；0 项（手动输入）由子类处理 */
	@Override
	public void OnPopupMenuClick(View v, int groupId, int itemId) {
		if (groupId == mAddGroup && itemId > 0) {
			// Items 1 to 3 become tabs 0 to 2 of the pick screen, with itemId as the request code.
			startActivityForResult(new Intent(this, HarassPickActivity.class).putExtra("tab", itemId - 1), itemId);
		}
	}

	/** 手动输入号码和名字；关键词表只输入关键词 */
	void showDiyDialog(int titleRes, final String table, final int typeNameRes) {
		View view = View.inflate(this, R.layout.harass_diy, null);
		final EditText numberText = (EditText) view.findViewById(R.id.harass_diy_number);
		final EditText nameText = (EditText) view.findViewById(R.id.harass_diy_name);
		// Uses startsWith rather than equals, so any table name beginning with the keyword table
		// name gets the keyword form.
		if (table.startsWith(CommDefs.HARASS_KEYWORDTABLE)) {
			numberText.setHint(R.string.keyword_hint);
			nameText.setVisibility(View.GONE);
		}
		new CustomDialog.Builder(this)
				.setTitle(titleRes)
				.setContentView(view)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String number = numberText.getText().toString().trim();
						String name = nameText.getText().toString().trim();
						// Input that is empty after trimming only shows a toast, and nothing is
						// saved.
						if (number.length() == 0) {
							DataMethod.showShortToast(R.string.diy_nonumber, ListMgrBase.this);
						} else {
							// An empty name is stored as null.
							add(table, name.length() == 0 ? null : name, number, typeNameRes);
						}
					}
				}).create().show();
	}

	/** 选号页返回的号码和名字 */
	void addData(Intent data, String table, int typeNameRes) {
		// Picks from the SMS inbox carry a null name.
		add(table, data.getStringExtra("name"), data.getStringExtra("number"), typeNameRes);
	}

	/** 把选中的号码移出名单 */
	void resumeContacts(final String table, int strRes) {
		confirm(strRes, R.string.harass_remove_message, null, new Runnable() {
			public void run() {
				for (ContentValues row : getSelected()) {
					cursorManager.delete(table, row.getAsLong("id"));
				}
				refreshList(table);
			}
		});
	}

	private void add(String table, String name, String number, int typeNameRes) {
		// A number already in the table only shows a toast; nothing is inserted or reloaded.
		if (cursorManager.isExist(table, number)) {
			DataMethod.showShortToast(R.string.harass_exist, getString(typeNameRes), this);
		} else {
			// type is the value given to initCommonData.
			cursorManager.insertList(table, type, name, number);
			DataMethod.showShortToast(R.string.harass_added, getString(typeNameRes), this);
			refreshList(table);
		}
	}
}
