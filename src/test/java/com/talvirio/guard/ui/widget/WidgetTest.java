package com.talvirio.guard.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;

/**
 * Builds the custom widgets from attribute sets made in code, as inflation from XML would, and
 * checks what they report. clickOptions makes a HeaderView with the given left and right styles,
 * taps the left button and then the right, and returns the option codes the listener received in
 * that order. The other tests cover EditTextRegEx's pattern check and CheckBoxView's listener and
 * style checks.
 */
public class WidgetTest extends HostTest {

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own host activity.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private List<Integer> clickOptions(String left, String right) {
		// The styles are passed as strings because they arrive as XML attribute values.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.headerText, "Title")
				.addAttribute(R.attr.headerLeft, left)
				.addAttribute(R.attr.headerRight, right).build();
		HeaderView header = new HeaderView(activity, attrs);
		final List<Integer> options = new ArrayList<Integer>();
		header.setOnHeaderClickListener(new HeaderView.OnHeaderClickListener() {
			public void OnHeaderClick(View view, int option) {
				options.add(option);
			}
		});
		// The right button is shown by hand, so even style 0, which declares no right button,
		// produces a tap to record.
		header.setRightShown(true);
		// The left tap comes first, so index 0 of the result is the left option and index 1 the
		// right.
		header.findViewById(R.id.slidingbutton).performClick();
		header.findViewById(R.id.header_rbtn_img).performClick();
		return options;
	}

	@Test
	public void headerStylesFromXmlGiveTheirOptionCodes() {
		assertEquals(List.of(HeaderView.HEADER_BACK, HeaderView.HEADER_SETTING), clickOptions("1", "1"));
		assertEquals(List.of(HeaderView.HEADER_HOME, HeaderView.HEADER_ADD), clickOptions("2", "2"));
		// Only the right code is checked: style 3 on the right gives HEADER_TEXT.
		assertEquals(HeaderView.HEADER_TEXT, (int) clickOptions("1", "3").get(1));
		// declared without a right button, then shown: a tap sends "none"
		assertEquals(List.of(HeaderView.HEADER_BACK, HeaderView.HEADER_NONE), clickOptions("1", "0"));
	}

	@Test
	public void editTextRegExRemovesTheCharacterThatBreaksThePattern() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.regEx, "[0-9]*").build();
		EditTextRegEx edit = new EditTextRegEx(activity, attrs);
		// Text is appended a piece at a time. "12" matches [0-9]*; "12a" does not, so the a is
		// removed and "12" remains.
		edit.append("12");
		edit.append("a");
		assertEquals("12", edit.getText().toString());
		// Built without attributes, the view has no pattern, so any text stays.
		EditTextRegEx free = new EditTextRegEx(activity);
		free.append("a1");
		assertEquals("a1", free.getText().toString());
	}

	@Test
	public void checkBoxNotifiesOnSetCheckedOnlyAndRejectsUnknownStyles() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.checkStyle, "2").build();
		CheckBoxView box = new CheckBoxView(activity, attrs);
		final List<Boolean> seen = new ArrayList<Boolean>();
		box.setOnCheckedChangeListener(new CheckBoxView.OnCheckedChangeListener() {
			public void onCheckedChanged(View view, boolean isChecked) {
				seen.add(isChecked);
			}
		});
		// setDefaultChecked sets the state without notifying; only setChecked reaches the
		// listener, so seen holds the single false.
		box.setDefaultChecked(true);
		box.setChecked(false);
		assertEquals(List.of(false), seen);
		assertFalse(box.isChecked());
		try {
			// Style 9 is expected to throw IllegalArgumentException; if it does not, the next line
			// fails the test.
			box.setStyle(9);
			assertTrue("unknown style accepted", false);
		} catch (IllegalArgumentException expected) {
		}
	}
}
