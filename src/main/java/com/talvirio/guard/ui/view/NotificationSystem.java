/*
 * Maintains one ongoing status-bar notification with two sections: harass-block unread call and
 * SMS counts, and a traffic progress bar with text. showNotification checks setting "1" and either
 * builds and refreshes the notification or cancels it. updateView refreshes sections by option and
 * reposts under the fixed id. Callbacks from CursorManager and NotificationModel become handler
 * messages whose what code is the option. manager doubles as the created flag: closeNoticaticon
 * nulls it and the next show rebuilds everything.
 */
package com.talvirio.guard.ui.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.talvirio.guard.R;
import com.talvirio.guard.model.NotificationModel;
import com.talvirio.guard.service.NetTrafficManager;
import com.talvirio.guard.ui.main.MainActivity;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.DataMethod;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;
import com.talvirio.guard.util.setting.SettingManager;

public class NotificationSystem implements
		Handler.Callback, NotificationModel.NotificationListener,
		CursorManager.OnHarassListener {
	
	/**
	 * Fixed id, so notify replaces the same notification and cancel removes it.
	 */
	public static int id=111111111;
	private Context context;
	/**
	 * Handler(Callback) binds to the looper of the constructing thread, so handleMessage and every
	 * refresh it triggers run there.
	 */
	Handler handler = new Handler(this);

	CursorManager cursorManager;
	NotificationManager manager;    
	NotificationModel modelSwitch ;
	
    private static NotificationSystem singleton;
    public NotificationSystem(Context mContext) {
    		this.context=mContext;
    		this.settingManager=SettingManager.getInstance(mContext);
    }
    
    RemoteViews contentView ;
    Notification notification ;
    
    public void showNotification(int option){
    		if(getNoti(context)){
    			// A new notification shows both sections, which also registers the listeners.
    			if(manager==null){
    				option=0;
    			}
    			// A no-op when the notification already exists, so repeated calls only refresh.
    			createNotification();
    			updateView(option);
    		}else{
    			closeNoticaticon();
    		}
    }
   
    public void createNotification() {
    		// Guarded by manager, so contentView, notification and its intent are built once per
    		// show/close cycle.
    		if(manager==null){
        		contentView= new RemoteViews(context.getPackageName(), R.layout.phone_nofification);
        		manager=(NotificationManager) context
    					.getSystemService(Context.NOTIFICATION_SERVICE);
    			notification = new Notification(R.drawable.icon_noti,
    					DataMethod.getString(context, R.string.sysnotification_welcome), System.currentTimeMillis()); 
    			addPendingIntent(MainActivity.class);
    			notification.contentView=contentView;
			// Assigned rather than OR-ed, making ongoing the only flag, so the user cannot swipe
			// the notification away.
			notification.flags = Notification.FLAG_ONGOING_EVENT; 
    		}
    }
	private void addPendingIntent(Class<?> activityClass) {
		Intent intent=new Intent(context,activityClass);
		intent.setAction(Intent.ACTION_MAIN);   
		intent.addCategory(Intent.CATEGORY_LAUNCHER);  
		PendingIntent contentIntent=PendingIntent.getActivity(context,	0, intent,0);
		notification.contentIntent=contentIntent;
	}
    /**
     * 1 拦截
     * 2 流量
     */
	public void updateView(int option) {
		// Does nothing before createNotification or after close, since manager is null then.
		// Options other than 0, 1 and 2 still repost with no section changed.
		if(contentView!=null&&manager!=null){
			switch(option){
			case 0:
				updateHarass(context);
				updateTraffic(context);
				break;
			case 1:
				updateHarass(context);
				break;
			case 2:
				updateTraffic(context);
				break;
			
			}	
		   // Needed because RemoteViews changes only reach the status bar through notify.
		   manager.notify(id, notification);  
		}
	 

	}

	private void updateTraffic(Context context) {
		if (getTraffic(context)) {		
			// Without a traffic manager instance, a zero bar and default text are shown, avoiding
			// the getters below, which dereference that instance.
			if (NetTrafficManager.getInstance()==null) {
				notification.contentView.setViewVisibility(R.id.traffic, View.VISIBLE);
				notification.contentView.setProgressBar(R.id.trafficbar, 100, 0, false);
				notification.contentView.setTextViewText(R.id.trafficcount,DataMethod.getString(context, R.string.notification_nettraffic_default));
			} else {
				StringBuilder builder = new StringBuilder();
                int month=getMonthUsedPercent();
				long today = getTodayUsed();
				long rest = getMonthRemained();
				// -1 means no monthly total is set, so only the not-set text is shown; month is
				// also 0 then.
				if (rest == -1) {
					builder.append(context.getString(R.string.traffic_noset));
				} else {
					builder.append(
					String.format(DataMethod.getString(context, R.string.sysnotification_traffic_today),
							ByteUtil.formatMbUp(today)));
					builder.append(String.format(DataMethod.getString(context,R.string.sysnotification_traffic_month),
							ByteUtil.formatMbUp(rest)));
				}
		          notification.contentView.setViewVisibility(R.id.traffic, View.VISIBLE);
				notification.contentView.setProgressBar(R.id.trafficbar, 100, month, false);
				notification.contentView.setTextViewText(R.id.trafficcount,builder.toString());

			}
		} else {
			  notification.contentView.setProgressBar(R.id.trafficbar, 100, 0, false);
			  notification.contentView.setTextViewText(R.id.trafficcount,DataMethod.getString(context, R.string.sysnotification_traffic_close));
		}

	}

	private void updateHarass(Context context) {
		if(getHarass(context)){
			notification.contentView.setViewVisibility(R.id.harass, View.VISIBLE);
			// Registration must precede the counts below, because addHarassDBListener is what
			// assigns cursorManager.
			addHarassDBListener();
			addHarassSwitchListener();
			// The count for argument 1 fills the call label and the count for argument 0 fills the
			// message label.
			int call=cursorManager.getReadCountSPre().getNoReadCount(1);
			int sms=cursorManager.getReadCountSPre().getNoReadCount(0);
			notification.contentView.setTextViewText(R.id.calltext,Integer.toString(call));
			notification.contentView.setTextViewText(R.id.messagetext,Integer.toString(sms));
		}else{
			notification.contentView.setViewVisibility(R.id.harass, View.GONE);
			// Turning the section off also drops the cursor listener, so database changes stop
			// triggering refreshes.
			removeListeners();
		}
	}
	/**
	 * Registers once; removeListeners clears cursorManager so the next call registers again.
	 */
	private void addHarassDBListener() {
		if(cursorManager==null){
			cursorManager=CursorManager.getInstance(context);
			CursorManager.registerHarassListener(this);
		}
	
	}
	  @Override
	public void onHarassChangeListener() {
			// Posting moves the refresh onto the handler's thread; what 1 refreshes only the
			// harass section.
			Message msg=new Message();
			msg.what=1;
			msg.setTarget(handler);
			handler.sendMessage(msg);
		}
	private void addHarassSwitchListener() {
		if(modelSwitch==null){
			modelSwitch=NotificationModel.getInstance(context);
			// Set once and never cleared, so this object stays subscribed to switch changes even
			// after close.
			modelSwitch.setListener(this);
		}	
	}
	private void removeListeners() {
		if(cursorManager!=null){
			CursorManager.unregisterHarassListener(this);
			cursorManager=null;
		}
	}
	public void closeNoticaticon() {
		removeListeners();
		if(manager!=null){
			manager.cancel(id);
			// Nulling manager makes the next showNotification rebuild the notification and force
			// option 0.
			manager=null;
		}
	
	}
	 /**
	  * The context passed on the first call is the one kept; later contexts are ignored.
	  */
	 public static NotificationSystem getInstacnce(Context context) {
		   if(singleton==null){
		        singleton= new NotificationSystem(context);
	        }
	        return singleton;
	    }
	 private boolean getNoti(Context context) {
			return settingManager.getSettingFromName("1");
	}
	private boolean getTraffic(Context context) {
		   return true;	
	}
	private boolean getHarass(Context context) {
		return SettingManager.getInstance(context).getSettingFromName("3");		
	}
	private long getMonthRemained() {
		long remaind = 0;
		long total = NetTrafficUtil.getMonthTotal(context);
		// Month usage is the measured amount plus the manual adjustment.
		long used =NetTrafficManager.getInstance().getMonthUsed()+NetTrafficUtil.getMonthUsedAdjust(context);
		if(total==0)//未设定
			remaind=-1;
		else if (total >= used) {
			remaind = total - used;//剩余
		}
		return remaind;
	}
	private int getMonthUsedPercent() {
		long total = NetTrafficUtil.getMonthTotal(context);
		long used =NetTrafficManager.getInstance().getMonthUsed()+NetTrafficUtil.getMonthUsedAdjust(context);
		int percent=0;
		if(total==0){//未设定
			percent=0;
		}
		else if (total >= used) {
			// Dividing as double keeps the fraction: used 300 of total 1000 gives 30 rather than
			// 0.
			percent = (int) ((double) used / total * 100.0);
		}else{       
			// Clamped at 100 once usage exceeds the total.
			percent=100;
		}
		return percent;
	}
	private long getTodayUsed(){
		return NetTrafficManager.getInstance().getTodayUsed();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if(msg!=null){
			switch(msg.what){
				case 0:
					showNotification(0);
					break;
				case 1:
					showNotification(1);
					break;
				case 2:
					showNotification(2);
					break;
				
				
			}	
		}

		// Returning false lets Handler also run its own handleMessage, which is empty by default.
		return false;
	}
	SettingManager settingManager;


	/**
	 * Same refresh as onHarassChangeListener; not an override, so it runs only when called
	 * directly.
	 */
	public void onDBChangeListener() {
		Message msg=new Message();
		msg.what=1;
		msg.setTarget(handler);
		handler.sendMessage(msg);
	}

	@Override
	public void onNotificationListener(int result) {
		Message msg=new Message();
		// The listener's result becomes the option: 0, 1 and 2 pick sections, and any other value
		// only reposts.
		msg.what=result;
		msg.setTarget(handler);
		handler.sendMessage(msg);
	}


}
