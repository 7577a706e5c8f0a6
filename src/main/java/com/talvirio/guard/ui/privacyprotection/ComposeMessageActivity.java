/*
 * Shows one number's stored private messages as text rows, oldest first, and sends new ones. A
 * message goes out through SmsManager and is written into primsglog as sent. initThread then reads
 * the whole thread again; it also builds the first view. mThread is the list the adapter displays,
 * so every refresh rebuilds it in place.
 */
package com.talvirio.guard.ui.privacyprotection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

/**
 * 私密短信会话：the private messages with one number (extras "number" and "name") and a box to send a new
 * one. A sent message is kept in primsglog only, not in the system store.
 */
public class ComposeMessageActivity extends Activity implements View.OnClickListener {
	private String mNumber;
	private String mName;
	private EditText mInput;
	/**
	 * Display rows backing mAdapter; initThread clears and refills them.
	 */
	private List<String> mThread = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_compose);
		mNumber = getIntent().getStringExtra("number");
		mName = getIntent().getStringExtra("name");
		HeaderView header = (HeaderView) findViewById(R.id.privacy_compose_header);
		header.setHeaderTitle(mName != null ? mName : mNumber);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View view, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		mInput = (EditText) findViewById(R.id.privacy_compose_input);
		findViewById(R.id.privacy_compose_send).setOnClickListener(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mThread);
		((ListView) findViewById(R.id.privacy_compose_list)).setAdapter(mAdapter);
		initThread();
	}

	/**
	 * Rebuilds mThread from primsglog rows whose address matches mNumber, ordered by date
	 * ascending. Each row is "[MM-dd HH:mm] sender", a newline, then the body. The sender is the
	 * privacy_msg_me string for sent messages, otherwise the name, or the number when no name was
	 * passed.
	 */
	private void initThread() {
		mThread.clear();
		Cursor c = getContentResolver().query(PrivacyNumber.CONTENT_URI_PRIMSGLOG, null,
				PrivacyNumber.match("address"), new String[] { mNumber }, "date asc");
		SimpleDateFormat sfd = new SimpleDateFormat("MM-dd HH:mm");
		while (c.moveToNext()) {
			boolean sent = c.getInt(c.getColumnIndex("type")) == Telephony.Sms.MESSAGE_TYPE_SENT;
			String who = sent ? getString(R.string.privacy_msg_me) : (mName != null ? mName : mNumber);
			mThread.add(String.format("[%s] %s\n%s", sfd.format(new Date(c.getLong(c.getColumnIndex("date")))),
					who, c.getString(c.getColumnIndex("body"))));
		}
		c.close();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		String body = mInput.getText().toString();
		// Blank or whitespace-only text is ignored without sending.
		if (body.trim().equals("")) {
			return;
		}
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits a long body into parts sent as one multipart message. No sent or
		// delivery intents are given, so the outcome is not reported here.
		smsManager.sendMultipartTextMessage(mNumber, null, smsManager.divideMessage(body), null, null);
		ContentValues value = new ContentValues();
		value.put("address", mNumber);
		value.put("date", System.currentTimeMillis());
		value.put("body", body);
		value.put("read", 1);
		// The sent type makes initThread label this row as from me.
		value.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
		getContentResolver().insert(PrivacyNumber.CONTENT_URI_PRIMSGLOG, value);
		mInput.setText("");
		// Reads the whole thread again so the new message shows in date order.
		initThread();
	}
}
