/*
 * A two-entry menu screen: one entry opens the traffic overview (NetTraffic), the other opens
 * InternetManager. The entries are built once in initView, and the clicked position selects the
 * activity to start. Each list row is inflated fresh from the entry's icon, title and detail
 * strings.
 */
package com.talvirio.guard.ui.nettraffic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class NetTrafficMainActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	/**
	 * List positions, which match only because initView adds the overview entry first and the
	 * manager entry second.
	 */
	private static final int NETTRAFFIC = 0;
	private static final int NETTRAFFIC_MANAGER = 1;
	private List<NetTrafficListItem> mSettingList;
	private ListView mListView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.nettraffic_main);
		initView();
	}

	private void initView() {
		/** 设置选项数据初始化 */
		mSettingList = new ArrayList<NetTrafficListItem>();
		// The order of these add calls defines each entry's position, which onItemClick maps to a
		// target activity.
		mSettingList.add(new NetTrafficListItem(
				R.drawable.nettraffic_main_graph, getString(R.string.nettraffic),
				getString(R.string.nettraffic_main_graph_detail)));

		mSettingList.add(new NetTrafficListItem(
				R.drawable.nettraffic_main_internet, 
				getString(R.string.nettraffic_manager),
				getString(R.string.nettraffic_main_manager_detail)));

		mListView = (ListView) findViewById(R.id.nettraffic_main_list);
		mListView.setAdapter(new NetTrafficListAdapter(this, mSettingList));
		mListView.setOnItemClickListener(this);
	}



	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Reordering or inserting entries in initView would send clicks to the wrong screen unless
		// these constants change too.
		switch (position) {
		case NETTRAFFIC:
			Intent intent = new Intent(NetTrafficMainActivity.this,
					NetTraffic.class);
			startActivity(intent);
			break;
		case NETTRAFFIC_MANAGER:
			// 启动InternetManager组件
			Intent intentManager = new Intent(NetTrafficMainActivity.this,
					InternetManager.class);
			startActivity(intentManager);
			break;
		}

	}

	/**
	 * Static because it only holds an icon resource id and two display strings.
	 */
	private static class NetTrafficListItem {
		public NetTrafficListItem(int icon, String title, String detail) {
			this.mIcon = icon;
			this.mTitle = title;
			this.mDetail = detail;
		}

		int mIcon;
		String mTitle;
		String mDetail;
	}

	private class NetTrafficListAdapter extends
			SimpleBaseAdapter<NetTrafficListItem> {
		public NetTrafficListAdapter(Context context,
				List<NetTrafficListItem> list) {
			super(context, list);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Reads the activity's mSettingList by position rather than going through the
			// adapter's getItem.
			NetTrafficListItem item = mSettingList.get(position);
			LinearLayout view = (LinearLayout) mLI.inflate(
					R.layout.nettraffic_main_item, null);
			// 设置图标
			ImageView icon = (ImageView) view
					.findViewById(R.id.nettraffic_main_item_icon);
			icon.setImageResource(item.mIcon);
			// 设置主标题
			TextView title = (TextView) view
					.findViewById(R.id.nettraffic_main_item_title);
			title.setText(item.mTitle);
			// 设置副标题
			TextView detail = (TextView) view
					.findViewById(R.id.nettraffic_main_item_detail);
			detail.setText(item.mDetail);
			return view;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows when the screen returns to the foreground.
		mListView.invalidateViews();
	}
}
