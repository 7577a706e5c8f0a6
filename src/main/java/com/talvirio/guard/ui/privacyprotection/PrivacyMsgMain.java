/*
 * Shows the private contacts, messages and call log screens as three tabs, each backed by its own
 * activity, under a header whose back and settings buttons close this screen or open
 * PrivacySetting.
 */
package com.talvirio.guard.ui.privacyprotection;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;

public class PrivacyMsgMain extends TabActivity implements
		HeaderView.OnHeaderClickListener {

	/**
	 * Parallel to mTabItemClass: index i gives tab i its label and its activity, so both arrays
	 * need the same length and order.
	 */
	private int mTabItemTextId[] = { R.string.privacy_main_contacts,
			R.string.privacy_main_msg, R.string.privacy_main_call };

	private Class mTabItemClass[] = { PrivacyMsgContacts.class,
			PrivacyMsgMessaging.class, PrivacyMsgCallLog.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_msg_main);
		initViews();
	}

	private void initViews() {
		// Header
		HeaderView head = (HeaderView) findViewById(R.id.privacy_msg_header);
		head.setOnHeaderClickListener(this);

		TabHost tab = getTabHost();
		for (int i = 0; i < mTabItemTextId.length; i++) {
			// The localized label also serves as the tab's tag.
			TabHost.TabSpec tabSpec = tab.newTabSpec(getString(mTabItemTextId[i]))
					.setIndicator(getTabItemView(i))
					.setContent(getTabItemIntent(i));
			tab.addTab(tabSpec);
			// The tab widget only has child i after addTab, so the background is set right after
			// each add.
			tab.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tab_selector);
		}
	}

	private View getTabItemView(int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item,
				null);
		TextView tabLabel = (TextView) view.findViewById(R.id.tab_label);
		tabLabel.setText(mTabItemTextId[index]);
		return view;
	}

	private Intent getTabItemIntent(int index) {
		return new Intent(this, mTabItemClass[index]);
	}

	@Override
	public void OnHeaderClick(View v, int option) {
		// Back closes this screen and settings opens PrivacySetting. Any other value is
		// ignored.
		switch (option) {
		case HeaderView.HEADER_BACK:
			finish();
			break;
		case HeaderView.HEADER_SETTING:
			startActivity(new Intent(this, PrivacySetting.class));
			break;

		default:
			break;
		}
	}

}
