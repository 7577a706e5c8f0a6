/*
 * Shows installed apps with icon, name, version and size, lets the user tick some and starts the
 * system uninstall screen for each ticked one. Package sizes come from a hidden PackageManager
 * method called by reflection, whose callbacks build list items and post them to mHandler, which
 * appends them and refreshes the adapter. mAppInstalledList and mUninstallList are shared by the
 * handler, the item and button clicks, and a package-removed receiver that drops uninstalled apps
 * from both lists. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.talvirio.guard.ui.appmgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.appmgr.AppManagerUtil;
import com.talvirio.guard.util.checkshot.CheckshotObserver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppInstalledActivity extends Activity implements
		AdapterView.OnItemClickListener, HeaderView.OnHeaderClickListener, View.OnClickListener {
	/**
	 * Same list object handed to the adapter in initView, so adding to it and calling
	 * notifyDataSetChanged is enough to show a new row; rows appear in the order size callbacks
	 * arrive.
	 */
	private List<AppInstalledListItem> mAppInstalledList = new ArrayList<AppInstalledListItem>();
	/**
	 * Package names chosen for uninstall, kept in step with each item's mIsTicked; the contains
	 * checks before each add keep it free of duplicates.
	 */
	private List<String> mUninstallList = new ArrayList<String>();
	private ListView mListView;
	private static final int GET_PKG_SIZE = 1;
	/**
	 * Select-all toggle, flipped on every press of the select-all button and not changed by
	 * ticking rows one by one.
	 */
	private boolean isSeletAll;

	/**
	 * Size callbacks arrive outside this activity's thread, so they post items here and the list
	 * is only changed on the thread that created this Handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GET_PKG_SIZE:
				AppInstalledListItem info = (AppInstalledListItem) msg.obj;
				mAppInstalledList.add(info);
				((AppInstalledListAdapter) mListView.getAdapter()).notifyDataSetChanged();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.appmgr_installed);
		initView();
		registerappReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mAppReceiver);
	}

	private void registerappReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI; without this scheme the filter would match none
		// of them.
		filter.addDataScheme("package");
		registerReceiver(mAppReceiver, filter);
	}

	private BroadcastReceiver mAppReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			String pkg = null;
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				// For a data URI of "package:com.example.app" the scheme-specific part is
				// "com.example.app".
				pkg = intent.getData().getSchemeSpecificPart();
				// Breaking right after the removal stops iterating a list that was just changed.
				for (AppInstalledListItem info : mAppInstalledList) {
					if (info.getPackageName().equals(pkg)) {
						mUninstallList.remove(pkg);
						mAppInstalledList.remove(info);
						mListView.invalidateViews();
						break;
					}
				}
			}
		}
	};

	/**
	 * Returns before any item exists: each app gets one asynchronous size request, and an item is
	 * added only when its callback posts it. An app whose reflective call throws is logged and
	 * gets no row.
	 */
	private void initInstalledList() {
		mAppInstalledList.clear();
		List<ApplicationInfo> list = AppManagerUtil
				.getInstalledApps(AppInstalledActivity.this);
		PackageManager pm = getPackageManager();

		for (ApplicationInfo info : list) {
			try {
				// 利用反射
				Method method = pm.getClass().getMethod(
						"getPackageSizeInfo",
						new Class[] { String.class,
								IPackageStatsObserver.class });
				// The observer receives the stats in onGetStatsCompleted for this one package.
				method.invoke(pm, new Object[] { info.packageName,
						new PkgSizeObserver(pm, info) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initView() {
		// Messages posted by the size callbacks are handled on this thread only after onCreate
		// returns, by which time mListView below has been set.
		initInstalledList();

		ListView lv = (ListView) this.findViewById(R.id.appmgr_installed_list);
		lv.setAdapter(new AppInstalledListAdapter(this, mAppInstalledList));
		lv.setOnItemClickListener(this);
		mListView = lv;

		HeaderView headerView = (HeaderView) findViewById(R.id.appmgr_installed_header);
		headerView.setOnHeaderClickListener(this);

		Button menuUninstall = (Button) this
				.findViewById(R.id.appmgr_installed_uninstall);
		menuUninstall.setOnClickListener(this);
		Button menuAll = (Button) this.findViewById(R.id.appmgr_installed_all);
		menuAll.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {
		CheckBoxView checkBox = (CheckBoxView) view
				.findViewById(R.id.appmgr_installed_item_check);
		// The new state is the inverse of the checkbox as shown; it is written to both the view
		// and the item so a redraw keeps it.
		boolean isChecked = !checkBox.isChecked();
		checkBox.setChecked(isChecked);
		mAppInstalledList.get(location).setIsTicked(isChecked);

		// location is used directly as an index because the adapter is backed by this same list.
		String packageName = mAppInstalledList.get(location).mPackageName;

		if (isChecked) {
			if (!mUninstallList.contains(packageName))
				mUninstallList.add(packageName);
		} else {
			mUninstallList.remove(packageName);
		}
	}

	@Override
	public void OnHeaderClick(View v, int option) {
		switch (option) {
		case HeaderView.HEADER_BACK:
			finish();
			CheckshotObserver.getInstance(this).onChange(3);
			break;
		}
	}

	private void AppUninstall() {
		// With nothing ticked only a toast is shown and no uninstall screen opens.
		if (0 == mUninstallList.size()) {
			CustomToast ct = new CustomToast(this);
			ct.makeCustomText(
					this,
					this.getString(R.string.appmgr_no_target_to_uninstall),
					Toast.LENGTH_SHORT);
		} else {
			// One ACTION_DELETE screen per ticked package; the list is not cleared here, and
			// entries leave it when the package-removed broadcast arrives.
			for (String packageName : mUninstallList) {
				Uri packageURI = Uri.parse("package:" + packageName);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
				this.startActivity(intent);
			}
		}
	}

	private void SelectAll() {
		List<AppInstalledListItem> listTemp = new ArrayList<AppInstalledListItem>();
		// First press ticks every row, second unticks every row, whatever was ticked by hand in
		// between.
		isSeletAll = !isSeletAll;
		AppInstalledListItem ti;
		for (Iterator iterator = mAppInstalledList.iterator(); iterator
				.hasNext();) {
			ti = (AppInstalledListItem) iterator.next();
			if (isSeletAll) {
				ti.setIsTicked(true);
				listTemp.add(ti);
				if (!mUninstallList.contains(ti.getPackageName())) {
					mUninstallList.add(ti.getPackageName());
				}
			} else {
				ti.setIsTicked(false);
				listTemp.add(ti);
				mUninstallList.remove(ti.getPackageName());
			}

		}
		// Refills the list with the same items in the same order; invalidateViews then redraws the
		// checkboxes from mIsTicked.
		mAppInstalledList.clear();
		mAppInstalledList.addAll(listTemp);
		mListView.invalidateViews();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.appmgr_installed_uninstall:
			AppUninstall();
			break;
		case R.id.appmgr_installed_all:
			SelectAll();
			break;
		}
	}

	/**
	 * Row model; each setter returns this so PkgSizeObserver can build an item in one chained
	 * expression.
	 */
	private static class AppInstalledListItem {
		Drawable mIcon;
		String mName;
		String mVersion;
		String mSize;
		String mPackageName;
		boolean mIsTicked;

		public AppInstalledListItem() {
		}

		public AppInstalledListItem setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		public AppInstalledListItem setName(String name) {
			mName = name;
			return this;
		}

		public AppInstalledListItem setVersion(String version) {
			mVersion = version;
			return this;
		}

		public AppInstalledListItem setSize(String size) {
			mSize = size;
			return this;
		}

		public AppInstalledListItem setPackageName(String packageName) {
			mPackageName = packageName;
			return this;
		}

		public AppInstalledListItem setIsTicked(boolean isTicked) {
			mIsTicked = isTicked;
			return this;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public boolean getIsTicked() {
			return mIsTicked;
		}
	}

	private class AppInstalledListAdapter extends
			SimpleBaseAdapter<AppInstalledListItem> {
		public AppInstalledListAdapter(Context c,
				List<AppInstalledListItem> listItems) {
			super(c, listItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call without reusing convertView, and reads
			// mAppInstalledList, the list given to the superclass.
			AppInstalledListItem listItem = mAppInstalledList.get(position);
			View view = null;
			view = (LinearLayout) mLI.inflate(R.layout.appmgr_installed_item,
					null);
			ImageView icon = (ImageView) view
					.findViewById(R.id.appmgr_installed_item_icon);
			icon.setImageDrawable(listItem.mIcon);

			TextView title = (TextView) view
					.findViewById(R.id.appmgr_installed_item_name);
			title.setText(listItem.mName);

			TextView detail = (TextView) view
					.findViewById(R.id.appmgr_installed_item_version);
			detail.setText(listItem.mVersion);

			TextView sizeText = (TextView) view
					.findViewById(R.id.appmgr_installed_item_size);
			sizeText.setText(String.valueOf(listItem.mSize));

			CheckBoxView ticked = (CheckBoxView) view
					.findViewById(R.id.appmgr_installed_item_check);
			ticked.setChecked(listItem.getIsTicked());
			return view;
		}
	}

	/**
	 * One observer per app, holding that app's ApplicationInfo and the PackageManager needed to
	 * build its row when the stats arrive.
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {
		private ApplicationInfo mInfo;
		private PackageManager mPm;

		public PkgSizeObserver(PackageManager pm, ApplicationInfo info) {
			mPm = pm;
			mInfo = info;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			try {
				Drawable icon = mInfo.loadIcon(mPm);
				String name = mInfo.loadLabel(mPm).toString();
				String version = mPm.getPackageInfo(mInfo.packageName, 0).versionName;
				// Size shown is cache plus code plus data bytes, e.g. 1,000,000 + 2,000,000 +
				// 500,000 = 3,500,000 bytes, formatted for display by Formatter.
				String size = Formatter.formatFileSize(
						AppInstalledActivity.this, pStats.cacheSize
								+ pStats.codeSize + pStats.dataSize);
				AppInstalledListItem info = new AppInstalledListItem()
						.setIcon(icon).setName(name).setSize(size)
						.setPackageName(mInfo.packageName).setVersion(version).setIsTicked(false);
				Message msg = mHandler.obtainMessage(GET_PKG_SIZE);
				msg.obj = info;
				mHandler.sendMessage(msg);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

}
