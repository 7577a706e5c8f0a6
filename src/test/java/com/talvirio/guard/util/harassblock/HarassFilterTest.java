/*
 * Checks SMSInterceptFilter's keyword match and HarassBlocker's decision on an incoming SMS,
 * against a database that HarassTest.fresh prepares before each test. Keywords come from the
 * bundled raw keyword file and from the keyword list in CursorManager. One test swaps the raw file
 * by wrapping the context so that getResources returns a Resources whose openRawResource gives
 * fixed text.
 */
package com.talvirio.guard.util.harassblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.ui.harassblock.HarassTest;

/** The spam rules: keywords with up to two characters between letters, the whitelist, an empty body. */
public class HarassFilterTest extends HostTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private CursorManager db;

	@Before
	public void setUp() {
		// A fresh database for each test keeps one test's lists and log out of the next.
		db = HarassTest.fresh(app);
	}

	@Test
	public void keywordLettersMayBeSpreadByTwoCharactersAtMost() {
		// Two dashes between letters still match; three, as in lot---tery, break the match.
		assertTrue(SMSInterceptFilter.isSMSSpam(app, "win the l--o--t--t--e--r--y now"));
		assertFalse(SMSInterceptFilter.isSMSSpam(app, "lot---tery"));
		// the bundled list is GBK
		assertTrue(SMSInterceptFilter.isSMSSpam(app, "代 开发票"));
		db.insertList("keyword", 2, null, "bargain");
		// A database keyword follows the same spacing rule; here one dot sits between each pair of
		// letters.
		assertTrue(SMSInterceptFilter.isSMSSpam(app, "a b.a.r.g.a.i.n"));
		db.insertList("keyword", 2, null, "(vip)");
		// A keyword with parentheses still matches text that contains it.
		assertTrue(SMSInterceptFilter.isSMSSpam(app, "join (vip) club"));
	}

	@Test
	public void blankEntriesInTheKeywordFileAreSkipped() {
		Context blanks = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				Resources r = app.getResources();
				// This Resources is built on the app's assets, metrics and configuration. It
				// differs only in openRawResource, which returns the same text for every id.
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						// The blank line and the empty entry between the two commas give empty
						// keywords; "see you" not being spam shows they do not match everything.
						return new ByteArrayInputStream("casino\n\nlottery,,jackpot\n".getBytes());
					}
				};
			}
		};
		// The database keyword still applies while the file is swapped, as "big bargain" shows.
		db.insertList("keyword", 2, null, "bargain");
		assertFalse(SMSInterceptFilter.isSMSSpam(blanks, "see you"));
		assertTrue(SMSInterceptFilter.isSMSSpam(blanks, "a jackpot"));
		assertTrue(SMSInterceptFilter.isSMSSpam(blanks, "big bargain"));
	}

	@Test
	public void anEmptyBodyIsNotSpam() {
		assertFalse(SMSInterceptFilter.isSMSSpam(app, ""));
		// With an empty body, onSms returns false even for a number that is on no list.
		assertFalse(HarassBlocker.onSms(app, "700", ""));
	}

	@Test
	public void whitelistPassesAndModesDecideTheKeywordRule() {
		db.insertList("blacklist", 0, null, "600");
		db.insertList("whitelist", 1, null, "600");
		// 600 is on both lists, and the whitelist wins.
		assertFalse(HarassBlocker.onSms(app, "600", "casino"));
		HarassBlocker.setMode(app, HarassBlocker.MODE_BLACKLIST);
		// In blacklist mode, "casino" from 700, which is on no list, passes; in standard mode the
		// keyword rule blocks it.
		assertFalse(HarassBlocker.onSms(app, "700", "casino"));
		HarassBlocker.setMode(app, HarassBlocker.MODE_STANDARD);
		assertTrue(HarassBlocker.onSms(app, "700", "casino"));
		// The first msglog entry records the rule that blocked the message: 2 for the keyword case
		// here.
		assertEquals(2, db.getList("msglog").get(0).getAsInteger("rule").intValue());
	}
}
