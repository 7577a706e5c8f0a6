/*
 * Lists apps with their cache sizes and clears cache on a button press. The list comes from
 * SysClearManager, and whether GuardService is alive decides between clearing only the ticked
 * packages and calling oneKeyCacheClear with no selection. initData must run before initViews,
 * because the adapter and updateTopBar both read mAppCacheList. Ticked package names collect in
 * mClearList, which the row adapter also reads to restore each checkbox. After a clear that
 * reports a positive size, the rows are redrawn and the summary is recomputed from the same list.
 */
package com.talvirio.guard.ui.sysclear;

import android.app.Activity;
import android.content.Context;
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
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.ColorString;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.sysclear.AppCacheInfo;
import com.talvirio.guard.util.sysclear.SysClearManager;

import java.util.ArrayList;
import java.util.List;

public class CacheClearActivity extends Activity implements HeaderView.OnHeaderClickListener, AdapterView.OnItemClickListener,
      View.OnClickListener {
   private ListView mListView;
   private List<String> mClearList = new ArrayList<String>();
   private int appCount = 0;
   private long totalSize = 0;
   /**
    * Taken from whether GuardService is alive; it decides both whether rows can be ticked and
    * which clear call onClick makes.
    */
   private boolean hasRoot = false;

   private List<AppCacheInfo> mAppCacheList;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.cache_clear);
      initData();
      initViews();
   }
   /**
    * 获取各种必要的数据
    */
   private void initData() {
      hasRoot = GuardService.isServiceAlive();
      SysClearManager sysClearManager = SysClearManager.getInstance();
      // The adapter and updateTopBar keep this same list object, so rows and summary show its
      // current contents each time they are redrawn.
      mAppCacheList = sysClearManager.getAppCacheInfoList();
   }
   private void initViews() {
      HeaderView headerView = (HeaderView) findViewById(R.id.cache_clear_header);
      headerView.setOnHeaderClickListener(this);
      mListView = (ListView) findViewById(R.id.cache_clear_list);
      mListView.setAdapter(new AppCacheAdapter(this, mAppCacheList));
      mListView.setOnItemClickListener(this);
      Button clearBtn= (Button) findViewById(R.id.cache_clear_all);
      clearBtn.setOnClickListener(this);
      updateTopBar();
   }
   private void updateTopBar(){
      TextView textView = (TextView) findViewById(R.id.top_bar_info);
      String meminfo = getResources().getString(R.string.cache_clear_detail);
      // Count and total are rebuilt from scratch on every call, and totalSize is reset first so
      // repeated calls do not add up; entries of 2 MB and 3 MB give 5 MB every time.
      appCount = mAppCacheList.size();
      totalSize=0;
      for (AppCacheInfo appInfo: mAppCacheList){
         totalSize +=appInfo.mSize;
      }
      meminfo = String.format(meminfo, appCount, ByteUtil.format(totalSize));
      ColorString msp = new ColorString(meminfo);
      // Each highlight is given the same text that String.format inserted above, so both must use
      // identical formatting.
      msp.setColor(new ColorString.ColorStringItem(String.valueOf(appCount), Color.GREEN));
      msp.setColor(new ColorString.ColorStringItem(ByteUtil.format(totalSize), Color.GREEN));
      // If building the styled text throws, setText is skipped and the previous summary stays on
      // screen.
      try {
         textView.setText(msp.build());
      } catch (Exception e) {
      }
   }
   @Override
   public void OnHeaderClick(View v, int option) {
      switch (option) {
         case HeaderView.HEADER_BACK:
            finish();
            break;
      }
   }
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int location, long id) {
      // Without root, taps are ignored, since rows have no visible checkbox and nothing can be
      // selected.
      if (hasRoot) {
         CheckBoxView checkBoxView = (CheckBoxView)view.findViewById(R.id.app_check);
         boolean isChecked = checkBoxView.isChecked()?false:true;
         checkBoxView.setChecked(isChecked);
         AppCacheInfo info = (AppCacheInfo) parent.getAdapter().getItem(location);
         if (isChecked) {
            // The contains check keeps each package at most once, so a single remove is enough
            // when the row is unticked.
            if (!mClearList.contains(info.mPackageName)) {
               mClearList.add(info.mPackageName);
            }
         } else {
            mClearList.remove(info.mPackageName);
         }
      }
   }
   @Override
   public void onClick(View view) {
      long size=0;
      if(hasRoot){
         // Only ticked packages are passed; an empty mClearList is passed as it is.
         size = SysClearManager.getInstance().cacheClear(mClearList);
      }else {
         size = SysClearManager.getInstance().oneKeyCacheClear();
      }
      // A zero or negative result skips the redraw and shows no toast.
      if(size >0) {
         mListView.invalidateViews();
         ((AppCacheAdapter) mListView.getAdapter()).notifyDataSetChanged();
         String show = getResources().getString(R.string.cache_clear_show);
         DataMethod.showShortToast(String.format(show, ByteUtil.format(size)), this);
         updateTopBar();
      }
   }
   private class AppCacheAdapter extends SimpleBaseAdapter<AppCacheInfo> {
      public AppCacheAdapter(Context context, List<AppCacheInfo> list) {
         super(context, list);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // A new row is inflated for every position and convertView is not reused; the checkbox
         // state is read from mClearList, so ticks survive scrolling.
         AppCacheInfo item=mList.get(position);
         LinearLayout layout = (LinearLayout) mLI.inflate(R.layout.cache_clear_item, null);
         ImageView iconView = (ImageView) layout.findViewById(R.id.app_icon);
         iconView.setImageDrawable(item.mIcon);
         TextView titleView = (TextView) layout.findViewById(R.id.app_name);
         titleView.setText(item.mName);
         TextView sizeView = (TextView) layout.findViewById(R.id.app_info);
         sizeView.setText(ByteUtil.format(item.mSize));
         CheckBoxView checkBoxView = (CheckBoxView) layout.findViewById(R.id.app_check);
         if (hasRoot) {
            checkBoxView.setChecked(mClearList.contains(item.getPackageName()));
         }else{
            // INVISIBLE keeps the checkbox's space in the row, so rows line up the same with or
            // without root.
            checkBoxView.setVisibility(View.INVISIBLE);
         }
         return layout;
      }
   }
}
