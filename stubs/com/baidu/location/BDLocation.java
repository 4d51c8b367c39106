/*
 * Stand-in for the Baidu location SDK, which no registry here serves and whose server cannot be
 * reached: a small replacement with only the members this project calls. Fixes come from
 * Android's own network location provider.
 */
package com.baidu.location;

/** One fix: position, altitude, radius (the fix's accuracy in metres) and, if asked for, address. */
public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;
	private final double mAltitude;
	private final float mRadius;
	private final String mProvince;
	private final String mCity;

	BDLocation(double latitude, double longitude, double altitude, float radius, String province,
			String city) {
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mRadius = radius;
		mProvince = province;
		mCity = city;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}
