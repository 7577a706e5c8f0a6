/*
 * Shows a bundled HTML asset in a WebView that is built shortly after the screen resumes, not in
 * onCreate. onResume posts LOAD_CONTENT with a 200 ms delay. The weakly held handler then creates
 * a fresh WebView, loads the asset and puts it in the content container in place of whatever was
 * there.
 */
package com.talvirio.guard.ui.promotion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvirio.guard.R;

import java.lang.ref.WeakReference;

/**
 * 详情
 * 
 */
public class PromotionDetail extends Activity implements View.OnClickListener {
	private static final String CONTENT_PATH = "file:///android_asset/promotion.html";
	private LocalHandler mHandler;
	private LinearLayout mContentView;
	private static final int LOAD_CONTENT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotion_detail);
		initViews();
		// Must exist before onResume, which follows onCreate and posts to it.
		mHandler = new LocalHandler(this);
	}

	private void initViews() {
		Button backBtn = (Button) findViewById(R.id.promotion_header_btn);
		backBtn.setOnClickListener(this);

		mContentView = (LinearLayout) findViewById(R.id.promotion_detail_content);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume posts this message again, so coming back to the screen rebuilds the
		// WebView.
		mHandler.sendEmptyMessageDelayed(LOAD_CONTENT, 200);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.promotion_header_btn:
			finish();
			break;

		default:
			break;
		}

	}

	static class LocalHandler extends Handler {
		WeakReference<PromotionDetail> mActivity;

		LocalHandler(PromotionDetail activity) {
			mActivity = new WeakReference<PromotionDetail>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_CONTENT:
				PromotionDetail activity = mActivity.get();
				// The delayed message can arrive after the activity is gone; in that case nothing
				// is built.
				if (activity == null) {
					break;
				}
				WebView content = new WebView(activity);
				content.setBackgroundColor(activity.getResources()
						.getColor(R.color.view_bg_color));
				content.loadUrl(CONTENT_PATH);
				// Clearing the container first keeps it at a single WebView when the load repeats
				// on a later resume.
				activity.mContentView.removeAllViews();
				activity.mContentView.addView(content);
				break;

			default:
				break;
			}
		}

	}
}
