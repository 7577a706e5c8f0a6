/*
 * Feeds a list view with one row per app, showing its icon and name in a composite image-text
 * widget and an allow or forbid image chosen from the item's flag. The caller's list is held by
 * reference, so changes made to it appear after the list is notified. Rows are recycled through a
 * holder stored as the view's tag.
 */
package com.talvirio.guard.ui.adapter.notificationmgr;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.notificationmgr.ImageText;
import com.talvirio.guard.util.Log;

import java.util.ArrayList;

public class ApplicationMgrListAdapter extends BaseAdapter{
	private final String TAG = "ApplicationMgrListAdapter";
	
	private final float TEXTSIZE = 16;
	private final int PADDING = 20;
	
	/**
	 * Plain row data; bAllowed selects which of the two check images the row shows.
	 */
	public static final class AppItem {
		public Drawable mIcon;
		public String mName;
		public String mPackageName;
		public boolean bAllowed;
	}
	
	public final class ViewHolder {
		public ImageText mAppInfo;
		public ImageView mAllow;
	}
	
	private LayoutInflater mInflater = null;
	private ArrayList<AppItem> mData = null;
	
	public ApplicationMgrListAdapter(Context context, ArrayList<AppItem> items) {
		mInflater = LayoutInflater.from(context);
		mData = items;
	}
	
	/**
	 * A null list yields zero rows instead of failing.
	 */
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
		// A row is inflated only when no recycled view is offered; otherwise its holder is read
		// back from the tag set here.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.application_mgr_item, null);
			
			holder.mAppInfo = (ImageText) convertView.findViewById(R.id.AppInfo);
			convertView.setTag(holder);
		} else {	
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mAppInfo.setImageDrawable(mData.get(position).mIcon);
		holder.mAppInfo.setTextViewText(mData.get(position).mName);
		holder.mAppInfo.setTextSize(TEXTSIZE);
		holder.mAppInfo.setPadding(PADDING);
		Log.e(TAG, "mName  " + mData.get(position).mName + " mIcon " + mData.get(position).mIcon);
		
		// The allow image is looked up on every bind, since the holder created above does not
		// store it.
		holder.mAllow = (ImageView) convertView.findViewById(R.id.bAllow); 
		holder.mAllow.setImageResource(getImageResId(mData.get(position).bAllowed));
		
		return convertView;
	}
	
	/**
	 * true maps to the allow drawable and false to the forbid drawable.
	 */
	private int getImageResId(boolean bPositive) {
		int resId;
		if(bPositive)
			resId = R.drawable.checkbox_allow;
		else
			resId = R.drawable.checkbox_forbid;
		
		return resId;
	}
	
}
