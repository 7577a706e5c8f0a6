/*
 * Holds a single process-wide notification callback. setListener replaces any earlier callback,
 * removeListener clears it only if that same object is still set, and onChange passes its flag
 * unchanged to that callback on the caller's thread or does nothing when none is set.
 */
package com.talvirio.guard.model;

import android.content.Context;

public class NotificationModel {
    private static NotificationModel mInstance = null;
    private NotificationListener mListener;

    /**
     * The context is not stored.
     */
    private NotificationModel(Context mContext) {
    }

    public static synchronized NotificationModel getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationModel(context);
        }
        return mInstance;
    }

    public void setListener(NotificationListener lis) {
        mListener = lis;
    }

    public void removeListener(NotificationListener lis) {
        if (mListener == lis) {
            mListener = null;
        }
    }

    public void onChange(int flag) {
        if (mListener != null) {
            mListener.onNotificationListener(flag);
        }
    }

    public interface NotificationListener {
        void onNotificationListener(int flag);
    }
}
