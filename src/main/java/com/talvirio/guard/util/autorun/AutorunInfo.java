/*
 * Holds one package's autorun data: whether it counts as enabled, plus the receiver class names
 * found for boot and for background broadcasts.
 */
package com.talvirio.guard.util.autorun;

import java.util.ArrayList;
import java.util.List;

public class AutorunInfo {
    public String mPackageName;
    public boolean mEnabled;
    public List<String> mBootList;
    public List<String> mBackgroundList;

    /**
     * Both lists start empty here so the getters return a usable list and callers can add to it in
     * place.
     */
    public AutorunInfo() {
        mBootList = new ArrayList<String>();
        mBackgroundList = new ArrayList<String>();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public List<String> getBootList() {
        return mBootList;
    }

    public List<String> getBackgroundList() {
        return mBackgroundList;
    }
}
