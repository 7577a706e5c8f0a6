/*
 * Lets the user pick a phone number from contacts, the call log or the SMS inbox, chosen by the
 * "tab" extra; any value other than 0 or 1 means the inbox. Rows are kept once per number, with
 * the name of the first row seen, in two parallel lists that match the adapter positions. A tap
 * returns that number and name as the result and closes.
 */
package com.talvirio.guard.ui.harassblock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * 选号：tab 0 联系人、1 通话记录、2 收到的短信（没有名字）。点一个号码后把 number 和 name
 * 返回给名单页。
 */
public class HarassPickActivity extends ListActivity {

	private final List<String> mNumbers = new ArrayList<String>();
	private final List<String> mNames = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor c;
		switch (getIntent().getIntExtra("tab", 0)) {
		case 0:
			c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME }, null, null, null);
			break;
		case 1:
			c = getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME }, null, null,
					CallLog.Calls.DEFAULT_SORT_ORDER);
			break;
		default:
			c = getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "address" }, null, null, "date desc");
			break;
		}
		// 同一号码只列一次
		Map<String, String> numbers = new LinkedHashMap<String, String>();
		// A null cursor leaves the list empty.
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(0);
				if (number != null && !numbers.containsKey(number)) {
					// The inbox query has one column, so its name is always null. A later row with
					// the same number never replaces the first row's name, even a null one.
					numbers.put(number, c.getColumnCount() > 1 ? c.getString(1) : null);
				}
			}
			c.close();
		}
		List<String> labels = new ArrayList<String>();
		for (Map.Entry<String, String> e : numbers.entrySet()) {
			mNumbers.add(e.getKey());
			mNames.add(e.getValue());
			// Example: the name "Ann" with number "123" shows as "Ann  123", and a number without
			// a name shows alone.
			labels.add(e.getValue() == null ? e.getKey() : e.getValue() + "  " + e.getKey());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// mNumbers, mNames and the labels are filled in the same loop, so the position indexes all
		// three alike.
		setResult(RESULT_OK, new Intent().putExtra("number", mNumbers.get(position))
				.putExtra("name", mNames.get(position)));
		finish();
	}
}
