/*
 * Plain holder of a power profile: an id and name, radio switches, and brightness and timeout
 * strings.
 */
package com.talvirio.guard.util.powermgr;

public class CustomEntity {
	public String id;
	public String name;
	public boolean isWifi;
	public boolean isBluetooth;
	public boolean isNetwork;
	public boolean is3G;
	public boolean isGps;
	public String light;
	public String time;
}
