/*
 * Edits the whitelist of apps that process clearing leaves unticked. The selection starts from
 * what the ProcessFilter already holds and is written back with save in onStop. Changes therefore
 * persist whenever the screen stops, not only when back is pressed. ProcessClearActivity builds a
 * filter with the same arguments in its initData, so the saved list decides which running apps
 * start unticked there.
 */
package com.talvirio.guard.ui.sysclear;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.ProcessFilter;
import com.talvirio.guard.util.appmgr.AppManagerUtil;

import java.util.ArrayList;
import java.util.List;

public class ProcessClearWhiteListActivity extends Activity implements HeaderView.OnHeaderClickListener,
      AdapterView.OnItemClickListener {

   private ListView mList;
   private List<String> mCheckList = new ArrayList<String>();
   private ProcessFilter mFilter;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.process_clear_white_list);
      // initViews runs before mCheckList is filled, but rows are drawn only after onCreate
      // returns, so saved entries still show as ticked.
      initViews();
      mFilter=new ProcessFilter(this, 0);
      // Copied into a separate list, so edits stay local until onStop saves them.
      mCheckList.addAll(mFilter.get());
   }
   private void initViews() {
      HeaderView headerView = (HeaderView) findViewById(R.id.process_clear_white_list_header);
      headerView.setOnHeaderClickListener(this);

      mList = (ListView) findViewById(R.id.process_clear_white_list);
      // Every installed app is listed, not only the running ones.
      mList.setAdapter(new AppsAdapter(this, AppManagerUtil.getInstalledApps(this)));
      mList.setOnItemClickListener(this);

      initTopBar();
   }
   private void initTopBar() {
      TextView textView = (TextView) findViewById(R.id.top_bar_info);
      textView.setText(R.string.process_clear_white_list_detail);
   }
   @Override
   public void OnHeaderClick(View v, int btnType) {
      switch (btnType) {

         case HeaderView.HEADER_BACK:
            // 返回
            finish();
            break;
      }
   }
   @Override
   protected void onStop() {
      super.onStop();
      // 将白名单单独保存
      mFilter.save(mCheckList);
   }
   @Override
   public void onItemClick(AdapterView<?> adapter, View view, int location, long arg3) {
      // List中的App的选择框交互
      CheckBoxView checkBoxView = (CheckBoxView) view.findViewById(R.id.app_check);
      // Toggle: the new state is the inverse of the current one, and the list is changed to match.
      boolean isChecked = checkBoxView.isChecked()?false:true;
      checkBoxView.setChecked(isChecked);
      ApplicationInfo info = (ApplicationInfo) adapter.getAdapter().getItem(location);
      if (isChecked) {
         mCheckList.add(info.packageName);
      } else {
         mCheckList.remove(info.packageName);
      }
   }
   private class AppsAdapter extends SimpleBaseAdapter<ApplicationInfo> {
      private PackageManager pm;
      public AppsAdapter(Context context, List<ApplicationInfo> list) {
         super(context, list);
         pm = mContext.getPackageManager();
      }
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // A new row is inflated per position, ticked only when its package is in mCheckList.
         ApplicationInfo item=mList.get(position);
         LinearLayout layout = (LinearLayout) mLI.inflate(R.layout.process_clear_white_list_item, null);
         ImageView iconView = (ImageView) layout.findViewById(R.id.app_icon);
         iconView.setImageDrawable(item.loadIcon(pm));
         TextView nameView = (TextView) layout.findViewById(R.id.app_name);
         nameView.setText(item.loadLabel(pm));
         CheckBoxView checkBoxView = (CheckBoxView) layout.findViewById(R.id.app_check);
         if (mCheckList.contains(item.packageName)) {
            checkBoxView.setChecked(true);
         }
         return layout;
      }
   }
}
