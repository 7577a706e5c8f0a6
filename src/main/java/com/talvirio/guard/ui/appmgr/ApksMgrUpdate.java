/*
 * Lists the app updates stored in the update database and lets the user start, pause, resume or
 * install each one, or start and pause all of them from one button. onCreate registers this
 * activity with the shared undownload observer and calls getData, which reads the rows, then has a
 * worker thread load icons, adjust states and count pending updates before posting a message that
 * handleMessage turns into the adapter and views. Download clicks go through updateDownload, which
 * writes the target state to the database and tells MultiDownloadService to start or stop. Between
 * onResume and onPause a DownloadCb receives service events, and refresh copies the database row
 * back into the list. The canDown flag, computed in getData, gates every download action.
 */
package com.talvirio.guard.ui.appmgr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.easygame.download.MultiDownloadService;
import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.guard.util.appmgr.update.MultiDownloadItemUpdate;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;
import com.talvirio.guard.util.appmgr.update.UpdateUndownbsever;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新管理
 * 
 */
public class ApksMgrUpdate extends Activity implements
		Handler.Callback, UpdateUndownbsever.UndownListener {
	/**
	 * Message kinds carried in arg1; with GET_UPDATE_FINISH the pending-update count travels in
	 * what.
	 */
	private static final int GET_UPDATE_FINISH = 1;
	private static final int GET_NO_UPDATE = 2;
	/**
	 * Returned by getPosition when no row has the requested package name.
	 */
	private static int DOWNLOAD_NO_ITEM = -1;
	private ListView listview;
	private AppUpdateAdapter adapter;

	private TextView countText;

	private ApkUpadteDB dbManger;
	private List<ApkUpdateEntity> updateData;

	Handler handler;
	ProgressDialog progressDialog;
	/**
	 * Rows in a pending-update state, counted by the worker thread in getData and decremented in
	 * onUndownListener before being shown by refreshCount.
	 */
	private int count;
	UpdateUndownbsever updateObsever;
	/**
	 * True only when both network and SD card were available at the last getData; when false, row
	 * download clicks do nothing and the update-all button gets no listener.
	 */
	boolean canDown;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appmgr_update);
		// The Handler is created on the main thread with this activity as its callback, so the
		// worker thread's messages reach handleMessage on the UI thread.
		handler = new Handler(this);
		dbManger = ApkUpadteDB.getInstance(this);
		updateData = new ArrayList<ApkUpdateEntity>();
		updateObsever = UpdateUndownbsever.getInstance(this);
		// From here on, onUndownListener is called back through the shared observer instance.
		updateObsever.setListener(this);
		getData();
	}

	/**
	 * Only reached from updatView, after the worker thread has finished, so the adapter set on the
	 * list is already built.
	 */
	private void initView() {
		listview = (ListView) findViewById(R.id.updatelist);
		listview.setAdapter(adapter);
		countText = (TextView) findViewById(R.id.count);
		countText.setVisibility(View.VISIBLE);
		HeaderView headerView = (HeaderView) findViewById(R.id.header);
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_BACK:
					finish();
					break;
				case HeaderView.HEADER_SETTING:
					startActivity(new Intent(ApksMgrUpdate.this,
							ApksMgrUpdateSetting.class));
					break;
				default:
					break;
				}
			}
		});
		final Button updateAll = (Button) findViewById(R.id.updateall);
		// Without network and SD card the update-all button gets no listener and does nothing when
		// pressed.
		if (canDown) {
			updateAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					allSeletect(updateAll);
				}
			});
		}
	}

	/**
	 * The dialog is shown before any work so handleMessage, which dismisses it for both message
	 * kinds, always has one to close.
	 */
	private void getData() {
		showProgressDialog(DataMethod.getString(this,
				R.string.appmgr_update_info_checking));
		boolean netAvailable = DataMethod.isNetAvailable(this);
		boolean sdAvailable = DataMethod.isSDAvailable(this);
		canDown = netAvailable && sdAvailable;
		MultiDownloadService.StartMultiDownloadService(this);
		// get data from db
		updateData = dbManger.getAllUpdate();
		// The database read above runs on the UI thread; this thread only loads icons, adjusts
		// states and counts, then posts its result.
		new Thread() {
			@Override
			public void run() {
				// A null or empty result posts GET_NO_UPDATE, so handleMessage only shows a toast
				// and no list is built.
				if (null == updateData || updateData.size() == 0) {
					Message msg = new Message();
					msg.setTarget(handler);
					msg.arg1 = GET_NO_UPDATE;
					handler.sendMessage(msg);
					return;
				}
				int size = updateData.size();
				// Every row goes through prepareRow before counting; rows it turns into
				// APK_UPDATE_CANTDOWN are still counted, since that state is in the counted set.
				for (int i = 0; i < size; i++) {
					prepareRow(updateData.get(i));
				}

				for (int i = 0; i < size; i++) {
					int state = updateData.get(i).state;
					// APK_NO_UPDATE and any state not listed here are left out; rows in
					// APK_UPDATE, APK_UPDATE_INSTALL and APK_NO_UPDATE give a count of 2.
					if (state == UpdateConstantUpdate.APK_UPDATE
							|| state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD
							|| state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE
							|| state == UpdateConstantUpdate.APK_UPDATE_ERROE
							|| state == UpdateConstantUpdate.APK_UPDATE_CANTDOWN
							|| state == UpdateConstantUpdate.APK_UPDATE_INSTALL) {
						count++;
					}
				}
				Message msg = new Message();
				msg.setTarget(handler);
				msg.arg1 = GET_UPDATE_FINISH;
				// The message kind goes in arg1 and the count in what, so handleMessage switches
				// on arg1.
				msg.what = count;
				handler.sendMessage(msg);
				return;
			}
		}.start();
	}

	/**
	 * Loads the row's icon; without network or SD card, a downloadable row becomes "can't
	 * download".
	 */
	private void prepareRow(ApkUpdateEntity info) {
		info.icon = UpdateConstantUpdate.getAppIcon(this, info.getPkgname());
		int state = info.state;
		// APK_UPDATE_INSTALL and APK_UPDATE_CANTDOWN are left as they are.
		if (!canDown
				&& (state == UpdateConstantUpdate.APK_UPDATE
						|| state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD
						|| state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE
						|| state == UpdateConstantUpdate.APK_UPDATE_ERROE)) {
			info.state = UpdateConstantUpdate.APK_UPDATE_CANTDOWN;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Dismisses the spinner for either message kind; returning false means the Handler's own
		// handleMessage is also run.
		progressDialog.dismiss();
		switch (msg.arg1) {
		case GET_UPDATE_FINISH:
			updatView();

			break;
		case GET_NO_UPDATE:
			DataMethod.showShortToast(R.string.appmgr_update_noapp, this);
			break;
		}
		return false;
	}

	private void updatView() {
		// The adapter receives updateData, but its getCount and getView read the activity field
		// directly, so a list assigned to the field later, as in onUndownListener, is drawn on the
		// next notify.
		adapter = new AppUpdateAdapter(this, updateData);
		initView();
		refreshCount(count);
	}

	/**
	 * 更新下载
	 * 
	 * @param info
	 * @param state
	 */
	private void updateDownload(ApkUpdateEntity info, int state, boolean isStop) {
		// Writes the target state to the database with 0 as the last argument, then stops or
		// starts the download for the package, passing reflag as false. The item's own state field
		// is not changed here; it follows the database when a DownloadCb event calls refresh for
		// that package.
		String url = info.getDownload();
		String appname = info.getName();
		String appsize = info.getSize();
		String pkname = info.getPkgname();
		boolean reflag = false;
		dbManger.updateState(pkname, appname, state, 0);
		if (isStop) {
			MultiDownloadService.stopDownloadUpdate(pkname);
		} else {
			MultiDownloadService.startDownloadUpdate(url, appname, appsize,
					pkname, reflag);
		}
		adapter.notifyDataSetChanged();
	}

	private void refresh(String pkgname) {
		// Rows are matched by package name; events for a package not in the list are ignored.
		int postion = getPosition(pkgname);
		if (postion != DOWNLOAD_NO_ITEM) {
			ApkUpdateEntity info = updateData.get(postion);
			ApkUpdateEntity downloadInfo = dbManger.getEntity(pkgname);
			// Only state, position and progress are copied from the database entity; name, icon
			// and version fields of the shown row stay as they were.
			info.state = downloadInfo.state;
			info.position = downloadInfo.position;
			info.progress = downloadInfo.progress;
			updateData.set(postion, info);
			// Service callbacks can come before handleMessage has created the adapter, hence the
			// null check.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void refreshCount(int count) {
		StringBuilder sb = new StringBuilder();
		sb.append(DataMethod.getString(this, R.string.appmgr_update_count,
				count));
		countText.setText(sb.toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new callback is registered on each resume and cleared in onPause, so service events
		// arriving while paused never touch the list.
		MultiDownloadService.setDownloadUpdate(new DownloadCb());
	}

	@Override
	public void onPause() {
		super.onPause();
		MultiDownloadService.setDownloadUpdate(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every event except AllPause re-reads the row from the database through refresh;
	 * DownloadError also shows a toast using the application context.
	 */
	class DownloadCb implements MultiDownloadItemUpdate.DownloadItemCb {

		@Override
		public void DownloadError(String pkgname, String appname) {
			refresh(pkgname);
			DataMethod.showShortToast(R.string.appmgr_update_error,
					getApplication());
		}

		@Override
		public void DownloadFinish(String pkgname, String appname) {
			refresh(pkgname);
		}

		@Override
		public void DownloadStart(String pkgname, String appname) {
			refresh(pkgname);
		}

		@Override
		public void DownloadUpdate(String pkgname, String appname, int pro) {
			refresh(pkgname);
		}

		@Override
		public void DownloadPause(String pkgname, String appname, long position) {
			refresh(pkgname);
		}

		@Override
		public void AllPause() {
		}

	}

	/**
	 * Linear scan that compares the argument with each row's package name trimmed of whitespace,
	 * skipping rows whose name is null; the first match wins, so duplicates resolve to the lowest
	 * index.
	 */
	private int getPosition(String pkgname) {
		int size = updateData.size();
		for (int i = 0; i < size; i++) {
			ApkUpdateEntity info = updateData.get(i);
			String entryPkgname = info.getPkgname();
			if (null == entryPkgname) {
				continue;
			}
			if (pkgname.equals(entryPkgname.trim())) {
				return i;
			}
		}
		return DOWNLOAD_NO_ITEM;
	}

	private class AppUpdateAdapter extends SimpleBaseAdapter<ApkUpdateEntity> {

		public AppUpdateAdapter(Context context, List<ApkUpdateEntity> list) {
			super(context, list);
		}

		@Override
		public int getCount() {
			// Reads the activity field, not the list given to the superclass.
			return updateData == null ? 0 : updateData.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row layouts are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse them.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mLI.inflate(R.layout.appmgr_update_item, null);
				holder.iconImg = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.nameTxt = (TextView) convertView.findViewById(R.id.name);
				holder.desTxt = (TextView) convertView.findViewById(R.id.des);
				holder.stateImg = (ImageView) convertView.findViewById(R.id.update_img);
				holder.stateDesTxt = (TextView) convertView
						.findViewById(R.id.state_des);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ApkUpdateEntity item = updateData.get(position);
			ImageView stateImg = holder.stateImg;
			TextView desText = holder.desTxt;
			TextView stateDesText = holder.stateDesTxt;
			// Each update state picks a state icon and label and whether a progress layer is drawn
			// (only downloading and paused). APK_NO_UPDATE only sets the old version and size as
			// the description.
			switch (item.state) {
			case UpdateConstantUpdate.APK_NO_UPDATE:
				desText.setText(item.oldVerName + "  " + item.oldsize, null);
				break;
			case UpdateConstantUpdate.APK_UPDATE:
				showView(stateImg, desText, R.drawable.apk_update, item, false,
						stateDesText, R.string.appmgr_state_update);
				break;
			case UpdateConstantUpdate.APK_UPDATE_DOWNLOAD:
				showView(stateImg, desText, R.drawable.apk_pause, item, true,
						stateDesText, R.string.appmgr_state_pause);
				break;
			case UpdateConstantUpdate.APK_UPDATE_INSTALL:
				showView(stateImg, desText, R.drawable.apk_install, item,
						false, stateDesText, R.string.appmgr_state_install);
				break;
			case UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE:
				showView(stateImg, desText, R.drawable.apk_download, item,
						true, stateDesText, R.string.appmgr_state_continue);
				break;
			case UpdateConstantUpdate.APK_UPDATE_ERROE:
				showView(stateImg, desText, R.drawable.apk_update, item, false,
						stateDesText, R.string.appmgr_state_again);
				break;
			case UpdateConstantUpdate.APK_UPDATE_CANTDOWN:
				showView(stateImg, desText, R.drawable.apk_update_cant, item,
						false, stateDesText, R.string.appmgr_state_cant);
				break;
			}
			// A new listener is set on every bind and reads item.state when clicked: update or
			// error starts a download, downloading pauses it, paused resumes it, install runs the
			// installer. Download changes also need canDown; APK_UPDATE_CANTDOWN does nothing.
			stateImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					switch (item.state) {
					case UpdateConstantUpdate.APK_UPDATE:
					case UpdateConstantUpdate.APK_UPDATE_ERROE:
						if (canDown) {
							updateDownload(item, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD, false);
						}
						break;
					case UpdateConstantUpdate.APK_UPDATE_DOWNLOAD:
						if (canDown) {
							updateDownload(item, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE, true);
						}
						break;
					case UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE:
						if (canDown) {
							updateDownload(item, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD, false);
						}
						break;
					case UpdateConstantUpdate.APK_UPDATE_INSTALL:
						intallApk(item.getPkgname(), item.getName(),
								item.getVersionname());
						break;
					}
				}
			});
			// The icon was loaded by prepareRow on the worker thread.
			holder.iconImg.setImageDrawable(item.icon);
			holder.nameTxt.setText(item.getName());
			return convertView;
		}

		class ViewHolder {
			LayerDrawable layerDrawable;
			ImageView iconImg;
			TextView nameTxt;
			TextView desTxt;
			TextView stateDesTxt;
			ImageView stateImg;
		}

	}

	/**
	 * The button's text serves as the toggle state: the trimmed label is compared with the
	 * update-all string, then with the pause-all string, and the label is swapped after acting.
	 * Any other label does nothing; an empty or null list only shows a toast.
	 */
	public void allSeletect(Button button) {
		if (updateData == null || updateData.size() == 0) {
			DataMethod.showShortToast(R.string.appmgr_update_noapp, this);
			return;
		}
		String funciton = button.getText().toString().trim();
		if (funciton
				.equals(DataMethod.getString(this, R.string.appmgr_update_all))) {
			updateAll();
			button.setText(DataMethod.getString(this, R.string.appmgr_pause_all));
		} else if ((funciton.equals(DataMethod.getString(this,
				R.string.appmgr_pause_all)))) {
			pauseAll();
			button.setText(DataMethod.getString(this,
					R.string.appmgr_update_all));
		}
	}

	/**
	 * Starts rows that are updatable, paused or failed; rows already downloading, installable or
	 * unable to download are skipped.
	 */
	private void updateAll() {
		int size = updateData.size();
		for (int i = 0; i < size; i++) {
			ApkUpdateEntity info = updateData.get(i);
			if (info.state == UpdateConstantUpdate.APK_UPDATE
					|| info.state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE
					|| info.state == UpdateConstantUpdate.APK_UPDATE_ERROE) {
				updateDownload(info, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD, false);
			}
		}
	}

	/**
	 * Only rows currently downloading are stopped and marked paused.
	 */
	private void pauseAll() {
		int size = updateData.size();
		for (int i = 0; i < size; i++) {
			ApkUpdateEntity info = updateData.get(i);
			if (info.state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD) {
				updateDownload(info, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE, true);
			}
		}
	}

	private void intallApk(String pkgname, String name, String vername) {
		// When the installer reports failure, the row is reset to APK_UPDATE in the database and
		// reloaded, so it can be downloaded again, and a toast is shown.
		if (!UpdateConstantUpdate.intallApk(pkgname, name, vername, this)) {
			dbManger.updateState(pkgname, name, UpdateConstantUpdate.APK_UPDATE, 0);
			refresh(pkgname);
			DataMethod.showShortToast(R.string.appmgr_update_error_delete, this);
		}
	}

	public void showProgressDialog(String strMsg) {
		// Each call creates a new dialog and replaces the field; being cancelable, the user can
		// close it before the data arrives.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(strMsg);
		progressDialog.setCancelable(true);
		progressDialog.show();

	}

	/**
	 * Confirmation dialog whose positive button runs updateAll; the negative button only closes
	 * it.
	 */
	private void showUpdateDialog() {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder
				.setTitle(R.string.appmgr_update_info_check)
				.setMessage(R.string.appmgr_update_info_checking)
				.setNegativeButton(
						DataMethod.getString(this, R.string.cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}

						}).setPositiveButton(
						DataMethod.getString(this, R.string.ok),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								updateAll();
							}
						});
		Dialog dialog = customBuilder.create();
		dialog.show();

	}

	private void showView(ImageView stateImg, TextView desText, int resID,
			ApkUpdateEntity item, boolean isShow, TextView stateDesText,
			int resString) {
		// The background is three layers: the button base, a progress ring in the middle and the
		// state icon on top; the same icon is also set as the foreground image.
		Drawable[] layers = new Drawable[3];
		layers[0] = getResources().getDrawable(
				R.drawable.update_button);
		layers[2] = getResources().getDrawable(resID);
		stateImg.setImageDrawable(getResources().getDrawable(resID));
		stateDesText.setText(DataMethod.getString(this, resString));
		// System and app updates get the version description, the system one with a prefix; any
		// other type leaves the description text untouched.
		if (item.type == UpdateConstantUpdate.APK_TYPE_SYS) {
			desText.setText(new StringBuilder()
					.append(DataMethod.getString(this,
							R.string.appmgr_update_sys))
					.append(" ")
					.append(DataMethod.getString(this,
							R.string.appmgr_update_version)).append(":")
					.append(item.oldVerName).append(item.oldsize).append("-->")
					.append(item.getVersionname()).append("  ").append("需")
					.append(item.getSize()).toString());
		} else if (item.type == UpdateConstantUpdate.APK_TYPE_APP) {
			desText.setText(new StringBuilder()
					.append(DataMethod.getString(this,
							R.string.appmgr_update_version)).append(":")
					.append(item.oldVerName).append(item.oldsize).append("-->")
					.append(item.getVersionname()).append("  ").append("需")
					.append(item.getSize()).toString());
		}
		if (isShow) {
			int pro = item.progress;
			// Progress is mapped in bands of ten: 1 to 9 gives p1, 10 to 19 gives p2, up to 90 to
			// 100 giving p10; 0, negatives and values above 100 give p0. For example 45 falls in
			// 40 to 49 and shows p5.
			if (pro > 0 && pro < 10) {
				layers[1] = getResources().getDrawable(
						R.drawable.p1);
			} else if (pro >= 10 && pro < 20) {
				layers[1] = getResources().getDrawable(
						R.drawable.p2);
			} else if (pro >= 20 && pro < 30) {
				layers[1] = getResources().getDrawable(
						R.drawable.p3);
			} else if (pro >= 30 && pro < 40) {
				layers[1] = getResources().getDrawable(
						R.drawable.p4);
			} else if (pro >= 40 && pro < 50) {
				layers[1] = getResources().getDrawable(
						R.drawable.p5);
			} else if (pro >= 50 && pro < 60) {
				layers[1] = getResources().getDrawable(
						R.drawable.p6);
			} else if (pro >= 60 && pro < 70) {
				layers[1] = getResources().getDrawable(
						R.drawable.p7);
			} else if (pro >= 70 && pro < 80) {
				layers[1] = getResources().getDrawable(
						R.drawable.p8);
			} else if (pro >= 80 && pro < 90) {
				layers[1] = getResources().getDrawable(
						R.drawable.p9);
			} else if (pro >= 90 && pro <= 100) {
				layers[1] = getResources().getDrawable(
						R.drawable.p10);
			} else {
				layers[1] = getResources().getDrawable(
						R.drawable.p0);
			}
			LayerDrawable layerDrawable = new LayerDrawable(layers);
			stateImg.setBackgroundDrawable(layerDrawable);
		} else {
			// Rows without a progress display always get the empty ring p0.
			layers[1] = getResources().getDrawable(
					R.drawable.p0);
		}
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		stateImg.setBackgroundDrawable(layerDrawable);
	}

	/**
	 * Reloads every row from the database, runs prepareRow on each and lowers the shared count by
	 * one whatever type is passed, then redraws the list.
	 */
	@Override
	public void onUndownListener(int type) {
		/**
		 * 未下载升级,检查最新数据库信息
		 */
		updateData = dbManger.getAllUpdate();
		// The reloaded rows get their icons and the can't-download state as getData gives them.
		for (int i = 0; updateData != null && i < updateData.size(); i++) {
			prepareRow(updateData.get(i));
		}
		// Decrements the field before showing it, so the count stays lowered for later calls.
		refreshCount(--count);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
