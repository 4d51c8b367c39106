/*
 * Feeds Baidu network positioning into the navigation position. The constructor builds the
 * LocationClient and its listener and applies the options, and startLocation and stopLocation
 * toggle the client. Each fix that passes a rough coverage check updates the stored province and
 * city and marks the fix valid. Its coordinates are then posted to NaviLocation through the
 * MainActivity handler.
 */
package cld.navi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class CldLocationBaidu{
	private LocationClient mLocClient = null;
	private BDLocationListener mBDLocationListener = null;
	private NaviLocation mCldLocation = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
	private String mProvince = null;	// 省份名称
	private String mCity = null;	// 城市名称
	private boolean mIsBDValide = false; // 保存百度定位有效性
	/**
	 * Initial scan span of 15 s; the first accepted fix raises it to MIN_NET_INTERVAL, 30 s.
	 */
	private final int MIN_LOCAL_INTERVAL = 15000; // MS
	private final int MIN_NET_INTERVAL = 30000; // MS
	
	public CldLocationBaidu(Context context, MainActivity.NaviMsgWrapper naviMsgWrapper, NaviLocation cldLocation) {
		Log.i("CldLocationBaidu", "create!");
		mLocClient = new LocationClient(context);
		mBDLocationListener = new NaviBDLocationListener();
		mCldLocation = cldLocation;
		mNaviMsgWrapper = naviMsgWrapper;
		InitLocation();
	}
	
	public void InitLocation() {
		Log.i("CldLocationBaidu", "InitLocation!");
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		// GPS is off, so fixes come from Baidu network positioning only.
		option.setOpenGps(false);// 是否打开gps进行定位
		option.setCoorType("bd09ll");//设置坐标类型
		option.setProdName("KLD_KPND");
		option.setScanSpan(MIN_LOCAL_INTERVAL);//设置发起定位请求的间隔时间为15s
        option.setAddrType("all");//返回的定位结果包含地址信息
		mLocClient.setLocOption(option);
		mLocClient.registerLocationListener(mBDLocationListener);
	}
	
	public void startLocation() {
		// isStarted guards make repeated start or stop calls no-ops; start exceptions are printed
		// and ignored.
		if(!mLocClient.isStarted()) {
			try {
				Log.i("CldLocationBaidu", "startLocation!");
				mLocClient.start();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stopLocation() {
		if(mLocClient.isStarted()) {
			Log.i("CldLocationBaidu", "stopLocation!");
			mLocClient.stop();
		}
	}
	
	public String getLocationProvince() {
		return mProvince;
	}

	public String getLocationCity() {
		return mCity;
	}

	public void setBDLocationValid(boolean bValid) {
		mIsBDValide = bValid;
	}

	public boolean isBDLocationValid() {
		return mIsBDValide;
	}
	
	/**
	 * 监听函数，收到有效的百度定位结果时更新当前位置
	 */
	class NaviBDLocationListener implements BDLocationListener {
	    @Override
	    public void onReceiveLocation(BDLocation location) {
			if(location != null) {
		    	final double lLatitude = location.getLatitude();			//纬度
		    	final double lLongtitude = location.getLongitude();		//经度
		    	final double lAltitude = location.getAltitude();			//高度
		    	final int radius = (int) location.getRadius();			//半径
	    		String province = location.getProvince();
				String city = location.getCity();
				Log.i("BDLocationListener", "lat:" + lLatitude + ", lon:" + lLongtitude + ", rad:" + radius
						+ ", province: " + province + ", city: " + city);
					// Drops fixes outside longitude 70–140 or latitude 5–75, and those with a
					// radius of at least 2000 m and no city. For example, lon 116.4, lat 39.9,
					// radius 2500 with a city passes, the same fix with an empty city returns
					// here, and lon 69.9 returns at once.
					if (lLongtitude < 70.0 || lLongtitude > 140.0
						|| lLatitude < 5.0 || lLatitude > 75.0 ||
						 (radius >= 2000 && TextUtils.isEmpty(city)))
				        return;

					mIsBDValide = true;
					mProvince = province;
					mCity = city;
					LocationClientOption option = mLocClient.getLocOption();
					// True only on the first accepted fix: once the span is 30000 the comparison
					// fails, so the options are rewritten just once.
					if (option.getScanSpan() < MIN_NET_INTERVAL) {
						option.setScanSpan(MIN_NET_INTERVAL);
					    option.setAddrType("detail");//返回的定位结果包含地址信息
						mLocClient.setLocOption(option);
					}
					// Without a main handler the position is not posted, though province, city and
					// the valid flag are already updated.
					if (null == MainActivity.mHandler)
						return;
					// The captured final values are applied on the handler's thread instead of the
					// Baidu callback thread.
					MainActivity.mHandler.post(new Runnable(){
				    	@Override
					public void run() {
						if (mCldLocation != null) {
				            mCldLocation.CldSetCurPosByLBS(lLongtitude, lLatitude, lAltitude);
						}
	        		}
	            });
			}
	    }
	}
}
