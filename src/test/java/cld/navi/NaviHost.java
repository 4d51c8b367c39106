package cld.navi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceHolder;

import cld.navi.k3618.mainframe.NaviMainActivity;
import cld.navi.k3618.mainframe.R;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part in starting the app under Robolectric, and the tests' helper for it.
 * Run alone: mvn -q test -Dtest=NaviHost [-Dnavi.nocard=true]
 */
@RunWith(RobolectricTestRunner.class)
public class NaviHost {
	/** Lines the engine stand-in printed ("engine: ..."), in order. */
	static final List<String> engineLines = Collections.synchronizedList(new ArrayList<String>());

	static {
		final PrintStream out = System.out;
		System.setOut(new PrintStream(out, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("engine: "))
					engineLines.add(line);
				super.println(line);
			}
		});
	}

	/** Puts the NaviOne map folder on the emulated, mounted external storage, or takes it away. */
	static File mapCard(boolean present) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File naviOne = new File(Environment.getExternalStorageDirectory(), NaviPath.NAVIONE_DIR);
		if (present)
			naviOne.mkdirs();
		else
			naviOne.delete();
		return naviOne;
	}

	/** Starts the launcher as the system does. */
	static ActivityController<NaviMainActivity> launch() {
		engineLines.clear();
		return Robolectric.buildActivity(NaviMainActivity.class).setup();
	}

	/** The controller of the MainActivity startMain started last. */
	static ActivityController<MainActivity> mainController;

	/** Launches with the map card, follows the started intent into MainActivity, creates its surface. */
	static MainActivity startMain() {
		mapCard(true);
		Intent started = shadowOf(launch().get()).getNextStartedActivity();
		mainController = Robolectric.buildActivity(MainActivity.class, started).setup();
		MainActivity main = mainController.get();
		createSurface(main);
		return main;
	}

	/** startMain, then waits until the engine thread is up and forgets the engine's lines so far. */
	static MainActivity startReady() {
		MainActivity main = startMain();
		assertNotNull(awaitEngine("engine: message 1,"));
		engineLines.clear();
		return main;
	}

	/** The last broadcast the app sent with that action, or null. */
	static Intent lastSent(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--)
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		return null;
	}

	/** The system's part when the window shows: MainView's surface is created. */
	static void createSurface(MainActivity main) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
				main.findViewById(R.id.fittableview))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
	}

	/** Waits up to 5 s for an engine line that starts with the prefix; runs the UI looper meanwhile. */
	static String awaitEngine(String prefix) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			synchronized (engineLines) {
				for (String line : engineLines)
					if (line.startsWith(prefix))
						return line;
			}
			ShadowLooper.idleMainLooper();
			NaviUtils.sleepThread(10);
		}
		return null;
	}

	/** The start: prints what the app shows. */
	@Test
	public void start() {
		if (Boolean.getBoolean("navi.nocard")) {
			mapCard(false);
			launch();
			ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			System.out.println("host: dialog shown: " + dialog.getTitle() + " / " + dialog.getMessage());
			return;
		}
		MainActivity main = startMain();
		System.out.println("host: started " + main.getClass().getName());
		awaitEngine("engine: message 1,");
		main.finish();
		System.out.println("host: finished " + main.getClass().getName());
	}
}
