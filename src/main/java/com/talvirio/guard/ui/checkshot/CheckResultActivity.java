/*
 * Turns the check results carried in the launching intent's extras into one list of apps, each
 * with a detail label, and lets the user act on the boot receivers it was given. onCreate reads
 * the extras and fills the parallel lists mApps and mDetails through addRisk and addAutorun. It
 * then hands mApps to ResultAdapter, which reads the label at the same position from mDetails. A
 * button click runs one root command per component, if any were passed, then sets result 1 and
 * closes.
 */
package com.talvirio.guard.ui.checkshot;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.support.NativeManager;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.ui.widget.SimpleBaseAdapter;
import com.talvirio.guard.util.DataMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The tables of the full check: risky software (apps per sensitive permission), autorun and
 * virus; the "id" extra shows one of them, none shows all. Its button forbids the listed boot
 * receivers through root and closes the check as well (result 1).
 */
public class CheckResultActivity extends Activity implements HeaderView.OnHeaderClickListener,
		View.OnClickListener {
	/**
	 * Values of the "id" extra; when the extra is missing, -1 selects every section that reads
	 * data.
	 */
	private static final int ID_RISK = 0;
	private static final int ID_AUTORUN = 1;
	private static final int ID_VIRUS = 2;

	/**
	 * Row labels kept at the same indexes as mApps. Every add to one list is paired with an add to
	 * the other, so ResultAdapter can read mDetails at the adapter position.
	 */
	private List<String> mDetails = new ArrayList<String>();
	private List<PackageInfo> mApps = new ArrayList<PackageInfo>();
	/**
	 * Stays empty unless the autorun section is shown, and an empty list gives the button its
	 * "done" label.
	 */
	private List<ComponentInfo> mComponents = new ArrayList<ComponentInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkshot_result);
		Bundle b = getIntent().getExtras();
		// b is used without a null check, so the starting intent must carry extras.
		int id = b.getInt("id", -1);
		if (id == -1 || id == ID_RISK) {
			// The "permission" extra holds one element, which is itself the list of groups; group
			// i is labelled with entry i of checkshot_perm_groups.
			addRisk((ArrayList<List<PackageInfo>>) b.getParcelableArrayList("permission").get(0));
		}
		if (id == -1 || id == ID_AUTORUN) {
			// Both autorun extras are lists of maps whose values are the apps, and the Boolean
			// keys are never read. Apps from "auto" come first, then those from "auto_forbid",
			// each with its own label.
			addAutorun((ArrayList<HashMap<Boolean, PackageInfo>>) b.getSerializable("auto"),
					getString(R.string.checkshot_result_boot));
			addAutorun((ArrayList<HashMap<Boolean, PackageInfo>>) b.getSerializable("auto_forbid"),
					getString(R.string.checkshot_result_forbidden));
			mComponents = (List<ComponentInfo>) b.getParcelableArrayList("compoent").get(0);
		}
		TextView info = (TextView) findViewById(R.id.top_bar_info);
		// ID_VIRUS only changes the top text; no rows are added for it.
		if (id == ID_VIRUS) {
			info.setText(R.string.checkshot_result_no_virus);
		} else {
			// perCount and autoCount read as 0 when they are missing.
			info.setText(getString(R.string.checkshot_result_detail, b.getInt("perCount"),
					b.getInt("autoCount")));
		}
		((HeaderView) findViewById(R.id.checkshot_result_header)).setOnHeaderClickListener(this);
		((ListView) findViewById(R.id.checkshot_result_list)).setAdapter(new ResultAdapter(this, mApps));
		Button button = (Button) findViewById(R.id.checkshot_result_button);
		// In the virus-only case, or when no components were passed, the button just closes the
		// screen.
		button.setText(mComponents.isEmpty() ? R.string.checkshot_result_done
				: R.string.checkshot_result_forbid);
		button.setOnClickListener(this);
	}

	/**
	 * Example: groups [[A,B],[C]] adds A and B labelled names[0], then C labelled names[1]. names
	 * must have at least as many entries as there are groups, or the lookup throws.
	 */
	private void addRisk(List<List<PackageInfo>> groups) {
		String[] names = getResources().getStringArray(R.array.checkshot_perm_groups);
		for (int i = 0; i < groups.size(); i++) {
			for (PackageInfo info : groups.get(i)) {
				mApps.add(info);
				mDetails.add(names[i]);
			}
		}
	}

	/**
	 * Every value of every map is added with the same label, and an empty list adds nothing.
	 */
	private void addAutorun(List<HashMap<Boolean, PackageInfo>> list, String detail) {
		for (HashMap<Boolean, PackageInfo> map : list) {
			for (PackageInfo info : map.values()) {
				mApps.add(info);
				mDetails.add(detail);
			}
		}
	}

	@Override
	public void OnHeaderClick(View v, int option) {
		if (option == HeaderView.HEADER_BACK) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// Without the service, the method returns before setResult, so the screen stays open and
		// no result is set.
		if (!mComponents.isEmpty()) {
			if (!GuardService.isServiceAlive()) {
				DataMethod.showShortToast(R.string.no_root_warning, this);
				return;
			}
			// One command of the form "pm disable package/className" per component, in list order;
			// the outcome of each command is not checked.
			for (ComponentInfo ci : mComponents) {
				NativeManager.exec("pm disable " + ci.packageName + "/" + ci.name, true);
			}
			DataMethod.showShortToast(R.string.checkshot_result_forbid_done, this);
		}
		// Reached whether or not anything was disabled, so the caller gets 1 in both cases.
		setResult(1);
		finish();
	}

	/**
	 * The row label comes from the outer mDetails, so the list passed in must be mApps itself for
	 * the positions to line up.
	 */
	private class ResultAdapter extends SimpleBaseAdapter<PackageInfo> {
		private PackageManager pm;

		public ResultAdapter(Context context, List<PackageInfo> list) {
			super(context, list);
			pm = mContext.getPackageManager();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is never reused.
			View row = mLI.inflate(R.layout.cache_clear_item, null);
			PackageInfo item = mList.get(position);
			((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(item.applicationInfo.loadIcon(pm));
			((TextView) row.findViewById(R.id.app_name)).setText(item.applicationInfo.loadLabel(pm));
			((TextView) row.findViewById(R.id.app_info)).setText(mDetails.get(position));
			// The checkbox of the shared row layout is hidden, since rows here cannot be selected.
			row.findViewById(R.id.app_check).setVisibility(View.GONE);
			return row;
		}
	}
}
