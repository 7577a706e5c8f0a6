/*
 * A tabbed screen that hosts Firewall and NetTrafficAppList as tabs, each labelled from a string
 * resource. Each label and its activity share an index in two parallel arrays. The header's back
 * option closes the screen.
 */
package com.talvirio.guard.ui.nettraffic;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;

public class InternetManager extends TabActivity implements HeaderView.OnHeaderClickListener {
	/**
	 * Paired by index with mTabItemClass. The loop takes its length from this array, so the class
	 * array needs at least as many entries.
	 */
	private int[] mTabItemTextId = new int[] {
			R.string.nettraffic_firewall, R.string.nettraffic_list };
	private Class[] mTabItemClass = new Class[] {
			Firewall.class, NetTrafficAppList.class };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.nettraffic_manager);
		initViews();	
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {	
		HeaderView hv = (HeaderView) findViewById(R.id.nettraffic_manager_header);
		hv.setOnHeaderClickListener(this);
		
		TabHost tabHost = getTabHost();

		for (int i = 0; i < mTabItemTextId.length; i++) {
			// The label text also serves as the tab's tag.
			TabHost.TabSpec tabSpec = tabHost
					.newTabSpec(getString(mTabItemTextId[i]))
					.setIndicator(getTabItemView(i))
					.setContent(getTabItemIntent(i));
			tabHost.addTab(tabSpec);
			// Index i picks the indicator just added, so each tab gets the selector background.
			tabHost.getTabWidget().getChildAt(i)
				.setBackgroundResource(R.drawable.tab_selector);
		}
	}

	private View getTabItemView(int index) {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
		TextView textView = (TextView) view.findViewById(R.id.tab_label);
		textView.setText(mTabItemTextId[index]);

		return view;
	}
	
	private Intent getTabItemIntent(int index) {
		return new Intent(this, mTabItemClass[index]);
	}

	public void OnHeaderClick(View v, int option) {
		switch (option) {
		// The back button closes this screen, and any other option is ignored.
		case HeaderView.HEADER_BACK:
			finish();
			break;
		default:
			break;
		}
	}
}
