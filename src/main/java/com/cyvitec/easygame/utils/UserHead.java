/*
 * Maps a head id to a drawable; any id outside 0..1, for example 5 or -1, falls back to the first
 * head.
 */
package com.cyvitec.easygame.utils;

import com.talvirio.guard.R;

/** 用户头像：编号到图片。 */
public class UserHead {
	private static final int[] HEADS = { R.drawable.easygame_head0, R.drawable.easygame_head1 };

	public int getUserHeadsById(int id) {
		return HEADS[id >= 0 && id < HEADS.length ? id : 0];
	}
}
