/*
 * Reads and clears network traffic counters that a content provider stores as daily rows of
 * received and sent bytes. init builds the single instance from a context, and getInstance returns
 * null until init has run. Daily use reads today's row, monthly use adds up the rows between the
 * month bounds from NetTrafficUtil, and the remaining amount subtracts monthly use plus a stored
 * adjustment from the monthly total.
 */
package com.talvirio.guard.service;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talvirio.guard.util.CalendarUtil;
import com.talvirio.guard.util.nettraffic.NetTrafficUtil;

public class NetTrafficManager {
    private static final Uri NET_TRAFFIC = Uri
            .parse("content://com.talvirio.guard/nettraffic");
    private static final Uri NET_TRAFFIC_APP = Uri
            .parse("content://com.talvirio.guard/nettrafficapp");
    private static final String DATE = "date";
    private static final String RX = "rx";
    private static final String TX = "tx";

    private static NetTrafficManager sInstance;
    private Context mContext;
    /**
     * Selections with placeholders, filled by the date arguments of each query.
     */
    private String SQL_DATE = DATE + " = ?";
    private String SQL_MONTH = DATE + " between ? and ?";
    
    private NetTrafficManager(Context context) {
        mContext = context;
        sInstance = this;
    }
    
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new NetTrafficManager(context);
        }
    }
    
    public static NetTrafficManager getInstance() {
        return sInstance;
    }
    
    public long getTodayUsed() {
        long tx = 0, rx = 0;
        String[] args = new String[] {
            CalendarUtil.getDate(null)
        };
        Cursor cursor = mContext.getContentResolver().query(NET_TRAFFIC, null,
                SQL_DATE, args, null);
        // Each row overwrites tx and rx, so with several rows for today only the last counts, and
        // with none the result is 0.
        while (cursor.moveToNext()) {
            tx = cursor.getLong(cursor.getColumnIndex(TX));
            rx = cursor.getLong(cursor.getColumnIndex(RX));
        }
        cursor.close();
        return tx + rx;
    }
    
    public long getMonthRemain() {
        // For example a total of 1000, use of 300 and an adjustment of 50 give 650; the result
        // goes negative once use passes the total.
        long remain = getMonthTotal() - (getMonthUsed() + NetTrafficUtil.getMonthUsedAdjust(mContext));
        return remain;
    }
    
    public long getMonthTotal() {
        return NetTrafficUtil.getMonthTotal(mContext);
    }
    
    public long getMonthUsed() {
        long tx = 0, rx = 0;
        String[] projection = new String[] {
                RX, TX
        };
        String[] selectionArgs = new String[] {
                NetTrafficUtil.getMonthStart(mContext),
                NetTrafficUtil.getMonthEnd(mContext)
        };
        Cursor cursor = mContext.getContentResolver().query(NET_TRAFFIC,
                projection, SQL_MONTH, selectionArgs, null);
        // Unlike the daily query, every row in the month range is summed.
        while (cursor.moveToNext()) {
            rx += cursor.getLong(cursor.getColumnIndex(RX));
            tx += cursor.getLong(cursor.getColumnIndex(TX));
        }
        cursor.close();
        
        return tx + rx;
    }
    
    public void clearData() {
        // Rows are deleted one id at a time in both tables, then the adjustment is reset, so
        // getMonthRemain afterwards equals the monthly total.
        Cursor c1 = mContext.getContentResolver().query(NET_TRAFFIC, null, null, null, null);
        while (c1.moveToNext()) {
            int id = c1.getInt(c1.getColumnIndex("id"));
            mContext.getContentResolver().delete(NET_TRAFFIC, "id = '" + id + "'", null);
        }
        c1.close();
        
        Cursor c2 = mContext.getContentResolver().query(NET_TRAFFIC_APP, null, null, null, null);
        while (c2.moveToNext()) {
            int id = c2.getInt(c2.getColumnIndex("id"));
            mContext.getContentResolver().delete(NET_TRAFFIC_APP, "id = '" + id + "'", null);
        }
        c2.close();
        
        NetTrafficUtil.setMonthUsedAdjust(mContext, 0);
    }
}
