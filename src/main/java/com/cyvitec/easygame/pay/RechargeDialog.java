/*
 * Shows a prompt to top up. create builds a CustomDialog once and keeps it, show displays it, and
 * the positive button is wired to this object's onClick, which opens RechargeActivity; the
 * negative button's listener does nothing. create must run before show.
 */
package com.cyvitec.easygame.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.cyvitec.easygame.utils.MyApplication;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.R;

/**
 * @Project: 充值提示对话框
 */
public class RechargeDialog implements DialogInterface.OnClickListener{

	private CustomDialog mDialog;
	private Context mCon;
	
	public RechargeDialog(Context con) {
		this.mCon = con;
	} 
	
	public void create(){
		// This guard makes repeated create calls reuse the first dialog.
		if (null == mDialog) {
			CustomDialog.Builder builder = new CustomDialog.Builder(mCon);
			builder.setTitle(mCon.getString(R.string.recharge_dialog_title))
				.setIcon(R.drawable.pay_money_icon)
				.setContentView(null)
				.setNegativeButton(mCon.getResources().getString(MyApplication.getNewId("string", "Cancel")), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}})
				.setPositiveButton(mCon.getResources().getString(MyApplication.getNewId("string", "Ensure")), this)
				.setMessage(mCon.getString(R.string.balance_less_recharge));
			
			mDialog = builder.create();
		}
		
	}
	
	public void show(){
		mDialog.show();
	}

	/**
	 * Ignores which dialog and button fired; any call opens the recharge screen from the stored
	 * context.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 充值
		Intent it = new Intent(mCon, RechargeActivity.class);
		mCon.startActivity(it);
	}
}
