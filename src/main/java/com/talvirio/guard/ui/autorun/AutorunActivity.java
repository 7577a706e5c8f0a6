/*
 * Shows every app in AutorunManager's autorun map as a row with a lock box and an allow box, under
 * a top bar counting allowed apps. initData builds the row items and the allowed list from the map
 * and loads the lock list from a ProcessFilter; initViews then binds the adapter and fills the top
 * bar. Toggling allow calls changeAutorun only while GuardService reports alive, then updates
 * mAllowedList and the top bar. Toggling lock edits mLockList and saves it through the filter.
 * Lock is clickable only for allowed apps, allow only for unlocked apps, and neither while the
 * service is not alive.
 */
package com.talvirio.guard.ui.autorun;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.ColorString;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.ProcessFilter;
import com.talvirio.guard.util.autorun.AutorunInfo;
import com.talvirio.guard.util.autorun.AutorunManager;
import com.talvirio.guard.util.checkshot.CheckshotObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AutorunActivity extends Activity implements HeaderView.OnHeaderClickListener {

	/**
	 * One row per map entry, in the map's iteration order.
	 */
	private List<AutorunItem> mAppList = new ArrayList<AutorunItem>();
	/**
	 * Package names; replaced in initData by what the filter returns.
	 */
	private List<String> mLockList = new ArrayList<String>();
	/**
	 * Package names with autorun enabled; seeded from mEnabled and then kept in step with the
	 * allow boxes.
	 */
	private List<String> mAllowedList = new ArrayList<String>();
	
	private ListView mListView;
	/**
	 * Looked up by package name when an allow box changes.
	 */
	private HashMap<String, AutorunInfo> mAutorunList;
	private AutorunManager mAutorunManager;
	private ProcessFilter mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autorun_main);
		// initData must run first, because the adapter and top bar read the lists it fills.
		initData();
		initViews();
	}

	private void initData() {
		mAutorunManager = new AutorunManager(this);
		mAutorunList = mAutorunManager.getAutorunList();

		Iterator<Map.Entry<String, AutorunInfo>> iter = mAutorunList.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, AutorunInfo> entry = iter.next();
			AutorunInfo info = entry.getValue();
			AutorunItem item = new AutorunItem(info);
			
			mAppList.add(item);
			// Uses the mEnabled field, while initTopBar counts with isEnabled().
			if (info.mEnabled) {
				mAllowedList.add(info.mPackageName);
			}
		}

		mFilter = new ProcessFilter(this, 0);
		mLockList = mFilter.get();
	}

	private void initViews() {
		HeaderView headerView = (HeaderView) findViewById(R.id.autorun_header);
		headerView.setOnHeaderClickListener(this);

		mListView = (ListView) findViewById(R.id.autorun_list);
		mListView.setAdapter(new AppsAdapter(this, mAppList));

		initTopBar();
	}
	
	/** 初始化实时监控栏 */
	private void initTopBar() {
		TextView textView = (TextView) findViewById(R.id.top_bar_info);
		String topText = getResources().getString(R.string.autorun_detail);
		int appCount = 0;

		// 遍历list
		Iterator<Map.Entry<String, AutorunInfo>> iter = mAutorunList.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, AutorunInfo> entry = iter.next();
			AutorunInfo info = entry.getValue();
			if (info.isEnabled()) {
				appCount++;
			}
		}

		topText = String.format(topText, appCount);
		try {
			ColorString msp = new ColorString(topText);
			ColorString.ColorStringItem item1 = new ColorString.ColorStringItem(String
					.valueOf(appCount), Color.GREEN);
			msp.setColor(item1);
			textView.setText(msp.build());
		} catch (Exception e) {
		}
	}

	private void updateTopBar() {
		TextView textView = (TextView) findViewById(R.id.top_bar_info);
		String topText = getResources().getString(R.string.autorun_detail);
		// Later updates count mAllowedList instead of rescanning the map.
		int appCount = mAllowedList.size();
		
		topText = String.format(topText, appCount);
		try {
			ColorString msp = new ColorString(topText);
			ColorString.ColorStringItem item1 = new ColorString.ColorStringItem(String
					.valueOf(appCount), Color.GREEN);
			msp.setColor(item1);
			textView.setText(msp.build());
		} catch (Exception e) {
		}
	}
	
	@Override
	public void OnHeaderClick(View v, int option) {
		switch (option) {
		case HeaderView.HEADER_BACK: {
			// Notifies CheckshotObserver before the activity finishes.
			CheckshotObserver.getInstance(this).onChange(4);
			finish();
		}
			break;
		}
	}

	private class AppsAdapter extends SimpleBaseAdapter<AutorunItem> {

		public AppsAdapter(Context context, List<AutorunItem> listItems) {
			super(context, listItems);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final AutorunItem item = mList.get(position);

			// A fresh row is inflated on every call, so listeners are set on new check boxes each
			// time.
			LinearLayout appItemLL = (LinearLayout) mLI.inflate(
					R.layout.autorun_main_item, null);
			final ImageView appIconIV = (ImageView) appItemLL
					.findViewById(R.id.app_icon);
			appIconIV.setImageDrawable(item.icon);

			final TextView nameTV = (TextView) appItemLL
					.findViewById(R.id.app_name);
			nameTV.setText(item.name);

			final TextView autorunInfoTV = (TextView) appItemLL
					.findViewById(R.id.autorun_info);
			autorunInfoTV.setText(item.autorunInfo);

			final CheckBox lockCB = (CheckBox) appItemLL
					.findViewById(R.id.app_lock_unlock);

			final CheckBox allowedCB = (CheckBox) appItemLL
					.findViewById(R.id.app_allow_forbid);
			
			// A locked app's allow box is made unclickable.
			if(mLockList.contains(item.packageName)){
				lockCB.setChecked(true);
				allowedCB.setClickable(false);
			} else {
				lockCB.setChecked(false);
				allowedCB.setClickable(true);
			}
			
			// Runs after the lock check, so it alone decides whether the lock box is clickable:
			// only for allowed apps.
			if(mAllowedList.contains(item.packageName)){
				allowedCB.setChecked(true);
				lockCB.setClickable(true);
			} else {
				allowedCB.setChecked(false);
				lockCB.setClickable(false);
			}
			
			// When the service is not alive this overrides both checks above and makes both boxes
			// unclickable.
			if(!GuardService.isServiceAlive()){
				allowedCB.setClickable(false);
				lockCB.setClickable(false);
			}
			
		    // Listeners are attached after the setChecked calls above, so filling the row does not
		    // trigger a save or a changeAutorun.
		    lockCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                	if(checked){
                		mLockList.add(item.packageName);
                		allowedCB.setClickable(false);
                	}else{
                		mLockList.remove(item.packageName);
                		allowedCB.setClickable(true);
                	}
                	
                	// The whole lock list is saved on every change.
                	mFilter.save(mLockList);
                }
           });
		    
		    allowedCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		           @Override
		           public void onCheckedChanged(CompoundButton button, boolean checked) {
		            AutorunInfo autoruninfo = mAutorunList.get(item.packageName);
		            if(GuardService.isServiceAlive()){
		            	// Only while the service is alive does this change the autorun state,
		            	// update mAllowedList and redraw the count; otherwise only a toast is
		            	// shown.
		            	mAutorunManager.changeAutorun(autoruninfo, checked);
		            	if(checked){
		            		mAllowedList.add(item.packageName);
		            	}else{
		            		mAllowedList.remove(item.packageName);
		            	}
		            	// The lock box follows the allow box: clickable only while allowed.
		            	lockCB.setClickable(checked);
		            	updateTopBar();
		            }else{
		            	DataMethod.showShortToast(AutorunActivity.this, R.string.no_root_warning);
		            }
                }
           });
			return appItemLL;
		}

	}

	private class AutorunItem {

		private Drawable icon;
		private CharSequence name;
		/**
		 * Starts empty so the background and boot strings can be appended; an app with neither
		 * list stays empty.
		 */
		private String autorunInfo = "";
		private String packageName;

		public AutorunItem(AutorunInfo info) {
			// If the package is not found, icon, name and packageName stay null and the row is
			// still added.
			try {
				ApplicationInfo appInfo = getPackageManager()
						.getApplicationInfo(info.getPackageName(), 0);
				this.icon = appInfo.loadIcon(getPackageManager());
				this.name = appInfo.loadLabel(getPackageManager());
				
				// 后台有自启动
				if (info.mBackgroundList.size() != 0) {
					autorunInfo += getResources().getString(
							R.string.autorun_background);
				}

				// 开机有自启动
				if (info.mBootList.size() != 0) {
					autorunInfo += getResources()
							.getString(R.string.autorun_boot);
				}
				
				// Used as the key into mLockList, mAllowedList and mAutorunList.
				packageName = info.getPackageName();
			} catch (PackageManager.NameNotFoundException e) {

			}
		}
	}
}
