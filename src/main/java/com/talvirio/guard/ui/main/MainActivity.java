/*
 * Main screen that hosts the feature pages as embedded activities inside a body container, with a
 * sliding left panel holding a grid menu. onCreate either answers a create-shortcut request and
 * finishes, or builds the panel, chooses the first page, registers for privacy-disguise changes,
 * binds and starts two services, and records launch statistics. Menu taps, flings and the back key
 * open or close the panel and call showView, which keeps mCurrentIndex so the same page is not
 * reloaded. The menuStrings and menuImages arrays are shared with the grid adapter and edited in
 * place by setPrivacyFake. A result with request code 1 and RESULT_OK runs an update check in the
 * background and may show an update dialog.
 */
package com.talvirio.guard.ui.main;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvitec.easygame.download.MultiDownloadService;
import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficManager;
import com.talvirio.guard.service.NetTrafficService;
import com.talvirio.guard.ui.appmgr.AppMgrMainActivity;
import com.talvirio.guard.ui.checkshot.CheckActivity;
import com.talvirio.guard.ui.harassblock.HarassInfoActivity;
import com.talvirio.guard.ui.harassblock.HarassMainActivity;
import com.talvirio.guard.ui.nettraffic.NetTrafficMainActivity;
import com.talvirio.guard.ui.notificationmgr.NotificationMainActivity;
import com.talvirio.guard.ui.perm.PermMainActivity;
import com.talvirio.guard.ui.powermgr.PowerMainActivity;
import com.talvirio.guard.ui.preventsteal.SaftyMainActivity;
import com.talvirio.guard.ui.privacyprotection.PrivacyMainActivity;
import com.talvirio.guard.ui.promotion.PromotionPage;
import com.talvirio.guard.ui.safepay.SafePayMainActivity;
import com.talvirio.guard.ui.setting.SettingMainActivity;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.Panel;
import com.talvirio.guard.util.ApplicationUtils;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.StatUpdateUtil;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.privacyprotection.PrivacyFakeEnter;
import com.talvirio.guard.util.sysclear.SysClearManager;

import org.json.JSONException;

/**
 * 程序的主Activity
 */
public class MainActivity extends ActivityGroup implements PrivacyFakeEnter.PrivacyChangeListener,GestureDetector.OnGestureListener,View.OnTouchListener,GestureDetector.OnDoubleTapListener{
	/**
	 * 当前显示的界面索引，-1 表示尚未显示
	 */
	private int mCurrentIndex = -1;
	/**
	 * 侧滑菜单上Item对应的名字
	 */
	private String[] menuStrings;
	/**
	 * 侧滑菜单Item对应的图标
	 */
	private Integer[] menuImages =  { R.drawable.yijiantijian,
			R.drawable.saoraolanjie,R.drawable.liuliangjiankong,
			R.drawable.yinsibaohu,R.drawable.ruanjianguanli,
			R.drawable.tongzhilanguanli,R.drawable.dianyuanguanli,
			R.drawable.menuxinxianquan,R.drawable.anquanzhifu,
			R.drawable.shoujifangdao,
			R.drawable.jingpingyouxi,
			R.drawable.slidemenushezhi
	};
	/**
	 * Holds the same menuStrings and menuImages arrays by reference, so edits made by
	 * setPrivacyFake appear after notifyDataSetChanged. It is replaced when getShowGameCenter
	 * swaps in new arrays.
	 */
	MainGridadapter adapter;
	GridView gridview;
	public Panel panel;
	private LinearLayout bodyView;
	/**
	 * Shortcut title for createShortCut, createShortCutPriority and the static hasShortCut query;
	 * it is filled in onCreate before any of them run there.
	 */
	private static String APP_NAME;
	/**
	 * Read from the gamecenter preference (default false); decides whether menu position 10 opens
	 * the game center or settings.
	 */
	boolean isGameshow;
	/**
	 * True only when the launching intent carries shortcut=true, which the shortcut built by
	 * createShortCut does. It makes showBegin go straight to the check page.
	 */
	boolean entranceShortcut = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();
		if(extras != null){
			if(extras.containsKey("shortcut")){
				entranceShortcut = extras.getBoolean("shortcut");
			}
		}
		SysClearManager.init(this);
		NetTrafficManager.init(this);
		// This activity is the detector's listener; onTouch feeds it the body's touch events, and
		// onFling turns horizontal swipes into panel moves.
		mGestureDetector = new GestureDetector(this);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		APP_NAME = this.getString(R.string.app_name);

		Intent intent = getIntent();
		String action = intent.getAction();
		// A create-shortcut request answers the launcher and closes at once, without building the UI
		// or binding services.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			createShortCutPriority();
			finish();
		} else {
		    if(!GuardService.isFoxRootServiceAlive()){
		        createShortCut();
		    }
			// Must be loaded before setPrivacyFake writes slot 3 and before initView builds the
			// adapter from it.
			menuStrings = this.getResources().getStringArray(R.array.menugridname);
			// Applied here to the full menu. getShowGameCenter, called inside initView, may
			// replace the arrays and then reapplies the disguise to the new ones.
			setPrivacyFake(getPrivacyFakeSwitch());
			initView();
			bodyView.setOnTouchListener(this);
			// Because onDown returns false, it is the body's own clickable or long-clickable
			// handling that accepts the down event, so later move and up events keep reaching
			// onTouch.
			bodyView.setLongClickable(true);
			showBegin();
			addPrivacyListener();
			// Each service is both bound and started, so it stays running after the unbind in
			// onDestroy. Both bindings share serviceConnection, whose callbacks do nothing.
			Intent serviceIntent = new Intent(this, GuardService.class);
			this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			this.startService(serviceIntent);
			Intent netTrafficService=new Intent(this, NetTrafficService.class);
			this.bindService(netTrafficService, serviceConnection, Context.BIND_AUTO_CREATE);
			this.startService(netTrafficService);
			MultiDownloadService.StartMultiDownloadService(this);
			PromotionPage.show(this);
			// The network dialog shows only when the device is offline and the network_show
			// preference is not false (it defaults to true).
			if(!ApplicationUtils.isAndroidOnline(this)
					&&SharedPreferenceUtil.getBooleanPref(this, "network_show", true)){
				ApplicationUtils.showNetworkDialog(this);
			}
			ApplicationUtils.updateStartStat(this);
			ApplicationUtils.updateInstallStat(this);
		}
	}

	/**
	 * When the gamecenter preference is false, it swaps in the no-game name array and an 11-icon
	 * array without the game icon, so position 10 becomes settings. The fresh arrays lack the
	 * disguise, so setPrivacyFake runs again before a new adapter is installed. When the
	 * preference is true, the 12-entry arrays stay.
	 */
	private void getShowGameCenter(){
		isGameshow=SharedPreferenceUtil.getBooleanPref(this, "gamecenter", false);
		if (!isGameshow) {
			menuStrings=this.getResources().getStringArray(R.array.menugridname_no_game);
			menuImages = new Integer[] { R.drawable.yijiantijian,
					R.drawable.saoraolanjie,R.drawable.liuliangjiankong,
					R.drawable.yinsibaohu,R.drawable.ruanjianguanli,
					R.drawable.tongzhilanguanli,R.drawable.dianyuanguanli,
					R.drawable.menuxinxianquan,R.drawable.anquanzhifu,
					R.drawable.shoujifangdao,
					R.drawable.slidemenushezhi
			};
			setPrivacyFake(getPrivacyFakeSwitch());
			adapter = new MainGridadapter(this,menuStrings,menuImages);
			gridview.setAdapter(adapter);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 comes from showBegin opening the harassment info page, which leaves the body
		// empty; on its return, whatever the result, the check page is shown.
		if(requestCode==2){
			showView(0);
		}
		if (requestCode==1&&resultCode==RESULT_OK) {
			UpdateAsyncTask updateTask = new UpdateAsyncTask();
			updateTask.execute(this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true only when the disguise switch is on and a non-empty disguise name is stored.
	 * For example, switch on with name "" gives false, and switch on with name "Notes" gives true.
	 */
	private boolean  getPrivacyFakeSwitch(){
		String privacyFakeName;
		boolean privacyFakeSwitch;
		boolean privacyFake = false;
		privacyFakeSwitch = SharedPreferenceUtil.getBooleanPref(this, "privacy_fake_switch", false);
		if (privacyFakeSwitch) {
			privacyFakeName = SharedPreferenceUtil.getStringPref(this, "privacy_name", "");
			if (privacyFakeName.equals("")) {
				privacyFake = false;
			}
			else {
				privacyFake = true;
			}
		}
		return privacyFake;
	}


	/**
	 * 初始化侧滑面板和菜单
	 */
	private void initView() {

		setContentView(R.layout.main_panel);
		panel = (Panel) findViewById(R.id.leftPanel);
		gridview = (GridView) findViewById(R.id.menugrid);
		adapter = new MainGridadapter(this,menuStrings,menuImages);
		gridview.setAdapter(adapter);
		gridview.setSelection(-1);
		bodyView = (LinearLayout)findViewById(R.id.container);
		bodyView = (LinearLayout)findViewById(R.id.container);
		// A tap on the body closes the panel.
		bodyView.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
				panel.setOpen(false,true);
			}
		});
		//根据设置决定是否显示游戏中心
		getShowGameCenter();
	}
		


	/**
	 * 决定启动时显示的界面：首次启动或快捷方式进入显示安全检测，否则有未读拦截信息时先显示拦截信息
	 */
	private void showBegin() {
		// Order of choice: on the first run, or on a launch from the shortcut, the check page is
		// shown. Otherwise unread SMS count is checked before unread calls, so when both are
		// non-zero the info page opens with type 0.
		boolean isFirstRun = SharedPreferenceUtil.getBooleanPref(this, "isFirstShow", true);
		if (isFirstRun) {
			showView(0);
			isFirstRun = true;
			if (isFirstRun) {
				// Clearing the flag sends every later launch to the else branch.
				SharedPreferenceUtil.setBooleanPref(this, "isFirstShow", false);
			}
		}
		else {
		    if (entranceShortcut){
		        showView(0);
		    }
		    else{
				CursorManager cursorManager = CursorManager.getInstance(this);
				// Count 1 is stored as call and count 0 as sms. Whichever branch opens
				// HarassInfoActivity shows no page until it returns with request code 2.
				int call = cursorManager.getReadCountSPre().getNoReadCount(1);
				int sms = cursorManager.getReadCountSPre().getNoReadCount(0);
				Bundle bundle;
				if (sms != 0) {
					bundle = new Bundle();
					Intent intent = new Intent(this,HarassInfoActivity.class);
					bundle.putInt("type", 0);
					intent.putExtras(bundle);
					startActivityForResult(intent,2);
				}
				else if (call != 0) {
					bundle = new Bundle();
					Intent intent = new Intent(this,HarassInfoActivity.class);
					bundle.putInt("type", 1);
					intent.putExtras(bundle);
					startActivityForResult(intent,2);
				}
				else {
					showView(0);
				}
			}
		}
	}

	/**
	 * 根据不同的位置显示不同的界面
	 * 0 安全检测
	 * 1 拦截骚扰
	 * 2 流量
	 * 3 隐私保护
	 * 4 软件管理
	 * 5 通知栏管理
	 * 6 电源管理
	 * 7 系统信息权限
	 * 8 安全支付
	 * 9 手机防盗
	 * 10 精品游戏 或者设置
	 * 11 设置
	 * @param position
	 */
	public void showView(int position) {

		// Choosing the page already shown does nothing, not even closing the panel. For example,
		// tapping item 2 while page 2 is current leaves the panel open.
		if (mCurrentIndex == -1||mCurrentIndex != position) {
			// Recorded before the switch, so a position outside 0 to 11 becomes current but leaves
			// the body unchanged.
			mCurrentIndex = position;
			panel.setOpen(false,true);
			switch (position) {
			case 0:
				showActivity(Integer.toString(position), CheckActivity.class);
				break;
			case 1:
				showActivity(Integer.toString(position), HarassMainActivity.class);
				break;
			case 2:
				showActivity(Integer.toString(position), NetTrafficMainActivity.class);
				break;
			case 3:
				showActivity(Integer.toString(position), PrivacyMainActivity.class);	
				break;
			case 4:
				showActivity(Integer.toString(position), AppMgrMainActivity.class);
				break;
			case 5:
				showActivity(Integer.toString(position), NotificationMainActivity.class);
				break;
			case 6:
				showActivity(Integer.toString(position), PowerMainActivity.class);
				break;
			case 7:
				showActivity(Integer.toString(position), PermMainActivity.class);
				break;
			case 8:
				showActivity(Integer.toString(position), SafePayMainActivity.class);
				break;
			case 9:
				showActivity(Integer.toString(position), SaftyMainActivity.class);
				break;
			case 10:
				// Without the game center the menu has 11 items, so settings sits at position 10
				// and position 11 is never reached from the grid.
				if (!isGameshow) {
					showActivity(Integer.toString(position), SettingMainActivity.class);
				}
				else {
					showActivity(Integer.toString(position), com.cyvitec.easygame.MainActivity.class);
				}
				break;
			case 11:
				showActivity(Integer.toString(position), SettingMainActivity.class);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 显示一个activity
	 *
	 * @param id
	 * @param cls
	 */
	public void showActivity(String id, Class<?> cls) {
		// The local activity manager keys embedded activities by id, so each position string names
		// one page. The new window's decor view replaces whatever the body showed.
		Intent intent = new Intent(this, cls);
		if (id.equals("0")||id.equals("4")) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		View view = getLocalActivityManager().startActivity(id, intent).getDecorView();
		bodyView.removeAllViews();
		bodyView.addView(view);
	}

	/**
	 * 根据伪装开关设置隐私保护菜单项的图标和名字
	 * @param isFake
	 */
	private void setPrivacyFake(boolean isFake){
		// Writes slot 3 of the shared arrays in place. privacy_icon must be 0 to 4 to index the
		// five disguise icons; for example, a stored 2 picks fakeicon2.
		if (isFake) {
			Integer[] iconImages = {R.drawable.fakeicon0,R.drawable.fakeicon1,R.drawable.fakeicon2,R.drawable.fakeicon3,R.drawable.fakeicon4};
			menuImages[3] = iconImages[SharedPreferenceUtil.getIntPref(this, "privacy_icon", 0)];
			menuStrings[3] = SharedPreferenceUtil.getStringPref(this, "privacy_name", "");
		}
		else{
			//恢复默认的图标和名字
			menuImages[3] = R.drawable.yinsibaohu;
			menuStrings[3] = DataMethod.getString(this, R.string.privacy_name);
		}
	}

	/**
	 * 增加开关状态改变监听
	 */
	private void addPrivacyListener(){
		PrivacyFakeEnter privacyFake = PrivacyFakeEnter.getInstance(this);
		privacyFake.addListener(this);
	}
	
	/**
	 * 开关状态改变监听
	 * 改变别名的设置然后 显示或者取消改变别名
	 */
	public void onPrivacyChangeListener(boolean isOpen) {
		// The arrays are edited in place, so redrawing the grid is enough to show the new name and
		// icon.
		setPrivacyFake(isOpen);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Both services are bound through this single connection; its callbacks are empty.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
		}
	};

	/**
	 * Answers the launcher's create-shortcut request with a result intent holding the name, the
	 * icon and a launch intent for this class. onCreate sets APP_NAME before calling this and
	 * finishes right after.
	 */
	public void createShortCutPriority(){

		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClass(this, this.getClass());

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,APP_NAME);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		this.setResult(RESULT_OK, intent);

	}
	//下面检测是否存在快捷键
	public static boolean hasShortCut(Context context){
		// Looks for a favorites row titled APP_NAME, first in one launcher provider and then, only
		// if none was found, in a second one. A null cursor or an empty result counts as not
		// found.
		boolean hasShortCut = false;
		String URI_INSTALL_SHORTCUT="";
		if (!hasShortCut) {
			URI_INSTALL_SHORTCUT = "content://com.android.launcher.settings/favorites?notify=true";
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(Uri.parse(URI_INSTALL_SHORTCUT), null, "title=?", new String[]{APP_NAME}, null);
			if(cursor != null && cursor.moveToFirst()){
				cursor.close();
				hasShortCut = true;
			}
		}
		if (!hasShortCut) {
			//如果还没从存在URI_INSTALL_SHORTCUT，尝试访问2
			URI_INSTALL_SHORTCUT = "content://com.android.launcher2.settings/favorites?notify=true";
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(Uri.parse(URI_INSTALL_SHORTCUT), null, "title=?", new String[]{APP_NAME}, null);
			if(cursor != null && cursor.moveToFirst()){
				cursor.close();
				hasShortCut = true;
			}
		}
		return hasShortCut;
	}


	/**
	 * Broadcasts an install request only if neither launcher lists the shortcut and the hascut
	 * preference has not recorded one. Recording has=true afterwards stops any later launch from
	 * sending the request again.
	 */
	public void createShortCut() {
		String prefsName = "hascut";
		if (!hasShortCut(this) && !hasCreateShortCut(prefsName)) {
			Intent shortcut = new Intent(
			"com.android.launcher.action.INSTALL_SHORTCUT");//Shortcut intent

			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, APP_NAME); //Set the Shortcut name

			Bundle bundle = new Bundle();
			bundle.putBoolean("shortcut", true);

			Intent shortcutIntent;
			shortcutIntent = new Intent(this, this.getClass());

			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// shortcut=true in this launch intent is what onCreate reads into entranceShortcut.
			shortcutIntent.putExtras(bundle);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);//Set the shortcut 's intent
            //icon
			Parcelable icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.icon);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

			shortcut.putExtra("duplicate", false); //Set the could not be duplicated
			shortcut.putExtras(bundle);
			this.sendBroadcast(shortcut);
			SharedPreferences prefsLocal = getSharedPreferences("hascut",
			Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = prefsLocal.edit();
			ed.putBoolean("has", true);
			ed.commit();
		}
	}

	/**
	 * Reads the flag that createShortCut stores after its broadcast; it is false until then.
	 */
	private boolean hasCreateShortCut(String prefsName) {
		SharedPreferences has = getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		return has.getBoolean("has", false) ? true : false;
	}

	/**
	 * Asks the launcher to remove the shortcut named by the application label and pointing at the
	 * package launch intent. If the label lookup throws, the name extra is null.
	 */
	public static void delShortcut(Context cx) {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        // get Shortcut Name
        String title = null;
        final PackageManager pm = cx.getPackageManager();
        try {
            title = pm.getApplicationLabel(pm.getApplicationInfo(
                    cx.getPackageName(), PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {

        }
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        Intent shortcutIntent = pm.getLaunchIntentForPackage(cx.getPackageName());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        cx.sendBroadcast(shortcut);
	}
    //返回键：侧滑面板打开时弹出退出确认，否则打开侧滑面板
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Acts only on the first down event of the back key, ignoring repeats. It returns false
    	// for every key without calling the superclass, so the first back opens the panel and a
    	// back while it is open asks to exit.
    	int action = event.getAction();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& action == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0 )
		{
			if (panel.isOpen()) {
				exit(DataMethod.getString(this, R.string.exit), DataMethod.getString(this, R.string.exit_des));
			}
			else {
				panel.setOpen(true,true);
			}
		}
		return false;
	}

    /**
     * Confirming finishes this activity and with it the hosted pages; the cancel handler has an
     * empty body.
     */
    public void exit(String title,String content){
		CustomDialog.Builder customBuilder = new
		CustomDialog.Builder(this);
		customBuilder.setTitle(title)
		.setMessage(content)
		.setNegativeButton(DataMethod.getString(this, R.string.cancel),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {

		    }
		})
		.setPositiveButton(DataMethod.getString(this, R.string.ok),
		new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog,int which) {
		    	MainActivity.this.finish();
		    }
		});
			Dialog dialog = customBuilder.create();
			dialog.show();
}

    @Override
    public void onDestroy() {
    	// The create-shortcut path never bound services or added the listener, so both cleanups
    	// are skipped for it.
    	if (!Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
    		unbindService(serviceConnection);
    		PrivacyFakeEnter.getInstance(this).removeListener(this);
    	}
    	super.onDestroy();
    }

    ImageView backButton;
    /**
     * Rotates backButton from 0 to -180 degrees around its own center over 200 ms, keeping the end
     * state; backButton must be set before it runs.
     */
    Runnable arrowAnimationLeft =new Runnable() {
    	public void run() {
    		RotateAnimation rotateAnimation = new RotateAnimation(0, -180,
        			Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
        			0.5f);
            rotateAnimation.setDuration(200);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnimation.setInterpolator(lir);
            rotateAnimation.setFillAfter(true);

            backButton.startAnimation(rotateAnimation);
    	}
    };

    /**
     * Rotates from 180 to 360 degrees around a pixel center taken from backButton's current size,
     * over 500 ms. For example, a 40x40 button pivots at (20, 20).
     */
    Runnable arrowAnimationRight =new Runnable() {
    	public void run() {
    		//开启箭头旋转动画
    		float px = (backButton.getWidth() / 2.0f);
			float py = (backButton.getHeight() / 2.0f);
    		RotateAnimation rotateAnimation = new RotateAnimation(180, 360,
        			px,py);
            rotateAnimation.setDuration(500);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnimation.setInterpolator(lir);
            rotateAnimation.setFillAfter(true);

            backButton.startAnimation(rotateAnimation);
    	}
    };
    /** 用于识别手势 */
	private  GestureDetector mGestureDetector;

	/** 手势触发的最小距离 */
	private int horizontalMinDistance = 100;

	/** 手势触发的最小速度 */
	private int minVelocity         = 20;

	public boolean onTouch(View v, MotionEvent event) {
		// Returns whatever the detector returns, which is false for the down event because onDown
		// returns false.
		return mGestureDetector.onTouchEvent(event);
	}

	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling counts only when the horizontal travel exceeds 100 px and the horizontal speed
	 * exceeds 20. For example, going from x=300 to x=150 at 500 px/s is a left swipe and closes
	 * the panel, and the reverse opens it. It always returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// 判断左右滑动
				if (e1.getX() - e2.getX() > horizontalMinDistance
						&& Math.abs(velocityX) > minVelocity)
				{// 向左滑动
					
					if (panel.isOpen()) {
						panel.setOpen(false,true);
					}
				}
				else if (e2.getX() - e1.getX() > horizontalMinDistance
						&& Math.abs(velocityX) > minVelocity)
				{// 向右滑动
					if (!panel.isOpen()) {
						panel.setOpen(true,true);
					}
				}
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	/**
	 * gridview的适配器
	 */
	public class MainGridadapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		String[] name;
		Integer[] iconarray;
		public MainGridadapter(Context context, String[] name, Integer[] iconarray){
			inflater = LayoutInflater.from(context);
			this.name = name;
			this.iconarray = iconarray;
		}

		public int getCount()
		{
			// getView indexes iconarray with the same positions, so the icon array must have at
			// least as many entries as the name array.
			return name.length;
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = new ViewHolder();
			// Every call inflates a fresh row; convertView is not reused.
			View view = inflater.inflate(R.layout.main_panel_item, null);
			holder.iv = (ImageView) view.findViewById(R.id.itemimage);
			holder.tv = (TextView) view.findViewById(R.id.itemtext);
			view.setTag(holder);
			
			holder.lines = (ImageView) view.findViewById(R.id.lines);
			holder.layout = (RelativeLayout) view.findViewById(R.id.slidemenu_behind_button);
			
			view.setTag(holder);
			holder.tv.setText(name[position]);
			holder.tv.setTextColor(getResources().getColor(R.color.cebianlan_txtcolor));
			
			holder.iv.setBackgroundResource(iconarray[position]);
			
			// Draws the divider under every row except the last, using the count of the activity's
			// current adapter.
			if (position != MainActivity.this.adapter.getCount() - 1) {
				holder.lines.setImageResource(R.drawable.cebianlan_line);
			}

			// A tap on the row's button area opens the page at this position, which also closes
			// the panel.
			holder.layout.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					MainActivity.this.showView(position);

				}
			});

			return view;
		}
		private class ViewHolder
		{
			ImageView iv;
			TextView tv;
			ImageView lines;
			RelativeLayout layout;
		}
	}

	/**
	 * Joins the description field of every entry in StatUpdateUtil.jsonArray with newlines; two
	 * entries "a" and "b" give "a\nb". A JSONException, or a null array, leaves the dialog without
	 * a message. OK starts the download.
	 */
	public void CreatDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.update_notice);
		if (null != StatUpdateUtil.jsonArray) {
			try {
				StringBuffer updateInfor = new StringBuffer();
				updateInfor.append(StatUpdateUtil.jsonArray.getJSONObject(0).getString("description"));
				for (int kk = 1; kk < StatUpdateUtil.jsonArray.length(); kk++) {
					updateInfor.append("\n");
					updateInfor.append(StatUpdateUtil.jsonArray.getJSONObject(kk).getString("description"));
				}
				builder.setMessage(updateInfor.toString());
			} catch (JSONException e) {
			}
		}
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StatUpdateUtil.getInstance(MainActivity.this).startDownload(MainActivity.this);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * canUpdate runs off the main thread, and the dialog is built in onPostExecute on the main
	 * thread only when it returns true.
	 */
	class UpdateAsyncTask extends AsyncTask<Context, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			if(StatUpdateUtil.getInstance(MainActivity.this).canUpdate()){
				return true;
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				CreatDialog();
			}
			super.onPostExecute(result);
		}


	}
}
