/*
 * Exercises call and SMS blocking end to end. setUp gives each test a new database through
 * fresh(), registers the app's content provider, creates GuardService so its receiver takes the
 * broadcasts, and counts harassment notices in told. sms() and call() build the broadcasts the
 * phone would send and idle the main looper, so every receiver has run before the asserts. Lists
 * are filled either straight into CursorManager or through the screens' popups and dialogs, and
 * EndedCalls counts how many calls the blocker hangs up.
 */
package com.talvirio.guard.ui.harassblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.provider.GuardProvider;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.harassblock.CursorManager;
import com.talvirio.guard.util.harassblock.HarassBlocker;
import com.talvirio.guard.util.setting.SettingManager;

/** The harassment pages as a user reaches them, with SMS and calls given through GuardService's receiver. */
@Config(shadows = HarassTest.EndedCalls.class)
public class HarassTest extends HostTest {

	/** The phone's call API, counting the calls the app ends. */
	@Implements(TelecomManager.class)
	public static class EndedCalls extends ShadowTelecomManager {
		/**
		 * Static because Robolectric makes the shadow instance; tests set it to 0 before counting.
		 */
		static int ended;

		@Implementation
		@Override
		public boolean endCall() {
			// Always true after the increment, so the app sees every end request succeed while the
			// count grows by one.
			return ++ended > 0;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private CursorManager db;
	/**
	 * Bumped by the listener registered in setUp each time CursorManager reports a blocked SMS or
	 * call.
	 */
	private int told;

	@Before
	public void setUp() throws Exception {
		RootDevice.reset();
		// Must come before the listener is registered, since fresh() clears the listener list.
		db = fresh(app);
		// the private contacts GuardService asks first
		Robolectric.setupContentProvider(GuardProvider.class, "com.talvirio.guard");
		// Only created, not started; the tests rely on creation alone for its receiver to get the
		// SMS and phone-state broadcasts.
		Robolectric.buildService(GuardService.class).create();
		CursorManager.registerHarassListener(() -> told++);
	}

	@Test
	public void blacklistedSmsAndCallAreLoggedCountedAndAnnounced() {
		// The blacklist holds the bare number, and the test expects the SMS from the same number
		// with a +86 prefix to match it as well.
		db.insertList("blacklist", 0, null, "13800138000");
		told = 0;
		EndedCalls.ended = 0;
		sms("+8613800138000", "see you");
		sms("10086", "your bill");
		call("13800138000");
		call("10086");
		// Only the blacklisted caller is hung up; 10086 rings through.
		assertEquals(1, EndedCalls.ended);
		List<ContentValues> logged = db.getList("msglog");
		assertEquals(1, logged.size());
		assertEquals("see you", logged.get(0).getAsString("body"));
		assertEquals(1, db.getList("calllog").size());
		// Unread count 0 is for SMS and 1 for calls, as the later asserts on the log tabs also
		// use.
		assertEquals(1, db.getReadCountSPre().getNoReadCount(0));
		assertEquals(1, db.getReadCountSPre().getNoReadCount(1));
		// Two notices: one for the blocked SMS and one for the blocked call.
		assertEquals(2, told);
	}

	@Test
	public void mainPageCountsSwitchAndLinks() {
		db.insertSms("1", "a", 0);
		HarassMainActivity page = Robolectric.setupActivity(HarassMainActivity.class);
		// The page reads the counts when it is set up; the blacklist line below is expected to
		// follow the database without a new setup.
		assertEquals("1 blocked, 1 unread", text(page, R.id.harass_sms_des));
		db.insertList("blacklist", 0, null, "555");
		assertEquals("Numbers in the blacklist: 1", text(page, R.id.harass_black_des));

		// Turns blocking off, so the SMS from the now blacklisted 555 goes through and the log
		// stays at the one row inserted earlier.
		page.findViewById(R.id.harass_switch_row).performClick();
		sms("555", "off now");
		assertEquals(1, db.getCount("msglog"));

		page.findViewById(R.id.harass_mode_row).performClick();
		// Item 2 of the mode popup selects the whitelist-only mode.
		popupItem(2);
		assertEquals("Whitelist only", text(page, R.id.harass_mode_text));

		page.findViewById(R.id.harass_black_row).performClick();
		assertEquals(BlackList.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOpensOnTheTypeTabRestoresAndMarksRead() {
		db.insertSms("555", "win money", 2);
		db.insertCall("556", 0);
		// Extra type 1 opens the log on the call tab, which leaves the SMS unread count untouched.
		HarassInfoActivity log = Robolectric.buildActivity(HarassInfoActivity.class,
				new Intent(app, HarassInfoActivity.class).putExtra("type", 1)).setup().get();
		assertEquals(1, log.getTabHost().getCurrentTab());
		assertEquals(1, db.getReadCountSPre().getNoReadCount(0));
		log.getTabHost().setCurrentTab(0);
		// Viewing the call tab has cleared the call unread count by the time the user switches
		// away.
		assertEquals(0, db.getReadCountSPre().getNoReadCount(1));

		// The tabs are child activities, reached by the tag they were added under.
		SmsActivity tab = (SmsActivity) log.getLocalActivityManager().getActivity("sms");
		tab.allSelectButton.performClick();
		// Restore asks for confirmation; once positive() confirms, the rows leave the app's log
		// and the body is written back through the content resolver.
		tab.resumeButton.performClick();
		positive();
		assertEquals(0, tab.listView.getAdapter().getCount());
		// Index 0 is the first insert made through the resolver in this test, which is the
		// restored SMS.
		ContentValues back = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("win money", back.getAsString("body"));
		assertEquals(0, db.getCount("msglog"));
	}

	@Test
	public void restoredCallGoesBackToThePhonesCallLog() throws Exception {
		// the phone's call log takes inserts only from an app that asks to write it
		assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.WRITE_CALL_LOG));
		// The log opens on tab 1, where the CallActivity holding this call lives.
		db.insertCall("556", 0);
		HarassInfoActivity log = Robolectric.buildActivity(HarassInfoActivity.class,
				new Intent(app, HarassInfoActivity.class).putExtra("type", 1)).setup().get();
		CallActivity tab = (CallActivity) log.getLocalActivityManager().getActivity("call");
		tab.allSelectButton.performClick();
		tab.resumeButton.performClick();
		positive();
		ContentValues back = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("556", back.getAsString(CallLog.Calls.NUMBER));
		assertEquals(0, db.getCount("calllog"));
	}

	@Test
	public void partsOfOneSmsAreJudgedTogether() {
		db.insertList("keyword", 0, null, "bargain");
		// Two parts in one broadcast: the keyword spans the split, and the log keeps the joined
		// body with nothing added between the parts.
		sms("700", "big bar", "gain today");
		assertEquals(1, db.getCount("msglog"));
		assertEquals("big bargain today", db.getList("msglog").get(0).getAsString("body"));
		assertEquals(1, db.getReadCountSPre().getNoReadCount(0));
	}

	@Test
	public void blacklistAddsByHandAndFromThePickerButNotOnCancel() {
		BlackList list = Robolectric.setupActivity(BlackList.class);
		list.findViewById(R.id.addlayout).performClick();
		// Item 0 opens the dialog for typing a number by hand.
		popupItem(0);
		Dialog diy = ShadowDialog.getLatestDialog();
		((EditText) diy.findViewById(R.id.harass_diy_number)).setText("13800138000");
		positive();

		// Item 2 below reads candidates from the phone's call log, so this fake cursor makes one
		// call available to pick.
		shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new OneRow("02112345678", "Shop"));
		list.findViewById(R.id.addlayout).performClick();
		popupItem(2);
		Intent pick = shadowOf(list).getNextStartedActivity();
		Activity picker = Robolectric.buildActivity(HarassPickActivity.class, pick).setup().get();
		shadowOf((ListView) picker.findViewById(android.R.id.list)).performItemClick(0);
		// The picker's real result is delivered first, then a cancelled one with no data, which
		// must add nothing: the count stays at 2.
		shadowOf(list).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(list).receiveResult(pick, Activity.RESULT_CANCELED, null);

		assertEquals(2, list.listView.getAdapter().getCount());
		// The first row read back is the picked call, carrying its name.
		assertEquals("Shop", db.getList("blacklist").get(0).getAsString("name"));
		assertEquals("Numbers in the blacklist: 2", text(list, R.id.harass_count));
	}

	@Test
	public void keywordAndWhitelistScreensRuleTheFilter() {
		KeyWordList keywords = Robolectric.setupActivity(KeyWordList.class);
		keywords.findViewById(R.id.addlayout).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.harass_diy_number)).setText("bargain");
		positive();
		WhiteList white = Robolectric.setupActivity(WhiteList.class);
		white.findViewById(R.id.addlayout).performClick();
		popupItem(0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.harass_diy_number)).setText("600");
		positive();

		// The test expects the keyword to match even with dashes between its letters, and the
		// whitelisted 600 to pass despite containing the keyword.
		sms("700", "big b-a-r-g-a-i-n today");
		sms("600", "big bargain today");
		assertEquals(1, db.getCount("msglog"));
		assertEquals("700", db.getList("msglog").get(0).getAsString("phone_number"));
		// In whitelist mode any caller who is not listed is blocked, so 601 is logged and 600 is
		// not.
		HarassBlocker.setMode(app, HarassBlocker.MODE_WHITELIST);
		call("601");
		call("600");
		assertEquals("601", db.getList("calllog").get(0).getAsString("phone_number"));
		assertEquals(1, db.getCount("calllog"));
	}

	@Test
	public void providerKeepsHarassRows() {
		String[] tables = { "harassblack", "harasswhite", "harasskeyword", "harasssms", "harasscall" };
		for (String table : tables) {
			ContentValues row = new ContentValues();
			// The keyword table keeps its word under name; the other tables keep it under number.
			row.put(table.equals("harasskeyword") ? "name" : "number", "555");
			Uri uri = Uri.parse("content://com.talvirio.guard/" + table);
			app.getContentResolver().insert(uri, row);
			Cursor c = app.getContentResolver().query(uri, null, null, null, null);
			assertEquals(table, 1, c.getCount());
			c.close();
		}
	}

	/** The app's singletons outlive a test's application: a new database and settings for each test. */
	public static CursorManager fresh(Context app) {
		// Statics keep the last test's database open, so it is closed before the field is cleared
		// and a new one can be opened.
		CursorManager old = ReflectionHelpers.getStaticField(CursorManager.class, "sInstance");
		if (old != null) {
			old.close();
		}
		ReflectionHelpers.setStaticField(CursorManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
		((List<?>) ReflectionHelpers.getStaticField(CursorManager.class, "sListeners")).clear();
		// Creating the instance here means the rest of the test shares this one database.
		return CursorManager.getInstance(app);
	}

	private static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Taps an entry of the newest popup menu; positions count from 0.
	 */
	private static void popupItem(int position) {
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list);
		items.performItemClick(null, position, position);
	}

	/**
	 * Confirms the newest custom dialog.
	 */
	private static void positive() {
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
	}

	/** One SMS, its parts in one broadcast as the phone gives them. */
	private void sms(String from, String... parts) {
		// Each part becomes its own PDU under the "pdus" extra, the way the phone hands over a
		// multipart message.
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", pdus).putExtra("format", "3gpp");
		// Sent as an ordered broadcast, the way SMS_RECEIVED arrives, so a receiver may abort it.
		app.sendOrderedBroadcast(intent, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void call(String number) {
		// Only the ringing state with the caller's number is sent; no off-hook or idle state
		// follows.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GSM SMS-DELIVER PDU with a UCS-2 body. */
	private static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The plus is dropped from the digits, but it still chooses the type byte below.
		String digits = from.replace("+", "");
		out.write(0);
		out.write(4);
		// The length counts digits, not bytes: "10086" gives 5 even though it packs into 3 bytes.
		out.write(digits.length());
		out.write(from.startsWith("+") ? 0x91 : 0x81);
		// An odd digit count gets an F filler so the digits go in pairs: "555" becomes "555F".
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			// Each pair is stored swapped, low digit first: "55" gives 0x55 and "5F" gives 0xF5.
			out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		out.writeBytes(new byte[] { 0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0 });
		// Two bytes per character, so "see you" is 14 bytes.
		byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
		// One length byte: write keeps only the low 8 bits, so bodies must stay under 128
		// characters.
		out.write(text.length);
		out.writeBytes(text);
		return out.toByteArray();
	}

	/** The phone's call log holding one call. */
	private static class OneRow extends BaseCursor {
		private final String[] row;
		/**
		 * Starts before the first row, so the first moveToNext lands on row 0 and every later call
		 * returns false.
		 */
		private int position = -1;

		OneRow(String... row) {
			this.row = row;
		}

		@Override
		public boolean moveToNext() {
			return ++position < 1;
		}

		@Override
		public int getColumnCount() {
			return row.length;
		}

		@Override
		public String getString(int column) {
			// Columns are read by index straight from the strings given to the constructor.
			return row[column];
		}

		@Override
		public void close() {
		}
	}
}
