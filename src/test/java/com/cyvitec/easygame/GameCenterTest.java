/*
 * Robolectric tests that drive the game-center activities against a test server from the GameHost
 * base class. The store method is given JSON fragments for games, ads, notifications and points;
 * server.api gives one path a fixed reply, and server.count tells how often a path was called.
 * waitFor polls until background work has updated the screen.
 */
package com.cyvitec.easygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvitec.easygame.activity.GuesslikeActivity;
import com.cyvitec.easygame.activity.PersonalActivity;
import com.cyvitec.easygame.activity.RegisterSuccessActivity;
import com.cyvitec.easygame.download.MultiDownloadService;
import com.cyvitec.easygame.pay.RechageRecordActivity;
import com.cyvitec.easygame.pay.RechargeActivity;
import com.cyvitec.easygame.pay.net.PayInfo;
import com.cyvitec.easygame.utils.AppPreferencesUtil;
import com.cyvitec.easygame.utils.HandleMsgCallBack;
import com.cyvitec.easygame.utils.NotificationMgr;
import com.cyvitec.easygame.utils.NotificationUtil;
import com.cyvitec.easygame.utils.UserPreferenceUtil;
import com.cyvitec.easygame.widget.HeaderView;
import com.google.gson.Gson;
import com.talvirio.guard.R;
import com.vee.easyplay.bean.ActivityNotification;
import com.vee.xmpp.XMPPTransportSE;

public class GameCenterTest extends GameHost {
	/**
	 * The same Application the activities run in, so preferences written here are the ones the
	 * screens read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private void games() throws Exception {
		// Three games: Block Puzzle and Word Quest are free and Star Racer costs 6. Block Puzzle
		// and Star Racer have mode 5 and Word Quest has mode 1. Only Block Puzzle has a download
		// URL.
		store("\"layoutAddress\":\"/easygame/ads\",\"games\":["
				+ "{\"id\":1,\"packageName\":\"com.example.blockpuzzle\",\"name\":\"Block Puzzle\",\"price\":0,\"mode\":5,"
				+ "\"downloadUrl\":\"/files/com.example.blockpuzzle.apk\"},"
				+ "{\"id\":2,\"packageName\":\"com.example.starracer\",\"name\":\"Star Racer\",\"price\":6,\"mode\":5},"
				+ "{\"id\":3,\"packageName\":\"com.example.wordquest\",\"name\":\"Word Quest\",\"price\":0,\"mode\":1}]");
	}

	private static int rows(Activity a, int list) {
		// Returns -1 while the list has no adapter yet, so waitFor keeps polling instead of
		// failing.
		ListView view = (ListView) a.findViewById(list);
		return view.getAdapter() == null ? -1 : view.getAdapter().getCount();
	}

	private static TextView row(Activity a, int list, int i, int id) {
		ListView view = (ListView) a.findViewById(list);
		// Builds a fresh row view from the adapter rather than reading an on-screen child, so it
		// works even if the list was never laid out.
		return (TextView) view.getAdapter().getView(i, null, view).findViewById(id);
	}

	@Test
	public void homeShowsAdsHotGamesAndTheNewsBadge() throws Exception {
		games();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity starts LogoActivity first; reading that intent here also checks it.
		assertEquals(LogoActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		Activity ads = main.getLocalActivityManager().getActivity("ads");
		// the bundled ads (2 rows) first, then the store's layout from the server (3 rows)
		waitFor(() -> rows(ads, R.id.ad_listview) == 3);
		// Tab 1 is the hot list; two of the three games show there, with Star Racer in row 1.
		main.getTabHost().setCurrentTab(1);
		Activity hot = main.getLocalActivityManager().getActivity("hot");
		waitFor(() -> rows(hot, R.id.game_list) == 2);
		assertEquals("Star Racer", row(hot, R.id.game_list, 1, R.id.game_name).getText());

		// A pushed notification goes through the XMPP callback and must light the news badge on
		// the main screen.
		XMPPTransportSE.setMsgCallBack(new HandleMsgCallBack(app), app);
		XMPPTransportSE.deliver(new Gson().fromJson("{\"id\":9,\"title\":\"Hi\",\"content\":\"News\"}", ActivityNotification.class));
		waitFor(() -> main.findViewById(R.id.easygame_newicon).getVisibility() == View.VISIBLE);
	}

	@Test
	public void splashOfflineDialogThenNewAccountLoginAndRegisterScreen() throws Exception {
		// The store has version 2 of a game that is installed at version 1, which later gives the
		// update notification.
		store("\"games\":[{\"id\":1,\"packageName\":\"com.example.blockpuzzle\",\"versionCode\":2}]");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.blockpuzzle";
		installed.versionCode = 1;
		shadowOf(app.getPackageManager()).installPackage(installed);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the splash screen shows the offline dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		Dialog offline = ShadowDialog.getLatestDialog();
		assertTrue(offline.isShowing());
		// After the third dialog button, the test waits until the app marks itself online with a
		// stored user name and password.
		offline.findViewById(R.id.custom_dialog_third).performClick();

		waitFor(() -> UserPreferenceUtil.getBooleanPref(app, "isonline", false));
		String name = UserPreferenceUtil.getStringPref(app, "username", "");
		assertEquals("YOUR_DEFAULT_PASSWORD", UserPreferenceUtil.getStringPref(app, "userpass", ""));
		// Nine seconds of main-looper time pass before the logo screen is expected to be
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(logo.isFinishing());
		Intent register = shadowOf(app).getNextStartedActivity();
		assertEquals(RegisterSuccessActivity.class.getName(), register.getComponent().getClassName());
		// The register screen must receive the same user name that was stored.
		assertEquals(name, register.getStringExtra("name"));
		assertEquals(MultiDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// one installed game has a newer version in the store
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NotificationMgr.UPDATE_ID).extras.getString("android.text").startsWith("1 "));
	}

	@Test
	public void titleBarScreensSearchSettingsAndMessages() throws Exception {
		games();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Discards the LogoActivity intent so the next intent read is the search screen.
		shadowOf((Activity) main).getNextStartedActivity();
		main.findViewById(R.id.main_search).performClick();
		Intent search = shadowOf((Activity) main).getNextStartedActivity();
		Activity guess = Robolectric.buildActivity(GuesslikeActivity.class, search).setup().get();
		((EditText) guess.findViewById(R.id.game_search_key)).setText("word");
		guess.findViewById(R.id.game_search_btn).performClick();
		waitFor(() -> rows(guess, R.id.game_list) == 1);

		main.findViewById(R.id.main_setting).performClick();
		Activity settings = Robolectric.buildActivity(com.cyvitec.easygame.activity.SettingsActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.settings_remove_after_install).performClick();
		assertTrue(AppPreferencesUtil.getBooleanPref(app, "removeafterinstall", false));

		// Two notifications on the server; opening the messages screen must leave none unread.
		store("\"notifications\":[{\"id\":2,\"title\":\"Hi\",\"content\":\"Two\"},{\"id\":1,\"title\":\"Old\",\"content\":\"One\"}]");
		com.cyvitec.easygame.utils.SysInfoUtil info = new com.cyvitec.easygame.utils.SysInfoUtil(app);
		Activity messages = Robolectric.buildActivity(com.cyvitec.easygame.activity.SysInfoActivity.class).setup().get();
		waitFor(() -> rows(messages, R.id.sysinfo_list) == 2);
		assertEquals(0, info.getUnreadSysInfo());
	}

	private static void confirm(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void buyingOnTheHotTabNeedsTheBalanceAndATooLowOneOffersARecharge() throws Exception {
		games();
		UserPreferenceUtil.setStringPref(app, "username", "player1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf((Activity) main).getNextStartedActivity();
		main.getTabHost().setCurrentTab(1);
		Activity hot = main.getLocalActivityManager().getActivity("hot");
		waitFor(() -> rows(hot, R.id.game_list) == 2);
		// Row 1 is Star Racer, price 6.
		row(hot, R.id.game_list, 1, R.id.game_action).performClick();
		Dialog buy = ShadowDialog.getLatestDialog();
		confirm(R.id.custom_dialog_positive);
		// zero balance: the recharge prompt, which opens the recharge screen
		waitFor(() -> ShadowDialog.getLatestDialog() != buy);
		assertEquals(app.getString(R.string.balance_less_recharge),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText());
		confirm(R.id.custom_dialog_positive);
		assertEquals(RechargeActivity.class.getName(),
				shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());

		// a balance equal to the price is enough: the game is bought, then offered for download
		server.api("/easygame/pay/balance", p -> "6");
		row(hot, R.id.game_list, 1, R.id.game_action).performClick();
		confirm(R.id.custom_dialog_positive);
		waitFor(() -> row(hot, R.id.game_list, 1, R.id.game_action).getText().equals(app.getString(R.string.easygame_download)));
		assertEquals(1, server.count("/easygame/pay/buy"));
	}

	@Test
	public void aPaidGamesAdOpensTheBuyDialog() throws Exception {
		games();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity ads = main.getLocalActivityManager().getActivity("ads");
		waitFor(() -> rows(ads, R.id.ad_listview) == 3);
		ListView list = (ListView) ads.findViewById(R.id.ad_listview);
		((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0).performClick();
		// The price of 6 is shown with two decimals.
		assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText()
				.toString().contains("Buy Star Racer for 6.00 yuan"));
	}

	@Test
	public void personalCenterShowsThePointsEarned() throws Exception {
		// player1 has 7 points on the server; the user is registered and then made the current
		// user.
		store("\"points\":{\"player1\":7}");
		PayInfo.call(app, "/easygame/user/register", "name", "player1");
		UserPreferenceUtil.setStringPref(app, "username", "player1");
		Activity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		TextView points = (TextView) personal.findViewById(R.id.personal_point);
		waitFor(() -> points.getText().toString().equals("Points: 7"));
	}

	@Test
	public void storedUnreadMessageLightsTheNewBadge() throws Exception {
		NotificationUtil unread = new NotificationUtil();
		// An unread notification stored before start is enough to show the badge, with no server
		// reply needed.
		unread.setNotification(new Gson().fromJson("{\"id\":3,\"title\":\"Hi\"}", ActivityNotification.class));
		new com.cyvitec.easygame.utils.SysInfoUtil(app).setDefaultList(java.util.Arrays.asList(unread));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.easygame_newicon).getVisibility());
	}

	@Test
	public void rechargePlacesAnUnpaidOrderThatTheRecordShows() throws Exception {
		UserPreferenceUtil.setStringPref(app, "username", "player1");
		Activity pay = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		View spinner = pay.findViewById(R.id.recharge_money);
		spinner.performClick();
		// The spinner's popup is a private field, so it is read by reflection; textView3 is the
		// option that gives 50.
		PopupWindow amounts = ReflectionHelpers.getField(spinner, "mPopup");
		amounts.getContentView().findViewById(R.id.textView3).performClick();
		assertEquals(app.getString(R.string.money_to_glod_label, 50), ((TextView) pay.findViewById(R.id.gold)).getText());
		pay.findViewById(R.id.recharge_bt).performClick();
		waitFor(() -> server.count("/easygame/pay/recharge") == 1);

		pay.findViewById(R.id.recharge_record).performClick();
		Activity record = Robolectric.buildActivity(RechageRecordActivity.class, shadowOf(pay).getNextStartedActivity())
				.setup().get();
		waitFor(() -> rows(record, R.id.list_record) == 1);
		// The record row ends with amount 50.0 and status pending; the stored balance stays 0.0.
		assertTrue(row(record, R.id.list_record, 0, R.id.tv2).getText().toString().endsWith(":50.0:pending"));
		assertEquals("0.0", UserPreferenceUtil.getStringPref(app, "usermoney", ""));

		// an error reply that is a bare code shows the empty text
		server.api("/easygame/pay/rechargelog", p -> "500");
		Activity failed = Robolectric.buildActivity(RechageRecordActivity.class).setup().get();
		waitFor(() -> failed.findViewById(R.id.no_content).getVisibility() == View.VISIBLE);
	}

	@Test
	public void adLayoutThatIsNotJsonKeepsTheShownAdsAndIsNotCached() throws Exception {
		games();
		// The ad layout reply is HTML, not JSON.
		server.api("/easygame/ads", p -> "<html>Server busy</html>");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity ads = main.getLocalActivityManager().getActivity("ads");
		waitFor(() -> server.count("/easygame/ads") == 1);
		// The sleep and idle let the failed reply reach the main thread before rows are counted; 2
		// rows means the bundled ads stayed.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows(ads, R.id.ad_listview));
		// The cached ad layout still starts with a bracket, so the HTML reply was not stored.
		assertTrue(AppPreferencesUtil.getStringPref(app, "ad_main", "").startsWith("["));
	}

	@Test
	public void headerWithTheSettingButtonShowsItsLeftButton() {
		HeaderView header = new HeaderView(app,
				Robolectric.buildAttributeSet().addAttribute(R.attr.headerLeft, "" + HeaderView.HEADER_SETTING).build());
		assertEquals(View.VISIBLE, header.findViewById(R.id.header_lbtn).getVisibility());
	}
}
