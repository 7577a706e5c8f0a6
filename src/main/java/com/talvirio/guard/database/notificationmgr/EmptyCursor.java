/*
 * Built with zero column names, so it has neither columns nor rows and moveToNext returns false at
 * once.
 */
package com.talvirio.guard.database.notificationmgr;

import android.database.MatrixCursor;

/**
 * A cursor with no rows: VEEContentProvider's answer for a denied permission.
 */
public class EmptyCursor extends MatrixCursor {

	public EmptyCursor() {
		super(new String[0]);
	}
}
