/*
 * Settings screen for the update manager, listing the labels of a string array where only the
 * first row shows a check box. That box is bound to a notification switch kept in shared
 * preferences under UpdateConstantUpdate.NOTI_SWITCH, which reads as true until first saved.
 * Tapping the first row flips the box, saves the new value and shows an on or off toast; the
 * header's back option closes the screen.
 */
package com.talvirio.guard.ui.appmgr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;

public class ApksMgrUpdateSetting extends Activity implements AdapterView.OnItemClickListener {
	ListView listView;
	String[] itemStrings;
	
	SettingAdapter adapter;
	/**
	 * Cached copy of the stored switch, read in onCreate and used by getView to check the first
	 * row's box.
	 */
	boolean isNotiOpen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appmgr_update_setting);
		itemStrings = DataMethod.getStringArray(ApksMgrUpdateSetting.this,R.array.update_setting_list); 
		listView = (ListView) findViewById(R.id.update_setting_list);
		
		adapter = new SettingAdapter(this, itemStrings);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Read after the adapter is set; getView reads the field when the list draws its rows,
		// after onCreate returns.
		isNotiOpen = getNotiSwitchState();
		
		HeaderView headerView = (HeaderView) findViewById(R.id.update_setting_header);
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_BACK:
					finish();
					break;

				default:
					break;
				}
			}
		});
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the first row reacts; the new value is the inverse of the box's current checked
		// state, not of isNotiOpen.
		if(position == 0){
			CheckBoxView button = (CheckBoxView) view.findViewById(R.id.item_check);
			isNotiOpen = !button.isChecked();
			button.setChecked(isNotiOpen);
			saveNotiSwitchState(isNotiOpen);
		}
	}
	
	/**
	 * Saves the switch, then shows a toast built from the open or close format string with the
	 * notification label filled in.
	 */
	private void saveNotiSwitchState(boolean state){
		SharedPreferenceUtil.setBooleanPref(ApksMgrUpdateSetting.this, UpdateConstantUpdate.NOTI_SWITCH, state);
		if(state){
			DataMethod.showShortToast(DataMethod.getString(this,R.string.phonesetting_itemopen, DataMethod.getString(this,R.string.appmgr_update_noti)), this);
		}else {
			DataMethod.showShortToast(DataMethod.getString(this,R.string.phonesetting_itemclose, DataMethod.getString(this,R.string.appmgr_update_noti)), this);
		}
	}
	
	private boolean getNotiSwitchState(){
		// A switch that was never saved reads as on.
		return SharedPreferenceUtil.getBooleanPref(ApksMgrUpdateSetting.this, UpdateConstantUpdate.NOTI_SWITCH, true);
	}
	
	class SettingAdapter extends BaseAdapter {
		private String[] listData;
		private LayoutInflater mInflater;
		Context context;

		public SettingAdapter(Context context, String[] listData) {

			mInflater = LayoutInflater.from(context);
			this.context = context;
			this.listData = listData;
		}

		private class ViewHolder {
			public TextView mText;
			public CheckBoxView mCheckBox;
		}

		public int getCount() {
			return listData.length;
		}

		public Object getItem(int arg0) {
			return listData[arg0];
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.privacy_setting_item,
						null);
				holder.mText = (TextView) convertView
						.findViewById(R.id.itemtext);
				holder.mCheckBox = (CheckBoxView) convertView
						.findViewById(R.id.item_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.mText.setText(listData[position]);
			// Only the first row makes its check box visible and sets its checked state.
			if (position == 0) {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mCheckBox.setChecked(isNotiOpen);
			}
			return convertView;
		}
	}
}
