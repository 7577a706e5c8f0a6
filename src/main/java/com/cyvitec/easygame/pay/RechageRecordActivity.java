/*
 * Shows the signed-in user's recharge history. onCreate connects a ListView to a RecordAdapter and
 * starts GetRecordTaks, which fetches the log through PayInfo off the UI thread and packs the
 * list, or an error code and text, into a TaskMessage. onPostExecute then hides the progress bar
 * and shows either the list or the no-content text, adding an error toast for codes other than 100
 * and 303. The adapter numbers rows from 1 and renders each record as time, amount and a status
 * label chosen from change_desc.
 */
package com.cyvitec.easygame.pay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvitec.easygame.pay.bean.RechargeBean;
import com.cyvitec.easygame.pay.net.MyException;
import com.cyvitec.easygame.pay.net.PayInfo;
import com.cyvitec.easygame.pay.utils.LOG;
import com.cyvitec.easygame.utils.MyApplication;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.talvirio.guard.R;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

public class RechageRecordActivity extends Activity {

	// ===========================充值记录============================
	private static final String TAG = RechageRecordActivity.class
			.getSimpleName();
	/**
	 * Passed to LOG.d as its enable flag for the error-code trace in doInBackground.
	 */
	private static final boolean DBG = true;
	private static final boolean TEST = false;

	// 充值记录的
	private static final int RECHAGE_STATUS_AUDIT = 1;
	private static final int RECHAGE_STATUS_CANCEL = 9;
	private static final int RECHAGE_STATUS_SUCCESS = 2;
	private static final int RECHAGE_STATUS_FAIL = 0;
	// ======================task handler 消息====================================================
	private static final int TASK_START = 0;
	private static final int BUY_GAME_REFRESH_BALANCE_ERROR = 0x0001;
	private static final int BUY_GAME = 0x0002;
	private static final int BUY_GAME_ERROR = 0x0003;
	private static final int BUY_GAME_BALANCE_LESS = 0x0004;

	private String mUserName;

	/**
	 * These are static, so each onCreate replaces them, and the task callbacks use the views
	 * stored by the latest onCreate.
	 */
	private static ListView mRecordList;
	private static ProgressBar mProgress;
	private TextView mNoContent;
	private GetRecordTaks mGetTask;
	private RecordAdapter mRecordAdapter;

	private Handler mTaskHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TASK_START:
				break;
			case BUY_GAME_REFRESH_BALANCE_ERROR:
				break;
			case BUY_GAME:
				break;
			case BUY_GAME_ERROR:
				break;
			case BUY_GAME_BALANCE_LESS:
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(MyApplication.getNewId("layout",
				"pay_recharge_record_activity"));
		// Falls back to the easygame_nickno string when no user name is stored.
		mUserName = UserPreferenceUtil.getStringPref(this,
				"username", getResources().getString(
						MyApplication.getNewId("string", "easygame_nickno")));
		mRecordList = (ListView) findViewById(R.id.list_record);
		mProgress = (ProgressBar) findViewById(R.id.record_progress_task);
		mNoContent = (TextView)findViewById(R.id.no_content);
		mRecordAdapter = new RecordAdapter(this);
		mRecordList.setAdapter(mRecordAdapter);
		mGetTask = new GetRecordTaks();
		// Loading starts once per onCreate; onResume does not reload the list.
		mGetTask.execute();
	}
	
	/**
	 * Returns the list only when it has rows, so callers get null for an empty history.
	 */
	public View getFocusView(){
		if (mRecordList.getCount() < 1) {
			return null;
		} else {
			return mRecordList;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Holds the list handed over by setEventList; it stays empty (count 0) until a successful
	 * load.
	 */
	private class RecordAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<RechargeBean> records;
		private Context mCon;

		private RecordAdapter(Context con) {
			mCon = con;
			mInflater = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Keeps the caller's list, and notifyDataSetChanged must follow for the ListView to
		 * redraw.
		 */
		public void setEventList(ArrayList<RechargeBean> events) {
			records = events;
		}

		@Override
		public int getCount() {
			return null == records ? 0 : records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the record, so callers needing the data must index records
			// themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row is reused only if its tag is a ViewHolder; otherwise a fresh row is
			// inflated and tagged.
			if (null != convertView && convertView.getTag() != null) {
				Object tag = convertView.getTag();
				if (tag instanceof ViewHolder) {
					holder = (ViewHolder) tag;
				}
			}
			if (null == holder) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pay_recharge_record_item, null);
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
				convertView.setTag(holder);
			}
			RechargeBean record = records.get(position);
			// Rows are numbered from 1, so position 0 shows 1.
			holder.tv1.setText(""+(position + 1));
			String status = null;
			switch (record.change_desc) {
			case RechageRecordActivity.RECHAGE_STATUS_AUDIT:
				status = RechageRecordActivity.this.getString(R.string.recharge_audit_label);
				break;
			case RechageRecordActivity.RECHAGE_STATUS_CANCEL:
				status = RechageRecordActivity.this.getString(R.string.recharge_cancel_label);
				break;
			case RechageRecordActivity.RECHAGE_STATUS_FAIL:
				status = RechageRecordActivity.this.getString(R.string.recharge_fail_label);
				break;
			case RechageRecordActivity.RECHAGE_STATUS_SUCCESS:
				status = RechageRecordActivity.this.getString(R.string.recharge_success_label);
				break;
			}
			// Row text is time:amount:status, so a record with user_money 50 and change_desc 2
			// shows its time, then :50:, then the success label.
			String recordStr = new StringBuilder().append(record.change_time)
					.append(":").append(record.user_money).append(":")
					.append(status).toString();
			holder.tv2.setText(recordStr);
			return convertView;
		}
	}

	static class ViewHolder {
		TextView tv1;
		TextView tv2;
	}

	private class GetRecordTaks extends AsyncTask<Void, Void, TaskMessage> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the spinner shows while the log
			// loads.
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(TaskMessage result) {
			super.onPostExecute(result);
			int errorCode = result.errorCode;
			ArrayList<RechargeBean> records = result.successlist;
			// All views are hidden first, so only the branch below decides whether the list or the
			// no-content text appears.
			mProgress.setVisibility(View.GONE);
			mNoContent.setVisibility(View.GONE);
			mRecordList.setVisibility(View.GONE);
			// Code 100 covers both a real result and the fallback from doInBackground, where
			// successlist may be null; a null list and an empty list both show the no-content
			// text.
			if (100 == errorCode) {
				if (null != records && records.size() > 0) {
					mRecordList.setVisibility(View.VISIBLE);
					mRecordAdapter.setEventList(records);
					mRecordAdapter.notifyDataSetChanged();
					mRecordList.setVisibility(View.VISIBLE);
				} else {
					mNoContent.setVisibility(View.VISIBLE);
				}
			} else if (303 == errorCode) {
				mNoContent.setVisibility(View.VISIBLE);
			} else {
				mNoContent.setVisibility(View.VISIBLE);
				Toast.makeText(RechageRecordActivity.this, result.errorMsg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected TaskMessage doInBackground(Void... params) {
			// errorCode starts at 0 but is set before every return, to either a parsed code or
			// 100.
			TaskMessage result = new TaskMessage();
			try {
				result.successlist = PayInfo
						.getRecharge_Log(RechageRecordActivity.this, mUserName);
			} catch (MyException e) {
				// The message is read as "code:text", e.g. "303:..." gives code 303. A null or
				// empty message, a non-numeric code or a code with no text falls through to code 100
				// below.
				String msg = e.getMessage();
				try {
					if (!(null == msg || "".equals(msg))) {
						String[] parts = msg.split(":");
						result.errorCode = Integer.parseInt(parts[0]);
						result.errorMsg = parts[1];
						LOG.d(DBG, TAG, "errorCode" + result.errorCode + " errorMsg: " + result.errorMsg);
						return result;
					}
				} catch (NullPointerException ex) {
					ex.printStackTrace();
				} catch (PatternSyntaxException ex) {
					ex.printStackTrace();
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
			}
			// Reached on success and on any error message that could not be parsed.
			result.errorCode = 100;
			return result;
		}

	}

	/**
	 * Carries the result from doInBackground to onPostExecute on the UI thread.
	 */
	private class TaskMessage {
		ArrayList<RechargeBean> successlist;
		int errorCode;
		String errorMsg;
	}

	/**
	 * Shows the text and closes the activity; finish takes effect after the current callback
	 * returns.
	 */
	private void handlerExceptionMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		finish();
	}
}
