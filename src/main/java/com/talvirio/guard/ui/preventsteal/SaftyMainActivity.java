/*
 * Main anti-theft screen: it shows whether protection is on, toggles it, and opens the screen for
 * each anti-theft feature. The on/off state lives in the OpenSecurity preference and is written
 * together with the settings manager entry on each toggle here. onCreate and onResume both read it
 * to set the status text, button label and icon. When protection is already on at creation, the
 * feature list is hidden behind a prompt for the stored password, with an option to send that
 * password by SMS to the stored urgency number. A separate location path gets a fix on a worker
 * thread and, when it has one, requests a street address on a second thread and logs it.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.InformUrgencyNumber;
import com.talvirio.guard.util.Log;
import com.talvirio.guard.util.SharedpreferenceManager;
import com.talvirio.guard.util.checkshot.CheckshotObserver;
import com.talvirio.guard.util.preventsteal.GetLocations;
import com.talvirio.guard.util.preventsteal.IsServiceRunning;
import com.talvirio.guard.util.setting.SettingManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 防盗主界面
 * */
public class SaftyMainActivity extends BaseActivity implements View.OnClickListener {
	
	private Button launch,psdBtnok,btnCancle; 
	private TextView lockstatus;
	private ImageView imgview;
	private SharedpreferenceManager sp;
	private RelativeLayout simInform; //更换sim卡提示
	private RelativeLayout lockPhone; //锁定手机
	private RelativeLayout alarmSound; //报警声
	private RelativeLayout phoneLocation; //手机定位
	private TextView title2;
	private EditText inputpassword;
	private InformUrgencyNumber sendSms;
	/**引入视图存根的ViewStub对象*/  
    private ViewStub inputpassword_layout;
    private IsServiceRunning isRunning;//是否在运行服务
    /**
     * getLocation fills this with the raw fix from GetLocations and then appends the two kept
     * values. The address lookup later reads only indices 0 and 1.
     */
    private ArrayList<Double> lat_lng = new ArrayList<Double>();//横纵坐标
    /**
     * These start at 0.0 and are overwritten only by a fix whose two values are both non-zero, so
     * across calls they hold the last such fix.
     */
    private Double currentLat = 0.0;//获取纬度
    private Double currentLng = 0.0;//获取经度
	
    private LinearLayout main_activity;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preventsteal_anti_theft_mainactivity);
		main_activity = (LinearLayout) this.findViewById(R.id.main_activity);
		inputpassword_layout = (ViewStub) findViewById(R.id.privacy_newpwd_layout_stub);
		headerView = (HeaderView)findViewById(R.id.anti_theft_header);
		// headerView comes from BaseActivity. It is assigned just above, before setHeaderType runs
		// and before the click listener is attached.
		super.setHeaderType();
		
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				// Back closes the screen. Settings opens the settings screen only while protection is on,
				// and otherwise shows a toast.
				switch (option) {
				case HeaderView.HEADER_BACK:
					finish();
					break;
				case HeaderView.HEADER_SETTING:
				{
					if (sp.getSharedpreferencesBooleanValue("OpenSecurity")) {
						Intent intent = new Intent(SaftyMainActivity.this, SaftySettingActivity.class);
						startActivity(intent);
					}else {
						CustomToast tosToast = new CustomToast(SaftyMainActivity.this);
						tosToast.makeCustomText(SaftyMainActivity.this, getString(R.string.please_open_safty),Toast.LENGTH_SHORT);
					}
				}
					break;
				default:
					break;
				}
			}
		});
		
		// The toggle and every feature row share this activity's onClick, which picks the action
		// by view id.
		launch = (Button) findViewById(R.id.safty_btn);
		launch.setOnClickListener(this);
		simInform = (RelativeLayout)this.findViewById(R.id.all_two);
		simInform.setOnClickListener(this);
		
		RelativeLayout deleteFile = (RelativeLayout)this.findViewById(R.id.all_three);
		deleteFile.setOnClickListener(this);
		
		alarmSound = (RelativeLayout)this.findViewById(R.id.all_four);
		alarmSound.setOnClickListener(this);
		
		lockPhone = (RelativeLayout)this.findViewById(R.id.all_five);
		lockPhone.setOnClickListener(this);
		
		phoneLocation = (RelativeLayout)this.findViewById(R.id.all_six);
		phoneLocation.setOnClickListener(this);
		
		RelativeLayout findpsd = (RelativeLayout)this.findViewById(R.id.all_seven);
		findpsd.setOnClickListener(this);
		
		lockstatus = (TextView)findViewById(R.id.info);
		title2 = (TextView)findViewById(R.id.explain);

		imgview = (ImageView)findViewById(R.id.btnstatus);
		// sp must be set before the urgency number is read below. The header listener reads sp
		// only on a later click, so assigning sp after attaching the listener is fine.
		sp = new SharedpreferenceManager(this);
		
		String urgencyNumber = null;
		try {
			urgencyNumber = sp.getSHaredpreferencesStringValue("urgencyNum");
		} catch (Exception e) {
		}
			
		sp = new SharedpreferenceManager(this);
		
		// The enabled branch sets no text color here. onResume, which always follows onCreate,
		// sets it.
		if (sp.getSharedpreferencesBooleanValue("OpenSecurity")) {
			lockstatus.setText(getResources().getString(R.string.safty_opened));
			launch.setText(getResources().getString(R.string.doing_protect));
			title2.setText(getResources().getString(R.string.openedsafty_explain));
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.safe));
		}else {
			lockstatus.setText(getResources().getString(R.string.notOpen));
			lockstatus.setTextColor(getResources().getColor(R.color.red_text));
			launch.setText(getResources().getString(R.string.btninfo));
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.error));
			title2.setText(getResources().getString(R.string.explain));
		}
		
		String passd = sp.getSHaredpreferencesStringValue("password");
		// The SMS text is built once, here, from the password stored at creation. If the read of the
		// number above throws, urgencyNumber stays null and is passed as it is.
		sendSms = new InformUrgencyNumber(urgencyNumber, getResources().getString(R.string.youSaftyPsd)+passd, this);
		
		if (sp.getSharedpreferencesBooleanValue("OpenSecurity")) {
			
			main_activity.setVisibility(View.GONE);
			// The prompt lives in a ViewStub. Making it VISIBLE inflates it, which is why the
			// password field and its buttons are looked up only inside this branch, after this
			// call.
			inputpassword_layout.setVisibility(View.VISIBLE);
			// The settings button stays hidden until the password matches, so the protected
			// screens cannot be reached from the header first. It is shown again once the password matches.
			headerView.setRightShown(false);
			//获取密码
			inputpassword = (EditText)findViewById(R.id.password);
			//获取btn并设置监听
			psdBtnok = (Button)findViewById(R.id.btnok);
			btnCancle = (Button) findViewById(R.id.btncancle);
			
			psdBtnok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The stored password is read again on each click rather than taken from
					// passd, so the entry is checked against the value saved at that moment.
					if (inputpassword.getText().toString().equals(sp.getSHaredpreferencesStringValue("password"))) {
						main_activity.setVisibility(View.VISIBLE);
						inputpassword_layout.setVisibility(View.GONE);
						headerView.setRightShown(true);
						// The soft keyboard is closed only on success. On a mismatch the field
						// keeps focus so the user can retry.
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						//强制关闭软键盘
						imm.hideSoftInputFromWindow(inputpassword.getWindowToken(), 0);
					}else {
						CustomToast tosToast = new CustomToast(SaftyMainActivity.this);
						tosToast.makeCustomText(SaftyMainActivity.this, getString(R.string.pleaseenter),Toast.LENGTH_SHORT);
					}
				}
			});
			
			// This button does not dismiss the prompt. It opens a confirmation dialog: its send
			// button starts the SMS sender built in onCreate, and its cancel button only closes
			// the dialog.
			btnCancle.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view)
				{
					CustomDialog.Builder customBuilder;
					customBuilder = new CustomDialog.Builder(SaftyMainActivity.this);
					customBuilder.setTitle(R.string.Prompt)
							.setMessage(R.string.sendpsdurgency)
							.setNegativeButton(
									DataMethod.getString(SaftyMainActivity.this, R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											}).setPositiveButton(
													DataMethod.getString(SaftyMainActivity.this, R.string.feedback_send),
													new android.content.DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int which) {
															sendSms.start();
															dialog.dismiss();
														}
													});
					Dialog dialog = customBuilder.create();
					dialog.show();
				}//end onClick
					});	
		}

	}
	
	@Override
	protected void onPause() {
		Log.e("Onpause", "ONpause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		// This runs after onCreate and on each return from the guide, settings or feature screens,
		// so protection state changed on another screen is shown here. It repeats onCreate's
		// layout but also sets the status color for the enabled state.
		super.onResume();
		if (sp.getSharedpreferencesBooleanValue("OpenSecurity")) {
			lockstatus.setText(getResources().getString(R.string.safty_opened));
			launch.setText(getResources().getString(R.string.doing_protect));
			title2.setText(getResources().getString(R.string.openedsafty_explain));
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.safe));
			lockstatus.setTextColor(getResources().getColor(R.color.titlebar_bg));
			
		}else {
			lockstatus.setText(getResources().getString(R.string.notOpen));
			launch.setText(getResources().getString(R.string.btninfo));
			imgview.setImageDrawable(getResources().getDrawable(R.drawable.error));
			title2.setText(getResources().getString(R.string.explain));
			lockstatus.setTextColor(getResources().getColor(R.color.red_text));
		}
	}
	/**
	 * Setting "5" mirrors the OpenSecurity flag. Every toggle writes both, so
	 * they must be kept in step.
	 */
	private boolean getSetting(Context context) {
		return SettingManager.getInstance(context).getSettingFromName(CommDefs.PREVENTSTEAL);
	}

	private void setSetting(Context context, boolean btnSatus) {
		SettingManager.getInstance(context).saveSettingFromName(CommDefs.PREVENTSTEAL, btnSatus);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.back:
			finish();
			break;
		case R.id.safty_btn://“开启防盗”button监听
		{				
				// Turning protection off needs no confirmation and clears both flags at once.
				// Turning it on directly is allowed only once guideFinish is set. Otherwise the
				// guide screen opens, no flag changes here, and onResume shows the result when the
				// user returns.
				if (sp.getSharedpreferencesBooleanValue("OpenSecurity")) {
					
					sp.editSharedpreferenceBoolean("OpenSecurity", false);
					this.setSetting(this, false);
					lockstatus.setText(getResources().getString(R.string.notOpen));
					launch.setText(getResources().getString(R.string.btninfo));
					imgview.setImageDrawable(getResources().getDrawable(R.drawable.error));
					title2.setText(getResources().getString(R.string.explain));
					lockstatus.setTextColor(getResources().getColor(R.color.red_text));
					
				}else {
					
					if (!sp.getSharedpreferencesBooleanValue("guideFinish")) {
						
						Intent intents = new Intent(SaftyMainActivity.this, OpenFangDaoActivity.class);
						startActivity(intents);
					}else {
						sp.editSharedpreferenceBoolean("OpenSecurity", true);
						// The shared CheckshotObserver is notified before the settings entry is
						// written and the labels are updated.
						CheckshotObserver.getInstance(this).onChange(8);
						setSetting(this,true);
						launch.setText(getResources().getString(R.string.doing_protect));
						lockstatus.setText(getResources().getString(R.string.safty_opened));
						title2.setText(getResources().getString(R.string.openedsafty_explain));
						imgview.setImageDrawable(getResources().getDrawable(R.drawable.safe));
						lockstatus.setTextColor(getResources().getColor(R.color.titlebar_bg));
					}
	
				}		
			
		}
		break;
			// Feature rows open their screens without checking OpenSecurity. Only the header's
			// settings entry requires protection to be on.
			case R.id.all_two://更换sim卡提示监听
			{
				Intent lockmobile = new Intent(SaftyMainActivity.this, SimMonitoringActivity.class);
				startActivity(lockmobile);
			}
			break;
			case R.id.all_three://删除隐私文件监听
			{
				Intent deleteFile = new Intent(SaftyMainActivity.this,DeleteFilesActivity.class);
				startActivity(deleteFile);
			}
			break;
			
			case R.id.all_four://报警声监听
			{
				Intent alarmsound = new Intent(SaftyMainActivity.this,AlarmSoundActivity.class);
				startActivity(alarmsound);
			}
			break;
			
			case R.id.all_five://锁定手机监听
			{
				Intent lockphone = new Intent(SaftyMainActivity.this,ControlLockPhoneActivity.class);
				startActivity(lockphone);
			}
			break;
			
			case R.id.all_six://手机定位监听
			{
				Intent phone_lbs = new Intent(SaftyMainActivity.this,PhoneLbsActivity.class);
				startActivity(phone_lbs);
			}
			break;
			
			case R.id.all_seven://找回密码监听
			{
				Intent findpsd = new Intent(SaftyMainActivity.this,RetrievePsdActivity.class);
				startActivity(findpsd);
			}
			break;			
		}		
	}
	
	/**
	 * Nothing happens unless autoClose is true. On a worker thread this reads a fix and keeps it
	 * only if both values are non-zero. It starts the address lookup only when a non-zero position
	 * is known. Example: a first fix of (0.0, 0.0) leaves currentLat and currentLng at 0.0, so no
	 * lookup starts. A later fix of (31.2, 121.5) sets them and starts processXMLinfo.
	 */
	protected void getLocation(boolean autoClose) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (autoClose) {
					lat_lng = new ArrayList<Double>();
					GetLocations getlocat = new GetLocations(SaftyMainActivity.this);
					lat_lng = getlocat.getXandY();
					Log.e("\u951f\u65a4\u62f7\u7eac\u951f\u65a4\u62f7", currentLat + "    " + currentLng);
					// Fewer than two values means there is no usable fix. Returning here leaves
					// currentLat and currentLng unchanged and starts no lookup.
					if (lat_lng == null || lat_lng.size() < 2) {
						return;
					}
					// A zero in either value keeps the previous fix. 0.0 in currentLat/currentLng
					// means no fix yet, so no address lookup is started.
					if (lat_lng.get(0) != 0 && lat_lng.get(1) != 0) {
						currentLat = lat_lng.get(0);// 纬度
						currentLng = lat_lng.get(1);// 经度
					}
					// The kept values go after the raw fix. processXMLinfo builds its query from
					// indices 0 and 1, which are the raw values just returned, not these.
					lat_lng.add(currentLat);
					lat_lng.add(currentLng);
					Log.e("\u951f\u65a4\u62f7\u7eac\u951f\u65a4\u62f72", currentLat + "    " + currentLng);
					if (currentLat != 0 && currentLng != 0) {
						new Thread(new processXMLinfo()).start();
					}
				}
			}
		}).start();
	}
	
	/**
	 * This runs on its own thread and reads lat_lng after getLocation has written it. It sends the
	 * query once through the Apache HTTP client and only logs a failure there. It then fetches the
	 * same URL with URLConnection, reads the whole body as UTF-8, and logs the text between the
	 * formatted_address tags.
	 */
	public class processXMLinfo implements Runnable {
		public void run() {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				// 使用工厂来创建XmlPullParser
				factory.newPullParser();
				// Each coordinate is concatenated with Double's default string form, so 31.2
				// becomes "31.2" in the query.
				String addressURL = "https://secure.yulore.com/getaddress.php?d=a&devid=&lat="
						+ lat_lng.get(0) + "&lng=" + lat_lng.get(1);
				URL url = new URL(addressURL);
				try {
					HttpGet httpget = new HttpGet(addressURL);
					HttpParams httpParams = new BasicHttpParams();
					// The 5000 ms connect limit and 8000 ms read limit apply only to this client,
					// not to the URLConnection request below, which uses its own defaults.
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParams,
							timeoutConnection);
					// 连接到服务器超时时间
					int timeoutSocket = 8000;
					HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
					// socket等待超时时间
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
					httpclient.execute(httpget);
				} catch (Exception e) {
					Log.e("\u951f\u5c4a\u5e38\u951f\u65a4\u62f7\u951f\u65a4\u62f7", "\u951f\u65a4\u62f7 ");
				}

				// The body parsed below comes from this second request. Any exception from opening
				// or reading it skips the parsing and is caught by the outer handler.
				URLConnection urlconnection = url.openConnection();
				InputStream ins = urlconnection.getInputStream();
				Writer write = new StringWriter();
				// The body is read in 1024-char chunks. n is the count actually read, so only that
				// part of buf is copied, and -1 ends the loop at end of stream.
				char[] buf = new char[1024];
				Reader reader = new BufferedReader(new InputStreamReader(ins,
						"UTF-8"));
				int n;

				while ((n = reader.read(buf)) != -1) {
					write.write(buf, 0, n);
				}

				Log.e("ins\u951f\u65a4\u62f7", write.toString());
				// If the tag is missing, indexOf returns -1. The substring below then throws
				// StringIndexOutOfBoundsException, which is caught and logged.
				int start = write.toString().indexOf("<formatted_address>");
				int end = write.toString().indexOf("</formatted_address>");
				if (start == 222222 || end == 222222) {
					return;
				}
				try {

					// The begin index skips the opening tag. For the body
					// "<formatted_address>X</formatted_address>", start is 0, the begin index is 0
					// + 19 = 19 and end is 20, giving "X".
					String ress = write.toString().substring(start + "<formatted_address>".length(), end);
					Log.e("ins\u951f\u65a4\u62f7SubString", ress);// 得到的就是详细地址
				} catch (StringIndexOutOfBoundsException e) {
					Log.e("\u951f\u5c4a\u5e38\u951f\u63ed\u5321\u62f7", e.toString());
					e.printStackTrace();
				}

			} catch (Exception e) {
				// This catches failures from the parser factory, the URL and the second connection
				// or its read. The lookup then ends with only a log entry, and the activity is not
				// told.
				Log.e("networkException", "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u5c4a\u5e38");
				e.printStackTrace();
			}
		}
	}
}
