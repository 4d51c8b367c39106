/*
 * Startup screen that runs full screen and, on each resume, decides whether to hand over to
 * MainActivity. onCreate builds the NaviPath that onResume then queries. With no card path,
 * onResume shows a dialog that can only be closed by its button, which finishes the activity.
 * Otherwise it asks UpdateApk whether an update is under way. Unless that check has already
 * returned true once, it starts MainActivity and finishes this screen.
 */
package cld.navi.k3618.mainframe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import cld.navi.MainActivity;
import cld.navi.NaviPath;
import cld.navi.UpdateApk;

public class NaviMainActivity extends Activity 
{	
	/**
	 * Created in onCreate and read in every onResume, so onResume depends on onCreate having run
	 * first.
	 */
	public  NaviPath mNaviPath=null;  //用于获取所有路径文件的Path
	/**
	 * Once set, the next resume skips CheckUpdate entirely and goes straight to MainActivity, so
	 * returning from the update flow does not trigger a second check.
	 */
	private boolean mIsUpdateCheck = false;//记录是否已经有过更新检查
	
	/*
	* 进行初始化
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
		mNaviPath = new NaviPath(this);
	}
	
    @Override
    protected void  onResume()
    {
    	if(mNaviPath.getNaviOneCardPath()==null){     //如果无地图文件则报错闪退
    		 WarningPopDialog();
    	}else{
    		UpdateApk mUpdateApk = new UpdateApk(this);
    		// Because of short-circuit order, CheckUpdate is not called when mIsUpdateCheck is
    		// already true. Example: on the first resume CheckUpdate returns true, so the flag is
    		// set and this screen stays; on the next resume MainActivity starts.
    		if(mIsUpdateCheck || !mUpdateApk.CheckUpdate(mNaviPath.getNaviOneDataPath())){
    			startUpMainActivity();    //若需要升级，则不需要继续原来代码运行
    		}
    		else{
    			mIsUpdateCheck = true; //标注已经进行过升级选者
    		}
    	}
    	super.onResume();
    }
    
    /*
     * 警告
    */
     public void WarningPopDialog()
     {
    	 new AlertDialog.Builder(this)
		 .setTitle("\u6ce8\u610f")
		 .setIcon(R.drawable.message_dialog_icon)
		 .setMessage("\u5730\u56fe\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8bf7\u63d2\u5165\u5730\u56fe\u5361!")
		 .setCancelable(false) // 不可被退出
		 .setOnKeyListener(new DialogInterface.OnKeyListener() { // 屏蔽按键 
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
			 {
				return true;
			 }
		 })
		 .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener()  
		 {  
			@Override
			public void onClick(DialogInterface dialog, int which)  
			{  
				NaviMainActivity.this.finish();
			}
		 }).show();	                  
     }
     
    /*
    * 启动主程序
    */
    public void startUpMainActivity(){
	   Intent in = new Intent(this, MainActivity.class);     //打开主程序界面
	   in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   this.startActivity(in);
	   // Finishing here keeps this screen from staying behind MainActivity.
	   this.finish();
    }
}
