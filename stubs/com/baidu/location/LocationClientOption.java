/*
 * Stand-in for the Baidu location SDK, which no registry here serves and whose server cannot be
 * reached: a small replacement with only the members this project calls. Fixes come from
 * Android's own network location provider.
 */
package com.baidu.location;

/** What a LocationClient asks for: how often (scan span, ms) and whether an address comes along. */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	private LocationMode mLocationMode = LocationMode.Hight_Accuracy;
	private boolean mOpenGps = false;
	private String mCoorType = null;
	private String mProdName = null;
	private int mScanSpan = 0;
	private String mAddrType = null;

	public void setLocationMode(LocationMode mode) {
		mLocationMode = mode;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setProdName(String prodName) {
		mProdName = prodName;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	/** "all" or "detail" asks for the province and city of each fix. */
	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	boolean wantsAddress() {
		return "all".equals(mAddrType) || "detail".equals(mAddrType);
	}
}
