/*
 * Keeps one list of package names per type number in memory. The list is loaded once in the
 * constructor from a comma-joined preference string whose key ends in the type. save replaces both
 * the in-memory list and the stored string. get hands out copies, so changing the kept list always
 * goes through save.
 */
package com.talvirio.guard.util;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.text.TextUtils;

/**
 * A saved list of package names per type. Type 0 is the process-clear whitelist, which the
 * autorun screen also uses as its lock list.
 */
public class ProcessFilter {

	private static final String KEY = "process_filter_";
	private static final String SEPARATOR = ",";

	private Context mContext;
	private int mType;
	private List<String> mList;

	public ProcessFilter(Context context, int type) {
		mContext = context;
		mType = type;
		mList = load();
	}

	private List<String> load() {
		List<String> list = new ArrayList<String>();
		String value = SharedPreferenceUtil.getStringPref(mContext, KEY + mType, "");
		// An empty stored value gives an empty list. Splitting "" would give one empty-string
		// entry.
		if (value.length() > 0) {
			for (String pkg : value.split(SEPARATOR)) {
				list.add(pkg);
			}
		}
		return list;
	}

	/** 返回可修改的副本 */
	public List<String> get() {
		return new ArrayList<String>(mList);
	}

	public void save(List<String> list) {
		mList = new ArrayList<String>(list);
		SharedPreferenceUtil.setStringPref(mContext, KEY + mType,
				TextUtils.join(SEPARATOR, mList));
	}

	public boolean contains(String pkg) {
		return mList.contains(pkg);
	}
}
