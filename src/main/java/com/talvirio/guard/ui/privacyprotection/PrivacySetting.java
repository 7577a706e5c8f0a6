/*
 * Settings screen for the privacy area, built from a string array whose row positions select the
 * action. A tap either toggles the disguise switch, opens a dialog that saves the alias name and
 * icon through PrivacyFakeEnter, or opens a dialog that checks and saves a new password. The
 * adapter reads the disguise switch from PrivacyFakeEnter each time a row is drawn, so the
 * checkbox follows the stored value.
 */
package com.talvirio.guard.ui.privacyprotection;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.CheckBoxView;
import com.talvirio.guard.ui.widget.CustomDialog;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.privacyprotection.PrivacyFakeEnter;

/**
 * 隐私保护设置. Row 0 is the disguise switch, row 1 the alias name and icon, row 2 changes the password
 * ("privacy_passwd" in the preferences named after the package, as PrivacyMainActivity keeps it).
 */
public class PrivacySetting extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Obtained once in onCreate and shared by the click handler, both dialogs and the adapter.
	 */
	private PrivacyFakeEnter mFakeEnter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_setting);
		mFakeEnter = PrivacyFakeEnter.getInstance(this);
		HeaderView header = (HeaderView) findViewById(R.id.privacy_setting_header);
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View view, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		ListView listView = (ListView) findViewById(R.id.privacy_setting_list);
		// Rows come from R.array.privacy_setting_list; onItemClick assumes the switch is first and
		// the alias second, and any later row opens the password dialog.
		listView.setAdapter(new SettingAdapter(this, DataMethod.getStringArray(this, R.array.privacy_setting_list)));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position == 0) {
			// The checkbox is flipped by hand from its current state, and the new value is saved
			// right away rather than waiting for a redraw.
			CheckBoxView check = (CheckBoxView) view.findViewById(R.id.item_check);
			boolean on = !check.isChecked();
			check.setChecked(on);
			mFakeEnter.setFakeSwitch(on);
			// 没有别名时伪装不生效，先设置别名
			if (on && mFakeEnter.getFakeName().equals("")) {
				showFakeDialog();
			}
		} else if (position == 1) {
			showFakeDialog();
		} else {
			showPasswordDialog();
		}
	}

	private void showFakeDialog() {
		View view = View.inflate(this, R.layout.privacy_fake, null);
		final EditText nameET = (EditText) view.findViewById(R.id.privacy_fake_name);
		final RadioGroup icons = (RadioGroup) view.findViewById(R.id.privacy_fake_icons);
		nameET.setText(mFakeEnter.getFakeName());
		// Preselects the radio button whose child index equals the stored icon, so the icon value
		// is a position among the group's children.
		icons.check(icons.getChildAt(mFakeEnter.getFakeIcon()).getId());
		new CustomDialog.Builder(this).setTitle(R.string.privacy_fake_title).setContentView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Turns the checked button back into a child index; if none is checked the
						// index is -1 and Math.max stores icon 0.
						int icon = icons.indexOfChild(icons.findViewById(icons.getCheckedRadioButtonId()));
						mFakeEnter.setFake(nameET.getText().toString().trim(), Math.max(icon, 0));
					}
				}).create().show();
	}

	private void showPasswordDialog() {
		View view = View.inflate(this, R.layout.privacy_resetpwd, null);
		final EditText firstET = (EditText) view.findViewById(R.id.privacy_resetpwd_input_first);
		final EditText secondET = (EditText) view.findViewById(R.id.privacy_resetpwd_input_second);
		DataMethod.setKeyboard(firstET);
		DataMethod.setKeyboard(secondET);
		// setDisappear(false) keeps the dialog up after the reset button, so bad input leaves it
		// open; changePassword closes it only on success.
		new CustomDialog.Builder(this).setTitle(R.string.privacy_resetpwd).setContentView(view).setDisappear(false)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.password_reset_pwd, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changePassword(dialog, firstET, secondET);
					}
				}).create().show();
	}

	/** 修改密码：与首次设置相同的规则，6-8位，两次输入一致 */
	private void changePassword(DialogInterface dialog, EditText firstET, EditText secondET) {
		String first = firstET.getText().toString().trim();
		String second = secondET.getText().toString().trim();
		// Checks run in this order and stop at the first failure: empty first entry, length under
		// 6, length over 8, empty second entry, mismatch. Length is measured after trimming, so
		// 12345 fails as too short (5) and 123456789 as too long (9).
		if (first.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else if (first.length() < 6) {
			DataMethod.showShortToast(R.string.password_lengthlimit_min, this);
		} else if (first.length() > 8) {
			DataMethod.showShortToast(R.string.password_lengthlimit_max, this);
		} else if (second.equals("")) {
			DataMethod.showShortToast(R.string.privacy_newpwd_input_null, this);
		} else if (!first.equals(second)) {
			// Only a mismatch clears both fields so the pair is typed again; the other failures
			// keep what was entered.
			DataMethod.showShortToast(R.string.privacy_newpwd_input_different, this);
			firstET.setText("");
			secondET.setText("");
		} else {
			// Saves the trimmed value under privacy_passwd with commit, which writes
			// synchronously, before the dialog is closed.
			SharedPreferences.Editor ed = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
			ed.putString("privacy_passwd", first);
			ed.commit();
			dialog.cancel();
			DataMethod.showShortToast(R.string.privacy_resetpwd_sucess, this);
		}
	}

	private class SettingAdapter extends ArrayAdapter<String> {
		public SettingAdapter(Context context, String[] items) {
			// Each row uses privacy_setting_item, with ArrayAdapter putting the string into
			// itemtext.
			super(context, R.layout.privacy_setting_item, R.id.itemtext, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			CheckBoxView check = (CheckBoxView) view.findViewById(R.id.item_check);
			// Visibility is set both ways because rows are recycled, and the check state is reset
			// from the stored switch on every draw.
			check.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			check.setDefaultChecked(mFakeEnter.getFakeSwitch());
			return view;
		}
	}
}
