/*
 * Locks a private-content launcher behind a password stored under "privacy_passwd" in the
 * package-named preferences file. On creation it checks whether that key exists. If it does not,
 * it inflates the new-password stub, then the recovery-question stub, and only then reveals the
 * launcher. If it does, it inflates the check stub and reveals the launcher on a match. A
 * forgotten password goes through two dialogs in order: the recovery-answer dialog, then the reset
 * dialog, which overwrites the stored password. Every button and launcher-entry click goes through
 * the single onClick dispatcher.
 */
package com.talvirio.guard.ui.privacyprotection;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.main.BaseActivity;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.SharedPreferenceUtil;

public class PrivacyMainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * These layouts are set only after their ViewStub is inflated, so they stay null on paths that
	 * never show that step; for example, mNewPwdView is null whenever a password already existed
	 * at launch.
	 */
	private LinearLayout mNewPwdView;
	private LinearLayout mFindPwdView;
	private LinearLayout mCheckPwdLayout;
	private LinearLayout mLauncherMain;
	private EditText mFirstET;
	private EditText mSecondET;
	private EditText mAnwFindET;
	private EditText mQueFindET;
	private EditText mCheckPwdEt;
	/**
	 * The reset and recovery-answer fields belong to dialog views that are inflated anew each time
	 * their dialog opens, so they always point at the most recently shown dialog.
	 */
	private EditText mResetFET;
	private EditText mResetSET;
	private EditText mGetAnwET;
	private TextView mGetQueET;

	private InputMethodManager mInputMethodManager;
	private HeaderView headerView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.privacy_launcher);
		initViews();

		// This is fetched after initViews, but hideKeyboard is only ever called from click
		// handlers, which run after onCreate has finished.
		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void initViews() {
		mLauncherMain = (LinearLayout) findViewById(R.id.privacy_launcher_main);
		// The launcher stays hidden until a password is created, verified or reset; showMain is
		// the only place that makes it visible.
		mLauncherMain.setVisibility(View.GONE);
		LinearLayout msgLayout = (LinearLayout) findViewById(R.id.privacy_launcher_msg);
		msgLayout.setOnClickListener(this);
		LinearLayout imageLayout = (LinearLayout) findViewById(R.id.privacy_launcher_image);
		imageLayout.setOnClickListener(this);
		LinearLayout audioLayout = (LinearLayout) findViewById(R.id.privacy_launcher_audio);
		audioLayout.setOnClickListener(this);
		LinearLayout videoLayout = (LinearLayout) findViewById(R.id.privacy_launcher_video);
		videoLayout.setOnClickListener(this);
		LinearLayout fileLayout = (LinearLayout) findViewById(R.id.privacy_launcher_file);
		fileLayout.setOnClickListener(this);

		headerView = (HeaderView) findViewById(R.id.header);
		// The header's right element stays hidden until showMain turns it back on.
		headerView.setRightShown(false);
		headerView.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				switch (option) {
				case HeaderView.HEADER_SETTING:
					Intent intent = new Intent(getApplicationContext(), PrivacySetting.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		});

		// Only a missing key counts as first run; any stored string, even an empty one, leads to
		// the check view.
		if (isPwdNull()) {
			initNewPwdViews();
		} else {
			initCheckPwdViews();
		}
	}

	private void initNewPwdViews() {
		ViewStub stub = (ViewStub) findViewById(R.id.privacy_newpwd_layout_stub);
		// A ViewStub can be inflated only once and is then replaced in the hierarchy, so each
		// initXxxViews method may run at most once per activity instance.
		stub.inflate();
		mNewPwdView = (LinearLayout) findViewById(R.id.privacy_newpwd_layout);
		mFirstET = (EditText) findViewById(R.id.privacy_newpwd_input_first);
		mSecondET = (EditText) findViewById(R.id.privacy_newpwd_input_second);
		DataMethod.setKeyboard(mFirstET);
		DataMethod.setKeyboard(mSecondET);
		Button okBtn = (Button) findViewById(R.id.privacy_newpwd_ok);
		okBtn.setOnClickListener(this);
	}

	private void initCheckPwdViews() {
		ViewStub stub = (ViewStub) findViewById(R.id.privacy_checkpwd_layout_stub);
		stub.inflate();
		mCheckPwdLayout = (LinearLayout) findViewById(R.id.privacy_checkpwd_input_layout);
		mCheckPwdEt = (EditText) findViewById(R.id.privacy_checkpwd_input);
		DataMethod.setKeyboard(mCheckPwdEt);
		Button checkOkBtn = (Button) findViewById(R.id.privacy_checkpwd_ok);
		checkOkBtn.setOnClickListener(this);
		Button forgetBtn = (Button) findViewById(R.id.privacy_checkpwd_forget);
		forgetBtn.setOnClickListener(this);
	}

	private void initFindPwdViews() {
		ViewStub stub = (ViewStub) findViewById(R.id.privacy_findpwd_layout_stub);
		stub.inflate();
		mFindPwdView = (LinearLayout) findViewById(R.id.privacy_findpwd_layout);
		mQueFindET = (EditText) findViewById(R.id.privacy_findpwd_question);
		mAnwFindET = (EditText) findViewById(R.id.privacy_findqwd_anwser);
		Button okBtn = (Button) findViewById(R.id.privacy_findpwd_ok);
		okBtn.setOnClickListener(this);
	}

	private void initGetPwdViewsDialog() {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.privacy_getpwd, null);
		mGetAnwET = (EditText) view.findViewById(R.id.privacy_getpwd_input);
		mGetQueET = (TextView) view.findViewById(R.id.privacy_question_get);
		// Reads the stored question, or an empty default if none was saved, and formats it into
		// the prompt.
		String answerString = SharedPreferenceUtil.getStringPref(this, "privacy_pwd_question", "");
		mGetQueET.setText(DataMethod.getString(this, R.string.privacy_question_get, answerString));
		// getFindPassword cancels the dialog itself, and only after a correct answer.
		customBuilder.setTitle(getString(R.string.password_forget_pwd)).setContentView(view).setDisappear(false)
				.setPositiveButton(getString(R.string.password_reset_pwd), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getFindPassword(dialog);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	private void initResetPwdViewsDialog() {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(R.layout.privacy_resetpwd, null);
		mResetFET = (EditText) view.findViewById(R.id.privacy_resetpwd_input_first);
		mResetSET = (EditText) view.findViewById(R.id.privacy_resetpwd_input_second);
		DataMethod.setKeyboard(mResetFET);
		DataMethod.setKeyboard(mResetSET);
		// resetPassword cancels this dialog itself, and only once the new pair passes every check.
		customBuilder.setTitle(getString(R.string.privacy_resetpwd)).setContentView(view).setDisappear(false)
				.setPositiveButton(getString(R.string.password_reset_pwd), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						resetPassword(dialog);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.privacy_newpwd_ok:
			setPassword();
			break;
		case R.id.privacy_findpwd_ok:
			setFindPassword();
			break;
		case R.id.privacy_checkpwd_ok:
			checkPassword();
			break;
		case R.id.privacy_checkpwd_forget:
			initGetPwdViewsDialog();
			break;
		case R.id.privacy_launcher_msg:
			Intent intent = new Intent(this, PrivacyMsgMain.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.privacy_launcher_image:
			startActivityForResult(new Intent(this, PrivacyImage.class), 0);
			break;
		case R.id.privacy_launcher_audio:
			startActivityForResult(new Intent(this, PrivacyAudio.class), 0);
			break;
		case R.id.privacy_launcher_video:
			startActivityForResult(new Intent(this, PrivacyVideo.class), 0);
			break;
		case R.id.privacy_launcher_file:
			startActivityForResult(new Intent(this, PrivacyFile.class), 0);
			break;
		default:
			break;
		}
		// Runs after every click, including clicks that only show a toast, so the window keeps the
		// soft keyboard hidden when it next takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	// 设置密码
	private void setPassword() {
		// Both entries are trimmed, so leading and trailing spaces never count toward the length
		// limit and are never stored.
		String firstInput = mFirstET.getText().toString().trim();
		String secondInput = mSecondET.getText().toString().trim();
		// Checks run in this order and stop at the first failure: empty first entry, too short,
		// too long, empty second entry, mismatch. For example, "abc" shows the minimum-length
		// toast, "abcdefghi" fails because 9 > 8, and "abcdef" typed twice passes.
		if (firstInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			// 设置密码长度下限
		} else if (firstInput.length() < 6) {
			DataMethod.showShortToast(R.string.password_lengthlimit_min, this);
			// 设置密码长度上限
		} else if (firstInput.length() > 8) {
			DataMethod.showShortToast(R.string.password_lengthlimit_max, this);
		} else if (secondInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else if (!firstInput.equals(secondInput)) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_different, this);
			// Both fields are cleared after a mismatch, so the user must retype the pair.
			mFirstET.setText("");
			mSecondET.setText("");
		} else {
			// The value is written to the same file and key that isPwdNull and checkPassword read.
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("privacy_passwd", firstInput);
			// commit writes synchronously, so the key is present before the recovery step appears.
			ed.commit();
			hideKeyboard(mFirstET);
			hideKeyboard(mSecondET);
			mNewPwdView.setVisibility(View.GONE);
			// First-time setup moves on to the recovery question instead of unlocking; in this
			// path showMain is reached only from setFindPassword.
			initFindPwdViews();
		}
	}

	// 重置密码
	private void resetPassword(DialogInterface dialog) {
		// Applies the same trimming, 6–8 length and match rules as setPassword.
		String firstInput = mResetFET.getText().toString().trim();
		String secondInput = mResetSET.getText().toString().trim();
		if (firstInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
			// 设置密码长度下限
		} else if (firstInput.length() < 6) {
			DataMethod.showShortToast(R.string.password_lengthlimit_min, this);
			// 设置密码长度上限
		} else if (firstInput.length() > 8) {
			DataMethod.showShortToast(R.string.password_lengthlimit_max, this);
		} else if (secondInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else if (!firstInput.equals(secondInput)) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_different, this);
			mResetFET.setText("");
			mResetSET.setText("");
		} else {
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("privacy_passwd", firstInput);
			ed.commit();
			hideKeyboard(mResetFET);
			hideKeyboard(mResetSET);
			// Closes the reset dialog and unlocks directly; the stored question and answer stay
			// unchanged.
			dialog.cancel();
			showMain();
			DataMethod.showShortToast(R.string.privacy_resetpwd_sucess, this);
		}
	}

	// 设置找回密码问题
	private void setFindPassword() {
		String queInput = mQueFindET.getText().toString().trim();
		String anwInput = mAnwFindET.getText().toString().trim();
		// Both fields must be non-empty after trimming; no length limit applies here.
		if (queInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else if (anwInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else {
			// The question and answer are saved through SharedPreferenceUtil, and
			// initGetPwdViewsDialog and getFindPassword read them back through the same helper.
			SharedPreferenceUtil.setStringPref(this, "privacy_pwd_question", queInput);
			SharedPreferenceUtil.setStringPref(this, "privacy_pwd_anwser", anwInput);
			hideKeyboard(mQueFindET);
			hideKeyboard(mAnwFindET);
			mFindPwdView.setVisibility(View.GONE);
			showMain();
			DataMethod.showShortToast(R.string.privacy_findpwd_sucess, this);
		}
	}

	// 校验密码
	private void checkPassword() {
		String input = mCheckPwdEt.getText().toString().trim();
		if (input.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else {
			SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			String passwd = prefs.getString("privacy_passwd", null);
			// This runs only from the check view, which is inflated only when isPwdNull found a
			// stored value at launch.
			if (passwd.equals(input)) {
				hideKeyboard(mCheckPwdEt);
				mCheckPwdLayout.setVisibility(View.GONE);
				showMain();
			} else {
				DataMethod.showShortToast(R.string.privacy_launcher_wrong_pwd, this);
				// The field is cleared after a wrong password so the next attempt starts empty.
				mCheckPwdEt.setText("");
			}
		}
	}

	// 找回密码
	private void getFindPassword(DialogInterface dialog) {
		// This input is not trimmed, so it must equal the stored, trimmed answer character for
		// character, including any spaces the user types.
		String getAnwInput = mGetAnwET.getText().toString();
		if (getAnwInput.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else {
			String realAnswer = SharedPreferenceUtil.getStringPref(this, "privacy_pwd_anwser", "");
			if (getAnwInput.equals(realAnswer)) {
				hideKeyboard(mGetAnwET);
				dialog.cancel();
				// A correct answer swaps this dialog for the reset dialog.
				initResetPwdViewsDialog();
				DataMethod.showShortToast(R.string.privacy_getpwd_success, this);
			} else {
				DataMethod.showShortToast(R.string.privacy_getpwd_wrong, this);
				mGetAnwET.setText("");
			}
		}
	}

	private void showMain() {
		// Nothing in this activity hides these again once unlocked.
		headerView.setRightShown(true);
		mLauncherMain.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard(EditText editText) {
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with a forced request.
		mInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private boolean isPwdNull() {
		SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		String passwd = prefs.getString("privacy_passwd", null);
		if (passwd == null) {
			return true;
		} else {
			return false;
		}
	}
}
