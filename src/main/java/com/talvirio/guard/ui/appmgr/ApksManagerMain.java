/*
 * Hosts two APK screens as tabs, one for installed and one for uninstalled packages, and finishes
 * when the header's back option is clicked. initViews walks two parallel arrays by index: entry i
 * of mTabItemTextId names and labels tab i, and entry i of mTabItemClass is the activity launched
 * as its content.
 */
package com.talvirio.guard.ui.appmgr;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;

/**
 * 安装包管理主界面
 */
public class ApksManagerMain extends TabActivity implements HeaderView.OnHeaderClickListener {

    /**
     * Must keep the same length and order as mTabItemClass, since initViews reads both with one
     * index.
     */
    private int[] mTabItemTextId = { R.string.apks_installed, R.string.apks_uninstalled };

    private Class[] mTabItemClass = { ApksManagerInstalled.class, ApksManagerUninstalled.class };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appmgr_apks_main);

        initViews();
    }

    private void initViews() {
        // 页眉
        HeaderView headerView = (HeaderView) findViewById(R.id.appmgr_apks_header);
        headerView.setOnHeaderClickListener(this);

        // 布局
        TabHost tab = getTabHost();
        for (int i = 0; i < mTabItemTextId.length; i++) {
            TabHost.TabSpec tabSpec = tab.newTabSpec(getString(mTabItemTextId[i])).setIndicator(getTabItemView(i))
                    .setContent(getTabItemIntent(i));
            tab.addTab(tabSpec);
            // getChildAt(i) refers to the tab just added, because addTab appends it as the i-th
            // child of the tab widget.
            tab.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
        }
    }

    private View getTabItemView(int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);

        TextView tabLabel = (TextView) view.findViewById(R.id.tab_label);
        tabLabel.setText(mTabItemTextId[index]);

        return view;
    }

    private Intent getTabItemIntent(int index) {
        return new Intent(this, mTabItemClass[index]);
    }

    @Override
    public void OnHeaderClick(View v, int option) {
        switch (option) {
            case HeaderView.HEADER_BACK:
                // 返回
                finish();
                break;
            default:
                break;
        }
    }
}
