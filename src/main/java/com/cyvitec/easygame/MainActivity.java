/*
 * Builds the home screen: a tab host with an ads tab and a hot-games tab, each hosting its own
 * activity. A splash activity is started on top at once. The screen width is stored in
 * MyApplication for later layout use, and the title bar re-checks stored messages each time the
 * screen comes back.
 */
package com.cyvitec.easygame;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.widget.MainTitle;
import com.talvirio.guard.R;

/**
 * 游戏中心首页：标题栏（搜索、个人中心、下载、设置、新消息标记）与两个标签页（推荐广告、热门游戏）。
 * 启动时先显示会自行关闭的闪屏 LogoActivity（登录、更新检查、下载服务）。
 */
public class MainActivity extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_main);
		MyApplication.width = getResources().getDisplayMetrics().widthPixels;
		TabHost host = getTabHost();
		host.addTab(host.newTabSpec("ads").setIndicator(getString(R.string.easygame_tab_ads))
				.setContent(new Intent(this, MainTab1Activity.class)));
		host.addTab(host.newTabSpec("hot").setIndicator(getString(R.string.easygame_tab_hot))
				.setContent(new Intent(this, MainTab2Activity.class)));
		// Started last, after both tabs exist, so the splash covers a finished home screen and
		// returns to it when it closes.
		startActivity(new Intent(this, LogoActivity.class));
	}

	/** 标题栏显示时，按已存的系统消息点亮“新”标记 */
	@Override
	protected void onResume() {
		super.onResume();
		((MainTitle) findViewById(R.id.easygame_title)).checkNews();
	}
}
