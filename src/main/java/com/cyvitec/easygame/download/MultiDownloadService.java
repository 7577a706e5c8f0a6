/*
 * Runs two download pipelines inside a started Android service: file and game downloads kept in
 * MultiDownLoadDBHelper and mirrored in mInfoList, and app-update downloads kept in ApkUpadteDB
 * and mirrored in updateList. Static methods let other screens start, stop and query downloads.
 * They change the in-memory record and post START_DOWNLOAD or STOP_DOWNLOAD to a handler, which
 * drives MultiDownloadItem or MultiDownloadItemUpdate. Those workers report back through
 * ServiceDownloadCb and ServiceDownloadCbUpdate, which set the state, persist it, refresh
 * notifications and forward the event to one registered UI callback. The static fields are filled
 * in onCreate and cleared in onDestroy, so the static API depends on a live instance.
 */
package com.cyvitec.easygame.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvitec.easygame.activity.DownloadManagerActivity;
import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.cyvitec.easygame.utils.GameInfor;
import com.cyvitec.easygame.utils.HandleMsgCallBack;
import com.cyvitec.easygame.utils.ImageLoader;
import com.cyvitec.easygame.utils.InstallSataUtil;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.NotificationMgr;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.vee.easyplay.bean.rom.Application;
import com.vee.easyplay.bean.rom.DownloadRecord;
import com.vee.easyplay.bean.rom.RewardIntegralPlan;
import com.vee.easyplay.service.EasyPlayService;
import com.vee.xmpp.XMPPTransportSE;
import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.appmgr.update.ApkUpdateEntity;
import com.talvirio.guard.util.appmgr.update.MultiDownloadItemUpdate;
import com.talvirio.guard.util.appmgr.update.UpdateConstantUpdate;
import com.talvirio.guard.util.appmgr.update.UpdateUndownbsever;
import com.talvirio.guard.util.checkshot.CheckshotObserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiDownloadService
extends Service
implements Handler.Callback
{
  /**
   * Message code for handlerUpdate and mHandler.
   */
  static final int START_DOWNLOAD=1;
  /**
   * Update-record database shared by the static update methods. It is opened in onCreate and
   * closed and nulled in onDestroy, and startDownloadUpdate also calls close at the end of each
   * accepted or refused request.
   */
  private static ApkUpadteDB dbManger;
  /**
   * Integral returned by the server in addpoint's worker thread. It is written there and read
   * later by handler on the main thread once message 0 arrives.
   */
  private int points;
  /**
   * Package-change receiver, created and registered in register() and unregistered in onDestroy.
   */
  private appChangedReceive receiver;
  private netChangedReceiver netReceiver;
  /**
   * Built in the constructor, so it binds to the thread that constructs the service, which for an
   * Android service is the main thread. Toasts can therefore be shown from here.
   */
  private Handler handler;
	/**
	 * Lazily created by getImageLoader and shared by every caller in the process.
	 */
	private static ImageLoader imageLoader=null;

  public MultiDownloadService()
  {
    this.receiver = null;
    this.netReceiver = null;
    this.handler = new Handler()
    {
      public void handleMessage(Message msg)
      {
        // Only code 0, sent by addpoint, is handled. Any other code returns at once, and case 0
        // falls out of the switch to the points check below.
        switch (msg.what)
        {
        default:
          return;
        case 0:
        }
        // Zero or negative points show nothing. With a stored "point" of "120" and points 5, the
        // toast shows 5 and the preference becomes "125".
        if (MultiDownloadService.this.points > 0)
        {
          Toast.makeText(MultiDownloadService.this.getApplicationContext(), MultiDownloadService.this.getResources().getString(MyApplication.getNewId("string", "easygame_successdownload").intValue()) + MultiDownloadService.this.points, Toast.LENGTH_SHORT).show();
          // The running total is kept as a decimal string and defaults to "0" when absent.
          String oldpoint = UserPreferenceUtil.getStringPref(MultiDownloadService.mContext, "point", "0");
          UserPreferenceUtil.setStringPref(MultiDownloadService.mContext, "point", new StringBuilder(String.valueOf(Integer.valueOf(oldpoint).intValue() + MultiDownloadService.this.points)).toString());
        }
      }
    };
  }

  public IBinder onBind(Intent intent)
  {
    // Binding is not supported; clients start the service and use its static methods instead.
    return null;
  }

  public void onCreate()
  {
    super.onCreate();
    // Set first because the helpers built below and every static method read mContext.
    mContext = getApplicationContext();
    mServiceCbUpdate = new ServiceDownloadCbUpdate();
    mMultiDownloadItemUpdate = new MultiDownloadItemUpdate(getApplicationContext(), mServiceCbUpdate);
    dbManger = ApkUpadteDB.getInstance(getApplicationContext());
    // Loads the update rows into memory. A null result is replaced by an empty list so that
    // getPosition and updateListToDBUpdate can always iterate.
    updateList = dbManger.getAllUpdate();
    if (updateList == null)
      updateList = new ArrayList<ApkUpdateEntity>();
    // Update messages go to this service's handleMessage through the Handler.Callback interface,
    // not through a subclass.
    handlerUpdate = new Handler(this);
    MyApplication.getInstance().getChannelId(mContext);
    // Connects to the remote service on a separate thread so onCreate does not block on the
    // network.
    startXMPPClient();
    MyApplication.JAR_PACKAGE_NAME =getPackageName()+ ".R";
    mServiceCb = new ServiceDownloadCb();
    mMultiDownloadItem = new MultiDownloadItem(getApplicationContext(), mServiceCb);
    mMultiDownloadDB = new MultiDownLoadDBHelper(getApplicationContext());
    // mInfoList is still null here, so updateListToDB inside getDownloadInfoList returns at once
    // and the list comes straight from the database.
    mInfoList = getDownloadInfoList();
    nm = new NotificationMgr(mContext);
    // Must come after mInfoList and nm are set: it restarts unfinished records, and the START
    // handler calls showRunningNote, which uses nm.
    checkList();
    new InstallSataUtil(mContext).startTimerRecord();
    // Receivers are registered last, after the lists they read (updateList, mMultiDownloadDB)
    // exist.
    register();
  }

  void startXMPPClient()
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          // The channel id must be resolved before this call (see getChannelId in onCreate). Any
          // exception ends the thread quietly, and the service keeps running without the message
          // callback.
          EasyPlayService.getEasyPlayService(MyApplication.CHANNEL_ID);
          XMPPTransportSE.setMsgCallBack(new HandleMsgCallBack(MultiDownloadService.this), MultiDownloadService.this.getApplicationContext());
          return;
        }
        catch (Exception e)
        {
        }
      }
    }
    .start();
  }

  public void onDestroy()
  {
    super.onDestroy();
    // unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
    // so both calls are wrapped and the teardown below still runs.
    try
    {
      unregisterReceiver(this.receiver);
      unregisterReceiver(this.netReceiver);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Order matters. Each in-memory list is flushed before its database helper is closed and
    // nulled. updateListToDB needs both mInfoList and mMultiDownloadDB to be non-null, otherwise
    // it writes nothing.
    updateListToDBUpdate();
    mServiceCbUpdate = null;
    mMultiDownloadItemUpdate = null;
    dbManger.close();
    dbManger = null;
    updateListToDB();
    mServiceCb = null;
    mMultiDownloadItem = null;
    mMultiDownloadDB.close();
    mMultiDownloadDB = null;
    mInfoList = null;
    new InstallSataUtil(mContext).stopTimerRecord();
    // Cleared last because stopTimerRecord above still uses mContext.
    mContext = null;
  }

  /**
   * Only one UI callback is kept; a later call replaces the earlier one, and passing null stops
   * forwarding.
   */
  public static void setDownload(MultiDownloadItem.DownloadItemCb c)
  {
    mCb = c;
  }

  public static ImageLoader getImageLoader()
  {
    if (imageLoader == null)
      imageLoader = new ImageLoader();
    return imageLoader;
  }

  /**
   * Clears a pending stop request so a later AllPause callback does not stop the service that was
   * just restarted.
   */
  public static void StartMultiDownloadService(Context context)
  {
    Intent i = new Intent(context, MultiDownloadService.class);
    context.startService(i);
    mStopFlag = false;

  }

  /**
   * Does not stop the service itself. It asks both workers to stop and sets mStopFlag, and the
   * AllPause callbacks then call stopSelf.
   */
  public static void StopMultiDownloadService(Context context)
  {
    if (mMultiDownloadItem != null)
      mMultiDownloadItem.stopAllDownload();
    if (mMultiDownloadItemUpdate != null)
      mMultiDownloadItemUpdate.stopAllDownload();
    mStopFlag = true;
  }

  /**
   * Returns false and shows the limit toast when the service is not created or canDownload
   * refuses; otherwise returns true. A new or forced download (reflag, or no stored row) replaces
   * any old row and list entry with a fresh record: position 0, state 1, progress 0. An existing
   * row is resumed from its in-memory entry unless its state is 4, in which case it returns true
   * without posting anything.
   */
  public static boolean startDownload(long id, String downloadname, String url, String appname, String appicon, String appsize, String pkname, boolean reflag)
  {
    boolean result=false;
    int position;
    if ((mMultiDownloadItem == null) || (mMultiDownloadDB == null) || (!mMultiDownloadItem.canDownload()))
    {
      if (mContext != null)
        Toast.makeText(mContext, MyApplication.getNewId("string", "easygame_download_limit").intValue(), Toast.LENGTH_SHORT).show();
      if (mMultiDownloadDB != null)
        mMultiDownloadDB.close();
    }
    else
    {
    	result=true;
      if (reflag || (!mMultiDownloadDB.haveMultiDownLoadRecord(downloadname)))
      {
        // Any stale entry for the same name is removed from both the database and the list before
        // the fresh record is added, so the name stays unique in mInfoList.
        position = getPositionByName(downloadname);
        mMultiDownloadDB.delMultiDownLoadRecord(downloadname);
        if (position != -1)
        	delPosition(position);
        MultiDownLoadDBHelper.Info in = new MultiDownLoadDBHelper.Info(id, downloadname, url, 0L, 1, 0, appname, appicon, appsize, pkname);
        mMultiDownloadDB.addMultiDownLoadRecord(in);
        addToList(in);
        if (mHandler.hasMessages(START_DOWNLOAD, in));
        // removeMessages matches the object by identity, so at most one queued start exists for
        // this record.
        mHandler.removeMessages(START_DOWNLOAD, in);
        mHandler.sendMessage(mHandler.obtainMessage(START_DOWNLOAD, in));
      }
      else
      {
        // Relies on the stored row having a matching entry in mInfoList.
        position = getPositionByName(downloadname);
        MultiDownLoadDBHelper.Info inf = getPosition(position);
        if (inf.state == 4){
          return result;
        }
        // Only the database row is reset to position 0. The in-memory inf.position is kept and
        // passed to startDownload by the handler, so the download resumes from that offset. The
        // next updateListToDB writes the offset back.
        mMultiDownloadDB.updateStateMultiDownLoadRecord(downloadname, 0L, 1, 0);
        inf.state = 1;
        if (mHandler.hasMessages(START_DOWNLOAD, inf));
        mHandler.removeMessages(START_DOWNLOAD, inf);
        mHandler.sendMessage(mHandler.obtainMessage(START_DOWNLOAD, inf));

      }
      if (mCb != null)
        mCb.DownloadStart(downloadname);
      // The helper is closed after every accepted call; later calls use it again through the same
      // field.
      mMultiDownloadDB.close();
      
    }
    return result;
  }
  
  /**
   * Replaces any record with the same name by a fresh one in state 6 and posts no start message.
   * checkList restarts only states 1 and 2, so the service does not start this record by itself.
   * Exceptions, such as a null helper before onCreate, are printed and swallowed.
   */
  public static void delayDownload(long id, String downloadname, String url, String appname, String appicon, String appsize, String pkname, boolean reflag){
	  try{
	  int position =getPositionByName(downloadname);
     mMultiDownloadDB.delMultiDownLoadRecord(downloadname);
     if (position != -1)
       delPosition(position);
     MultiDownLoadDBHelper.Info in = new MultiDownLoadDBHelper.Info(id, downloadname, url, 0L, 6, 0, appname, appicon, appsize, pkname);
     mMultiDownloadDB.addMultiDownLoadRecord(in);
     addToList(in);
	  }catch(Exception e){
		  e.printStackTrace();
	  }

  }

  /**
   * Marks the entry as state 3 at once, so counts and flushes see it as stopped even before the
   * handler stops the worker. The UI is told the current progress. Unknown names are ignored.
   */
  public static void stopDownload(String downloadname)
  {
    int position = getPositionByName(downloadname);
    if (position != -1)
    {
      MultiDownLoadDBHelper.Info inf = getPosition(position);
      if (inf != null)
      {
        inf.state = 3;
        if (mHandler.hasMessages(STOP_DOWNLOAD, inf));
        mHandler.removeMessages(STOP_DOWNLOAD, inf);
        mHandler.sendMessage(mHandler.obtainMessage(STOP_DOWNLOAD, inf));
        if (mCb != null)
          mCb.DownloadPause(downloadname, inf.progress);
      }
    }
  }

  /**
   * Returns the live list entry, so a caller's changes to it are what updateListToDB later writes.
   */
  public static MultiDownLoadDBHelper.Info getDownloadInfoByName(String name)
  {
    int position = getPositionByName(name);
    return position == -1 ? null : getPosition(position);
  }

  /**
   * Flushes in-memory progress first so the state query reflects the latest memory values. Returns
   * null when the helper is gone.
   */
  public static ArrayList<MultiDownLoadDBHelper.Info> getDownloadInfoByState(int state)
  {
    updateListToDB();
    if (mMultiDownloadDB != null)
      return mMultiDownloadDB.getDownLoadRecordListByState(state);
    return null;
  }

  private static ArrayList<MultiDownLoadDBHelper.Info> getDownloadInfoList()
  {
    updateListToDB();
    if (mMultiDownloadDB != null)
      return mMultiDownloadDB.getDownLoadRecordList();
    return null;
  }

  /**
   * Linear search for the first entry with an equal name; a null name or a missing list gives -1.
   */
  private static int getPositionByName(String name)
  {
    if ((mInfoList == null) || (name == null))
      return -1;
    for (int i = 0; i < mInfoList.size(); i++)
      if (name.equals(mInfoList.get(i).name))
        return i;
    return -1;
  }

  private static void addToList(MultiDownLoadDBHelper.Info in)
  {
    if ((mInfoList != null) && (in != null))
      mInfoList.add(in);
  }

  /**
   * Expects a valid index from getPositionByName; callers check for -1 first.
   */
  private static void delPosition(int position)
  {
    if (mInfoList != null)
      mInfoList.remove(position);
  }

  private static MultiDownLoadDBHelper.Info getPosition(int position)
  {
    if (mInfoList == null)
      return null;
    return mInfoList.get(position);
  }

  /**
   * A zero position or zero progress means "keep the current value", while the state is always
   * overwritten. For example, (name, 0L, 4, 100) keeps the byte offset and sets progress to 100.
   * Progress cannot be reset to 0 through this method. It changes memory only; persisting is left
   * to updateListToDB.
   */
  private static void updatePosition(String name, long position, int state, int progress)
  {
    int p = getPositionByName(name);
    if (p == -1)
      return;
    MultiDownLoadDBHelper.Info in = getPosition(p);
    if (position != 0L)
      in.position = position;
    in.state = state;
    if (progress != 0)
      in.progress = progress;
  }

  /**
   * Restarts every record left in state 1 or 2 with reflag false, so startDownload takes the
   * resume path. Any exception ends the loop and is printed.
   */
  private static void checkList()
  {
    if (mInfoList != null)
      try
      {
        for (int i = 0; i < mInfoList.size(); i++)
          if ((mInfoList.get(i).state == 1) || (mInfoList.get(i).state == 2))
            startDownload(mInfoList.get(i).id, mInfoList.get(i).name, mInfoList.get(i).url, mInfoList.get(i).appname, mInfoList.get(i).appicon, mInfoList.get(i).appsize, mInfoList.get(i).pkname, false);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  /**
   * Writes each entry's position, state and progress to the row with the same name, then closes
   * the helper. The query methods call it before reading so the database matches memory.
   */
  private static void updateListToDB()
  {
    if ((mInfoList == null) || (mMultiDownloadDB == null))
      return;
    for (int i = 0; i < mInfoList.size(); i++)
    {
      MultiDownLoadDBHelper.Info in = mInfoList.get(i);
      mMultiDownloadDB.updateStateMultiDownLoadRecord(in.name, in.position, in.state, in.progress);
    }
    mMultiDownloadDB.close();
  }

  /**
   * Clears the database and the list together so the two views stay equal.
   */
  public static void removeAllRecord()
  {
    if (mMultiDownloadDB != null)
      mMultiDownloadDB.delAllRecord();
    if (mInfoList != null)
      mInfoList.clear();
    if (mMultiDownloadDB != null)
      mMultiDownloadDB.close();
  }

  /**
   * The database row is deleted even when the name is not in memory, but the helper is closed only
   * when a list entry was found and removed.
   */
  public static void removeRecordByName(String name)
  {
    if (mMultiDownloadDB != null)
      mMultiDownloadDB.delMultiDownLoadRecord(name);
    int position = getPositionByName(name);
    if (position != -1)
    {
      delPosition(position);
      mMultiDownloadDB.close();
    }
  }

  /**
   * The server call runs on a worker thread. The result goes through points and message 0 to
   * handler, because Toast needs a looper thread. Any exception drops the award silently and shows
   * no toast.
   */
  void addpoint(final String name, final RewardIntegralPlan.REWARD_TYPE rewardType)
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          EasyPlayService eps = EasyPlayService.getEasyPlayService();
          MultiDownloadService.this.points = eps.updateIntegral(name, rewardType.getIndex());
          MultiDownloadService.this.handler.sendEmptyMessage(0);
          return;
        }
        catch (Exception e)
        {
        }
      }
    }
    .start();
  }

  /**
   * Looks up the download record by package name and deletes the file named after that record's
   * name.
   */
  private void removeApkAfterInstall(String pkgName)
  {
    if (mMultiDownloadDB != null)
    {
      MultiDownLoadDBHelper.Info inf = mMultiDownloadDB.getDownLoadRecordListByPkgName(pkgName);
      MyApplication.deleteApk(inf.name);
    }
  }

  private void register()
  {
    try
    {
      IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
      filter.addAction("android.intent.action.PACKAGE_REPLACED");
      filter.addAction("android.intent.action.PACKAGE_CHANGED");
      // Package broadcasts carry a "package:" data URI, so without this scheme the filter would
      // match none of them.
      filter.addDataScheme("package");
      this.receiver = new appChangedReceive();
      registerReceiver(this.receiver, filter);

      IntentFilter netFilter = new IntentFilter();
      netFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
      this.netReceiver = new netChangedReceiver();
      registerReceiver(this.netReceiver, netFilter);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Adds the installed package to the "mygame" JSON list when it appears in the Application list
   * cached in "gamestat"/"statcontent". The package named in the check below is skipped.
   */
  public void addtoMyGameList(String packageName)
  {
    Gson gson = new Gson();
    SharedPreferences prefs = getSharedPreferences("gamestat", 0);
    String content = prefs.getString("statcontent", "");
    List<Application> listData = gson.fromJson(content, new TypeToken<List<Application>>(){}.getType());
   
    // Empty stored content parses to null, and this returns early before any package lookup.
    if(listData==null||listData.size()<=0)
    	return;
    
    List<GameInfor> list = new ArrayList<GameInfor>();
    PackageManager pManager = getPackageManager();
    PackageInfo pak = null;
    HashMap<String,Integer> gameIds=new HashMap<String,Integer>();
    // Maps package name to id. Only the keys are used below; a duplicate package keeps its last
    // id.
    for (Application app : listData)
      {
    	gameIds.put(app.getPackageName(), app.getId());
      }
      
    try
    {
      // A lookup failure is printed and leaves pak null.
      pak = pManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }
    if (gameIds.containsKey(packageName)&&!packageName.equals("com.vee.easyGame"))
    {
        GameInfor info = new GameInfor();
        String strGameName =  pManager.getApplicationLabel(pak.applicationInfo).toString();
        info.SetGameName(strGameName);
        info.SetPackageName(packageName);
        list.add(info);
      
    }
    if ((list != null)&&(list.size()>0))
    {
      String strNew = gson.toJson(list);
      String strOld =AppPreferencesUtil.getStringPref(mContext, "mygame", "");
      // An empty string or "[]" means nothing is stored yet, so the new array is written as it is.
      // Otherwise the new array is spliced onto the stored one: old [{"a":1}] and new [{"b":2}]
      // give [{"a":1},{"b":2}].
      if (!strOld.equals("")&&!strOld.equals("[]"))
      {
        // Append the new entries to the stored JSON array
        String str = strOld.substring(0, strOld.lastIndexOf("]")) + "," + strNew.substring(1);
        AppPreferencesUtil.setStringPref(mContext, "mygame", str);
      }
      else
      {
        AppPreferencesUtil.setStringPref(mContext, "mygame", strNew);
      }

    }

  }

  /**
   * Counts records in states 1 and 2. Each state query flushes memory to the database and reads it
   * again.
   */
  public static int getRunningDownload()
  {
    ArrayList<MultiDownLoadDBHelper.Info> started = getDownloadInfoByState(1);
    ArrayList<MultiDownLoadDBHelper.Info> downloading = getDownloadInfoByState(2);
    return started.size() + downloading.size();
  }

  /**
   * Counts records in states 3 and 5, the ones showRunningNote reports as paused.
   */
  public static int getPausedDownload()
  {
    ArrayList<MultiDownLoadDBHelper.Info> stopped = getDownloadInfoByState(3);
    ArrayList<MultiDownLoadDBHelper.Info> paused = getDownloadInfoByState(5);
    return stopped.size() + paused.size();
  }

  /**
   * Finished records are those in state 4, less those whose package is now installed. For example,
   * 3 finished with 1 installed gives 2.
   */
  public static int getFinishedDownload()
  {
    ArrayList<MultiDownLoadDBHelper.Info> finished = getDownloadInfoByState(4);
    int num = finished.size();
    for(MultiDownLoadDBHelper.Info info:finished){
    	if(MyApplication.judgeInstalled(info.pkname, mContext))
    		num--;
    }
    return num;
  }

  /**
   * Notification 1000 is hidden when nothing is running or paused. Otherwise its title says how
   * many are running, paused or both: 2 running and 1 paused gives "2<running text>, 1<paused
   * text>". Each count call queries the database again.
   */
  public static void showRunningNote()
  {
    if (getRunningDownload() + getPausedDownload() <= 0)
      nm.hideNotification(1000);
    else
    {
      String title = mContext.getResources().getString(MyApplication.getNewId("string", "easygame_app_name").intValue());
      if ((getRunningDownload() > 0) && (getPausedDownload() > 0))
      {
        title = getRunningDownload() + mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_note_running").intValue()) + ", " + getPausedDownload() + mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_note_paused").intValue());
      }
      else if ((getRunningDownload() == 0) && (getPausedDownload() > 0))
        title = getPausedDownload() + mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_note_paused").intValue());
      else if ((getRunningDownload() > 0) && (getPausedDownload() == 0))
        title = getRunningDownload() + mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_note_running").intValue());
      String content = mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_goto_manager").intValue());

      nm.showNotification(title, content, DownloadManagerActivity.class, 1000);
    }
  }

  /**
   * Refreshes the running note first, then posts the finished count under a separate id, 2000, so
   * both notifications can show at once.
   */
  public static void showFinishedNote() {
      showRunningNote();
      String title = getFinishedDownload() + mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_note_finished").intValue());
      String content = mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_goto_manager").intValue());
      nm.showNotification(title, content, DownloadManagerActivity.class, 2000);
  }

  /**
   * In-memory update rows. Its entries are the objects carried by handlerUpdate messages and
   * changed by the callbacks, and startDownloadUpdate replaces the whole list when it reloads it.
   */
  private static ArrayList<ApkUpdateEntity> updateList; 

  private static MultiDownloadItem mMultiDownloadItem = null;

  private static MultiDownLoadDBHelper mMultiDownloadDB = null;

  private static ServiceDownloadCb mServiceCb = null;

  private static MultiDownloadItem.DownloadItemCb mCb = null;

  /**
   * Mirror of the download table, kept in sync by name with mMultiDownloadDB and flushed by
   * updateListToDB.
   */
  private static ArrayList<MultiDownLoadDBHelper.Info> mInfoList = null;

  private static Context mContext = null;

  /**
   * Set by the Stop methods and cleared by StartMultiDownloadService. Both AllPause callbacks read
   * it to decide whether to call stopSelf.
   */
  private static boolean mStopFlag = false;
  
  private static NotificationMgr nm = null;
  
	private static   MultiDownloadItemUpdate.DownloadItemCb mCbUpdate=null;

	private static   Handler handlerUpdate=null;
	private static MultiDownloadItemUpdate mMultiDownloadItemUpdate=null;
	private static ServiceDownloadCbUpdate mServiceCbUpdate=null;
	/**
	 * Sentinel returned by getPosition when no update entry matches.
	 */
	private static int DOWNLOAD_NO_ITEM=-1;
	
  public static void setDownloadUpdate(MultiDownloadItemUpdate.DownloadItemCb c)
  {
   mCbUpdate=c;
  }

  /**
   * Stops only update downloads, but it sets the shared mStopFlag, so either pipeline's AllPause
   * may then stop the service.
   */
  public static void StopMultiDownloadServiceUpdate(Context context)
  {
    if (mMultiDownloadItemUpdate != null)
      mMultiDownloadItemUpdate.stopAllDownload();
    mStopFlag = true;
  }

  /**
   * Uses the same gate as startDownload. A message is posted only when reflag is false and a row
   * exists for this package and name. With reflag true or no row, it still returns true and tells
   * mCbUpdate the download started, but queues nothing. Rows in state 9 return true without
   * posting.
   */
  public static boolean startDownloadUpdate(String url,  String appname,
			String appsize, String pkname,boolean reflag)
  {
	  boolean result=false;
    if ((mMultiDownloadItemUpdate == null) || (dbManger == null) || (!mMultiDownloadItemUpdate.canDownload()))
    {
      if (mContext != null)
        DataMethod.showShortToast(R.string.appmgr_update_download_limit, mContext);
      if (dbManger != null)
        dbManger.close();
    }
    else
    {
    	result=true;
      if (!reflag && dbManger.haveMultiDownLoadRecord(pkname, appname))
      {
        // Rows the update check wrote after onCreate are picked up here.
        updateList = dbManger.getAllUpdate();
        // Relies on the reloaded list containing pkname.
        int position = getPosition(pkname);
        ApkUpdateEntity inf = updateList.get(position);

        if (inf.state == 9){
          return result;
        }
        if (handlerUpdate.hasMessages(START_DOWNLOAD, inf));
        // Drops a pending start for the same entry object, so at most one start is queued.
        handlerUpdate.removeMessages(START_DOWNLOAD, inf);
        handlerUpdate.sendMessage(handlerUpdate.obtainMessage(START_DOWNLOAD, inf));
      }

      if (mCbUpdate != null)
      {
        mCbUpdate.DownloadStart(pkname, appname);
      }

      dbManger.close();
    }
    return result;
  }
  /**
   * Only the stored name is trimmed, so a stored "a.b " matches the argument "a.b", but " a.b" as
   * the argument does not. Returns the first match, or DOWNLOAD_NO_ITEM.
   */
  private static int getPosition(String pkgname)
  {
	  int position=DOWNLOAD_NO_ITEM;
    for (int i=0,count=updateList.size(); i <count ; i++)
    {
    	 ApkUpdateEntity info = updateList.get(i);
      String name = info.getPkgname().toString();
      if (pkgname.equals(name.trim())){
        position = i;
    break;
      }
     }

    return position;
  }
  /**
   * Uses the same rule as updatePosition, where zero position or progress keeps the current value.
   * Unlike that method, it writes the changed row to dbManger at once. Returns null when the
   * package is unknown.
   */
  private ApkUpdateEntity updatePositionUpdate(String pkgname,  long position,
			int state,int progress)
  {
	  ApkUpdateEntity  info=null;
    int p = getPosition(pkgname);
    if (p == DOWNLOAD_NO_ITEM)
      return info;
     info = updateList.get(p);
    if (position != 0L)
      info.position = position;
    info.state = state;
    if (progress != 0)
      info.progress = progress;
    dbManger.updateDownload(pkgname, info.getName(), info.position , info.progress, info.state);
    return info;
  }

  /**
   * Delegates installation to UpdateConstantUpdate with the service's mContext.
   */
  private void install(String pkgname, Context context, String appname, String vername) {
	UpdateConstantUpdate.intallApk(pkgname, appname, vername,mContext);
 
}
  /**
   * Receives update-worker events. Each event sets the entry's state through updatePositionUpdate
   * (error 7, progress 2, pause 3, finish 4 with 100) and then forwards it to mCbUpdate when one
   * is set.
   */
  class ServiceDownloadCbUpdate
		implements MultiDownloadItemUpdate.DownloadItemCb
	{
     ServiceDownloadCbUpdate()
     {

     }

     public void DownloadError(String pkgname,String appname)
     {
       updatePositionUpdate(pkgname, 0L, 7, 0);
      if (mCbUpdate != null)
       {
         mCbUpdate.DownloadError(pkgname,appname);
      }
     }

     /**
      * Expects the finished package to have an entry in updateList, since its name and version are
      * read for the install call.
      */
     public void DownloadFinish(String pkgname,String appname)
     {
      ApkUpdateEntity info = updatePositionUpdate(pkgname, 0L, 4,
				100);

       DataMethod.showShortToast(R.string.appmgr_update__download_success, mContext);
       install(pkgname, mContext, info.getName(), info.getVersionname());
       if (mCbUpdate != null)
       {
         mCbUpdate.DownloadFinish(pkgname,appname);
       }
     }

     public void DownloadStart(String pkgname,String appname)
     {
     }

     public void DownloadUpdate(String pkgname,String appname ,int pro )
     {
    updatePositionUpdate(pkgname, 0L, 2, pro);
       if (mCbUpdate != null)
       {
         mCbUpdate.DownloadUpdate(pkgname,appname, pro);
       }
     }

     public void DownloadPause(String pkgname,String appname,long position)
     {
   updatePositionUpdate(pkgname, position, 3, 0);
       if (mCbUpdate != null)
       {
         mCbUpdate.DownloadPause(pkgname, appname, position);
       }
     }

     /**
      * Persists every update row before any stopSelf, so onDestroy finds the database already up
      * to date.
      */
     public void AllPause()
     {
     	updateListToDBUpdate();
       if (mStopFlag)
       {
         stopSelf();
       }
       if (mCbUpdate != null)
       {
         mCbUpdate.AllPause();
       }
     }
   }
  
  /**
   * Needs both updateList and dbManger to be non-null, which is why onDestroy calls it before
   * closing dbManger.
   */
  private static void updateListToDBUpdate()
  {
    for (int i = 0; i < updateList.size(); i++)
    {
      ApkUpdateEntity info = updateList.get(i);
      dbManger.updateDownload(info.getPkgname(), info.getName(), info.position , info.progress, info.state);
    }
  }
  
	/**
	 * Works like stopDownload for update entries: it marks state 3 in memory, posts STOP and
	 * reports the current progress to mCbUpdate.
	 */
	public static void stopDownloadUpdate(String pkname) {
	    int position = getPosition(pkname);
	    if (position != DOWNLOAD_NO_ITEM)
	    {
	    	ApkUpdateEntity inf = updateList.get(position);
	      if (inf != null)
	      {
	        inf.state = 3;
	        if (handlerUpdate.hasMessages(STOP_DOWNLOAD, inf))
	          handlerUpdate.removeMessages(STOP_DOWNLOAD, inf);
	        handlerUpdate.sendMessage(handlerUpdate.obtainMessage(STOP_DOWNLOAD, inf));
	        if (mCbUpdate != null)
	          mCbUpdate.DownloadPause(pkname, inf.getName(), inf.progress);
	      }
	    }
	}
	
	public static ApkUpdateEntity getDownloadInfoByNameUpdate(String pkgname)
	  {
	    int position = getPosition(pkgname);
	    return position == DOWNLOAD_NO_ITEM ? null : updateList.get(position);
	  }

  /**
   * Shared by mHandler and handlerUpdate; each handler reads msg.obj as its own record type.
   */
  static final int STOP_DOWNLOAD=2;
  /**
   * Callback for handlerUpdate. Returning false lets Handler also run its own handleMessage, which
   * is empty for a plain Handler.
   */
  public boolean handleMessage(Message msg)
  { ApkUpdateEntity inf = (ApkUpdateEntity)msg.obj;
    switch(msg.what)
    {
    case START_DOWNLOAD:
      // Resumes from the entry's stored byte position, using the download address kept on the
      // entry.
      mMultiDownloadItemUpdate.startDownload(inf.getPkgname(), inf.getName(), inf.getVersionname(), inf.getDownload(),null,inf.position);
     
      break;

    case STOP_DOWNLOAD:

      if (mMultiDownloadItemUpdate != null)
        mMultiDownloadItemUpdate.stopDownload(inf.getPkgname());
      break;
    default:
    }
    return false;
      
  }

  /**
   * Executes queued starts and stops for download records. A start also shows a toast with the app
   * name and refreshes the running notification.
   */
  private static Handler mHandler = new Handler()
  {
    public void handleMessage(Message msg)
    {
      MultiDownLoadDBHelper.Info inf = (MultiDownLoadDBHelper.Info)msg.obj;
      switch (msg.what)
      {
      case START_DOWNLOAD:
        // Resumes from inf.position, which startDownload keeps in memory even when it resets the
        // database row.
        MultiDownloadService.mMultiDownloadItem.startDownload(inf.name, inf.url, null,inf.position);
        Toast.makeText(MultiDownloadService.mContext, MultiDownloadService.mContext.getResources().getString(MyApplication.getNewId("string", "easygame_download_start").intValue()) + inf.appname, Toast.LENGTH_SHORT).show();
        MultiDownloadService.showRunningNote();
        break;
      case STOP_DOWNLOAD:
        if (MultiDownloadService.mMultiDownloadItem != null)
          MultiDownloadService.mMultiDownloadItem.stopDownload(inf.name);
        MultiDownloadService.showRunningNote();
        break;
      }
    }
  };

  /**
   * Receives download-worker events. It updates the list entry by name, persists when the state
   * changes, and forwards to mCb.
   */
  class ServiceDownloadCb
    implements MultiDownloadItem.DownloadItemCb
  {
    ServiceDownloadCb()
    {
    }

    public void DownloadError(String name)
    {
      // An error is stored as state 3, so the record counts as paused in getPausedDownload and is
      // not restarted by checkList.
      MultiDownloadService.updatePosition(name, 0L, 3, 0);
      MultiDownloadService.updateListToDB();
      MultiDownloadService.showRunningNote();
      if (MultiDownloadService.mCb != null)
        MultiDownloadService.mCb.DownloadError(name);
    }

    
    public void DownloadStart(String name) { 
    }

    public void DownloadFinish(String name) {
      MultiDownloadService.updatePosition(name, 0L, 4, 100);
      MultiDownloadService.updateListToDB();
      // The ".apk" check ignores case, so "GAME.APK" also starts installation.
      if (name.toLowerCase().endsWith(".apk"))
        MyApplication.startInstall(name,MultiDownloadService.mContext);
      // Looked up before the thread starts so the worker uses a fixed record; info.id is narrowed
      // to int for the report.
      final MultiDownLoadDBHelper.Info info = MultiDownloadService.getDownloadInfoByName(name);
      final String username = UserPreferenceUtil.getStringPref(MultiDownloadService.mContext, "username", "");
      final boolean isOnLine = (UserPreferenceUtil.getBooleanPref(MultiDownloadService.mContext, "isonline", false));
      new Thread()
      {
        public void run()
        {
  		// Background priority, so the report does not compete with the UI.
  		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
          try
          {
            EasyPlayService easyplaySvr = EasyPlayService.getEasyPlayService();
            if (easyplaySvr != null)
            {
              DownloadRecord dr = new DownloadRecord();
              dr.setAppId(((int)info.id));
              dr.setDownloadTime(new Date(System.currentTimeMillis()));
              dr.setChannelId(MyApplication.CHANNEL_ID);
              // The user name is attached only when "isonline" is true; otherwise the record is
              // sent without a user.
              if (isOnLine)
                dr.setUserName(username);
              else {
                dr.setUserName(null);
              }

              easyplaySvr.addDownloadRecord(dr);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      .start();
      if (isOnLine) {
        MultiDownloadService.this.addpoint(username, RewardIntegralPlan.REWARD_TYPE.SUCCESS_DOWNLOAD_GAME);
      }
      if (MultiDownloadService.mCb != null)
        MultiDownloadService.mCb.DownloadFinish(name);
      MultiDownloadService.showFinishedNote();

    }

    /**
     * Progress ticks change memory only, with no database write per tick. They reach the database
     * at the next updateListToDB, for example on pause or finish.
     */
    public void DownloadUpdate(String name, int pro, long position)
    {
      MultiDownloadService.updatePosition(name, position, 2, pro);
      if (MultiDownloadService.mCb != null)
        MultiDownloadService.mCb.DownloadUpdate(name, pro, position);
    }

    public void DownloadPause(String name, long position)
    {
      MultiDownloadService.updatePosition(name, position, 3, 0);
      MultiDownloadService.updateListToDB();
    }

    /**
     * Flushes every record before a possible stopSelf, then tells the UI that all downloads are
     * paused.
     */
    public void AllPause()
    {
      MultiDownloadService.updateListToDB();
      if (MultiDownloadService.mStopFlag) {
        MultiDownloadService.this.stopSelf();
      }
      if (MultiDownloadService.mCb != null)
        MultiDownloadService.mCb.AllPause();
    }
  }

  /**
   * Handles package install and replace broadcasts for both pipelines.
   */
  private class appChangedReceive extends BroadcastReceiver
  {
    private appChangedReceive()
    {
    	
    }

    public void onReceive(Context context, Intent intent)
    {
      try
      {
        String packageName = intent.getData().getSchemeSpecificPart();
        String type = intent.getAction();
        // On replace or change, the first update entry for the package decides the outcome. When
        // its version equals the installed one (case and spaces ignored), the entry and its row
        // are removed and observers are signalled with 6 and 20. The method returns after that
        // first match either way. With no matching entry, codes 3 and 4 are sent instead.
        if (type.equals("android.intent.action.PACKAGE_REPLACED") || type.equals("android.intent.action.PACKAGE_CHANGED"))
        {
        	ApkUpdateEntity  info=null;
        	for (Iterator<ApkUpdateEntity> iterator = updateList.iterator(); iterator.hasNext();) {
        		info = iterator.next();
        		if (info.getPkgname().equals(packageName))
                  {
                    String updateVersion = info.getVersionname().toLowerCase().trim();
                    String installedVersion = UpdateConstantUpdate.getVerName(context, packageName).toLowerCase().trim();
                    // Drop the pending update once the installed version matches it
                    if (updateVersion.equals(installedVersion))
                    {
                      updateList.remove(info);
                      dbManger.deleteUninstallDataInfo(packageName, info.getName());	
                      CheckshotObserver.getInstance(context).onChange(6);
                      UpdateUndownbsever.getInstance(context).onChange(20);
                    }
                    return;
                  }
			}
           CheckshotObserver.getInstance(context).onChange(3);
           CheckshotObserver.getInstance(context).onChange(4);
          return;
          
        }
        
        // PACKAGE_ADDED is handled only while getRunningPkgName reports this app's own package.
        if ((!MyApplication.getRunningPkgName(context).equals(context.getPackageName())) || (intent.getAction() != "android.intent.action.PACKAGE_ADDED"))
          return;
        MultiDownloadService.this.addtoMyGameList(packageName);
        // When "removeafterinstall" is true (default false), the downloaded file for the package
        // is deleted.
        if (AppPreferencesUtil.getBooleanPref(context, "removeafterinstall", false)) {
          MultiDownloadService.this.removeApkAfterInstall(packageName);
        } 
        else {
          MultiDownloadService.mMultiDownloadDB.getDownLoadRecordListByPkgName(packageName);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Reacts to connectivity changes by reaching the remote service and pausing file downloads off
   * Wi-Fi.
   */
  private class netChangedReceiver extends BroadcastReceiver
  {
    private netChangedReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");

      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
      if ((activeNetInfo != null) && (activeNetInfo.isAvailable()))
      {
        try
        {
          EasyPlayService.getEasyPlayService();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        
        // Pause running downloads when the connection is not Wi-Fi
        if (!activeNetInfo.getTypeName().contains("WIFI"))
        {
          // Only the file-download worker is stopped here; update downloads keep running. No toast
          // appears when nothing is in state 1 or 2.
          int size = MultiDownloadService.getRunningDownload();
          if ((MultiDownloadService.mMultiDownloadItem != null) && (size > 0))
          {
            Toast.makeText(context, context.getResources().getString(MyApplication.getNewId("string", "easygame_download_break").intValue()), Toast.LENGTH_SHORT).show();
            MultiDownloadService.mMultiDownloadItem.stopAllDownload();
          }
        }
      }
    }
  }
}
