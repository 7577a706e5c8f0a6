/*
 * Singleton that passes a version code to at most one listener. setListener replaces any earlier
 * listener, and onChange(versioncode) forwards the code to it or drops the call when none is set.
 */
package com.talvirio.guard.util.appmgr.update;

import android.content.Context;

/**
 * 功能：软件更新观察者
 */
public class UpdateUndownbsever {

    private static UpdateUndownbsever mInstance = null ;
    private UndownListener mListeners;

    /**
     * The context argument is not stored, so the instance keeps no reference to it.
     */
    private  UpdateUndownbsever(Context context ) {
    }

    public static synchronized UpdateUndownbsever getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new UpdateUndownbsever(context);
        }

        return mInstance;

    }

    public void setListener(UndownListener listener) {
        mListeners = listener;
    }

    /**
     * Clears the single listener whatever object is passed in.
     */
    public void removeListener(UndownListener listener) {
        mListeners = null;
    }

    public void onChange(int versioncode) {

        if (mListeners != null) {

            mListeners.onUndownListener(versioncode);

        }

    }

    public interface UndownListener {
        void onUndownListener(int versioncode);
    }
}
