/*
 * Drives MainActivity's bridges between broadcasts, preferences, files and the engine: voice
 * orders coming in as broadcasts, outgoing notifications, home and company addresses, a parameter
 * file copy, the certificate hash, upload parameters, crash-report setup and outside services.
 * Engine traffic is read back through NaviHost.awaitEngine, which returns a logged engine line,
 * for example "engine: message 100, 12 bytes: 12 0 7". Broadcasts are read back through sent. The
 * helpers json, extra and layout turn engine lines into a JSON object or raw bytes and build the
 * expected bytes. The @After hook finishes whatever activity start() created.
 */
package cld.navi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * One-key call, voice orders in and out, addresses, parameter copy, certificate MD5, upload
 * parameters, crash report and outside services.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndServicesTest {
	/**
	 * The one application object used to send broadcasts and to reach the package manager and
	 * shared preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by start(). It stays null in tests that never start an activity, so finish() skips
	 * it.
	 */
	private MainActivity main;

	private MainActivity start() {
		return main = NaviHost.startReady();
	}

	@After
	public void finish() {
		if (main != null)
			main.finish();
	}

	private Intent sent(String action) {
		// Idling the main looper first lets broadcasts posted to the main thread go out before
		// NaviHost.lastSent looks for the action.
		ShadowLooper.idleMainLooper();
		return NaviHost.lastSent(action);
	}

	private void voiceOrder(int type, String... args) {
		Intent order = new Intent(VoiceOrderHandlerReceiver.ACTION).putExtra(VoiceOrderHandlerReceiver.ACTION_TYPE, type);
		// With no arguments the order carries no array extra at all, not an empty one.
		app.sendBroadcast(args.length == 0 ? order : order.putExtra(VoiceOrderHandlerReceiver.VOICEORDER_ARRAY_PARAM, args));
	}

	private static JSONObject json(String line) throws Exception {
		assertNotNull(line);
		// assertNotNull makes a missing line fail as an assertion rather than a
		// NullPointerException. The prefix is cut off and the rest parsed as JSON.
		return new JSONObject(line.substring("engine: json ".length()));
	}

	/** The extra of an engine message line, back to its bytes. */
	private static byte[] extra(String line) {
		// 7 is the length of "bytes: ". The rest is space-separated decimal ints: "12 0 7" gives
		// three words.
		String[] words = line.substring(line.indexOf("bytes: ") + 7).split(" ");
		// Each word fills 4 bytes, so three words rebuild 12 bytes: 0C 00 00 00, then 00 00 00 00,
		// then 07 00 00 00.
		ByteBuffer bytes = ByteBuffer.allocate(words.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (String word : words)
			bytes.putInt(Integer.parseInt(word));
		return bytes.array();
	}

	/** The 88-byte voice order: length, type, scene count at 8 + chars at 12, route count at 20 + chars at 24. */
	private static byte[] layout(int type, String scene, String route) {
		// Bytes that are never written stay zero, so a short scene or route is zero-padded up to
		// the next field.
		ByteBuffer b = ByteBuffer.allocate(88).order(ByteOrder.LITTLE_ENDIAN);
		// Absolute puts leave the position alone. The counts are in characters, not bytes.
		b.putInt(0, 88).putInt(4, type).putInt(8, scene.length()).putInt(20, route.length());
		b.position(12);
		// UTF-16BE uses two bytes per character. Bytes 12 to 20 therefore hold 4 scene characters
		// and bytes 24 to 88 hold 32 route characters, the limits that
		// voiceOrderLayoutCutsSceneAndRoute checks.
		b.put(scene.getBytes(StandardCharsets.UTF_16BE));
		b.position(24);
		b.put(route.getBytes(StandardCharsets.UTF_16BE));
		return b.array();
	}

	@Test
	public void oneKeyCallResultsReachEngineAndNetworkState() {
		start();
		app.sendBroadcast(new Intent("CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE").putExtra("MSG_ID_CALL_CUSTOMER_SERVICE_RESULT", 7));
		// The result 7 appears as the last word. The first word, 12, equals the extra's byte
		// length.
		assertEquals("engine: message 100, 12 bytes: 12 0 7", NaviHost.awaitEngine("engine: message 100,"));
		// Clearing the log means the size check below sees only lines logged from here on.
		NaviHost.engineLines.clear();
		main.fgTncOnCall(); // the same action without a result: nothing reaches the engine
		app.sendBroadcast(new Intent("CLD.NAVI.MSG.NOTIFY_SERVICE_CONNECTED"));
		assertEquals("engine: message 100, 12 bytes: 12 1 1", NaviHost.awaitEngine("engine: message 100,"));
		// Exactly one line proves that fgTncOnCall added nothing to the engine log.
		assertEquals(1, NaviHost.engineLines.size());
		main.fgTncSendServiceNum("10086");
		assertEquals("10086", sent("CLD.NAVI.MSG.CUSTOMER_SERVICE_NUMBER").getStringExtra("MSG_ID_CUSTOMER_SERVICE_NUMBER"));
		main.fgTncSendBindedNum("139");
		assertEquals("139", sent("CLD.NAVI.MSG.BINDED_NUMBER").getStringExtra("MSG_ID_BIND_NUMBER"));

		byte[] state = new byte[4];
		// While connected, the first byte is the ASCII digit '1' and the result is 1. After the
		// disconnect below it becomes '0'. A buffer length of 0 returns -3.
		assertEquals(1, main.getNetWorkState(state, 4));
		assertEquals('1', state[0]);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.DISCONNECTED));
		assertEquals(1, main.fgGetNetWorkState(state, 4));
		assertEquals('0', state[0]);
		assertEquals(-3, main.fgGetNetWorkState(state, 0));
	}

	@Test
	public void voiceOrdersReachEngine() throws Exception {
		start();
		// "poi" followed by a name and two numeric coordinates becomes a JSON message of type 102
		// that carries the original order type.
		voiceOrder(65, "poi", "Park", "22.5", "113.9");
		JSONObject poi = json(NaviHost.awaitEngine("engine: json "));
		assertEquals(102, poi.getInt("type"));
		assertEquals(65, poi.getInt("ordertype"));
		assertEquals("Park", poi.getString("Name"));
		assertEquals(22.5, poi.getDouble("Latitude"), 0);
		assertEquals(113.9, poi.getDouble("Longtitude"), 0);
		voiceOrder(10, "ab", "cd");
		// Orders that are not POI orders go to the engine as binary message 15, an 88-byte extra
		// laid out as in layout.
		assertArrayEquals(layout(10, "ab", "cd"), extra(NaviHost.awaitEngine("engine: message 15, 88 bytes:")));
	}

	@Test
	public void poiOrdersWithoutGoodCoordinatesSendNothing() {
		start();
		// For each POI type, a missing, null or non-numeric coordinate must keep the order from
		// reaching the engine.
		for (int type : new int[] { 65, 66, 67, 132, 133 }) {
			voiceOrder(type, "poi", "Park");
			voiceOrder(type, "poi", "Park", null, "113.9");
			voiceOrder(type, "poi", "Park", "22.5", null);
			voiceOrder(type, "poi", "Park", "north", "113.9");
		}
		voiceOrder(66, "poi"); // fewer than two args: not a POI order, the binary message goes
		assertArrayEquals(layout(66, "", ""), extra(NaviHost.awaitEngine("engine: message 15,")));
		ShadowLooper.idleMainLooper();
		// After idling, the log holds only the single message 15, so none of the 20 faulty POI
		// orders (5 types, 4 each) reached the engine.
		assertEquals(Arrays.asList(NaviHost.awaitEngine("engine: message 15,")), NaviHost.engineLines);
	}

	@Test
	public void voiceOrderLayoutCutsSceneAndRoute() {
		start();
		String route = "0123456789abcdefghijklmnopqrstuvwxyz";
		voiceOrder(12, "ABCDEF", route);
		// "ABCDEF" is cut to "ABCD" and the 36-character route to its first 32 characters, the
		// sizes of their slots.
		assertArrayEquals(layout(12, "ABCD", route.substring(0, 32)), extra(NaviHost.awaitEngine("engine: message 15,")));
		NaviHost.engineLines.clear();
		// An empty scene gives a count of 0 and leaves its slot zeroed.
		voiceOrder(13, "", "x");
		assertArrayEquals(layout(13, "", "x"), extra(NaviHost.awaitEngine("engine: message 15,")));
	}

	@Test
	public void voiceAssistantBroadcasts() {
		start();
		main.SetHomeAddress("Home", "K1");
		Intent callback = sent("CLD.NAVI.MSG.VOICEORDER.CALLBACK");
		assertEquals(132, callback.getIntExtra("VOICEORDER_ACTION_TYPE", 0));
		// Each outgoing voice callback puts "1.0" before its own values in the parameter array.
		assertArrayEquals(new String[] { "1.0", "Home", "K1" }, callback.getStringArrayExtra("VOICEORDER_ARRAY_PARAM"));
		main.SetRoadCondition(false);
		assertEquals(90, sent("CLD.NAVI.MSG.VOICEORDER.CALLBACK").getIntExtra("VOICEORDER_ACTION_TYPE", 0));
		main.SendDistanceAndTime(140, 5, 6);
		// SendDistanceAndTime uses the replay action rather than the callback action, and passes
		// its numbers as strings.
		Intent replay = sent("CLD.NAVI.MSG.VOICEORDER_REPLAY");
		assertEquals(140, replay.getIntExtra("VOICEORDER_ACTION_TYPE", 0));
		assertArrayEquals(new String[] { "1.0", "5", "6" }, replay.getStringArrayExtra("VOICEORDER_ARRAY_PARAM"));
		main.sendDestNameBroadcast("Park");
		assertEquals("Park", sent("android.NaviOne.DestName").getStringExtra("DestName"));
		main.VoiceOrderSentNavistatus(1);
		assertEquals(1, sent("CLD.NAVI.MSG.VOICEORDER").getIntExtra("VOICEORDER_RET_NAVISTATUS", 0));
		main.sendForegroundBroadcast();
		assertEquals("Foreground", sent("android.NaviOne.ActivityStatusBroadcast").getStringExtra("Status"));
	}

	@Test
	public void homeAndCompanyAddressFromVoiceAssistant() throws Exception {
		PackageInfo txz = new PackageInfo();
		txz.packageName = "com.txznet.txz";
		txz.applicationInfo = new ApplicationInfo();
		txz.applicationInfo.packageName = txz.packageName;
		// The data directory sits beside the app's own, so createPackageContext resolves to
		// preferences that the app can later read back.
		txz.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), txz.packageName).getPath();
		shadowOf(app.getPackageManager()).installPackage(txz);
		Context assistant = app.createPackageContext(txz.packageName, 0);
		assistant.getSharedPreferences("HomeAddr", Context.MODE_PRIVATE).edit().putString("addrName", "Home")
				.putString("kcode", "K1").putString("lng", "113.9").putString("lat", "22.5").commit();
		assistant.getSharedPreferences("CompanyAddr", Context.MODE_PRIVATE).edit().putString("addrName", "Work")
				.putString("kcode", "K2").commit();
		start();
		// 0 reads "HomeAddr" and sends order type 132; 1 reads "CompanyAddr" and sends 133. The
		// coordinates are stored as strings and arrive as numbers.
		main.readHomeOrComAddrFromPref(0);
		JSONObject home = json(NaviHost.awaitEngine("engine: json "));
		assertEquals(102, home.getInt("type"));
		assertEquals(132, home.getInt("ordertype"));
		assertEquals("Home", home.getString("Name"));
		assertEquals("K1", home.getString("kcode"));
		assertEquals(113.9, home.getDouble("Longtitude"), 0);
		assertEquals(22.5, home.getDouble("Latitude"), 0);
		// Cleared so that the next awaitEngine can only return the company line.
		NaviHost.engineLines.clear();
		main.readHomeOrComAddrFromPref(1);
		JSONObject company = json(NaviHost.awaitEngine("engine: json "));
		assertEquals(133, company.getInt("ordertype"));
		assertEquals("K2", company.getString("kcode"));
	}

	@Test
	public void parameterFileCopiedToMapCard() throws Exception {
		start();
		File info = new File(Environment.getExternalStorageDirectory(), "NaviUserInfo/NaviUpdateInfo.cld");
		info.getParentFile().mkdirs();
		Files.write(info.toPath(), new byte[] { 1, 2, 3 });
		// The file is copied under the same name and with the same bytes from NaviUserInfo on
		// external storage to the map card.
		main.copyParameterDirToSDCard();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(NaviHost.mapCard(true), info.getName()).toPath()));
		// unmounted storage, from the copy timer's thread: nothing copied, a toast instead of a crash
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Thread timer = new Thread(main::copyParameterDirToSDCard);
		Throwable[] crash = new Throwable[1];
		// Records any exception that escapes the thread. join waits for the thread, so crash[0] is
		// final before it is checked.
		timer.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
		timer.start();
		timer.join();
		// The toast is read only after the main looper has run.
		ShadowLooper.idleMainLooper();
		assertNull(crash[0]);
		assertEquals("ExternalStorage is not mounted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void certificateMd5() {
		start();
		// Replaces the signatures in the package manager's stored PackageInfo, so
		// getCertificateMD5 hashes these three bytes. The expected value is uppercase hex.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		assertEquals("5289DF737DF57326FCDD22597AFB1FAC", main.getCertificateMD5());
	}

	@Test
	public void uploadParamsClearedByMessage31() throws Exception {
		start();
		main.setKuid(5);
		main.setSession("s1");
		main.setRuidXY(9, 1, 2, 3, (short) 4, (short) 5, 6);
		assertEquals(9, main.getRuidXY().ruid);
		main.saveDuidToPref(77);
		// saveDuidToPref stores under "upservice" and "duid". Message 31 leaves duid as it is; the
		// test checks only kuid, session and ruid.
		assertEquals(77, app.getSharedPreferences("upservice", Context.MODE_PRIVATE).getInt("duid", 0));
		MainActivity.CustomLatch latch = main.new CustomLatch(1);
		MainActivity.NaviMsgWrapper wrapper = main.mNaviMsgWrapper;
		// Message 31 goes from the app thread to the main thread. The latch is awaited for up to 5
		// s before the cleared values are read: kuid -1, an empty session, and ruid and x at 0.
		wrapper.packAndSendMessage(31, wrapper.getAppThreadId(), wrapper.getMainThreadId(), null, latch);
		assertTrue(latch.getLatch().await(5, TimeUnit.SECONDS));
		assertNotNull(NaviHost.awaitEngine("engine: message 31,"));
		assertEquals(-1, main.getKuid());
		assertEquals("", main.getSession());
		assertEquals(0, main.getRuidXY().ruid);
		assertEquals(0, main.getRuidXY().x);
	}

	@Test
	public void buglyInitRuns() {
		start();
		CrashReport.setServerUrl("http://127.0.0.1:9/"); // Bugly's uploads go nowhere
		Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		main.buglyInit();
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler); // Bugly's would end the test JVM
		// buglyInit sets the channel, and sets the version to that channel with "+r1" added.
		assertEquals("engine-stand-in-1.0", CrashReport.getAppChannel());
		assertEquals("engine-stand-in-1.0+r1", CrashReport.getAppVer());
	}

	@Test
	public void outsideServices() {
		start();
		// Starting the activity starts two services in this order. getNextStartedService removes
		// each one as it returns it, so the order of these checks matters.
		assertEquals("cld.navi.mirrtalk.startService", shadowOf(app).getNextStartedService().getAction());
		assertEquals("cld.navi.IProcessImportantTts", shadowOf(app).getNextStartedService().getAction());
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName("cld.navi.position.frame", MainActivity.SERVICE_CLASS_NAME);
		// isServiceRunning matches the class name of the running services. It is false before the
		// shadow lists one and false for any other class name.
		assertTrue(!main.isServiceRunning(main, MainActivity.SERVICE_CLASS_NAME));
		shadowOf(am).setServices(Arrays.asList(running));
		assertTrue(main.isServiceRunning(main, MainActivity.SERVICE_CLASS_NAME));
		assertTrue(!main.isServiceRunning(main, "cld.navi.MonitorService"));
		main.changeLocationReportRate(2, 3);
		// changeLocationReportRate(2, 3) sends 2 as "recordrate" and 3 as "uprate".
		Intent rate = sent("cld.navi.change.rate");
		assertEquals(2, rate.getIntExtra("recordrate", 0));
		assertEquals(3, rate.getIntExtra("uprate", 0));
	}
}
