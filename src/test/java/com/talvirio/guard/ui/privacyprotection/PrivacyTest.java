/*
 * Robolectric tests that drive the privacy feature from end to end, through its activities,
 * dialogs, content provider and service. The Phone provider is registered under the sms and
 * call_log authorities. It serves rows each test puts in TABLES and records every delete in
 * DELETED, so a test can check what the app read from the phone and what it removed. setUp
 * registers the providers and clears both static collections before every test. Small helpers type
 * text, click, confirm dialogs and run the main looper. The tests then assert on preferences,
 * private table rows, list counts, toasts and started intents.
 */
package com.talvirio.guard.ui.privacyprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.provider.GuardProvider;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.util.SharedPreferenceUtil;
import com.talvirio.guard.util.privacyprotection.PrivacyDB;
import com.talvirio.guard.util.privacyprotection.PrivacyFakeEnter;
import com.talvirio.guard.util.privacyprotection.PrivacyNumber;

public class PrivacyTest extends HostTest {

	/**
	 * Queries and inserts through this resolver reach the providers that setUp registers.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/** The phone's SMS and call log: rows put by the test (a number argument keeps its rows), deletes recorded. */
	public static class Phone extends ContentProvider {
		/**
		 * Row 0 of each table holds the column names and later rows hold data. Column 0 of every
		 * data row is the number that query compares against the first selection argument.
		 */
		static final Map<Uri, Object[][]> TABLES = new HashMap<Uri, Object[][]>();
		/**
		 * Keeps every URI passed to delete, in call order and with duplicates, so a test can
		 * assert exactly which phone tables were cleared.
		 */
		static final List<Uri> DELETED = new ArrayList<Uri>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Projection, selection text and sort order are ignored. With no selection arguments every
		 * data row is returned; otherwise only rows whose first column PhoneNumberUtils.compare
		 * finds equal to a[0]. Each test must put a table for every URI the code under test
		 * queries, since a missing entry fails at table[0].
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			Object[][] table = TABLES.get(uri);
			MatrixCursor c = new MatrixCursor((String[]) table[0]);
			for (int i = 1; i < table.length; i++) {
				if (a == null || PhoneNumberUtils.compare((String) table[i][0], a[0])) {
					c.addRow(table[i]);
				}
			}
			return c;
		}

		/**
		 * Records the URI and reports one deleted row whatever the selection. TABLES keeps its
		 * rows, so later queries still return them.
		 */
		public int delete(Uri uri, String s, String[] a) {
			DELETED.add(uri);
			return 1;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes to the phone tables are not kept: insert returns null and update reports zero
		 * rows.
		 */
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Header row for SMS tables, so data rows must give address, date, body, read and type in this
	 * order. Address has to stay first because Phone.query matches on column 0.
	 */
	private static final String[] SMS = { "address", "date", "body", "read", "type" };

	@Before
	public void setUp() {
		// Phone is registered under both authorities, so Telephony.Sms.CONTENT_URI and
		// CallLog.Calls.CONTENT_URI each reach a Phone instance. Both instances share the static
		// TABLES and DELETED, which are cleared here so that no rows carry over between tests.
		Robolectric.setupContentProvider(GuardProvider.class, "com.talvirio.guard");
		Robolectric.setupContentProvider(Phone.class, "sms");
		Robolectric.setupContentProvider(Phone.class, "call_log");
		Phone.TABLES.clear();
		Phone.DELETED.clear();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so posted work and observer callbacks finish
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Object root, int id, String text) {
		// root must be an Activity or a Dialog; anything else fails the cast to Dialog. The view
		// found must be an EditText.
		View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
		((EditText) view).setText(text);
	}

	private static String toastAfterClick(Activity a, int id) {
		// Reset first so that the latest toast can only come from this click.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void positive(Dialog dialog) {
		// Idles after the click because the dialog's handler can post work that later assertions
		// depend on.
		dialog.findViewById(R.id.custom_dialog_positive).performClick();
		idle();
	}

	private void addContact(String number, String name) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("name", name);
		// Writes the private contact straight through the provider, skipping the add dialog.
		resolver.insert(PrivacyNumber.CONTENT_URI_PRICONTACTS, v);
	}

	private int count(Uri uri, String where, String... args) {
		// A call such as count(uri, null) passes an empty argument array, not null.
		Cursor c = resolver.query(uri, null, where, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String pwd() {
		// Reads the same preference file and key that the first-visit test expects to be written;
		// null until a password is saved.
		return context.getSharedPreferences(context.getPackageName(), 0).getString("privacy_passwd", null);
	}

	@Test
	public void firstVisitSetsPasswordOf6To8ThenQuestion() {
		PrivacyMainActivity a = Robolectric.setupActivity(PrivacyMainActivity.class);
		// With no stored password the launcher stays hidden behind the new-password form.
		assertEquals(View.GONE, a.findViewById(R.id.privacy_launcher_main).getVisibility());
		// Each row gives the first entry, the confirmation and a fragment of the expected toast: 5
		// digits is too short, 9 too long, an empty confirmation is refused, and a mismatch is
		// rejected. So only 6 to 8 matching characters pass.
		String[][] cases = { { "12345", "12345", "at least 6" }, { "123456789", "123456789", "at most 8" },
				{ "123456", "", "fill in" }, { "123456", "654321", "differ" } };
		for (String[] c : cases) {
			type(a, R.id.privacy_newpwd_input_first, c[0]);
			type(a, R.id.privacy_newpwd_input_second, c[1]);
			assertTrue(c[2], toastAfterClick(a, R.id.privacy_newpwd_ok).contains(c[2]));
		}
		// Rejected attempts clear the first field and store nothing.
		assertEquals("", ((EditText) a.findViewById(R.id.privacy_newpwd_input_first)).getText().toString());
		assertNull(pwd());

		// Eight digits is the upper bound and is accepted, which hides the password form.
		type(a, R.id.privacy_newpwd_input_first, "12345678");
		type(a, R.id.privacy_newpwd_input_second, "12345678");
		a.findViewById(R.id.privacy_newpwd_ok).performClick();
		assertEquals("12345678", pwd());
		assertEquals(View.GONE, a.findViewById(R.id.privacy_newpwd_layout).getVisibility());

		type(a, R.id.privacy_findpwd_question, "Pet?");
		// A question with no answer is refused; both must be filled before the launcher shows.
		assertTrue(toastAfterClick(a, R.id.privacy_findpwd_ok).contains("fill in"));
		type(a, R.id.privacy_findqwd_anwser, "Rex");
		a.findViewById(R.id.privacy_findpwd_ok).performClick();
		assertEquals("Rex", SharedPreferenceUtil.getStringPref(a, "privacy_pwd_anwser", ""));
		assertEquals(View.VISIBLE, a.findViewById(R.id.privacy_launcher_main).getVisibility());

		a.findViewById(R.id.privacy_launcher_msg).performClick();
		assertEquals(PrivacyMsgMain.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterVisitChecksPasswordAndForgottenOneIsResetThroughTheAnswer() {
		// Storing a password first makes the activity ask for it instead of creating a new one.
		context.getSharedPreferences(context.getPackageName(), 0).edit().putString("privacy_passwd", "123456").commit();
		SharedPreferenceUtil.setStringPref(context, "privacy_pwd_question", "Pet?");
		SharedPreferenceUtil.setStringPref(context, "privacy_pwd_anwser", "Rex");
		PrivacyMainActivity a = Robolectric.setupActivity(PrivacyMainActivity.class);
		type(a, R.id.privacy_checkpwd_input, "654321");
		assertEquals("Wrong password", toastAfterClick(a, R.id.privacy_checkpwd_ok));

		// The forget link opens a dialog showing the stored question; a wrong answer leaves it
		// open with a toast.
		a.findViewById(R.id.privacy_checkpwd_forget).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Question: Pet?", ((TextView) ask.findViewById(R.id.privacy_question_get)).getText().toString());
		type(ask, R.id.privacy_getpwd_input, "Tom");
		positive(ask);
		assertEquals("Wrong answer", ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		type(ask, R.id.privacy_getpwd_input, "Rex");
		positive(ask);

		// The right answer replaces the question dialog with a reset dialog, which keeps the same
		// six-character minimum as the first visit.
		Dialog reset = ShadowDialog.getLatestDialog();
		type(reset, R.id.privacy_resetpwd_input_first, "1234");
		type(reset, R.id.privacy_resetpwd_input_second, "1234");
		positive(reset);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("at least 6"));
		type(reset, R.id.privacy_resetpwd_input_first, "24681357");
		type(reset, R.id.privacy_resetpwd_input_second, "24681357");
		positive(reset);
		assertEquals("24681357", pwd());
		assertEquals(View.VISIBLE, a.findViewById(R.id.privacy_launcher_main).getVisibility());
	}

	@Test
	public void contactAddedByHandAndDeletingAShortNumberKeepsTheOthers() {
		// The phone already holds one SMS from the number added below, written with its country
		// code.
		Phone.TABLES.put(Telephony.Sms.CONTENT_URI, new Object[][] { SMS, { "+8613800138010", 5L, "see you", 1, 1 } });
		PrivacyMsgMain main = Robolectric.setupActivity(PrivacyMsgMain.class);
		// PrivacyMsgMain hosts the contacts screen as the embedded activity with id Contacts.
		PrivacyMsgContacts tab = (PrivacyMsgContacts) main.getLocalActivityManager().getActivity("Contacts");
		ListView list = (ListView) tab.findViewById(R.id.privacy_main_contact);
		// Row 0 opens a popup menu, and menu item 0 opens the add dialog. The list count includes
		// that row, so one contact gives 2.
		list.performItemClick(null, 0, 0);
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list);
		menu.performItemClick(null, 0, 0);
		Dialog add = ShadowDialog.getLatestDialog();
		assertEquals("Add contact", ((TextView) add.findViewById(R.id.custom_dialog_title)).getText().toString());
		type(add, R.id.privacy_edit_contact_num, "13800138010");
		type(add, R.id.privacy_edit_contact_name, "Ann");
		positive(add);
		assertEquals(2, list.getCount());
		// Adding the contact copies its existing phone SMS into the private message log.
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRIMSGLOG, "body = ?", "see you"));

		// "10" is a suffix of the first number, and the call row belongs to that first number.
		addContact("10", "Bank");
		ContentValues call = new ContentValues();
		call.put("number", "+8613800138010");
		call.put("type", CallLog.Calls.INCOMING_TYPE);
		call.put("date", 7L);
		resolver.insert(PrivacyNumber.CONTENT_URI_PRICALLLOG, call);
		// Lets the list observe the inserts before row 2 is clicked.
		idle();
		list.performItemClick(null, 2, 0);
		menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list);
		// Menu item 3 opens a confirmation. Afterwards one contact and the call log row remain, so
		// removing "10" did not take the records of the number ending in 10.
		menu.performItemClick(null, 3, 0);
		positive(ShadowDialog.getLatestDialog());
		assertEquals(2, list.getCount());
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRICONTACTS, null));
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRICALLLOG, null));
	}

	/**
	 * Same clicks as the add flow above: row 0, menu item 0, fill the dialog, confirm.
	 */
	private static void handAdd(ListView list, String number, String name) {
		list.performItemClick(null, 0, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list)).performItemClick(null, 0, 0);
		Dialog add = ShadowDialog.getLatestDialog();
		type(add, R.id.privacy_edit_contact_num, number);
		type(add, R.id.privacy_edit_contact_name, name);
		positive(add);
	}

	@Test
	public void secondContactCopiesNoSmsTwiceAndAnEditReplacesTheNumber() {
		// the phone keeps its SMS: the app is not the default SMS app
		Phone.TABLES.put(Telephony.Sms.CONTENT_URI, new Object[][] { SMS, { "+8613800138010", 5L, "see you", 1, 1 } });
		PrivacyMsgContacts a = Robolectric.setupActivity(PrivacyMsgContacts.class);
		ListView list = (ListView) a.findViewById(R.id.privacy_main_contact);
		handAdd(list, "13800138010", "Ann");
		// After the second contact the message still appears once, so adding another contact does
		// not copy the first one's SMS again.
		handAdd(list, "13900139000", "Bob");
		assertEquals(3, list.getCount());
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRIMSGLOG, "body = ?", "see you"));

		list.performItemClick(null, 2, 0);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_menu_list)).performItemClick(null, 2, 0);
		Dialog edit = ShadowDialog.getLatestDialog();
		type(edit, R.id.privacy_edit_contact_num, "13900139001");
		positive(edit);
		assertEquals(3, list.getCount());
		assertEquals("Bob", PrivacyNumber.getName(context, "13900139001"));
		assertNull(PrivacyNumber.getName(context, "13900139000"));
	}

	@Test
	public void privateListsFollowChangesWhileShownAndLetGoWhenClosed() {
		// Both screens stay resumed while the provider changes under them.
		ActivityController<PrivacyMsgContacts> contacts = Robolectric.buildActivity(PrivacyMsgContacts.class).setup();
		ActivityController<PrivacyMsgCallLog> calls = Robolectric.buildActivity(PrivacyMsgCallLog.class).setup();
		addContact("13800138000", "Ann");
		PrivacyNumber.saveCall(context, "13800138000");
		// Running the looper delivers the change notifications, and each list then shows the new
		// row.
		idle();
		assertEquals(2, ((ListView) contacts.get().findViewById(R.id.privacy_main_contact)).getCount());
		assertEquals(1, ((ListView) calls.get().findViewById(R.id.privacy_main_calllog)).getCount());
		contacts.pause().stop().destroy();
		calls.pause().stop().destroy();
		// After destroy no observer is left on either URI, so closed screens hold no
		// registrations.
		assertTrue(shadowOf(resolver).getContentObservers(PrivacyNumber.CONTENT_URI_PRICONTACTS).isEmpty());
		assertTrue(shadowOf(resolver).getContentObservers(PrivacyNumber.CONTENT_URI_PRICALLLOG).isEmpty());
	}

	@Test
	public void olderDatabaseOpensWithItsContacts() {
		// Creates guard.db before the app opens it, with a pricontacts table and one row, at
		// version 4. getName must still find that row once the app opens the file.
		SQLiteDatabase old = context.openOrCreateDatabase("guard.db", 0, null);
		old.execSQL("CREATE TABLE pricontacts (number varchar(20) primary key ,name varchar(20))");
		old.execSQL("INSERT INTO pricontacts VALUES (?, ?)", new Object[] { "13800138000", "Ann" });
		old.setVersion(4);
		old.close();
		assertEquals("Ann", PrivacyNumber.getName(context, "13800138000"));
	}

	@Test
	public void contactPickedFromTheCallLogTakesItsSms() {
		// The call log holds the same number twice; the picker below shows it as a single row.
		Phone.TABLES.put(CallLog.Calls.CONTENT_URI, new Object[][] {
				new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME }, { "13900139000", "Bob" }, { "13900139000", "Bob" } });
		Phone.TABLES.put(Telephony.Sms.CONTENT_URI, new Object[][] { SMS, { "13900139000", 5L, "hello", 0, 1 } });
		PrivacyAddContacts a = Robolectric.buildActivity(PrivacyAddContacts.class,
				new Intent(context, PrivacyAddContacts.class).putExtra("tab", 1)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.privacy_add_list);
		assertEquals(1, list.getAdapter().getCount());
		list.setItemChecked(0, true);
		a.findViewById(R.id.privacy_add_ok).performClick();
		assertEquals("Bob", PrivacyNumber.getName(context, "13900139000"));
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRIMSGLOG, "body = ?", "hello"));
		// Confirming saves the contact with the cached name and copies its SMS. Only the phone SMS
		// table is deleted, once; the phone call log is left alone.
		assertEquals(List.of(Telephony.Sms.CONTENT_URI), Phone.DELETED);
		assertTrue(a.isFinishing());
	}

	private static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The third byte is the sender's digit count with the plus sign dropped, for example 13
		// for "+8613800138000". The sender follows in BCD, then fixed bytes, then the body packed
		// in the GSM 7-bit alphabet.
		out.write(new byte[] { 0x00, 0x04, (byte) from.replace("+", "").length() });
		out.write(PhoneNumberUtils.numberToCalledPartyBCD(from));
		out.write(new byte[] { 0, 0, 0x42, 0x11, 0x01, 0x12, 0, 0, 0 });
		out.write(GsmAlphabet.stringToGsm7BitPacked(body));
		return out.toByteArray();
	}

	private void receive(Intent intent) {
		// Ordered broadcast with no permission; idling lets the receivers finish before the caller
		// asserts.
		context.sendOrderedBroadcast(intent, null);
		idle();
	}

	@Test
	public void callsAndSmsFromAPrivateNumberGoToThePrivateLogs() throws Exception {
		RootDevice.reset();
		addContact("13800138000", "Ann");
		// The contact exists before the service starts, so the service can recognise the number
		// from the first event.
		Robolectric.setupService(GuardService.class);
		// The first number is the stored contact written with a country code; the second matches
		// no contact. Each number rings once and then sends one SMS.
		String[] from = { "+8613800138000", "10086" };
		for (String number : from) {
			receive(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
					.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
					.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
			receive(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
					.putExtra("pdus", new Object[] { pdu(number, "hi from " + number) }));
		}
		// Only the private number's call and SMS are kept. The SMS is stored unread, with its
		// address exactly as received.
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRICALLLOG, null));
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRIMSGLOG, "address = ? and body = ? and read = 0",
				"+8613800138000", "hi from +8613800138000"));
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRIMSGLOG, null));

		PrivacyMsgCallLog calls = Robolectric.setupActivity(PrivacyMsgCallLog.class);
		ListView callList = (ListView) calls.findViewById(R.id.privacy_main_calllog);
		assertEquals("Ann", ((TextView) callList.getAdapter().getView(0, null, callList)
				.findViewById(R.id.privacy_main_calllog_item_name)).getText().toString());

		PrivacyMsgMessaging msgs = Robolectric.setupActivity(PrivacyMsgMessaging.class);
		ListView msgList = (ListView) msgs.findViewById(R.id.privacy_main_msg);
		// Tapping the message opens the compose screen with the received number and the contact's
		// name.
		msgList.performItemClick(null, 0, 0);
		Intent compose = shadowOf(msgs).getNextStartedActivity();
		assertEquals("+8613800138000", compose.getStringExtra("number"));
		assertEquals("Ann", compose.getStringExtra("name"));
	}

	@Test
	public void composeSendsTheSmsAndKeepsItPrivate() {
		ComposeMessageActivity a = Robolectric.buildActivity(ComposeMessageActivity.class,
				new Intent(context, ComposeMessageActivity.class).putExtra("number", "13800138000")
						.putExtra("name", "Ann")).setup().get();
		type(a, R.id.privacy_compose_input, "on my way");
		a.findViewById(R.id.privacy_compose_send).performClick();
		// The text is sent through SmsManager as a multipart message to the number given in the
		// intent.
		assertEquals("13800138000", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams()
				.getDestinationAddress());
		// The sent message is stored privately with the sent type and appears in the conversation
		// list.
		assertEquals(1, count(PrivacyNumber.CONTENT_URI_PRIMSGLOG, "type = ? and body = ?",
				String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT), "on my way"));
		assertEquals(1, ((ListView) a.findViewById(R.id.privacy_compose_list)).getAdapter().getCount());
	}

	@Test
	public void vaultHidesAPictureAndRestoresIt() throws Exception {
		// Mounted storage holds one picture under DCIM and a text file at its root.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();
		PrivacyImage a = Robolectric.setupActivity(PrivacyImage.class);
		a.findViewById(R.id.privacy_media_header).findViewById(R.id.header_rbtn_img).performClick();
		Dialog pick = ShadowDialog.getLatestDialog();
		ListView files = (ListView) ((android.view.ViewGroup) pick.findViewById(R.id.custom_dialog_content)).getChildAt(0);
		// The file picker lists only the picture, never the text file.
		assertEquals(1, files.getAdapter().getCount());
		files.setItemChecked(0, true);
		positive(pick);
		// Hiding moves the file out of its folder into the hidden directory, and the list shows
		// the file's original path.
		assertFalse(photo.exists());
		assertEquals(1, PrivacyDB.getHiddenDir().list().length);
		ListView list = (ListView) a.findViewById(R.id.privacy_media_list);
		assertEquals(photo.getAbsolutePath(), list.getAdapter().getItem(0));

		list.performItemClick(null, 0, 0);
		positive(ShadowDialog.getLatestDialog());
		// Confirming a restore puts the file back at its original path and empties the list.
		assertTrue(photo.exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void settingsDisguiseTellsListenersAndChangesThePassword() {
		final List<Boolean> seen = new ArrayList<Boolean>();
		PrivacyFakeEnter.PrivacyChangeListener listener = new PrivacyFakeEnter.PrivacyChangeListener() {
			public void onPrivacyChangeListener(boolean isOpen) {
				seen.add(isOpen);
			}
		};
		// The listener collects every isOpen value that PrivacyFakeEnter reports.
		PrivacyFakeEnter.getInstance(context).addListener(listener);
		PrivacySetting a = Robolectric.setupActivity(PrivacySetting.class);
		idle();
		ListView list = (ListView) a.findViewById(R.id.privacy_setting_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Dialog fake = ShadowDialog.getLatestDialog();
		type(fake, R.id.privacy_fake_name, "Calculator");
		RadioGroup icons = (RadioGroup) fake.findViewById(R.id.privacy_fake_icons);
		// Picks the third icon, index 2, which is then saved as the privacy_icon preference.
		icons.check(icons.getChildAt(2).getId());
		positive(fake);
		// Removed before asserting so that later changes cannot append to seen. The disguise
		// reported false and then true.
		PrivacyFakeEnter.getInstance(context).removeListener(listener);
		assertEquals(List.of(false, true), seen);
		assertEquals(2, SharedPreferenceUtil.getIntPref(context, "privacy_icon", 0));

		// Row 2 opens the password dialog. A mismatch leaves the password unset, and the same
		// dialog stays usable for a second try.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Dialog pwd = ShadowDialog.getLatestDialog();
		type(pwd, R.id.privacy_resetpwd_input_first, "123456");
		type(pwd, R.id.privacy_resetpwd_input_second, "123457");
		positive(pwd);
		assertNull(pwd());
		type(pwd, R.id.privacy_resetpwd_input_first, "123456");
		type(pwd, R.id.privacy_resetpwd_input_second, "123456");
		positive(pwd);
		assertEquals("123456", pwd());
	}

	@Test
	public void numbersMatchAsThePhoneComparesThem() {
		addContact("13800138000", "Ann");
		addContact("10", "Bank");
		// Matching follows phone number comparison: the formatted number with +86, spaces and
		// dashes finds the contact. A different ending, the bare suffix 8000 and null find
		// nothing.
		assertEquals("Ann", PrivacyNumber.getName(context, "+86 138-0013-8000"));
		assertEquals("Ann", PrivacyNumber.getName(context, "13800138000"));
		assertEquals("Bank", PrivacyNumber.getName(context, "10"));
		assertNull(PrivacyNumber.getName(context, "13800138010"));
		assertNull(PrivacyNumber.getName(context, "8000"));
		assertNull(PrivacyNumber.getName(context, null));
		// saveSms refuses a number that is not private and returns false.
		assertFalse(PrivacyNumber.saveSms(context, "13800138010", "not private"));
	}
}
