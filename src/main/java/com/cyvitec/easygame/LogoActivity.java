/*
 * Shows an animated splash screen while it starts background work, then closes itself. onCreate
 * resolves the channel id, starts the EasyPlayService connection on its own thread, reports
 * install stats and asks for an app-update list. onResume checks the network and either shows a
 * dialog or runs initAll. initAll logs in and, on a first run, clears caches, then schedules
 * GOTO_MAIN_ACTIVITY. One Handler receives the update, login and timer messages, and all direct
 * input is swallowed, so the screen is left through the timer, the dialogs or the registration
 * screen's result.
 */
package com.cyvitec.easygame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyvitec.easygame.activity.RegisterSuccessActivity;
import com.cyvitec.easygame.download.MultiDownloadService;
import com.cyvitec.easygame.service.GameStatService;
import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.cyvitec.easygame.utils.AppUpdateUtil;
import com.cyvitec.easygame.utils.ImageLoader;
import com.cyvitec.easygame.utils.InstallSataUtil;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.NetWorkIsConnect;
import com.cyvitec.easygame.utils.NotificationMgr;
import com.cyvitec.easygame.utils.SysInfoUtil;
import com.cyvitec.easygame.utils.UserCenterUtil;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.vee.easyplay.bean.rom.Application;
import com.vee.easyplay.service.EasyPlayService;
import com.talvirio.guard.R;

import java.io.File;
import java.util.List;

public class LogoActivity extends Activity{
	private Context mContext;
	private static final int GOTO_MAIN_ACTIVITY = 2000;
	private UserCenterUtil userUtil;
	/**
	 * Set by initAll from loginWhenLogo and read later by the LOGIN_OK and NEW_USER cases.
	 */
	private String userName = null;
	private String userPass = null;
	private ImageView image = null;
	private AnimationDrawable animImage = null;
	private String TAG = "LogoActivity";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one used when NEW_USER opens RegisterSuccessActivity, so returning
		// from that screen closes the splash.
		if(requestCode == 1){
			this.finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	public void startXMPPClient(){
		new Thread(){
			public void run(){
				try{
				// Errors are swallowed, so a failed connection never stops the splash, and
				// onCreate does not wait for this call.
				EasyPlayService.getEasyPlayService(MyApplication.CHANNEL_ID);
				}catch(Exception e){					
				}
			}
		}.start();			
		
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.easygame_logo);
		mContext = getApplicationContext();
		// Runs before the two calls below read MyApplication.CHANNEL_ID.
		MyApplication.getInstance().getChannelId(mContext);
		startXMPPClient();
		MyApplication.getInstance().addActivity(this);

		image=(ImageView) findViewById(R.id.easygame_round);
		
		// The splash image's background must be an AnimationDrawable or this cast throws; the
		// animation starts in onWindowFocusChanged.
		animImage=(AnimationDrawable)image.getBackground();
		new InstallSataUtil(mContext).serverStat(MyApplication.CHANNEL_ID);
		new AppUpdateUtil(mContext).getData(handler);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the wireless settings screen, so initAll
		// can run more than once.
		if(!NetWorkIsConnect.theNetIsOK(this)){
			createInternetDialog();
		} else{
			initAll();
		}
	}



	public void onWindowFocusChanged(boolean hasFocus){   
        if(hasFocus && animImage!=null){  
        	animImage.start();  
        }  
    }  
       
	private void initAll(){
		userUtil = new UserCenterUtil(mContext);
		SysInfoUtil mSysUtil = new SysInfoUtil(mContext);
		mSysUtil.getNewList(null);
		UserCenterUtil user = new UserCenterUtil(mContext);
		// Results are posted to the handler and handled only after initAll returns on the main
		// thread, so userName is already set when LOGIN_OK or NEW_USER reads it.
		userName = user.loginWhenLogo(handler);
		userPass="YOUR_DEFAULT_PASSWORD";
		new Thread(){
			public void run(){
				// setInstalled runs even if a cleanup step throws, so first-run cleanup is
				// attempted only once.
				if(isFirstRun()){
					try{
					MyApplication.createMyGameShortCut(mContext);
				        deleteImageCache();
					deleteActivities();
					deleteNotifications();
					} catch(Exception e) {
						e.printStackTrace();
					}
					setInstalled();
				}
				// The 2000 ms count starts after first-run work finishes, so a slow first run
				// lengthens the splash.
				handler.sendEmptyMessageDelayed(GOTO_MAIN_ACTIVITY, 2000);
			}}.start();

	}
	private void createInternetDialog(){
		CustomDialog.Builder cb = new CustomDialog.Builder(this);

		cb.setTitle(R.string.easygame_dialog_internet_note)
		.setMessage(R.string.easygame_dialog_internet_str)
		.setIcon(R.drawable.easygame_icon)
		.setPositiveButton(R.string.easygame_dialog_quit, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogoActivity.this.finish();
			}
		})
		.setNegativeButton(R.string.easygame_dialog_internet, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		})
		.setThirdButton(MyApplication.getNewId("string","easygame_dialog_goon"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				initAll();
				
			}
		});

		CustomDialog dialog = cb.create();
		dialog.show();
	}
	private void sdCardNotReady(){
		CustomDialog.Builder cb = new CustomDialog.Builder(this);

		cb.setTitle(R.string.easygame_note)
		.setMessage(R.string.easygame_sdcard_not_ready)
		.setIcon(R.drawable.easygame_icon)
		.setPositiveButton(R.string.easygame_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LogoActivity.this.finish();
			}
		});

		CustomDialog dialog = cb.create();
		dialog.show();
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GOTO_MAIN_ACTIVITY:
				// Both services start before the storage check, so they run even when the SD card
				// dialog follows.
				MultiDownloadService.StartMultiDownloadService(mContext);	
				GameStatService.StartGameStatService(mContext);
				// Any state other than mounted, read-only included, shows a dialog whose button
				// finishes the activity.
				if(!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)){
					sdCardNotReady();
				}else{
					LogoActivity.this.finish();
				}
				break;
			case AppUpdateUtil.UPDATE_LIST:
				final List<Application> listApp = (List<Application>)msg.obj;
				int count = listApp.size();
				if(count > 0){
					NotificationMgr mgr = new NotificationMgr(mContext);
					mgr.showNotification(count);
				}
				break;
			case UserCenterUtil.LOGIN_OK:
				userUtil.getUserInfo(userName,null);
				UserPreferenceUtil.setBooleanPref(mContext, "isonline", true);
				userUtil.setUserMoney(null);
				userUtil.setUserBuyList();
				break;
			case UserCenterUtil.LOGIN_FAIL:
				UserPreferenceUtil.setBooleanPref(mContext, "isonline", false);
				break;
			case UserCenterUtil.NEW_USER:
				// Stores the new account's credentials and logs in with them, then opens
				// RegisterSuccessActivity 8000 ms later for result code 1.
				UserPreferenceUtil.setStringPref(mContext, "username", userName);
				UserPreferenceUtil.setStringPref(mContext, "userpass", userPass);
				userUtil.userLogin(userName, userPass,handler);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent intent=new Intent(mContext,RegisterSuccessActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						
						intent.putExtra("name", userName);
						intent.putExtra("pass", userPass);
						startActivityForResult(intent, 1);
					}
				}, 8000);				
				break;
			default:
				break;
			}
		};

	};
	

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Every key and touch path in this class returns false without calling super, so no event
	 * reaches views or back handling; dialog windows still get their own events.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		return false;
	}
	private void setInstalled(){
		AppPreferencesUtil.setBooleanPref(mContext,"isFirstRun170", false);
	}
	public boolean  isFirstRun(){
		// Defaults to true when the key is absent, as after a fresh install or data wipe.
		return AppPreferencesUtil.getBooleanPref(mContext,"isFirstRun170", true);
	}
	public void deleteImageCache() {
		try {
			// Only entries directly in the image folder are deleted; File.delete leaves non-empty
			// subdirectories, and a missing folder is a no-op.
			File file = new File (ImageLoader.mDownloadDirImage);
			if (null != file && file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			} else {
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void deleteActivities(){		
		AppPreferencesUtil.setStringPref(mContext,
				"new_activites","");
	}
	public void deleteNotifications(){	
		SharedPreferences sp = getSharedPreferences("sysinfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Overwrites the cached system info with the text empty rather than removing the key.
		ed.putString("sysinfo", "empty");
		ed.commit();
	}
}
