/*
 * Stand-in for the Baidu location SDK, which no registry here serves and whose server cannot be
 * reached: a small replacement with only the members this project calls. Fixes come from
 * Android's own network location provider.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android's network provider for a fix every scan span and hands each one, as a BDLocation,
 * to the registered listeners.
 */
public class LocationClient {
	private final LocationManager mLocationManager;
	private final Geocoder mGeocoder;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final LocationListener mNetworkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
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

	public LocationClient(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mGeocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	/** Takes effect at once when started: the scan span is asked for anew. */
	public void setLocOption(LocationClientOption option) {
		mOption = option;
		if (mStarted)
			request();
	}

	public LocationClientOption getLocOption() {
		return mOption;
	}

	public void start() {
		mStarted = true;
		request();
	}

	public void stop() {
		mLocationManager.removeUpdates(mNetworkListener);
		mStarted = false;
	}

	public boolean isStarted() {
		return mStarted;
	}

	private void request() {
		mLocationManager.removeUpdates(mNetworkListener);
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				mOption.getScanSpan(), 0, mNetworkListener, Looper.getMainLooper());
	}

	private void deliver(Location location) {
		String province = null;
		String city = null;
		if (mOption.wantsAddress()) {
			try {
				List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					province = addresses.get(0).getAdminArea();
					city = addresses.get(0).getLocality();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		BDLocation bdLocation = new BDLocation(location.getLatitude(), location.getLongitude(),
				location.getAltitude(), location.getAccuracy(), province, city);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners))
			listener.onReceiveLocation(bdLocation);
	}
}
