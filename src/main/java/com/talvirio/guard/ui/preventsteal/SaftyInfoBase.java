/*
 * Shared layout for the anti-theft info pages. It builds the header, text and button and makes
 * itself the button's listener, so each subclass only sets the text and handles onClick.
 * Subclasses must call super.onCreate before touching sp, infoText or infoBtn.
 */
package com.talvirio.guard.ui.preventsteal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.ui.widget.HeaderView;
import com.talvirio.guard.util.SharedpreferenceManager;

/**
 * 防盗的说明页面：标题（左侧返回）、一段说明和一个按钮
 */
public abstract class SaftyInfoBase extends Activity implements View.OnClickListener {
	/**
	 * Preference access shared by subclasses for the "urgencyNum" and "password" keys.
	 */
	protected SharedpreferenceManager sp;
	protected TextView infoText;
	protected Button infoBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preventsteal_info);
		sp = new SharedpreferenceManager(this);
		HeaderView header = (HeaderView) findViewById(R.id.info_header);
		// The header shows the activity's own title, so each subclass shows its own title.
		header.setHeaderTitle(getTitle().toString());
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			@Override
			public void OnHeaderClick(View v, int option) {
				if (option == HeaderView.HEADER_BACK) {
					finish();
				}
			}
		});
		infoText = (TextView) findViewById(R.id.info_text);
		infoBtn = (Button) findViewById(R.id.info_btn);
		infoBtn.setOnClickListener(this);
	}

	/** 紧急号码，未设置时为“未设置” */
	protected String getUrgencyNum() {
		String number = sp.getSHaredpreferencesStringValue("urgencyNum");
		return number != null ? number : getString(R.string.urgency_not_set);
	}
}
