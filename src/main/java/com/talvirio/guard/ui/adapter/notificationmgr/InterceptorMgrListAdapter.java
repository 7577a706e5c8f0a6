/*
 * Shows intercepted notifications as list rows with the app icon, app label, time and the
 * notification's title and text, and lets the user delete them. A row's delete button removes its
 * record through a content provider, drops it from the shared in-memory list and calls each
 * registered data-changed listener. deleteAllNotifications does the same for a whole package
 * through the database helper. Rows are rebuilt from the stored RemoteViews and the package
 * manager on every bind. The adapter never calls notifyDataSetChanged itself, so any refresh
 * depends on the listeners.
 */
package com.talvirio.guard.ui.adapter.notificationmgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.talvirio.guard.R;
import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB;
import com.talvirio.guard.database.notificationmgr.NotificationInterceptorDB.NotificationInfo;
import com.talvirio.guard.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InterceptorMgrListAdapter extends BaseAdapter {
	private final String TAG = "InterceptorMgrListAdapter";

	/**
	 * Provider address used by the per-row delete, where rows are matched by their _id.
	 */
	public static final Uri CONTENT_URI_INTERCEPTOR = Uri.parse("content://com.talvirio.guard.sbarinterp/interceptor");

	public final class ViewHolder {
		public ImageView mIcon;
		public TextView mApp;
		public TextView mTime;
		public TextView mContent;
		public Button mDelete;
	}

	private LayoutInflater mInflater = null;
	private ArrayList<NotificationInfo> mData = null;
	/**
	 * Database helper, used only by deleteAllNotifications.
	 */
	private NotificationInterceptorDB db = null;
	private Context context = null;

	public InterceptorMgrListAdapter(Context context, ArrayList<NotificationInfo> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
		db = NotificationInterceptorDB.getInstance(context);
		this.context = context;
	}

	public int getCount() {
		int ret = 0;
		if (mData != null) {
			Log.e(TAG, "getCount " + mData.size());
			ret = mData.size();
		} else
			Log.e(TAG, "getCount 0");

		return ret;
	}

	public Object getItem(int position) {
		Object ret = null;
		if (mData != null) {
			Log.e(TAG, "getItem " + position);
			ret = mData.get(position);
		} else
			Log.e(TAG, "getItem null");

		return ret;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView position " + position);
		ViewHolder holder;
		// The touch listener is attached once per inflated row, so it reads the row position from
		// the button's tag instead of capturing position.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.interceptor_mgr_item, null);

			holder.mIcon = (ImageView) convertView.findViewById(R.id.Icon);
			holder.mApp = (TextView) convertView.findViewById(R.id.App);
			holder.mTime = (TextView) convertView.findViewById(R.id.Time);
			holder.mContent = (TextView) convertView.findViewById(R.id.Content);
			holder.mDelete = (Button) convertView.findViewById(R.id.Delete);

			holder.mDelete.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction(); 
					
					// Down and up swap the pressed and normal backgrounds; returning true consumes
					// every event, so no click listener on the button would fire.
					if (action == MotionEvent.ACTION_DOWN) {
						v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_green_silver_pressed));
						
					} else if (action == MotionEvent.ACTION_UP) {
						v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_green_silver));
						
						// the row position is kept on the button, since rows are recycled
						int p = (Integer) v.getTag();
						Log.e(TAG, "id " + mData.get(p).id + ", position " + p);
						context.getContentResolver().delete(CONTENT_URI_INTERCEPTOR, "_id == '" + mData.get(p).id  + "'", null);
						
						// remove(int) drops the entry at that index, so later entries move up one
						// place until their rows are bound again and their tags rewritten.
						mData.remove(p);
						for(OnDataChangedListener lis : mListeners) {
							lis.onDataChangedAction();
							Log.e(TAG, "  onDataChangedAction ");
						}
					}
					
					return true;
				}
			});
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, for new and recycled rows alike, so the delete handler sees this
		// row's current position.
		holder.mDelete.setTag(position);
		
		setNotificationDetails(mData.get(position), parent, holder);

		return convertView;
	}

	/**
	 * Title and text come from inflating the stored RemoteViews against the list; if apply throws
	 * or returns null, the content line is not touched and keeps what the row showed before.
	 */
	private void setNotificationDetails(NotificationInfo msg, ViewGroup parent, ViewHolder holder) {
		RemoteViews remoteViews = msg.contentView;
		Log.e(TAG, "remoteViews " + remoteViews);
		
		if (remoteViews != null) {
			View content = null;
			
			try {
				content = remoteViews.apply(context, parent);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			
			if (content != null) {
				TextView textView = (TextView) content.findViewById(com.android.internal.R.id.text);
				TextView titleView = (TextView) content.findViewById(android.R.id.title);
				String title = titleView.getText().toString();
				String text;
				
				// On releases starting with "4." the text comes from the stored msg.text, while
				// other releases read it from the inflated view's text field; for example, "4.4"
				// uses msg.text and "2.3" reads the view.
				if (Build.VERSION.RELEASE.startsWith("4.")) {
					text = msg.text;
				
				} else
					text = textView.getText().toString();
				
				holder.mContent.setText(title + ":" + text);
			}
		}

		// If the package lookup throws, the icon, label and time are all left as the row showed
		// them before, because the time is set after the lookup.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo info = pm.getApplicationInfo(msg.packageName, 0);
			holder.mIcon.setImageDrawable(info.loadIcon(pm));
			holder.mApp.setText(info.loadLabel(pm));
			holder.mTime.setText(convertDate(msg.time));
			
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every stored entry for the package through the database helper and returns its
	 * result, then clears the whole in-memory list, not only that package's rows, and calls the
	 * listeners.
	 */
	public int deleteAllNotifications(String package_name) {
		int ret = db.deleteAllAdvertisingsByName(package_name);
		mData.clear();
		for(OnDataChangedListener lis : mListeners) {
			lis.onDataChangedAction();
		}

		return ret;
	}

	/**
	 * A new formatter is made on each call, using the default locale and time zone; the pattern
	 * gives month/day and 24-hour time with no year.
	 */
	private String convertDate(long mills) {
		final String format = "MM/dd HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date dt = new Date(mills);

		return sdf.format(dt);
	}
	
	/**
	 * Listener for data changed action
	 */
	private List<OnDataChangedListener> mListeners = new ArrayList<OnDataChangedListener>();

	public interface OnDataChangedListener {
		/**
		 * Called when notifications have been deleted from the list
		 */
		public boolean onDataChangedAction();
	};

	/**
	 * Listeners are called in the order they were added, and a listener added twice is called
	 * twice.
	 */
	public void registerDataChangedListener(OnDataChangedListener lis) {
		Log.e(TAG, "registerDataChangedListener");
		mListeners.add(lis);
	}

	public void unregisterDataChangedListener(Context context) {
		Log.e(TAG, "unregisterDataChangedListener");
		mListeners.remove(context);
	}
}
