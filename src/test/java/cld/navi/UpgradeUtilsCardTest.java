/*
 * Exercises the app's self-upgrade, position-service update check, engine helpers and card-removal
 * handling under Robolectric. Each test checks the side effects through shadows: started
 * activities and services, scheduled alarms, recorded process kills, dialogs, shared preferences
 * and the engine lines returned by NaviHost.awaitEngine. The apk helper builds real APK files by
 * running aapt on the host, so every test that calls it needs aapt on the PATH and the framework
 * resource APK at the fixed path. installService puts a fake position-service package into the
 * package manager so that version comparisons have an installed version to compare against.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import cld.navi.k3618.mainframe.NaviMainActivity;
import cld.navi.upgrade.NaviUpgrade;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** Self upgrade, position service update, engine utilities and card removal. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeUtilsCardTest {
	/**
	 * SERVICE is the position-service package name, used both for the fake installed package and
	 * inside generated APKs. APK_TYPE is the MIME type every install intent is checked for.
	 */
	static final String SERVICE = "cld.navi.position.frame", APK_TYPE = "application/vnd.android.package-archive";
	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so APKs and files made by
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The smallest APK the package manager reads: a bare manifest packed by aapt. */
	File apk(File dir, String name, String pkg, int versionCode) throws Exception {
		// Each call writes its manifest into a new folder, so several APKs built in one test never
		// overwrite each other's manifest.
		File manifest = new File(tmp.newFolder(), "AndroidManifest.xml");
		// Only the package name and versionCode change between generated APKs. For example,
		// apk(dir, "a.apk", pkg, 2) yields an APK whose versionCode is 2.
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\"/>").getBytes());
		File apk = new File(dir, name);
		// aapt must exit with 0. If the binary is missing, start() throws and the test fails
		// instead of going on with no APK. -I links against the framework resources so the
		// android: attributes resolve.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		return apk;
	}

	/**
	 * Registers SERVICE with the given versionCode. applicationInfo carries the same package name,
	 * so lookups that go through it agree with the PackageInfo.
	 */
	static void installService(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = SERVICE;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = SERVICE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void upgradeFromMainActivity() throws Exception {
		MainActivity main = NaviHost.startMain();
		NaviUpgrade upgrade = main.mNaviUpgrade;
		File apk = apk(tmp.getRoot(), "self.apk", main.getPackageName(), 2);
		// A path that does not exist returns 1 and starts nothing.
		assertEquals(1, upgrade.upgradeApplication(apk.getPath() + ".gone", true, false));
		assertEquals(0, upgrade.upgradeApplication(apk.getPath(), true, false));
		// Runs the main-thread work that upgradeApplication posted before the started activity is
		// read.
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals(APK_TYPE, install.getType());
		// silent install: runs "pm install -r" on the host, where no pm is found (IOException caught)
		shadowOf(main.getApplication()).grantPermissions("android.permission.INSTALL_PACKAGES");
		upgrade.upgradeApplication(apk.getPath(), true, false);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(main).getNextStartedActivity());
		// the failed install clears the auto-reboot flag again
		for (int i = 0; i < 500 && main.getSharedPreferences("NaviUpgrade", 0).contains("AutoReboot"); i++)
			NaviUtils.sleepThread(10);
		assertFalse(main.getSharedPreferences("NaviUpgrade", 0).contains("AutoReboot"));
		// A null path with the last flag true takes the restart path: an alarm for
		// NaviMainActivity, a process kill and a finishing activity.
		upgrade.upgradeApplication(null, true, true);
		ShadowLooper.idleMainLooper();
		AlarmManager alarms = main.getSystemService(AlarmManager.class);
		// The alarm's PendingIntent is unwrapped through its shadow to the intent it would fire.
		Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(NaviMainActivity.class.getName(), restart.getComponent().getClassName());
		// ShadowProcess only records the kill, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void upgradeDialogMountsProcessesAndPackages() throws Exception {
		MainActivity main = NaviHost.startMain();
		NaviUpgrade upgrade = main.mNaviUpgrade;
		// No message has been set, so the dialog shows its default text "no info".
		upgrade.showDialog(true, 50);
		ShadowLooper.idleMainLooper();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("no info", shadowOf(dialog).getMessage().toString());
		upgrade.closeDialog();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());

		List<String> mounts = Arrays.asList(upgrade.getMountPoints(false).split(";"));
		// getMountPoints returns a semicolon-separated list. Comparing its size with a HashSet of
		// it proves that no mount point appears twice.
		assertEquals(new HashSet<String>(mounts).size(), mounts.size());
		assertTrue(mounts.contains(Environment.getExternalStorageDirectory().getPath()));
		for (String mount : mounts)
			assertTrue(new File(mount).canRead());

		ActivityManager am = main.getSystemService(ActivityManager.class);
		// Only SERVICE is listed as running, so the name with ".other" appended must not count as
		// alive.
		shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(SERVICE, 1, null)));
		assertTrue(upgrade.isProcessAlive(SERVICE));
		assertFalse(upgrade.isProcessAlive(SERVICE + ".other"));
		assertEquals(0, upgrade.terminateProcess(SERVICE));
		// The shadow records the package passed to killBackgroundProcesses, which shows that
		// terminateProcess killed SERVICE.
		assertEquals(SERVICE, shadowOf(am).getBackgroundPackage());
		// A class name without a dot returns 1. With a dot, the text before the last dot is the
		// package: SERVICE + ".Main" starts the component (SERVICE, SERVICE + ".Main").
		assertEquals(1, upgrade.launchProcess("nodot", "", false));
		assertEquals(0, upgrade.launchProcess(SERVICE + ".Main", "", false));
		assertEquals(new ComponentName(SERVICE, SERVICE + ".Main"), shadowOf(main).getNextStartedActivity().getComponent());

		// An APK counts as compatible only when its package is this app's own, whatever its
		// versionCode.
		assertTrue(upgrade.isPackageCompatiable(apk(tmp.getRoot(), "a.apk", main.getPackageName(), 1).getPath()));
		assertFalse(upgrade.isPackageCompatiable(apk(tmp.getRoot(), "b.apk", SERVICE, 1).getPath()));
		main.finish();
	}

	@Test
	public void launcherOffersNewerPositionService() throws Exception {
		// Version 3 is installed and the card holds version 4. The launcher starts nothing until
		// the dialog's positive button is clicked, and then it opens the installer on the card's
		// file.
		installService(3);
		File newer = apk(NaviHost.mapCard(true), "service.apk", SERVICE, 4);
		NaviMainActivity launcher = NaviHost.launch().get();
		assertNull(shadowOf(launcher).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Uri.fromFile(newer), install.getData());
		assertEquals(APK_TYPE, install.getType());
	}

	@Test
	public void noUpdateForSameForeignOrMissing() throws Exception {
		installService(3);
		File dir = tmp.newFolder();
		apk(dir, "same.apk", SERVICE, 3);
		apk(dir, "foreign.apk", SERVICE + ".other", 9);
		UpdateApk update = new UpdateApk(RuntimeEnvironment.getApplication());
		// CheckUpdate returns false for a directory path (even one holding a same-version APK and
		// a foreign one with version 9), a missing file, an APK whose version equals the installed
		// 3, and null.
		assertFalse(update.CheckUpdate(dir.getPath()));
		assertFalse(update.CheckUpdate(new File(dir, "none").getPath()));
		assertFalse(update.CheckUpdate(new File(dir, "same.apk").getPath()));
		assertFalse(update.CheckUpdate(null));
	}

	@Test
	public void engineUtilities() throws Exception {
		byte[] bytes = new byte[8];
		NaviUtils.int2byte(0x01020304, bytes, 0);
		NaviUtils.int2byte(-123456789, bytes, 4);
		// int2byte writes little-endian: 0x01020304 puts 4 in byte 0. The negative value checks
		// that the sign survives the round trip through byte2int.
		assertEquals(4, bytes[0]);
		assertEquals(0x01020304, NaviUtils.byte2int(bytes, 0));
		assertEquals(-123456789, NaviUtils.byte2int(bytes, 4));
		int[] time = new int[3];
		// The return value is the number of slots filled: 3 for a 3-slot array, at most 8 for a
		// 9-slot one, and -1 for null. Slot 0 holds the year and slot 1 the month, counted from 1.
		assertEquals(3, NaviUtils.getCurrentTime(time));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), time[0]);
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, time[1]);
		assertEquals(8, NaviUtils.getCurrentTime(new int[9]));
		assertEquals(-1, NaviUtils.getCurrentTime(null));

		File dir = new File(tmp.getRoot(), "x/y");
		// createFile also makes the missing parent directories x/y.
		for (String name : new String[] { "a.txt", "b.txt", "c.log" })
			assertTrue(NaviUtils.createFile(new File(dir, name)));
		NaviUtils utils = new NaviUtils(null);
		String pattern = dir + "/*.txt";
		// findFirstFile and findNextFile walk the glob's matches one by one, returning bare names
		// in no fixed order, so they are compared as a set. Once the matches run out, the next
		// call returns null.
		HashSet<String> found = new HashSet<String>(Arrays.asList(utils.findFirstFile(pattern), utils.findNextFile(pattern)));
		assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.txt")), found);
		assertNull(utils.findNextFile(pattern));
		assertNull(utils.findFirstFile(tmp.getRoot() + "/none/*.txt"));
		// The list puts each matching name in double quotes and leaves out names with other
		// suffixes.
		String list = NaviUtils.getFileListEndsWith(dir.getPath(), ".txt");
		assertTrue(list.contains("\"a.txt\"") && list.contains("\"b.txt\"") && !list.contains("c.log"));
		// MD5 returns the digest as uppercase hex.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", NaviUtils.MD5("abc"));
	}

	@Test
	public void memoryCallsOnTheEngineThreadCountBytes() throws Exception {
		MainActivity main = NaviHost.startReady();
		// Both memory calls run on the thread behind MainActivity.mHandler. The FutureTask brings
		// their results back, and get gives up after 5 s.
		FutureTask<long[]> memory = new FutureTask<long[]>(
				() -> new long[] { main.mNaviUtils.displayUsedMemory(), main.mNaviUtils.displayBriefMemory() });
		MainActivity.mHandler.post(memory);
		for (long bytes : memory.get(5, TimeUnit.SECONDS)) {
			assertTrue(bytes > 0);
			// Each figure must be a positive whole number of KB, expressed in bytes.
			assertEquals(0, bytes % 1024);
		}
		main.finish();
	}

	@Test
	public void versionsAndApps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The test application reports versionCode 1 and versionName "1.0".
		assertEquals(1, NaviUtils.getCurVersionCode(app));
		assertEquals("1.0", NaviUtils.getCurVersionName(app));
		assertTrue(NaviUtils.getInstalledAppList(app).contains(
				"\"className\":\"" + NaviMainActivity.class.getName() + "\""));
		// Starting the app's own package resolves to its launcher activity, NaviMainActivity.
		NaviUtils.startAppWithPackage(app, app.getPackageName());
		assertEquals(NaviMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mapCardRemovalWarnsAndStopsInput() {
		MainActivity main = NaviHost.startMain();
		// Waits for engine message 1 before sending input, so the touch reaches a running engine;
		// the queued touch then makes peekControlEvent return 0.
		assertNotNull(NaviHost.awaitEngine("engine: message 1,"));
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(0, main.peekControlEvent(new int[6]));
		// A removal broadcast for a path other than external storage is ignored: no flag is set
		// and no dialog appears.
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(tmp.getRoot())));
		ShadowLooper.idleMainLooper();
		assertFalse(CldCardRemovedWarning.isSDCardRemoved());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		ShadowLooper.idleMainLooper();
		assertTrue(CldCardRemovedWarning.isSDCardRemoved());
		// Removing external storage sends message 11 to the engine and blocks control events (-1).
		// The warning's positive button then finishes the activity.
		assertNotNull(NaviHost.awaitEngine("engine: message 11,"));
		assertEquals(-1, main.peekControlEvent(new int[6]));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		main.finish();
	}
}
