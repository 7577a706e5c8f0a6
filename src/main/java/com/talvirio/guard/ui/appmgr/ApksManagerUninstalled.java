/*
 * Lists APK files found under two fixed storage roots whose package is not installed on the
 * device, and lets the user tick rows, tick all, install the ticked files through the system
 * installer, or delete them after confirmation. A background thread runs scanApks, which calls
 * NativeManager.scanApks with this activity for each root; onScanResult builds an ApkInfo per path
 * and posts it to mHandler only when the package is unknown. mHandler runs on the main thread and
 * owns all changes from scans to mApksList, which the adapter renders. A PACKAGE_ADDED broadcast
 * starts a rescan, so a package installed from here drops out of the list.
 */
package com.talvirio.guard.ui.appmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.Log;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApksManagerUninstalled extends Activity implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * The two roots are scanned one after the other inside scanApks, this one first, and are
     * passed to NativeManager.scanApks unchanged.
     */
    private static final String SDCARD = "/mnt/sdcard";
    private static final String SDCARD_EXT = "/mnt/sdcard-ext";

    /**
     * 数据更新
     */
    private static final int UPDATE_LISTVIEW = 1;
    private static final int APK_INSTALL = 2;
    /**
     * Sent by each scan before its results, so the list is emptied on the main thread.
     */
    private static final int CLEAR_LISTVIEW = 3;

    private ListView mListView;

    /**
     * Changed only by mHandler, selectAll and the delete dialog, all on the main thread;
     * ApksListAdapter reads it directly by position, so it must not be replaced by another list
     * object.
     */
    private List<ApkInfo> mApksList = new ArrayList<ApkInfo>();

    /**
     * Holds the thread of the latest scan; a new one starts only when this is null or has
     * finished, so broadcasts during a scan are ignored rather than queued.
     */
    private Thread mScanApksThread;
    /**
     * Flips on every "all" click and ignores single-row taps: with it false and 1 of 4 rows ticked
     * by hand, one click ticks all 4 and the next clears all 4.
     */
    private boolean isSelectAll = false;

    private final Object mLock = new Object();

    /**
     * Built during activity construction on the main thread, so it binds to the main looper and
     * every case runs there; the scan thread and apksInstall only post to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LISTVIEW:
                    // 更新ListView
                    ApkInfo info = (ApkInfo) msg.obj;
                    // Rows are appended, so they show in the order their messages were posted.
                    mApksList.add(info);
                    ((ApksListAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    break;
                case CLEAR_LISTVIEW:
                    // A rescan starts: earlier results queued before this message are dropped too.
                    mApksList.clear();
                    ((ApksListAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    break;
                case APK_INSTALL:
                    // 安装APK
                    Uri packageURI = Uri.parse("file://" + msg.obj.toString());
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(packageURI,
                            "application/vnd.android.package-archive");
                    startActivity(installIntent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * After an install started from this screen completes, this rescan drops the now-installed
     * package from the list.
     */
    private BroadcastReceiver mAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mScanApksThread == null || !mScanApksThread.isAlive()) {
                mScanApksThread = new Thread(scanApks);
                mScanApksThread.start();
            }
        }
    };

    /**
     * Empties and refills the list under mLock, so two scans never overlap. The clear and the
     * appends both go through mHandler, in that order.
     */
    private Runnable scanApks = new Runnable() {
        public void run() {

            synchronized (mLock) {
                mHandler.sendEmptyMessage(CLEAR_LISTVIEW);
                // 扫描APK文件
                NativeManager.scanApks(SDCARD, ApksManagerUninstalled.this);
                // 扫描外置卡中APK文件
                NativeManager.scanApks(SDCARD_EXT, ApksManagerUninstalled.this);
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appmgr_apks_uninstalled);

        // The scan starts before initViews sets the adapter; handler messages run on the main
        // thread only after onCreate returns, when mListView is set.
        if (mScanApksThread == null || !mScanApksThread.isAlive()) {
            mScanApksThread = new Thread(scanApks);
            mScanApksThread.start();
        }

        initViews();

        // 监听应用程序的安装
        IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");// 安装
        // PACKAGE_ADDED broadcasts carry a package: data URI, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        registerReceiver(mAppReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mAppReceiver);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        mListView = (ListView) findViewById(R.id.appmgr_apks_list);
        // getView reads mApksList itself, so notifyDataSetChanged or invalidateViews is enough to
        // show changes to it.
        mListView.setAdapter(new ApksListAdapter(this, mApksList));
        mListView.setOnItemClickListener(this);

        Button installBtn = (Button) findViewById(R.id.appmgr_apks_install);
        installBtn.setOnClickListener(this);

        Button allBtn = (Button) findViewById(R.id.appmgr_apks_all);
        allBtn.setOnClickListener(this);

        Button deleteBtn = (Button) findViewById(R.id.appmgr_apks_delete);
        deleteBtn.setOnClickListener(this);

    }

    /**
     * Receives one APK path and builds its ApkInfo; the row is posted only from the
     * NameNotFoundException branch, and the handler, not this method, adds it to the list.
     */
    private void onScanResult(String path) {
        Log.d("apkscan", path);
        ApkInfo info = null;

        // One catch covers every failure in build, such as an unparsable file or a missing icon or
        // label resource; that path gets no row.
        try {
            info = ApkInfo.build(this, path);
        } catch (Exception e) {
            return;
        }

        try {
            // A successful lookup means the package is installed, so nothing is posted for it.
            getPackageManager().getPackageInfo(info.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // 只显示未安装的应用
            Message message = mHandler.obtainMessage();
            message.what = UPDATE_LISTVIEW;
            message.obj = info;

            mHandler.sendMessage(message);

            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int location,
            long id) {
        // Flips the tick on the data and sets only the tapped row's checkbox, avoiding a full list
        // redraw.
        ApkInfo info = (ApkInfo) parent.getAdapter()
                .getItem(location);
        info.setIsTicked(!info.getIsTicked());

        CheckBoxView checkBoxView = (CheckBoxView) view
                .findViewById(R.id.appmgr_apks_item_check);
        checkBoxView.setChecked(info.getIsTicked());
    }

    /**
     * 全选
     */
    private void selectAll() {
        isSelectAll = !isSelectAll;

        for (int i = 0; i < mApksList.size(); i++) {
            ApkInfo info = mApksList.get(i);
            info.setIsTicked(isSelectAll);
        }

        // Forces every visible row through getView again, which reads each ApkInfo's tick.
        mListView.invalidateViews();
    }

    /**
     * 批量安装
     */
    private void apksInstall() {
        // Posts one APK_INSTALL message per ticked row, so 3 ticked rows start 3 installer intents
        // in list order; ticks stay set afterwards.
        int installCount = 0;

        for (ApkInfo info : mApksList) {
            if (info.getIsTicked()) {
                // 安装APK
                Message msg = mHandler.obtainMessage(APK_INSTALL);
                msg.obj = info.getPath();
                mHandler.sendMessage(msg);

                installCount++;
            }
        }

        if (installCount == 0) {
            CustomToast toast = new CustomToast(this);
            // Feedback is shown only when nothing is ticked; a non-zero count shows nothing here.
            toast.makeCustomText(this,
                    getString(R.string.appmgr_no_target_to_install),
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Counts ticked rows first; zero shows a toast, otherwise the count fills the dialog text,
     * e.g. 2 ticked rows give the delete message formatted with 2, and deletion happens only on
     * OK.
     */
    private void apksDelete() {
        int deleteCount = 0;

        for (ApkInfo info : mApksList) {
            if (info.getIsTicked()) {
                deleteCount++;
            }
        }

        if (deleteCount == 0) {
            DataMethod.showShortToast(this,
                    R.string.appmgr_no_target_to_delete);
        } else {
            String deleteMessage = String.format(
                    getString(R.string.appmgr_apks_delete_message),
                    Integer.valueOf(deleteCount));

            CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

            customBuilder
                    .setTitle(R.string.appmgr_apks_delete_warn)
                    .setMessage(deleteMessage)
                    .setNegativeButton(DataMethod.getString(this, R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            })
                    .setPositiveButton(DataMethod.getString(this, R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Iterating a copy lets rows be removed from mApksList inside
                                    // the loop without a ConcurrentModificationException.
                                    ArrayList<ApkInfo> listTemp = new ArrayList<ApkInfo>();
                                    listTemp.addAll(mApksList);

                                    for (ApkInfo info : listTemp) {
                                        if (info.getIsTicked()) {
                                            File file = new File(info.getPath());
                                            // The row is removed whatever delete returns.
                                            file.delete();
                                            mApksList.remove(info);
                                            mListView.invalidateViews();
                                        }
                                    }

                                    listTemp.clear();
                                }
                            });

            Dialog dialog = customBuilder.create();
            dialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.appmgr_apks_delete:
                // 批量删除
                apksDelete();
                break;
            case R.id.appmgr_apks_all:
                // 全选
                selectAll();
                break;
            case R.id.appmgr_apks_install:
                // 批量安装
                apksInstall();
                break;
            default:
                break;
        }
    }

    /**
     * Display data for one APK file plus the user's tick; every field except the tick is set once
     * in build.
     */
    private static class ApkInfo {
        private Drawable mIcon;
        private String mName;
        private String mVersion;
        private String mSize;
        private String mPath;
        private boolean mIsTicked = false;
        private String mPackageName;

        /**
         * Parses the APK through AppManagerUtil, then resolves its icon and label from the file's
         * own resources; any exception here reaches onScanResult, which skips the path.
         */
        public static ApkInfo build(Context context, String path) {
            ApkInfo apkInfo = new ApkInfo();

            // APK文件
            PackageParser.Package pkg = AppManagerUtil.getPackageInfo(path);

            // 图标
            Resources pRes = context.getResources();
            // A separate AssetManager pointed at the APK resolves its resource IDs without
            // installing it; the host's display metrics and configuration pick the variants for
            // this screen and locale.
            AssetManager assmgr = new AssetManager();
            assmgr.addAssetPath(path);
            Resources res = new Resources(assmgr, pRes.getDisplayMetrics(),
                    pRes.getConfiguration());
            apkInfo.mIcon = res.getDrawable(pkg.applicationInfo.icon);

            // 名称
            apkInfo.mName = res.getText(pkg.applicationInfo.labelRes)
                    .toString();

            // 版本
            apkInfo.mVersion = pkg.mVersionName;

            // 大小
            File sourceFile = new File(path);
            // Formats the file's byte length into a short human-readable size string for the row.
            apkInfo.mSize = Formatter.formatFileSize(context,
                    sourceFile.length());

            // 文件路径
            apkInfo.mPath = path;

            // 包名
            apkInfo.mPackageName = pkg.packageName;

            return apkInfo;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public String getName() {
            return mName;
        }

        public String getVersion() {
            return mVersion;
        }

        public String getSize() {
            return mSize;
        }

        public String getPath() {
            return mPath;
        }

        public boolean getIsTicked() {
            return mIsTicked;
        }

        public ApkInfo setIsTicked(boolean isTicked) {
            mIsTicked = isTicked;
            return this;
        }

        public String getPackageName() {
            return mPackageName;
        }
    }

    /**
     * Inflates a new row for every position without reusing convertView, so each call rebuilds
     * icon, texts and checkbox from the current ApkInfo.
     */
    private class ApksListAdapter extends SimpleBaseAdapter<ApkInfo> {

        public ApksListAdapter(Context context, List<ApkInfo> list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the outer mApksList rather than the constructor's list; initViews passes that
            // same list.
            ApkInfo item = mApksList.get(position);
            LinearLayout layout = (LinearLayout) mLI.inflate(
                    R.layout.appmgr_apks_item, null);

            // 图标
            ImageView iconView = (ImageView) layout
                    .findViewById(R.id.appmgr_apks_item_icon);
            iconView.setImageDrawable(item.getIcon());

            // 名称
            TextView titleView = (TextView) layout
                    .findViewById(R.id.appmgr_apks_item_name);
            titleView.setText(item.getName());

            // 版本
            TextView detailView = (TextView) layout
                    .findViewById(R.id.appmgr_apks_item_version);
            detailView.setText(item.getVersion());

            // 大小
            TextView sizeView = (TextView) layout
                    .findViewById(R.id.appmgr_apks_item_size);
            sizeView.setText(String.valueOf(item.getSize()));

            // 复选框
            CheckBoxView checkBoxView = (CheckBoxView) layout
                    .findViewById(R.id.appmgr_apks_item_check);
            checkBoxView.setChecked(item.getIsTicked());

            return layout;
        }
    }
}
