/*
 * Reads and changes device power settings for one activity: WiFi, Bluetooth, mobile data, GPS,
 * airplane mode, screen brightness and screen-off timeout. The constructor fetches the service
 * handles once, each setter applies one setting and reports success, getSetting reads them back
 * into a Setting, and setAll applies a whole Setting, choosing airplane mode when every radio is
 * off. Brightness in a Setting is a percentage and the timeout is in seconds, while the system
 * settings hold 0-255 and milliseconds.
 */
package com.talvirio.guard.util.powermgr;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiManager;
import android.os.IPowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class PowerManager {
	/**
	 * Bounds used to clamp input: brightness 16 to 255 on the system scale, screen-off time 15000
	 * to 60000000 milliseconds.
	 */
	public static int SCREEN_BRIGHTNESS_MIN = 0x10;
	public static int SCREEN_BRIGHTNESS_MAX = 0xff;
	public static int SCREEN_OFF_TIME_MIN = 15000;
	public static int SCREEN_OFF_TIME_MAX = 60000000;
	public static final String TAG = "PowerManager";
	private Activity activity;
	private IPowerManager mPowerManager;
	private IWifiManager mWifiManager;
	private TelephonyManager mTelephonyManager;
	private BluetoothAdapter mAdapter;

	/**
	 * 设置属性任务.
	 * 
	 * @param activity
	 *            Activity类
	 */
	public PowerManager(Activity activity) {
		this.activity = activity;

		// The power and WiFi binder stubs come from ServiceManager, not the public
		// Context.getSystemService API.
		mPowerManager = IPowerManager.Stub.asInterface(ServiceManager
				.getService(Context.POWER_SERVICE));
		mWifiManager = IWifiManager.Stub.asInterface(ServiceManager
				.getService(Context.WIFI_SERVICE));
		mTelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 设置WIFI开关.
	 * 
	 * @param enabled
	 *            开关
	 * @return 返回成功或失败
	 */
	public boolean setWifi(boolean enabled) {
		boolean result = false;
		try {
			// True means only that the remote call did not throw.
			mWifiManager.setWifiEnabled(activity.getPackageName(), enabled);
			result = true;
		} catch (RemoteException ex) {

		}
		return result;
	}

	/**
	 * 设置蓝牙开关.
	 * 
	 * @param enabled
	 *            开关
	 * @return 返回成功或失败
	 */
	public boolean setBluetooth(boolean enabled) {
		boolean result = enabled ? mAdapter.enable() : mAdapter.disable();
		return result;
	}

	/**
	 * 设置数据网络开关.
	 * 
	 * @param enabled
	 *            开关
	 * @return 返回成功或失败
	 */
	public boolean setMobileData(boolean enabled) {
		boolean result = false;
		try {
			// Any runtime exception, such as a refused permission, is reported as failure.
			mTelephonyManager.setDataEnabled(enabled);
			result = true;
		} catch (RuntimeException ex) {

		}
		return result;
	}

	/**
	 * 设置GPS开关.
	 * 
	 * @param enabled
	 *            开关
	 * @return 返回成功或失败
	 */
	public boolean setGPS(boolean enabled) {
		boolean result = false;

		try {
			boolean isAddGps = isGPSEnable();
			// The broadcast is sent only when the current state differs from the request; when it
			// already matches, nothing is sent and the method still returns true.
			if (isAddGps != enabled) {
				Log.v("sdfd", "sdf");
				Intent GpsIntent = new Intent();
				GpsIntent.setClassName("com.android.settings",
						"com.android.settings.widget.SettingsAppWidgetProvider");
				GpsIntent.addCategory("android.intent.category.ALTERNATIVE");
				GpsIntent.setData(Uri.parse("custom:3"));
				PendingIntent.getBroadcast(activity, 0, GpsIntent, 0).send();
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 返回当前GPS开关.
	 * 
	 * @return 返回GPS开关
	 */
	private boolean isGPSEnable() {
		String str = Settings.Secure.getString(activity.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		// The setting holds the allowed providers as text, so GPS counts as on when it contains
		// "gps"; a missing value means off.
		if (str != null)
			return str.contains("gps");
		return false;
	}

	/**
	 * 设置飞行模式开关.
	 * 
	 * @param enabled
	 *            开关
	 * @return 返回成功或失败
	 */
	public boolean setFlyType(boolean enabled) {
		boolean result = true;
		try {
			// getInt without a default throws when the setting is absent, which ends in false; the
			// broadcast tells listeners of the change, and nothing is written when the mode
			// already matches.
			if (Settings.System.getInt(activity.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON) == 0 && enabled) {
				Settings.System.putInt(activity.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 1);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				activity.sendBroadcast(intent);
			} else if (Settings.System.getInt(activity.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON) == 1 && !enabled) {
				Settings.System.putInt(activity.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				activity.sendBroadcast(intent);
			}
		} catch (Exception ex) {
			result = false;
		}

		return result;
	}

	/**
	 * 设置屏幕亮度.
	 * 
	 * @param brightness 整形数字
	 *            亮度值
	 * @return 操作成功或失败
	 */
	public boolean setBacklight(int brightness) {
		// With automatic brightness on, nothing changes and true is still returned.
		if (!isAutoBrightness(activity.getContentResolver())) {
			Window mywindow = activity.getWindow();
			int birghControl = 0;

			if (brightness < SCREEN_BRIGHTNESS_MIN)
				birghControl = SCREEN_BRIGHTNESS_MIN;
			else if (brightness > SCREEN_BRIGHTNESS_MAX)
				birghControl = SCREEN_BRIGHTNESS_MAX;
			else
				birghControl = brightness;

			// Example: 128 becomes 128/255, about 0.50, for the window's 0-1 brightness.
			float light = ((float) birghControl / 0xff);

			Settings.System.putInt(activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, birghControl);

			WindowManager.LayoutParams lp = mywindow.getAttributes();
			lp.screenBrightness = light;
			mywindow.setAttributes(lp);
		}
		return true;
	}

	/**
	 * 设置屏幕超时时间.
	 * 
	 * @param timeout
	 *            整型数值
	 * @return 返回操作真假
	 */
	public boolean setScreenoffTime(int timeout) {

		Window window = activity.getWindow();
		int screenofftime;

		// Example: a request of 5000 milliseconds is raised to 15000.
		if (timeout < SCREEN_OFF_TIME_MIN)
			screenofftime = SCREEN_OFF_TIME_MIN;
		else if (timeout > SCREEN_OFF_TIME_MAX)
			screenofftime = SCREEN_OFF_TIME_MAX;
		else
			screenofftime = timeout;
		Settings.System.putInt(activity.getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, screenofftime);

		return true;
	}

	/**
	 * 设置所有属性.
	 * 
	 * @param setting
	 *            Setting类
	 * @return 返回操作真假
	 */
	public boolean setAll(Setting setting) {
		boolean result = true;
		// A null setting, or any radio requested on, turns airplane mode off and applies every
		// value; otherwise airplane mode goes on and only brightness and timeout are set. enable3G
		// only takes part in this choice.
		if (setting == null
				|| (setting.enableWifi || setting.enableBluetooth
						|| setting.enableMobileData || setting.enableGPS || setting.enable3G)) {
			setFlyType(false);

			// The || chain stops at the first step that returns false, so later settings are
			// skipped; brightness 50 percent becomes 50*255/100 = 127 and a timeout of 30 seconds
			// becomes 30000 milliseconds. A null setting ends here with false.
			if (setting == null
					|| !setBacklight((setting.brightness * SCREEN_BRIGHTNESS_MAX) / 100)
					|| !setScreenoffTime(setting.screenofftime * 1000)

					|| !setWifi(setting.enableWifi)
					|| !setBluetooth(setting.enableBluetooth)
					|| !setMobileData(setting.enableMobileData)
					|| !setGPS(setting.enableGPS))
				result = false;

		} else {
			setFlyType(true);
			setBacklight((setting.brightness * SCREEN_BRIGHTNESS_MAX) / 100);
			setScreenoffTime(setting.screenofftime * 1000);
		}

		return result;
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing PowerManager; brightness is a
	 * percentage and screenofftime is in seconds.
	 */
	public class Setting {
		public boolean enableWifi;
		public boolean enableBluetooth;
		public boolean enableMobileData;
		public boolean enableGPS;
		public boolean enable3G;
		public int brightness;
		public int screenofftime;
	}

	/**
	 * 获取设置属性.
	 * 
	 * @return 返回Setting类
	 */
	public Setting getSetting() {
		Setting setting = new Setting();

		// Any failure outside the Bluetooth read makes the whole result null; a Bluetooth failure
		// only reads as off.
		try {

			// 3 表示 WIFI 已开启
			setting.enableWifi = WifiManager.WIFI_STATE_ENABLED == mWifiManager.getWifiEnabledState();

			try {
				// 12 表示蓝牙已开启
				setting.enableBluetooth = BluetoothAdapter.STATE_ON == mAdapter.getState();
			} catch (Exception ex) {
				setting.enableBluetooth = false;
			}
			setting.enableMobileData = mTelephonyManager.getDataEnabled();
			setting.enableGPS = Settings.Secure
					.isLocationProviderEnabled(activity.getContentResolver(),
							LocationManager.GPS_PROVIDER);

			int birghControl = Settings.System.getInt(
					activity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
			// Example: 255 gives 100 and 128 gives 50, by integer division.
			setting.brightness = birghControl * 100 / SCREEN_BRIGHTNESS_MAX;
			// Stored in milliseconds; the setting holds seconds, as setAll takes it.
			setting.screenofftime = Settings.System.getInt(
					activity.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
		} catch (Exception ex) {
			ex.printStackTrace();

			return null;
		}

		return setting;
	}

	public boolean isAutoBrightness(ContentResolver aContentResolver) {
		boolean automicBrightness = false;
		// A missing mode setting counts as manual brightness.
		try {
			automicBrightness = Settings.System.getInt(aContentResolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return automicBrightness;
	}

}
