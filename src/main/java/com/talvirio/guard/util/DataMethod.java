/*
 * Thin wrappers over Context for strings and short toasts, plus checks for connectivity and
 * external storage. Each check has a form that shows a tip; the network check also has a silent
 * form. The tip form runs the check, toasts only on failure, and returns the same result either
 * way.
 */
package com.talvirio.guard.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.talvirio.guard.R;

/**
 * Static helpers used by every screen: strings, short toasts and the network / SD card checks.
 */
public class DataMethod {

	public static String getString(Context context, int resId) {
		return context.getString(resId);
	}

	/** 带格式参数 */
	public static String getString(Context context, int resId, Object... formatArgs) {
		return context.getString(resId, formatArgs);
	}

	public static String[] getStringArray(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}

	public static void showShortToast(int resId, Context context) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same toast as the overload above, with the arguments in the other order.
	 */
	public static void showShortToast(Context context, int resId) {
		showShortToast(resId, context);
	}

	public static void showShortToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/** resId的字符串以arg为格式参数 */
	public static void showShortToast(int resId, String arg, Context context) {
		// The argument fills the resource's format placeholder before display, so the resource
		// must hold one that accepts a String.
		showShortToast(context.getString(resId, arg), context);
	}

	/**
	 * Same as the String form, but the placeholder must accept an int, such as %d.
	 */
	public static void showShortToast(int resId, int arg, Context context) {
		showShortToast(context.getString(resId, arg), context);
	}

	/** 网络不可用时提示用户 */
	public static boolean isNetAvailable(Context context) {
		boolean available = isNetAvailableNotips(context);
		if (!available) {
			showShortToast(R.string.net_unavailable_tip, context);
		}
		return available;
	}

	/** 不提示 */
	public static boolean isNetAvailableNotips(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable. A network that exists but is
		// still connecting also gives false.
		return info != null && info.isConnected();
	}

	/** SD卡不可用时提示用户 */
	public static boolean isSDAvailable(Context context) {
		// Only fully mounted read-write storage counts; read-only or shared states give false and
		// show the tip.
		boolean available = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
		if (!available) {
			showShortToast(R.string.sd_unavailable_tip, context);
		}
		return available;
	}

	/** 计算器密码：数字键盘，输入以圆点显示 */
	public static void setKeyboard(EditText editText) {
		// The number class combined with the password variation gives a digit keypad whose typed
		// characters are masked.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}
}
