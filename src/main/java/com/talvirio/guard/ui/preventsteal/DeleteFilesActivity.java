/*
 * Sends the delete-files command to another phone by SMS, using the delete_command string followed
 * by the safety password and an 11-digit target number typed on this screen. Unlike the alarm and
 * lock screens, it handles the send button with its own anonymous listener instead of implementing
 * OnClickListener on the activity. The header closes the screen or, once OpenSecurity is true,
 * opens SaftySettingActivity.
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

public class DeleteFilesActivity extends Activity{ 
 private EditText  currentNum;  //手机号码
 private EditText saftypsd;   //安全密码
 private Button deletebtn;
private SharedpreferenceManager sp;  //存储单元
private InformUrgencyNumber sendmsg; //发送短信到指定手机

 @Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	  setContentView(R.layout.preventsteal_deletefilesactivity);
	  currentNum =(EditText)findViewById(R.id.currentNum);
	  // The password field here has the id currentpsd, not saftypsd as on the other command
	  // screens.
	  saftypsd =(EditText)findViewById(R.id.currentpsd);
	  sp = new SharedpreferenceManager(this); 
	  HeaderView	headerBack =(HeaderView)findViewById(R.id.deletefiles_header);
		headerBack.setOnHeaderClickListener(new OnHeaderClickListener() {
					
					@Override
					public void OnHeaderClick(View v, int option) {
						switch (option) {
						case HeaderView.HEADER_BACK:
							finish();
							break;
						case HeaderView.HEADER_SETTING:
							if(sp.getSharedpreferencesBooleanValue("OpenSecurity")){
							Intent intent = new Intent(DeleteFilesActivity.this , SaftySettingActivity.class);
							startActivity(intent);
						    }else{
							CustomToast tosToast =new CustomToast(DeleteFilesActivity.this);
							tosToast.makeCustomText(DeleteFilesActivity.this, getString(R.string.please_open_safty),Toast.LENGTH_SHORT);
						
						   }
							break;
						}
					}
				});
		deletebtn=(Button) findViewById(R.id.send_delete_command);
		deletebtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The command text is read before the input check, so it is fetched even when the
				// input is refused.
				String msg =getResources().getString(R.string.delete_command); 
				// Both fields must pass: exactly 11 characters of number and at least one
				// character of password. Otherwise only the pleaseenter toast appears and no SMS
				// is sent.
				if(currentNum.getText().length()==11 && saftypsd.length() > 0){
				sendmsg =new InformUrgencyNumber(currentNum.getText().toString(), msg+saftypsd.getText().toString(),DeleteFilesActivity.this);//发送紧急指令
				sendmsg.start();
				CustomToast tosToast =new CustomToast(DeleteFilesActivity.this);
				tosToast.makeCustomText(DeleteFilesActivity.this, getString(R.string.cmd_send_over), Toast.LENGTH_SHORT);
				}else{
					CustomToast tosToast =new CustomToast(DeleteFilesActivity.this);
					tosToast.makeCustomText(DeleteFilesActivity.this, getString(R.string.pleaseenter), Toast.LENGTH_SHORT);	
				}
				
			}
		});
}
 
}
