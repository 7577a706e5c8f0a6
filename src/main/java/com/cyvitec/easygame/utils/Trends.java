/*
 * Fetches news lists from EasyPlayService on a fresh thread per call and reports each result to
 * the caller's Handler. The result arrives as a Message carrying the list as obj and a what code,
 * or as an empty message with what 1000 when the service returns null.
 */
package com.cyvitec.easygame.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.vee.easyplay.bean.rom.News;
import com.vee.easyplay.service.EasyPlayService;

import java.util.List;

public class Trends {
	private Context mContext;
	
	public Trends(Context ctx){
		mContext=ctx;
	}
	
	public void getAppTrends(final Integer appId,final Handler msgHandler){
		 new Thread(){
			 public void run() {
				try {
					EasyPlayService eps = EasyPlayService.getEasyPlayService();
					List<News> trends = eps.getAppNews(appId);
					if(trends!=null){
						Message msg=Message.obtain();
		                msg.what=Trends.TREND_APP;
		                msg.obj=trends;
		                msgHandler.sendMessage(msg);
					}else{
						msgHandler.sendEmptyMessage(1000);
					}
				} catch (Exception e) {
					// A thrown exception is only printed, so in that case the Handler receives no
					// message at all.
					e.printStackTrace();
				}
			 };
		 }.start();
	}
	
	public void getTrends(final Handler msgHandler){
		new Thread(){
			 public void run() {
				try {
					EasyPlayService eps=EasyPlayService.getEasyPlayService();
					List<News> trends = eps.getNews();
					
					if(trends!=null){
						Message msg=Message.obtain();
		                msg.what=Trends.TREND_ALL;
		                msg.obj=trends;
		                msgHandler.sendMessage(msg);
					}else{
						msgHandler.sendEmptyMessage(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			 };
		 }.start();
	}
	
	/**
	 * Passes the subtype and paging values straight to the service and lets the caller choose the
	 * what code, so several requests can share one Handler.
	 */
	public void getTrends(final Handler msgHandler,final int msgWhat,final int newsSubType,final int startIndex,final int len){
		new Thread(){
			 public void run() {
				try {
					EasyPlayService eps=EasyPlayService.getEasyPlayService();
					List<News> trends = eps.getNews(newsSubType, startIndex, len);
					if(trends!=null){
						Message msg=Message.obtain();
		                msg.what=msgWhat;
		                msg.obj=trends;
		                msgHandler.sendMessage(msg);
					}else{
						msgHandler.sendEmptyMessage(1000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			 };
		 }.start();
	}
	
	/**
	 * These are the what codes posted by getAppTrends and by the one-argument getTrends,
	 * respectively.
	 */
	public static final int TREND_APP = 701;
	public static final int TREND_ALL = 702;
}
