package com.talvirio.guard.util.sysclear;

import android.graphics.drawable.Drawable;

/**
 * Setters return this so a scan result can be built in one chained expression.
 */
public class AppCacheInfo {
	
	public Drawable mIcon;
	public String mName;
	/**
	 * Cache size in bytes, taken from PackageStats.cacheSize.
	 */
	public long mSize;
	public String mPackageName;
	
	
	public AppCacheInfo setIcon( Drawable mIcon ) {
		this.mIcon = mIcon;
		return this;
	}

	public AppCacheInfo setName( String mTitle ) {
		this.mName = mTitle;
		return this;
	}
	
	public AppCacheInfo setSize( long mPhysicalSize ) {
		this.mSize = mPhysicalSize;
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
