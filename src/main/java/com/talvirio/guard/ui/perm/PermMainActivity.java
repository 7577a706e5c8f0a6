/*
 * Lets the user pick a permission type from a spinner, shows each listed app's stored state for
 * that type, and applies allow, ask or forbid to all checked apps at once. mType is the shared
 * current type: the spinner sets it, refreshStatus reads it to fill every row's status, and
 * onClick writes it for the selected apps before refreshing. Rows are built once in loadApps;
 * after that only their status and selection change.
 */
package com.talvirio.guard.ui.perm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.adapter.perm.ApplicationListAdapter;
import com.talvirio.guard.ui.adapter.perm.ApplicationListAdapter.AppItem;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 权限管理：选一种权限，列出各应用对它的状态（允许/询问/禁止），勾选应用后批量设置。
 */
public class PermMainActivity extends BaseActivity implements View.OnClickListener {

	private PermManager mPermManager;
	private ArrayList<AppItem> mItems = new ArrayList<AppItem>();
	private ApplicationListAdapter mAdapter;
	/**
	 * Current permission type; starts at TYPE_SMS to match the first spinner entry.
	 */
	private int mType = PermManager.TYPE_SMS;
	private TextView mSummary;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perm_main);
		headerView = (HeaderView) findViewById(R.id.perm_header);
		setHeaderType();
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View v, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		mPermManager = PermManager.getInstance(getApplicationContext());
		mPermManager.checkSync();
		mSummary = (TextView) findViewById(R.id.perm_summary);

		// 通知权限归通知栏管理，这里从短信开始
		String[] types = DataMethod.getStringArray(this, R.array.perm_types);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				Arrays.copyOfRange(types, PermManager.TYPE_SMS, PermManager.TYPE_MAX));
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner typeSpinner = (Spinner) findViewById(R.id.perm_type);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Inverse of that slice: position p is type TYPE_SMS + p.
				mType = PermManager.TYPE_SMS + position;
				refreshStatus();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		loadApps();
		ListView list = (ListView) findViewById(R.id.perm_list);
		mAdapter = new ApplicationListAdapter(this, mItems);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicking only toggles the selection; nothing is written until a state button is
				// pressed.
				mItems.get(position).bSelected = !mItems.get(position).bSelected;
				mAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.perm_allow).setOnClickListener(this);
		findViewById(R.id.perm_ask).setOnClickListener(this);
		findViewById(R.id.perm_forbid).setOnClickListener(this);
	}

	/** 用户应用，受信任的除外 */
	private void loadApps() {
		PackageManager pm = getPackageManager();
		for (ApplicationInfo info : AppManagerUtil.getInstalledApps(this)) {
			// System apps and apps PermManager trusts get no row.
			if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || PermManager.isTrustApp(info.packageName)) {
				continue;
			}
			AppItem item = new AppItem();
			item.mInfo = info;
			item.mName = info.loadLabel(pm).toString();
			item.mPackageName = info.packageName;
			mItems.add(item);
		}
		// Runs before mAdapter exists, which is why refreshStatus checks it for null.
		refreshStatus();
	}

	/**
	 * Reads each row's stored state for mType and sets both the raw code and its label.
	 * PERM_FORBID and PERM_NOTIFY get their own labels; any other value shows as allowed.
	 */
	private void refreshStatus() {
		for (AppItem item : mItems) {
			char perm = mPermManager.getPermission(item.mPackageName, mType);
			item.mPackageStatusCode = perm;
			item.mPackageStatus = DataMethod.getString(this, perm == PermManager.PERM_FORBID
					? R.string.perm_state_forbid : perm == PermManager.PERM_NOTIFY
					? R.string.perm_state_ask : R.string.perm_state_allow);
		}
		mSummary.setText(mPermManager.getPermSummary(this));
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		char perm;
		switch (v.getId()) {
		case R.id.perm_forbid:
			perm = PermManager.PERM_FORBID;
			break;
		case R.id.perm_ask:
			perm = PermManager.PERM_NOTIFY;
			break;
		// Covers perm_allow: any view other than forbid or ask applies PERM_ALLOWED.
		default:
			perm = PermManager.PERM_ALLOWED;
			break;
		}
		for (AppItem item : mItems) {
			if (item.bSelected) {
				mPermManager.setPermission(item.mPackageName, mType, perm);
				// The selection is cleared after applying, so the next button press starts with no
				// checked rows.
				item.bSelected = false;
			}
		}
		refreshStatus();
	}
}
