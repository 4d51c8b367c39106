/*
 * Reacts to the vehicle ignition broadcast by saving and restoring whether navigation was in
 * front. On status "0" it stores, in the "IsNaviForeground" preferences, whether this app owns the
 * top task, then kills its own process. On status "1" it reads that flag and starts the navigation
 * activity only if the flag is true.
 */
package cld.navi;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

/**
 * @class EvtAccStatusReceiver 接受ACC状态变化广播
 * @note 点火时按需启动NaviMainActivity，熄火时记录前台状态并结束进程
 *
 */
public class EvtAccStatusReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent != null){
		      if(intent.getAction().equals("com.stcloud.drive.EVT_ACC_STATUS"))
		      {
		        String status = intent.getStringExtra("acc");
		        Log.d("CldNavi", "Receive action:com.stcloud.drive.EVT_ACC_STATUS status:"+status);

		        // Constant-first equals copes with a missing extra; any value other than "1" or
		        // "0" is ignored.
		        if("1".equals(status))
		        {
		        	//点火状态
		        	SharedPreferences share = context.getSharedPreferences("IsNaviForeground", Context.MODE_PRIVATE);
		        	if(share!= null)
		        	{
		        		// Defaults to true, so the first ignition with no saved record launches
		        		// the activity.
		        		boolean bIsAppForeground = share.getBoolean("flag",true);
		        		Log.d("CldNavi", "status=1 bIsAppForeground:"+bIsAppForeground);
		        		if(bIsAppForeground)
		        		{
		        			Intent newIntent = new Intent("cld.navi.k3618.mainframe.NaviMainActivity");
		        			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			context.startActivity(newIntent);
		        		}
		        		
		        	}
		        }else if("0".equals(status))
		        {
		        	//熄火状态
		        	SharedPreferences share = context.getSharedPreferences("IsNaviForeground", Context.MODE_PRIVATE);
		        	boolean bIsAppForeground = isAppForground(context);
		        	Log.d("CldNavi", "status=0 bIsAppForeground:"+bIsAppForeground);
		        	if(share != null)
		        	{
		        		SharedPreferences.Editor editor = share.edit();
		        		editor.putBoolean("flag", bIsAppForeground);
		        		// commit writes synchronously, so the flag is stored before killProcess
		        		// ends the process just below.
		        		editor.commit();
		        	}
		        	
		        	android.os.Process.killProcess(android.os.Process.myPid()) ;
		        	
		        }
		      }
		  }
	}
	
	/**判断当前APP是否在前台*/
	public boolean isAppForground(Context mContext) {
		// True only when the top activity of the first running task belongs to this package; an
		// empty task list or any other package gives false.
		ActivityManager am = (ActivityManager)mContext.getSystemService (Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty()) {
	    	ComponentName topActivity = tasks.get(0).topActivity;
	    	if (!topActivity.getPackageName().equals(mContext.getPackageName()))              {
	    		return false;
	    	}
	    } else {
	    	return false;
	    }
	    return true;
	}
}
