package cld.navi;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

/**
 * Hands GPS fixes and GPS status to the engine, and starts the network location
 * (CldLocationBaidu) whose fixes reach CldSetCurPosByLBS.
 */
@SuppressWarnings("deprecation")
public class NaviLocation {
	/** true: satellites of GPS and BeiDou both count */
	public static boolean lIsGpsPlusBD = false;

	private static final long GPS_MIN_TIME = 1000; // MS
	private static final float GPS_MIN_DISTANCE = 0;

	public interface GPSRegisterCallback {
		void registerGPS(LocationManager locationManager, GpsStatus.Listener gpsStatusListener,
				String provider, long minTime, float minDistance,
				LocationListener locationListener, CountDownLatch latch);
	}

	private MainActivity mActivity = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
	private GPSRegisterCallback mRegisterCallback = null;
	private LocationManager mLocationManager = null;
	private CldLocationBaidu mCldLocationBaidu = null;

	public NaviLocation(MainActivity activity, MainActivity.NaviMsgWrapper naviMsgWrapper,
			GPSRegisterCallback registerCallback) {
		mActivity = activity;
		mNaviMsgWrapper = naviMsgWrapper;
		mRegisterCallback = registerCallback;
	}

	public native int InitFieldAndMethod();

	public native int init3DASysEnv();

	/** Gives the engine the network position, longitude first. */
	public native int CldSetCurPosByLBS(double lon, double lat, double alt);

	/**
	 * Registers the GPS listeners on the UI thread through the callback, waits for it, then starts
	 * the network location.
	 */
	public void startGpsMonitor() {
		mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		CountDownLatch latch = new CountDownLatch(1);
		mRegisterCallback.registerGPS(mLocationManager, mGpsStatusListener,
				LocationManager.GPS_PROVIDER, GPS_MIN_TIME, GPS_MIN_DISTANCE, mLocationListener, latch);
		try {
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mCldLocationBaidu == null)
			mCldLocationBaidu = new CldLocationBaidu(mActivity, mNaviMsgWrapper, this);
		mCldLocationBaidu.startLocation();
	}

	public void stopGpsMonitor() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeGpsStatusListener(mGpsStatusListener);
		}
		if (mCldLocationBaidu != null)
			mCldLocationBaidu.stopLocation();
	}

	/**
	 * Message 9: length, longitude and latitude in millionths of a degree, altitude (m),
	 * speed (cm/s), bearing (degrees), accuracy (m), time (s).
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			int[] words = { (int) Math.round(location.getLongitude() * 1000000),
					(int) Math.round(location.getLatitude() * 1000000),
					(int) location.getAltitude(), (int) (location.getSpeed() * 100),
					(int) location.getBearing(), (int) location.getAccuracy(),
					(int) (location.getTime() / 1000) };
			sendWords(MainActivity.MSG_ID_GPS_LOCATION_EVENT, words);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/** Message 10: length, GPS event (GpsStatus.GPS_EVENT_*). */
	private final GpsStatus.Listener mGpsStatusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			sendWords(MainActivity.MSG_ID_GPS_DEVICE_EVENT, new int[] { event });
		}
	};

	private void sendWords(int mesType, int[] words) {
		if (mNaviMsgWrapper == null)
			return;
		int msgLen = 4 * (words.length + 1);
		byte[] extra = new byte[msgLen];
		NaviUtils.int2byte(msgLen, extra, 0);
		for (int i = 0; i < words.length; i++)
			NaviUtils.int2byte(words[i], extra, 4 * (i + 1));
		mNaviMsgWrapper.packAndSendMessage(mesType, android.os.Process.myTid(),
				mNaviMsgWrapper.getMainThreadId(), extra);
	}

	public void freeReference() {
		mCldLocationBaidu = null;
		mLocationManager = null;
		mRegisterCallback = null;
		mNaviMsgWrapper = null;
		mActivity = null;
	}
}
