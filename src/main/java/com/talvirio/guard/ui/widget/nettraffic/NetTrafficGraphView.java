/*
 * Draws one bar per day of traffic, side by side at a fixed slot width, and reports a scroll
 * offset that brings today into view. setItems and notifyChanged both request a new layout and a
 * redraw. A new layout is needed because the measured width is the item count times the slot
 * width. onDraw scales every bar against the largest byte count. It finds today by matching each
 * item label against the current month and day, written in the same form as the labels.
 */
package com.talvirio.guard.ui.widget.nettraffic;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talvirio.guard.R;
import com.talvirio.guard.util.ByteUtil;
import com.talvirio.guard.util.CalendarUtil;

import java.util.ArrayList;

/**
 * 每日流量柱状图：每项一根柱子，高度按最大值缩放，下方日期，上方用量，今天另用一色。
 * Its width grows with the items, so it scrolls inside a HorizontalScrollView.
 */
public class NetTrafficGraphView extends View {
	/**
	 * Each day's slot width in dp. The bar fills the middle half of the slot, leaving a quarter
	 * blank on either side.
	 */
	private static final int ITEM_WIDTH_DP = 56;
	/**
	 * Preferred height in dp. It goes through resolveSize, so an exact height from the parent
	 * still wins.
	 */
	private static final int MIN_HEIGHT_DP = 160;

	private ArrayList<NetTrafficGraphItem> mItems = new ArrayList<NetTrafficGraphItem>();
	private final float mDensity;
	private final Paint mBarPaint = new Paint();
	private final Paint mTodayPaint = new Paint();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NetTrafficGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
		mBarPaint.setColor(getResources().getColor(R.color.nettraffic_bar));
		mTodayPaint.setColor(getResources().getColor(R.color.nettraffic_bar_today));
		mTextPaint.setColor(getResources().getColor(R.color.nettraffic_graph_text));
		// Text size uses scaledDensity so it follows the user's font size setting, while slot
		// widths use plain density.
		mTextPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** The list is kept, not copied: after changing it in place, call notifyChanged. */
	public void setItems(ArrayList<NetTrafficGraphItem> items) {
		mItems = items;
		notifyChanged();
	}

	public void notifyChanged() {
		requestLayout();
		invalidate();
	}

	/** Scroll position that shows today's bar at the right edge; 0 when today is not in the graph. */
	public int getInitScrollX() {
		int today = indexOfToday();
		View parent = (View) getParent();
		// Example: today at index 9, with 56 dp slots at density 2, gives 10 * 112 = 1120 px.
		// Minus a 720 px parent that leaves 400, which puts today's right edge at the parent's
		// right edge. A negative result means everything already fits.
		int x = (today + 1) * itemWidth() - (parent == null ? 0 : parent.getWidth());
		return today < 0 || x < 0 ? 0 : x;
	}

	private int indexOfToday() {
		// Must produce the same "MM.dd" form as the item labels, for example "03.07". A label
		// written another way never matches, and then no bar gets the today colour.
		String label = String.format("%02d.%02d", CalendarUtil.getMonth(), CalendarUtil.getDay());
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).mLabel.equals(label)) {
				return i;
			}
		}
		return -1;
	}

	private int itemWidth() {
		return (int) (ITEM_WIDTH_DP * mDensity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mItems.size() * itemWidth(), widthMeasureSpec),
				resolveSize((int) (MIN_HEIGHT_DP * mDensity), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Starting at 1 keeps the divisor non-zero when the list is empty or every item has 0
		// bytes. Those bars then have zero height.
		long max = 1;
		for (NetTrafficGraphItem item : mItems) {
			max = Math.max(max, item.mBytes);
		}
		int w = itemWidth();
		float text = mTextPaint.getTextSize();
		// Two text heights are kept above the tallest bar for its usage label. One and a half are
		// kept below the bars for the date label.
		float top = text * 2;
		float bottom = getHeight() - text * 1.5f;
		int today = indexOfToday();
		for (int i = 0; i < mItems.size(); i++) {
			NetTrafficGraphItem item = mItems.get(i);
			// Height is proportional to usage. With 300 px between top and bottom, a day at half
			// the maximum gets its top 150 px above bottom. The product is computed in float
			// because bottom - top is a float.
			float barTop = bottom - (bottom - top) * item.mBytes / max;
			canvas.drawRect(i * w + w / 4f, barTop, (i + 1) * w - w / 4f, bottom,
					i == today ? mTodayPaint : mBarPaint);
			float cx = i * w + w / 2f;
			canvas.drawText(item.mLabel, cx, getHeight() - text / 2, mTextPaint);
			// Days with no traffic get a date but no usage text.
			if (item.mBytes > 0) {
				canvas.drawText(ByteUtil.format(item.mBytes), cx, barTop - text / 2, mTextPaint);
			}
		}
	}

	/** One day of the graph: its label ("MM.dd") and the bytes used. */
	public static class NetTrafficGraphItem {
		final String mLabel;
		final long mBytes;

		public NetTrafficGraphItem(String label, long bytes) {
			mLabel = label;
			mBytes = bytes;
		}
	}
}
