/*
 * Runs the notification manager screen: a master switch, an app tab and an interception-log tab.
 * The app tab lists user apps built once by loadApps; tapping one flips its allowed flag and
 * writes it to PermManager at once. The log tab shows mNotifications, which onResume refills from
 * NotificationInterceptorDB and which the adapter reports back through onDataChangedAction. The
 * service binding taken in onCreate is released in onDestroy.
 */
package com.talvirio.guard.ui.notificationmgr;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB;
import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB.NotificationInfo;
import com.talvirio.guard.ui.adapter.notificationmgr.ApplicationMgrListAdapter;
import com.talvirio.guard.ui.adapter.notificationmgr.ApplicationMgrListAdapter.AppItem;
import com.talvirio.guard.ui.adapter.notificationmgr.InterceptorMgrListAdapter;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.perm.PermManager;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.AppManagerUtil;
import com.talvirio.guard.util.notificationmgr.ApkFilter;
import com.talvirio.guard.util.notificationmgr.InjectServiceUtils;
import com.talvirio.guard.util.notificationmgr.SettingUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 通知栏管理：拦截总开关，每个应用的允许/禁止通知，以及已拦截通知的记录。
 */
public class NotificationMainActivity extends BaseActivity implements
		InterceptorMgrListAdapter.OnDataChangedListener, View.OnClickListener {

	/**
	 * Binding made in onCreate; onDestroy passes it to unbindFromService, so it lasts as long as
	 * the activity.
	 */
	private InjectServiceUtils.ServiceToken mToken;
	private PermManager mPermManager;
	private CheckBoxView mSwitch;
	private TextView mTabApps;
	private TextView mTabLog;
	private ListView mAppList;
	private View mLogView;
	/**
	 * Rows for the app tab, filled once by loadApps. Each row's bAllowed is kept in step with
	 * PermManager by the item click handler.
	 */
	private ArrayList<AppItem> mApps = new ArrayList<AppItem>();
	/**
	 * Shared with mInterceptorAdapter. onResume refills it in place, so the adapter keeps seeing
	 * the same list object.
	 */
	private ArrayList<NotificationInfo> mNotifications;
	private ApplicationMgrListAdapter mAppAdapter;
	private InterceptorMgrListAdapter mInterceptorAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_main);
		headerView = (HeaderView) findViewById(R.id.notification_header);
		setHeaderType();
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View v, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		mToken = InjectServiceUtils.bindToService(this);
		mPermManager = PermManager.getInstance(getApplicationContext());

		mSwitch = (CheckBoxView) findViewById(R.id.notification_switch);
		// The switch starts from the stored setting; its changes are passed to InjectServiceUtils,
		// not written here.
		mSwitch.setDefaultChecked(new SettingUtils(this).getNotifySettingOnOFF());
		mSwitch.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
			public void onCheckedChanged(View view, boolean isChecked) {
				if (isChecked) {
					InjectServiceUtils.enableNotificaionView();
				} else {
					InjectServiceUtils.disableNotificationView();
				}
			}
		});
		findViewById(R.id.notification_switch_row).setOnClickListener(this);

		mTabApps = (TextView) findViewById(R.id.notification_tab_apps);
		mTabLog = (TextView) findViewById(R.id.notification_tab_log);
		mTabApps.setOnClickListener(this);
		mTabLog.setOnClickListener(this);
		findViewById(R.id.notification_clear).setOnClickListener(this);

		loadApps();
		mAppList = (ListView) findViewById(R.id.notification_app_list);
		mAppAdapter = new ApplicationMgrListAdapter(this, mApps);
		mAppList.setAdapter(mAppAdapter);
		mAppList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppItem item = mApps.get(position);
				// Flips the flag first, then writes the new value. Allowed becomes PERM_ALLOWED
				// and forbidden becomes PERM_FORBID, so this tap never stores the ask state.
				item.bAllowed = !item.bAllowed;
				mPermManager.setPermission(item.mPackageName, PermManager.TYPE_NOTIFICATION,
						item.bAllowed ? PermManager.PERM_ALLOWED : PermManager.PERM_FORBID);
				mAppAdapter.notifyDataSetChanged();
			}
		});

		mLogView = findViewById(R.id.notification_log);
		// filled by onResume
		mNotifications = new ArrayList<NotificationInfo>();
		mInterceptorAdapter = new InterceptorMgrListAdapter(this, mNotifications);
		mInterceptorAdapter.registerDataChangedListener(this);
		((ListView) findViewById(R.id.notification_log_list)).setAdapter(mInterceptorAdapter);
		// Opens on the app tab.
		showTab(false);
	}

	/** 用户应用，过滤名单 raw/apkfilter 中的除外 */
	private void loadApps() {
		PackageManager pm = getPackageManager();
		for (ApplicationInfo info : AppManagerUtil.getInstalledApps(this)) {
			// System apps and packages on the ApkFilter list are left out entirely and never get a
			// row.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || ApkFilter.isApk(this, info.packageName)) {
				continue;
			}
			AppItem item = new AppItem();
			item.mIcon = info.loadIcon(pm);
			item.mName = info.loadLabel(pm).toString();
			item.mPackageName = info.packageName;
			// Any state other than PERM_FORBID, including the ask state, shows as allowed.
			item.bAllowed = mPermManager.getPermission(info.packageName,
					PermManager.TYPE_NOTIFICATION) != PermManager.PERM_FORBID;
			mApps.add(item);
		}
	}

	/**
	 * false shows the app list and true shows the log; the two views are never visible together.
	 */
	private void showTab(boolean log) {
		mTabApps.setSelected(!log);
		mTabLog.setSelected(log);
		mAppList.setVisibility(log ? View.GONE : View.VISIBLE);
		mLogView.setVisibility(log ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notification_switch_row:
			mSwitch.setChecked(!mSwitch.isChecked());
			break;
		case R.id.notification_tab_apps:
			showTab(false);
			break;
		case R.id.notification_tab_log:
			showTab(true);
			break;
		case R.id.notification_clear:
			// Packages are gathered into a set first, so each package is deleted once however many
			// records it has. The loop over mNotifications also ends before any deletion starts.
			HashSet<String> packages = new HashSet<String>();
			for (NotificationInfo info : mNotifications) {
				packages.add(info.packageName);
			}
			for (String pkg : packages) {
				mInterceptorAdapter.deleteAllNotifications(pkg);
			}
			break;
		}
	}

	/** 页面保留在主界面中：再次显示时重新读取拦截记录 */
	@Override
	protected void onResume() {
		super.onResume();
		// Clearing and refilling the same list keeps the adapter's reference valid. On the first
		// run after onCreate the list is still empty here.
		mNotifications.clear();
		mNotifications.addAll(NotificationInterceptorDB.getInstance(this).getAll());
		onDataChangedAction();
	}

	/**
	 * Called by the adapter's data-changed callback and by onResume. It sets the log tab's label
	 * to the current record count and redraws the log list.
	 */
	public boolean onDataChangedAction() {
		mTabLog.setText(DataMethod.getString(this, R.string.notification_tab_log, mNotifications.size()));
		mInterceptorAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregisters before unbinding and before super.onDestroy, so the adapter no longer calls
		// back into a finishing activity.
		mInterceptorAdapter.unregisterDataChangedListener(this);
		InjectServiceUtils.unbindFromService(mToken);
		super.onDestroy();
	}
}
