/*
 * Runs one hidden-file screen whose type, title and suffixes come from a subclass constructor.
 * onCreate builds the list and opens PrivacyDB. refresh then reloads the rows of mType into two
 * parallel lists: the database rows go in mHidden and their source paths in mItems, which the
 * adapter shows. Tapping a row restores it through PrivacyDB. The add button walks external
 * storage for matching files, lets the user tick several and hides each ticked one. Both paths end
 * in refresh, and the database stays open until onDestroy closes it.
 */
package com.talvirio.guard.ui.privacyprotection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.privacyprotection.PrivacyDB;

/**
 * 文件保险箱的共同界面：the list shows the hidden files of one type; a tap restores one, the header's add
 * button lists the files of that type on the SD card to hide.
 */
public abstract class PrivacyMediaBase extends Activity implements AdapterView.OnItemClickListener,
		HeaderView.OnHeaderClickListener {
	/**
	 * Type key passed to every PrivacyDB query, hide and restore call, so one screen only sees and
	 * changes rows of its own type.
	 */
	private final int mType;
	private final int mTitleRes;
	/**
	 * Suffixes without the dot, matched against lowercased file names in scan.
	 */
	private final String[] mSuffixes;

	private PrivacyDB mDB;
	/**
	 * mHidden and mItems run in parallel: index i of the on-screen list is mHidden.get(i), which
	 * onItemClick relies on.
	 */
	private List<ContentValues> mHidden = new ArrayList<ContentValues>();
	private List<String> mItems = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	protected PrivacyMediaBase(int type, int titleRes, String... suffixes) {
		mType = type;
		mTitleRes = titleRes;
		mSuffixes = suffixes;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_media);
		HeaderView header = (HeaderView) findViewById(R.id.privacy_media_header);
		header.setHeaderTitle(getString(mTitleRes));
		header.setOnHeaderClickListener(this);
		ListView listView = (ListView) findViewById(R.id.privacy_media_list);
		listView.setEmptyView(findViewById(R.id.privacy_media_empty));
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mItems);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		// Both mDB and mAdapter must exist before refresh runs, as it queries the one and notifies
		// the other.
		mDB = new PrivacyDB(this);
		refresh();
	}

	@Override
	protected void onDestroy() {
		mDB.close();
		super.onDestroy();
	}

	/**
	 * Rebuilds both lists from scratch rather than patching them, so after a hide or restore the
	 * screen matches what PrivacyDB returns for mType.
	 */
	private void refresh() {
		mHidden.clear();
		mHidden.addAll(mDB.query(mType));
		mItems.clear();
		for (ContentValues value : mHidden) {
			mItems.add(value.getAsString("srcpath"));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnHeaderClick(View view, int option) {
		// Back closes the screen; add opens the chooser only when DataMethod.isSDAvailable passes;
		// any other option is ignored.
		if (option == HeaderView.HEADER_BACK) {
			finish();
		} else if (option == HeaderView.HEADER_ADD && DataMethod.isSDAvailable(this)) {
			showHideDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// value is final so the dialog callback restores the row that was tapped, even though
		// refresh later replaces the contents of mHidden.
		final ContentValues value = mHidden.get(position);
		new CustomDialog.Builder(this).setTitle(R.string.privacy_restore)
				.setMessage(getString(R.string.privacy_restore_des, value.getAsString("srcpath")))
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A failed restore only shows a toast; the list is reloaded either way, so
						// it shows whatever state PrivacyDB ended in.
						if (!mDB.restore(mType, value)) {
							DataMethod.showShortToast(R.string.privacy_file_fail, PrivacyMediaBase.this);
						}
						refresh();
					}
				}).create().show();
	}

	/** 列出SD卡上这一类的文件，选中的移入隐藏文件夹 */
	private void showHideDialog() {
		// files and the path strings are built in the same order, so a checked position in the
		// dialog list indexes files directly.
		final List<File> files = new ArrayList<File>();
		scan(Environment.getExternalStorageDirectory(), files);
		if (files.isEmpty()) {
			DataMethod.showShortToast(R.string.privacy_file_none, this);
			return;
		}
		List<String> paths = new ArrayList<String>();
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		final ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.privacy_check_item, paths));
		new CustomDialog.Builder(this).setTitle(mTitleRes).setContentView(listView)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.privacy_hide, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Positions never ticked read false from the SparseBooleanArray. Each
						// ticked file is hidden on its own, so one failure shows a toast and the
						// loop goes on with the rest.
						SparseBooleanArray checked = listView.getCheckedItemPositions();
						for (int i = 0; i < files.size(); i++) {
							if (checked.get(i) && !mDB.hide(mType, files.get(i))) {
								DataMethod.showShortToast(R.string.privacy_file_fail, PrivacyMediaBase.this);
							}
						}
						refresh();
					}
				}).create().show();
	}

	/** 递归查找，跳过隐藏文件夹 */
	private void scan(File dir, List<File> files) {
		// listFiles returns null for a directory that cannot be read, which ends that branch
		// instead of failing the whole scan.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Lowercasing makes the suffix test case-insensitive: Song.MP3 becomes song.mp3 and
			// matches mp3.
			String name = child.getName().toLowerCase();
			// Names starting with a dot are skipped for files as well as folders, and nothing
			// inside a skipped folder is visited.
			if (name.startsWith(".")) {
				continue;
			}
			if (child.isDirectory()) {
				scan(child, files);
			} else {
				for (String suffix : mSuffixes) {
					// The dot is prepended so a file named just mp3 does not match; break stops a
					// file being added twice when several suffixes fit.
					if (name.endsWith("." + suffix)) {
						files.add(child);
						break;
					}
				}
			}
		}
	}
}
