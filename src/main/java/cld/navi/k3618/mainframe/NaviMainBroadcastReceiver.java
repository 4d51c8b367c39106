/*
 * Listens for one fixed action and, when the CMD extra equals Start, opens NaviMainActivity in a
 * new task; any other action or command is ignored.
 */
package cld.navi.k3618.mainframe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NaviMainBroadcastReceiver extends BroadcastReceiver
{
	//自动升级注册的ACTION
	private final String ACTION = "android.NaviOne.AutoStartReceiver";
	//传递的命令
	private final String CMD = "CMD";
	//启动的命令
	private final String CMD_START = "Start";

	
	@Override
	public void onReceive(Context context, Intent intent)
	{	    
		if (intent.getAction().equals(ACTION)) 
		{
			String command = intent.getStringExtra(CMD);  
			if (command != null && command.equals(CMD_START)) //如果命令为自动重启则启动主程序
			{
				Intent in = new Intent(context, NaviMainActivity.class);    //打开主程序界面
				// The Context a receiver gets is not an Activity, so starting an activity from it
				// needs a new task.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 				//必须要添加该FLAG
				context.startActivity(in);
			}
        }
	}
}
