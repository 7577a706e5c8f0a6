/*
 * Scans installed apps' broadcast receivers for the boot broadcast and a set of background
 * broadcasts, and groups the results per package into AutorunInfo entries. The constructor runs
 * the scan once, so the map reflects package state at construction and is not refreshed
 * afterwards. changeAutorun turns all listed receivers of a package on or off, either through
 * PackageManager or through a shell pm command chosen by release string. oneKeyAutorunOpti applies
 * it to every enabled package outside ProcessFilter. This app's own package and system apps are
 * never collected.
 */
package com.talvirio.guard.util.autorun;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.util.ProcessFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AutorunManager {
    /**
     * Keyed by package name, so each package has at most one entry holding both receiver lists.
     */
    private HashMap<String, AutorunInfo> mAutorunList;
    private Intent[] mBootIntents = new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED) };
    private Intent[] mBackgroundIntents = new Intent[] {
            new Intent(Intent.ACTION_DATE_CHANGED),
            new Intent(Intent.ACTION_TIME_CHANGED),
            new Intent(ConnectivityManager.CONNECTIVITY_ACTION),
            new Intent(Intent.ACTION_USER_PRESENT), 
            new Intent("android.intent.action.ANY_DATA_STATE"),
            new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION),
            new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION),
            new Intent(Intent.ACTION_TIMEZONE_CHANGED),
            new Intent(BluetoothDevice.ACTION_ACL_CONNECTED),
            new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED),
            new Intent(BluetoothAdapter.ACTION_STATE_CHANGED) };

    private PackageManager mPm;
    private Context mContext;

    public AutorunManager(Context context) {
        mAutorunList = new HashMap<String, AutorunInfo>();
        mContext = context;
        mPm = mContext.getPackageManager();
        initAutorunList();
    }

    private void initAutorunList() {
        // Boot runs first, so a package that has a boot receiver takes its mEnabled value from the
        // boot scan.
        doBootInit();
        doBackgroundInit();
    }

    void doBootInit() {
        for (Intent i : mBootIntents) {
            // GET_DISABLED_COMPONENTS keeps receivers that are already disabled in the results, so
            // they can still be listed and re-enabled.
            List<ResolveInfo> list = mPm.queryBroadcastReceivers(i, PackageManager.GET_DISABLED_COMPONENTS);
            for (ResolveInfo r : list) {
                ComponentInfo ci;
                // Receiver matches carry their data in activityInfo; serviceInfo is only the
                // fallback.
                if (r.activityInfo != null) {
                    ci = r.activityInfo;
                } else {
                    ci = r.serviceInfo;
                }

                String pkg = ci.packageName;
                String cls = ci.name;
                // Any nonzero FLAG_SYSTEM bit marks a system app, and those are skipped just like
                // this app's own package.
                if (pkg.equals(mContext.getPackageName()) || ((ci.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
                    continue;
                }

                ComponentName cn = new ComponentName(pkg, cls);
                // Any state other than explicitly disabled counts as enabled, including the
                // default state declared in the manifest.
                boolean enabled = mPm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                // For a known package only the class is added and mEnabled is left as set by the
                // first receiver; e.g. a disabled first receiver followed by an enabled one leaves
                // the package marked disabled.
                if (mAutorunList.containsKey(pkg)) {
                    AutorunInfo info = mAutorunList.get(pkg);
                    // A receiver that matches several intents is listed only once.
                    if (!info.getBootList().contains(cls)) {
                        info.getBootList().add(cls);
                    }
                } else {
                    AutorunInfo info = new AutorunInfo();
                    info.mPackageName = pkg;
                    info.mEnabled = enabled;
                    if (!info.getBootList().contains(cls)) {
                        info.getBootList().add(cls);
                    }
                    mAutorunList.put(pkg, info);
                }
            }
        }
    }

    /**
     * Same as doBootInit but fills the background list; a package seen in both scans keeps the
     * mEnabled set during the boot scan.
     */
    void doBackgroundInit() {
        for (Intent i : mBackgroundIntents) {
            List<ResolveInfo> list = mPm.queryBroadcastReceivers(i, PackageManager.GET_DISABLED_COMPONENTS);
            for (ResolveInfo r : list) {
                ComponentInfo ci;
                if (r.activityInfo != null) {
                    ci = r.activityInfo;
                } else {
                    ci = r.serviceInfo;
                }

                String pkg = ci.packageName;
                String cls = ci.name;
                if (pkg.equals(mContext.getPackageName()) || ((ci.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
                    continue;
                }

                ComponentName cn = new ComponentName(pkg, cls);
                boolean enabled = mPm.getComponentEnabledSetting(cn) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                if (mAutorunList.containsKey(pkg)) {
                    AutorunInfo info = mAutorunList.get(pkg);
                    if (!info.getBackgroundList().contains(cls)) {
                        info.getBackgroundList().add(cls);
                    }
                } else {
                    AutorunInfo info = new AutorunInfo();
                    info.mPackageName = pkg;
                    info.mEnabled = enabled;
                    if (!info.getBackgroundList().contains(cls)) {
                        info.getBackgroundList().add(cls);
                    }
                    mAutorunList.put(pkg, info);
                }
            }
        }
    }

    public HashMap<String, AutorunInfo> getAutorunList() {
        return mAutorunList;
    }

    /**
     * Counts packages whose stored flag is true; the flag is not re-read from PackageManager.
     */
    public int getAutorunOptiCount() {
        int count = 0;
        Iterator<Map.Entry<String, AutorunInfo>> it = mAutorunList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AutorunInfo> entry = it.next();
            AutorunInfo item = entry.getValue();
            if (item.mEnabled) {
                count++;
            }
        }

        return count;
    }

    public void oneKeyAutorunOpti() {
        ProcessFilter processFilter = new ProcessFilter(mContext, 0);
        Iterator<Map.Entry<String, AutorunInfo>> it = mAutorunList.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AutorunInfo> entry = it.next();
            String name = entry.getKey();
            AutorunInfo info = entry.getValue();
            // Skips packages already marked disabled and any package the filter contains.
            if (info.mEnabled && !processFilter.contains(name)) {
                changeAutorun(info, false);
            }
        }
    }

    public void changeAutorun(AutorunInfo info, boolean enable) {
        // E.g. a release of "4.4.2" goes through PackageManager, while "2.3.7" or "5.1" goes
        // through the shell pm command.
        boolean isVersion4 = Build.VERSION.RELEASE.startsWith("4.");
        String pkg = info.getPackageName();
        for (String cls : info.getBootList()) {
            if (isVersion4) {
                enableComponentV4(pkg, cls, enable);
            } else {
                enableComponentV2(pkg, cls, enable);
            }
        }

        for (String cls : info.getBackgroundList()) {
            if (isVersion4) {
                enableComponentV4(pkg, cls, enable);
            } else {
                enableComponentV2(pkg, cls, enable);
            }
        }
    }

    private void enableComponentV2(String pkg, String cls, boolean enable) {
        // E.g. disabling builds "pm disable com.example/com.example.BootReceiver".
        String commands = (enable ? "pm enable " : "pm disable ") + pkg + "/" + cls;
        // Each call starts its own thread and returns at once, with no result reported; threads
        // for several classes may finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NativeManager.exec(commands, false);
            }
        }).start();
    }

    private void enableComponentV4(String pkg, String cls, boolean enable) {
        int mode = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        String componentStr = pkg + "/" + cls;
        // A class name starting with "." is expanded with the package name during parsing.
        ComponentName cn = ComponentName.unflattenFromString(componentStr);
        if (cn == null) {
            try {
                // Falls back to switching the whole application; flags 0 omits DONT_KILL_APP.
                mPm.setApplicationEnabledSetting(pkg, mode, 0);
            } catch (Exception e) {
                // Do nothing.
            }
        } else {
            try {
                // Any exception, such as a SecurityException when the caller lacks permission, is
                // swallowed, so a failed change is silent.
                mPm.setComponentEnabledSetting(cn, mode, 0);
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }
}
