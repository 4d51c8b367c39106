package cld.navi;

import android.app.Application;
import android.content.res.Configuration;

/**负责Hook Application的生命周期
 */
public class NaviApplication extends Application {
	
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reaches the MainActivity the system started, once there is one.
		if (getMain() != null)
			getMain().onConfigurationChanged(newConfig);
	}
		
	public MainActivity getMain() {
		return MainActivity.locMainActivity;
	}
	
	public MainActivity.NaviMsgWrapper getWrapper() {
		return getMain().mNaviMsgWrapper;
	}
	
}
