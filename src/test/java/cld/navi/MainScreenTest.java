/*
 * Exercises the receivers and the main activity under Robolectric: auto start, ignition, touch and
 * key forwarding, timers, dialogs, JSON requests, day/night, auto exit and the FM rate exchange.
 * Tests that need the running engine call start, which goes through NaviHost.startReady, and
 * finishMain closes whatever activity a test left open. Broadcasts go through send, which idles
 * the main looper so the receivers have run before the next assertion. Results are read from
 * NaviHost.engineLines, either by awaiting one line or by collecting the words of one message type
 * with words.
 */
package cld.navi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cld.navi.k3618.mainframe.NaviMainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * Auto start, ignition, and the main screen's input, timers, dialogs, JSON requests, day/night,
 * auto exit and FM rate, with the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity main;

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private void start() {
		main = NaviHost.startReady();
	}

	/**
	 * Runs after every test; the isFinishing check skips tests that already finished the activity
	 * themselves, such as the auto exit test.
	 */
	@After
	public void finishMain() {
		if (main != null && !main.isFinishing())
			main.finish();
	}

	private static void send(Intent intent) {
		// Without the idle that follows, the receiver would not yet have run when the caller
		// asserts on started activities or preferences.
		app().sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0; x and y are view pixels, which the
		// activity divides by MainView.msx and msy before sending.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void key(int code) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** The extra's words of each engine line of that message type, in order. */
	private static List<String> words(int type) {
		// Holds the list's lock while iterating, because the engine thread appends lines
		// concurrently. Each result is the text after "bytes: ", so "engine: message 5, 24 bytes:
		// 24 1 150 100 0 0" gives "24 1 150 100 0 0".
		List<String> words = new ArrayList<String>();
		synchronized (NaviHost.engineLines) {
			for (String line : NaviHost.engineLines)
				if (line.startsWith("engine: message " + type + ","))
					words.add(line.substring(line.indexOf("bytes: ") + 7));
		}
		return words;
	}

	private static void click(AlertDialog dialog, int button, String expected) {
		// Clearing first lets the final check require that the click produced exactly one engine
		// line, the expected one.
		NaviHost.engineLines.clear();
		dialog.getButton(button).performClick();
		assertNotNull(NaviHost.awaitEngine("engine: dialog button"));
		assertEquals(Arrays.asList(expected), NaviHost.engineLines);
	}

	@Test
	public void autoStartBroadcastStartsTheLauncher() {
		// A Stop command starts nothing; only Start opens the launcher activity.
		send(new Intent("android.NaviOne.AutoStartReceiver").putExtra("CMD", "Stop"));
		assertNull(shadowOf(app()).getNextStartedActivity());
		send(new Intent("android.NaviOne.AutoStartReceiver").putExtra("CMD", "Start"));
		assertEquals(NaviMainActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ignitionOffStoresForegroundAndIgnitionOnRelaunchesOnlyThen() {
		// With acc 1 and no stored flag, the launcher is started by its action.
		Intent on = new Intent("com.stcloud.drive.EVT_ACC_STATUS").putExtra("acc", "1");
		send(on);
		assertEquals("cld.navi.k3618.mainframe.NaviMainActivity",
				shadowOf(app()).getNextStartedActivity().getAction());
		// With another app's activity on top, acc 0 kills the process and stores the foreground
		// flag as false, so the next acc 1 starts nothing.
		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("other.app", "other.app.Main");
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(other));
		send(new Intent("com.stcloud.drive.EVT_ACC_STATUS").putExtra("acc", "0"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(app().getSharedPreferences("IsNaviForeground", 0).getBoolean("flag", true));
		send(on);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void touchAndKeyEventsReachTheEngineScaled() {
		start();
		// At scale 2 the touch at 300,200 reaches the engine as 150,100; in the words, 24 is the
		// length and 1 the touch-down code, and peekControlEvent yields the same event as its six
		// ints.
		MainView.msx = 2f;
		MainView.msy = 2f;
		touch(MotionEvent.ACTION_DOWN, 300, 200);
		assertNotNull(NaviHost.awaitEngine("engine: message 5, 24 bytes: 24 1 150 100 0 0"));
		int[] args = new int[6];
		assertEquals(0, main.peekControlEvent(args));
		assertArrayEquals(new int[] { 1, 0, 150, 100, 0, 0 }, args);
		// DPAD_CENTER's key code 23 follows code 4 in a 12-byte message 6.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNotNull(NaviHost.awaitEngine("engine: message 6, 12 bytes: 12 4 23"));
	}

	@Test
	public void movesAreFilteredAndTouchesClampedToTheEngineScreen() {
		start();
		MainView.msx = 1f;
		MainView.msy = 1f;
		// At scale 1 positions pass unchanged. The move under 3 px is dropped, the move to 150 is
		// sent as code 3, and the move after the filter flag is set is dropped; the lift clears
		// the flag and is sent clamped from 900,600 to 799,479.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 102, 101); // under 3 px from the touch-down
		touch(MotionEvent.ACTION_MOVE, 150, 100);
		main.setIsNeedFilterMoveMsg(true);
		touch(MotionEvent.ACTION_MOVE, 200, 100);
		touch(MotionEvent.ACTION_UP, 900, 600);
		assertFalse(main.getIsNeedFilterMoveMsg());
		assertNotNull(NaviHost.awaitEngine("engine: message 5, 24 bytes: 24 2"));
		assertEquals(Arrays.asList("24 1 100 100 0 0", "24 3 150 100 0 0", "24 2 799 479 0 0"), words(5));
	}

	@Test
	public void floodAndScreenOffGuardsHoldInputBack() {
		start();
		// Blocking the main handler on a latch keeps queued events from being taken, so three
		// pending lifts make the next touch-down refused; checkControlEventDispose then counts 3
		// lifts and no touch-down.
		final CountDownLatch hold = new CountDownLatch(1);
		MainActivity.mHandler.post(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		for (int i = 0; i < 3; i++)
			touch(MotionEvent.ACTION_UP, 10, 10);
		touch(MotionEvent.ACTION_DOWN, 20, 20); // three touch-ups not yet taken: refused
		assertEquals(3, main.checkControlEventDispose(MainActivity.CTL_TOUCH_UP));
		assertEquals(0, main.checkControlEventDispose(MainActivity.CTL_TOUCH_DOWN));
		// After the release, key A shows that input flows again. With screen state 0 the touch and
		// key B are dropped; back at MAIN_SCREEN_STATE_ON, key C's code 31 is the only key word
		// and no touch was sent.
		hold.countDown();
		key(KeyEvent.KEYCODE_A);
		assertNotNull(NaviHost.awaitEngine("engine: message 6,"));
		NaviHost.engineLines.clear();
		main.setMainScreenState(0);
		touch(MotionEvent.ACTION_DOWN, 30, 30);
		key(KeyEvent.KEYCODE_B);
		main.setMainScreenState(MainActivity.MAIN_SCREEN_STATE_ON);
		key(KeyEvent.KEYCODE_C);
		assertNotNull(NaviHost.awaitEngine("engine: message 6,"));
		assertEquals(Arrays.asList("12 4 31"), words(6));
		assertTrue(words(5).isEmpty());
	}

	@Test
	public void timerTicksReachTheEngineWithTheirId() {
		start();
		// Timer 5 with period 10 keeps ticking: after the lines are cleared a second message 7
		// with id 5 must still arrive, and stopTimer then returns 0.
		assertEquals(0, main.startTimer(5, 10));
		assertNotNull(NaviHost.awaitEngine("engine: message 7, 8 bytes: 8 5"));
		NaviHost.engineLines.clear();
		assertNotNull(NaviHost.awaitEngine("engine: message 7, 8 bytes: 8 5"));
		assertEquals(0, main.stopTimer(5));
	}

	@Test
	public void timerIdsAndPeriodsAreBoundedAndResetReschedules() {
		start();
		// Ids -1 and 150 and a negative period are refused with -1; id 149 with period 0 is
		// accepted and fires.
		assertEquals(-1, main.startTimer(-1, 0));
		assertEquals(-1, main.startTimer(150, 0));
		assertEquals(-1, main.startTimer(3, -1));
		assertEquals(-1, main.stopTimer(-1));
		assertEquals(-1, main.stopTimer(150));
		assertEquals(0, main.startTimer(149, 0));
		assertNotNull(NaviHost.awaitEngine("engine: message 7, 8 bytes: 8 149"));
		// Clearing here shows that the tick seen after resetTimer is a new one.
		NaviHost.engineLines.clear();
		main.resetTimer(); // as the time monitor does when the clock goes back
		assertNotNull(NaviHost.awaitEngine("engine: message 7, 8 bytes: 8 149"));
	}

	@Test
	public void messageDialogAnswersTheEngine() {
		start();
		// With 0 and 0 as the first two arguments the dialog is a plain message; its positive
		// button answers the engine with button 1.
		main.popupDialog(0, 0, "Title", "Text");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Text", shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE, "engine: dialog button 1");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void gpsSettingButtonsProgressDialogAndClose() {
		start();
		// Type 1 is the GPS settings prompt, where positive answers 0 and negative answers 1. Id 1
		// is a progress dialog: closeDialog refuses id 2 with -1 and closes id 1 with 0.
		main.popupDialog(0, 1, "GPS", "Open GPS settings?");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE, "engine: dialog button 0");
		main.popupDialog(0, 1, "GPS", "Open GPS settings?");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE, "engine: dialog button 1");
		main.popupDialog(1, 0, "Wait", "Working");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(-1, main.closeDialog(2));
		assertEquals(0, main.closeDialog(1));
		assertFalse(progress.isShowing());
	}

	@Test
	public void dialogPoppedOffTheUiThreadReplacesTheOneShown() throws Exception {
		start();
		// Showing id 0 from another thread must dismiss the progress dialog shown as id 1 and
		// leave the new alert showing.
		popupOffTheUiThread(1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		popupOffTheUiThread(0);
		assertFalse(progress.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private void popupOffTheUiThread(final int id) throws Exception {
		// join waits for the call on the plain thread, then idling the main looper runs whatever
		// the call posted to the UI thread.
		Thread engine = new Thread(() -> main.popupDialog(id, 0, "Title", "Text"));
		engine.start();
		engine.join();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void browseModeDelaysTapsAndSendsTheCachedOneFirst() {
		start();
		MainView.msx = 1f;
		MainView.msy = 1f;
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// After the drag is sent as code 3, a tap is held back at least 150 ms before it is sent.
		touch(MotionEvent.ACTION_MOVE, 150, 100); // the drag puts the engine in browse mode
		assertNotNull(NaviHost.awaitEngine("engine: message 5, 24 bytes: 24 3"));
		long tapped = System.nanoTime();
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		assertNotNull(NaviHost.awaitEngine("engine: message 5, 24 bytes: 24 1 200 200"));
		assertTrue(System.nanoTime() - tapped >= 150_000_000L);
		// The 300 tap is held back; the 400 touch-down within the delay forces the cached 300 down
		// and lift out ahead of the 400 ones.
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		touch(MotionEvent.ACTION_UP, 300, 300);
		touch(MotionEvent.ACTION_DOWN, 400, 400); // within the delay: the cached 300 goes first
		NaviUtils.sleepThread(50); // so that the 400 lift's timer fires after its touch-down's
		touch(MotionEvent.ACTION_UP, 400, 400);
		assertNotNull(NaviHost.awaitEngine("engine: message 5, 24 bytes: 24 1 400 400"));
		assertNotNull(NaviHost.awaitEngine("engine: message 5, 24 bytes: 24 2 400 400"));
		// Order is checked by index in the collected code 5 words: each 300 event must be present
		// and must come before the matching 400 event.
		List<String> sent = words(5);
		assertTrue(sent.indexOf("24 1 300 300 0 0") >= 0);
		assertTrue(sent.indexOf("24 1 300 300 0 0") < sent.indexOf("24 1 400 400 0 0"));
		assertTrue(sent.indexOf("24 2 300 300 0 0") >= 0);
		assertTrue(sent.indexOf("24 2 300 300 0 0") < sent.indexOf("24 2 400 400 0 0"));
	}

	@Test
	public void jsonRequestsListInstallAndStartApps() throws Exception {
		start();
		// APP gets one apk and one text file and GPS_LOG one .LOG file; type 2 lists only the apk
		// and type 6 only the log. Type 3 opens the named apk by file URI, type 4 returns text
		// naming the launcher class, type 5 starts the named package's launcher, and
		// sendJsonMsgToNavi returns ret 0 and forwards the JSON to the engine.
		File data = new File(Environment.getExternalStorageDirectory(), NaviPath.NAVIONE_DIR);
		File apk = new File(data, "APP/a.apk");
		apk.getParentFile().mkdirs();
		apk.createNewFile();
		new File(data, "APP/notes.txt").createNewFile();
		new File(data, "GPS_LOG").mkdirs();
		new File(data, "GPS_LOG/day.LOG").createNewFile();
		assertEquals("[\"a.apk\"]", main.msgHandlerForJson("{\"type\":2}"));
		assertEquals("[\"day.LOG\"]", main.msgHandlerForJson("{\"type\":6}"));
		main.msgHandlerForJson("{\"type\":3,\"filename\":\"a.apk\"}");
		assertEquals(Uri.fromFile(apk), shadowOf(app()).getNextStartedActivity().getData());
		assertTrue(main.msgHandlerForJson("{\"type\":4}").contains(NaviMainActivity.class.getName()));
		main.msgHandlerForJson("{\"type\":5,\"packageName\":\"" + app().getPackageName() + "\"}");
		assertEquals(NaviMainActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, main.sendJsonMsgToNavi(new JSONObject("{\"type\":101}")).getInt("ret"));
		assertNotNull(NaviHost.awaitEngine("engine: json {\"type\":101}"));
	}

	@Test
	public void installRefusesAFileOutsideTheAppFolder() throws Exception {
		start();
		// A name that climbs out of APP with .. must start no activity.
		main.msgHandlerForJson("{\"type\":3,\"filename\":\"../x.apk\"}");
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void dayAndNightReachTheEngine() {
		start();
		// Night sends message 23 with the words 2 1, and day sends it with 2 0.
		send(new Intent("android.NaviOne.CldStdLightReceiver").putExtra("CLDLIGHT", "MODE_NIGHT"));
		assertNotNull(NaviHost.awaitEngine("engine: message 23, 12 bytes: 12 2 1"));
		send(new Intent("android.NaviOne.CldStdLightReceiver").putExtra("CLDLIGHT", "MODE_DAY"));
		assertNotNull(NaviHost.awaitEngine("engine: message 23, 12 bytes: 12 2 0"));
	}

	@Test
	public void autoExitBroadcastFinishesTheMainScreen() {
		start();
		// The broadcast finishes the activity, and the engine gets message 4.
		send(new Intent("android.NaviOne.AutoExitReceiver"));
		assertTrue(main.isFinishing());
		assertNotNull(NaviHost.awaitEngine("engine: message 4,"));
	}

	@Test
	public void fmRateIsAskedThenSetAndReported() throws Exception {
		start();
		// Asking for rate 9750 returns ret 1 at once and starts a three-step exchange: the FM
		// status is asked, an Open reply makes the app ask for the current rate, and the rate
		// reply makes it set 9750, after which the engine gets a type 100 success JSON.
		assertEquals("{\"ret\":1}", main.msgHandlerForJson("{\"type\":1,\"rate\":9750}"));
		assertEquals("getFMStatus", NaviHost.lastSent("android.NaviOne.FM").getStringExtra("FMControl"));
		send(new Intent("android.NaviOne.FMResponse").putExtra("FMStatus", "Open"));
		assertEquals("getFMRate", NaviHost.lastSent("android.NaviOne.FM").getStringExtra("FMControl"));
		send(new Intent("android.NaviOne.FMResponse").putExtra("Rate", 8800L));
		Intent set = NaviHost.lastSent("android.NaviOne.FM");
		assertEquals("setFMRate", set.getStringExtra("FMControl"));
		assertEquals(9750L, set.getLongExtra("Rate", 0));
		assertNotNull(NaviHost.awaitEngine("engine: json {\"type\":100,\"msg\":\"success\"}"));
	}
}
