/*
 * Shows every download record grouped by state, rebuilding the list from the download store on
 * each download callback while the screen is in front. Row buttons pause, resume or install
 * according to the record's state. Delete stops the transfer, drops its record and removes its
 * file before reloading.
 */
package com.cyvitec.easygame.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvitec.easygame.download.MultiDownLoadDBHelper.Info;
import com.cyvitec.easygame.download.MultiDownloadItem;
import com.cyvitec.easygame.download.MultiDownloadService;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.widget.HeaderView;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理：按状态列出（下载中、暂停、完成），可暂停、继续、安装、删除。
 */
public class DownloadManagerActivity extends Activity implements MultiDownloadItem.DownloadItemCb {
	/**
	 * Display order of the states: downloading (2) first, then started (1), paused or failed (3),
	 * paused (5), later (6), and finished (4) last.
	 */
	private static final int[] STATES = { 2, 1, 3, 5, 6, 4 };
	private List<Info> mInfos = new ArrayList<Info>();
	private DownloadAdapter mAdapter;
	private TextView mEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_download_manager);
		((HeaderView) findViewById(R.id.download_header)).setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View view, int option) {
				finish();
			}
		});
		mEmpty = (TextView) findViewById(R.id.download_empty);
		mAdapter = new DownloadAdapter();
		((ListView) findViewById(R.id.download_list)).setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This screen is the download callback only while visible; onPause clears it, so callbacks
		// stop reaching a hidden screen.
		MultiDownloadService.setDownload(this);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MultiDownloadService.setDownload(null);
	}

	/**
	 * Reloads from the store rather than patching rows, so each progress callback costs one query
	 * per state.
	 */
	private void refresh() {
		mInfos.clear();
		for (int state : STATES) {
			List<Info> list = MultiDownloadService.getDownloadInfoByState(state);
			// A state with no records may come back as null and is skipped.
			if (list != null) {
				mInfos.addAll(list);
			}
		}
		mAdapter.notifyDataSetChanged();
		mEmpty.setVisibility(mInfos.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Every callback just reloads; the name, progress and position arguments are not used.
	 */
	public void DownloadStart(String name) {
		refresh();
	}

	public void DownloadUpdate(String name, int progress, long position) {
		refresh();
	}

	public void DownloadFinish(String name) {
		refresh();
	}

	public void DownloadError(String name) {
		refresh();
	}

	public void DownloadPause(String name, long position) {
		refresh();
	}

	public void AllPause() {
		refresh();
	}

	private class DownloadAdapter extends SimpleBaseAdapter<Info> {
		DownloadAdapter() {
			super(DownloadManagerActivity.this, mInfos);
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mLI.inflate(R.layout.easygame_download_item, parent, false);
			}
			final Info info = mList.get(position);
			((TextView) view.findViewById(R.id.download_name)).setText(info.appname);
			((TextView) view.findViewById(R.id.download_state))
					.setText(getResources().getStringArray(R.array.easygame_download_states)[info.state]);
			((ProgressBar) view.findViewById(R.id.download_progress)).setProgress(info.progress);
			Button action = (Button) view.findViewById(R.id.download_action);
			// The state number indexes the string array directly, so the array needs an entry for
			// every state up to 6. Finished (4) installs, states 1 and 2 pause, and any other
			// state resumes from the stored record.
			action.setText(info.state == 4 ? R.string.easygame_install
					: info.state <= 2 ? R.string.easygame_pause : R.string.easygame_resume);
			action.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (info.state == 4) {
						MyApplication.startInstall(info.name, DownloadManagerActivity.this);
					} else if (info.state <= 2) {
						MultiDownloadService.stopDownload(info.name);
					} else {
						// Resume rebuilds the request from the stored record: id, file name, url,
						// app name, icon, size and package.
						MultiDownloadService.startDownload(info.id, info.name, info.url, info.appname, info.appicon,
								info.appsize, info.pkname, false);
					}
				}
			});
			view.findViewById(R.id.download_delete).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Order: stop the transfer, drop its record, delete the apk, then reload so
					// the row disappears.
					MultiDownloadService.stopDownload(info.name);
					MultiDownloadService.removeRecordByName(info.name);
					MyApplication.deleteApk(info.name);
					refresh();
				}
			});
			return view;
		}
	}
}
