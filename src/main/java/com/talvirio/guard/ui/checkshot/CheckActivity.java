/*
 * Runs a phone check over eight entries on a background thread, fills each entry's display text
 * from system managers, and then offers a one-key clear of cache and processes. Taps on the check
 * button drive a small state machine through setState, whose onStateChange starts or stops the
 * check task or starts the clear thread. Worker threads write CheckEntity fields and post messages
 * to mHandler, so handleMessage refreshes the grids and labels on the main thread. The shared
 * entity list feeds two grids: the first VALUE_LINE entries go to the upper grid and the rest to
 * the lower one. APP_INDEX maps each entity position to the check code used by the update, check
 * and launch methods.
 */
package com.talvirio.guard.ui.checkshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.service.NetTrafficManager;
import com.talvirio.guard.ui.appmgr.AppInstalledActivity;
import com.talvirio.guard.ui.autorun.AutorunActivity;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.nettraffic.NetTraffic;
import com.talvirio.guard.ui.notificationmgr.NotificationMainActivity;
import com.talvirio.guard.ui.perm.PermMainActivity;
import com.talvirio.guard.ui.perm.PermManager;
import com.talvirio.guard.ui.preventsteal.SaftyMainActivity;
import com.talvirio.guard.ui.sysclear.CacheClearActivity;
import com.talvirio.guard.ui.sysclear.ProcessClearActivity;
import com.talvirio.guard.ui.widget.CustomGridView;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.Log;
import com.talvirio.guard.util.SharedpreferenceManager;
import com.talvirio.guard.util.appmgr.AppManagerUtil;
import com.talvirio.guard.util.appmgr.update.ApkUpadteDB;
import com.talvirio.guard.util.autorun.AutorunManager;
import com.talvirio.guard.util.checkshot.CheckEntity;
import com.talvirio.guard.util.checkshot.CheckManger;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.sysclear.AppCacheInfo;
import com.talvirio.guard.util.sysclear.CacheInfoObserver;
import com.talvirio.guard.util.sysclear.SysClearManager;

import java.util.ArrayList;
import java.util.List;

public class CheckActivity extends BaseActivity implements Handler.Callback,
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Tags passed to CheckAdatper; only DOWN adds the offset when indexing the icon and
	 * default-text arrays.
	 */
	private static final int UP = 0;
	private static final int DOWN = 1;
	// process, cache, space, autorun, net data, anti-theft, notifications, info apps
	private static final Integer[] APP_INDEX = { 1, 2, 3, 4, 5, 8, 7, 9 };

	/**
	 * Number of entities shown in the upper grid, and also the offset the lower adapter adds to
	 * its positions.
	 */
	private static final int VALUE_LINE = 2;
	/**
	 * Pause in milliseconds for each check step; each of the eight steps sleeps at least once, so
	 * a full run takes at least 6.4 s plus the cache scan.
	 */
	private static final int CHECK_SPAN = 800;
	/**
	 * Message what codes posted to mHandler and dispatched in handleMessage.
	 */
	private static final int CHECK_BASE = 0;
	private static final int CHECK_AUTO = 1;
	private static final int CHECK_END = 3;
	private static final int CHECK_NOT_END = 2;
	private static final int CHECK_CLEAR = 4;
	private static final int CHECK_ON_RESUME = 5;
	private static final int CHECK_INFO_UPDATE = 6;
	ImageView aniView;
	TextView textViewUp;
	TextView textViewDown;
	TextView textViewDes;
	CustomGridView upGridView;
	CustomGridView downGridView;
	Button checkButton;
	ArrayList<CheckEntity> checkEntities;
	CheckAdatper upAdapter;
	CheckAdatper downAdapter;
	AnimationDrawable animation;
	CheckshotObserver checkObsever;

	/**
	 * onClick moves INIT or CANCEL to START, START to CANCEL and FINISH to CLEAR; taps in CLEAR do
	 * nothing until afterOneKeyClear sets INIT.
	 */
	private static final int CHECK_STATE_BASE = 0;
	private static final int CHECK_STATE_INIT = 1;
	private static final int CHECK_STATE_START = 2;
	private static final int CHECK_STATE_CANCEL = 3;
	private static final int CHECK_STATE_CLEAR = 4;
	private static final int CHECK_STATE_FINISH = 5;
	/**
	 * Volatile because the worker thread and the cache observer read it while the main thread
	 * writes it.
	 */
	private volatile int mState = CHECK_STATE_INIT;

	/**
	 * Default description for each full-list position, shown while an entity's state is 0; the
	 * order matches APP_INDEX and both icon arrays.
	 */
	private Integer[] mDefaultInfo = { R.string.progress_def,
			R.string.cache_def, R.string.spacemgr_def, R.string.autorun_def,
			R.string.nettraffic_def, R.string.preventsteal_def,
			R.string.notificationmgr_def, R.string.perm_def };
	/**
	 * Icons for entries not yet checked (state 0).
	 */
	private Integer[] iconUnable = { R.drawable.yunxingjincheng_un,
			R.drawable.huancunwenjian_un, R.drawable.kongjianguangli_un,
			R.drawable.kaijiqidong_un, R.drawable.liulangjiankong_un,
			R.drawable.shoujifangdao_main_un, R.drawable.tongzhiguangli_un,
			R.drawable.xinxiruanjian_un };
	/**
	 * Icons for checked entries, indexed the same way as iconUnable.
	 */
	private Integer[] icon = { R.drawable.yunxingjincheng,
			R.drawable.huancunwenjian, R.drawable.kongjianguangli,
			R.drawable.kaijiqidong, R.drawable.liuliangjiankong_main,
			R.drawable.shoujifangdao_main, R.drawable.tongzhiguangli_main,
			R.drawable.xinxiruanjian };
	CheckTask mCheckTask;
	/**
	 * Created during activity construction, so it is bound to the main looper and delivers every
	 * message to handleMessage.
	 */
	private Handler mHandler = new Handler(this);
	/**
	 * List copy of APP_INDEX so indexOf can turn a check code into an entity position; for example
	 * code 8 gives position 5.
	 */
	private ArrayList<Integer> mAppIndex = new ArrayList<Integer>();
	private SysClearManager mSysClearManager;
	private AutorunManager mAutorunManager;
	private NetTrafficManager mNetTrafficManager;
	/**
	 * Cleared by updateBuffer before a scan, set by MyCacheObserver.onCompletion and polled by
	 * waitForCheckBufferFinish.
	 */
	private volatile boolean mCheckBufferFinish = false;
	private final Object mLock = new Object();
	private LinearLayout mOneKeyClearAnimViewCtrl;
	private ImageView mOneKeyClearAnimView;
	private Animation mOneKeyClearAnimOn;
	private Animation mOneKeyClearAnimOff;
	private Thread mOneKeyClearTh;
	private LinearLayout mUpViewControl;
	/**
	 * Restarts the opposite animation each time one ends, so the on and off animations alternate
	 * until the container is hidden.
	 */
	private Animation.AnimationListener mOneKeyClearAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The hash codes tell which of the two shared-listener animations ended.
			if (mOneKeyClearAnimOn.hashCode() == animation.hashCode()) {
				mOneKeyClearAnimView.startAnimation(mOneKeyClearAnimOff);
			} else {
				mOneKeyClearAnimView.startAnimation(mOneKeyClearAnimOn);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run first because it builds the adapters from the entities; initData sets
		// the managers that the update methods read.
		setContentView(R.layout.checkshot);
		initView();
		loadFlash();
		initData();
	}

	private void initView() {
		textViewUp = (TextView) this.findViewById(R.id.textup);
		textViewDown = (TextView) this.findViewById(R.id.textdown);
		textViewDes = (TextView) this.findViewById(R.id.textdes);
		upGridView = (CustomGridView) this.findViewById(R.id.upview);
		downGridView = (CustomGridView) this.findViewById(R.id.downview);
		// Only the lower grid scrolls; the upper grid holds just VALUE_LINE items.
		upGridView.setHaveScrollbar(false);
		downGridView.setHaveScrollbar(true);
		upGridView.setOnItemClickListener(this);
		downGridView.setOnItemClickListener(this);
		mUpViewControl = (LinearLayout) this.findViewById(R.id.upview_control);

		checkButton = (Button) this.findViewById(R.id.check);
		checkButton.setOnClickListener(this);

		// Both adapters get subList views of the same ArrayList, so field writes on an entity show
		// in whichever grid holds it; the list needs at least VALUE_LINE entries or subList
		// throws.
		checkEntities = CheckManger.getInstance(this).getEntities();
		upAdapter = new CheckAdatper(this, checkEntities.subList(0, VALUE_LINE),
				VALUE_LINE, UP);
		downAdapter = new CheckAdatper(this,
				checkEntities.subList(VALUE_LINE, checkEntities.size()),
				VALUE_LINE, DOWN);
		upGridView.setAdapter(upAdapter);
		downGridView.setAdapter(downAdapter);
	}

	public void onClick(View v) {
		// Only the check button is handled; a state missing from the inner switch, such as CLEAR,
		// ignores the tap.
		switch (v.getId()) {
		case R.id.check:
			switch (mState) {
			case CHECK_STATE_INIT:
			case CHECK_STATE_CANCEL:
				setState(CHECK_STATE_START);
				break;
			case CHECK_STATE_START:
				setState(CHECK_STATE_CANCEL);
				break;
			case CHECK_STATE_FINISH:
				setState(CHECK_STATE_CLEAR);
				break;
			}
			break;
		}
	}

	public void loadFlash() {
		aniView = (ImageView) this.findViewById(R.id.img_2);
		// The cast requires img_2's drawable to be an AnimationDrawable, or a ClassCastException
		// is thrown.
		animation = (AnimationDrawable) aniView.getDrawable();

		mOneKeyClearAnimViewCtrl = (LinearLayout) this
				.findViewById(R.id.one_key_clear_anim_ctrl);
		mOneKeyClearAnimView = (ImageView) this
				.findViewById(R.id.one_key_clear_anim);
		mOneKeyClearAnimOn = AnimationUtils.loadAnimation(this,
				R.anim.exam_one_key_clear_on);
		mOneKeyClearAnimOff = AnimationUtils.loadAnimation(this,
				R.anim.exam_one_key_clear_off);
		// Both animations share one listener, which uses the ended animation to pick the next.
		mOneKeyClearAnimOn.setAnimationListener(mOneKeyClearAnimListener);
		mOneKeyClearAnimOff.setAnimationListener(mOneKeyClearAnimListener);
	}

	private void initData() {
		mSysClearManager = SysClearManager.getInstance();
		mNetTrafficManager = NetTrafficManager.getInstance();
		for (int index : APP_INDEX) {
			mAppIndex.add(index);
		}
	}

	private void beginCheck() {
		CheckManger.getInstance(this).refresh();
		checkButton.setText(DataMethod.getString(this, R.string.cancel));
		checkButton.setTextColor(getResources().getColor(R.color.grey_text));
		checkButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_silver));
		textViewUp.setText(DataMethod.getString(this,
				R.string.phonetester_doing));
		textViewDown.setText("");
		checkButton.setText(DataMethod.getString(this, R.string.Cancel));
		startAnimation();
		// Starts a new CheckTask thread; its results come back as CHECK_INFO_UPDATE and CHECK_END
		// messages.
		checkThread();
	}

	private void stopCheck() {
		// stop only sets a flag, so the running task finishes its current step first; the cache
		// wait ends sooner because mState is no longer START.
		if (mCheckTask != null) {
			mCheckTask.stop();
			Log.d("forqq", "task stop");
		}
		stopAnimation();
		CheckManger.getInstance(this).refresh();
		upAdapter.notifyDataSetChanged();
		downAdapter.notifyDataSetChanged();
		textViewUp.setText(R.string.exam_suggest);
		textViewDown.setText(R.string.exam_suggest_1);
		checkButton.setText(DataMethod.getString(this,
				R.string.phonetester_begincheck));
		checkButton.setTextColor(getResources().getColor(R.color.btn_green));
		checkButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_green));
	}

	/**
	 * Refreshes every entry's text except the cache entry; doOnResume calls it off the main
	 * thread.
	 */
	private void initCheckData() {
		updateProcess();
		updateSpaceMgr();
		updateAuto();
		updateNetData();
		updateAppMgr();
		updateNoti();
		updateTheft();
		updateInfoApp();
	}

	/**
	 * A request for the current state is ignored; onStateChange runs under mLock on the calling
	 * thread, which is the main thread when called from onClick.
	 */
	private void setState(int state) {
		if (state != mState) {
			synchronized (mLock) {
				mState = state;
				onStateChange();
			}
		}
	}

	private void onStateChange() {
		switch (mState) {
		case CHECK_STATE_START:
			beginCheck();
			break;
		case CHECK_STATE_CANCEL:
			stopCheck();
			break;
		case CHECK_STATE_CLEAR:
			oneKeyClear();
			break;
		}
	}

	private void startOneKeyClearAnim() {
		mOneKeyClearAnimViewCtrl.setVisibility(View.VISIBLE);
		mOneKeyClearAnimView.startAnimation(mOneKeyClearAnimOn);
	}

	private void stopOneKeyClearAnim() {
		mOneKeyClearAnimViewCtrl.setVisibility(View.GONE);
	}

	private void oneKeyClear() {
		// A new clear thread starts only if none is running, so repeated requests cannot overlap.
		if ((mOneKeyClearTh == null) || (!mOneKeyClearTh.isAlive())) {
			mOneKeyClearTh = new Thread(new Runnable() {
				@Override
				public void run() {
					mSysClearManager.oneKeyCacheClear();
					mSysClearManager.oneKeyProcessClear();

					// Dropping any pending CHECK_CLEAR ensures afterOneKeyClear runs once, 2 s
					// after the latest clear.
					mHandler.removeMessages(CHECK_CLEAR);
					Message msg = mHandler.obtainMessage();
					msg.what = CHECK_CLEAR;
					mHandler.sendMessageDelayed(msg, 2 * 1000);
				}
			});
			mOneKeyClearTh.start();

			// Called on the main thread right after the worker starts; afterOneKeyClear hides the
			// animation again.
			startOneKeyClearAnim();
		}
	}

	private void updateProcess() {
		// Formats the used-memory percent from SysClearManager into the process entry's text.
		String pPercent = getResources().getString(R.string.check_process_clear_show,mSysClearManager.getMemUsedPercent());
		updateInfo(1, pPercent);
	}

	private void updateBuffer() {
		// Reset before the scan so the wait loop waits for this scan; each run gets a new
		// observer, so its running total starts at zero.
		mCheckBufferFinish = false;
		SysClearManager.getInstance().getAppCacheInfo(new MyCacheObserver());
		// Shows 0B until the observer's first onUpdate replaces it.
		updateInfo(2, "0B");
	}

	private void updateSpaceMgr() {
		String spaceInfo = getResources().getString(R.string.check_appmgr_show,ByteUtil.format(AppManagerUtil.getPhoneMemTotal()), ByteUtil.format(AppManagerUtil
				.getPhoneMemFree()));
		updateInfo(3, spaceInfo);
	}

	private void updateAuto() {
		mAutorunManager = new AutorunManager(this);
		String autostart = getResources().getString(R.string.check_autorun_opti_show, mAutorunManager.getAutorunOptiCount());
		updateInfo(4, autostart);
	}

	private void updateNetData() {
		// A monthly total of 0 shows the not-set text; otherwise the leaving label is joined with
		// the formatted remaining bytes.
		if (mNetTrafficManager.getMonthTotal() == 0) {
			updateInfo(5, getResources().getString(
					R.string.traffic_noset));
		} else {
			String leftValue = ByteUtil.format(mNetTrafficManager
					.getMonthRemain());
			updateInfo(5, getResources().getString(
					R.string.leaving)
					+ leftValue);
		}
	}

	private void updateAppMgr() {
		final int count = ApkUpadteDB.getInstance(this).getCount();
		// A count of 0 shows the none text; any other count is formatted into appmgr_des.
		if (count != 0) {
			updateInfo(6,
					DataMethod.getString(this, R.string.appmgr_des, count));
		} else {
			updateInfo(6, DataMethod.getString(this,
					R.string.appmgr_update_detail_none));
		}
	}

	private void updateNoti() {
		updateInfo(7, PermManager.getInstance(this)
				.getNotificationSummary(this));
	}

	private void updateTheft() {
		updateInfo(8, (new SharedpreferenceManager(this)
				.getPreventsteal()));
	}

	private void updateInfoApp() {
		updateInfo(9, PermManager.getInstance(this)
				.getPermSummary(this));
	}

	/**
	 * Looks up the check code's position in mAppIndex; for example code 4 gives position 3, and a
	 * code not in APP_INDEX gives -1 and changes no entity.
	 */
	private void updateInfo(int appDef, String info) {
		int index = mAppIndex.indexOf(appDef);
		if (-1 != index) {
			checkEntities.get(index).onCheckStr = info;
		}
	}

	private void checkThread() {
		mCheckTask = new CheckTask();
		new Thread(mCheckTask).start();
	}

	/**
	 * Each check step posts the entry title to the UI, recomputes its text, sleeps, then sets
	 * state 2 so the adapter shows the checked icon and taps on it open its screen.
	 */
	private void checkProcess() {
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(1)).title,
				CHECK_INFO_UPDATE);
		updateProcess();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(1)).state = 2;
	}

	private void checkBuffer() {
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(2)).title,
				CHECK_INFO_UPDATE);
		updateBuffer();
		// State 2 is set before the wait, so the cache entry looks checked while its size keeps
		// growing.
		checkEntities.get(mAppIndex.indexOf(2)).state = 2;
		waitForCheckBufferFinish();
	}
	
	private void waitForCheckBufferFinish() {
		// The do-while sleeps at least once and stops when the scan completes or the state leaves
		// START.
		do {
			checkSpan();
		} while (!mCheckBufferFinish && mState == CHECK_STATE_START);
	}

	private void checkSpaceMgr() {
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(3)).title,
				CHECK_INFO_UPDATE);
		updateSpaceMgr();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(3)).state = 2;
	}

	private void checkAutorun() {
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(4)).title,
				CHECK_INFO_UPDATE);
		updateAuto();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(4)).state = 2;
	}
	
	private void checkNetData(){
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(5)).title,
				CHECK_INFO_UPDATE);
		updateNetData();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(5)).state = 2;

	}
	
	private void checkAntiTheft(){
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(8)).title,
				CHECK_INFO_UPDATE);
		updateTheft();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(8)).state = 2;
	}
	
	private void checkNotiMgr(){
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(7)).title,
				CHECK_INFO_UPDATE);
		updateNoti();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(7)).state = 2;
	}
	
	private void checkInfoApp(){
		sendMessage(
				checkEntities.get(mAppIndex.indexOf(9)).title,
				CHECK_INFO_UPDATE);
		updateInfoApp();
		checkSpan();
		checkEntities.get(mAppIndex.indexOf(9)).state = 2;
	}
	

	/**
	 * Obtaining the message from mHandler sets its target, and the message is handled on the main
	 * thread.
	 */
	private void sendMessage(final Object obj, final int what) {
		Message msg = mHandler.obtainMessage();
		msg.obj = obj;
		msg.what = what;
		mHandler.sendMessage(msg);
	}

	private void checkSpan() {
		// An interrupt only cuts the pause short; the check goes on.
		try {
			Thread.sleep(CHECK_SPAN);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false lets the Handler's own handleMessage run as well.
		switch (msg.what) {
		case CHECK_NOT_END:
		case CHECK_INFO_UPDATE:
			refreshView(msg.obj, msg.getData());
			break;
		case CHECK_AUTO:
			updateProcess();
			upAdapter.notifyDataSetChanged();
			break;
		case CHECK_END:
			refreshView();
			stopAnimation();
			// Set directly rather than through setState, so onStateChange does not run; the next
			// tap moves FINISH to CLEAR.
			mState = CHECK_STATE_FINISH;
			break;
		case CHECK_CLEAR:
			afterOneKeyClear();
			break;
		case CHECK_ON_RESUME:
			// Posted by doOnResume once initCheckData has refreshed the entity texts.
			upAdapter.notifyDataSetChanged();
			downAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return false;
	}

	private void afterOneKeyClear() {
		updateProcess();
		upAdapter.notifyDataSetChanged();
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.exam_one_key_clear);
		// Replays the one-key-clear layout animation on the upper container, and invalidate forces
		// a redraw.
		LayoutAnimationController lac = new LayoutAnimationController(animation);
		mUpViewControl.setLayoutAnimation(lac);
		mUpViewControl.invalidate();
		textViewUp.setText(R.string.check_onekey_success_title);
		textViewDown.setText(R.string.check_onekey_success_detail);
		checkButton.setText(R.string.exam_restart);
		stopOneKeyClearAnim();
		// Back to INIT directly, so the next tap starts a fresh check.
		mState = CHECK_STATE_INIT;
	}

	private void refreshView(Object obj, Bundle bundle) {
		// Updates posted by the worker after a cancel arrive in another state and are dropped, so
		// stopCheck's text stays.
		if (mState != CHECK_STATE_START) {
			return;
		}
		// obj is either an entry title or, from the cache observer, a title followed by the
		// percent done.
		textViewDown.setText(DataMethod.getString(this,
				R.string.phonetester_clean, obj.toString()));
		upAdapter.notifyDataSetChanged();
		downAdapter.notifyDataSetChanged();
	}

	private void refreshView() {
		checkButton.setText(DataMethod.getString(this,
				R.string.check_onekey));
		checkButton.setTextColor(getResources().getColor(R.color.btn_green));
		checkButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_green));
		textViewDown.setText(DataMethod.getString(this,
				R.string.phonetester_end_des));
		textViewUp.setText(DataMethod.getString(this,
				R.string.phonetester_end));
		downAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapts one sublist of the shared entities; offset and type turn local positions into
	 * full-list positions.
	 */
	public class CheckAdatper extends BaseAdapter {
		Context context;
		List<CheckEntity> entity;
		int offset;
		int type; // UP = 0

		public CheckAdatper(Context context, List<CheckEntity> entities,
				int offset, int type) {
			this.entity = entities;
			this.context = context;
			this.offset = offset;
			this.type = type;
		}

		@Override
		public int getCount() {
			return entity.size();
		}

		@Override
		public CheckEntity getItem(int position) {
			return entity.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Created lazily on the first getView call.
		 */
		private LayoutInflater inflater;

		private class ViewHolder {
			ImageView img;
			TextView tv;
			TextView dv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}

			ViewHolder holder;
			// New rows inflate and cache their child views in a ViewHolder tag; recycled rows
			// reuse that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.checkshot_item,
						null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.tv = (TextView) convertView.findViewById(R.id.title);
				holder.dv = (TextView) convertView.findViewById(R.id.des);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CheckEntity ce = entity.get(position);
			holder.tv.setText(ce.title);
			// The down adapter sees a subList starting at VALUE_LINE, so adding offset recovers the
			// full-list position for the icon and default-text arrays. For example, down position
			// 0 maps to p = 2, the space manager icon.
			int p = position;
			if (type == DOWN) {
				p = position + offset;
			}
			// State 0 shows the grey icon and default text; any other state shows the check text
			// in the checked colours.
			if (ce.state == 0) {
				holder.img.setImageResource(iconUnable[p]);
				holder.dv.setText(mDefaultInfo[p]);
				holder.tv.setTextColor(getResources().getColor(
						R.color.medium_grey));
			} else {
				holder.img.setImageResource(icon[p]);
				holder.dv.setText(ce.onCheckStr);
				holder.dv.setTextColor(getResources().getColor(
						R.color.medium_grey));
				holder.tv.setTextColor(getResources().getColor(
						R.color.checkshot_blue));
			}

			// Each call reads the screen height and applies the matching row height.
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			int height = getCheckItemHeight(dm.heightPixels);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, height);
			convertView.setLayoutParams(params);

			return convertView;
		}
	}
	/**
	 * Matches exact screen heights in pixels; for example 1280 gives 170, while an unlisted height
	 * such as 800 keeps the default 85.
	 */
	private int getCheckItemHeight(int screenHeight) {
		int height = 85;
		switch (screenHeight) {
		case 480:
			height = 60;
			break;
		case 1280:
			height = 170;
			break;
		case 960:
			height = 123;
			break;
		case 1184:
			height = 146;
			break;
		case 854:
			height = 100;
			break;
		}
		return height;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each grid has its own adapter, so the position is local to the grid that was tapped.
		CheckEntity ce = (CheckEntity) parent.getAdapter().getItem(position);
		// Only entries whose check has run (state 2) open a detail screen.
		if (ce.state == 2) {
			// Calls the private startActivity(int) below, which uses ce.id as an index into
			// APP_INDEX.
			startActivity(ce.id);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Values are refreshed only after a finished check, so returning from a detail screen
		// shows updated texts.
		if (mState == CHECK_STATE_FINISH) {
			doOnResume();
		}
	}

	private void doOnResume() {
		// Manager queries run off the main thread; the adapters are refreshed later through
		// CHECK_ON_RESUME.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initCheckData();
				Message msg = mHandler.obtainMessage();
				msg.what = CHECK_ON_RESUME;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Maps the entity index to its check code; for example index 5 gives code 8 and opens
	 * SaftyMainActivity.
	 */
	private void startActivity(int index) {
		Bundle b = new Bundle();
		// Only the net traffic, anti-theft, notification and permission screens receive this
		// bundle.
		b.putInt(typeName, HEADER_BACK);
		int id = APP_INDEX[index];
		switch (id) {
		case 1:
			startActivity(new Intent(this, ProcessClearActivity.class));
			break;
		case 2:
			startActivity(new Intent(this, CacheClearActivity.class));
			break;
		case 3:
			startActivity(new Intent(this, AppInstalledActivity.class));
			break;
		case 4:
			startActivity(new Intent(this, AutorunActivity.class));
			break;
		case 5:
			startActivity(new Intent(this, NetTraffic.class).putExtras(b));
			break;
		case 8:
			startActivity(new Intent(this, SaftyMainActivity.class).putExtras(b));
			break;
		case 7:
			startActivity(new Intent(this, NotificationMainActivity.class)
					.putExtras(b));
			break;
		case 9:
			startActivity(new Intent(this, PermMainActivity.class).putExtras(b));
			break;
		}
	}

	private void startAnimation() {
		// An AnimationDrawable that is already running ignores start, so a stopped animation is
		// reset with stop before start.
		if (!animation.isRunning()) {
			animation.stop();
			animation.start();
		} else {
			animation.start();
		}
	}

	private void stopAnimation() {
		if (animation.isRunning()) {
			animation.stop();
			// Returns to the first frame so the idle image does not stay on a mid-animation frame.
			animation.selectDrawable(0);
		}
	}

	private class CheckTask implements Runnable {
		/**
		 * Written by stopCheck on the main thread and read by the worker after each step.
		 */
		private boolean isStop = false;

		public void stop() {
			isStop = true;
		}

		public void run() {
			// Steps run in APP_INDEX order, so the anti-theft check (code 8) runs before the
			// notification check (code 7).
			for (int appConst : APP_INDEX) {
				switch (appConst) {
				case 1:
					checkProcess();
					break;
				case 2:
					checkBuffer();
					break;
				case 3:
					checkSpaceMgr();
					break;
				case 4:
					checkAutorun();
					break;
				case 5:
					checkNetData();
					break;
				case 8:
					checkAntiTheft();
					break;
				case 7:
					checkNotiMgr();
					break;
				case 9:
					checkInfoApp();
					break;
				}
				// Checked only between steps, so a cancel takes effect at the next step boundary,
				// and CHECK_END is not sent.
				if (isStop) {
					return;
				}
			}
			// obj is null because the CHECK_END branch of handleMessage does not read it.
			sendMessage(null, CHECK_END);
		}
	}

	/**
	 * Adds up cache sizes from one scan into the cache entry's text.
	 */
	private class MyCacheObserver implements CacheInfoObserver {

		private long mTotalSize;

		@Override
		public void onCompletion() {
			mCheckBufferFinish = true;
		}

		@Override
		public void onUpdate(AppCacheInfo appCacheInfo, int progerss) {
			// Progress that arrives after a cancel is ignored, so the stopped screen keeps its
			// text.
			if (mState == CHECK_STATE_START) {
				mTotalSize += appCacheInfo.mSize;
				// Position 1 holds code 2 in APP_INDEX, so this writes the cache entry.
				checkEntities.get(1).onCheckStr = ByteUtil
						.format(mTotalSize);
				// Posts the title with the percent appended, for example title40%, for refreshView
				// to show.
				sendMessage(
						checkEntities.get(mAppIndex.indexOf(2)).title
								+ progerss
								+ "%", CHECK_INFO_UPDATE);
			}
		}

		@Override
		public void onClear(int size) {
			// Takes the cleared amount off the total and rewrites the cache entry's text.
			mTotalSize -= size;
			checkEntities.get(1).onCheckStr = ByteUtil
					.format(mTotalSize);
		}
	}
}
