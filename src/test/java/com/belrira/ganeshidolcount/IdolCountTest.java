/*
 * Runs the app under Robolectric against the stubs IdolService, which is started on the port of
 * BuildConfig.SERVICE_URL before each test and stopped after it, so every test starts with
 * operator totals at 0. Helpers log in by typing a number and clicking, then wait for Volley's
 * replies by polling and idling the main looper. Other helpers read view text, shared preferences
 * and the newest database row. The tests cover login, skipping login, counting by button, volume
 * key and screen-off broadcast, logout with and without the service, and back.
 */
package com.belrira.ganeshidolcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.IdolService;

// What the app does, run from the launcher activity against the IdolService stand-in
@RunWith(RobolectricTestRunner.class)
public class IdolCountTest {

	HttpServer service;

	@Before
	public void startService() throws Exception {
		// The stub reads stubs/operators.csv relative to the working directory, so tests must run
		// from the project root.
		service = IdolService.start(URI.create(BuildConfig.SERVICE_URL).getPort());
	}

	@After
	public void stopService() {
		service.stop(0);
	}

	// Volley answers on its own thread and posts to the paused main looper: idle it until done
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 25 ms, about 5 seconds. Each sleep gives Volley's thread time to
		// post its reply, and each idle runs what it posted. If the condition is still false after
		// that, the assertion fails the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static MainActivity typeMobile(String mobileNo) {
		// setup() runs create, start and resume, so a stored login flag makes this activity finish
		// inside onCreate.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.mobile)).setText(mobileNo);
		// The click only queues the request, so callers must await its effect.
		main.findViewById(R.id.login).performClick();
		return main;
	}

	static ActivityController<HomeActivity> login() throws InterruptedException {
		// Must match an operator in operators.csv. The tests expect id 1 and "Ravi Patil" for this
		// number.
		MainActivity main = typeMobile("9876543210");
		// peek leaves the intent in place so that getNextStartedActivity below can take it.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(main.isFinishing());
		// Home is built from the exact intent MainActivity started, so it receives whatever that
		// intent carries.
		return Robolectric.buildActivity(HomeActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The loop walks every row and keeps the last, giving "count avg" for the newest row, or null
	 * when the table is empty.
	 */
	static String storedCount() {
		Cursor c = new DatabaseAdapter(RuntimeEnvironment.getApplication()).getCounts();
		String count = null;
		while (c.moveToNext()) {
			count = c.getString(0) + " " + c.getString(1);
		}
		c.close();
		return count;
	}

	// Each request queue keeps four network dispatcher threads until it is stopped
	static long volleyThreads() {
		// NetworkDispatcher threads are counted before and after an action to see whether a queue
		// was left running or was stopped.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	@Test
	public void knownMobileLogsInAndHomeShowsOperator() throws Exception {
		HomeActivity home = login().get();
		assertEquals(1, prefs("data").getInt("id", 0));
		assertEquals("9876543210", prefs("data").getString("mobile", ""));
		assertEquals("Ravi Patil", text(home, R.id.name));
		assertEquals("MH-01-CR-4521", text(home, R.id.crno));
		assertEquals("Crane Operator", text(home, R.id.rank));
		assertEquals("Girgaon Chowpatty", text(home, R.id.area));
		// A fresh service has total 0 and average 0, so Home shows "0" and "0 Mins", and a row
		// holding those login values is expected.
		assertEquals("0", text(home, R.id.count_tv));
		assertEquals("0 Mins", text(home, R.id.avg));
		assertEquals("0 0", storedCount());
	}

	@Test
	public void emptyOrUnknownMobileStaysOnLogin() throws Exception {
		typeMobile(" ");
		assertEquals("Please enter your mobile number", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		MainActivity unknown = typeMobile("9000000000");
		// The earlier "Please enter" toast guarantees a non-null latest toast, so startsWith
		// cannot throw while waiting.
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("Login failed"));
		assertFalse(unknown.isFinishing());
		assertNull(shadowOf(unknown).getNextStartedActivity());
		assertEquals("", prefs("LoginPrefs").getString("logged", ""));
	}

	@Test
	public void loggedInStartGoesStraightHome() throws Exception {
		// The logged flag written by this login persists in shared preferences for the rest of the
		// test.
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(main.isFinishing());
		assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void plusThenMinusCount() throws Exception {
		HomeActivity home = login().get();
		long threads = volleyThreads();
		home.findViewById(R.id.plus).performClick();
		await(() -> text(home, R.id.count_tv).equals("1"));
		// The average stays 0 because the stub divides whole minutes between the first and latest
		// count by the total. Both counts fall within one minute, giving 0 / 1 = 0.
		assertEquals("1 0", storedCount());
		home.findViewById(R.id.minus).performClick();
		await(() -> text(home, R.id.count_tv).equals("0"));
		assertEquals("0 Mins", text(home, R.id.avg));
		assertEquals("0 0", storedCount());
		// Counting requests are expected to leave no extra dispatcher threads running.
		assertEquals(threads, volleyThreads());
	}

	@Test
	public void volumeUpOnReleaseAndDownOnPressCount() throws Exception {
		HomeActivity home = login().get();
		// Volume up is expected to count only on release, so both the down and up events are sent.
		// Volume down counts on press alone.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		await(() -> text(home, R.id.count_tv).equals("1"));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		await(() -> text(home, R.id.count_tv).equals("0"));
		assertEquals("0 0", storedCount());
	}

	@Test
	public void screenOffCountsOneUntilHomeIsDestroyed() throws Exception {
		ActivityController<HomeActivity> home = login();
		long threads = volleyThreads();
		home.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		await(() -> "1 0".equals(storedCount()));
		assertEquals(threads, volleyThreads());
		home.destroy();
		// Destroying Home is expected to stop its queue, removing four dispatcher threads, and to
		// unregister its screen receiver, which is checked through ACTION_SCREEN_ON.
		await(() -> volleyThreads() == threads - 4);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
	}

	@Test
	public void unknownOperatorCountChangesNothing() throws Exception {
		// Id 99 is not in operators.csv, so the stub answers "null" for both values. The display
		// and the stored row are expected to keep 5 and 2 from these preferences. The "up" log
		// entry is awaited as the sign that the reply arrived.
		prefs("data").edit().putInt("id", 99).putString("TotalIdols", "5").putString("AvgTime", "2").commit();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.plus).performClick();
		await(() -> !ShadowLog.getLogsForTag("up").isEmpty());
		assertEquals("5", text(home, R.id.count_tv));
		assertEquals("5 2", storedCount());
	}

	@Test
	public void logoutEmptiesTableAndPrefsAndOpensLogin() throws Exception {
		HomeActivity home = login().get();
		home.findViewById(R.id.logout).performClick();
		await(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertNull(storedCount());
		assertEquals("", prefs("LoginPrefs").getString("logged", ""));
		assertFalse(prefs("data").contains("id"));
		// After logout, a screen-off broadcast must add no row, and a new MainActivity must stay
		// on the login screen.
		home.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(storedCount());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(main.isFinishing());
	}

	@Test
	public void logoutWithoutServiceShowsToastAndDismissesDialog() throws Exception {
		HomeActivity home = login().get();
		// With the server stopped the request fails, so the error path must dismiss the dialog and
		// leave the login flag and Home in place.
		service.stop(0);
		home.findViewById(R.id.logout).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> ShadowToast.getLatestToast() != null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(home.isFinishing());
		assertEquals("logged", prefs("LoginPrefs").getString("logged", ""));
	}

	@Test
	public void backFinishesHome() throws Exception {
		HomeActivity home = login().get();
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
