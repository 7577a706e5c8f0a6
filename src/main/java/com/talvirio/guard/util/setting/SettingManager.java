/*
 * Stores numbered on/off switches in the "power_setting" SharedPreferences file, keyed by the
 * strings in itemStrings. initData builds one single-entry map per key holding its default value.
 * Every read falls back to that default when the key has never been saved. A setting can be
 * addressed by its position in itemStrings, by its key string, or by an int that
 * DataMethod.getString turns into a key. Writes are committed at once. getInstance lazily creates
 * one shared instance, though the constructor is also public.
 */
package com.talvirio.guard.util.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvirio.guard.util.DataMethod;

import java.util.HashMap;
import java.util.Vector;

public class SettingManager {
	Context context;
	/**
	 * The position of a key in this array is the index used by getSetting and saveSetting, and it
	 * matches the index into settingData.
	 */
	private String[] itemStrings = {"0","1","2","3","4","5","6","7","8"};
	/**
	 * Entry i is a one-entry map from itemStrings[i] to its default, so lookups by index must use
	 * the same i in both structures.
	 */
	Vector<HashMap<String, Boolean>> settingData;
	public static final String preferenceName = "power_setting";
	private static SettingManager mInstance = null;
	
	public SettingManager( Context context )
	{
		this.context = context;
		initData();	
	}
	
	private void initData(){
		
		final int length = itemStrings.length;
		settingData = new Vector<HashMap<String,Boolean>>();
		for (int i = 0 ; i < length;  i++) {
			HashMap<String, Boolean> map = new HashMap<String, Boolean>();
			String item = itemStrings[i];
			// Keys "0" to "3" default to true, and all remaining keys ("4" to "8") default to
			// false.
			if (item.equals("0")) 
				map.put( item, true);
			else if(item.equals("1"))
				map.put( item, true);
			else if(item.equals("3"))
				map.put( item, true);
			else if (item.equals("2")) 
				map.put( item, true);
			else 
				map.put( item, false);
			settingData.add(map);
		}
		
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls ignore
	 * their context argument and return the first instance.
	 */
	public static synchronized SettingManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SettingManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Linear search by key string; returns null when the key is not one of itemStrings.
	 */
	private Boolean getDefaultBool(String key) {
		Boolean bRet = null ;
		int size = itemStrings.length;
		for (int i = 0; i < size; i++) {
			
			HashMap<String, Boolean> map = settingData.get(i);
			String item = itemStrings[i];
			if ( item.equals(key)) {
				bRet = map.get(item);
				break;
			}
		}
		return bRet;
	}
	
	private Boolean getDefaultBool(int  index) {
		HashMap<String, Boolean> map = settingData.get(index);
		String item = itemStrings[index];
		return  map.get(item);
	}
	
	public String[] getItem()
	{
		return itemStrings;
	}
	public SharedPreferences getPrefs()
	{
		return context.getSharedPreferences( preferenceName, Context.MODE_PRIVATE);
	}
	/**
	 * With nothing saved yet, getSettingFromName("4") returns its default, false, and
	 * getSettingFromName("0") returns true.
	 */
	public boolean getSettingFromName(String name)
	{
		boolean defaultState = getDefaultBool(name);
		return getPrefs().getBoolean(name, defaultState);
	}
	public boolean getSettingFromName(int name)
	{
		return getSettingFromName(DataMethod.getString( context, name));
	}
	/**
	 * The position must be in 0..8; for example, getSetting(2) reads key "2" with default true.
	 */
	public boolean getSetting(int position)
	{
		boolean defaultValue = this.getDefaultBool(position);

		return getPrefs().getBoolean(itemStrings[position], defaultValue);
	}
	
	public void saveSetting(int position, boolean bOpened)
	{
		String name = itemStrings[position];
		saveSettingFromName(name, bOpened);
	}
	/**
	 * commit writes synchronously, so the value is stored before this method returns.
	 */
	public void saveSettingFromName(String name, boolean bOpened )
	{
		SharedPreferences.Editor ed;
		ed = getPrefs().edit();
		ed.putBoolean( name, bOpened );
        ed.commit();
	}
	public void saveSettingFromName(int name, boolean bOpened )
	{
		saveSettingFromName(DataMethod.getString( context, name), bOpened);
	}
}
