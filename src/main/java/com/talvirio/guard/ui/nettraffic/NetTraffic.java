/*
 * Shows this month's mobile traffic against the configured monthly allowance: today's and the
 * month's usage, what remains, a status summary, a graded animation frame and a per-day graph.
 * Usage figures come from a bound NetTrafficService, and the month's total, period dates,
 * settlement day and a usage adjustment come from NetTrafficUtil. updateViews redraws everything.
 * It runs when the service connects, on resume once connected, when the traffic content URI
 * changes, on each time tick or clock change, and after the settings dialog is saved. Until the
 * service is bound, every usage value reads as zero.
 */
package com.talvirio.guard.ui.nettraffic;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.model.NotificationModel;
import com.talvirio.guard.service.INetTrafficService;
import com.talvirio.guard.service.NetTrafficService;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.nettraffic.NetTrafficGraphView;
import com.talvirio.guard.ui.widget.nettraffic.NetTrafficGraphView.NetTrafficGraphItem;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.CalendarUtil;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;

import java.util.ArrayList;

public class NetTraffic extends Activity implements HeaderView.OnHeaderClickListener, View.OnClickListener {
	/**
	 * Observed with descendants included, so a change notified on this URI or any path below it
	 * triggers a refresh.
	 */
	private final static Uri NET_TRAFFIC = Uri
			.parse("content://com.talvirio.guard/nettraffic");

	private final static int NETTRAFFIC_STATE_BASE = 0;
	/**
	 * Results of getNetTrafficState, which updateViews switches on to pick colours, summary text
	 * and animation frame.
	 */
	private final static int NETTRAFFIC_NO_INIT = 1;
	private final static int NETTRAFFIC_SAFE = 2;
	private final static int NETTRAFFIC_WARN = 3;
	private final static int NETTRAFFIC_DANGER = 4;

	/**
	 * Message codes handled by mHandler: one redraws everything, the other scrolls the graph to
	 * its starting position.
	 */
	private final static int UPDATE_VIEWS = 1;
	private final static int UPDATE_SCROLL_POSITION = 2;

	/**
	 * animation
	 */
	private AnimationDrawable mGrade;

	/** 今日已使用和月使用 */
	private TextView mTodayUsed;
	private TextView mMonthUsed;
	private TextView mMonthRemained;
	private TextView mSummary;
	private Button mSettingButton;

	/**
	 * One list object that initGraphData clears and refills in place, so the reference handed to
	 * the graph view in initViews stays the same.
	 */
	private ArrayList<NetTrafficGraphItem> mGraphItems = new ArrayList<NetTrafficGraphItem>();
	private NetTrafficGraphView mGraphView;

	/** Service */
	private INetTrafficService sService;
	/**
	 * Set on the first connection and read by onResume, so resume refreshes are skipped until the
	 * service has delivered its first refresh.
	 */
	private boolean isServiceConnected;
	private NetTrafficObserver mObserver;

	/**
	 * Created in a field initializer while the activity is built on the main thread, so messages
	 * run there and may touch views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(final Message message) {
			switch (message.what) {
			case UPDATE_VIEWS:
				updateViews();
				break;
			case UPDATE_SCROLL_POSITION:
				HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.nettraffic_scrollView);
				// scrollBy moves relative to the current offset, so the graph shifts by the view's
				// initial scroll amount from wherever it is now.
				scrollView.scrollBy(mGraphView.getInitScrollX(), 0);
				break;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			sService = INetTrafficService.Stub.asInterface(service);
			isServiceConnected = true;
			// The first full refresh; it replaces the zero-filled data drawn before the binder
			// existed.
			updateViews();
			// 滚动Graph到初始位置
			mHandler.sendEmptyMessage(UPDATE_SCROLL_POSITION);
		}

		public void onServiceDisconnected(ComponentName className) {
			sService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nettraffic);
		// 初始化Graph的数据
		initGraphData();
		// Views must be found before the observer and receiver below are registered, because both
		// call updateViews, which writes to these fields.
		initViews();

		// 挂上内容观察者
		mObserver = new NetTrafficObserver(new Handler());
		getContentResolver().registerContentObserver(NET_TRAFFIC, true, mObserver);
		// 绑定NetTrafficService
		Intent serviceIntent = new Intent(this, NetTrafficService.class);
		bindService(
				serviceIntent,
				serviceConnection,
				Context.BIND_AUTO_CREATE);
		
		// ACTION_TIME_TICK arrives every minute and ACTION_TIME_CHANGED when the clock is set, so
		// the day and month figures follow the date.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		registerReceiver(mIntentReceiver, filter);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before connection the refresh comes from onServiceConnected instead.
		if (isServiceConnected) {
			updateViews();
		}
	}

	private void initViews() {
		HeaderView header = (HeaderView) findViewById(R.id.nettraffic_header);
		header.setOnHeaderClickListener(this);

		mTodayUsed = (TextView) findViewById(R.id.nettraffic_today_used_mobile);
		mMonthUsed = (TextView) findViewById(R.id.nettraffic_month_used_mobile);
		mMonthRemained = (TextView) findViewById(R.id.nettraffic_month_remained_mobile);
		mSummary = (TextView) findViewById(R.id.nettraffic_summary);
		mSettingButton = (Button) findViewById(R.id.nettraffic_setting);
		mSettingButton.setOnClickListener(this);
		/** Animation */
		ImageView gradeView = (ImageView) findViewById(R.id.grade);
		mGrade = (AnimationDrawable) gradeView.getDrawable();
		mGrade.setOneShot(true);

		/** grapic view */
		mGraphView = (NetTrafficGraphView) findViewById(R.id.nettraffic_graph);
		mGraphView.setItems(mGraphItems);

	}

	/** 初始化Graph的数据 */
	private void initGraphData() {
		// The current billing period as date strings; each is split into year, month and day
		// below.
		String startDayString = NetTrafficUtil.getMonthStart(this);
		String endDayString = NetTrafficUtil.getMonthEnd(this);

		int startYear = CalendarUtil.getYearOfString(startDayString);
		int startMonth = CalendarUtil.getMonthOfString(startDayString);
		int startDay = CalendarUtil.getDayOfString(startDayString);

		int endYear = CalendarUtil.getYearOfString(endDayString);
		int endMonth = CalendarUtil.getMonthOfString(endDayString);
		int endDay = CalendarUtil.getDayOfString(endDayString);

		String itemDateF = "%02d.%02d";
		NetTrafficGraphItem item;

		mGraphItems.clear();
		/** 判断是否隔月 */
		if (startMonth != endMonth) {
			// The period crosses a month boundary, so it runs from the start day to the last day
			// of the start month, then from day 1 to the end day of the end month; a period from
			// 03.25 to 04.24 yields 7 + 24 = 31 items.
			for (int day = startDay; day <= CalendarUtil
					.getLastDayOfMonth(startMonth); day++) {
				String date = CalendarUtil.getDate(startYear, startMonth, day);
				long length=0;
				// Any failure, including the null service before binding, is swallowed and leaves
				// that day at zero.
				try {
					length = sService.getDayUsed(date);
				} catch (Exception e) {
				}
				// The label is zero-padded month.day, so month 3 and day 5 become "03.05".
				item = new NetTrafficGraphItem(String.format(itemDateF,
						startMonth, day), length);
				mGraphItems.add(item);
			}
			// The end month's own year is used, so a period crossing a year boundary gets correct
			// dates for its second part.
			for (int day = 1; day <= endDay; day++) {
				String date = CalendarUtil
						.getDate(endYear, endMonth, day);
				long length=0;
				try {
					length = sService.getDayUsed(date);
				} catch (Exception e) {
				}
				item = new NetTrafficGraphItem(String.format(itemDateF,endMonth, day), length);
				mGraphItems.add(item);
			}
		} else {
			// Start and end share a month, so one run covers the whole period.
			for (int day = startDay; day <= endDay; day++) {
				String date = CalendarUtil.getDate(startYear, startMonth, day);
				long length=0;
				try {
					length = sService.getDayUsed(date);
				} catch (Exception e) {
				}
				item = new NetTrafficGraphItem(String.format(itemDateF,
						startMonth, day), length);
				mGraphItems.add(item);
			}
		}
	}

	private void updateViews() {
		// 获得当前月流量使用信息
		long totalOfMonth = NetTrafficUtil.getMonthTotal(this);
		long todayUsed = getTodayUsed();
		long monthUsed = getMonthUsed();
		// Negative when usage exceeds the allowance; the danger case shows its absolute value.
		long monthRemained = totalOfMonth - monthUsed;

		mTodayUsed.setText(ByteUtil.format(todayUsed));
		mMonthUsed.setText(ByteUtil.formatMbUp(monthUsed));

		// 初始化Graph的数据
		initGraphData();
		// Tells the graph to redraw from the list that initGraphData has just refilled.
		mGraphView.notifyChanged();

		/** 获得当前月流量使用情况 */
		switch (getNetTrafficState()) {
		// No allowance is set, so nothing remains to show; the animation rests on its first frame.
		case NETTRAFFIC_NO_INIT:
			mMonthRemained.setText("-");
			mSummary.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.error), null, null, null);
			mSummary.setText(R.string.traffic_noset);
			mSummary.setTextColor(getResources().getColor(R.color.danger));

			// show animation
			mGrade.selectDrawable(0);
			break;

		case NETTRAFFIC_DANGER:
			// monthRemained is negative here, so its absolute value is the amount by which the
			// allowance has been exceeded.
			mMonthRemained.setText((ByteUtil.formatMbUp(Math
					.abs(monthRemained))));
			mMonthRemained
					.setTextColor(getResources().getColor(R.color.danger));
			mSummary.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.error), null, null, null);
			mSummary.setText(R.string.traffic_error);
			mSummary.setTextColor(getResources().getColor(R.color.danger));
			// show animation
			mGrade.selectDrawable(10);
			break;
		// The frame index is the truncated used fraction in tenths: 800 MB used of 1000 MB gives
		// 8, and usage equal to the allowance gives 10.
		case NETTRAFFIC_WARN:
			mMonthRemained.setText((ByteUtil.formatMbUp(monthRemained)));
			mMonthRemained.setTextColor(getResources().getColor(R.color.warn));
			mSummary.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.warn), null, null, null);
			mSummary.setText(R.string.traffic_warn);
			mSummary.setTextColor(getResources().getColor(R.color.warn));
			// show animation

			/** 注意选择相应的图 */
			mGrade.selectDrawable((int) (10 * ((float) (monthUsed) / (totalOfMonth))));
			break;
		// 300 MB used of 1000 MB gives 0.3, so frame 3; totalOfMonth is nonzero here because zero
		// already returned the no-init state.
		case NETTRAFFIC_SAFE:
			mMonthRemained.setText((ByteUtil.formatMbUp(monthRemained)));
			mMonthRemained.setTextColor(getResources().getColor(R.color.safe));

			mSummary.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.safe), null, null, null);
			mSummary.setText(R.string.traffic_normal);
			mSummary.setTextColor(getResources().getColor(R.color.safe));

			// show animation
			/** 注意选择相应的图 */
			mGrade.selectDrawable((int) (10 * ((float) (monthUsed) / (totalOfMonth))));
			break;
		}
	}

	/** 流量监控的各种情况判断 */
	private int getNetTrafficState() {
		long totalOfMonth = NetTrafficUtil.getMonthTotal(this);
		long monthUsed = getMonthUsed();
		// A zero total is checked first so no ratio is ever taken against it. Above the total is
		// danger, below 70% is safe, and 70% up to the total inclusive is warn; with 1000 MB, 699
		// MB is safe, 700 MB warn, and 1001 MB danger.
		if (totalOfMonth == 0)
			return NETTRAFFIC_NO_INIT;
		else if (monthUsed > totalOfMonth)
			return NETTRAFFIC_DANGER;
		else if (monthUsed < 0.7 * totalOfMonth)
			return NETTRAFFIC_SAFE;
		return NETTRAFFIC_WARN;
	}

	/**
	 * Reacts to content changes on NET_TRAFFIC; the main-thread Handler from onCreate makes
	 * onChange run there.
	 */
	private class NetTrafficObserver extends ContentObserver {
		public NetTrafficObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateViews();
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes each registration made in onCreate: the service binding, the content observer and
		// the time receiver.
		super.onDestroy();
		// 解绑NetTrafficService
		unbindService(serviceConnection);
		getContentResolver().unregisterContentObserver(mObserver);
		unregisterReceiver(mIntentReceiver);
	}
	@Override
	public void OnHeaderClick(View view, int which) {
		switch (which) {
		case HeaderView.HEADER_BACK:
			finish();
			CheckshotObserver.getInstance(this)
					.onChange(5);
			break;
		case HeaderView.HEADER_SETTING:
			// The header's setting action opens the full settings screen, while the in-page
			// setting button opens the quick dialog instead.
			Intent intent=new Intent(this,NetTrafficSetting.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nettraffic_setting:
			showSettingDialog();
			break;
		}
	}

	/** 通过Service获得今日已使用流量 */
	private long getTodayUsed() {
		// A missing service or a failed remote call reads as zero usage.
		try {
			if (sService != null)
				return sService.getTodayUsed();
		} catch (RemoteException e) {
		}
		return 0L;
	}

	/** 获得本月已使用流量（含校正值） */
	private long getMonthUsed() {
		return getMonthUsedNoAdjust()
				+ NetTrafficUtil.getMonthUsedAdjust(this);
	}

	/**
	 * The service's raw monthly figure, without the user's stored correction; it is used when
	 * computing a new adjustment.
	 */
	private long getMonthUsedNoAdjust() {
		try {
			if (sService != null)
				return sService.getMonthUsed();
		} catch (RemoteException e) {
		}
		return 0L;
	}
	/**
	 * Prefills the allowance and used amount in MB with the unit stripped, plus the settlement
	 * day. Saving stores them and refreshes the screen.
	 */
	private void showSettingDialog() {
		final String monthUsedMb = ByteUtil.formatToMb(getMonthUsed());
		final String totalOfMonthMb = ByteUtil.formatToMb(NetTrafficUtil
				.getMonthTotal(this));
		final int settlementDayInt = NetTrafficUtil.getSettlementDay(this);

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);

		// 设置布局
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.dialog_traffic_settings, null);
		final EditText packageCountET = (EditText) contentView
				.findViewById(R.id.traffic_packeage_contents);

		packageCountET.setText(ByteUtil
				.removeUnit(totalOfMonthMb));
		final EditText packageCountUsedET = (EditText) contentView
				.findViewById(R.id.traffic_packeage_contents_used);
		packageCountUsedET.setText(ByteUtil
				.removeUnit(monthUsedMb));
		final EditText settlementDayET = (EditText) contentView
				.findViewById(R.id.traffic_settlement_day_number);
		settlementDayET.setText(String.valueOf(settlementDayInt));

		customBuilder
				.setTitle(getResources().getString(R.string.traffic_moniter_prompt))
				.setContentView(contentView)
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setPositiveButton(
								getResources().getString(R.string.ok),
						// 设置保存
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String packageCountString = packageCountET
										.getText().toString();
								String packageCountUsedString = packageCountUsedET
										.getText().toString();
								String settlementDayString = settlementDayET
										.getText().toString();
								// Nothing is saved unless all three fields are non-empty; Cancel
								// and a blank field both leave the stored values untouched.
								if (!packageCountString.equals("")
										&& !packageCountUsedString.equals("")
										&& !settlementDayString.equals("")) {
									// Entries are in MB and are stored in bytes.
									long packageCount = ByteUtil.MbToBytes(packageCountString);
									long packageCountUsed = ByteUtil.MbToBytes(packageCountUsedString);
									int settlementDay = Integer
											.valueOf(settlementDayString);
									NetTrafficUtil.setMonthTotal(
											NetTraffic.this,packageCount);
									NetTrafficUtil.setSettlementDay(
											NetTraffic.this, settlementDay);
									// The stored adjustment is the entered amount minus the raw
									// service figure, so getMonthUsed returns what the user typed.
									// If the service reports 120 MB and 200 MB is entered, the
									// adjustment is 80 MB, and at 150 MB raw the screen shows 230
									// MB.
									NetTrafficUtil.setMonthUsedAdjust(
											NetTraffic.this, packageCountUsed
													- getMonthUsedNoAdjust());
									// The refresh goes through the handler so it runs on a later
									// main-loop turn rather than inside the dialog callback.
									mHandler.sendEmptyMessage(UPDATE_VIEWS);
									// 触发通知更新
									NotificationModel
											.getInstance(NetTraffic.this)
											.onChange(2);
								}

							}
						});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}
	
	
	/**
	 * Registered in onCreate and unregistered in onDestroy; refreshes on each minute tick or clock
	 * change, even before the service is bound, in which case usage reads as zero.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();			
			if (action.equals(Intent.ACTION_TIME_TICK) || 
					action.equals(Intent.ACTION_TIME_CHANGED)) {
				updateViews();	
			}
		}
		
	};

}
