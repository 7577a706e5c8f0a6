/*
 * Singleton that builds one CheckEntity per entry of the checkshot_list string array and hands
 * them out as a list. initData discards the current items and creates fresh ones whose id is the
 * array index and whose not-checked text is the init string. refresh instead resets the existing
 * items in place. getEntities rebuilds before returning, so entity objects obtained from an
 * earlier call are no longer in the list.
 */
package com.talvirio.guard.util.checkshot;

import android.content.Context;

import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;

import java.util.ArrayList;

public class CheckManger {
	ArrayList<CheckEntity> checkEntities = new ArrayList<CheckEntity>();
	Context context ;

	/**
	 * 初始化检查项任务
	 */
	public CheckManger(Context activity) {
		context = activity ;
		initData();
	}
	
	public void initData() {
		checkEntities.clear();
		// The array length sets the item count; an empty array leaves the list empty.
		String[] items = DataMethod.getStringArray(context, R.array.checkshot_list);
		int len = items.length ;
		CheckEntity checkEntity ;
		for (int i=0;i<len ;i++) {
			checkEntity = new CheckEntity() ;
			checkEntity.id = i ;
			checkEntity.title = items[i] ;
			checkEntity.onCheckStr = "" ;
			checkEntity.notCheckStr = DataMethod.getString(context, R.string.check_init) ;
			checkEntity.state = 0 ;
			checkEntity.checktype = 0 ;
			checkEntity.postype = 0 ;
			addItem(checkEntity);
		}
	}
	
	public void refresh(){
		for(CheckEntity checkEntity:checkEntities){
			checkEntity.onCheckStr = "" ;
			checkEntity.notCheckStr = DataMethod.getString(context, R.string.check_init) ;
			checkEntity.state = 0 ;
			checkEntity.checktype = 0 ;
			checkEntity.postype = 0 ;
		}
	}

	private void addItem(CheckEntity checkEntity) {
		checkEntities.add(checkEntity);
	}

	
	public String[] getItem(){

		return null ;
	}

	public boolean getSettingFromId(int path) {
		return false;
	}
	
	public ArrayList<CheckEntity> getEntities() {
		initData();
		return checkEntities;
	}
	
	private static CheckManger mInstance = null;

	/**
	 * The context from the first call is kept for as long as the instance exists.
	 */
	public static synchronized CheckManger getInstance(Context contex) {
		if (mInstance == null) {
			mInstance = new CheckManger(contex);
		}
		return mInstance;
	}
}
