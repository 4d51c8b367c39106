/*
 * Replaces Robolectric's handling of GpsStatus listeners on LocationManager. When the app's target
 * SDK is below R, each listener is wrapped in a GnssStatus callback that is registered on the real
 * manager with a main-looper handler, so GNSS status simulated by tests arrives as GpsStatus
 * events. At R or above, both add and remove fall back to the parent shadow. The callbacks map
 * ties each listener to its wrapper so that removal can unregister it.
 */
package cld.navi;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Restores Android's rule for GpsStatus listeners: refused only from target SDK 30 on; below it
 * they hear GNSS status as GpsStatus events (Robolectric refuses them whatever the target).
 */
@SuppressWarnings("deprecation")
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	@RealObject
	private LocationManager realLocationManager;
	private final Map<GpsStatus.Listener, GnssStatus.Callback> callbacks = new HashMap<>();

	private static boolean refused() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.R;
	}

	@Override
	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		if (refused())
			return super.addGpsStatusListener(listener);
		// Each of the four GNSS events maps to one GpsStatus event constant; the first-fix time is
		// not passed on.
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		callbacks.put(listener, callback);
		return realLocationManager.registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
	}

	@Override
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (refused()) {
			super.removeGpsStatusListener(listener);
			return;
		}
		// Only a listener added through the wrapper has an entry here; any other listener is
		// ignored.
		GnssStatus.Callback callback = callbacks.remove(listener);
		if (callback != null)
			realLocationManager.unregisterGnssStatusCallback(callback);
	}
}
