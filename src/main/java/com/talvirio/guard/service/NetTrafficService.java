/*
 * Counts mobile-data and per-app traffic in a long-running Android service, keeps the totals in
 * content providers, and runs iptables scripts that block chosen apps on mobile interfaces.
 * Data-activity callbacks from the telephony listener drive updateData, which has each counter
 * object store its baseline total plus the bytes seen since it was built, then checks the daily
 * and monthly limits. A time-tick receiver passes date changes to a handler, which rebuilds the
 * mobile counter for the new day. Clients reach the queries and firewall calls through the bound
 * AIDL stub.
 */
package com.talvirio.guard.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.nettraffic.NetTrafficWarn;
import com.talvirio.guard.ui.view.NotificationSystem;
import com.talvirio.guard.util.CalendarUtil;
import com.talvirio.guard.util.FileUtil;
import com.talvirio.guard.util.ScriptRunner;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.appmgr.AppManagerUtil;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NetTrafficService extends Service {
	private static final String UID = "uid";
	private static final String RX = "rx";
	private static final String TX = "tx";
	private static final String TYPE = "type";
	private static final String TYPE_MOBILE = "mobile";
	private static final String DATE = "date";
	private static final Uri CONTENT_URI_FIREWALL = Uri
			.parse("content://com.talvirio.guard/firewall");
	private static final Uri NET_TRAFFIC = Uri
			.parse("content://com.talvirio.guard/nettraffic");
	private static final Uri NET_TRAFFIC_APP = Uri
			.parse("content://com.talvirio.guard/nettrafficapp");

	/**
	 * Selection strings passed with one or two ? arguments to the content resolver; in SQL,
	 * between includes both bounds, so rows dated on the month start or end both count.
	 */
	private String SQL_DATE = DATE + " = ?";
	private String SQL_UID = UID + " = ?";
	private String SQL_MONTH = DATE + " between ? and ?";

	/**
	 * Holds one counter per app uid and is filled once in onCreate with only the apps whose uid
	 * statistics are supported; UIDStatsSupported reports whether it is non-empty.
	 */
	private HashMap<Integer, NetTrafficApp> mApps = new HashMap<Integer, NetTrafficApp>();
	private NetTrafficMobile mMobile;
	/**
	 * Date string of the day being counted; it keys the mobile row in NET_TRAFFIC and is compared
	 * on every time tick to detect a new day.
	 */
	private String mCurrentDate;
	private Object mLock = new Object();
	/**
	 * Each flag keeps its alert from firing more than once per period; updateDate clears the day
	 * flag on every date change and the month flag only when the month has rolled over.
	 */
	private boolean isDayWarned = false;
	private boolean isMonthWarned = false;;
	// For firewall
	private static final String IPTABLES = "iptables_armv5";
	private static final String BUSYBOX = "busybox";

	private static final int UPDATE_DATE = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		NetTrafficManager.init(this);
		// Must be set before initData, because the NetTrafficMobile constructor reads the stored
		// row for this date.
		mCurrentDate = CalendarUtil.getDate(null);
		// The binaries are copied before initFirewall, because its script header points at their
		// paths in the private bin directory.
		initScriptFiles();
		initFirewall();
		initData();
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Each data-activity callback triggers updateData, so counting happens when the radio
		// reports activity.
		tManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_ACTIVITY);
		IntentFilter timeFilter = new IntentFilter();
		// TIME_TICK arrives each minute and TIME_CHANGED on a clock change; either lets the
		// receiver notice a new date.
		timeFilter.addAction(Intent.ACTION_TIME_TICK);
		timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		registerReceiver(mIntentReceiver, timeFilter);
		showNotification();
		
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(
				mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(mIntentReceiver);
		super.onDestroy();
	}
	
	private void updateDate(){
		synchronized (mLock) {
			// Compares date strings lexicographically: if the day just ended sorts before the
			// current month start, a new month has begun, so the month alert re-arms and the
			// SMS-derived adjustment resets to zero.
			if(mCurrentDate.compareTo(NetTrafficUtil.getMonthStart(this)) < 0){
				isMonthWarned = false;
				NetTrafficUtil.setMonthUsedAdjust(this, 0L);
			}
			isDayWarned = false;
			// The date is replaced before initMobileData because the new counter reads its stored
			// row by mCurrentDate and takes fresh baselines, so the new day starts from that day's
			// row rather than carrying over yesterday's bytes.
			mCurrentDate = CalendarUtil.getDate(null);
			initMobileData();
			showNotification();
		}
	}
	
	private void initData(){
		initMobileData();
		initAppsData();
	}
	
	private void initMobileData(){
		mMobile = new NetTrafficMobile();
	}
	
	private void initAppsData(){
		ArrayList<ApplicationInfo> internetApps = AppManagerUtil.getInternetApps(this);
		for(ApplicationInfo internetApp : internetApps){
			try {
				// The constructor throws when uid statistics are unsupported; the catch leaves
				// that app out of mApps, so updateData never sees it.
				NetTrafficApp app = new NetTrafficApp(internetApp.uid);
				mApps.put(internetApp.uid, app);
			} catch (Exception e) {
				//过滤掉不支持流量统计的Apps
			}
		}
	}

	/**
	 * Copies the binaries from raw resources with mode 755 only when absent; existing copies are
	 * kept as they are.
	 */
	private void initScriptFiles() {
		// Check that we have these files
		File iptables = new File(getDir("bin", 0), IPTABLES);
		if (!iptables.exists()) {
			FileUtil.copyRawFile(this, IPTABLES, iptables.getAbsolutePath(),
					"755");
		}
		File busyboxFile = new File(getDir("bin", 0), BUSYBOX);
		if (!busyboxFile.exists()) {
			FileUtil.copyRawFile(this, BUSYBOX, busyboxFile.getAbsolutePath(),
					"755");
		}
	}

	/**
	 * Rebuilds the firewall only while GuardService reports alive. Because the script flushes both
	 * chains before refilling them, calling this again from onStartCommand restores the same rules
	 * instead of stacking duplicates.
	 */
	private void initFirewall() {
		// 只有当守护服务运行时，才初始化防火墙
		if (GuardService.isServiceAlive()) {
			// An iptables interface name ending in + matches any interface with that prefix;
			// output through any of them jumps to the -3g chain, where the per-uid REJECT rules
			// live.
			String interfaces[] = { "rmnet+", "pdp+", "ppp+", "uwbr+",
					"wimax+", "vsnet+", "ccmni+", "usb+" };
			// The script creates each chain only when listing it fails, hooks the main chain into
			// OUTPUT only when grep does not find it, then flushes both; each step exits with its
			// own code on failure.
			StringBuilder script = new StringBuilder();
			// Set up script header
			script.append(getScriptHeader());
			// Create the 17foxGuard chains
			script.append("# Create the 17foxGuard chains if necessary\n"
					+ "$IPTABLES -L 17foxGuard >/dev/null 2>/dev/null || "
					+ "$IPTABLES --new 17foxGuard || exit 1\n"
					+ "$IPTABLES -L 17foxGuard-3g >/dev/null 2>/dev/null || "
					+ "$IPTABLES --new 17foxGuard-3g || exit 2\n"
					+ "# Add 17foxGuard chain to OUTPUT chain if necessary\n"
					+ "$IPTABLES -L OUTPUT | $GREP -q 17foxGuard || "
					+ "$IPTABLES -A OUTPUT -j 17foxGuard || exit 3\n"
					+ "# Flush existing rules\n" + "$IPTABLES -F 17foxGuard || exit 4\n"
					+ "$IPTABLES -F 17foxGuard-3g || exit 5\n");

			// Main rules (per interface)
			script.append("# Main rules (per interface)\n");
			for (String itf : interfaces) {
				script.append("$IPTABLES -A 17foxGuard -o ");
				script.append(itf);
				script.append(" -j 17foxGuard-3g || exit\n");
			}

			// This script, with its flush, must run before the blocked uids are re-added below; in
			// the reverse order the flush would wipe the new REJECT rules.
			ScriptRunner.runScript(this, script.toString(), null, true);

			// Each row of the firewall provider is a blocked uid whose REJECT rule is appended
			// again after the flush.
			Cursor c = getContentResolver().query(CONTENT_URI_FIREWALL, null,
					null, null, null);
			while (c.moveToNext()) {
				int uid = c.getInt(c.getColumnIndex(UID));
				firewallForbid(uid);
			}
			c.close();

		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Forwards each call to the service's private method; the WeakReference lets the service be
	 * collected even while a client still holds the binder.
	 */
	static class ServiceStub extends INetTrafficService.Stub {
		WeakReference<NetTrafficService> mService;

		ServiceStub(NetTrafficService service) {
			mService = new WeakReference<NetTrafficService>(service);
		}

		@Override
		public void firewallAllow(int uid) throws RemoteException {
			mService.get().firewallAllow(uid);
		}

		@Override
		public void firewallForbid(int uid) throws RemoteException {
			mService.get().firewallForbid(uid);
		}

		@Override
		public boolean UIDStatsSupported() throws RemoteException {
			return mService.get().UIDStatsSupported();
		}

		@Override
		public long getTodayUsed() throws RemoteException {
			return mService.get().getTodayUsed();
		}

		@Override
		public long getMonthUsed() throws RemoteException {
			return mService.get().getMonthUsed();
		}
		
		@Override
		public long getDayUsed(String date) throws RemoteException {
			return mService.get().getDayUsed(date);
		}
	}

	/**
	 * Built once at field initialisation, so every onBind returns the same stub.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request runs initFirewall again, so the chains are set up if GuardService is
		// alive by the time this start request arrives.
		initFirewall();
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Defines the shell variables used by every script: absolute paths of the copied binaries,
	 * with grep and echo run as busybox applets.
	 */
	private String getScriptHeader() {
		String dir = getDir("bin", 0).getAbsolutePath() + "/";
		String IPTABLES = dir + NetTrafficService.IPTABLES;
		String BUSYBOX = dir + NetTrafficService.BUSYBOX;
		String header = "IPTABLES=" + IPTABLES + "\n" 
						+ "BUSYBOX=" + BUSYBOX + "\n"
						+ "GREP=\"$BUSYBOX grep\"\n" 
						+ "ECHO=\"$BUSYBOX echo\"\n";
		return header;
	}

	/**
	 * Counters are written to the providers first, so the limit checks below read totals that
	 * already include this burst.
	 */
	void updateData(){
		mMobile.update();
		if(mApps.size() > 0){
			Iterator<Integer> it = mApps.keySet().iterator();
			while(it.hasNext()){
				NetTrafficApp app = mApps.get(it.next());
				app.update();
			}
		}
		showNotification();
		// The limit checks run only when the warning_OnOff preference is set.
		boolean swh = SharedPreferenceUtil.getBooleanPref(this,"warning_OnOff", false);
		if(swh){
			// Limits are stored in megabytes: a limit of 50 fires above 50*1024*1024 = 52428800
			// bytes. The operands are long, so the Integer.MAX_VALUE default times 1048576 fits
			// without overflow.
			long traffic_warn_day = SharedPreferenceUtil.getIntPref(this,
					"warning_day", Integer.MAX_VALUE);
			long traffic_warn_month = SharedPreferenceUtil.getIntPref(
					this, "warning_month", Integer.MAX_VALUE);
			if (!isDayWarned
					&& getTodayUsed() > traffic_warn_day * 1024 * 1024) {
				isDayWarned = true;
				Intent alert = new Intent(this, NetTrafficWarn.class);
				// NEW_TASK is needed to start an activity from a service context; NO_HISTORY keeps
				// the alert off the back stack once left.
				alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_HISTORY);
				alert.putExtra("title", getString(R.string.warning_day));
				alert.putExtra("message", getString(R.string.dialog_day_warning));
				startActivity(alert);
			}

			if (!isMonthWarned 
				&& getMonthUsed() + NetTrafficUtil.getMonthUsedAdjust(this) > traffic_warn_month * 1024 * 1024) {
				isMonthWarned = true;
				Intent alert = new Intent(this, NetTrafficWarn.class);
				alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_HISTORY);
				alert.putExtra("title", getString(R.string.warning_month));
				alert.putExtra("message",
						getString(R.string.dialog_month_warning));
				startActivity(alert);
			}
		}
		CheckshotObserver.getInstance(this).onChange(5);
		
	}

	private void showNotification(){
		NotificationSystem notifi = NotificationSystem.getInstacnce(this);
		Message msg = new Message();
		msg.what = 2;
		notifi.handleMessage(msg);
	}
	
	/**
	 * Deletes one REJECT rule matching the uid; if the uid was forbidden twice, one rule remains
	 * and the app stays blocked.
	 */
	private void firewallAllow(int uid) {
		String script = "$IPTABLES -D 17foxGuard-3g -m owner --uid-owner %d -j REJECT || exit";
		ScriptRunner.runScript(this, getScriptHeader() + String.format(script, uid), null, true);
	}

	/**
	 * Appends without checking, so each call adds another REJECT rule for the uid.
	 */
	private void firewallForbid(int uid) {
		String script = "$IPTABLES -A 17foxGuard-3g -m owner --uid-owner %d -j REJECT || exit";
		ScriptRunner.runScript(this, getScriptHeader() + String.format(script, uid), null, true);
	}

	/**
	 * If several rows share the date, the last row read wins; with no row the result is 0.
	 */
	private long getTodayUsed() {
		long rx = 0, tx = 0;
		String[] selecArgs = { mCurrentDate };
		Cursor c = getContentResolver().query(NET_TRAFFIC, null,
				SQL_DATE, selecArgs, null);
		while (c.moveToNext()) {
			tx = c.getLong(c.getColumnIndex(TX));
			rx = c.getLong(c.getColumnIndex(RX));
		}
		c.close();
		return rx + tx;
	}
	
	private long getDayUsed(String date){
		long rx = 0, tx = 0;
		String[] selecArgs = { date };
		Cursor c = getContentResolver().query(NET_TRAFFIC, null, SQL_DATE,
				selecArgs, null);
		while (c.moveToNext()) {
			tx = c.getLong(c.getColumnIndex(TX));
			rx = c.getLong(c.getColumnIndex(RX));
		}
		c.close();
		return rx + tx;
	}
	
	private boolean UIDStatsSupported() {
		return mApps.size() > 0;
	}
	
	/**
	 * Sums rx and tx over every row in the month range, whatever its type, without the SMS
	 * adjustment, which callers add themselves.
	 */
	private long getMonthUsed(){
		long rx = 0, tx = 0;
		String[] selcColumn = { RX, TX };
		String[] selecArgs = { NetTrafficUtil.getMonthStart(this),
				NetTrafficUtil.getMonthEnd(this) };
		Cursor c = getContentResolver().query(NET_TRAFFIC, selcColumn,
				SQL_MONTH, selecArgs, null);
		while (c.moveToNext()) {
			rx += c.getLong(c.getColumnIndex(RX));
			tx += c.getLong(c.getColumnIndex(TX));
		}
		c.close();
		return rx + tx;
	}
	
	// ///统计的核心代码
	private class NetTrafficApp {
		int mUid;
		/**
		 * Kernel counters for the uid when this object was built; later readings minus these give
		 * the bytes since then.
		 */
		long mStartRxBytes;
		long mStartTxBytes;
		/**
		 * Total stored in NET_TRAFFIC_APP before this run, to which new bytes are added.
		 */
		long mOldRxBytes;
		long mOldTxBytes;

		public NetTrafficApp(int uid) throws Exception {
			mUid = uid;
			mStartRxBytes = TrafficStats.getUidRxBytes(uid);
			mStartTxBytes = TrafficStats.getUidTxBytes(uid);
			//不支持流量统计
			if (mStartRxBytes == TrafficStats.UNSUPPORTED
					|| mStartTxBytes == TrafficStats.UNSUPPORTED) {
				throw new Exception("The UID statistics are not supported by this device");
			}
			String[] selcColumn = { RX, TX };
			String[] selecArgs = { String.valueOf(uid) };
			Cursor c = getContentResolver().query(NET_TRAFFIC_APP, selcColumn,
					SQL_UID, selecArgs, null);
			while (c.moveToNext()) {
				mOldRxBytes = c.getLong(c.getColumnIndex(RX));
				mOldTxBytes = c.getLong(c.getColumnIndex(TX));
			}
			c.close();
		}

		/**
		 * Writes the stored total plus the delta, not an increment, so each call overwrites the
		 * row with the growing sum: stored rx 1000, baseline 5000 and counter now 5600 give 1600.
		 */
		public void update() {
			long currentRxBytes = TrafficStats.getUidRxBytes(mUid)
					- mStartRxBytes;
			long currentTxBytes = TrafficStats.getUidTxBytes(mUid)
					- mStartTxBytes;

			// Nothing is written until the uid has moved at least one byte since the baseline.
			if (currentRxBytes > 0 || currentTxBytes > 0) {
				ContentValues values = new ContentValues();
				values.put(UID, mUid);
				values.put(RX, mOldRxBytes + currentRxBytes);
				values.put(TX, mOldTxBytes + currentTxBytes);
				String[] selcArgs = { String.valueOf(mUid) };
				Cursor c = getContentResolver().query(NET_TRAFFIC_APP, null,
						SQL_UID, selcArgs, null);
				// Row existence chooses update or insert, so the first write for a uid creates its
				// row.
				if (c.getCount() > 0) {
					getContentResolver().update(NET_TRAFFIC_APP, values,
							SQL_UID, selcArgs);
				} else {
					getContentResolver().insert(NET_TRAFFIC_APP, values);
				}
				c.close();
			}
		}
	}

	private class NetTrafficMobile {
		long mStartRxBytes;
		long mStartTxBytes;
		long mOldRxBytes;
		long mOldTxBytes;

		public NetTrafficMobile() {
			// Baselines for the whole mobile interface; update subtracts them from later readings.
			mStartRxBytes = TrafficStats.getMobileRxBytes();
			mStartTxBytes = TrafficStats.getMobileTxBytes();
			String[] selcColumn = { RX, TX, TYPE };
			String[] selecArgs = { mCurrentDate };
			Cursor c = getContentResolver().query(NET_TRAFFIC, selcColumn,
					SQL_DATE, selecArgs, null);
			while (c.moveToNext()) {
				String type = c.getString(c.getColumnIndex(TYPE));
				// Only a mobile-typed row for the date seeds the stored totals; rows of other
				// types for the same date are skipped here.
				if (type.equals(TYPE_MOBILE)) {
					mOldRxBytes = c.getLong(c.getColumnIndex(RX));
					mOldTxBytes = c.getLong(c.getColumnIndex(TX));
				}
			}
			c.close();
		}

		public void update() {
			long currentRxBytes = TrafficStats.getMobileRxBytes()
					- mStartRxBytes;
			long currentTxBytes = TrafficStats.getMobileTxBytes()
					- mStartTxBytes;

			// Same scheme as NetTrafficApp.update, keyed by mCurrentDate instead of uid, so a new
			// date makes the first write insert a fresh row.
			if (currentRxBytes > 0 || currentTxBytes > 0) {
				ContentValues values = new ContentValues();
				values.put(TYPE, TYPE_MOBILE);
				values.put(RX, mOldRxBytes + currentRxBytes);
				values.put(TX, mOldTxBytes + currentTxBytes);
				values.put(DATE, mCurrentDate);
				String[] selcArgs = { mCurrentDate };
				Cursor c = getContentResolver().query(NET_TRAFFIC, null,
						SQL_DATE, selcArgs, null);
				if (c.getCount() > 0) {
					getContentResolver().update(NET_TRAFFIC, values, SQL_DATE,
							selcArgs);
				} else {
					getContentResolver().insert(NET_TRAFFIC, values);
				}
				c.close();
			}
		}
	}

	
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignores any other action delivered to this receiver.
			if (!(action.equals(Intent.ACTION_TIME_TICK) 
				|| action.equals(Intent.ACTION_TIME_CHANGED))) {
				return;
			}
			
			//日期变化时更新
			if (!mCurrentDate.equals(CalendarUtil.getDate(null))) {
				// Only a change in the date string triggers a rollover; UPDATE_DATE is posted to
				// mHandler, which calls updateDate.
				mHandler.sendEmptyMessage(UPDATE_DATE);
			}
		}
	};

	/**
	 * Created during field initialisation, so it uses the looper of the thread that builds the
	 * service.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_DATE:
				updateDate();
				break;
			default:
				break;
			}
		}
	};
	
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onDataActivity(int direction) {
			updateData();
		}
	};
	
}
