/*
 * Shows every row of the private message log, newest first, with each sender's name looked up
 * through PrivacyNumber. initMsgList fills mMsgList, which the adapter reads by reference. A
 * content observer on the log's URI reruns it and redraws on any change until onDestroy
 * unregisters it. Tapping a row opens ComposeMessageActivity for that row's number.
 */
package com.talvirio.guard.ui.privacyprotection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

/**
 * 私密短信：lists primsglog, newest first; a tap opens the conversation with that number.
 */
public class PrivacyMsgMessaging extends Activity implements OnItemClickListener {
	/**
	 * Shared by initMsgList and MsgAdapter; it is cleared and refilled in place so the adapter
	 * keeps seeing the same list.
	 */
	private List<ContentValues> mMsgList = new ArrayList<ContentValues>();
	private MsgAdapter mAdapter;
	private ContentObserver mObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_messaging);
		initMsgList();
		ListView listView = (ListView) findViewById(R.id.privacy_main_msg);
		mAdapter = new MsgAdapter(this, mMsgList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// The Handler created here belongs to the main thread, so onChange runs there and can
		// touch the list and adapter directly.
		mObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				initMsgList();
				mAdapter.notifyDataSetChanged();
			}
		};
		// true also reports changes to URIs below the log's URI, not only to the URI itself.
		getContentResolver().registerContentObserver(PrivacyNumber.CONTENT_URI_PRIMSGLOG, true, mObserver);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops the resolver from calling back into a destroyed activity.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	/**
	 * Each row becomes a ContentValues with address, looked-up name, date and body; the name is
	 * resolved per row at load time, not when the row is drawn.
	 */
	private void initMsgList() {
		mMsgList.clear();
		Cursor cursor = getContentResolver().query(PrivacyNumber.CONTENT_URI_PRIMSGLOG, null, null, null,
				"date desc");
		while (cursor.moveToNext()) {
			ContentValues value = new ContentValues();
			String address = cursor.getString(cursor.getColumnIndex("address"));
			value.put("address", address);
			value.put("name", PrivacyNumber.getName(this, address));
			value.put("date", cursor.getLong(cursor.getColumnIndex("date")));
			value.put("body", cursor.getString(cursor.getColumnIndex("body")));
			mMsgList.add(value);
		}
		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ContentValues value = mMsgList.get(position);
		// The name extra is passed even when it is null; the number is always taken from the row's
		// address.
		Intent intent = new Intent(this, ComposeMessageActivity.class);
		intent.putExtra("number", value.getAsString("address"));
		intent.putExtra("name", value.getAsString("name"));
		startActivity(intent);
	}

	private class MsgAdapter extends SimpleBaseAdapter<ContentValues> {
		public MsgAdapter(Context context, List<ContentValues> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ContentValues value = mList.get(position);
			// Reuses a recycled row when one is given and only inflates when view is null.
			if (view == null) {
				view = mLI.inflate(R.layout.privacy_msg_contacts_item, null);
			}
			// With no name the row shows the address instead.
			String name = value.getAsString("name");
			((TextView) view.findViewById(R.id.privacy_main_contact_item_name))
					.setText(name != null ? name : value.getAsString("address"));
			// Dates are shown as month-day hour:minute in the device time zone, and the second
			// line reads as the bracketed date followed by the body.
			String date = new SimpleDateFormat("MM-dd HH:mm").format(new Date(value.getAsLong("date")));
			((TextView) view.findViewById(R.id.privacy_main_contact_item_number))
					.setText(String.format("[%s] %s", date, value.getAsString("body")));
			return view;
		}
	}
}
