/*
 * Runs an Android service that keeps a static list of app update downloads mirrored in a database,
 * starts and pauses those downloads through a handler, and installs finished packages. Other code
 * uses the static methods, which read and change the list, database manager and handler set up in
 * onCreate, so they only act once the service has been created. Start and pause requests post
 * START_DOWNLOAD or STOP_DOWNLOAD messages that handleMessage hands to the download item manager.
 * The manager's callbacks come back through ServiceDownloadCbUpdate, which updates and stores the
 * entry state and passes it on to a registered UI callback. A package broadcast receiver drops the
 * matching entry when a package is added, replaced or changed.
 */
package com.talvirio.guard.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.guard.util.appmgr.update.MultiDownloadItemUpdate;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;
import com.talvirio.guard.util.checkshot.CheckshotObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MultiDownloadService extends Service implements Handler.Callback
{
	/**
	 * Sentinel returned by getPosition when no list entry matches the package name.
	 */
	private static int DOWNLOAD_NO_ITEM = -1;
	/**
	 * Set by StopMultiDownloadService and cleared by StartMultiDownloadService; AllPause stops the
	 * service only while it is true.
	 */
	private static boolean mStopFlag;
	private static MultiDownloadItemUpdate mMultiDownloadItemUpdate;
	private static ArrayList<ApkUpdateEntity> updateList;//记录和显示在当前界面的apk信息
	
	private static ApkUpadteDB dbManger; //update数据库管理器
	
	/**
	 * UI callback registered through setDownload; every relay to it checks for null first.
	 */
	private static MultiDownloadItemUpdate.DownloadItemCb mCbUpdate;
	 
	private static Context mContext;
	private static Handler handlerUpdate;
	
	/**
	 * Message codes for handleMessage; both carry the ApkUpdateEntity as msg.obj.
	 */
	static final int START_DOWNLOAD = 1;
	static final int STOP_DOWNLOAD = 2;
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is refused, so callers reach the service only through its static methods.
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// The callback must exist before the item manager is built, because the manager receives
		// it in its constructor.
		mServiceCbUpdate = new ServiceDownloadCbUpdate();
		mMultiDownloadItemUpdate = new MultiDownloadItemUpdate(getApplicationContext(), mServiceCbUpdate);

		dbManger = ApkUpadteDB.getInstance(getApplicationContext());
		
		mContext = getApplicationContext();
		
		updateList = dbManger.getAllUpdate();
		// An empty list replaces a null result so that later size checks and loops need no null
		// guard.
		if (updateList == null)
		{
			updateList = new ArrayList<ApkUpdateEntity>();
		}
		
		// Created in onCreate, so the handler uses the main thread's looper and handleMessage runs
		// there.
		handlerUpdate = new Handler(this);
		
		register();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		try
		{
			// unregisterReceiver throws if the receiver was never registered, so the failure is
			// caught and destruction continues.
			unregisterReceiver(receiver);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The list is written to the database before dbManger is closed and the static references
		// are cleared.
		updateListToDB();
		mServiceCbUpdate = null;
		mMultiDownloadItemUpdate = null;
		dbManger.close();
		dbManger = null;
		updateList = null;
		mContext = null;
	}

	//管理界面回调
	static public void setDownload(MultiDownloadItemUpdate.DownloadItemCb call)
	{
		mCbUpdate = call;
	}

	//开启下载服务		
	static public void StartMultiDownloadService(Context context)
	{
		Intent intent = new Intent(context, MultiDownloadService.class);
		context.startService(intent);
		mStopFlag = false;
	}
	
	//暂停下载服务	
	static public void StopMultiDownloadService(Context context)
	{
		// Null before the service's onCreate has run, in which case only the flag is set.
		if(null != mMultiDownloadItemUpdate)
		{
			mMultiDownloadItemUpdate.stopAllDownload();
		}
		mStopFlag = true;
	}
	
	//开始下载
	static public boolean startDownload(String url, String appname, String
			appsize, String pkname, boolean reflag)
	{
		if (null == mMultiDownloadItemUpdate || null == dbManger
				|| !mMultiDownloadItemUpdate.canDownload())
		{
			// Without a running service there is no context and no database, so nothing is shown.
			if (null != dbManger)
			{
				DataMethod.showShortToast(R.string.appmgr_update_download_limit, mContext);
				dbManger.close();
			}
			return false;
		}
		 
		// A request is served only when it is not a redownload and the database already holds a
		// record for the package.
		if (!reflag && dbManger.haveMultiDownLoadRecord(pkname, appname))
		{
			// Rows the update check wrote after onCreate are picked up here.
			updateList = dbManger.getAllUpdate();
			int position = getPosition(pkname);
			
			ApkUpdateEntity inf = updateList.get(position);
			
			// A finished download reports success without queuing another start.
			if (inf.state == UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_FINISH)
			{
				return true;
			}
			
			if(handlerUpdate.hasMessages(START_DOWNLOAD, inf))
			{
				
			}
			// Any pending start message carrying this same entity object is dropped first, so at
			// most one start for it waits in the queue.
			handlerUpdate.removeMessages(START_DOWNLOAD, inf);
			handlerUpdate.sendMessage(handlerUpdate.obtainMessage(START_DOWNLOAD, inf));
		}
		else
		{
			// Only a stored running or paused download is started here; nothing is queued for
			// any other request, so it is refused.
			dbManger.close();
			return false;
		}
		if (mCbUpdate != null)
		{
			// The UI is told the download started from the calling thread, before the handler runs
			// the transfer.
			mCbUpdate.DownloadStart(pkname, appname);
		}
		
		dbManger.close();
		return true;
	}
		
	//插入执行延迟执行
	static public void delayDownload(long id, String downloadname, String url, String appname, 
			String appicon, String appsize, String pkname, boolean reflag)
	{
		try
		{
			int ret = getPosition(downloadname);			//通过downloadname查找管理列表
			if (ret != DOWNLOAD_NO_ITEM)
			{
				updateList.remove(ret);						//删除管理列表里的对象
			}
			// The new delayed entry lives only in memory until updateListToDB writes the list to
			// the database.
			ApkUpdateEntity in = new ApkUpdateEntity(id, downloadname, url,
					0, UpdateConstantUpdate.APK_UPDATE_DELAY, 0, appsize, pkname);						//添加新的状态为6的对象
			updateList.add(in);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//暂停下载
	static public void stopDownload(String pkgname)
	{
		int ret = getPosition(pkgname);
		if (ret != DOWNLOAD_NO_ITEM)
		{
			ApkUpdateEntity inf = updateList.get(ret);
			if (inf != null)
			{
				// The state changes in memory at once, so getDownloadInfoByName reports a pause
				// before the handler stops the transfer.
				inf.state = UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE;
				if(handlerUpdate.hasMessages(STOP_DOWNLOAD, inf))
				{
					handlerUpdate.removeMessages(STOP_DOWNLOAD, inf);//删除暂停项目的内容信息
				}
				handlerUpdate.sendMessage(handlerUpdate.obtainMessage(STOP_DOWNLOAD, inf));//发送状态信息给handler类处理
				if(null != mCbUpdate)
				{
					mCbUpdate.DownloadPause(pkgname, inf.getName(), inf.progress);
				}
			}
		}
	}
	
	static public ApkUpdateEntity getDownloadInfoByName(String pkgname)
	{
		int ret = getPosition(pkgname);
		if (ret != DOWNLOAD_NO_ITEM)
		{
			// Returns the live list object, so changes a caller makes to it show up in the list.
			return updateList.get(ret);
		}
		
		return null;
	}
	
	/** 精确更新APP信息 **/
	private ApkUpdateEntity updatePosition(String pkgname, long position, int state, int progress)
	{
		ApkUpdateEntity inf = null;
		
		int ret = getPosition(pkgname);
		if (ret == DOWNLOAD_NO_ITEM)
		{
			
		}
		else
		{
			inf = updateList.get(ret);
			if (position != 0)
			{
				inf.position = position;
			}
			inf.state = state;
			if (progress != 0)
			{
				inf.progress = progress;
			}
			
			//更新或插入到数据库
			dbManger.updateDownload(pkgname, inf.getName(),
					inf.position, inf.progress, inf.state);
		}
		
		return inf;
	}
	
	/** 更新所有信息到数据库 **/
	private static void updateListToDB()
	{
		// Writes each entry's position, progress and state; called on AllPause and on destroy.
		for (int i=0;i<updateList.size();i++)
		{
			ApkUpdateEntity inf = updateList.get(i);
			dbManger.updateDownload(inf.getPkgname(), inf.getName(),
					inf.position, inf.progress, inf.state);
		}
	}
	
	//查找记录的位置
	private static int getPosition(String pkgname)
	{
		int ret = DOWNLOAD_NO_ITEM;
		int size = updateList.size();
		for (int i=0;i<size;i++)
		{
			ApkUpdateEntity info = updateList.get(i);
			// The stored name is trimmed but the argument is not, the comparison is case
			// sensitive, and the first match wins.
			String entryPkgname = info.getPkgname().trim();
			
			if (pkgname.equals(entryPkgname))
			{
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/** 删除所有记录 **/
	public static void removeAllRecord()
	{
		dbManger.deleteAllInfo("updateinfo");
		
		if (updateList != null)
		{
			updateList.clear();
		}
	}
	
	/** 删除记录 **/
	public static void removeRecord(String pkgname, String appname)
	{
		dbManger.deleteUninstallDataInfo(pkgname, appname);

		int ret = getPosition(pkgname);
		
		if (ret != DOWNLOAD_NO_ITEM)
		{
			updateList.remove(ret);
		}
	}
	
	private void removeApkAfterInstall(String pkgname, String appname, String verName)
	{
		dbManger.getEntity(pkgname, appname);
		
		UpdateConstantUpdate.deleteApk(appname, verName);
	}
		
	private void install(String pkgname, Context mc, String appname, String verName)
	{
		UpdateConstantUpdate.intallApk(pkgname, appname, verName, mContext);
	}
	
	public static void rootInstall(final String pkgname, Context mc, final String appname, final String verName)
	{
		// The APK path is the external storage root, then DOWNLOAD_FILE, then the file name built
		// from app name and version.
		String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + UpdateConstantUpdate.DOWNLOAD_FILE;
	
		final String realPath = UpdateConstantUpdate.getRealApkName(appname, verName);
		
		final String fileString = apkPath + File.separator + realPath;
		
		// Runs on its own thread because reading the root shell's output blocks until pm ends.
		new Thread()
		{
			@Override
			public void run()
			{
				OutputStream out = null;
				InputStream in = null;
				
		    	try
		    	{
		    		Process process = Runtime.getRuntime().exec("su");
		    		
					out = process.getOutputStream(); 
					// exit ends su after pm, so the output below ends whatever pm answers.
					out.write(("pm install -r " + shellQuote(fileString) + "\nexit\n").getBytes());  
					out.flush();
					in = process.getInputStream();
					// The output is read in chunks of up to 256 bytes, and success is recognised
					// only when one read returns exactly "Success\n".
					byte[] data = new byte[256];
					int len;
					while (true)
					{ 
						len = in.read(data); 
						if (-1 == len)
						{ 
							// If the stream ends without a success line, the list and database are
							// left as they were.
							return;		//读到流尾
						}
						
						if (new String(data, 0, len).equals("Success\n"))
						{ 							
							for (ApkUpdateEntity inf : updateList)
							{
								if (inf.getPkgname().equals(pkgname))
								{
									updateList.remove(inf);
									dbManger.deleteUninstallDataInfo(pkgname, inf.getName());
									// Returning right after the removal keeps the for-each loop
									// from going on over the changed list.
									return;
								}
							}
						} 
					}
		    	}
		    	catch(IOException e)
		    	{
		    		e.printStackTrace();
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    	finally
		    	{
		    		try
		    		{ 
		    			if (out != null)
		    			{ 
		    				out.flush(); 
		    				out.close(); 
		    			}
		    			
		    			if (in != null)
		    			{ 
		    				in.close(); 
		    			}	
		    		} 
		    		catch (IOException e)
		    		{ 
		    			e.printStackTrace(); 
		    		}
		    	}
			}
		}.start();
	}
	
	private static String shellQuote(String arg)
	{
		// Wraps the argument in single quotes and turns each embedded quote into '\'', so a'b
		// becomes 'a'\''b' and the shell passes it to pm as one word.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	///////////回调///////////////////
	private static ServiceDownloadCbUpdate mServiceCbUpdate;
	/**
	 * An inner, non-static class, so its methods can call the service's instance methods
	 * updatePosition, install and stopSelf.
	 */
	class ServiceDownloadCbUpdate implements MultiDownloadItemUpdate.DownloadItemCb
	{	
		public void AllPause()
		{
			// Every entry is saved on a full pause, and the service then stops itself only if a
			// stop was requested.
			updateListToDB();
			if (mStopFlag)
			{
				stopSelf();
			}

			if (mCbUpdate != null)
			{
				mCbUpdate.AllPause();
			}
		}
		
		public void DownloadStart(String pkgname, String appName)
		{
			
		}
		
		public void DownloadUpdate(String pkgname, String appName, int pro)
		{
			// Position 0 keeps the stored byte offset while progress and the downloading state are
			// updated.
			updatePosition(pkgname, 0, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD, pro);
			
			if (mCbUpdate != null)
			{
				mCbUpdate.DownloadUpdate(pkgname, appName, pro);
			}
		}
		
		public void DownloadError(String pkgname, String appName)
		{
			// Progress 0 keeps the last progress, so only the error state is recorded.
			updatePosition(pkgname, 0, UpdateConstantUpdate.APK_UPDATE_ERROE, 0);
			
			if (mCbUpdate != null)
			{
				mCbUpdate.DownloadError(pkgname, appName);
			}
		}
		
		public void DownloadFinish(String pkgname, String appName)
		{
			// Marks the entry ready to install with progress 100 before the install starts.
			ApkUpdateEntity apkinfo = updatePosition(pkgname, 0, UpdateConstantUpdate.APK_UPDATE_INSTALL, 100);
			
			DataMethod.showShortToast(R.string.appmgr_update__download_success,mContext);
			
			// The entry is gone when its record was removed during the download.
			if (apkinfo != null)
			{
				install(pkgname, mContext, apkinfo.getName(), apkinfo.getVersionname());
			}
			
			if (mCbUpdate != null)
			{
				mCbUpdate.DownloadFinish(pkgname, appName);
			}
		}
		
		public void DownloadPause(String pkgname, String appName, long position)
		{
			// Records the byte offset reached; progress 0 keeps the last progress value.
			updatePosition(pkgname, position, UpdateConstantUpdate.APK_UPDATE_DOWNLOAD_PAUSE, 0);
		}
	}
	
	private appChangedReceive receiver;
	
	private void register()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED); 
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED); 
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		filter.addDataScheme("package");
		
		receiver = new appChangedReceive();
		registerReceiver(receiver, filter);
	}
	
	private class appChangedReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// For a package: URI the scheme-specific part is the package name.
				String name = intent.getData().getSchemeSpecificPart();

				for (ApkUpdateEntity inf : updateList)
				{
					if (inf.getPkgname().equals(name))
					{
						// Returning right after the removal keeps the loop from going on over the
						// changed list.
						updateList.remove(inf);
						dbManger.deleteUninstallDataInfo(name, inf.getName());
						CheckshotObserver.getInstance(context).onChange(6);

						return;
					}
				}
				CheckshotObserver.getInstance(context).onChange(3);
				CheckshotObserver.getInstance(context).onChange(4);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		ApkUpdateEntity inf = (ApkUpdateEntity) msg.obj;
		
		switch (msg.what) 
		{
			case START_DOWNLOAD:
				// The stored position is passed on so the transfer can resume from the saved byte
				// offset.
				mMultiDownloadItemUpdate.startDownload(inf.getPkgname(), inf.getName(), inf.getVersionname(), inf.getDownload(), 
						null, inf.position);
				break;
				
			case STOP_DOWNLOAD:
				if (mMultiDownloadItemUpdate != null)
				{
					mMultiDownloadItemUpdate.stopDownload(inf.getPkgname());
				}
				
				break;
		}
		
		// Returning false lets the Handler's own handleMessage run too, which does nothing for a
		// plain Handler.
		return false;
	}
}
