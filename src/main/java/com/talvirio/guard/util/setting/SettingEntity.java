/*
 * One setting's key and whether it is switched on.
 */
package com.talvirio.guard.util.setting;

public class SettingEntity {
	public String name;//键值
	public boolean isOpen;//是否打开
}
