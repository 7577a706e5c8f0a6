/*
 * Dialog listing string items under an optional title. addItem appends to two parallel lists: the
 * titles shown by the adapter, and the group ids kept for the callback. The list position of a
 * click is reported as the item id.
 */
package com.talvirio.guard.ui.widget;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;

/**
 * 弹出菜单：标题加一列菜单项。Item ids are 0, 1, 2... in the order the items were added; a click
 * closes the menu and reports the item's group id and item id.
 */
public class PopupMenu extends Dialog implements AdapterView.OnItemClickListener {

	private TextView mHeaderTitle;
	private List<String> mTitles = new ArrayList<String>();
	/**
	 * Parallel to mTitles: index i holds the group id of the item at position i.
	 */
	private List<Integer> mGroupIds = new ArrayList<Integer>();
	private OnPopupMenuClickListener mListener;

	public PopupMenu(Context context) {
		super(context, R.style.CustomDialogStyle);
		setContentView(R.layout.popup_menu);
		mHeaderTitle = (TextView) findViewById(R.id.popup_menu_title);
		ListView listView = (ListView) findViewById(R.id.popup_menu_list);
		// The adapter wraps mTitles itself, so items added with addItem before the menu is shown
		// appear in it.
		listView.setAdapter(new ArrayAdapter<String>(context, R.layout.popup_menu_item, mTitles));
		listView.setOnItemClickListener(this);
	}

	public void setHeaderTitle(int titleRes) {
		setHeaderTitle(getContext().getString(titleRes));
	}

	public void setHeaderTitle(String title) {
		mHeaderTitle.setText(title);
		// The title row is made visible only when a title is set.
		mHeaderTitle.setVisibility(View.VISIBLE);
	}

	/** 添加菜单项，菜单项id为添加的顺序 */
	public void addItem(int groupId, String title) {
		mTitles.add(title);
		mGroupIds.add(groupId);
	}

	public void setOnPopupMenuClickListener(OnPopupMenuClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The menu is dismissed before the listener runs, so a listener that opens another dialog
		// does so after this one closes.
		dismiss();
		if (mListener != null) {
			mListener.OnPopupMenuClick(view, mGroupIds.get(position), position);
		}
	}

	public interface OnPopupMenuClickListener {
		public void OnPopupMenuClick(View v, int groupId, int itemId);
	}
}
