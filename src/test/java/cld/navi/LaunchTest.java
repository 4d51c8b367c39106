/*
 * Robolectric tests of the start path and the main screen. With a map card, NaviMainActivity
 * starts MainActivity and finishes. Without one, it shows a warning whose positive button finishes
 * it. The other tests check that the application hands out the running activity and its wrapper,
 * and that a configuration change keeps the same activity. They also follow the engine thread
 * through the log lines NaviHost.awaitEngine waits for. Each test finishes its main activity at
 * the end.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;

import cld.navi.k3618.mainframe.NaviMainActivity;
import cld.navi.k3618.mainframe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Launch, the application hook and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchWithCardStartsMainActivity() {
		NaviHost.mapCard(true);
		NaviMainActivity launcher = NaviHost.launch().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The launcher finishes itself after handing off to the main screen.
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void launchWithoutCardWarnsAndOkFinishes() {
		NaviHost.mapCard(false);
		NaviMainActivity launcher = NaviHost.launch().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Without a card nothing is started while the warning shows.
		assertEquals(null, shadowOf(launcher).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper lets anything the click posted run before the check.
		ShadowLooper.idleMainLooper();
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void applicationReachesRunningMainActivity() {
		MainActivity main = NaviHost.startReady();
		NaviApplication app = (NaviApplication) RuntimeEnvironment.getApplication();
		assertSame(main, app.getMain());
		assertSame(main.mNaviMsgWrapper, app.getWrapper());
		// An application-level configuration change is passed on, after which a message 1 engine
		// line must be found.
		app.onConfigurationChanged(new Configuration());
		assertNotNull(NaviHost.awaitEngine("engine: message 1,"));
		main.finish();
	}

	@Test
	public void mainScreenHandlesAConfigurationChangeItself() {
		MainActivity main = NaviHost.startReady();
		Configuration night = new Configuration(main.getResources().getConfiguration());
		night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_CAR;
		// Night car mode is applied to the running controller. The same instance, not destroyed,
		// shows the activity handles the change itself instead of being recreated.
		NaviHost.mainController.configurationChange(night);
		assertSame(main, NaviHost.mainController.get());
		assertFalse(main.isDestroyed());
		assertNotNull(NaviHost.awaitEngine("engine: message 1,"));
		main.finish();
	}

	@Test
	public void mainScreenRunsTheEngineThread() throws Exception {
		MainActivity main = NaviHost.startMain();
		assertTrue(main.findViewById(R.id.fittableview) instanceof MainView);
		assertTrue(main.findViewById(R.id.fittableviewhw) instanceof HandwriteView);
		// The engine logs message 0 then 1 after start, 2 after onPause and 4 after finish.
		assertNotNull(NaviHost.awaitEngine("engine: message 0,"));
		assertNotNull(NaviHost.awaitEngine("engine: message 1,"));
		main.onPause();
		assertNotNull(NaviHost.awaitEngine("engine: message 2,"));
		main.finish();
		assertNotNull(NaviHost.awaitEngine("engine: message 4,"));
		// The join is capped at 2000 ms, so a thread that never ends fails the assertion instead
		// of hanging the test.
		main.mMainThread.join(2000);
		assertTrue(!main.mMainThread.isAlive());
	}
}
