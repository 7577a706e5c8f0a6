/*
 * Shared list screen for intercepted records and, through ListMgrBase, for the black, white and
 * keyword lists. initCommonData loads a table's rows from CursorManager into mList. initCommonView
 * binds the buttons, the count text, the optional mode text and the adapter, and makes a tap on an
 * item toggle its selection. The selection is a set of row ids in mSelected, and getSelected maps
 * it back to rows. The resume, delete and remove actions all go through confirm and end with
 * refreshList, which reloads the table and clears the selection.
 */
package com.talvirio.guard.ui.harassblock;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.harassblock.HarassBlocker;

/**
 * 拦截记录页（短信、电话）的基类：列表、多选、恢复和删除。ListMgrBase 的名单页也用它。
 * 子类先 setContentView、设好 countDes/modeDes/listView，再调 initCommonData 和 initCommonView。
 */
public abstract class HarassInfoBase extends Activity {

	/** 计数说明，%d 为记录数 */
	protected String countDes;
	/** 模式说明，%s 为当前拦截模式；为 null 时不显示 */
	protected String modeDes;
	/**
	 * Set by subclasses before initCommonView; inside that method the parameter of the same name
	 * is what receives the adapter.
	 */
	protected ListView listView;
	protected Button allSelectButton;
	protected Button resumeButton;
	protected Button deleteButton;
	/** onPause 时是否有记录被标为已读 */
	protected boolean isChange;
	protected CursorManager cursorManager;
	protected int type;

	/**
	 * Rows of the current table; each row's "id" is the key stored in mSelected.
	 */
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	/** 选中记录的 id */
	private Set<Long> mSelected = new HashSet<Long>();
	private InfoAdapter mAdapter;
	private TextView mCountText;

	/**
	 * Must run before initCommonView, because the adapter wraps mList and updateCount reads its
	 * size. It also sets cursorManager, which every later action uses.
	 */
	void initCommonData(String table, int type) {
		this.type = type;
		cursorManager = CursorManager.getInstance(this);
		mList.addAll(cursorManager.getList(table));
	}

	/**
	 * Needs the layout set and countDes assigned first, since mCountText is looked up here and
	 * updateCount formats countDes.
	 */
	void initCommonView(ListView listView) {
		allSelectButton = (Button) findViewById(R.id.harass_select);
		resumeButton = (Button) findViewById(R.id.harass_resume);
		deleteButton = (Button) findViewById(R.id.harass_delete);
		mCountText = (TextView) findViewById(R.id.harass_count);
		if (modeDes != null) {
			TextView modeText = (TextView) findViewById(R.id.harass_mode_des);
			// The stored mode is used as an index into harass_mode_list, so it must lie within the
			// array.
			String mode = getResources().getStringArray(R.array.harass_mode_list)[HarassBlocker.getMode(this)];
			modeText.setText(String.format(modeDes, mode));
			modeText.setVisibility(View.VISIBLE);
		}
		HeaderView header = (HeaderView) findViewById(R.id.harass_header);
		// Pages without a harass_header view skip the back handler.
		if (header != null) {
			header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
				public void OnHeaderClick(View view, int option) {
					if (option == HeaderView.HEADER_BACK) {
						finish();
					}
				}
			});
		}
		mAdapter = new InfoAdapter(this, mList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Long rowId = mList.get(position).getAsLong("id");
				// Set.remove returns false when the id was not selected, so one tap either
				// unselects the row or selects it.
				if (!mSelected.remove(rowId)) {
					mSelected.add(rowId);
				}
				mAdapter.notifyDataSetChanged();
			}
		});
		updateCount();
	}

	/** 全选，已全选时全不选 */
	void setSelect(Button button, int strRes) {
		if (mList.isEmpty()) {
			// With an empty list, a toast names the page and nothing changes.
			DataMethod.showShortToast(R.string.harass_list_empty, getString(strRes), this);
			return;
		}
		// Example: with 3 rows and 2 selected, selectAll is true and all 3 become selected; with 3
		// of 3 selected, the selection is cleared. The button then shows the opposite action.
		boolean selectAll = mSelected.size() < mList.size();
		mSelected.clear();
		if (selectAll) {
			for (ContentValues row : mList) {
				mSelected.add(row.getAsLong("id"));
			}
		}
		button.setText(selectAll ? R.string.harass_select_none : R.string.harass_select_all);
		mAdapter.notifyDataSetChanged();
	}

	/** 把选中的拦截记录放回系统的短信或通话记录 */
	void resumeDataInfo(final String table, int strRes) {
		confirm(strRes, R.string.harass_resume_message, null, new Runnable() {
			public void run() {
				// getSelected runs when OK is pressed, so it uses the selection as it is at that
				// moment.
				for (ContentValues row : getSelected()) {
					cursorManager.resume(table, row);
				}
				refreshList(table);
			}
		});
	}

	/** 删除选中的拦截记录，可同时把号码加入白名单（勾选 whiteRes） */
	void deleteDataInfo(final String table, int whiteRes, int titleRes) {
		final CheckBox whiteBox = new CheckBox(this);
		whiteBox.setText(whiteRes);
		whiteBox.setTextColor(getResources().getColor(R.color.widget_dialog_text));
		confirm(titleRes, R.string.harass_delete_message, whiteBox, new Runnable() {
			public void run() {
				for (ContentValues row : getSelected()) {
					String number = row.getAsString("phone_number");
					// The number goes to the white table only if the box is ticked, the row has a
					// number, and the table does not already hold it; the row is deleted in every
					// case.
					if (whiteBox.isChecked() && number != null
							&& !cursorManager.isExist(CommDefs.HARASS_WHITETABLE, number)) {
						cursorManager.insertList(CommDefs.HARASS_WHITETABLE, CommDefs.HARASSWHITE, null, number);
					}
					cursorManager.delete(table, row.getAsLong("id"));
				}
				refreshList(table);
			}
		});
	}

	/** 重新读取列表，清空选择 */
	void refreshList(String table) {
		mList.clear();
		mList.addAll(cursorManager.getList(table));
		mSelected.clear();
		// Resets the label to match the cleared selection.
		allSelectButton.setText(R.string.harass_select_all);
		mAdapter.notifyDataSetChanged();
		updateCount();
	}

	/**
	 * Returns rows in mList order, not in the order they were selected.
	 */
	List<ContentValues> getSelected() {
		List<ContentValues> selected = new ArrayList<ContentValues>();
		for (ContentValues row : mList) {
			if (mSelected.contains(row.getAsLong("id"))) {
				selected.add(row);
			}
		}
		return selected;
	}

	/** 有选中项时弹出确认框，确定后执行 action */
	void confirm(int titleRes, int messageRes, View content, final Runnable action) {
		// With nothing selected, a toast asks the user to select first and the action never runs.
		if (mSelected.isEmpty()) {
			DataMethod.showShortToast(R.string.harass_select_first, this);
			return;
		}
		new CustomDialog.Builder(dialogContext())
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setContentView(content)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						action.run();
					}
				}).create().show();
	}

	/** 标签页里的页面没有自己的窗口，对话框要挂在所在的 TabActivity 上 */
	Context dialogContext() {
		return getParent() != null ? getParent() : this;
	}

	private void updateCount() {
		// countDes needs a %d placeholder; with 5 rows it is filled with 5.
		mCountText.setText(String.format(countDes, mList.size()));
	}

	private class InfoAdapter extends SimpleBaseAdapter<ContentValues> {

		InfoAdapter(Context context, List<ContentValues> list) {
			super(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views have every field set again below, so values from an earlier row do
			// not carry over.
			View view = convertView != null ? convertView : mLI.inflate(R.layout.harass_list_item, null);
			ContentValues row = mList.get(position);
			((CheckBox) view.findViewById(R.id.harass_item_check)).setChecked(mSelected.contains(row.getAsLong("id")));
			TextView title = (TextView) view.findViewById(R.id.harass_item_title);
			title.setText(row.getAsString("phone_number"));
			Integer read = row.getAsInteger("read");
			// Rows whose read equals READ_NO get the unread color; a missing read value is shown
			// as read.
			title.setTextColor(getResources().getColor(read != null && read == CommDefs.READ_NO
					? R.color.harass_unread : R.color.harass_text));
			String date = row.getAsString("date");
			// A stored date is parsed as epoch milliseconds and shown as a short date and time.
			// Rows without a date, such as list entries, show their name instead.
			setText(view, R.id.harass_item_info, date != null
					? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(Long.parseLong(date)))
					: row.getAsString("name"));
			setText(view, R.id.harass_item_body, row.getAsString("body"));
			return view;
		}

		private void setText(View view, int id, String text) {
			TextView textView = (TextView) view.findViewById(id);
			textView.setText(text);
			// A null text hides the view and a non-null one shows it again, which recycled rows
			// rely on.
			textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
	}
}
