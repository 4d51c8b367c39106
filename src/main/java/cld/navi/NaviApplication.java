package cld.navi;

import android.app.Application;
import android.content.res.Configuration;

/**负责Hook Application的生命周期
 */
public class NaviApplication extends Application {
	
	private MainActivity mActivity = null;
	
	public void onCreate() {
		super.onCreate();
		// Created with new, so getMain returns this instance, not one the system launched.
		mActivity = new MainActivity();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Relies on onCreate having set mActivity first.
		mActivity.onConfigurationChanged(newConfig);
	}
		
	public MainActivity getMain() {
		return mActivity;
	}
	
	public MainActivity.NaviMsgWrapper getWrapper() {
		return mActivity.mNaviMsgWrapper;
	}
	
}
