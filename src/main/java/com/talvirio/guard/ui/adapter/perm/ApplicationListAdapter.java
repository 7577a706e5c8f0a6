/*
 * Backs a list of installed apps for the permission screens. Each row shows the app icon, the
 * name, a status string coloured by its status code, and a tick image for the selection flag.
 * Items come from the caller's list, and each icon is loaded through the package manager on every
 * bind. Rows are recycled through a holder kept in the view's tag.
 */
package com.talvirio.guard.ui.adapter.perm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.perm.PermManager;
import com.talvirio.guard.util.Log;

import java.util.ArrayList;

public class ApplicationListAdapter extends BaseAdapter{
	private final String TAG = "ApplicationListAdapter";
	
	/**
	 * mPackageStatus is the text shown, while mPackageStatusCode only picks its colour; both are
	 * set by whoever builds the list.
	 */
	public static final class AppItem {
		public ApplicationInfo mInfo;
		public String mName;
		public String mPackageName;
		public String mPackageStatus;
		public int mPackageStatusCode;
		public boolean bSelected;
	}
	
	public final class ViewHolder {
		public ImageView mAppIcon;
		public TextView mAppName;
		public TextView mAppStatus;
		public ImageView bSelected;
	}
	
	private LayoutInflater mInflater = null;
	private ArrayList<AppItem> mData = null;
	/**
	 * Kept from construction so each bind can load icons without fetching the manager again.
	 */
	private PackageManager mPm;
	
	public ApplicationListAdapter(Context context, ArrayList<AppItem> items) {
		mInflater = LayoutInflater.from(context);
		mData = items;
		mPm = context.getPackageManager();
	}	
	
	public int getCount() {
		int ret = 0;
		if(mData != null) {
			Log.e(TAG, "getCount " + mData.size());
			ret = mData.size();
		} else
			Log.e(TAG, "getCount 0");
		
		return ret;
	}
	
	public Object getItem(int position) {
		Object ret = null;
		if(mData != null) {
			Log.e(TAG, "getItem " + position);
			ret = mData.get(position);
		} else
			Log.e(TAG, "getItem null");
		
		return ret;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView position " + position);
		ViewHolder holder;
		// All four child views are found once per inflated row and reused through the holder
		// afterwards.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.perm_apks_item, null);
			
			holder.mAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
			holder.mAppName = (TextView) convertView.findViewById(R.id.appName);
			holder.mAppStatus = (TextView) convertView.findViewById(R.id.appStatus);
			holder.bSelected = (ImageView) convertView.findViewById(R.id.bSelect);
			convertView.setTag(holder);
		} else {	
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The icon is reloaded with no caching on every bind, so scrolling reloads it, and mInfo
		// must be set on every item or this call fails.
		holder.mAppIcon.setImageDrawable(mData.get(position).mInfo.loadIcon(mPm));
		holder.mAppName.setText(mData.get(position).mName);
		holder.mAppStatus.setText(mData.get(position).mPackageStatus);
		holder.mAppStatus.setTextColor(getTextColor(mData.get(position).mPackageStatusCode));
		holder.bSelected.setImageResource(getImageResId(mData.get(position).bSelected));
		
		return convertView;
	}
	
	/**
	 * PERM_ALLOWED gives green, PERM_FORBID red, PERM_NOTIFY orange; any other code falls back to
	 * black. Callers must set exactly these codes to get a colour.
	 */
	private int getTextColor(int status) {
		int ret;
		// The case labels have to be compile-time constants in PermManager for this switch to
		// compile.
		switch(status) {
		case PermManager.PERM_ALLOWED:
			ret = Color.rgb(0, 128, 0);
			break;
		case PermManager.PERM_FORBID:
			ret = Color.rgb(255, 0, 0);
			break;
		case PermManager.PERM_NOTIFY:
			ret = Color.rgb(255, 128, 0);
			break;
		default:
			ret = Color.rgb(0, 0, 0);
			break;
		}
		
		return ret;
	}
	
	/**
	 * true shows the ticked drawable and false the unticked one.
	 */
	private int getImageResId(boolean bPositive) {
		int resId;
		if(bPositive)
			resId = R.drawable.checkbox_tick_checked;
		else
			resId = R.drawable.checkbox_tick_unchecked;
		
		return resId;
	}
}
