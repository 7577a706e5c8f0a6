/*
 * Lists stored system messages in a two-line list, with the title bold while a message is unread.
 * Each draw reads the stored list, then writes it back with every message marked read. The request
 * for new messages calls back through the handler, which draws again from the store.
 */
package com.cyvitec.easygame.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.easygame.utils.NotificationUtil;
import com.cyvitec.easygame.utils.SysInfoUtil;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统消息：列出存下的消息（未读的加粗），打开即全部标为已读，并取服务器上的新消息。
 */
public class SysInfoActivity extends Activity {
	private SysInfoUtil mSysInfo;
	private List<NotificationUtil> mList = new ArrayList<NotificationUtil>();
	private SimpleBaseAdapter<NotificationUtil> mAdapter;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_sysinfo);
		mSysInfo = new SysInfoUtil(this);
		mAdapter = new SimpleBaseAdapter<NotificationUtil>(this, mList) {
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = mLI.inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				NotificationUtil nu = mList.get(position);
				TextView title = (TextView) view.findViewById(android.R.id.text1);
				title.setText(nu.getNotification().getTitle());
				// A true state means read: read titles are normal and unread ones bold.
				title.setTypeface(null, nu.getState() ? Typeface.NORMAL : Typeface.BOLD);
				((TextView) view.findViewById(android.R.id.text2)).setText(nu.getNotification().getContent());
				return view;
			}
		};
		((ListView) findViewById(R.id.sysinfo_list)).setAdapter(mAdapter);
		show();
		mSysInfo.getNewList(mHandler);
	}

	/** Shows the stored messages as they are, then stores them all as read. */
	private void show() {
		mList.clear();
		// A null store leaves the list empty and the empty view shown.
		List<NotificationUtil> stored = mSysInfo.getDefaultList();
		if (stored != null) {
			mList.addAll(stored);
			// Marking is done on a second read of the store, not on the rows just added, and is
			// then written back, so later draws show these messages as read.
			stored = mSysInfo.getDefaultList();
			for (NotificationUtil nu : stored) {
				nu.setState(true);
			}
			mSysInfo.setDefaultList(stored);
		}
		mAdapter.notifyDataSetChanged();
		findViewById(R.id.sysinfo_empty).setVisibility(mList.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
