/*
 * One running process, with package name, pid and a private dirty memory figure, used to pick
 * processes to kill.
 */
package com.talvirio.guard.util.sysclear;

public class MemInfo {

    public long dalvikPrivateDirty;
    public String packageName;
    public int pid;
    
    public long getPrivateDirty() {
        return dalvikPrivateDirty;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public int getPid() {
        return pid;
    }
    
    

}
