package com.talvirio.guard.util.preventsteal;

/**
 * 锁屏层。输入密码页面只声明了这个类型的字段，没有用到任何成员。
 */
public class LockLayer {
}
