/*
 * Lists installed apps in three tabs (phone, SD card, and a third for apps whose install location
 * is -1), and opens the system app-details screen for a tapped app. Each onResume calls initList,
 * which raises a pass counter, clears the three lists and asks PackageManager, by reflection, for
 * each app's size through a PkgSizeObserver. Each observer builds an AppInstalledInfo with a
 * formatted size and posts it to mHandler tagged with its pass. The handler drops stale passes,
 * sorts the item into one list and refreshes that list's adapter. setCurrentTab picks the visible
 * list view, and getCurrentList maps the same tab to the list that clicks index into.
 */
package com.talvirio.guard.ui.appmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppMoveActivity extends Activity  implements HeaderView.OnHeaderClickListener, 
                                                          View.OnClickListener,
                                                          AdapterView.OnItemClickListener{
    
    /**
     * Tab ids, used both as the value stored in AppInstalledInfo.mTab and as the switch keys in
     * setCurrentTab and getCurrentList.
     */
    private static final int PHONE_MOVE = 0;
    private static final int SD_MOVE = 1;
    private static final int DISABLE_MOVE = 2;
    
    /**
     * The only message "what" value, sent by PkgSizeObserver and handled by mHandler.
     */
    private static final int GET_PKG_SIZE = 1;

	/**
	 * Last tab given to setCurrentTab; getCurrentList reads it so a click position indexes the
	 * list whose view is visible.
	 */
	private int mCurrentTab;
	/**
	 * Counts the passes of initList; each size observer carries the pass that created it.
	 */
	private int mListPass;
	
	/**
	 * Filled only by mHandler and emptied only by initList; each is passed to its adapter in
	 * initViews.
	 */
	private List<AppInstalledInfo> mPhoneList = new ArrayList<AppInstalledInfo>();
    private List<AppInstalledInfo> mSDList = new ArrayList<AppInstalledInfo>();
    private List<AppInstalledInfo> mDisableList = new ArrayList<AppInstalledInfo>();
    
    private ListView mPhoneListView;
    private ListView mSDListView;
    private ListView mDisableListView;
    
    private TextView mPhoneTV;
    private TextView mSDTV;
    private TextView mDisableTV;
    
    /**
     * Created as a field of the activity, so it is bound to the activity's looper, and the three
     * lists are changed only from here and initList.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
    		case GET_PKG_SIZE: 
    			// obj is the item built by PkgSizeObserver and arg1 is the pass that observer was
    			// created in.
    			AppInstalledInfo info = (AppInstalledInfo) msg.obj;
    			// A callback from an earlier pass of initList is dropped, so no app is listed twice.
    			if (msg.arg1 != mListPass)
    			{
    				break;
    			}
    			
    			// Checked before the external-storage flag, so an app with this install location
    			// always lands in the disable tab, even if it sits on the SD card.
    			if(info.mInstallLocation == -1)
    			{
    				/**此应用安装不到手机和sd卡上，则属于disable区域**/
    				info.setTab(DISABLE_MOVE);
    				// Each result is appended as it arrives, so rows appear in callback order
    				// rather than in the order getInstalledApps returned.
    				mDisableList.add(info);
    				((AppMoveListAdapter) mDisableListView.getAdapter()).notifyDataSetChanged();
    			}
    			else if((info.mFlags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0)
    			{
    				/**此应用可以安装在sd卡上，且当前在sd卡上，则属于sd区域**/
    				info.setTab(SD_MOVE);
    				mSDList.add(info);
    				((AppMoveListAdapter) mSDListView.getAdapter()).notifyDataSetChanged();
    			} 
    			else 
    			{
    				/**其他情况，则属于手机区域**/
    				info.setTab(PHONE_MOVE);
    				mPhoneList.add(info);
    				((AppMoveListAdapter) mPhoneListView.getAdapter()).notifyDataSetChanged();
    			}
    			break;
    		}
    	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run after setContentView, because it looks up the header, tabs and list
        // views in that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appmgr_move);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initList only starts asynchronous size requests, so right after it the lists are empty;
        // the notifies below show that cleared state, and the handler refills the lists as
        // callbacks come in.
        initList();
        ((AppMoveListAdapter) mPhoneListView.getAdapter()).notifyDataSetChanged();
        ((AppMoveListAdapter) mSDListView.getAdapter()).notifyDataSetChanged();
        ((AppMoveListAdapter) mDisableListView.getAdapter()).notifyDataSetChanged();
    }

    private void initViews() {
        HeaderView headerView = (HeaderView) findViewById(R.id.appmgr_move_header);
        headerView.setOnHeaderClickListener(this);
        
        mPhoneTV = (TextView) findViewById(R.id.appmgr_move_tab_phone);
        mPhoneTV.setOnClickListener(this);
        mSDTV = (TextView) findViewById(R.id.appmgr_move_tab_sd);
        mSDTV.setOnClickListener(this);
        mDisableTV = (TextView) findViewById(R.id.appmgr_move_tab_disable);
        mDisableTV.setOnClickListener(this);
        
        mPhoneListView = (ListView) findViewById(R.id.appmgr_move_phone_list);
        mPhoneListView.setAdapter(new AppMoveListAdapter(this, mPhoneList));
        mPhoneListView.setOnItemClickListener(this);
        
        mSDListView = (ListView) findViewById(R.id.appmgr_move_sd_list);
        mSDListView.setAdapter(new AppMoveListAdapter(this, mSDList));
        mSDListView.setOnItemClickListener(this);
        
        mDisableListView = (ListView) findViewById(R.id.appmgr_move_disable_list);
        mDisableListView.setAdapter(new AppMoveListAdapter(this, mDisableList));
        mDisableListView.setOnItemClickListener(this);
        
        // Starts on the phone tab, which also sets mCurrentTab to match the visible list.
        setCurrentTab(PHONE_MOVE);
    }

    private void initList() {
    	// Raised before clearing, so callbacks still queued from the previous pass are discarded;
    	// e.g. the second resume sets pass 2, and a late result tagged 1 is dropped instead of
    	// adding a duplicate row.
    	mListPass++;
    	mPhoneList.clear();
    	mSDList.clear();
    	mDisableList.clear();
    	List<ApplicationInfo> appList = AppManagerUtil.getInstalledApps(this);
    	PackageManager pm = this.getPackageManager();
  
    	for (ApplicationInfo info : appList) {
			try 
			{
				// If the lookup or the call throws, only that app is skipped, with a stack trace,
				// and it never shows in any tab.
				Method getPackageSizeInfo = pm.getClass().getMethod(
						"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				// The result comes back later through the observer's onGetStatsCompleted, not from
				// this call.
				getPackageSizeInfo.invoke(pm, info.packageName, new PkgSizeObserver(this, info));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
    }
    
    @Override
    public void OnHeaderClick(View v, int option) {
        switch (option) {
            case HeaderView.HEADER_BACK:
                finish();
                break;
        }
    }
    
    /**
     * Only one list view is visible at a time; for a value outside the three tabs the views are
     * left as they were but mCurrentTab is still stored, and getCurrentList then returns null.
     */
    public void setCurrentTab(int tab)
    {
    	switch (tab) 
    	{
		case PHONE_MOVE:
			mPhoneTV.setSelected(true);
			mSDTV.setSelected(false);
			mDisableTV.setSelected(false);
			
			mPhoneListView.setVisibility(View.VISIBLE);
			mSDListView.setVisibility(View.GONE);
			mDisableListView.setVisibility(View.GONE);
			break;
		   case SD_MOVE:
			mPhoneTV.setSelected(false);
			mSDTV.setSelected(true);
			mDisableTV.setSelected(false);
			
			mPhoneListView.setVisibility(View.GONE);
			mSDListView.setVisibility(View.VISIBLE);
			mDisableListView.setVisibility(View.GONE);
			break;
		   case DISABLE_MOVE:
			mPhoneTV.setSelected(false);
			mSDTV.setSelected(false);
			mDisableTV.setSelected(true);
			
			mPhoneListView.setVisibility(View.GONE);
			mSDListView.setVisibility(View.GONE);
			mDisableListView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
    	
    	this.mCurrentTab = tab;
    }

	@Override
	public void onClick(View v) {
		// Routes each tab header's click to the matching setCurrentTab call; other ids are
		// ignored.
		switch (v.getId())
		{
		case R.id.appmgr_move_tab_phone:
			setCurrentTab(PHONE_MOVE);
			break;
	    case R.id.appmgr_move_tab_sd:
	    	setCurrentTab(SD_MOVE);
	    	break;
	    case R.id.appmgr_move_tab_disable:
	    	setCurrentTab(DISABLE_MOVE);
	    	break;
		}
	}
	
	private class AppMoveListAdapter extends SimpleBaseAdapter<AppInstalledInfo>
	{

		public AppMoveListAdapter(Context context,
				List<AppInstalledInfo> listItems) {
			super(context, listItems);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// mList and mLI come from SimpleBaseAdapter; mList is the tab's list passed in the
			// constructor.
			AppInstalledInfo item = mList.get(position);
			
			// A fresh row is inflated on every call; convertView is not reused.
			LinearLayout moveItemLL = (LinearLayout) mLI.inflate(
					R.layout.appmgr_move_item, null);
			ImageView moveItemIconIV = (ImageView) moveItemLL
					.findViewById(R.id.appmgr_move_item_icon);
			moveItemIconIV.setImageDrawable(item.getIcon());	
			TextView moveItemNameTV = (TextView) moveItemLL
					.findViewById(R.id.appmgr_move_item_name);
			moveItemNameTV.setText(item.getName());
			TextView moveItemVersionTV = (TextView) moveItemLL
					.findViewById(R.id.appmgr_move_item_version);
			moveItemVersionTV.setText(item.getVersion());
			TextView appSizeTV = (TextView) moveItemLL
					.findViewById(R.id.appmgr_move_item_size);
			appSizeTV.setText(String.valueOf(item.getSize()));
			
			// The icon shows where the app can be moved to
			ImageView tabTV = (ImageView) moveItemLL.findViewById(R.id.appmgr_move_item_tab);
			// The icon points to the other storage: a phone row shows the SD icon, an SD row the
			// phone icon, and a disable-tab row hides it.
			if (item.getTab() == PHONE_MOVE)
				tabTV.setImageResource(R.drawable.appmrg_move_sd);
			else if (item.getTab() == SD_MOVE)
				tabTV.setImageResource(R.drawable.appmgr_move_phone);
			else
				tabTV.setVisibility(View.INVISIBLE);
			
			return moveItemLL;
		}
		
	}
	
	/**
	 * Bridges the package-size callback back to the activity; it only builds the item and posts
	 * it, leaving all list changes to mHandler.
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {

		private Context mContext;
		private ApplicationInfo mInfo;
		/**
		 * Set when the observer is created inside initList, after the increment, so it carries
		 * that pass's number.
		 */
		private int mPass = mListPass;
		
		public PkgSizeObserver(Context context, ApplicationInfo info) {
			this.mContext = context;
			this.mInfo = info;
		}

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			// Total size is cache plus code plus data; e.g. 2 MB of code, 1 MB of data and no
			// cache are formatted as one string of about 3 MB.
			String size = Formatter.formatFileSize(AppMoveActivity.this, pStats.cacheSize
					+ pStats.codeSize + pStats.dataSize);
            // build does PackageManager lookups here in the callback, then the item is handed to
            // mHandler so the lists are touched only on the handler's thread.
            AppInstalledInfo item = AppInstalledInfo.build(mContext, mInfo).setSize(size);
            Message msg = mHandler.obtainMessage(GET_PKG_SIZE);
            msg.obj = item;
            msg.arg1 = mPass;
            mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the current tab's list view is visible and clickable, so position indexes the list
		// getCurrentList returns.
		AppInstalledInfo info = getCurrentList().get(position);
		Intent intent = new Intent();
		//当前要匹配scheme才行
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The details screen expects a package: URI carrying the package name.
		Uri uri = Uri.fromParts("package", info.getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}
	
	/**
	 * Returns null when mCurrentTab is none of the three tabs.
	 */
	private List<AppInstalledInfo> getCurrentList() {
		List<AppInstalledInfo> list = null;
		switch (mCurrentTab) {
		case PHONE_MOVE:
			list = mPhoneList;
			break;
		case SD_MOVE:
			list = mSDList;
			break;
		case DISABLE_MOVE:
			list = mDisableList;
			break;
		}
		return list;
	}
	
	/**
	 * Display data for one app, built in PkgSizeObserver and sorted into a tab by mHandler.
	 */
	private static class AppInstalledInfo {
		
		private Drawable mIcon;
        private String mName;
        private String mVersion;
        private String mPackageName;
        private String mSize;
        private int mFlags;
        private int mInstallLocation;
        /**此项用于标记应用所在的分类，0表示已安装到手机上，1表示已安装到SD卡上**/
        private int mTab;
        
        /**
         * Icon, label, version, package name, install location and flags are copied from the
         * ApplicationInfo; mSize and mTab are set afterwards, and if the package is not found
         * mVersion stays null.
         */
        public static AppInstalledInfo build(Context context, ApplicationInfo info) {
        	PackageManager pm = context.getPackageManager();
        	AppInstalledInfo appInfo = new AppInstalledInfo();
        	appInfo.mIcon = info.loadIcon(pm);
        	appInfo.mName = info.loadLabel(pm).toString();
        	try {
				appInfo.mVersion = pm.getPackageInfo(info.packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        	appInfo.mPackageName = info.packageName;
        	// mHandler treats -1 here as the disable tab, checked before the external-storage
        	// flag.
        	appInfo.mInstallLocation = info.installLocation;
        	appInfo.mFlags = info.flags;
        	return appInfo;
        }
        
        public Drawable getIcon()
        {
        	return mIcon;
        }
        
        public String getName()
        {
        	return mName;
        }
        
        public String getVersion()
        {
        	return mVersion;
        }
        
        public String getPackageName()
        {
        	return mPackageName;
        }
        
        public String getSize()
        {
        	return mSize;
        }
        
        /**
         * Returns this so it can be chained onto build, as PkgSizeObserver does.
         */
        public AppInstalledInfo setSize(String size)
        {
        	mSize = size;
        	return this;
        }
        
        public AppInstalledInfo setTab(int tab)
        {
        	this.mTab = tab;
        	return this;
        }
        
        public int getTab()
        {
        	return mTab;
        }
	}
    
 
}
