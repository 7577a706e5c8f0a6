package com.talvirio.guard.util.preventsteal;

/**
 * 服务是否在运行。防盗主界面只声明了这个类型的字段，没有用到任何成员。
 */
public class IsServiceRunning {
}
