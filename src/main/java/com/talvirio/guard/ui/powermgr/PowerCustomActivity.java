/*
 * Lets the user create or edit a custom power mode: a name, a brightness, a screen-off time and
 * five switches shown as toggle rows in a list. When the intent carries extras, the entry is
 * copied into customData, and the adapter fills the form once every row has its toggle; isShown
 * then marks edit mode. saveData checks the fields and builds a new CustomEntity. It then replaces
 * or prepends that entry in the list loaded from SharedPreferences, writes the whole list back as
 * JSON and finishes with a result code.
 */
package com.talvirio.guard.ui.powermgr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.powermgr.CustomEntity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PowerCustomActivity extends Activity implements AdapterView.OnItemClickListener{
	EditText nameEditText;
	EditText lightEditText;
	EditText timeEditText;
	ListView listView;
	List<Map<String, Object>> listData;
	PowerAdapter adapter;
	/**
	 * Holds toggles in the order the adapter inflates row views, not by list position. showData
	 * and saveData read index 0 to 4 as wifi, bluetooth, network, GPS and 3G.
	 */
	Vector<ToggleButton> toggleVector;
	String[] customString;
	/**
	 * Longest mode name, in characters, that saveData accepts.
	 */
	private static final int LENGTH=8;
	/**
	 * SCREEN_OFF_TIME_MIN and SCREEN_OFF_TIME_MAX are inclusive bounds for the screen-off time
	 * field.
	 */
	private static int SCREEN_OFF_TIME_MIN = 15;
	private static int SCREEN_OFF_TIME_MAX = 600;
	
	Gson gson;
	CustomEntity customData;
	/**
	 * Index in customList that an edit replaces, taken from the "position" extra; it is left at 0
	 * when there are no extras.
	 */
	int customposition;
	List<CustomEntity> customList;
	boolean isShown;
	private SharedPreferences sp;
	private SharedPreferences.Editor ed;
	/**
	 * Used both as the preferences file name and as the key of the JSON list inside it.
	 */
	String spname="power_custom";
	String id;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.powermgr_custom);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// One list row is built per entry of this array, and showData reads five toggles, so the
		// array needs at least five entries.
		customString=DataMethod.getStringArray(this, R.array.phonepower_custom);
		Bundle bundle=this.getIntent().getExtras();
		if(bundle!=null){
			customData=new CustomEntity();
			id=bundle.getString("id");
			customData.id=id;
			customData.name=bundle.getString("name");
			customData.isWifi=bundle.getBoolean("isWifi");
			customData.isBluetooth=bundle.getBoolean("isBluetooth");
			customData.isNetwork=bundle.getBoolean("isNetwork");
			customData.isGps=bundle.getBoolean("isGps");
			customData.is3G=bundle.getBoolean("is3G");
			customData.light=bundle.getString("light");
			customData.time=bundle.getString("time");
			customposition=bundle.getInt("position");
			
		}
		nameEditText=(EditText) findViewById(R.id.nametext);
		lightEditText=(EditText) findViewById(R.id.lighttext);
		timeEditText=(EditText) findViewById(R.id.timetext);
		// The signed flag lets "-" be typed; saveData rejects it with its own toasts.
		lightEditText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
		timeEditText.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
		listView=(ListView) findViewById(R.id.listview);
		listData=new ArrayList<Map<String,Object>>();
		addData();
		adapter=new PowerAdapter(PowerCustomActivity.this, 
				listData, 
				R.layout.powermgr_custom_item, 
				new String[] { "text" }, 
				new int[] { R.id.text }, 
				this);
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(this);
		Button saveButton=(Button) findViewById(R.id.savebutton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PowerCustomActivity.this.saveData();
			}
		});
		
		// sp and gson must exist before getCustomList runs, which is why the list is loaded last.
		sp=getSharedPreferences(spname, 0);
		ed=sp.edit();
		gson = new Gson();
		customList=getCustomList();
		
		HeaderView headerView=(HeaderView) findViewById(R.id.back);
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {	
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_BACK:
					PowerCustomActivity.this.finish();					
					break;
				default:
					break;
				}				
			}
		});
	}
	
	/**
	 * Copies customData into the three fields and the first five toggles. The adapter calls this
	 * only after the vector has one toggle per row.
	 */
	public void showData(){
		toggleVector=adapter.getToogles();		
		nameEditText.setText(customData.name);
		lightEditText.setText(customData.light);
		timeEditText.setText(customData.time);
		
		ToggleButton toggle = toggleVector.elementAt(0);
		toggle.setChecked(customData.isWifi);
		toggle = toggleVector.elementAt(1);
		toggle.setChecked(customData.isBluetooth);
		toggle = toggleVector.elementAt(2);
		toggle.setChecked(customData.isNetwork);
		toggle = toggleVector.elementAt(3);
		toggle.setChecked(customData.isGps);
		toggle = toggleVector.elementAt(4);
		toggle.setChecked(customData.is3G);
	}
	
	public void addData(){
		int length=customString.length;
		for (int i = 0; i < length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", customString[i]);
			listData.add(map);
		}
	}
	
	/**
	 * When the key is absent, the default "empty" gives a new empty list; otherwise the stored
	 * JSON is parsed as a list of CustomEntity.
	 */
	public List<CustomEntity> getCustomList(){
		List<CustomEntity> list;
		String ss=sp.getString(spname, "empty");
		if(!ss.equals("empty")){			
			Type type=new TypeToken<List<CustomEntity>>(){}.getType();
			list=gson.fromJson(ss, type);
		}else{
			list=new ArrayList<CustomEntity>();
		}
		return list;		
	}
	
	/**
	 * Each failed check shows a toast and returns without saving or finishing, so the user can
	 * correct the field.
	 */
	public void saveData(){
		toggleVector=adapter.getToogles();
		
		String name = nameEditText.getText().toString().trim();
		String light = lightEditText.getText().toString().trim();
		String time = timeEditText.getText().toString().trim();
		
		//模式名称
		if (name == null || name.equals("")) {
			DataMethod.showShortToast(R.string.phonepower_error_modename, this);
			return;
		}
		if (name.length()>LENGTH) {
			DataMethod.showShortToast(R.string.power_custom_name_limit, Integer.toString(LENGTH), this);
			return;
		}
		//屏幕亮度
		if (light == null || light.equals("")) {
			DataMethod.showShortToast(R.string.phonepower_error_light, this);
			return;
		}
		// Rejects leading zeros: "05" fails here, while "0" passes.
		if(light.startsWith("0")&&!light.equals("0")){
			DataMethod.showShortToast(R.string.power_custom_name_beginzero, this);
			return;
		}

		// Brightness must be 0 to 100; a lone minus sign or a number past int is no brightness.
		int value;
		try {
			value = Integer.parseInt(light);
		} catch (NumberFormatException e) {
			DataMethod.showShortToast(R.string.phonepower_error_light, this);
			return;
		}
		if (value < 0) {
			DataMethod.showShortToast(R.string.power_error_minus, this);
			return;
		} else if (value > 100) {
			DataMethod.showShortToast(R.string.power_error_max, this);
			return;
		}

		//屏幕超时自动关闭
		if (time == null || time.equals("")) {
			DataMethod.showShortToast(R.string.phonepower_error_time, this);
			return;
		}
		// Same leading-zero rule as brightness; "0" passes here and is then caught by the minimum
		// check.
		if(time.startsWith("0")&&!time.equals("0")){
			DataMethod.showShortToast(R.string.power_custom_name_beginzero, this);
			return;
		}
		try {
			value = Integer.parseInt(time);
		} catch (NumberFormatException e) {
			DataMethod.showShortToast(R.string.phonepower_error_time, this);
			return;
		}
		if (value < 0) {
			DataMethod.showShortToast(R.string.power_error_minus, this);
			return;
		} else if (value < SCREEN_OFF_TIME_MIN) {
			DataMethod.showShortToast(R.string.power_custom_tiem_min, SCREEN_OFF_TIME_MIN, this);
			return;
		} else if (value > SCREEN_OFF_TIME_MAX) {
			DataMethod.showShortToast(R.string.power_custom_tiem_max, SCREEN_OFF_TIME_MAX, this);
			return;
		}
		
		// Only a valid entry is made: a non-null customData switches the list into edit mode.
		customData=new CustomEntity();
		customData.name=name;
		customData.light=light;
		customData.time=time;
		// Rows past the fifth have no field, so their toggles are ignored.
		int size = toggleVector.size();
		for(int i=0;i<size;i++){
			ToggleButton toggle = toggleVector.elementAt(i);
			switch (i) {
			case 0:
				customData.isWifi=toggle.isChecked();
				break;
			case 1:
				customData.isBluetooth=toggle.isChecked();
				break;
			case 2:
				customData.isNetwork=toggle.isChecked();
				break;
			case 3:
				customData.isGps=toggle.isChecked();
				break;
			case 4:
				customData.is3G=toggle.isChecked();
				break;

			default:
				break;
			}
		}
		// isShown is set only after showData has filled in an entry passed by extras, so it marks
		// edit mode. Editing replaces the entry at its position and returns -2. A new entry
		// returns RESULT_OK.
		if(isShown){
			customData.id=id;
			customList.set(customposition, customData);
			setResult(-2, null);
		}else{
			// The new id is the list size before the insert, so with three saved modes the new one
			// gets "3" and is placed at index 0.
			customData.id=Integer.toString(customList.size());
			customList.add(0,customData);
			setResult(RESULT_OK, null);
		}
			
		// clear wipes every key in this preferences file before the list is rewritten; commit
		// writes synchronously before finish.
		ed.clear();
		ed.putString(spname, gson.toJson(customList));
		ed.commit();
		this.finish();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int location,
			long id) {
		// Tapping anywhere on a row flips its toggle; saveData later reads that state.
		ToggleButton toggle= (ToggleButton) view.findViewById(R.id.button);
		toggle.setChecked(!(toggle.isChecked()));
		
	}
	
	/**
	 * Builds one row per string in listData, each with a label and a toggle, and collects every
	 * new toggle for the activity to read.
	 */
	class PowerAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> listData;
		private int layoutID;
		private int[] widgetIDs;
		private String flagMapKey[];
		Context context;
		Vector<ToggleButton> toggles;
		PowerCustomActivity form;

		public PowerAdapter(Context context, List<Map<String, Object>> listData,
				int layoutID, String[] flagMapKey, int[] widgetIDs,PowerCustomActivity form) {
			this.mInflater = LayoutInflater.from(context);
			this.listData = listData;
			this.layoutID = layoutID;
			this.flagMapKey = flagMapKey;
			this.widgetIDs = widgetIDs;
			this.context = context;
			this.form=form;
			toggles = new Vector<ToggleButton>();
		}

		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return placeholder values; the activity looks rows up by
			// position only.
			return 0;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Only newly inflated views add their toggle, so reused views do not create duplicates
			// in the vector.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(layoutID, null);
				holder.text = (TextView) convertView.findViewById(widgetIDs[0]);
				holder.toggle = (ToggleButton) convertView
						.findViewById(R.id.button);
				toggles.addElement(holder.toggle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText((String) listData.get(position).get(
					flagMapKey[0]));
			
			// Fills the form only when editing, only after the vector holds as many toggles as
			// there are labels, and only once because isShown is set straight after.
			if(customData!=null&&toggles.size()==PowerCustomActivity.this.customString.length)
				if(!form.isShown){
					form.showData();
					form.isShown=true;
				}
			return convertView;
		}

		private class ViewHolder {
			TextView text;
			ToggleButton toggle;
		}

		public List<Map<String, Object>> getListData() {
			return listData;
		}

		public Vector<ToggleButton> getToogles() {
			return toggles;
		}
	}

}
