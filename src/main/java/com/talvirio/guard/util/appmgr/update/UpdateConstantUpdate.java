/*
 * Static helpers for the update flow. They build the on-disk name of a downloaded APK, find it in
 * the external-storage download folder, check it against the MD5 stored in the update entity, and
 * launch the system installer for it. getRealApkName is the one naming rule shared with the
 * downloader, so deleteApk, startMD5 and intallApk reach the same file the downloader wrote. Other
 * helpers read installed versions and icons, format timestamps and hex-encode bytes.
 */
package com.talvirio.guard.util.appmgr.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.talvirio.guard.util.CanvasMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UpdateConstantUpdate {
	/**
	 * Name of the folder under the external storage root. It is a mutable static, and changing it
	 * moves where downloads are both written and looked up.
	 */
	public static String DOWNLOAD_FILE = "FoxGuardAPP";
	
	public static String NOTI_SWITCH = "update_noti_switch";
	
	public static final int APK_NO_UPDATE = 0; 
	public static final int APK_UPDATE = 1; // 应用有更新
	public static final int APK_UPDATE_DOWNLOAD = 2;// 正在下载
	public static final int APK_UPDATE_DOWNLOAD_PAUSE = 3; // 暂停下载
	public static final int APK_UPDATE_INSTALL = 4; // 正在安装
	public static final int APK_UPDATE_INSTALL_FINISH = 5; // 安装完成
	public static final int APK_UPDATE_DELAY = 6; // 稍后更新
	public static final int APK_UPDATE_ERROE = 7; // 更新失败
	public static final int APK_UPDATE_CANTDOWN = 8; // 不能下载
	public static final int APK_UPDATE_DOWNLOAD_FINISH = 9; // 下载完成
	public static final int APK_UPDATE_DOWNLOAD_SCAN = 10; // 扫描
	public static final int APK_UPDATE_DOWNLOAD_SCAN_FINISH = 11; // 扫描完成
	public static final int APK_TYPE_APP = 1;
	public static final int APK_TYPE_SYS = 0;
	
	/**
	 * Example: appname "apps/Foo" with vername "2.1" gives "Foo_2.1", and appname "Bar" gives
	 * "Bar_2.1".
	 */
	public static String getRealApkName(String appname, String vername) {
		String strTmp = appname;
		// contains matches "apps" anywhere, yet substring always drops the first five characters.
		if(strTmp.contains("apps")) {
			strTmp = strTmp.substring(5, strTmp.length()) + "_" + vername;
		} else {
			strTmp += "_" + vername;
		}
		return strTmp;
	}
	
	/**
	 * Builds a digits-only timestamp: the year, then month, day, 24-hour hour, minute and second,
	 * each padded to two digits. A four-digit year gives 14 characters.
	 */
	public static String Date2String(Date dt) {
	    String res = "";
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(dt);
	    res += String.valueOf(calendar.get(Calendar.YEAR));
	    // Calendar.MONTH is zero-based, hence the +1.
	    res += String.format("%02d", calendar.get(Calendar.MONTH) + 1);
	    res += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
	    res += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
	    res += String.format("%02d", calendar.get(Calendar.MINUTE));
	    res += String.format("%02d", calendar.get(Calendar.SECOND));
	    return res;
	}
	
	/**
	 * Deletes the file at the same path the downloader wrote to; it does nothing if the file is
	 * absent.
	 */
	public static void deleteApk(String appname, String vername) {
		final String APKPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + UpdateConstantUpdate.DOWNLOAD_FILE;
		String strTmp = getRealApkName(appname, vername);
		File file = new File(APKPATH, strTmp);
		if(file != null && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Returns 0 when the package is not installed.
	 */
	public static int getVercode(Context context, String pkgName) {
		int verCode = 0; 
		PackageManager packageManager = context.getPackageManager();  
		PackageInfo packInfo;
		try { 
			packInfo = packageManager.getPackageInfo(pkgName, 0); 
			verCode = packInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace(); 
		}
		return verCode;
	}
	
	/**
	 * Returns its initial value when the package is not found.
	 */
	public static String getVerName(Context context, String pkgName) {
		String verName = ""; 
		PackageManager packageManager = context.getPackageManager();  
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(pkgName, 0); 
			verName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace(); 
		}
		return verName;
	}
	
	private static final char[] HEX_DIGITS = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'  };
	/**
	 * Example: byte 0xAB (-85) gives (0xA0>>>4)=10 → 'A' and 0x0B → 'B', so "AB". The mask keeps
	 * the sign bits out of the high nibble.
	 */
	public static String toHexString(byte []b) {  
	    StringBuilder  sb =new StringBuilder(b.length * 2);  
	    for (int i = 0; i < b.length; i++) {  
	        sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4 ]);  
	        sb.append(HEX_DIGITS[b[i] & 0x0f]);  
	           
	    }  
	    return sb.toString();  
	}
	
	/**
	 * True only when the file could be hashed and either no checksum is stored or the two match.
	 * An unreadable or missing file makes md5sum return null, and so false.
	 */
	public static boolean startMD5(ApkUpadteDB dbManger,String pkgname, String appname, String vername) {
		boolean flags = false;
		ApkUpdateEntity info =dbManger.getEntity(pkgname);
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator
				+UpdateConstantUpdate.DOWNLOAD_FILE; 
		String strTmp = getRealApkName(appname, vername);
		String filePath =path+"/"+strTmp;
		String updateMD5 = md5sum(filePath);
		// No entry, or one without a stored checksum, gives a null infoMD5.
		String infoMD5 = (info == null || info.getApkmd5() == null) ? null : info.getApkmd5().trim();
		if(updateMD5!=null){
			if(infoMD5== null ){
				flags=true;
			}else if(updateMD5.equals(infoMD5)){
				flags =  true;
			}
		}
		return flags;
	}
	
	public static boolean scanApp(ApkUpadteDB dbManger,String pkgname){
		return true;
	}
	
	/**
	 * Reads the file in 1 KB chunks and returns 32 lowercase hex characters. Any exception, such
	 * as a missing file, yields null.
	 */
	public static String  md5sum(String filename) {
        InputStream fis;
        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest md5;
        try{
            fis = new FileInputStream(filename);
            md5 = MessageDigest.getInstance("MD5");
            while((numRead = fis.read(buffer)) > 0) {
                md5.update(buffer,0,numRead);
            }
            fis.close();
            return toHexString(md5.digest()).toLowerCase();
        } catch(Exception e) {
            System.out.println("error");
            return null;
        }
    }
	
	/**
	 * Scans the installed applications in a linear search and returns null when no package name
	 * matches.
	 */
	public static Drawable getAppIcon(Context context,
			String packagename) {
		Drawable icon = null;
		final PackageManager packageManager = context.getPackageManager();
		List<ApplicationInfo> installedAppList = packageManager
				.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (Iterator<ApplicationInfo> iterator = installedAppList.iterator(); iterator
				.hasNext();) {
			ApplicationInfo appInfo = iterator.next();
			if(appInfo.packageName.equals(packagename)){
				icon = CanvasMethod.scaleDrawable(appInfo
						.loadIcon(context.getPackageManager()));
				break;
			}
		}
		return icon;
	}
	/**
	 * Returns false only when the file is missing or empty. True means the installer intent was
	 * sent, not that installation finished.
	 */
	public static boolean intallApk(String pkgname, String appname, String vername,Context context){
		boolean flag = true;
		final String APKPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + UpdateConstantUpdate.DOWNLOAD_FILE;
		String strTmp = getRealApkName(appname, vername);
		File file = new File(APKPATH, strTmp);
		if(file!=null&&file.exists()&&file.length()>0){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Starting an activity from a non-activity Context requires FLAG_ACTIVITY_NEW_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}else
			flag =false;
		return flag;
	}
	
}
