/*
 * Lists private call-log entries whose numbers match the app's private contacts, newest first, and
 * rebuilds the list when that call-log data changes. initCallLogList queries the call-log provider
 * by descending date. For each row it looks up matching contacts and adds one entry per match to
 * mCallList, which the adapter renders. The content observer registered in onCreate rebuilds the
 * list and notifies the adapter; it is unregistered in onDestroy.
 */
package com.talvirio.guard.ui.privacyprotection;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PrivacyMsgCallLog extends Activity implements OnItemClickListener {
	private static final Uri CONTENT_URI_RRICALLLOG = Uri.parse("content://com.talvirio.guard/pricalllog");
	private static final Uri CONTENT_URI_PRICONTACTS = Uri.parse("content://com.talvirio.guard/pricontacts");
	private ListView mCallLogListView;
	private CallLogAdapter mCallLogAdapter;
	/**
	 * initCallLogList clears and refills this list in place, and initViews hands it to the
	 * adapter.
	 */
	private List<ContentValues> mCallList = new ArrayList<ContentValues>();
	private final Object mLock = new Object();
	private ContentObserver mObserver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_calllog);
		// The list is filled before the adapter is created, so the first layout already has rows.
		initCallLogList();
		initViews();
		mObserver = new CallLogObserver(new Handler());
		// Passing true also delivers changes made to URIs beneath the call-log URI.
		getContentResolver().registerContentObserver(CONTENT_URI_RRICALLLOG, true, mObserver);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	private void initCallLogList() {
		// Clearing first keeps a refresh from duplicating earlier rows.
		mCallList.clear();
		Cursor cursor = getContentResolver().query(CONTENT_URI_RRICALLLOG, null, null, null,
				"date desc");
		while (cursor.moveToNext()) {
			String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
			long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
			// A call whose number matches no private contact adds nothing, and a number that
			// matches two contacts adds two entries with the same call data.
			Cursor c = getContentResolver().query(CONTENT_URI_PRICONTACTS, null, PrivacyNumber.match("number"),
					new String[] { number }, null);
			while (c.moveToNext()) {
				String name = c.getString(c.getColumnIndex("name"));
				ContentValues value = new ContentValues();
				value.put("name", name);
				value.put(CallLog.Calls.NUMBER, number);
				value.put(CallLog.Calls.TYPE, type);
				value.put(CallLog.Calls.DATE, date);
				mCallList.add(value);
			}
			c.close();
		}
		cursor.close();
	}

	private void initViews() {
		mCallLogListView = (ListView) findViewById(R.id.privacy_main_calllog);
		mCallLogAdapter = new CallLogAdapter(this, mCallList);
		mCallLogListView.setAdapter(mCallLogAdapter);
		mCallLogListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	// 数据适配器
	private class CallLogAdapter extends SimpleBaseAdapter<ContentValues> {
		public CallLogAdapter(Context context, List<ContentValues> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ContentValues value = mList.get(position);
			LinearLayout layout = (LinearLayout) mLI.inflate(R.layout.privacy_msg_calllog_item, null);
			TextView nameTV = (TextView) layout.findViewById(R.id.privacy_main_calllog_item_name);
			// Falls back to the number when the matched contact's name column was null.
			if (value.getAsString("name") != null) {
				nameTV.setText(value.getAsString("name"));
			} else {
				nameTV.setText(value.getAsString(CallLog.Calls.NUMBER));
			}
			TextView dateTV = (TextView) layout.findViewById(R.id.privacy_main_calllog_item_time);
			// The format omits the year and uses the default locale and time zone; for example, a
			// call at 14:05 on 3 March shows as "[03-03 14:05]".
			SimpleDateFormat sfd = new SimpleDateFormat("MM-dd HH:mm");
			Date date = new Date(value.getAsLong(CallLog.Calls.DATE));
			dateTV.setText(String.format("[%s]", sfd.format(date)));
			ImageView typeView = (ImageView) layout.findViewById(R.id.privacy_main_calllog_item_type);
			int type = value.getAsInteger(CallLog.Calls.TYPE);
			// Any type other than incoming, outgoing or missed leaves the icon as the item layout
			// defines it.
			switch (type) {
			case CallLog.Calls.INCOMING_TYPE:
				typeView.setImageResource(R.drawable.call_log_type_incoming);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				typeView.setImageResource(R.drawable.call_log_type_outgoing);
				break;
			case CallLog.Calls.MISSED_TYPE:
				typeView.setImageResource(R.drawable.call_log_type_missed);
				break;
			}
			return layout;
		}
	}

	// 通话记录数据监听
	private class CallLogObserver extends ContentObserver {
		public CallLogObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// The Handler was created in onCreate on the main thread, so onChange runs there, and
			// the lock keeps each rebuild and notify together.
			synchronized (mLock) {
				initCallLogList();
				mCallLogAdapter.notifyDataSetChanged();
			}
		}
	}
}
