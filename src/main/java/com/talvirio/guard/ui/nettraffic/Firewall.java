/*
 * Lists the apps returned by AppManagerUtil.getInternetApps and lets the user block or unblock
 * each one's network access by tapping its row. Blocked uids are read from the firewall content
 * provider into memory, and the adapter reads that list to check each row's box. A tap flips the
 * box and then calls forbid or allow. These pass the uid to the bound NetTrafficService when it is
 * connected, change the in-memory list and insert or delete the matching provider row. The service
 * is bound in onCreate after the data and views are ready, and unbound in onDestroy.
 */
package com.talvirio.guard.ui.nettraffic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.INetTrafficService;
import com.talvirio.guard.service.NetTrafficService;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.Log;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.util.ArrayList;
import java.util.List;

public class Firewall extends Activity implements AdapterView.OnItemClickListener {
	private static final Uri CONTENT_URI_FIREWALL = Uri
			.parse("content://com.talvirio.guard/firewall");

	private TextView mTotalTV;
	private TextView mDisabledTV;
	private ListView mAppListView;

	/**
	 * Uids currently marked as blocked. It is filled from the provider in initList and kept in
	 * step with the provider by allow and forbid.
	 */
	private List<Integer> mDisabledList = new ArrayList<Integer>();
	private ArrayList<ApplicationInfo> mAppList = new ArrayList<ApplicationInfo>();

	/**
	 * Set and cleared only by serviceConnection. It is null before the binding completes and after
	 * a disconnect, so each use checks it first.
	 */
	private INetTrafficService sService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.nettraffic_firewall);
		// initList must run before initViews because it replaces mAppList, and the adapter keeps
		// the list object it is given; reversing the order would leave the adapter on the empty
		// initial list.
		initList();
		initViews();
		updateTotal();
		updateDisabled();

		Intent i = new Intent(Firewall.this, NetTrafficService.class);
		// A failed bind is only logged; sService then stays null, and taps still update the list
		// and the provider but skip the service call.
		if (getApplicationContext().bindService(i, serviceConnection,
				Context.BIND_AUTO_CREATE) == false) {
			Log.d("fwlog", "bindService failed!!!");
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds through the same application context used to bind.
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * 初始化数据
	 */
	private void initList() {
		mAppList = AppManagerUtil.getInternetApps(this);

		Cursor c = getContentResolver().query(CONTENT_URI_FIREWALL, null, null,
				null, null);
		// Each row's uid column is added; an empty table leaves every box unchecked.
		while (c.moveToNext()) {
			int uid = c.getInt(c.getColumnIndex("uid"));
			mDisabledList.add(uid);
		}
		c.close();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		mTotalTV = (TextView) findViewById(R.id.nettraffic_firewall_total);
		mDisabledTV = (TextView) findViewById(R.id.nettraffic_firewall_disabled);

		mAppListView = (ListView) findViewById(R.id.nettraffic_app_list);
		mAppListView.setAdapter(new FirewallAdapter(this, mAppList));
		mAppListView.setOnItemClickListener(this);
	}

	private void updateTotal() {
		String total = getString(R.string.nettraffic_firewall_total);
		mTotalTV.setText(String.format(total, mAppList.size()));
	}

	private void updateDisabled() {
		String disabled = getString(R.string.nettraffic_firewall_disabled);
		mDisabledTV.setText(String.format(disabled, mDisabledList.size()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long l) {
		// When GuardService reports it is not alive, only a warning toast is shown, and nothing is
		// changed.
		if (!GuardService.isServiceAlive()) {
			CustomToast toast = new CustomToast(this);
			toast.makeCustomText(this, getString(R.string.no_root_warning),
					Toast.LENGTH_SHORT);
		} else {
			ApplicationInfo info = mAppList.get(position);
			CheckBoxView cb = (CheckBoxView) v
					.findViewById(R.id.nettraffic_firewall_item_check);
			// The box is flipped first and its new state picks the action: a box that becomes
			// checked means the app is blocked.
			cb.setChecked(!cb.isChecked());
			if (cb.isChecked()) {
				forbid(info);
			} else {
				allow(info);
			}

			// Only the blocked count can change here; the total count stays as set in onCreate.
			updateDisabled();
		}
	}

	private void allow(ApplicationInfo info) {
		try {
			// A RemoteException or a binding not yet made is ignored, so the list and the provider
			// are updated even when the service call fails; the service applies the stored rows
			// each time it is started.
			if (sService != null)
				sService.firewallAllow(info.uid);
		} catch (RemoteException e) {
		}

		// The cast makes this remove(Object), dropping the uid value; with a plain int, a uid such
		// as 10057 would be taken as a list index.
		mDisabledList.remove((Integer) info.uid);
		// Deletes every provider row holding this uid.
		getContentResolver().delete(CONTENT_URI_FIREWALL,
				"uid = " + info.uid, null);
	}

	private void forbid(ApplicationInfo info) {
		try {
			if (sService != null)
				sService.firewallForbid(info.uid);
		} catch (RemoteException e) {
		}

		mDisabledList.add(info.uid);

		ContentValues v = new ContentValues();
		v.put("uid", info.uid);
		getContentResolver().insert(CONTENT_URI_FIREWALL, v);
	}

	/**
	 * 适配器
	 */
	private class FirewallAdapter<T> extends SimpleBaseAdapter<T> {

		public FirewallAdapter(Context context, List<T> data) {
			super(context, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApplicationInfo info = (ApplicationInfo) getItem(position);
			PackageManager pm = mContext.getPackageManager();
			// Each row is inflated fresh, so its box starts in the layout's default state and is
			// set only when the uid is in mDisabledList.
			LinearLayout layout = (LinearLayout) mLI.inflate(
					R.layout.nettraffic_firewall_item, null);
			ImageView icon = (ImageView) layout
					.findViewById(R.id.nettraffic_firewall_item_icon);
			icon.setBackgroundDrawable(info.loadIcon(pm));
			TextView name = (TextView) layout
					.findViewById(R.id.nettraffic_firewall_item_name);
			name.setText(info.loadLabel(pm));
			CheckBoxView cb = (CheckBoxView) layout
					.findViewById(R.id.nettraffic_firewall_item_check);
			if (mDisabledList.contains(info.uid)) {
				cb.setChecked(true);
			}
			return layout;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Wraps the binder in the AIDL proxy so firewallAllow and firewallForbid become remote
			// calls.
			sService = INetTrafficService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			sService = null;
		}
	};
}
