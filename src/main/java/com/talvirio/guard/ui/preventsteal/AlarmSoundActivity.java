/*
 * Lets the user send the alarm command to another phone by SMS. The screen reads an 11-digit
 * target number and the safety password, joins the alarm_cmd string with the password, and hands
 * both to an InformUrgencyNumber that is started to send the message. The header's back option
 * closes the screen. Its setting option opens SaftySettingActivity only once the OpenSecurity
 * preference is true; otherwise a toast asks the user to turn protection on.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.HeaderView.OnHeaderClickListener;
import com.talvirio.guard.util.InformUrgencyNumber;
import com.talvirio.guard.util.SharedpreferenceManager;

public class AlarmSoundActivity extends Activity implements OnClickListener {
private EditText currentNum;
private EditText saftypsd;
private Button soundStart;//启动的声音
private SharedpreferenceManager sp;  //存储单元
/**
 * A new sender is built on every valid tap of the start button, so each send uses the text typed
 * at that moment.
 */
private InformUrgencyNumber sendsms; //发送短信到指定手机
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	 setContentView(R.layout.preventsteal_alarmtrackactivity);
		 currentNum =(EditText) findViewById(R.id.currentNum);
		 saftypsd =(EditText) findViewById(R.id.saftypsd);
		//初始化相应的参数
		 sp = new SharedpreferenceManager(this);
		 
		
		
		 HeaderView headerBack =(HeaderView) findViewById(R.id.alarm_header);
		 headerBack.setOnHeaderClickListener(new OnHeaderClickListener() {
			
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_BACK:
					finish();
					break;
				// OpenSecurity is the flag EffectivedActivity sets to true when the setup guide
				// completes, so until then the settings screen cannot be reached from here.
				case HeaderView.HEADER_SETTING:
					//完成按钮
					if(sp.getSharedpreferencesBooleanValue("OpenSecurity")){
						Intent intent = new Intent(AlarmSoundActivity.this, SaftySettingActivity.class);
						startActivity(intent);
						}else{
							CustomToast tosToast =new CustomToast(AlarmSoundActivity.this);
							tosToast.makeCustomText(AlarmSoundActivity.this, getString(R.string.please_open_safty),Toast.LENGTH_SHORT);
							
						}
					
					break;
				default:
					break;
				}
			}
		});
		 soundStart =(Button) findViewById(R.id.sound_start);
		//进行相应的按钮控制
		soundStart.setOnClickListener(this);
	
		
}

	
@Override
public void onClick(View v) {
	switch(v.getId()){
	case R.id.back:
		//跳转会主界面
		finish();
	    break;
	case R.id.setting: //跳转到设置界面
		Intent intent = new Intent (AlarmSoundActivity.this, SaftySettingActivity.class);
		startActivity(intent);
		break;
	// The message is the alarm_cmd text followed directly by the password, with no separator. A
	// number of 10 or 12 characters, or an empty password, shows the pleaseenter toast and sends
	// nothing.
	case R.id.sound_start:
		/**
		 * 在这里进心短信的开启
		 */
		if(currentNum.length()==11 && saftypsd.length()>0){
		String sms_cmd = getResources().getString(R.string.alarm_cmd);
		sendsms =new InformUrgencyNumber(currentNum.getText().toString(),
				sms_cmd+saftypsd.getText().toString(),this);
		sendsms.start();
		CustomToast tosToast =new CustomToast(this);
		tosToast.makeCustomText(this, getString(R.string.cmd_send_over),Toast.LENGTH_SHORT);
		}else{
			CustomToast tosToast =new CustomToast(this);
			tosToast.makeCustomText(this, getString(R.string.pleaseenter),Toast.LENGTH_SHORT);	
			}
		break;
	}
	
}
}
