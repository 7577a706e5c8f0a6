/*
 * Reports app starts and a one-time install to the stat server on background threads, checks for
 * an active network, and builds the network-settings dialog. Both reports send the common
 * parameters from StatUpdateUtil and silently drop HttpException. The install report shares the
 * isFirstRun preference with later calls: it stays true until one post returns without error, so a
 * failed or offline attempt is tried again on a later call.
 */
package com.talvirio.guard.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talvirio.guard.R;
import com.talvirio.guard.http.HttpClient;
import com.talvirio.guard.http.HttpException;
import com.talvirio.guard.ui.widget.CustomDialog;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class ApplicationUtils {
	
	/**
	 * Nothing is sent when offline; each call starts a new thread and posts one count, with no
	 * retry if the post fails.
	 */
	public static void updateStartStat(final Context localContext) {
		if (isAndroidOnline(localContext)) {
			Thread startStatThread = new Thread() {
				@Override
				public void run() {
					HttpClient hc = new HttpClient();
					ArrayList<BasicNameValuePair> params = StatUpdateUtil.getInstance(localContext).getCommonParams();
					try {
						hc.post(HttpClient.server() + "/userstatnew/startcount.php", params);
					} catch (HttpException e) {
					}
				}
			};
			startStatThread.start();
		}
	}
	
	public static void updateInstallStat(final Context localContext) {
		// A missing preference reads as true, so a fresh install counts as a first run.
		boolean isFirstRun = SharedPreferenceUtil.getBooleanPref(localContext, "isFirstRun", true);
		if (isFirstRun && isAndroidOnline(localContext)) {
			Thread installStatThread = new Thread() {
				@Override
				public void run() {
					HttpClient hc = new HttpClient();
					ArrayList<BasicNameValuePair> params = StatUpdateUtil.getInstance(localContext).getCommonParams();
					try {
						// Read again on the worker thread so that a flag cleared by an earlier
						// thread after the outer check stops a second post.
						boolean isFirstRun = SharedPreferenceUtil.getBooleanPref(localContext, "isFirstRun", true);
						if (isFirstRun) {
				            hc.post(HttpClient.server() + "/userstatnew/installcount.php", params);
							// Cleared only after post returns normally; if it throws, the flag
							// stays true and a later call tries again.
							SharedPreferenceUtil.setBooleanPref(localContext, "isFirstRun", false);
						}
					} catch (HttpException e) {
					}
				}
			};
			installStatThread.start();
		}
	}
	
	public static void showNetworkDialog(final Context context) {
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_network, null);
		final CheckBox nextNoSee = (CheckBox) view.findViewById(R.id.network_dialog_next_no_see);
		nextNoSee.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				// Stores the inverse of the box: ticking it sets network_show to false.
				SharedPreferenceUtil.setBooleanPref(context, "network_show", !checked);
			}
		});
		customBuilder.setTitle(R.string.network_dialog_title).setContentView(view)
		.setPositiveButton(R.string.network_dialog_setting, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		})
		.setNegativeButton(R.string.network_dialog_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		Dialog dialog = customBuilder.create();
		dialog.show();
	}
	
	public static boolean isAndroidOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network; a network that is still connecting counts as
		// online.
		if (netInfo != null&& netInfo.isConnectedOrConnecting()) {		
			return true;
		} else {
			return false;
		}
	}
}
