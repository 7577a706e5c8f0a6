/*
 * Gives subclasses the shared parts of a list adapter. The constructor stores the context and the
 * caller's list and makes a layout inflater once. Count, item and id are all read straight from
 * that list, and getView is left to the subclass.
 */
package com.talvirio.guard.ui.widget;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * 列表适配器基类。mList is the caller's own list object, so changes the caller makes to it show
 * after notifyDataSetChanged.
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected List<T> mList;
	protected LayoutInflater mLI;

	public SimpleBaseAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
		mLI = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an item's id changes whenever items before it are
		// added or removed.
		return position;
	}
}
