/*
 * Runs the anti-theft guide, home and remote-command pages, the lost phone acting on incoming SMS
 * commands, the start at boot, SIM change reports, safe pay and the promotion sign-up, all on
 * Robolectric shadows. The preferences written through sp, such as "OpenSecurity", "password" and
 * "urgencyNum", are the shared state: protect() sets them before a command arrives, and the pages
 * and SaftyEngine read them. Outgoing texts are read from the shadow SmsManager, whose last
 * message is cleared before each test. Incoming texts are built as PDUs and broadcast to a
 * GuardService created by the test. Work the app may run on other threads is awaited with bounded
 * polling loops rather than one idle.
 */
package com.talvirio.guard.ui.preventsteal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.talvirio.guard.HostTest;
import com.talvirio.guard.R;
import com.talvirio.guard.service.GuardService;
import com.talvirio.guard.service.NetTrafficService;
import com.talvirio.guard.stubs.RootDevice;
import com.talvirio.guard.stubs.StubServer;
import com.talvirio.guard.ui.promotion.AttendActivity;
import com.talvirio.guard.ui.promotion.PromotionDetail;
import com.talvirio.guard.ui.promotion.PromotionPage;
import com.talvirio.guard.ui.safepay.SafePayActivity;
import com.talvirio.guard.ui.safepay.SafePayMainActivity;
import com.talvirio.guard.util.SharedpreferenceManager;
import com.talvirio.guard.util.preventsteal.SaftyEngine;
import com.talvirio.guard.util.setting.SettingManager;

/** Anti-theft, safe pay and the promotion, through their screens. */
public class TheftTest extends HostTest {

	/**
	 * Both fields are made when the test object is built, so each test gets its own
	 * SharedpreferenceManager over the current application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedpreferenceManager sp = new SharedpreferenceManager(app);

	@Before
	public void resetDevice() throws Exception {
		RootDevice.reset();
		// Clearing the last message makes smsSent() reflect only this test's sends.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
	}

	private void protect(String password, String number) {
		// What a lost phone needs before it obeys a command: protection on, the password a command
		// must carry, and the number reports go to.
		sp.editSharedpreferenceBoolean("OpenSecurity", true);
		sp.editSharedpreferenceString("password", password);
		sp.editSharedpreferenceString("urgencyNum", number);
	}

	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class is checked before building, and the activity is built from that same intent,
		// so its extras reach the next page.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		String text = ShadowToast.getTextOfLatestToast();
		View view = ShadowToast.getLatestToast().getView();
		// getTextOfLatestToast is null for a toast with a custom view, so the text is then read
		// from custom_toast_text; at least one toast must have been shown.
		return text != null ? text : ((TextView) view.findViewById(R.id.custom_toast_text)).getText().toString();
	}

	private static boolean smsSent() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams() != null;
	}

	/** The SMS the app sent last (InformUrgencyNumber may send it from its own thread): "number: text". */
	private static String sentSms() throws InterruptedException {
		// Polls up to 100 times every 50 ms, about 5 s, because the send may happen off the test
		// thread.
		for (int i = 0; i < 100 && !smsSent(); i++) {
			Thread.sleep(50);
		}
		TextMultipartParams p = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// Parts are joined with no separator, so a long text reads as one string; a message must
		// have been sent, or p is null.
		return p.getDestinationAddress() + ": " + String.join("", p.getParts());
	}

	/** An SMS-DELIVER PDU, 7-bit text. */
	private static byte[] pdu(String from, String body) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(4);
		// The length byte counts digits, not bytes: an 11-digit number gives 11.
		out.write(from.length());
		out.write(0x81);
		// Digits are stored two to a byte with each pair swapped, and an odd count is padded with
		// F, so "123" becomes "123F" and is written as 0x21, 0xF3.
		String digits = from.length() % 2 == 1 ? from + "F" : from;
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0);
		out.write(0);
		out.write(new byte[] { 0x31, 0x10, 0x51, 0x21, 0x43, 0x00, 0x00 }, 0, 7);
		// Packed with the GSM 7-bit alphabet, so the body must use characters from that alphabet.
		byte[] ud = GsmAlphabet.stringToGsm7BitPacked(body);
		out.write(ud, 0, ud.length);
		return out.toByteArray();
	}

	/** The lost phone, its guard service running, receives an SMS from the owner's second phone. */
	private void receive(String body) throws Exception {
		// A guard service is created first, so the broadcast has a running guard to reach.
		Robolectric.buildService(GuardService.class).create();
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu("13800000002", body) }).putExtra("format", "3gpp");
		// Sent ordered, as the platform sends it; the idle delivers it on the main looper.
		app.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleUntil(Activity a) throws InterruptedException {
		// Returns once the activity is finishing or any toast has shown, or after about 5 s,
		// giving a server reply time to arrive.
		for (int i = 0; i < 100 && !a.isFinishing() && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void homeTurnsOnAfterTheGuideAndGatesTheRowsWithThePassword() {
		SaftyMainActivity home = Robolectric.setupActivity(SaftyMainActivity.class);
		// Before the guide is done, the home says protection is off and its button starts the
		// guide.
		assertEquals(app.getString(R.string.notOpen), ((TextView) home.findViewById(R.id.info)).getText());
		home.findViewById(R.id.safty_btn).performClick();
		next(home, OpenFangDaoActivity.class);

		// With the guide finished and a password stored, the same button switches protection on
		// and also saves setting "5".
		sp.editSharedpreferenceBoolean("guideFinish", true);
		sp.editSharedpreferenceString("password", "4321");
		home.findViewById(R.id.safty_btn).performClick();
		assertTrue(sp.getSharedpreferencesBooleanValue("OpenSecurity"));
		assertTrue(SettingManager.getInstance(app).getSettingFromName("5"));

		home = Robolectric.setupActivity(SaftyMainActivity.class);
		View rows = home.findViewById(R.id.main_activity);
		assertEquals(View.GONE, rows.getVisibility());
		// "432" is only the start of the password and is refused; only the full "4321" shows the
		// rows.
		type(home, R.id.password, "432");
		home.findViewById(R.id.btnok).performClick();
		assertEquals(View.GONE, rows.getVisibility());
		type(home, R.id.password, "4321");
		home.findViewById(R.id.btnok).performClick();
		assertEquals(View.VISIBLE, rows.getVisibility());
		// Once unlocked, the header button opens the settings and the second row opens SIM
		// monitoring.
		home.findViewById(R.id.header_rbtn_img).performClick();
		next(home, SaftySettingActivity.class);
		home.findViewById(R.id.all_two).performClick();
		next(home, SimMonitoringActivity.class);
	}

	@Test
	public void guideStoresPasswordAndNumberSendsTheNoticeAndTurnsProtectionOn() throws Exception {
		OpenFangDaoActivity step1 = Robolectric.setupActivity(OpenFangDaoActivity.class);
		step1.findViewById(R.id.next).performClick();
		SetPasswordActivity step2 = next(step1, SetPasswordActivity.class);
		type(step2, R.id.password, "2468");
		type(step2, R.id.password_again, "2468");
		type(step2, R.id.urgencyNum, "13900000001");
		step2.findViewById(R.id.next).performClick();
		// The password is stored only once both fields match and the number has eleven digits.
		assertEquals("2468", sp.getSHaredpreferencesStringValue("password"));
		EffectivedActivity step3 = next(step2, EffectivedActivity.class);
		// The serial is set before "complete", which stores the serial read at that moment.
		shadowOf((TelephonyManager) step3.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8986001");

		step3.findViewById(R.id.addlinkman).performClick();
		// The contact button texts the safy_command string to the emergency number.
		assertEquals("13900000001: " + app.getString(R.string.safy_command), sentSms());
		step3.findViewById(R.id.complte).performClick();
		assertTrue(sp.getSharedpreferencesBooleanValue("OpenSecurity"));
		assertTrue(SettingManager.getInstance(app).getSettingFromName("5"));
		assertEquals("8986001", sp.getSHaredpreferencesStringValue("simSerialNumber"));
		// Completing the guide finishes all three steps.
		assertTrue(step1.isFinishing() && step2.isFinishing() && step3.isFinishing());
	}

	@Test
	public void lockCommandIsSentToTheLostPhone() throws Exception {
		ControlLockPhoneActivity lock = Robolectric.setupActivity(ControlLockPhoneActivity.class);
		type(lock, R.id.currentNum, "13800000001");
		type(lock, R.id.saftyPsd, "1357");
		lock.findViewById(R.id.lockphone).performClick();
		// The command is "#lock#" followed by the password, sent to the number typed.
		assertEquals("13800000001: #lock#1357", sentSms());
	}

	@Test
	public void lostPhoneReceivingTheLockCommandShowsTheLockScreen() throws Exception {
		protect("1357", "13900000001");
		receive("#lock#1357");

		// The lock command starts InputPasswordActivity from the application context.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(InputPasswordActivity.class.getName(), started.getComponent().getClassName());
		InputPasswordActivity screen = Robolectric.buildActivity(InputPasswordActivity.class, started).setup().get();
		type(screen, R.id.password, "1350");
		screen.findViewById(R.id.btnok).performClick();
		// A wrong password keeps the lock screen; the right one finishes it and returns to the
		// anti-theft home.
		assertFalse(screen.isFinishing());
		type(screen, R.id.password, "1357");
		screen.findViewById(R.id.btnok).performClick();
		assertTrue(screen.isFinishing());
		next(screen, SaftyMainActivity.class);
	}

	@Test
	public void lostPhoneReceivingTheAlarmCommandSoundsTheAlarmLoudAndLooping() throws Exception {
		protect("1357", "13900000001");
		// The default alarm sound is registered as 3000 ms long with no preparation delay, so the
		// shadow player can prepare it; the listener keeps the player for the checks.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((made, shadow) -> player[0] = made);
		receive("#alarm#1357");

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The alarm stream must be at its maximum volume.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertTrue(player[0].isPlaying());
		assertTrue(player[0].isLooping());
	}

	@Test
	public void lostPhoneReceivingTheDeleteCommandEmptiesTheSdCard() throws Exception {
		protect("1357", "13900000001");
		File sd = Environment.getExternalStorageDirectory();
		new File(sd, "DCIM/Camera").mkdirs();
		// One file sits in a subfolder and one at the root, so the check covers nested folders
		// too.
		assertTrue(new File(sd, "DCIM/Camera/1.jpg").createNewFile() && new File(sd, "notes.txt").createNewFile());
		receive("#delete#1357");
		// Deletion may run off the main thread, so the test polls for up to 5 s until the storage
		// root lists nothing.
		for (int i = 0; i < 100 && sd.list().length > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, sd.list().length);
	}

	@Test
	public void bootStartsTheGuardAndTrafficServices() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Boot starts GuardService first, then NetTrafficService.
		assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(NetTrafficService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void newSimCardIsReportedToTheEmergencyNumber() throws Exception {
		protect("1357", "13900000001");
		// The stored serial differs from the one the SIM now reports.
		sp.editSharedpreferenceString("simSerialNumber", "8986001");
		ServiceController<GuardService> service = Robolectric.buildService(GuardService.class);
		// Set before create(), because the service makes the comparison when it is created.
		shadowOf((TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimSerialNumber("8986002");
		service.create();
		assertEquals("13900000001: " + app.getString(R.string.simchange_notice), sentSms());
	}

	@Test
	public void retrievePasswordSendsItToTheEmergencyNumber() throws Exception {
		protect("1357", "13900000001");
		RetrievePsdActivity retrieve = Robolectric.setupActivity(RetrievePsdActivity.class);
		retrieve.findViewById(R.id.info_btn).performClick();
		// The text is the youSaftyPsd string followed directly by the password.
		assertEquals("13900000001: " + app.getString(R.string.youSaftyPsd) + "1357", sentSms());
	}

	@Test
	public void safePayListOpensTheDownloadLink() {
		SafePayMainActivity main = Robolectric.setupActivity(SafePayMainActivity.class);
		main.findViewById(R.id.safepaylineaer).performClick();
		SafePayActivity list = next(main, SafePayActivity.class);
		ListView grid = (ListView) list.findViewById(R.id.paygrid);
		// Eight rows; the button on row 3 opens a dialog.
		assertEquals(8, grid.getAdapter().getCount());
		grid.getAdapter().getView(3, null, grid).findViewById(R.id.button).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void promotionSignsANumberUpOnce() throws Exception {
		// The promotion must report itself expired before any sign-up.
		assertTrue(PromotionPage.isExpire());
		StubServer server = StubServer.start();
		// The server is stopped in finally, so a failed assertion does not leave it running for
		// later tests.
		try {
			PromotionPage page = Robolectric.setupActivity(PromotionPage.class);
			page.findViewById(R.id.promotion_accept).performClick();
			AttendActivity attend = next(page, AttendActivity.class);
			type(attend, R.id.promotion_dialog_input_phone_num, "13812345678");
			attend.findViewById(R.id.promotion_dialog_ok).performClick();
			idleUntil(attend);
			// A successful sign-up toasts promotion_attend_sucess and ends with ATTEND_SUCESS,
			// which the promotion page turns into RESULT_OK.
			assertEquals(app.getString(R.string.promotion_attend_sucess), toast());
			assertEquals(AttendActivity.ATTEND_SUCESS, shadowOf(attend).getResultCode());
			shadowOf(page).receiveResult(new Intent(page, AttendActivity.class), AttendActivity.ATTEND_SUCESS, null);
			assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

			// Toasts are cleared so the next check cannot read the first sign-up's toast.
			ShadowToast.reset();
			attend = Robolectric.setupActivity(AttendActivity.class);
			type(attend, R.id.promotion_dialog_input_phone_num, "13812345678");
			attend.findViewById(R.id.promotion_dialog_ok).performClick();
			idleUntil(attend);
			// The same number a second time is refused with the repeat message, and the page stays
			// open.
			assertEquals(app.getString(R.string.promotion_input_phone_num_repeat), toast());
			assertFalse(attend.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void promotionDetailShowsOnePageAfterAReturnAndAReplyAfterLeavingIsHarmless() throws Exception {
		ActivityController<PromotionDetail> detail = Robolectric.buildActivity(PromotionDetail.class).setup();
		// Pausing and resuming must not add a second page; after 500 ms of looper time the content
		// holds one child.
		detail.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(1, ((LinearLayout) detail.get().findViewById(R.id.promotion_detail_content)).getChildCount());

		StubServer server = StubServer.start();
		try {
			ActivityController<AttendActivity> c = Robolectric.buildActivity(AttendActivity.class).setup();
			type(c.get(), R.id.promotion_dialog_input_phone_num, "13812345670");
			c.get().findViewById(R.id.promotion_dialog_ok).performClick();
			// The page is destroyed while its request is still out, and the dialog it showed must
			// be dismissed; idleUntil then lets the late reply arrive on the destroyed page.
			c.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			idleUntil(c.get());
		} finally {
			server.stop();
		}
	}

	@Test
	public void remoteCommandNeedsAnElevenDigitNumberAndAPassword() throws Exception {
		AlarmSoundActivity alarm = Robolectric.setupActivity(AlarmSoundActivity.class);
		// A ten-digit number is tried first, then a valid number with an empty password.
		type(alarm, R.id.currentNum, "1380000000");
		type(alarm, R.id.saftypsd, "1357");
		alarm.findViewById(R.id.sound_start).performClick();
		type(alarm, R.id.currentNum, "13800000001");
		type(alarm, R.id.saftypsd, "");
		alarm.findViewById(R.id.sound_start).performClick();
		// The pause gives a send on another thread time to happen before the check that none did.
		Thread.sleep(200);
		assertFalse(smsSent());
		// The latest toast, from the second tap, asks for the missing input.
		assertEquals(app.getString(R.string.pleaseenter), toast());
	}

	@Test
	public void guidePasswordMustBeGivenTwiceAlikeWithAnElevenDigitNumber() {
		SetPasswordActivity step2 = Robolectric.setupActivity(SetPasswordActivity.class);
		// Each case is a password, its repeat, a number and the message expected: empty fields, a
		// mismatch, and a ten-digit number.
		Object[][] cases = { { "", "", "13900000001", R.string.setpsd_empty },
				{ "2468", "2469", "13900000001", R.string.setpsd_different },
				{ "2468", "2468", "1390000000", R.string.setpsd_number_error } };
		for (Object[] c : cases) {
			type(step2, R.id.password, (String) c[0]);
			type(step2, R.id.password_again, (String) c[1]);
			type(step2, R.id.urgencyNum, (String) c[2]);
			step2.findViewById(R.id.next).performClick();
			assertEquals(app.getString((Integer) c[3]), toast());
		}
		// No failed case stores the password or moves on to the next step.
		assertNull(sp.getSHaredpreferencesStringValue("password"));
		assertNull(shadowOf(step2).getNextStartedActivity());
	}

	@Test
	public void remoteCommandsNeedTheRightPasswordAndProtectionOn() {
		sp.editSharedpreferenceString("password", "1357");
		// With protection off, even commands carrying the right password are refused.
		assertFalse(SaftyEngine.onSms(app, "#lock#1357"));
		assertFalse(SaftyEngine.onSms(app, "#delete#1357"));
		protect("1357", "13900000001");
		assertFalse(SaftyEngine.onSms(app, "#lock#1358"));
		assertFalse(SaftyEngine.onSms(app, "#alarm#1358"));
		// A trailing space breaks the match, so a command must be exact.
		assertFalse(SaftyEngine.onSms(app, "#lock#1357 "));
		// None of the refused commands started an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(SaftyEngine.onSms(app, "#lock#1357"));
	}

	@Test
	public void promotionNumberMustBeAMobileNumber() {
		AttendActivity attend = Robolectric.setupActivity(AttendActivity.class);
		// Eleven digits, yet refused as not a mobile number, before any dialog is shown.
		type(attend, R.id.promotion_dialog_input_phone_num, "12812345678");
		attend.findViewById(R.id.promotion_dialog_ok).performClick();
		assertEquals(app.getString(R.string.promotion_input_phone_num_error), toast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
