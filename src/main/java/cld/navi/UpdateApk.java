/*
 * Decides whether an apk file in a directory carries a newer build of the package named by
 * POSITON_SERVICE_NAME than the installed one, and if so asks the user to install it. CheckUpdate
 * walks the directory. CheckVersion reads each archive's package name and versionCode and compares
 * them with getCurRunningSevVerCode. The first apk rated INSTALL_UPDATE goes to a blocking dialog
 * whose only button passes the file to the system installer through installApk. The instance keeps
 * only the Context given to its constructor.
 */
package cld.navi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;

import cld.navi.k3618.mainframe.R;

import java.io.File;
import java.util.List;

public class UpdateApk {
    /**
     * Result codes; CheckVersion returns only NOT_NEED_INSTALL or INSTALL_UPDATE.
     */
    private static int  NOT_NEED_INSTALL    = 0x1;
    private static int  INSTALLED           = 0x2;
    private static int  INSTALL_UPDATE      = 0x3;
    private static int  UNINSTALL           = 0x4;

    private static String POSITON_SERVICE_NAME = "cld.navi.position.frame";
    private Context context = null;

	public UpdateApk(Context context)
	{
		this.context = context;
	}
	public int getCurVersionCode() {
		PackageManager packageManager = context.getPackageManager();
		int versioncode = -1;
		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versioncode = packInfo.versionCode;

		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versioncode;
	}
	/**
	 * Like getCurVersionCode but returns versionName with every space removed, so "2.1 beta" gives
	 * "2.1beta"; null if the lookup fails.
	 */
	public String getCurVersionName() {
		PackageManager packageManager = context.getPackageManager();
		String versionname = null;
		try
		{
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionname = packInfo.versionName.replace(" ", "");
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return versionname;
	}
	/**
	 * Returns INSTALL_UPDATE only when the file parses, belongs to the POSITON_SERVICE_NAME
	 * package and has a higher versionCode than the installed copy. With nothing installed the
	 * current code is 0, so an apk with code 1 or more qualifies. With 5 installed, an apk of 6
	 * qualifies and one of 5 does not.
	 */
	public int CheckVersion(String apk_path)
	{
		PackageManager pm = context.getPackageManager(); 
        // getPackageArchiveInfo returns null when the file is not a readable apk, which rates it
        // NOT_NEED_INSTALL.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_path,PackageManager.GET_ACTIVITIES); 
         
        int result;    
        if(packageInfo == null)  
            result = NOT_NEED_INSTALL; 
        else 
        { 
            String apkPackageName = packageInfo.packageName; 
            int apkVersionCode = packageInfo.versionCode;
            int curVersionCode = getCurRunningSevVerCode();   
            
            if(apkPackageName.equals(POSITON_SERVICE_NAME)) 
            {
                if(apkVersionCode > curVersionCode) {
                    if(apkVersionCode >= 1)
                        result = INSTALL_UPDATE;
                    else
                        result = NOT_NEED_INSTALL;
                }
                else {
                    result = NOT_NEED_INSTALL;
                }
            }
            else { 
                result = NOT_NEED_INSTALL;
            }    
        } 
        return result; 
	}
	
	/**
	 * Returns true only after a dialog was shown for the first qualifying apk found; listFiles
	 * gives no defined order, so with several qualifying files any one may be picked. A null path,
	 * a missing or unreadable directory, or no newer apk returns false.
	 */
	public boolean CheckUpdate(String apkpackagepath)
	{
		if (apkpackagepath == null)
			return false;
		int result;
		File apkDir = new File(apkpackagepath);
		if (!apkDir.exists())
		{
			return false;
		}
		File[] files = apkDir.listFiles();
		if (files == null)
			return false;
		for(int i = 0; i < files.length; i ++)
		{
			if(files[i].isFile() && files[i].getName().toLowerCase().endsWith(".apk"))
			{
			    String filePath = files[i].getAbsolutePath();
			    result = CheckVersion(filePath);
			    if(result == INSTALL_UPDATE)
			    {
			    	showUpdateDialog(filePath);
			    	return true;
			    }
			}
		}
		return false;
	}

	public void showUpdateDialog(final String apkpath)
	{
		String updateMessage = "星途移动导航需要更新,点击\"确定\"按钮后开始更新";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提示");
		builder.setIcon(R.drawable.message_dialog_icon);
		builder.setMessage(updateMessage);
		builder.setCancelable(false);
		// Returning true consumes every key including Back, and with setCancelable(false) the
		// positive button is the only way out of the dialog.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event)
			{
				return true;
			}
		});
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installApk(apkpath);
			}
		});
		System.out.println("showUpdateDialog");
		builder.show();
	}
	/**
	 * Asks the system to uninstall the POSITON_SERVICE_NAME package; the user confirms on the
	 * system screen.
	 */
	void uninstallApk()
	{
		Uri packageURI = Uri.parse("package:" + POSITON_SERVICE_NAME);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);
	}
	void installApk(String apk_path)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);   
        intent.setDataAndType(Uri.fromFile(new File(apk_path)),    
                                "application/vnd.android.package-archive"); 
        // The new-task flag lets this start from a Context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        context.startActivity(intent);
	}
	/**
	 * Returns the installed versionCode of the POSITON_SERVICE_NAME package, or 0 when it is not
	 * installed; CheckVersion relies on this 0 for a first install.
	 */
	public int getCurRunningSevVerCode(){
		 int versionCode = 0;
		 PackageManager pm = context.getPackageManager();   
		 List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);   
		 try {
             for (ApplicationInfo info : appInfos) {   
                 String packageName = info.packageName;
                 if(packageName != null && packageName.equals(POSITON_SERVICE_NAME)){
                     PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);   
                     if (packageInfo != null) {
                         versionCode = packageInfo.versionCode;
                         break;
                     }
                 }
             }
		 }
		 catch (PackageManager.NameNotFoundException e)
		 {
			 e.printStackTrace();
		 }
		 return versionCode;
	}
	/**
	 * Reads versionCode from an apk file, defaulting to 1 when the archive cannot be parsed.
	 */
	public int getNewSevVerCoce(String sevapkpath){
		int versionCode = 1;
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(sevapkpath,PackageManager.GET_ACTIVITIES); 
		if(packageInfo != null)
			versionCode = packageInfo.versionCode;
		return versionCode;
	}
};
