/*
 * Reads the last fix cached by each enabled location provider and keeps the one with the newest
 * timestamp; it never asks for a new fix.
 */
package com.talvirio.guard.util.preventsteal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

/**
 * 手机最近一次的位置
 */
public class GetLocations {
	private LocationManager locationManager;

	public GetLocations(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** [纬度, 经度]，取各定位方式中最新的一次；没有位置时为 null */
	public ArrayList<Double> getXandY() {
		Location latest = null;
		// getProviders(true) lists only enabled providers; a provider with no cached fix is
		// skipped.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (latest == null || location.getTime() > latest.getTime())) {
				latest = location;
			}
		}
		if (latest == null) {
			return null;
		}
		ArrayList<Double> xy = new ArrayList<Double>();
		xy.add(latest.getLatitude());
		xy.add(latest.getLongitude());
		return xy;
	}
}
