/*
 * Toast whose makeCustomText inflates custom_toast, puts the text in it, applies the duration and
 * shows it at once; each call replaces the toast's view.
 */
package com.talvirio.guard.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvirio.guard.R;

/**
 * 自定义样式的Toast
 */
public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	/** 显示文字提示 */
	public void makeCustomText(Context context, String text, int duration) {
		View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.custom_toast_text);
		textView.setText(text);
		setView(view);
		// duration is handed to Toast unchanged.
		setDuration(duration);
		show();
	}
}
