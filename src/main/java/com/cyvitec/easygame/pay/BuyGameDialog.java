/*
 * Runs a paid game purchase: create builds a confirmation dialog from the cached nickname,
 * balance, game name and price, and its confirm button starts a BuyGameTaks. The background task
 * refreshes the balance from the server, then either buys the game or reports a shortfall. It
 * drives the shared ProgressDialog and error toasts by posting ids to mBuyGameHandler, since it
 * cannot touch views itself. On success, onPostExecute refreshes cached user data and notifies the
 * handler given to setHandler. A shortfall opens a RechargeDialog instead.
 */
package com.cyvitec.easygame.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvitec.easygame.pay.net.MyException;
import com.cyvitec.easygame.pay.net.PayInfo;
import com.cyvitec.easygame.utils.GameInfor;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.UserCenterUtil;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.R;

/**
 * @Project: 购买游戏进度条
 */
public class BuyGameDialog {

	//=====================业务处理消息id============================
	// 刷新余额
	private static final int BUY_GAME_REFRESH_BALANCE = 0x0000;
	/**
	 * Error ids carry the exception message text in obj, which the handler shows as a short toast
	 * after closing the progress dialog.
	 */
	private static final int BUY_GAME_REFRESH_BALANCE_ERROR = 0x0001;
	// 购买游戏
	private static final int BUY_GAME = 0x0002;
	private static final int BUY_GAME_ERROR = 0x0003;
	/**
	 * Sent when the refreshed balance is below the price; obj holds the shortfall as a Double
	 * (price 10, balance 6 gives 4.0), but the handler does not read it and only opens the
	 * recharge prompt.
	 */
	private static final int BUY_GAME_BALANCE_LESS = 0x0004;
	// 购买类型
	private static int BUYGAME_TYPE = 1;
	
	private Context mCon;
	private ProgressDialog buy_dialog;
	private CustomDialog mDialog;
	/**
	 * Supplied by setHandler and sent what=1100 after a successful purchase, so it must be set
	 * before a purchase can succeed.
	 */
	private Handler handler;
	private String mUserName = "";
	
	/*====================================
	 *  对话框处理消息
	 */
	private Handler mBuyGameHandler = new Handler() {

		// Runs on the looper of the thread that built this object, because the no-argument Handler
		// binds to it; the two progress ids reuse one ProgressDialog and only change its text.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case BUY_GAME_REFRESH_BALANCE:
				buy_dialog.setMessage(mCon.getString(R.string.buy_game_refresh_balance));
				buy_dialog.show();
				break;
			case BUY_GAME_REFRESH_BALANCE_ERROR:
				buy_dialog.dismiss();
				handlerExceptionMessage((String)msg.obj);
				break;
			case BUY_GAME:
				buy_dialog.setMessage(mCon.getString(R.string.buy_game));
				buy_dialog.show();
				break;
			case BUY_GAME_ERROR:
				buy_dialog.dismiss();
				handlerExceptionMessage((String)msg.obj);
				break;
			case BUY_GAME_BALANCE_LESS:
				buy_dialog.dismiss();
				// A new recharge prompt is built each time the balance falls short; confirming it
				// opens RechargeActivity.
				RechargeDialog rechargeDialog = new RechargeDialog(mCon);
				rechargeDialog.create();
				rechargeDialog.show();
			default:
				break;
			}
		}};
	
	
	public BuyGameDialog(Context con){
		mCon = con;
		buy_dialog = new ProgressDialog(mCon);
		buy_dialog.setTitle(mCon.getString(R.string.buy_game_progress_title));
		// The user name is read once here, so later purchases through this object use this value.
		mUserName = UserPreferenceUtil.getStringPref(mCon, "username", "");
	}
	
	/**
	 * Must be called before show, which displays the dialog built here; the message fills the
	 * format with the nickname (or the easygame_nickno string), the cached usermoney ("0" if
	 * absent), the game name and the price.
	 */
	public void create(final GameInfor game) {
		String user = UserPreferenceUtil.getStringPref(mCon
				, "nick", mCon.getResources().getString(MyApplication.getNewId("string", "easygame_nickno").intValue()));
		String msgFormat = mCon.getString(R.string.buy_game_dialog_message);
		String msgStr = String.format(msgFormat, user, UserPreferenceUtil.getStringPref(mCon
				, "usermoney", "0"), game.GetGameName(), game.getRmb());
		CustomDialog.Builder builder = new CustomDialog.Builder(mCon);
		builder.setTitle(mCon.getString(R.string.buy_game_dialog_title))
			.setIcon(R.drawable.pay_money_icon)
			.setContentView(null)
			.setNegativeButton(mCon.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}})
			.setPositiveButton(mCon.getString(R.string.Ensure), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each confirm starts a new task for this game.
				new BuyGameTaks().execute(game);
			}})
			.setMessage(msgStr);
		
		mDialog = builder.create();
	}
	
	public void show(){
		mDialog.show();
	}
	
	/**
	 * Returns 100 for a completed purchase and 200 for any failure or shortfall; progress and
	 * errors reach the UI through mBuyGameHandler, and the result arrives through onPostExecute.
	 */
	private class BuyGameTaks extends AsyncTask<GameInfor, Void, Integer>{

		@Override
		protected void onPostExecute(Integer result) {
			if (null != buy_dialog) {
				buy_dialog.dismiss();
			}
			// On success the cached money and bought-games list are refreshed, and the caller's
			// handler is told with what=1100.
			if (100 == result) {
				Toast.makeText(mCon, mCon.getString(R.string.buy_game_success), Toast.LENGTH_LONG).show();
				UserCenterUtil ucu = new UserCenterUtil(mCon);
				ucu.setUserMoney(null);
				ucu.setUserBuyList();
				Message msg = Message.obtain();
				msg.what = 1100;
				handler.sendMessage(msg);
			}
			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(GameInfor... params) {
			GameInfor buyGame = params[0];
			double mBalance = 0;
			Message error_msg = new Message();
			try{
				// The progress dialog is shown through the handler because doInBackground runs off
				// the UI thread.
				mBuyGameHandler.sendEmptyMessage(BUY_GAME_REFRESH_BALANCE);
				mBalance = PayInfo.refreshBalance(mCon, mUserName);
			} catch (MyException e) {
				error_msg.what = BUY_GAME_REFRESH_BALANCE_ERROR;
				error_msg.obj = e.getMessage();
				mBuyGameHandler.sendMessage(error_msg);
				return 200;
			}
			
			// The price is compared as a double, and a balance equal to the price is enough to
			// buy.
			if (mBalance >= buyGame.getRmb()) {
				//========================买游戏=============================
				try{
					mBuyGameHandler.sendEmptyMessage(BUY_GAME);
					// The id goes through a string to an Integer, and the price is cast to int, so
					// a price of 9.5 is sent as 9; BUYGAME_TYPE is 1 here.
					PayInfo.buyGame(mCon, mUserName, Integer.valueOf(""+buyGame.GetGameID()), (int)buyGame.getRmb(), BUYGAME_TYPE);
				} catch (MyException e) {
					error_msg.what = BUY_GAME_ERROR;
					error_msg.obj = e.getMessage();
					mBuyGameHandler.sendMessage(error_msg);
					return 200;
				}
				return 100;
			} else {
				//=======================余额不足============================
				double spread = buyGame.getRmb() - mBalance;
				error_msg.what = BUY_GAME_BALANCE_LESS;
				error_msg.obj = spread;
				mBuyGameHandler.sendMessage(error_msg);
				return 200;
			}
		}
		
	}
	
	private void handlerExceptionMessage(String msg){
		Toast.makeText(mCon, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void setHandler(Handler mHandler) {
		handler = mHandler;
	}
}
