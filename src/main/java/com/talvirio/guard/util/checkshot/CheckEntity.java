/*
 * Mutable holder for one check item's title, status texts, icon and type codes; the constructor
 * sets empty status strings, state 0 and no drawable.
 */
package com.talvirio.guard.util.checkshot;

import android.graphics.drawable.Drawable;

public class CheckEntity {
	public String title ;
	public String onCheckStr ;
	public String notCheckStr ;
	public int iconRes ;
	public Drawable iconDrawable ;
	public int state ;
	public int checktype ;
	public int postype ;
	public int id;
	public CheckEntity() {
		onCheckStr = "" ;
		notCheckStr = "" ;
		state = 0 ; //0是未操作过，其他是已操作过
		iconDrawable = null ;
	}

}
