/*
 * Lists the network-using apps that have recorded traffic, showing each one's icon, label, total,
 * download (rx) and upload (tx) bytes. Each resume rebuilds the list. Per-uid rx/tx rows are read
 * from the traffic content provider into a map. The map is then joined with the installed internet
 * apps by uid, and the ListView is redrawn from the refilled list.
 */
package com.talvirio.guard.ui.nettraffic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NetTrafficAppList extends Activity {
	private final static Uri NET_TRAFFIC_APP=Uri.parse("content://com.talvirio.guard/nettrafficapp");
	
	private ListView mListView;
	/**
	 * Kept as one object that onResume clears and refills, since the same reference was handed to
	 * the adapter in initViews.
	 */
	private ArrayList<NetTrafficListInfo> mAppList=new ArrayList<NetTrafficListInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nettraffic_app_list);
		initViews();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume so the figures are current when the user returns to this screen.
		mAppList.clear();
		ArrayList<ApplicationInfo> applist=AppManagerUtil.getInternetApps(this);
		
		//获取网络流量数据
		HashMap<Integer, NetTrafficListInfo> map=new HashMap<Integer, NetTrafficListInfo>();
		Cursor cursor=getContentResolver().query(NET_TRAFFIC_APP, null, null, null, null);
		
		// A later row with the same uid overwrites an earlier one in the map.
		while(cursor.moveToNext()){
			int uid=cursor.getInt(cursor.getColumnIndex("uid"));
			long rx=cursor.getLong(cursor.getColumnIndex("rx"));
			long tx=cursor.getLong(cursor.getColumnIndex("tx"));
			
			NetTrafficListInfo value=new NetTrafficListInfo();
			value.rx=rx;
			value.tx=tx;
			map.put(uid, value);
		}
		cursor.close();
		
		// Only apps with a traffic row are shown. Apps sharing a uid get the same info object, so
		// it is added once per such app and keeps the last app's icon and label.
		for(ApplicationInfo info:applist){
			if(map.containsKey(info.uid)){
				NetTrafficListInfo valueLocal=map.get(info.uid);
				valueLocal.icon=info.loadIcon(getPackageManager());
				valueLocal.label=info.loadLabel(getPackageManager()).toString();
				
				mAppList.add(valueLocal);
			}
		}
		// Redraws the visible rows from the refilled list.
		mListView.invalidateViews();
	}

	private void initViews(){
		mListView=(ListView) findViewById(R.id.nettraffic_list);
		mListView.setAdapter(new NetTrafficListAdapter(this, mAppList));
	}
	
	private class NetTrafficListAdapter<T> extends SimpleBaseAdapter<T>{
		public NetTrafficListAdapter(Context context, List<T> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter is created with mAppList, so each item is a NetTrafficListInfo despite
			// the generic type.
			NetTrafficListInfo item=(NetTrafficListInfo) getItem(position);
			
			LinearLayout layout=(LinearLayout)mLI.inflate(R.layout.nettraffic_app_list_item, null);
			//设置图标
			ImageView iconView=(ImageView) layout.findViewById(R.id.nettraffic_list_item_icon);
			iconView.setBackgroundDrawable(item.icon);
			//设置应用名称
			TextView nameView=(TextView) layout.findViewById(R.id.nettraffic_list_item_name);
			nameView.setText(item.label);
			//设置总流量
			TextView totalView=(TextView) layout.findViewById(R.id.nettraffic_list_item_totle);
			// The total column is download plus upload; for example, 3000 rx and 2000 tx bytes are
			// formatted as 5000 bytes.
			totalView.setText(Formatter.formatShortFileSize(mContext, item.rx+item.tx));
			//设置下载流量
			TextView rxView=(TextView) layout.findViewById(R.id.nettraffic_list_item_rx);
			rxView.setText(Formatter.formatShortFileSize(mContext, item.rx));
			//设置上传流量
			TextView txView=(TextView) layout.findViewById(R.id.nettraffic_list_item_tx);
			txView.setText(Formatter.formatShortFileSize(mContext, item.tx));
			
			return layout;
		}
	}
	/**
	 * rx and tx come from the traffic provider row; icon and label are filled in from the package
	 * manager during the uid join.
	 */
	private class NetTrafficListInfo{
		long rx;
		long tx;
		Drawable icon;
		String label;
	}
}
