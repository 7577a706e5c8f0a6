/*
 * Final step of the anti-theft setup guide. The backup button sends the safy_command text to the
 * stored urgency number, but only while the SIM reports SIM_STATE_READY and only once per opening
 * of this screen, which the sendOver preference tracks. The complete button marks the guide
 * finished, stores the current SIM serial number, and sets OpenSecurity and the PREVENTSTEAL
 * setting to true. It then closes this screen and calls SaftyEngine's exit for the activities
 * registered with it, including this one from onCreate.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.HeaderView.OnHeaderClickListener;
import com.talvirio.guard.util.CommDefs;
import com.talvirio.guard.util.InformUrgencyNumber;
import com.talvirio.guard.util.SharedpreferenceManager;
import com.talvirio.guard.util.SimCardUtil;
import com.talvirio.guard.util.preventsteal.SaftyEngine;
import com.talvirio.guard.util.setting.SettingManager;

public class EffectivedActivity extends Activity implements OnClickListener {

	private Button backups;   //备份联系人
	private Button complte;       //完成
	private InformUrgencyNumber sendSms;   //备份短信
	private SharedpreferenceManager sp;  //存储单元
	private SimCardUtil simControl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preventsteal_openanti_theft3);
		SaftyEngine.getInstance().addActivity(this);
		HeaderView headerback =(HeaderView) findViewById(R.id.openSafty1_header);
		headerback.setOnHeaderClickListener(new OnHeaderClickListener() {
			
			@Override
			public void OnHeaderClick(View v, int option) {
				//这里进行设置
				switch(option){
				case HeaderView.HEADER_BACK:
				    //单击返回箭头
					finish();
				    break;
				}
				
			}
		});
		backups =(Button)findViewById(R.id.addlinkman);
		backups.setOnClickListener(this);
		complte =(Button) findViewById(R.id.complte);
		complte.setOnClickListener(this);
		sp = new SharedpreferenceManager(this);
		simControl  = new SimCardUtil(this);
		// The number and message are read once here, so a change to urgencyNum after this screen
		// opens is not picked up until the screen is recreated.
		sendSms =new InformUrgencyNumber(sp.getSHaredpreferencesStringValue("urgencyNum"),
				getResources().getString(R.string.safy_command), this);
		// This is reset on every creation, so reopening the screen allows one more send.
		sp.editSharedpreferenceBoolean("sendOver", false);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 处理返回
		case R.id.back:
			finish();
			break;
		case R.id.addlinkman:
		    //5 表示SIM卡就绪
		    if(simControl.getSimState()==TelephonyManager.SIM_STATE_READY){
			// A second tap after a successful send only shows the sendSmsOver toast.
			if(!sp.getSharedpreferencesBooleanValue("sendOver")){
		    sendSms.run();
			sp.editSharedpreferenceBoolean("sendOver",true);
			// The blue background on the complete button shows that the backup message went out;
			// the button is clickable either way.
			complte.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_blue));
			}else{
				CustomToast tosToast =new CustomToast(this);
				tosToast.makeCustomText(this, getString(R.string.sendSmsOver),Toast.LENGTH_SHORT);
			}
			}else{
				CustomToast tosToast =new CustomToast(this);
				tosToast.makeCustomText(this, getString(R.string.simcardException),Toast.LENGTH_SHORT);	
			}
			break;
			
		case R.id.complte:
			//打开去了
			sp.editSharedpreferenceBoolean("guideFinish", true);
			//获取手机卡的相应的序列号
			String simerialNum =simControl.getSimSerialNumber();
			//把相应的序列号存储在配置中
			sp.editSharedpreferenceString("simSerialNumber", simerialNum);
			sp.editSharedpreferenceBoolean("OpenSecurity", true);
			SettingManager.getInstance(this).saveSettingFromName(CommDefs.PREVENTSTEAL, true);
			finish();
			SaftyEngine.getInstance().exit();
			CustomToast tosToast =new CustomToast(this);
	        tosToast.makeCustomText(this, getString(R.string.PreventStealOpen),Toast.LENGTH_SHORT);
			break;

		}

	}
	
}
