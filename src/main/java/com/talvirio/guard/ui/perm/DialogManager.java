/*
 * Blocks the calling thread on a one-element flag while a PermDialog runs on the main looper. The
 * dialog's dismiss listener sets the flag and wakes the caller, which then returns the Result the
 * dialog filled in.
 */
package com.talvirio.guard.ui.perm;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Shows the permission prompt on the main thread and holds the asking (binder) thread until the
 * user answers. One prompt at a time.
 */
public class DialogManager {

	/**
	 * Built once from the application context, so no activity passed by the first caller is held.
	 */
	private static DialogManager instance;
	private Context context;
	private Handler handler = new Handler(Looper.getMainLooper());

	private DialogManager(Context context) {
		this.context = context;
	}

	public static synchronized DialogManager getInstance(Context context) {
		if (instance == null) {
			instance = new DialogManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Must not be called on the main thread: the dialog is shown by a runnable on the main looper,
	 * which cannot run while that thread waits here. If the wait is interrupted, the loop ends and
	 * the Result is returned as it stands, with both fields false if the user has not answered.
	 */
	public synchronized PermDialog.Result showDialogForResult(final String pkg, final int type) {
		final PermDialog.Result result = new PermDialog.Result();
		// A one-element array so the anonymous listener can set it; the same object is the monitor
		// for wait and notifyAll.
		final boolean[] answered = new boolean[1];
		handler.post(new Runnable() {
			public void run() {
				PermDialog dialog = new PermDialog(context, pkg, type, result);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						synchronized (answered) {
							answered[0] = true;
							answered.notifyAll();
						}
					}
				});
				dialog.show();
			}
		});
		synchronized (answered) {
			while (!answered[0]) {
				try {
					answered.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return result;
	}
}
