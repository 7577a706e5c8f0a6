/*
 * Title bar built from a layout whose resource ids are obtained by type and name through
 * MyApplication.getNewId, with four buttons that each open one activity. It shows the
 * easygame_newicon view when its Handler, registered with HandleMsgCallBack, receives what 0.
 * checkNews shows or hides that same view based on the unread count kept by SysInfoUtil.
 */
package com.cyvitec.easygame.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvitec.easygame.activity.DownloadManagerActivity;
import com.cyvitec.easygame.activity.GuesslikeActivity;
import com.cyvitec.easygame.activity.PersonalActivity;
import com.cyvitec.easygame.activity.SettingsActivity;
import com.cyvitec.easygame.utils.HandleMsgCallBack;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.SysInfoUtil;
import com.cyvitec.easygame.utils.UserCenterUtil;

public class MainTitle extends LinearLayout{
	private Button main_search;
	private Button main_personal;
	private Button main_download;
	private Button main_setting;
	
	private UserCenterUtil userCenterUtil;
	private TextView easygame_newicon;
	private Context mContext;

	/**
	 * Created while the view is constructed, so messages are handled on that thread's looper. Case
	 * 0 only ever shows the icon, and hiding it is left to checkNews.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				easygame_newicon.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		};
	};

	public MainTitle(Context context) {
		// Only calls super, so mContext and the button fields stay null and the other methods need
		// the attribute constructor.
		super(context);
	}
	public MainTitle(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context ;
		View view = View.inflate(mContext, 
				MyApplication.getNewId("layout", "easygame_maintitle"), null);
		// The inflated view is added as a child, which is why the icon can be found with this
		// view's own findViewById.
		addView(view);
		main_search = (Button) view.findViewById(
				MyApplication.getNewId("id", "main_search"));
        main_personal = (Button) view.findViewById(
				MyApplication.getNewId("id", "main_personal"));
        main_download = (Button) view.findViewById(
				MyApplication.getNewId("id", "main_download"));
        main_setting = (Button) view.findViewById(
				MyApplication.getNewId("id", "main_setting"));
        easygame_newicon = (TextView) findViewById (MyApplication.getNewId("id", "easygame_newicon"));
        userCenterUtil = new UserCenterUtil(mContext);
        
        setHandler();
        setBtnListener();
	}
	
	/**
	 * Each listener builds an explicit Intent from mContext for one activity and starts it.
	 */
	public void setBtnListener(){
		main_search.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(mContext, GuesslikeActivity.class);
	    		mContext.startActivity(intent);
			}
		});
        main_personal.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(mContext, PersonalActivity.class);
	    		mContext.startActivity(intent);
			}
		});
        main_download.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(mContext, DownloadManagerActivity.class);
	    		mContext.startActivity(intent);
			}
		});
        main_setting.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
	    		intent.setClass(mContext, SettingsActivity.class);
	    		mContext.startActivity(intent);
			}
		});
	}
	
	public void checkNews(){
		// Reads the stored list synchronously on the calling thread on each call, so the icon
		// reflects the last saved read flags rather than a fresh fetch.
		int unread = new SysInfoUtil(mContext).getUnreadSysInfo();
		if(unread>0){
			easygame_newicon.setVisibility(View.VISIBLE);
		}else{
			easygame_newicon.setVisibility(View.GONE);
		}
	}

	public void setHandler(){
		HandleMsgCallBack.setMainHandler(handler);
	}
}
