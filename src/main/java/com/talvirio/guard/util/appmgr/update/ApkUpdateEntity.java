/*
 * Carries one app's update record: the inherited listing fields plus installed version name and
 * size, icon, download position, state, progress and type, which ApkUpadteDB stores in updateinfo
 * columns 2, 5 and 12 to 15.
 */
package com.talvirio.guard.util.appmgr.update;

import android.graphics.drawable.Drawable;

import com.talvirio.guard.bean.v1_5.AppsUpdateInfo;

public class ApkUpdateEntity extends AppsUpdateInfo{
	public Drawable icon = null;
	public String oldVerName;
	public String oldsize;
	public long position;
	public int state;
	public int progress;
	public int type;
	//种类为系统无用还是卸载
	
	public ApkUpdateEntity (long appid,String name,String url,long position,int apkstate,int progress,String appsize,String pkname){
		setAppid(appid);
		setName(name);
		setDownload(url);
		this.position = position;
		this.state = apkstate;
		this.progress = progress;
		setSize(appsize);
		setPkgname(pkname);
	}
	
	public ApkUpdateEntity (){
	} 
}
