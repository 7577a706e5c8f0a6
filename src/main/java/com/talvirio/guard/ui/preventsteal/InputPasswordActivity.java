/*
 * Guards the anti-theft area behind the stored safety password. Tapping OK compares the typed text
 * with the password preference and, on a match, opens SaftyMainActivity and finishes itself. The
 * forget button opens a confirmation dialog whose send action starts an InformUrgencyNumber that
 * texts the stored password to the urgency number. The field background switches between two
 * drawables as the field becomes empty or non-empty, and the soft keyboard is hidden whenever the
 * screen pauses or stops.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.InformUrgencyNumber;
import com.talvirio.guard.util.SharedpreferenceManager;
import com.talvirio.guard.util.preventsteal.LockLayer;

/**
 *防盗的输入密码的界面 
 */
public class InputPasswordActivity extends Activity implements
		OnClickListener {
	private Button checking;   //确定
	private Button forgetpassword;   //忘记密码
	private EditText password;   //输入密码
	//获取存储单元的数据
	private SharedpreferenceManager sp;
	private LockLayer lockLayer;
    /**
     * This is built once in onCreate from the urgencyNum and password preferences as they were at
     * that moment, and the dialog's send button reuses the same instance.
     */
    private InformUrgencyNumber sendSms; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preventsteal_settingpasswdactivity);
		sp = new SharedpreferenceManager(this);
		checking = (Button) findViewById(R.id.btnok);  //确定密码
		checking.setOnClickListener(this);
		//忘记密码的事项
		forgetpassword = (Button) findViewById(R.id.cancle);
		forgetpassword.setOnClickListener(this);
		//设置确认密码的点击事件
		password = (EditText) findViewById(R.id.password);
		password.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
						

					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void afterTextChanged(Editable arg0) {
						// This runs after every edit, so deleting the last character swaps back to
						// edit_false right away.
						if(password.length()>0){
							password.setBackgroundDrawable(getResources().
									getDrawable(R.drawable.edit_true));
						}else{
							password.setBackgroundDrawable(getResources().
									getDrawable(R.drawable.edit_false));
						}

					}
				});
		// The message is the youSaftyPsd text with the stored password appended, for example that
		// text followed by 1234 when the password preference holds 1234.
		sendSms=new InformUrgencyNumber(sp.getSHaredpreferencesStringValue("urgencyNum"),
						getResources().getString(R.string.youSaftyPsd)+sp.
						
						getSHaredpreferencesStringValue("password"), this);
	}

	@Override
	protected void onPause() {
		Log.e("Onpause", "ONpause");
		// The window token comes from getCurrentFocus, so the keyboard is hidden for whichever
		// view currently holds focus; onStop repeats the same step.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onPause();
	}

	@Override
	protected void onStop() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		super.onStop();
	}
   
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnok: // 确定按钮
			//进行比较据书
             if(password.getText().toString().equals(sp.getSHaredpreferencesStringValue("password"))){
            	 //表示密码是相同的  跳转到主界面
            	  Intent intent = new Intent(this,SaftyMainActivity.class);
            	  // The comparison uses String.equals, so it is exact and case-sensitive, and
            	  // leading or trailing spaces make an otherwise correct password fail.
            	  startActivity(intent);
            	  finish();//销毁当前的Activity
           
             }
			// A wrong password reaches this break with no message, and the screen stays open.
			break;
		case R.id.cancle:  //忘记密码
			// Cancel only dismisses the dialog; nothing is sent unless the positive button is
			// pressed.
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder
					.setTitle(R.string.Prompt)
					.setMessage(R.string.sendpsdurgency)
					.setNegativeButton(
							DataMethod.getString(InputPasswordActivity.this,R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(DataMethod.getString(InputPasswordActivity.this,R.string.feedback_send),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									//把密码发送到紧急号码
									sendSms.start();
									
									dialog.dismiss();
								}
							});
			Dialog dialog = customBuilder.create();
			dialog.show();
			break;

		}
	}

	// 设置为锁屏窗口类型
	@Override
	public void onAttachedToWindow() {
		// 2004: 锁屏窗口类型. From Android 4.0 on, the window manager refuses a type change
		// once the window is added, so it is set only before that version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.getWindow().setType(2004);
		}
		super.onAttachedToWindow();
	}
}
