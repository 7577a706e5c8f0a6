/*
 * Receives per-app scan progress with a percent, scan completion, and the amount cleared.
 */
package com.talvirio.guard.util.sysclear;

public interface CacheInfoObserver {

	public void onUpdate( AppCacheInfo data, int percent );
	public void onCompletion();
	public void onClear(int size);
	
}
