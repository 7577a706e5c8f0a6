/*
 * Binds activities to GuardService and keeps the connected service in the static sService, which
 * the forwarding methods at the bottom call into. bindToService starts and binds the service and
 * returns a token; passing that token to unbindFromService releases that binding, and sService is
 * cleared once no bindings remain or the service disconnects. Until onServiceConnected runs, the
 * forwarders return their defaults.
 */
package com.talvirio.guard.util.notificationmgr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.util.Log;

import java.util.HashMap;

public class InjectServiceUtils {
	private static final String TAG = "guarddev InjectServiceUtils";
	public static GuardService sService = null;
	/**
	 * One entry per live binding, keyed by the ContextWrapper that made it; each bind creates a
	 * new wrapper, so entries never collide.
	 */
	private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();

	public static ServiceToken bindToService(Activity context) {
		return bindToService(context, null);
	}

	public static ServiceToken bindToService(Activity context,
			ServiceConnection callback) {
		// An activity hosted inside a parent activity binds through the parent.
		Activity realActivity = context.getParent();
		if (realActivity == null) {
			realActivity = context;
		}
		ContextWrapper cw = new ContextWrapper(realActivity);
		Log.e(TAG, " startService-s- ");
		// The service is started first because bindService below passes flags 0, which does not
		// create a service that is not already running.
		cw.startService(new Intent(cw, GuardService.class));
		Log.e(TAG, " startService -e- ");

		ServiceBinder sb = new ServiceBinder(callback);
		Log.e(TAG, " bindService -s- ");
		if (cw.bindService(
				(new Intent()).setClass(cw, GuardService.class), sb, 0)) {
			sConnectionMap.put(cw, sb);
			Log.e(TAG, " bindService -e- ");
			return new ServiceToken(cw);
		}
		Log.e(TAG, "Failed to bind to service");
		// Null means the bind failed; unbindFromService accepts a null token and only logs.
		return null;
	}

	public static void unbindFromService(ServiceToken token) {
		if (token == null) {
			Log.e(TAG, "Trying to unbind with null token");
			return;
		}
		ContextWrapper cw = token.mWrappedContext;
		ServiceBinder sb = sConnectionMap.remove(cw);
		if (sb == null) {
			Log.e(TAG, "Trying to unbind for unknown Context");
			return;
		}
		cw.unbindService(sb);
		// sService is shared by all bindings, so it is dropped only after the last one is
		// released.
		if (sConnectionMap.isEmpty()) {
			sService = null;
		}
	}

	public static int getInterceptorCount() {
		if (sService != null) {
			return sService.getInterceptorCount();
		} else {
			return 0;
		}
	}

	public static class ServiceToken {
		ContextWrapper mWrappedContext;

		ServiceToken(ContextWrapper context) {
			mWrappedContext = context;
		}
	}

	private static class ServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		ServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a GuardService.InjectBinder; the cast fails for any other binder.
			sService = ((GuardService.InjectBinder) service).getService();
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			sService = null;
		}

	}

	public static void enableNotificaionView() {
		Log.d("guarddev", "enableNotificaionView sService = " + sService);
		if (sService != null) {
			sService.enableNotificaionView();
		}
	}

	public static void disableNotificationView() {
		Log.d("guarddev", "disableNotificationView sService = " + sService);
		if (sService != null) {
			sService.disableNotificationView();
		}
	}

	/**
	 * Reports true while no service is bound.
	 */
	public static boolean getNotifySettingOnOFF() {
		if (sService != null) {
			return sService.getNotifySettingOnOFF();
		}else
			return true;

	}
}
