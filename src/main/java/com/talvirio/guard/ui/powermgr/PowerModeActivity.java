/*
 * Lists power modes, lets the user pick one while a master switch is on, and applies the picked
 * mode's radio, brightness and screen-off values through PowerManager. Modes are a list of
 * CustomEntity kept as JSON in one preference file. The last four rows are the built-in modes, and
 * any rows before them are user-made and can be edited or deleted, while the picked mode is kept
 * in a second file. listData and radioIndex run parallel to customList with one entry per row, and
 * the adapter shares both objects, so every add, remove or clear must touch all three at the same
 * index. Each radioIndex entry holds a row state: 0 off, 1 selectable, 2 picked but not yet
 * applied, 3 picked and applied.
 */
package com.talvirio.guard.ui.powermgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.powermgr.CustomEntity;
import com.talvirio.guard.util.powermgr.PowerManager;
import com.talvirio.guard.util.setting.SettingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PowerModeActivity extends Activity {
	// data
	SettingManager settingManager;
	/**
	 * Master switch as last saved under setting name "4"; read in onCreate and then kept in step
	 * with the toggle's listener.
	 */
	boolean switchOpen;

	/**
	 * Reads the saved switch state from setting "4", the same name saveSwitchExit writes.
	 */
	public boolean getSettingPower() {
		boolean isOpen = settingManager.getSettingFromName("4");
		return isOpen;
	}

	String togglestate = "power_toggle";
	/**
	 * Preference file and key for the picked mode, stored as a one-element JSON list.
	 */
	String choicename = "power_choice";
	/**
	 * Preference file and key for the whole mode list as JSON; the same string names both.
	 */
	String spname = "power_custom";
	/**
	 * Shared with the adapter by reference; grown by addAllData, shrunk by deletetItem, emptied in
	 * onActivityResult.
	 */
	Vector<Integer> radioIndex;

	String[] powerStrings;
	private List<Map<String, Object>> listData;
	private ListView listView;

	String[] infoStrings;
	/**
	 * Count of built-in modes at the end of customList, so index size - 4 is the first of them.
	 */
	final int systemModeCount = 4;

	List<CustomEntity> customList;
	CustomEntity customData;
	CustomEntity choiceCustomData; // the choice data

	ImageView addButton;
	PowerManager powerManager;
	ToggleButton toggleButton;

	/**
	 * Device settings read once in onCreate; addSystemList copies their radio states and
	 * brightness into the first built-in mode.
	 */
	PowerManager.Setting cSetting;
	boolean isChoiceShown;


	/**
	 * Replaced by each showView call; setSelectable and deletetItem notify whichever adapter is
	 * current.
	 */
	PowerAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.powermgr_mode);
		radioIndex = new Vector<Integer>();
		infoStrings = DataMethod.getStringArray(getApplicationContext(),
				R.array.phonepower_des);
		powerStrings = DataMethod.getStringArray(getApplicationContext(),
				R.array.phonepower_name);
		listData = new ArrayList<Map<String, Object>>();
		settingManager = new SettingManager(this);
		switchOpen = getSettingPower();

		powerManager = new PowerManager(this);
		cSetting = powerManager.getSetting();
		customData = new CustomEntity();
		// Null only when no list was ever saved; addSystemList then writes the four built-in
		// modes, so customList is set before addAllData reads it.
		customList = checkAllList();
		choiceCustomData = getChoice();

		if (customList == null) // if not found ,and then write
			addSystemList();
		addAllData(switchOpen);
		listView = (ListView) this.findViewById(R.id.listview1);
		addButton = (ImageView) this.findViewById(R.id.addcustom);
		setAddCumstomBg(switchOpen);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button starts the editor only while the switch is on; the editor returns
				// to onActivityResult with request code 0.
				if (toggleButton.isChecked()) {
					Intent intent = new Intent(getApplicationContext(),
							PowerCustomActivity.class);

					startActivityForResult(intent, 0);
				}
			}

		});

		RelativeLayout switchLayout = (RelativeLayout) findViewById(R.id.switchlayout);
		switchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the toggle here fires its change listener, so a tap anywhere on the row
				// acts like a tap on the switch.
				toggleButton.setChecked(!toggleButton.isChecked());
			}
		});
		toggleButton = (ToggleButton) findViewById(R.id.power_switch);
		// The saved state is shown before the listener is set, since the listener needs the
		// adapter; the saved choice is only drawn, not applied again.
		if (switchOpen) {
			toggleButton.setChecked(true);
			listView.setSelector(R.drawable.list_focus);
			setChoice(getChoice(), radioIndex, 3);
		} else {
			toggleButton.setChecked(false);
			listView.setSelector(R.drawable.p0);
		}

		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggleButton.setChecked(isChecked);
				// Resets every row to 1 or 0 first, which wipes the old pick before the saved
				// choice is marked again.
				setSelectable(radioIndex, isChecked);
				switchOpen = isChecked;
				if (isChecked == true) {
					// 选择之前选择的数据
					setChoice(getChoice(), radioIndex, 2);
					showView();
				}
				setAddCumstomBg(isChecked);

			}
		});

		HeaderView headerView = (HeaderView) findViewById(R.id.back);
		headerView
				.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
					@Override
					public void OnHeaderClick(View v, int option) {
						switch (option) {
						// Only the back button is handled: save the switch and close, as Back does.
						case HeaderView.HEADER_BACK:
							saveSwitchExit();
							break;
						}
					}
				});
		// deal with with data
		showView();

	}

	private void setAddCumstomBg(boolean isOpen) {
		if (isOpen) {
			addButton.setBackgroundResource(R.drawable.addbutton);
		} else {
			addButton.setBackgroundResource(R.drawable.add_unable);
		}
	}

	/**
	 * Saves the switch under setting "4" and closes; both the header back button and the Back key
	 * come here.
	 */
	private void saveSwitchExit() {
		settingManager.saveSettingFromName("4", toggleButton.isChecked());
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event is acted on, so a held key does not save and finish
		// repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveSwitchExit();

		}
		// Returns false for every key, Back included, so no key is reported as handled here.
		return false;

	}

	/**
	 * Marks the row matching data by both id and name with the given state. If the saved choice is
	 * no longer in the list, the first built-in row gets 2 whatever state was asked, so it is
	 * applied on draw; with no saved choice, that row gets the given state. Example: two custom
	 * modes plus four built-in give size 6, so the fallback row is index 2. radioIndex must
	 * already hold an entry for every row, or Vector.set throws.
	 */
	public void setChoice(CustomEntity data, Vector<Integer> index, int state) {

		int size = customList.size();
		if (data != null) {
			String id = data.id;
			String name = data.name;
			for (int i = 0; i < size; i++) {
				CustomEntity dataExist = customList.get(i);
				if (id.equals(dataExist.id) && name.equals(dataExist.name)) {
					index.set(i, state);
					return;
				}
			}
			// if not found
			index.set((size - systemModeCount), 2);
			return;
		} else {// the default mode,set the default choice
			index.set((size - systemModeCount), state);
		}
	}

	/**
	 * Replaces customList with the four built-in modes, ids "0" to "3" in order, and overwrites
	 * the saved list with them. The first copies the current Wi-Fi, Bluetooth, mobile data and
	 * brightness; the other three use fixed values in setCustomData's order: wifi, bluetooth,
	 * network, gps, 3G, light, time.
	 */
	public void addSystemList() {
		customList = new ArrayList<CustomEntity>();
		// 智能模式
		customList.add(setCustomData(Integer.toString(0), powerStrings[0],
				cSetting.enableWifi, cSetting.enableBluetooth,
				cSetting.enableMobileData, false, true, Integer
						.toString(cSetting.brightness), 30 + ""));
		// 省电模式
		customList
				.add(setCustomData(Integer.toString(1), powerStrings[1], false,
						false, true, false, true, 40 + "", 30 + ""));
		// 超级省电模式

		customList.add(setCustomData(Integer.toString(2), powerStrings[2],
				false, false, false, false, true, 10+"", 15 + ""));
		// 飞行模式

		customList.add(setCustomData(Integer.toString(3), powerStrings[3],
				false, false, false, false, false, 10 + "", 15 + ""));

		Gson gson = new Gson();
		SharedPreferences sp = getSharedPreferences(spname, 0);
		SharedPreferences.Editor ed = sp.edit();
		// clear drops every key in the file before the single list key is written back.
		ed.clear();
		ed.putString(spname, gson.toJson(customList));
		ed.commit();

	}

	/**
	 * Puts every row in state 1 when enabled or 0 when disabled, which also drops any pick, and
	 * swaps the list selector to match; adapter must already exist, which showView ensures.
	 */
	private void setSelectable(Vector<Integer> index, boolean isCheckable) {
		int size = index.size();
		for (int i = 0; i < size; i++)
			if (isCheckable)
				index.set(i, 1);
			else
				index.set(i, 0);
		if (isCheckable == true)
			listView.setSelector(R.drawable.list_focus);
		else
			listView.setSelector(R.drawable.p0);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fills a new entity field by field; light and time stay strings here and are parsed as
	 * integers only in setMode.
	 */
	public CustomEntity setCustomData(String id, String name, boolean wifi,
			Boolean bluetooth, boolean network, boolean gps, Boolean threeG,
			String light, String time) {
		CustomEntity data = new CustomEntity();
		data.id = id;
		data.name = name;
		data.isWifi = wifi;
		data.isBluetooth = bluetooth;
		data.isNetwork = network;
		data.isGps = gps;
		data.is3G = threeG;
		data.light = light;
		data.time = time;
		return data;
	}

	/**
	 * Treats "empty" as the no-value marker and returns the first stored entity, or null when
	 * nothing was saved or the stored list is empty.
	 */
	public CustomEntity getChoice() {
		CustomEntity data = null;
		Gson gson = new Gson();
		SharedPreferences sp = getSharedPreferences(choicename, 0);
		String ss = sp.getString(choicename, "empty");
		if (!ss.equals("empty")) { // 如果non empty
			List<CustomEntity> dataList;
			dataList = gson.fromJson(ss,
					new TypeToken<List<CustomEntity>>() {
					}.getType());
			if (dataList != null && dataList.size() > 0) {
				data = dataList.get(0);
			}
		}
		return data;

	}

	/**
	 * Overwrites the saved choice with the entity now at position, wrapped in a one-element list
	 * to match what getChoice reads.
	 */
	public void saveChoice(int position) {
		SharedPreferences spchoice = getSharedPreferences(choicename, 0);
		SharedPreferences.Editor edchoice = spchoice.edit();
		CustomEntity data = customList.get(position);

		Gson gson = new Gson();
		edchoice.clear();

		List<CustomEntity> dataList = new ArrayList<CustomEntity>();
		dataList.add(data);
		edchoice.putString(choicename, gson.toJson(dataList));
		edchoice.commit();
	}

	/**
	 * Builds a fresh adapter over the shared listData and radioIndex; setting it draws the visible
	 * rows again, so any row in state 2 gets applied.
	 */
	public void showView() {
		adapter = new PowerAdapter(this, listData, R.layout.powermgr_mode_item,
				new String[] { "text1", "text2" }, new int[] { R.id.text1,
						R.id.text2 }, radioIndex);
		listView.setAdapter(adapter);
	}

	/**
	 * Returns the saved mode list, or null when none was ever written.
	 */
	public List<CustomEntity> checkAllList() {
		Gson gson = new Gson();
		SharedPreferences sp = getSharedPreferences(spname, 0);
		String ss = sp.getString(spname, "empty");
		// if found
		if (!ss.equals("empty") && ss != null) {
			List<CustomEntity> strObjects = gson.fromJson(ss,
					new TypeToken<List<CustomEntity>>() {
					}.getType());
			return strObjects;
		}
		return null;
	}

	/**
	 * Appends one row map and one state per mode without clearing first, so callers empty listData
	 * and radioIndex beforehand. Only the last four rows get a description, chosen by offset from
	 * the end: with size 6, row 2 gets infoStrings[0] and row 5 gets infoStrings[3]. A true
	 * argument adds state 1 per row, false adds 0.
	 */
	public void addAllData(boolean isDisable) {
		int size = customList.size();
		Map<String, Object> map;
		for (int i = 0; i < size; i++) {
			map = new HashMap<String, Object>();
			map.put("text1", customList.get(i).name);

			if (size - i <= systemModeCount) { // the system mode ,show description
				map.put("text2", infoStrings[systemModeCount - (size - i)]);
			}
			listData.add(map);
			if (isDisable) {
				radioIndex.add(1);
			} else {
				radioIndex.add(0);
			}

		}
	}

	/**
	 * Leaves radioIndex alone; onActivityResult empties it separately before rebuilding.
	 */
	public void removeCustomData() {
		customList.clear();
		listData.clear();

	}

	/**
	 * Removes the row at position from all three parallel lists and saves the shortened list over
	 * the old one.
	 */
	public void deletetItem(int position) {

		radioIndex.remove(position);
		listData.remove(position);
		adapter.notifyDataSetChanged();
		customList.remove(position);
		Gson gson = new Gson();
		SharedPreferences sp = getSharedPreferences(spname, 0);
		SharedPreferences.Editor ed = sp.edit();
		ed.clear();
		ed.putString(spname, gson.toJson(customList));
		ed.commit();

	}

	/**
	 * Copies the mode at position into the device settings and applies them in one setAll call;
	 * light and time must parse as integers or parseInt throws NumberFormatException.
	 */
	public void setMode(int mode) {
		powerManager.getSetting();
		customData = customList.get(mode);
		PowerManager.Setting setting = powerManager.getSetting();

		setting.enableBluetooth = customData.isBluetooth;
		setting.enableMobileData = customData.isNetwork;
		setting.enableWifi = customData.isWifi;
		setting.enableGPS = customData.isGps;
		setting.enable3G = customData.is3G;
		setting.brightness = Integer.parseInt(customData.light);
		setting.screenofftime = Integer.parseInt(customData.time);
		powerManager.setAll(setting);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Reloads from the saved list only when the editor returns no data with result OK or -2:
		// the three lists are emptied and rebuilt with every row selectable, the saved pick is
		// redrawn as state 3 without being applied, and a new adapter is set.
		if (intent == null) {

			if (requestCode == 0
					&& (resultCode == RESULT_OK || resultCode == -2)) {

				radioIndex.removeAllElements();
				removeCustomData();
				customList = checkAllList();
				addAllData(true);
				setChoice(getChoice(), radioIndex, 3);
				showView();
			}
		}

	}

	/**
	 * Draws each row from the activity's shared listData and radioIndex, and turns radio taps, row
	 * taps and long taps into picks, edits and deletions on the activity's lists.
	 */
	class PowerAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> listData;
		Vector<Integer> index;
		Context context;
		private int layoutID;
		private String[] flagMapKey;
		private int[] widgetIDs;

		public List<Map<String, Object>> getListData() {
			return listData;
		}

		public PowerAdapter(Context context,
				List<Map<String, Object>> listData, int layoutID,
				String[] flagMapKey, int[] widgetIDs, Vector<Integer> index) {

			this.mInflater = LayoutInflater.from(context);
			this.listData = listData;
			this.context = context;
			this.layoutID = layoutID;
			this.flagMapKey = flagMapKey;
			this.widgetIDs = widgetIDs;
			this.index = index;
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {// position从0开始

			ViewHolder holder;
			// A view is inflated only when none is recycled; its child views are looked up once
			// and kept in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(layoutID, null);

				holder.text1 = (TextView) convertView
						.findViewById(widgetIDs[0]);

				holder.text2 = (TextView) convertView
						.findViewById(widgetIDs[1]);
				holder.radio = (ImageView) convertView.findViewById(R.id.button);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();

			}

			holder.text1.setText((String) listData.get(position)
					.get(flagMapKey[0]));
			TextView textDescription = holder.text2;
			// Only the last four rows, the built-in modes, show a description; other rows hide it
			// but keep its space.
			if (position >= (listData.size() - systemModeCount)) {

				textDescription.setVisibility(View.VISIBLE);
				textDescription.setText((String) listData.get(position).get(
						flagMapKey[1]));
			} else
				textDescription.setVisibility(View.INVISIBLE);
			// The row state sets the radio: 1 is clickable and unpressed, 2 and 3 are pressed, and
			// any other value is unclickable.
			int value = index.elementAt(position);

			if (value == 1) {
				holder.radio.setClickable(true);
				holder.radio.setBackgroundResource(R.drawable.radiobutton_unpressed);
			} else if (value == 2) {
				holder.radio.setClickable(true);
				holder.radio.setBackgroundResource(R.drawable.radiobutton_pressed);
				// applied once: later redraws only draw it
				index.set(position, 3);
				// Saving the choice first means getChoice returns this row whenever the list is
				// rebuilt later.
				saveChoice(position);
				setMode(position);
				showDetail(position);
			}else if(value==3){
				holder.radio.setClickable(true);
				holder.radio.setBackgroundResource(R.drawable.radiobutton_pressed);
			}
			else {
				holder.radio.setClickable(false);
				holder.radio.setBackgroundResource(R.drawable.radiobutton_unpressed);
			}

			holder.radio.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// only an enabled, unselected radio can be chosen
					int radioState = index.elementAt(position);
					if (radioState == 0 || radioState == 2||radioState==3) {

					} else {
						// This row gets 2 and every other row 1, then the redraw applies this row
						// from getView.
						index.set(position, 2);
						checkUnique(position);
						notifyDataSetChanged();
					}

				}
			});

			RelativeLayout layout = (RelativeLayout) convertView
					.findViewById(R.id.layout);

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only custom rows, those before the last four, open the editor with the
					// mode's values and position; request code 0 makes onActivityResult reload the
					// list afterwards.
					if (position >= 0 && position < listData.size() - systemModeCount) {

						Bundle bundle = new Bundle();
						customData = customList.get(position);
						bundle.putString("id", customData.id);
						bundle.putString("name", customData.name);

						bundle.putBoolean("isWifi", customData.isWifi);
						bundle.putBoolean("isBluetooth", customData.isBluetooth);
						bundle.putBoolean("isNetwork", customData.isNetwork);
						bundle.putBoolean("isGps", customData.isGps);
						bundle.putBoolean("is3G", customData.is3G);
						bundle.putString("light", customData.light);
						bundle.putString("time", customData.time);
						bundle.putInt("position", position);

						Intent intent = new Intent(context,
								PowerCustomActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);

					}
				}

			});
			layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// The inner test is the stricter one, so only custom rows reach the delete
					// dialog; built-in rows get no dialog.
					if (position <= (listData.size() - systemModeCount)
							&& position >= 0) {
						if (position >= 0
								&& position < listData.size() - systemModeCount) {
							CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
							customBuilder
									.setTitle(
											DataMethod.getString(context,
													R.string.delete))
									.setMessage(
											getResources()
													.getString(
															R.string.phonepower_delete))
									.setNegativeButton(
											DataMethod
													.getString(
															context,
															R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// set the dialog dismiss
													return;
												}

											})
									.setPositiveButton(

									DataMethod.getString(context, R.string.ok),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													index.set(position, 1);
													// deletetItem drops this row's state, list entry and
													// saved copy together.
													deletetItem(position);
												}

											});
							Dialog dialog = customBuilder.create();
							dialog.show();

						}
					}
					// consumed, so the release does not also open the editor
					return true;
				}
			});
			return convertView;
		}

		/**
		 * Sets every row except position to 1, so at most one row keeps a picked state.
		 */
		protected void checkUnique(int position) {
			int size = index.size();
			for (int i = 0; i < size; i++) {
				if (i != position) {
					index.set(i, 1);
				}
			}
		}

		/**
		 * Opens the detail screen with the same extras the editor gets, but only while the switch
		 * is on.
		 */
		protected void showDetail(int position) {
			if (toggleButton.isChecked() == true) {
				Log.v("shou_detail", Integer.toString(position));
				Bundle bundle = new Bundle();
				customData = customList.get(position);
				bundle.putString("id", customData.id);
				bundle.putString("name", customData.name);
				bundle.putBoolean("isWifi", customData.isWifi);
				bundle.putBoolean("isBluetooth", customData.isBluetooth);
				bundle.putBoolean("isNetwork", customData.isNetwork);
				bundle.putBoolean("isGps", customData.isGps);
				bundle.putBoolean("is3G", customData.is3G);
				bundle.putString("light", customData.light);
				bundle.putString("time", customData.time);
				bundle.putInt("position", position);

				Intent intent = new Intent(context, PowerDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

		/**
		 * Child views of one inflated row, stored as its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView text1;
			TextView text2;
			ImageView radio;
		}
	}

}
