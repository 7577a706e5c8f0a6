package com.talvirio.guard.util.notificationmgr;

/**
 * 存放自定义的Intent
 */
public class IntentUtil {
    
    /* 通知设置开关改变 */
    public static final String SETTING_CHANGED = "com.talvirio.guard.SETTING_CHANGED";
    
}
