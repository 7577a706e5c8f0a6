/*
 * Singleton that forwards a position to at most one CheckshotListener. setListener replaces any
 * earlier listener, removeListener clears it whatever is passed, and onChange does nothing when no
 * listener is set.
 */
package com.talvirio.guard.util.checkshot;

import android.content.Context;

public class CheckshotObserver {

    private static CheckshotObserver mInstance = null;
    private CheckshotListener mListeners;

    /**
     * The context argument is not kept.
     */
    private  CheckshotObserver(Context context ) {
    }

    public static synchronized CheckshotObserver getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new CheckshotObserver(context);
        }

        return mInstance;

    }

    public void setListener(CheckshotListener listener) {
        mListeners = listener;
    }

    public void removeListener(CheckshotListener listener) {
        mListeners = null;
    }

    public void onChange(int postion) {

        if (mListeners != null) {

            mListeners.onCheckshotListener(postion);

        }

    }

    public interface CheckshotListener {
        void onCheckshotListener(int postion);
    }
}
