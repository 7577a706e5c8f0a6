/*
 * Lists running apps with their private dirty memory, lets the user tick which to stop, and stops
 * them when the clear button is pressed. initData pre-ticks every running package that the
 * ProcessFilter does not contain. onClick kills each ticked process. updateTopBar then drops those
 * packages from mAppList and mMemList, empties mCheckList and redraws the summary. mFreeMem adds
 * up the bytes freed so far, and the summary adds it to the available memory read once at start.
 * The header's settings button opens ProcessClearWhiteListActivity, which edits the same filter.
 */
package com.talvirio.guard.ui.sysclear;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.ColorString;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.ProcessFilter;
import com.talvirio.guard.util.appmgr.AppManagerUtil;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.sysclear.MemInfo;

import java.util.ArrayList;
import java.util.List;

public class ProcessClearActivity extends Activity implements HeaderView.OnHeaderClickListener,
      AdapterView.OnItemClickListener, View.OnClickListener {

   private ListView mListView;
   /**
    * Shared with the adapter; updateTopBar removes cleared packages from this list in place.
    */
   private List<PackageInfo> mAppList;
   private List<String> mCheckList = new ArrayList<String>();
   private List<MemInfo> mMemList;
   /**
    * Sum of private dirty bytes of processes killed on this screen; mAvailMem below is read once
    * in initData and never refreshed.
    */
   private long mFreeMem = 0;
   private long mAvailMem = 0;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.process_clear);

      initData();
      initViews();
   }
   /**
    * 获取各种必要的数据
    */
   private void initData() {
      mAppList = AppManagerUtil.getRunningApps(this);
      mMemList = AppManagerUtil.getMemoryInfo(this);
      // Packages in the filter start unticked; every other running package starts ticked.
      ProcessFilter filter = new ProcessFilter(this, 0);
      for (PackageInfo appInfo : mAppList) {
         if (!filter.contains(appInfo.packageName)) {
            mCheckList.add(appInfo.packageName);
         }
      }
      mAvailMem = AppManagerUtil.getAvailMem(this);
   }

   void initViews() {
      HeaderView headerView = (HeaderView) findViewById(R.id.process_clear_header);
      headerView.setOnHeaderClickListener(this);
      mListView = (ListView) findViewById(R.id.process_clear_list);
      mListView.setAdapter(new AppsAdapter(this, mAppList));
      mListView.setOnItemClickListener(this);
      Button button = (Button) findViewById(R.id.process_clear_all);
      button.setOnClickListener(this);
      initTopBar();
   }

   /**
    * 初始化标题
    */
   void initTopBar() {
      int appCount = mAppList.size();
      // The shown figure is the start value plus everything freed since; 500 MB available plus 120
      // MB freed shows 620 MB.
      String availMem = ByteUtil.formatToMb(mAvailMem + mFreeMem);
      TextView textView = (TextView) findViewById(R.id.top_bar_info);
      String meminfo = getResources().getString(R.string.process_clear_detail);
      meminfo = String.format(meminfo, appCount, availMem);
      ColorString msp = new ColorString(meminfo);
      msp.setColor(new ColorString.ColorStringItem(String.valueOf(appCount), Color.GREEN));
      msp.setColor(new ColorString.ColorStringItem(availMem, Color.GREEN));
      try {
         textView.setText(msp.build());
      } catch (Exception e) {
      }
   }

   @Override
   public void OnHeaderClick(View v, int option) {
      switch (option) {

         case HeaderView.HEADER_BACK:
            // 返回
            finish();
            // finish() does not return early, so the observer is still notified after it.
            CheckshotObserver.getInstance(this).onChange(1);
            break;
         case HeaderView.HEADER_SETTING:
            // 进入白名单页面
            startActivity(new Intent(this, ProcessClearWhiteListActivity.class));
            break;
      }
   }

   @Override
   public void onItemClick(AdapterView<?> adapter, View view, int location, long arg3) {
      // List中的App的选择框交互
      CheckBoxView checkBoxView = (CheckBoxView) view.findViewById(R.id.app_check);
      boolean isChecked = checkBoxView.isChecked()?false:true;
      checkBoxView.setChecked(isChecked);
      PackageInfo info = (PackageInfo) adapter.getAdapter().getItem(location);
      // The add and remove alternate with the row's checkbox, which the adapter ticks exactly when
      // the package is already in mCheckList.
      if (isChecked) {
         mCheckList.add(info.packageName);
      } else {
         mCheckList.remove(info.packageName);
      }
   }

   /**
    * 更新标题栏，去除清理过的应用
    */
   private void updateTopBar() {
      // The cleared apps leave the list, so mCheckList is emptied after the clear.
      for (String packageName : mCheckList) {
         // Breaking right after remove avoids going on with a for-each over a list that was just
         // changed, which would throw ConcurrentModificationException; only the first matching
         // entry is removed.
         for (PackageInfo appInfo : mAppList) {
            if (appInfo.packageName.equals(packageName)) {
               mAppList.remove(appInfo);
               break;
            }
         }
         // The same early break applies here, so a package with several MemInfo entries loses only
         // its first one per pass.
         for (MemInfo memInfo : mMemList) {
            if (memInfo.packageName.equals(packageName)) {
               mMemList.remove(memInfo);
               break;
            }
         }
      }
      // Emptied because every ticked package has just left the lists; rows that remain are drawn
      // unticked.
      mCheckList.clear();
      initTopBar();
   }

   @Override
   public void onClick(View view) {
      // 清理
      // 获得清理了多少应用
      int appCount = 0;
      // 获得清理了多少内存
      long memSize = 0;
      // Each MemInfo entry of a ticked package counts once, so two ticked entries of 10 MB and 5
      // MB give appCount 2 and 15 MB.
      for (MemInfo memInfo : mMemList) {
         if (mCheckList.contains(memInfo.packageName)) {
            appCount++;
            memSize += memInfo.getPrivateDirty();
            // 对进程停止运行
            doKillApp(memInfo.getPackageName(),memInfo.getPid());
         }
      }
      // 清理完弹出提示
      String showInfo = getResources().getString(R.string.process_clear_show);
      DataMethod.showShortToast(String.format(showInfo, appCount, ByteUtil.format(memSize)), this);
      mListView.invalidateViews();
      // Must be updated before updateTopBar, because initTopBar reads mFreeMem when it builds the
      // summary.
      mFreeMem += memSize;
      // The lists are pruned first and the adapter is notified afterwards, so the redraw sees the
      // shortened mAppList.
      updateTopBar();
      ((AppsAdapter) mListView.getAdapter()).notifyDataSetChanged();
   }
   private void doKillApp(String packageName, int pid){
      // With the root service alive the process is killed by pid through a shell command;
      // otherwise killBackgroundProcesses is asked to stop the package's background processes.
      if (GuardService.isFoxRootServiceAlive()) {
         NativeManager.exec("kill " + pid, false);
      } else {
         ActivityManager activityManager= (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
         activityManager.killBackgroundProcesses(packageName);
      }
   }
   private class AppsAdapter extends SimpleBaseAdapter<PackageInfo> {
      private PackageManager pm;

      public AppsAdapter(Context context, List<PackageInfo> list) {
         super(context, list);
         pm = mContext.getPackageManager();
      }
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // Rows are inflated fresh each time, so the checkbox is only ever set to true and stays
         // at the layout default otherwise.
         PackageInfo item=mList.get(position);
         LinearLayout layout = (LinearLayout) mLI.inflate(R.layout.process_clear_item, null);
         ImageView iconView = (ImageView) layout.findViewById(R.id.app_icon);
         iconView.setImageDrawable(item.applicationInfo.loadIcon(pm));
         TextView nameView = (TextView) layout.findViewById(R.id.app_name);
         nameView.setText(item.applicationInfo.loadLabel(pm));
         CheckBoxView checkBoxView = (CheckBoxView) layout.findViewById(R.id.app_check);
         if (mCheckList.contains(item.packageName)) {
            checkBoxView.setChecked(true);
         }
         TextView meminfoView = (TextView) layout.findViewById(R.id.app_meminfo);
         // If no MemInfo matches the package, the memory text keeps whatever the layout gives it.
         for (MemInfo memInfo : mMemList) {
            if (memInfo.getPackageName().equals(item.packageName)) {
               String meminfo = mContext.getResources().getString(R.string.process_clear_meminfo);
               meminfo = String.format(meminfo, ByteUtil.format(memInfo.getPrivateDirty()));
               meminfoView.setText(meminfo);
               break;
            }
         }
         return layout;
      }
   }
}
