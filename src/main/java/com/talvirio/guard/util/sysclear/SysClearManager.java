/*
 * Scans installed apps' cache sizes, clears caches, reports memory use and kills background
 * processes. init must run before getInstance returns anything but null. getAppCacheInfo queries
 * each app's package stats, and every result reaches PkgSizeObserver, which posts an AppCacheInfo
 * to mHandler. The handler counts checked apps, keeps entries with a non-zero cache in
 * mAppCacheList, reports progress to the current observer and signals completion at 100 percent.
 * Both clear methods add up the sizes of the entries they drop from the list and report that total
 * through onClear.
 */
package com.talvirio.guard.util.sysclear;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.util.ProcessFilter;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SysClearManager {
	/**
	 * Message code for one finished size query.
	 */
	private static final int GET_PKG_SIZE = 0;	
	/**
	 * %s is replaced with the cache directory path to delete.
	 */
	private static final String RM_CMD = "rm -r %s";
	
	private static SysClearManager sInstance;
	
	private Context mContext;
	
	private PackageManager mPm;
    private ActivityManager mAm;
    /**
     * Filled by mHandler during a scan and emptied by the clear methods, so it reflects only apps
     * scanned and not yet cleared.
     */
    private List<AppCacheInfo> mAppCacheList = new ArrayList<AppCacheInfo>();
    
    /**
     * Apps queried in the current scan; the handler divides by it to get the percent.
     */
    private int mAppCount = 0;
    /**
     * Results received so far in the current scan.
     */
    private int mAppCheck = 0;
    
    private CacheInfoObserver mCacheObserver;
    
    private SysClearManager(Context context) {
        mContext = context;
        mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mPm = mContext.getPackageManager();
    }
    
    public static SysClearManager getInstance() {
        return sInstance;
    }
    
    public static void init(Context context) {
        if(sInstance == null) {
            sInstance = new SysClearManager(context);
        }
    }
    
    public List<AppCacheInfo> getAppCacheInfoList() {
    	return mAppCacheList;
    }
    
    /**
     * The results may arrive after this method returns. The counter and list are reset first so a
     * new scan starts at zero percent.
     */
    public void getAppCacheInfo(CacheInfoObserver observer) {
    	mAppCheck = 0;
    	mAppCacheList.clear();
    	mCacheObserver = observer;
    	List<ApplicationInfo> appList = AppManagerUtil.getInstalledApps(mContext);
    	// Set before any query is issued, because the handler divides by it as soon as results
    	// come in.
    	mAppCount = appList.size();
    	for (ApplicationInfo info : appList) {
			try {
				// getPackageSizeInfo is a hidden API, so it is called through reflection; it is
				// declared on PackageManager, not on the runtime class
				Method getPackageSizeInfo = mPm.getClass().getMethod(
						"getPackageSizeInfo", String.class,
						IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(mPm, info.packageName,
						new PkgSizeObserver(mPm, info));
			} catch (Exception ignore) {
				// A failed query counts as no cache, so the scan still completes.
				new PkgSizeObserver(mPm, info).onGetStatsCompleted(null, false);
			}
		}
    }
    
    /**
     * 取内存占用百分比 
     */
    public int getMemUsedPercent() {
    	long total = getTotalMemory();
    	long avail = getAvailMemory();
    	// For example, with a total of 4,000,000,000 and 1,000,000,000 available, 0.75 × 100 gives
    	// 75.
    	int result = (int) (((total - avail) / (double) total) * 100);
    	return result;
    }
    
    /**
     * 取可用内存
     */
    public long getAvailMemory() {
    	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mAm.getMemoryInfo(mi);
        return mi.availMem;
    }
    
    /**
     * 取总内存
     */
    public long getTotalMemory() {
    	// Reads the first line of /proc/meminfo, which gives the total in kB, and converts it to
    	// bytes; the result is 0 if the file cannot be read.
    	long total = 0;
        try {
            String path = "/proc/meminfo";
            String firstLine = null;
            int totalRam = 0;
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader);
            // Splits on runs of whitespace, so token 1 is the number; for example, 3882464 kB
            // becomes 3,975,643,136 bytes.
            firstLine = br.readLine().split("\\s+")[1];
            totalRam = Long.valueOf(firstLine).intValue();
            // The 1024L forces long multiplication, so totals above 2 GB do not overflow int.
            total = totalRam * 1024L;
            fileReader.close();
            br.close();
        } catch (IOException e) {

        }
        return total;
    }
    
    /**
     * 缓存清除
     */
    public int cacheClear(List<String> list) {
    	int result = 0;
   		List<AppCacheInfo> rmList = new ArrayList<AppCacheInfo>();
   		// Matching entries are collected in rmList and removed after the loop, because removing
   		// during a for-each would throw ConcurrentModificationException.
   		for (AppCacheInfo info : mAppCacheList) {
   			if (list.contains(info.mPackageName)) {
        		result += info.mSize;
        		final String cachePath = "/data/data/" + info.mPackageName + "/cache";
        		final String cmd = String.format(RM_CMD, cachePath);
        		Log.d("fordebug", cmd);
        		// Each delete runs on its own thread, so the list and the onClear report are
        		// updated before the deletions finish.
        		new Thread(new Runnable() {
					@Override
					public void run() {
						NativeManager.exec(cmd, false);
					}
				}).start();
        		rmList.add(info);
        	}
		}
   		mAppCacheList.removeAll(rmList);
   		if (mCacheObserver != null) {
   			mCacheObserver.onClear(result);
   		}
   		return result;
    }
    
    /**
     * 一键清除
     */
    public int oneKeyCacheClear() {
    	// Long.MAX_VALUE asks the system to free as much space as it can, and the null observer
    	// means no result is awaited. The reported total is the sum of scanned sizes, not a
    	// measured amount.
    	mPm.freeStorageAndNotify(Long.MAX_VALUE, null);
    	int result = 0;
    	for (AppCacheInfo info : mAppCacheList) {
    		result += info.mSize;
    	}
    	mAppCacheList.clear();
    	if (mCacheObserver != null) {
			mCacheObserver.onClear(result);
		}
    	return result;
    }
    
    /**
     * 一键清除内存
     */
    public void oneKeyProcessClear() {
        List<MemInfo> appList = AppManagerUtil.getMemoryInfo(mContext);
        // Packages that the filter contains are never killed.
        ProcessFilter filter = new ProcessFilter(mContext, 0);
        for(MemInfo info : appList) {
            if(!filter.contains(info.packageName)) {
            	doKillApp(info.packageName, info.pid);
            }
        }
    }
    
    private void doKillApp(String pkgName, int pid) {
    	// When the root service is alive, the process is killed by pid through a shell command;
    	// otherwise the system is asked to kill that package's background processes.
    	if (GuardService.isFoxRootServiceAlive()) {
			String cmd = "kill " + pid;
			NativeManager.exec(cmd, false);
		} else {
			mAm.killBackgroundProcesses(pkgName);
		}
    }
	
	/**
	 * A result may arrive on a binder thread, so this only builds the item and posts it. The
	 * counters and list are changed only on mHandler's thread.
	 */
	private class PkgSizeObserver extends IPackageStatsObserver.Stub {
		
		private PackageManager mPm ;
	    private ApplicationInfo mInfo ;
	    
	    public PkgSizeObserver(PackageManager pm, ApplicationInfo info) {
	    	mPm = pm;
	    	mInfo = info;
	    }
	    
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
			Drawable icon = mInfo.loadIcon(mPm);
			String name = mInfo.loadLabel(mPm).toString();
			// No stats (the call is unsupported) counts as no cache, so the scan still completes.
			long cacheSize = pStats == null ? 0 : pStats.cacheSize;
			// A negative size posts nothing, so that app is not counted toward the percent.
			if (cacheSize >= 0) {
				AppCacheInfo item = new AppCacheInfo().setIcon(icon).setName(
						name).setSize(cacheSize).setPackageName(mInfo.packageName);
				Message msg = mHandler.obtainMessage(GET_PKG_SIZE);
				msg.obj = item;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created while the constructor runs, so it handles messages on the looper of the thread that
	 * called init.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_PKG_SIZE:
				AppCacheInfo item = (AppCacheInfo) msg.obj;
				mAppCheck++;
				// Apps with no cache still count toward progress but are left out of the list.
				if (item.mSize != 0) {
					mAppCacheList.add(item);
				}
				if (mCacheObserver != null) {
					// For example, 3 apps checked out of 40 gives 7.5, which becomes 7.
					// onCompletion fires when mAppCheck reaches mAppCount.
					int percent = (int) (((double) mAppCheck / (double) mAppCount) * 100);
					mCacheObserver.onUpdate(item, percent);
					if (percent == 100) {
						mCacheObserver.onCompletion();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
}
