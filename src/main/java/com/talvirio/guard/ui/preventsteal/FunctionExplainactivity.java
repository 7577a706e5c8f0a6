/*
 * Shows the anti-theft explanation page, reusing the lock-phone layout, whose opensecurity button
 * starts SetPasswordActivity to begin setup. The header closes the page, or opens
 * SaftySettingActivity when OpenSecurity is already true, and otherwise shows the
 * please_open_safty toast.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CustomToast;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.HeaderView.OnHeaderClickListener;
import com.talvirio.guard.util.SharedpreferenceManager;

public class FunctionExplainactivity extends Activity {
private Button opensecurity;
private SharedpreferenceManager sp;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
// Both the opensecurity button and lockmobile_header must exist in this layout, because their
// findViewById results are used without a null check.
setContentView(R.layout.preventsteal_lockmobileactivity);
sp = new SharedpreferenceManager(this);
 opensecurity =(Button)findViewById(R.id.opensecurity);
opensecurity.setOnClickListener(new OnClickListener() {  //跳转设置密码页面
	@Override
	public void onClick(View v) {
		//跳转设置与引导
		Intent setSafty =new Intent(FunctionExplainactivity.this,SetPasswordActivity.class);
		// This page stays on the back stack after starting the password step.
		startActivity(setSafty);
	}
});
HeaderView headerBack =(HeaderView) findViewById(R.id.lockmobile_header);
headerBack.setOnHeaderClickListener(new OnHeaderClickListener() {
	
	@Override
	public void OnHeaderClick(View v, int option) {
		switch (option) {	
		case HeaderView.HEADER_BACK:
			FunctionExplainactivity.this.finish();
		    break;
		case HeaderView.HEADER_SETTING:
			//完成按钮
			if(sp.getSharedpreferencesBooleanValue("OpenSecurity")){
			Intent intent = new Intent(FunctionExplainactivity.this, SaftySettingActivity.class);
			startActivity(intent);
			}else{
				CustomToast tosToast =new CustomToast(FunctionExplainactivity.this);
				tosToast.makeCustomText(FunctionExplainactivity.this, getString(R.string.please_open_safty),Toast.LENGTH_SHORT);
				
			}
			break;
		default:
			break;
		}
	}
});


}
@Override
protected void onDestroy() {
	super.onDestroy();
}

}
