/*
 * Sends the lock command to a chosen phone by SMS. After checking for an 11-digit number and a
 * non-empty safety password, it builds the message from the lock_cmd_title string plus the
 * password, starts an InformUrgencyNumber to deliver it, and shows a cmd_send toast. The header
 * works as on the other command screens, opening SaftySettingActivity only when the OpenSecurity
 * preference is set.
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

public class ControlLockPhoneActivity extends Activity implements  OnClickListener {
private EditText currentNum;
private EditText saftyPsd;
private Button  LockPhone;  //启动
private SharedpreferenceManager sp;  //存储单元
/**
 * A new sender replaces this one on every valid tap; the previous one is not reused.
 */
private InformUrgencyNumber sendSms; //发送短信到指定手机
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.preventsteal_lockmobileactivity);
	 currentNum =(EditText) findViewById(R.id.currentNum);
	 saftyPsd =(EditText) findViewById(R.id.saftyPsd);
		 LockPhone =(Button) findViewById(R.id.lockphone);
		//初始化相应的参数
		//进行相应的按钮控制
		 LockPhone.setOnClickListener(this);
	     // This is created before any header tap can happen, and the header listener below reads
	     // the OpenSecurity flag from it.
	     sp = new SharedpreferenceManager(this);
	     HeaderView headerBack =(HeaderView) findViewById(R.id.lockmobile_header);
		 headerBack.setOnHeaderClickListener(new OnHeaderClickListener() {
			
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {	
				case HeaderView.HEADER_BACK:
					ControlLockPhoneActivity.this.finish();
				    break;
				case HeaderView.HEADER_SETTING:
					//完成按钮
					if(sp.getSharedpreferencesBooleanValue("OpenSecurity")){
					Intent intent = new Intent(ControlLockPhoneActivity.this, SaftySettingActivity.class);
					startActivity(intent);
					}else{
						CustomToast tosToast =new CustomToast(ControlLockPhoneActivity.this);
						tosToast.makeCustomText(ControlLockPhoneActivity.this, getString(R.string.please_open_safty),Toast.LENGTH_SHORT);
						
					}
					break;
				default:
					break;
				}
			}
		});
}

@Override
public void onClick(View v) {
	switch(v.getId()){
	case R.id.back:
		//跳转会主界面
		finish();
	    break;
	case R.id.setting:
		//跳转到设置与引导界面
		Intent intent = new Intent(this, SaftySettingActivity.class);
		startActivity(intent);
		break;
	case R.id.lockphone:
		// Length is counted in characters, so spaces or dashes count too: an 11-digit number typed
		// with one dash gives 12 and is refused with the pleaseenter toast.
		if(currentNum.length()==11 && saftyPsd.length()>0){
		String sms_info =getResources().getString(R.string.lock_cmd_title);
		// The password is appended straight after the command text, so the receiver gets a single
		// string: the lock_cmd_title text immediately followed by the typed password.
		sendSms =new InformUrgencyNumber(currentNum.getText().toString(),sms_info+saftyPsd.getText().toString(),this);
		sendSms.start();
		CustomToast tosToast =new CustomToast(this);
		tosToast.makeCustomText(this, getString(R.string.cmd_send),Toast.LENGTH_SHORT);
		}else{
			CustomToast tosToast =new CustomToast(this);
			tosToast.makeCustomText(this,getString(R.string.pleaseenter),Toast.LENGTH_SHORT);	
			}
		break;
	}
	
}
}
