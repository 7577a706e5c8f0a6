/*
 * Collects text-and-colour pairs. On build, it finds each text in the template and wraps it in a
 * foreground colour span, then returns a spannable copy of the template.
 */
package com.talvirio.guard.util;

import java.util.ArrayList;
import java.util.List;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Colours parts of a text. The items are looked up in the order they were added, each after the
 * previous one, so "%d apps, %s" colours the count and then the size. build() throws when an
 * item's text is not found.
 */
public class ColorString {

	private String mText;
	private List<ColorStringItem> mItems = new ArrayList<ColorStringItem>();

	public ColorString(String text) {
		mText = text;
	}

	public void setColor(ColorStringItem item) {
		mItems.add(item);
	}

	public CharSequence build() {
		SpannableStringBuilder builder = new SpannableStringBuilder(mText);
		int start = 0;
		for (ColorStringItem item : mItems) {
			// Each search begins where the previous match ended, so repeated texts are matched in
			// turn. With items "3" and "3" in "3 of 3", the first colours index 0 and the second
			// colours index 5.
			int index = mText.indexOf(item.text, start);
			int end = index + item.text.length();
			builder.setSpan(new ForegroundColorSpan(item.color), index, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			start = end;
		}
		return builder;
	}

	public static class ColorStringItem {
		public String text;
		public int color;

		public ColorStringItem(String text, int color) {
			this.text = text;
			this.color = color;
		}
	}
}
