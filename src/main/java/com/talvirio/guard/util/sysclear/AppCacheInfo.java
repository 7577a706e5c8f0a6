/*
 * Describes one app's cache for listing: icon, label, cache size in bytes and package name, with
 * setters that return this so a whole entry can be built in one chained expression.
 */
package com.talvirio.guard.util.sysclear;

import android.graphics.drawable.Drawable;

public class AppCacheInfo {
	
	public Drawable mIcon;
	public String mName;
	public long mSize;
	public String mPackageName;
	
	
	public AppCacheInfo setIcon( Drawable mIcon ) {
		this.mIcon = mIcon;
		return this;
	}

	public AppCacheInfo setName( String name ) {
		this.mName = name;
		return this;
	}
	
	public AppCacheInfo setSize( long size ) {
		this.mSize = size;
		return this;
	}
	
	public AppCacheInfo setPackageName( String mPackageName ) {
		this.mPackageName = mPackageName;
		return this;
	}
	
	public String getPackageName() {
		return mPackageName;
	}


}
