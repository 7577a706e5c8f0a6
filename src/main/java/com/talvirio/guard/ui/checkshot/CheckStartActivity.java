/*
 * Runs a phone check on a background thread and shows it live in two tables. The check counts apps
 * from permission groups, boot receivers and safety settings, then steps through them with a pause
 * after each item. Every step is sent as a Message to handleMessage on the UI thread, which tells
 * the message kinds apart by the keys in their Bundle. The check can be cancelled and restarted,
 * and the tables keep the rows they already have. When the check ends, the results are bundled and
 * handed to CheckResultActivity, either from the main button or from a button on each optimization
 * row.
 */
package com.talvirio.guard.ui.checkshot;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.appmgr.ApplicationManager;
import com.talvirio.guard.util.appmgr.BootReceiverManager;
import com.talvirio.guard.util.setting.SettingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Handler.Callback so that every progress Message from the check thread is handled by
 * handleMessage on the thread that built the handler field.
 */
public class CheckStartActivity extends Activity implements Handler.Callback {
	TableLayout optimizeTable;
	TableLayout safetyTable;
	Button controlButton;
	Button checkButton;
	TextView textView1;
	TextView textView2;
	TextView textView3;
	Thread checkThread;
	ProgressBar progressBar;

	TextView optiView;
	TextView saftyView;
	RelativeLayout cancelLayout;
	// 数据链
	int autoCount;
	int perCount;
	int setCount;
	/**
	 * All four result fields below are set by the check thread and later read by
	 * transferParamsBundle, so the bundle only holds data once a run has got past its collection
	 * step.
	 */
	List<ComponentInfo> compoentList;
	ArrayList<List<PackageInfo>> permissionList;
	/**
	 * Each entry maps true to a package; the auto loop reads only the value stored under true.
	 */
	ArrayList<HashMap<Boolean, PackageInfo>> appAutoList;
	ArrayList<HashMap<Boolean, PackageInfo>> appForbidList;
	SettingManager settingManager;
	String[] settingItem;
	String[] settingRealItem;
	/**
	 * One state per settingItem index, read once in onCreate; true selects the "yes" text in the
	 * safety table.
	 */
	Boolean[] settingStata;
	BootReceiverManager bootManager;
	ImageView aniView;
	AnimationDrawable animation;
	/**
	 * While true, every focus change to the window restarts the frame animation.
	 */
	boolean isAni;
	/**
	 * Set only by the final message of a run that was not cancelled; the check button then opens
	 * the result screen instead of restarting.
	 */
	boolean isFinish;
	// 多线程通信变量
	private Handler handler = new Handler(this);
	/**
	 * Polled by the loops in the check thread between items, so a cancel takes effect after the
	 * current item's pause, not at once.
	 */
	boolean isInterrupt = false;
	/**
	 * Pause in milliseconds after each displayed item, which paces the progress updates.
	 */
	private static final int tiemsleep = 300;
	// 表格行只在第一次检测时添加
	boolean addOpit = true;
	boolean addSafe = true;
	boolean addButton = true;
	/**
	 * Not reset between runs; it only numbers the optimization header while addOpit is true, which
	 * is on the first run.
	 */
	int itemCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.checkshot_start);
		optimizeTable = (TableLayout) findViewById(R.id.optimize);
		safetyTable = (TableLayout) findViewById(R.id.safety);
		textView1 = (TextView) findViewById(R.id.text1);
		textView2 = (TextView) findViewById(R.id.text2);
		textView3 = (TextView) findViewById(R.id.text3);
		controlButton = (Button) findViewById(R.id.control);
		checkButton = (Button) findViewById(R.id.control2);
		progressBar = (ProgressBar) findViewById(R.id.dealbar);
		optiView = (TextView) findViewById(R.id.phonetester_optimize);
		saftyView = (TextView) findViewById(R.id.phonetester_safety);
		cancelLayout = (RelativeLayout) findViewById(R.id.loadingbar);

		checkButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button's text decides what a click does: the begin-check text (set on
				// cancel) restarts the check, and otherwise a finished run opens the results.
				if (checkButton.getText().equals(
						DataMethod.getString(getApplicationContext(),
								R.string.phonetester_begincheck))) {
					// 恢复
					checkButton.setVisibility(View.GONE);
					controlButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					cancelLayout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.button_silver));
					isInterrupt = false;
					beginCheck();
					// 动画控制
					isAni = true;
					// Called directly because the window already has focus, so no real focus
					// change would come to restart the animation.
					onWindowFocusChanged(true);
				} else if (isFinish) {
					Intent intent = new Intent(CheckStartActivity.this,
							CheckResultActivity.class);
					Bundle bundle = transferParamsBundle();
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}

			}
		});

		HeaderView startHeaderView = (HeaderView) findViewById(R.id.phonetester_1_header);
		startHeaderView
				.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
					@Override
					public void OnHeaderClick(View v, int type) {
						switch (type) {
						case HeaderView.HEADER_BACK:
							finish();
							break;
						default:
							break;
						}
					}
				});
		loadFlash();
		settingManager = SettingManager.getInstance(this);
		settingItem = settingManager.getItem();
		// settingRealItem supplies the displayed names and is indexed by positions taken from
		// settingItem.length, so the resource array must have at least that many entries.
		settingRealItem = getResources().getStringArray(R.array.setting);
		settingStata = getSaftyData();

		beginCheck();
	}

	/**
	 * 得到安全设置配置情况
	 * 
	 * @return false表示没开启，true表示开启
	 */
	private Boolean[] getSaftyData() {
		int itemlength = settingItem.length;
		Boolean[] states = new Boolean[itemlength];
		SharedPreferences settings = settingManager.getPrefs();
		// With no preferences every item is reported as off, and the array keeps the same length
		// as settingItem.
		if (settings == null) {
			for (int i = 0; i < itemlength; i++) {
				states[i] = false;
			}
			return states;
		} else {
			for (int i = 0; i < itemlength; i++) {
				states[i] = settingManager.getSetting(i);
			}
		}
		return states;

	}

	/**
	 * Resets the status texts for a new run and then starts a fresh thread; rows added by an
	 * earlier run stay in the tables.
	 */
	private void beginCheck() {
		textView1.setText(DataMethod.getString(this, R.string.phonetester_doing));
		textView2.setVisibility(View.VISIBLE);
		textView3.setText(DataMethod.getString(this,
				R.string.phonetester_check_des));
		CheckThread();
	}

	private void CheckThread() {
		progressBar.setMax(100);
		controlButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only a click while the text equals the cancel string stops the run; the thread
				// sees isInterrupt only between items.
				if (controlButton.getText().equals(
						DataMethod.getString(getApplicationContext(),
								R.string.cancel))) {
					if (checkThread != null) {
						isInterrupt = true;
					}
					stopAnimation(animation);
					isAni = false;
					// The restart button appears with the cancelled run's last message, so a
					// restart never runs beside the old thread.
					controlButton.setVisibility(View.GONE);
					checkButton.setText(DataMethod.getString(
							getApplicationContext(),
							R.string.phonetester_begincheck));
					progressBar.setVisibility(View.INVISIBLE);
					cancelLayout.setBackgroundDrawable(null);
				}

			}
		});
		// All counts are worked out before any progress is sent, because every progress value is
		// divided by their total.
		checkThread = new Thread() {
			@Override
			public void run() {
				Message msgList;
				Bundle mBundle;
				// 第一步，Permission
				msgList = new Message();
				mBundle = new Bundle();
				ApplicationManager manager = new ApplicationManager(
						CheckStartActivity.this, null);
				permissionList = manager.getPermissionAppList();
				int size = permissionList.size();
				perCount = 0;
				for (int i = 0; i < size; i++) {
					perCount += permissionList.get(i).size();
				}
				// 第二步，自启动项
				bootManager = new BootReceiverManager(CheckStartActivity.this);
				appAutoList = bootManager.getBootReceivers();
				appForbidList = bootManager.getFobidReceivers();
				compoentList = bootManager.getBootReceiversAuto();
				// autoCount counts the boot-receiver entries only; the forbidden and component
				// lists are kept for the result screen and are not counted.
				autoCount = appAutoList.size();
				// 第三步安全项设置
				setCount = settingItem.length;
				// 第四步开始执行
				int allCount = autoCount + perCount + setCount;
				// Sends the three optimization rows with a zero count and numbers the header
				// through itemCount; these messages carry both left and right texts, so
				// handleMessage appends rows rather than updating them.
				if (addOpit) {
					String count = DataMethod.getString(
							getApplicationContext(), R.string.count, 0);
					msgList = new Message();
					mBundle = new Bundle();
					mBundle.putString("leftopti", DataMethod.getString(
							getApplicationContext(),
							R.string.phonetester_dangersoft));
					mBundle.putString("rightopti", count);
					mBundle.putString("optiCount",
							Integer.toString(++itemCount));
					msgList.setData(mBundle);
					msgList.setTarget(handler);
					handler.sendMessage(msgList);

					msgList = new Message();
					mBundle = new Bundle();
					mBundle.putString("leftopti", DataMethod.getString(
							getApplicationContext(), R.string.phonetester_autorun));
					mBundle.putString("rightopti", count);
					mBundle.putString("optiCount",
							Integer.toString(++itemCount));
					msgList.setData(mBundle);
					msgList.setTarget(handler);
					handler.sendMessage(msgList);

					msgList = new Message();
					mBundle = new Bundle();
					mBundle.putString("leftopti", DataMethod.getString(
							getApplicationContext(), R.string.phonetester_virus));
					mBundle.putString("rightopti", count);
					mBundle.putString("optiCount",
							Integer.toString(++itemCount));
					msgList.setData(mBundle);
					msgList.setTarget(handler);
					handler.sendMessage(msgList);
					addOpit = false;
				}
				int offset = 0;
				// Every permission item updates row 0. For the second group in the example, item
				// j=0 gets location 3, so the text shows 4 and progress is 4*100/11=36.
				for (int i = 0; i < size && isInterrupt == false; i++) {
					List<PackageInfo> group = permissionList.get(i);
					if (group != null) {
						int length = group.size();
						for (int j = 0; j < length; j++) {
							PackageInfo appInfo = group.get(j);
							msgList = new Message();
							mBundle = new Bundle();
							int location;
							if (i == 0) {
								location = j;
							} else {
								// Offset by the total of all earlier lists; the value feeds the
								// counter text and the progress for row 0.
								location = j + offset;
							}
							mBundle.putString("rightopti", DataMethod.getString(
									getApplicationContext(), R.string.count,
									location + 1));
							mBundle.putString("name", appInfo.applicationInfo
									.loadLabel(getPackageManager()).toString());
							mBundle.putInt("progress", (location + 1)
									* 100 / allCount);
							mBundle.putInt("position", 0);
							msgList.setData(mBundle);
							msgList.setTarget(handler);
							handler.sendMessage(msgList);

							try {
								Thread.sleep(tiemsleep);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						offset += length;
					}
				}
				// Boot items update row 1, and their progress starts after the permission items:
				// the first one gives (1+4)*100/11=45 in the example.
				for (int i = 0; i < autoCount && isInterrupt == false; i++) {
					PackageInfo appInfo = appAutoList.get(i).get(true);
					msgList = new Message();
					mBundle = new Bundle();
					mBundle.putString("rightopti", DataMethod.getString(
							getApplicationContext(), R.string.count, i + 1));
					mBundle.putString("name", appInfo.applicationInfo
							.loadLabel(getPackageManager()).toString());
					mBundle.putInt("progress",
							(i + 1 + perCount) * 100 / allCount);
					mBundle.putInt("position", 1);
					msgList.setData(mBundle);
					msgList.setTarget(handler);
					handler.sendMessage(msgList);
					try {
						Thread.sleep(tiemsleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				int length = settingItem.length;
				// Safety rows are added on the first run only and are sent without a right text,
				// so getRightText leaves the cell empty. This loop does not check isInterrupt.
				if (addSafe) {
					for (int i = 0; i < length; i++) {
						msgList = new Message();
						mBundle = new Bundle();
						mBundle.putString("leftsafety", DataMethod.getString(
								getApplicationContext(),
								R.string.phonetester_safty_state,
								settingRealItem[i]));
						mBundle.putString("saftyCount", Integer.toString(i + 1));
						msgList.setData(mBundle);
						msgList.setTarget(handler);
						handler.sendMessage(msgList);
					}
					addSafe = false;
				}
				// Here the position is the setting index, which matches the order the rows were
				// added. The last setting in the example gives (5+2+4)*100/11=100.
				for (int i = 0; i < length && isInterrupt == false; i++) {
					msgList = new Message();
					mBundle = new Bundle();
					if (settingStata[i]) {
						mBundle.putString("rightsafety", DataMethod.getString(
								getApplicationContext(),
								R.string.phonetester_safty_yes));
					} else {
						mBundle.putString("rightsafety", DataMethod.getString(
								getApplicationContext(),
								R.string.phonetester_safty_no));
					}
					mBundle.putString("name", settingRealItem[i]);
					mBundle.putInt("progress", (i + 1 + autoCount + perCount)
							* 100 / allCount);
					mBundle.putInt("position", i);
					msgList.setData(mBundle);
					msgList.setTarget(handler);
					handler.sendMessage(msgList);
					try {
						Thread.sleep(tiemsleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The final message always carries state=true, and interrupt is added only when
				// the run was cancelled; handleMessage checks interrupt first.
				msgList = new Message();
				mBundle = new Bundle();
				mBundle.putBoolean("state", true);
				if (isInterrupt == true) {
					mBundle.putBoolean("interrupt", true);
				}
				msgList.setData(mBundle);
				msgList.setTarget(handler);
				handler.sendMessage(msgList);

			}
		};
		checkThread.start();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// An AnimationDrawable is started from a focus change because it cannot run before the
		// window is attached, which is the case in onCreate.
		if (isAni) {
			startAnimation(animation);
		}
	}

	/**
	 * 设置动画
	 */
	public void loadFlash() {
		aniView = (ImageView) findViewById(R.id.img_2);
		animation = (AnimationDrawable) aniView.getDrawable();
		isAni = true;
	}

	private void startAnimation(AnimationDrawable ani) {
		// Acts only when the animation is not running, and calls stop before start.
		if (!ani.isRunning()) {
			ani.stop();
			ani.start();
		}
	}

	private void stopAnimation(AnimationDrawable ani) {
		if (ani.isRunning()) {
			ani.stop();
		}
	}

	/**
	 * 组建通信，将检测结果打包
	 */
	private Bundle transferParamsBundle() {
		Bundle bundle = new Bundle();
		// The permission and component lists are each wrapped in a one-element list so they can be
		// stored under parcelable-list keys; the auto lists go in as Serializable.
		ArrayList permissionWrapper = new ArrayList<>();
		permissionWrapper.add(permissionList);
		bundle.putParcelableArrayList("permission", permissionWrapper);
		bundle.putSerializable("auto", appAutoList);
		bundle.putSerializable("auto_forbid", appForbidList);
		ArrayList componentWrapper = new ArrayList<>();
		componentWrapper.add(compoentList);
		bundle.putParcelableArrayList("compoent", componentWrapper);
		bundle.putInt("autoCount", autoCount);
		bundle.putInt("perCount", perCount);
		return bundle;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String saftyCount = bundle.getString("saftyCount");
		String optiCount = bundle.getString("optiCount");
		// The header counts come in their own keys and can come alone or with row data in the same
		// message.
		if (optiCount != null) {
			optiView.setText("待优化项" + "(" + optiCount + ")");
		}
		if (saftyCount != null) {
			saftyView.setText("安全项" + "(" + saftyCount + ")");
		}
		String leftOpti = bundle.getString("leftopti");
		String rightOpti = bundle.getString("rightopti");
		// Left and right texts together mean a new row. Only a right text means the row at
		// "position" gets a new right cell, so that row must already have been added by an earlier
		// message.
		if (leftOpti != null && rightOpti != null) {
			optimizeTable.addView(getRow(leftOpti, rightOpti));
			textView2.setText(DataMethod.getString(this,
					R.string.phonetester_clean, bundle.getString("name")));
			progressBar.setProgress(bundle.getInt("progress"));
		} else if (leftOpti == null && rightOpti != null) {
			textView2.setText(DataMethod.getString(this,
					R.string.phonetester_clean, bundle.getString("name")));
			progressBar.setProgress(bundle.getInt("progress"));
			TableRow row = (TableRow) optimizeTable.getChildAt(bundle
					.getInt("position"));
			TextView rightCell = (TextView) row.getChildAt(1);
			rightCell.setText(rightOpti);
		}

		String leftSafety = bundle.getString("leftsafety");
		String rightSafety = bundle.getString("rightsafety");
		// A left safety text always adds a row, even when its right text is null.
		if (leftSafety != null) {
			safetyTable.addView(getRow(leftSafety, rightSafety));
		} else if (leftSafety == null && rightSafety != null) {
			textView2.setText(DataMethod.getString(this,
					R.string.phonetester_clean, bundle.getString("name")));
			progressBar.setProgress(bundle.getInt("progress"));
			TableRow row = (TableRow) safetyTable.getChildAt(bundle
					.getInt("position"));
			TextView rightCell = (TextView) row.getChildAt(1);
			rightCell.setText(rightSafety);
		}
		// A cancelled run shows the cancel texts and the restart button. Because the else branch
		// is skipped, isFinish keeps its earlier value.
		if (bundle.getBoolean("interrupt")) {
			checkButton.setVisibility(View.VISIBLE);
			textView1.setText(DataMethod.getString(this, R.string.phonetester_cancel));
			textView2.setVisibility(View.GONE);
			textView3.setText(DataMethod.getString(this,
					R.string.phonetester_cancel_des));
		} else if (isFinish = bundle.getBoolean("state")) {
			textView1.setText(DataMethod.getString(this, R.string.phonetester_end));
			textView2.setText(DataMethod.getString(this,
					R.string.phonetester_end_des));
			textView3.setText(DataMethod.getString(this,
					R.string.phonetester_end_des));
			controlButton.setVisibility(View.GONE);
			checkButton.setVisibility(View.VISIBLE);
			checkButton.setText(DataMethod.getString(this,
					R.string.phonetester_check));
			progressBar.setVisibility(View.INVISIBLE);
			cancelLayout.setBackgroundDrawable(null);
			controlButton
					.setLayoutParams(new RelativeLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			controlButton.setPadding(5, 0, 5, 5);
			controlButton.setBackgroundResource(R.drawable.button_blue);
			isAni = false;
			stopAnimation(animation);
			// The row buttons are added once, after the first finished run, so later runs do not
			// stack more buttons on the same rows.
			if (addButton) {
				addCheckButton();
				addButton = false;
			}
		}

		return false;
	}

	/**
	 * Builds a two-cell row: a left label and a right-aligned value cell. handleMessage later
	 * reaches the value cell as child 1.
	 */
	public TableRow getRow(String leftText, String rightText) {
		TableRow row = new TableRow(this);
		row.setPadding(0, 0, 0, 5);
		row.addView(getLeftText(leftText));
		row.addView(getRightText(rightText));
		return row;
	}

	public TextView getLeftText(String text) {
		TextView textView = new TextView(this);
		textView.setPadding(3, 3, 3, 3);
		textView.setTextColor(getResources().getColor(R.color.little_font));
		textView.setText(text);
		return textView;
	}

	public TextView getRightText(String text) {
		TextView textView = new TextView(this);
		textView.setPadding(3, 3, 3, 3);
		textView.setTextColor(getResources().getColor(R.color.little_font));
		if (text != null) {
			textView.setText(text);
		}
		textView.setGravity(Gravity.RIGHT);
		return textView;
	}

	public void addCheckButton() {

		// Works on the rows already in the optimization table, three after the first run, and
		// passes each row's index as "id" to the result screen.
		int length = optimizeTable.getChildCount();
		TableRow tempRow;
		for (int i = 0; i < length; i++) {
			final int num = i;
			Button button = new Button(this);
			button.setTextColor(getResources().getColor(R.color.little_black));
			button.setText(DataMethod.getString(this,
					R.string.phonetester_check));
			button.setTextSize(13);
			button.setBackgroundResource(R.drawable.button_silver);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CheckStartActivity.this,
							CheckResultActivity.class);
					Bundle bundle = transferParamsBundle();
					bundle.putInt("id", num);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				}
			});

			// The button becomes the row's third child, after the cells at indexes 0 and 1 that
			// handleMessage updates.
			tempRow = (TableRow) optimizeTable.getChildAt(i);
			tempRow.addView(button);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Result code 1 from the result screen also closes this screen. Any other result leaves it
		// open.
		if (requestCode == 0 && resultCode==1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

}
