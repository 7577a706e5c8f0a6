/*
 * Lists numbers from one of three sources, lets the user check several, and adds the checked ones
 * as private contacts through PrivacyNumber.addContact. mNumbers, mNames and mItems are parallel
 * lists with one entry per row, so a row's position is also its index into each list. load
 * rebuilds all three for a tab, and onClick reads them at the positions the list reports as
 * checked.
 */
package com.talvirio.guard.ui.privacyprotection;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

/**
 * 添加私密联系人：pick numbers from the contacts (tab 0), the call log (tab 1) or the SMS (tab 2); the "tab"
 * extra opens that tab. The picked numbers become private contacts and their SMS move to primsglog.
 */
public class PrivacyAddContacts extends Activity implements View.OnClickListener, TabHost.OnTabChangeListener {
	/**
	 * Tab labels in tab order; the tab index also serves as the tab id and as load's source code.
	 */
	private static final int[] TAB_LABELS = { R.string.privacy_main_contacts, R.string.privacy_main_call,
			R.string.privacy_main_msg };

	private ListView mListView;
	/**
	 * Holds null where the source has no name, as for every SMS row.
	 */
	private List<String> mNames = new ArrayList<String>();
	private List<String> mNumbers = new ArrayList<String>();
	private List<String> mItems = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_add_contacts);
		HeaderView header = (HeaderView) findViewById(R.id.privacy_add_header);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View view, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		mListView = (ListView) findViewById(R.id.privacy_add_list);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mItems);
		mListView.setAdapter(mAdapter);
		findViewById(R.id.privacy_add_ok).setOnClickListener(this);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		for (int i = 0; i < TAB_LABELS.length; i++) {
			// Tab ids are "0", "1" and "2", which onTabChanged parses back to the index.
			tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(getString(TAB_LABELS[i]))
					.setContent(R.id.privacy_add_list));
		}
		int tab = getIntent().getIntExtra("tab", 0);
		tabHost.setCurrentTab(tab);
		load(tab);
		// The listener is attached after the first load, so the starting tab is loaded once here
		// and not again by a callback.
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId) {
		load(Integer.parseInt(tabId));
	}

	/** 读取号码来源：0 联系人，1 通话记录，2 短信 */
	private void load(int tab) {
		mNames.clear();
		mNumbers.clear();
		mItems.clear();
		// Check marks are kept by position, so they are cleared whenever the rows change.
		mListView.clearChoices();
		Uri uri;
		String numberColumn;
		String nameColumn;
		String order = null;
		if (tab == 0) {
			uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			numberColumn = ContactsContract.CommonDataKinds.Phone.NUMBER;
			nameColumn = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
		} else if (tab == 1) {
			uri = CallLog.Calls.CONTENT_URI;
			numberColumn = CallLog.Calls.NUMBER;
			nameColumn = CallLog.Calls.CACHED_NAME;
			// Newest first, so for a repeated number the entry kept comes from its newest record.
			order = CallLog.Calls.DATE + " desc";
		} else {
			uri = Telephony.Sms.CONTENT_URI;
			numberColumn = "address";
			nameColumn = null;
			order = "date desc";
		}
		Cursor c = getContentResolver().query(uri, null, null, null, order);
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(c.getColumnIndex(numberColumn));
				// Rows without a number are skipped, and so is a number already listed, so each
				// appears once. The match is by exact string, so one number written two ways is
				// listed twice.
				if (number == null || mNumbers.contains(number)) {
					continue;
				}
				String name = nameColumn == null ? null : c.getString(c.getColumnIndex(nameColumn));
				mNumbers.add(number);
				mNames.add(name);
				// Each row shows the name and number on two lines, or just the number when there
				// is no name.
				mItems.add(name == null ? number : name + "\n" + number);
			}
			c.close();
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		int added = 0;
		for (int i = 0; i < mNumbers.size(); i++) {
			// checked.get(i) is false for positions never checked.
			if (checked.get(i)) {
				// A contact with no name is saved under the noname string.
				String name = mNames.get(i) != null ? mNames.get(i) : getString(R.string.noname);
				if (PrivacyNumber.addContact(this, mNumbers.get(i), name)) {
					added++;
				}
			}
		}
		if (added > 0) {
			DataMethod.showShortToast(this, R.string.privacy_msg_add_success);
		}
		// Closes whether or not anything was added; the toast appears only when at least one
		// addContact call returned true.
		finish();
	}
}
