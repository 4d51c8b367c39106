/*
 * Drives the main activity under Robolectric with simulated GPS and network fixes, GNSS status,
 * call states, connectivity, an SMS PDU and location broadcasts, and checks the line the engine
 * prints for each. Every test first calls start, which brings the activity up through
 * NaviHost.startReady and keeps its LocationManager. The words helper builds the expected
 * byte-count text of a message, and expect asserts that the first matching engine line equals it
 * exactly. The networkFix and client helpers reach the network location path, client through
 * private fields read by reflection.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.baidu.location.LocationClient;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** SMS TNC, LC TNC, GPS, network location and phone state. */
@RunWith(RobolectricTestRunner.class)
public class LocationPhoneTncTest {
	private MainActivity main;
	private LocationManager lm;
	/**
	 * Elapsed-realtime clock of the simulated network fixes, in nanoseconds; it starts at 0 for
	 * each test instance and only grows.
	 */
	private long fixTime;

	private void start() {
		main = NaviHost.startReady();
		lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
	}

	/** " n bytes: w1 w2 ..." of a message: length, the ints, each string as count + UTF-16BE chars. */
	private static String words(Object... parts) {
		// Slot 0 holds a zero int so that the buffer position counts the length word too; the text
		// prints n in its place and never reads the slot back. Example: words(1) puts 0 then 1, so
		// n is 8 and the result is " 8 bytes: 8 1". Parts larger than 256 bytes in total throw
		// BufferOverflowException.
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putInt(0);
		for (Object part : parts) {
			if (part instanceof Integer)
				b.putInt((Integer) part);
			else
				b.putInt(((String) part).length()).put(((String) part).getBytes(StandardCharsets.UTF_16BE));
		}
		int n = b.position();
		StringBuilder s = new StringBuilder(" " + n + " bytes: " + n);
		// Only whole 4-byte words from offset 4 are printed, read little-endian, so string
		// characters come out paired into ints; an odd-length string at the end leaves its last 2
		// bytes unprinted.
		for (int i = 4; i + 4 <= n; i += 4)
			s.append(' ').append(b.getInt(i));
		return s.toString();
	}

	private void expect(String line) {
		// awaitEngine returns the first line that starts with the whole expected text, or null
		// after 5 s, so equality fails both on a timeout and on a line with extra trailing words.
		assertEquals(line, NaviHost.awaitEngine(line));
	}

	/**
	 * Every fix has altitude 12.5, which the expected lbs lines print last; idling the main looper
	 * delivers the location to the listeners before the method returns.
	 */
	private void networkFix(double lon, double lat, float radius) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setAltitude(12.5);
		l.setAccuracy(radius);
		l.setElapsedRealtimeNanos(fixTime += 60_000_000_000L); // past the scan span
		shadowOf(lm).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	private LocationClient client() {
		// Takes two reflective hops, from the activity's mNaviLocation to its mCldLocationBaidu
		// and from there to mLocClient; a renamed field fails here at run time rather than at
		// compile time.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(main.mNaviLocation, "mCldLocationBaidu"), "mLocClient");
	}

	@Test
	public void gpsFixAndStatusReachEngineAndFinishRemovesListeners() {
		start();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLongitude(116.397128);
		l.setLatitude(39.916527);
		l.setAltitude(50.7);
		l.setSpeed(12.5f);
		l.setBearing(90.5f);
		l.setAccuracy(8.9f);
		l.setTime(1700000000123L);
		shadowOf(lm).simulateLocation(l);
		// The expected words follow the fix: coordinates times 10^6 (116.397128 gives 116397128),
		// speed times 100 (12.5 gives 1250), altitude, bearing and accuracy cut to whole numbers,
		// and the time in whole seconds (1700000000123 ms gives 1700000000).
		expect("engine: message 9," + words(116397128, 39916527, 50, 1250, 90, 8, 1700000000));
		// Passes through ShadowGpsStatusLocationManager, which turns GNSS status into a GpsStatus
		// event when the target SDK is below R.
		shadowOf(lm).simulateGnssStatusStarted();
		expect("engine: message 10," + words(1)); // GPS_EVENT_STARTED
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		// Finishing must unregister the GPS listener, empty the GpsStatus bridge's callbacks map
		// read from the LocationManager shadow, and unregister the network listener.
		main.finish();
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
		assertTrue(((Map<?, ?>) ReflectionHelpers.getField(Shadow.extract(lm), "callbacks")).isEmpty());
		assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
	}

	@Test
	public void networkFixReachesEngineAndScanSpanRisesOnce() {
		start();
		// The scan span is 15000 ms before any fix; one accepted fix must raise both the client
		// option and the network request interval to 30000.
		assertEquals(15000, client().getLocOption().getScanSpan());
		networkFix(113.943, 22.54, 35);
		expect("engine: lbs position 113.943000 22.540000 12.5");
		assertEquals(30000, client().getLocOption().getScanSpan());
		assertEquals(30000, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		main.finish();
	}

	@Test
	public void networkFixOutOfRangeOrWideWithoutCityIsDropped() {
		start();
		// Each of the first four fixes moves one coordinate out of the accepted area, so none of
		// them may reach the engine; they are checked only through the final count of one lbs line
		// and the unchanged 15000 span.
		networkFix(69.9, 30, 10);
		networkFix(140.1, 30, 10);
		networkFix(116, 4.9, 10);
		networkFix(116, 75.1, 10);
		networkFix(116, 30, 2000); // no city
		assertEquals(15000, client().getLocOption().getScanSpan());
		// Once the geocoder stub returns this address, the same wide fix is accepted and the
		// province and city are taken from it.
		Address address = new Address(Locale.CHINA);
		address.setAdminArea("Hubei");
		address.setLocality("Wuhan");
		shadowOf((Geocoder) ReflectionHelpers.getField(client(), "mGeocoder")).setFromLocation(Arrays.asList(address));
		networkFix(116, 30, 2000);
		expect("engine: lbs position 116.000000 30.000000 12.5");
		CldLocationBaidu baidu = ReflectionHelpers.getField(main.mNaviLocation, "mCldLocationBaidu");
		assertEquals("Hubei", baidu.getLocationProvince());
		assertEquals("Wuhan", baidu.getLocationCity());
		assertEquals(1, NaviHost.engineLines.stream().filter(s -> s.startsWith("engine: lbs")).count());
		main.finish();
	}

	@Test
	public void callStatesReachEngineAndHoldPromptsNetworkStatusFollows() {
		start();
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		NaviAudio.DallingCallBack hold = NaviAudio.getAudioInstance().mDallingCallBack;
		// Ringing sends message 21 and off-hook sends 20, both with no words, and each sets the
		// audio hold flag; idle sends 22 and clears it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		expect("engine: message 21, 0 bytes:");
		assertTrue(hold.getDallingState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		expect("engine: message 20, 0 bytes:");
		assertTrue(hold.getDallingState());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		expect("engine: message 22, 0 bytes:");
		assertFalse(hold.getDallingState());

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetWorkState writes an ASCII flag into the first byte and returns 1 in both cases
		// shown: '1' for a connected Wi-Fi network and '0' when there is no active network.
		byte[] state = new byte[4];
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, main.getNetWorkState(state, 4));
		assertEquals('1', state[0]);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(1, main.getNetWorkState(state, 4));
		assertEquals('0', state[0]);
		main.finish();
	}

	@Test
	public void smsReachesEngineAsMessage16() {
		start();
		String text = "Go to 广场";
		// SMS-DELIVER from 1065800888 (national), UCS2, 16 octets of text
		byte[] head = HexFormat.of().parseHex("00040A81015608808800084210312100000010");
		// The 8 characters of text give 16 UTF-16BE bytes, which are appended after the header to
		// form a single PDU.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		byte[] pdu = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, pdu, head.length, body.length);
		// Delivered the way the system delivers it, with a pdus array and the 3gpp format; the
		// engine gets message 16 with the sender and the text as counted strings.
		main.sendBroadcast(new Intent(SmsHandlerReceiver.ACTION).putExtra("pdus", new Object[] { pdu })
				.putExtra("format", "3gpp"));
		expect("engine: message 16," + words("1065800888", text));
		main.finish();
	}

	@Test
	public void lcTncBroadcastReachesEngineAsCoordinatesOrKcode() {
		start();
		// A name alone sends nothing; coordinates send message 17 and a kcode sends message 18, so
		// the final list holds exactly those two lines, in broadcast order.
		main.sendBroadcast(new Intent(LCTNCHandlerReceiver.ACTION).putExtra("name", "no place"));
		main.sendBroadcast(new Intent(LCTNCHandlerReceiver.ACTION).putExtra("name", "北京西站")
				.putExtra("longitude", 116.321592).putExtra("latitude", 39.894912));
		main.sendBroadcast(new Intent(LCTNCHandlerReceiver.ACTION).putExtra("name", "北京西站")
				.putExtra("kcode", "K1234567"));
		String kcode = "engine: message 18," + words("K1234567", "北京西站");
		expect(kcode);
		assertEquals(Arrays.asList("engine: message 17," + words(116321592, 39894912, "北京西站"), kcode),
				NaviHost.engineLines);
		main.finish();
	}
}
