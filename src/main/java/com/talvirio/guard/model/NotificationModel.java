package com.talvirio.guard.model;

import android.content.Context;

public class NotificationModel {
    private static NotificationModel mInstance = null;
    private NotificationListener mListeners;

    private NotificationModel(Context mContext) {
    }

    public static synchronized NotificationModel getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new NotificationModel(context);
        }
        return mInstance;
    }

    public void setListener(NotificationListener lis) {
        mListeners = lis;
    }

    public void removeListener(NotificationListener lis) {
        if (mListeners == lis) {
            mListeners = null;
        }
    }

    public void onChange(int flag) {
        if (mListeners != null) {
            mListeners.onNotificationListener(flag);
        }
    }

    public interface NotificationListener {
        void onNotificationListener(int flag);
    }
}
