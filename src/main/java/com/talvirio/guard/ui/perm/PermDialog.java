/*
 * Builds the allow/deny prompt for one package and one permission type. Before dismissing, it
 * writes the user's answer into a Result supplied by the caller, which is how DialogManager learns
 * the choice.
 */
package com.talvirio.guard.ui.perm;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.util.DataMethod;

/**
 * Asks whether an app may use one permission type: allow or deny, and whether to remember the
 * answer. Shown over any screen (system alert window), since the provider asks from no activity.
 */
public class PermDialog extends Dialog implements View.OnClickListener {

	/**
	 * Filled by onClick. bYes is true only for the allow button, and bSave copies the remember
	 * check box.
	 */
	public static class Result {
		public boolean bSave;
		public boolean bYes;
	}

	private Result result;
	private CheckBox saveCheck;

	public PermDialog(Context context, String pkg, int type, Result result) {
		super(context, R.style.CustomDialogStyle);
		this.result = result;
		getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		setContentView(R.layout.perm_dialog);
		// Not cancelable, so back cannot close it; only the buttons in onClick can.
		setCancelable(false);

		String label = pkg;
		PackageManager pm = context.getPackageManager();
		try {
			// Falls back to the raw package name when the package is not found.
			label = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
		} catch (PackageManager.NameNotFoundException e) {
		}
		// type is an index into the perm_types array and must lie within it.
		String typeName = DataMethod.getStringArray(context, R.array.perm_types)[type];
		((TextView) findViewById(R.id.perm_dialog_message)).setText(
				DataMethod.getString(context, R.string.perm_dialog_message, label, typeName));
		saveCheck = (CheckBox) findViewById(R.id.perm_dialog_save);
		findViewById(R.id.perm_dialog_allow).setOnClickListener(this);
		findViewById(R.id.perm_dialog_deny).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		result.bYes = v.getId() == R.id.perm_dialog_allow;
		result.bSave = saveCheck.isChecked();
		// Dismissing fires the listener DialogManager waits on, and both Result fields are already
		// set at that point.
		dismiss();
	}
}
