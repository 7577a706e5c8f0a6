/*
 * Main app-manager screen: a four-row menu leading to update, installed, APK and move screens,
 * above storage summaries for internal and external storage. The update row's detail text shows a
 * pending-update count read from ApkUpadteDB in onCreate; the database's listener refreshes the
 * count, and the row text is rebuilt when the update screen returns a result. Storage figures are
 * computed once in initCapacity from file-system totals and shown as formatted text and progress
 * bars.
 */
package com.talvirio.guard.ui.appmgr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppMgrMainActivity extends BaseActivity implements AdapterView.OnItemClickListener, ApkUpadteDB.OnUpdateListener {
	/**
	 * Row positions used by onItemClick; they must match the order in which initView adds rows.
	 * APKS_MANAGER also serves as the request code for the update screen.
	 */
	private static final int APP_UPDATE = 0;
	private static final int APP_INSTALLED = 1;
	private static final int APKS_MANAGER = 2;
	private static final int APP_MOVE = 3;
	private ListView mListView;
	private List<AppMgrMainListItem> mSettingList;
	private AppMgrMainListAdapter adapter;
	/**
	 * Starts at 0 in each new instance, so onCreate always loads it from the database.
	 */
	int updateCount;
	ApkUpadteDB dbManger;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appmgr_main);
		dbManger=ApkUpadteDB.getInstance(this);
		if (updateCount==0) {
			updateCount=dbManger.getCount();
		}
		// The listener only updates updateCount; the row text changes later in onActivityResult.
		ApkUpadteDB.registerUpdateListener(this);
		initView();
		headerView = (HeaderView)findViewById(R.id.header);
		super.setHeaderType();
		super.addAction(6);
	}

	private void initView() {
		mSettingList = new ArrayList<AppMgrMainActivity.AppMgrMainListItem>();
		mSettingList.add(new AppMgrMainListItem(R.drawable.appmgr_update_icon,
				getString(R.string.appmgr_update_header),
				getCountString(updateCount)));
		mSettingList.add(new AppMgrMainListItem(R.drawable.appmgr_uninstall_icon,
				getString(R.string.appmgr_installed_header),
				getString(R.string.appmgr_installed_detail)));
		mSettingList.add(new AppMgrMainListItem(R.drawable.appmgr_apks_icon,
				getString(R.string.appmgr_apks_header),
				getString(R.string.appmgr_apks_detail)));
		mSettingList.add(new AppMgrMainListItem(R.drawable.appmgr_move_icon,
				getString(R.string.appmgr_move_header),
				getString(R.string.appmgr_move_detail)));

		mListView = (ListView) findViewById(R.id.appmgr_main_list);
		adapter = new AppMgrMainListAdapter(this, mSettingList);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);

		// Storage figures are computed once here and not refreshed in onResume.
		initCapacity();
	}

	private void initCapacity() {
		File data = new File("/data");
		File system = new File("/system");

		long dataTotal = data.getTotalSpace();
		long dataUsed = dataTotal - data.getFreeSpace();
		long systemTotal = system.getTotalSpace();

		// Phone total is data plus system partition size; with data 10 GB, 4 GB used, and system 2
		// GB, the total is 12 GB.
		long phoneTotal = dataTotal + systemTotal;
		String phoneCapacityFormat = getSizeFormatString(R.string.phone_capacity,
				phoneTotal);
		String phoneSystemCapacityFormat = getSizeFormatString(
				R.string.phone_capacity_system, systemTotal);
		String phoneUsedCapacityFormat = getSizeFormatString(
				R.string.phone_capacity_used, dataUsed);
		String phoneFreeCapacityFormat = getSizeFormatString(
				R.string.phone_capacity_free, data.getFreeSpace());

		TextView tv = (TextView) findViewById(R.id.phone_capacity);
		tv.setText(phoneCapacityFormat);
		ProgressBar pb = (ProgressBar) findViewById(R.id.phone_capacity_bar);

		// Primary bar is the system share and the secondary bar is system plus used data; with the
		// numbers above, (int)(2/12*100) = 16 and (2+4)/12*100 = 50.
		pb.setProgress((int) ((((double) systemTotal) / phoneTotal) * 100));
		pb.setSecondaryProgress((int) (((double) (systemTotal + dataUsed))
				/ phoneTotal * 100));

		tv = (TextView) findViewById(R.id.phone_capacity_system);
		tv.setText(phoneSystemCapacityFormat);

		tv = (TextView) findViewById(R.id.phone_capacity_data_used);
		tv.setText(phoneUsedCapacityFormat);

		tv = (TextView) findViewById(R.id.phone_capacity_data_free);
		tv.setText(phoneFreeCapacityFormat);

		// sd capacity
		long sdTotal = 0;
		long sdFree = 0;
		long sdUsed = 0;
		// When external storage is not mounted, total, free and used all stay 0 and are shown as
		// zero sizes.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File sdcard = Environment.getExternalStorageDirectory();
			sdTotal = sdcard.getTotalSpace();
			sdFree = sdcard.getFreeSpace();
			sdUsed = sdTotal - sdFree;
		}
		String sdCapacityFormat = getSizeFormatString(R.string.sd_capacity, sdTotal);
		String sdUsedCapacityFormat = getSizeFormatString(R.string.sd_capacity_used,
				sdUsed);
		String sdFreeCapacityFormat = getSizeFormatString(R.string.sd_capacity_free,
				sdFree);

		tv = (TextView) findViewById(R.id.sd_capacity);
		tv.setText(sdCapacityFormat);
		pb = (ProgressBar) findViewById(R.id.sd_capacity_bar);

		pb.setProgress((int) ((((double) (sdUsed)) / sdTotal) * 100));
		tv = (TextView) findViewById(R.id.sd_capacity_used);
		tv.setText(sdUsedCapacityFormat);
		tv = (TextView) findViewById(R.id.sd_capacity_free);
		tv.setText(sdFreeCapacityFormat);

	}

	/**
	 * A zero count uses the separate "none" string instead of the count-formatted one.
	 */
	public String getCountString(int count) {
		String des = DataMethod.getString(this, R.string.appmgr_update_detail,
				count);
		if (count == 0)
			des = DataMethod
					.getString(this, R.string.appmgr_update_detail_none);
		return des;
	}

	/**
	 * The resource string is a format pattern whose placeholder receives the size from
	 * formatShortFileSize.
	 */
	private String getSizeFormatString(int formatStringId, long size) {
		String str = getString(formatStringId);
		return String.format(str,
				android.text.format.Formatter.formatShortFileSize(this, size));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case APP_UPDATE:
			// The update list opens only when there are pending updates; its result comes back
			// under APKS_MANAGER.
			if (updateCount != 0)
				startActivityForResult(new Intent(this,
						ApksMgrUpdate.class), APKS_MANAGER);
			break;
		case APP_INSTALLED:
			this.startActivity(new Intent(this, AppInstalledActivity.class));
			break;
		case APKS_MANAGER:
			this.startActivity(new Intent(this, ApksManagerMain.class));
			break;
		case APP_MOVE:
			this.startActivity(new Intent(this, AppMoveActivity.class));
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only redraws rows from the existing items; it does not rebuild them or re-read the
		// update count.
		mListView.invalidateViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds row 0 from the current updateCount whatever the result code, so a count changed
		// by the listener shows up here.
		if (requestCode == APKS_MANAGER) {
			AppMgrMainListItem item = new AppMgrMainListItem(
					R.drawable.appmgr_update_icon,
					getString(R.string.appmgr_update_header),
					getCountString(updateCount));
			mSettingList.set(APP_UPDATE, item);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static class AppMgrMainListItem {
		int mIcon;
		String mTitle;
		String mDetail;

		public AppMgrMainListItem(int icon, String title, String detail) {
			mIcon = icon;
			mTitle = title;
			mDetail = detail;
		}
	}

	private class AppMgrMainListAdapter extends
			SimpleBaseAdapter<AppMgrMainListItem> {
		public AppMgrMainListAdapter(Context c, List<AppMgrMainListItem> listItems) {
			super(c, listItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and reads mSettingList, the list given to the
			// superclass.
			AppMgrMainListItem listItem = mSettingList.get(position);
			View view = null;
			view = (LinearLayout) mLI.inflate(R.layout.appmgr_main_item, null);
			ImageView icon = (ImageView) view
					.findViewById(R.id.appmgr_main_item_icon);
			icon.setImageResource(listItem.mIcon);

			TextView title = (TextView) view
					.findViewById(R.id.appmgr_main_item_title);
			title.setText(listItem.mTitle);

			TextView detail = (TextView) view
					.findViewById(R.id.appmgr_main_item_detail);
			detail.setText(listItem.mDetail);
			return view;
		}
	}

	@Override
	public void onAppUpdateChangeListener() {
		updateCount=dbManger.getCount();
	}
}
