/*
 * Holds a single process-wide clean-finish callback. setCleanFinishListener replaces any earlier
 * callback, removeListener clears it only if that same object is still set, and onChange calls it
 * on the caller's thread or does nothing when none is set.
 */
package com.talvirio.guard.model;

import android.content.Context;

public class CleanFinishListener {
    private static CleanFinishListener mInstance = null;
    private onCleanFinishListener mListeners;

    /**
     * The context is not stored.
     */
    private CleanFinishListener(Context mContext) {

    }

    public static synchronized CleanFinishListener getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CleanFinishListener(context);
        }
        return mInstance;
    }

    public void setCleanFinishListener(onCleanFinishListener lis) {
        mListeners = lis;
    }

    public void removeListener(onCleanFinishListener lis) {
        if (mListeners == lis) {
            mListeners = null;
        }
    }

    public void onChange() {
        if (mListeners != null) {
            mListeners.onCleanFinish();
        }
    }

    public interface onCleanFinishListener {
        void onCleanFinish();
    }
}
