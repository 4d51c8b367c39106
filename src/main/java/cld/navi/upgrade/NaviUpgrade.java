/*
 * Carries out application upgrades for MainActivity and offers helpers for launching and killing
 * processes, reading APK package names, finding storage mount points, showing a progress dialog
 * and installing APKs. The dialog refresher polls the native getRunInfo on a Handler for as long
 * as m_refreshFlag stays true. upgradeApplication stores its arguments in fields and reads them
 * later on the UI thread. There it either installs the given APK or, when no path is given,
 * schedules NaviMainActivity through AlarmManager and kills this process. A SharedPreferences key,
 * AutoReboot, is cleared on construction and set before a silent install.
 */
package cld.navi.upgrade;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import cld.custom.AppConfig;
import cld.navi.MainActivity;
import cld.navi.k3618.mainframe.NaviMainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

public class NaviUpgrade {
    /**
     * Preference file and key for the auto-reboot flag: the constructor removes the key, and
     * upgradeApplication sets it before a silent install and removes it again if the install
     * output does not report success.
     */
    public static String  kSharedPrefEntry         = "NaviUpgrade";
    public static String  kSharedPrefKeyAutoReboot = "AutoReboot" ;
    public static String  kLogTag                  = "NaviUpgrade";
    public static String  kDlgTitle                = "Upgrading...";
    /**
     * Return codes of the int-returning methods: 0 means success, 1 means failure.
     */
    protected static int  kSuccess = 0;
    protected static int  kFailed  = 1;
    
    /**
     * Result holder that getRunInfo fills; RefreshUIRunnable reuses one instance on every poll.
     */
    public class RunInfo {
        int     m_errCode = 0;
        String  m_message = "";
        
        public RunInfo() {
        }
        
        public RunInfo(int errCode, String msg) {
            setValue(errCode, msg);
        }
        
        public void setValue(int errCode, String msg) {
            m_errCode = errCode;
            m_message = msg;
        }
    }
    
    public class RefreshUIRunnable implements Runnable
    {
        RunInfo m_runInfo = null;
        long m_refreshInterval = 0;
        
        RefreshUIRunnable(long refreshInterval) {
            m_runInfo = new RunInfo();
            m_refreshInterval = refreshInterval;
        }
        /**
         * Reposts itself every m_refreshInterval ms while m_refreshFlag is true. Once the flag is
         * false, the next run neither updates the dialog nor posts again, so the loop stops even
         * without removeCallbacks.
         */
        public void run() {
            if(m_refreshFlag) {
                int rc = getRunInfo(m_runInfo);
                // A nonzero return leaves the dialog text unchanged, but polling still continues.
                if(0 == rc) {
                    m_progDialog.setMessage(m_runInfo.m_message);
                }
                m_handler.postDelayed(this, m_refreshInterval);
            }
        }
    }
    
    protected MainActivity     m_activity     = null;
    protected ProgressDialog   m_progDialog   = null;
    protected Handler          m_handler      = null;
    /**
     * Non-null only while a refresh loop is scheduled; showDialog checks it so that a repeated
     * show does not start a second loop.
     */
    protected RefreshUIRunnable m_uiRunable   = null;
    protected String           m_filePath     = null;
    protected boolean          m_selfUpgrade  = false;
    protected boolean          m_exitNavi     = false;
    /**
     * Cleared at the start of each upgradeApplication call and set only after its file check
     * passes; clearUpgradeFlag also resets it.
     */
    protected boolean          m_upgradeFlag  = false; //indicate whether this is a upgrade manner
    protected boolean          m_refreshFlag  = false;
    
    public NaviUpgrade(MainActivity activity) {
        m_activity    = activity;
        m_progDialog  = new ProgressDialog(activity);
        m_progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_progDialog.setTitle(kDlgTitle);
        m_progDialog.setCancelable(false);
        m_handler     = new Handler();
        SharedPreferences sharedPref = m_activity.getSharedPreferences(kSharedPrefEntry, Context.MODE_PRIVATE);
        // Removing the key here means an auto-reboot flag left by an earlier process is not seen
        // by this one.
        sharedPref.edit().remove(kSharedPrefKeyAutoReboot).commit();
    }
    
    public boolean getUpgradeFlag() {
        return m_upgradeFlag;
    }
    
    public void clearUpgradeFlag() {
        m_upgradeFlag = false;
    }
    
    public boolean isFinishing() {
        return m_exitNavi;
    }
    
    public boolean isProcessAlive(String qulifiedName) {
        boolean isAlive = false;
        ActivityManager am = (ActivityManager)m_activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        
        // Linear scan for an exact processName match; returns false when nothing matches.
        for(ActivityManager.RunningAppProcessInfo info : procInfos) {
            if(info.processName.equals(qulifiedName)) {
                isAlive = true;
                break;
            }
        }
        return isAlive;
    }
    
    @SuppressLint("NewApi")
    public int terminateProcess(String qulifiedName) {
        int rc = kSuccess;
        ActivityManager am = (ActivityManager)m_activity.getSystemService(Context.ACTIVITY_SERVICE);
        // killBackgroundProcesses exists from API 8 on; older systems get kFailed without any
        // attempt.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            am.killBackgroundProcesses(qulifiedName);
        } else {
            rc = kFailed;
        }
        return rc;
    }
    
    /**
     * Splits the name at its last dot and fails when there is no dot or nothing comes before it.
     * Otherwise the component's package is the text before the dot and its class is the full name.
     * Example: a.b.Main gives package a.b and class a.b.Main, while Main and .Main give kFailed.
     */
    public int launchProcess(String qulifiedName, String strCmdInfo, boolean isPortrait) {
        int qualifiedNameLength = qulifiedName.length();
        int index = qulifiedName.lastIndexOf('.');
        int rc = kSuccess;
        
        // 1. try to find the position of the '.'
        // 2. extract the packet name and the main class name
        // 3. do a sanity check
        // 4. start a new activity;
        if(index == -1) {
            rc = kFailed;
        } else {
            String startPackageName = qulifiedName.substring(0, index);
            if(0 == startPackageName.length()) {
                rc = kFailed;
            } else {
                String mainActiName = qulifiedName.substring(index, qualifiedNameLength);
                if(0 == mainActiName.length()) {                          
                    rc = kFailed;
                } else  {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(startPackageName, qulifiedName));
                    // Starts the target in its own task rather than on top of MainActivity's.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                                  
                    m_activity.startActivity(intent);
                }
            }                
        }
        
        return rc;
    }
    
    /**
     * Showing sets m_refreshFlag, shows the dialog on the UI thread and starts one refresh loop at
     * refreshInterval; a repeated show while a loop exists keeps the old interval. Hiding stops
     * the loop and only hides the dialog, so a later show can reuse it.
     */
    public int showDialog(boolean toShow, long refreshInterval) {
        m_refreshFlag = toShow;
        if(toShow) {
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    m_progDialog.show();
                }
            });
            
            if(null == m_uiRunable) {
                m_uiRunable = new RefreshUIRunnable(refreshInterval);             
                m_handler.post(m_uiRunable);
            }            
        } else {
            if(null != m_uiRunable) {
                m_handler.removeCallbacks(m_uiRunable);
                m_uiRunable = null;
            }
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    m_progDialog.hide();
                }
            });         
        }
        return kSuccess;
    }

    /**
     * Same as the hide path of showDialog, except that the dialog is cancelled instead of hidden.
     */
    public int closeDialog() {
        m_refreshFlag = false;
        
        if(null != m_uiRunable) {
            m_handler.removeCallbacks(m_uiRunable);
            m_uiRunable = null;
        }
        
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                m_progDialog.cancel();
            }
        });
        
        return kSuccess;
    }
    
    public String getPackageName(String packagePath) {
        String packageName = null;
        PackageManager pm = m_activity.getPackageManager();
        // Parses the archive at the given path; if it cannot be read as a package, the result is
        // null and so is the returned name.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(packagePath, 0);
        if(null != packageInfo) {
            packageName = packageInfo.packageName;
        }
           
        return packageName;
    }
    
    public native int initFieldAndMethod();
    public native int getRunInfo(RunInfo runInfo);
    
    /**
     * Gathers candidate storage roots from external storage, /proc/mounts and AppConfig, keeps the
     * readable directories and joins them with a ';' after each. With isShowReal true, canonical
     * paths are kept, so symlinked duplicates collapse into one. Example: /sdcard and /mnt/ext
     * give "/sdcard;/mnt/ext;" in HashSet order; no usable path gives an empty string.
     */
    public String getMountPoints(boolean isShowReal) {
        HashSet<String> pathSet = new HashSet<String>();
        File file = null;
        // 1. add builtin sdcard path
        String mountpoint = Environment.getExternalStorageDirectory().getPath();
        String mountState = Environment.getExternalStorageState();
        if (mountState.equals(Environment.MEDIA_MOUNTED) || mountState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            pathSet.add(mountpoint);
        }

        // 2. add "/proc/mounts" info
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String mountLine = null;
            try {
                while ((mountLine = bufReader.readLine()) != null) {
                    // Only lines that mention vfat or /mnt are used; the second space-separated
                    // field of a /proc/mounts line is the mount point.
                    if (mountLine.contains("vfat") || mountLine.contains("/mnt")) {
                        StringTokenizer tok = new StringTokenizer(mountLine, " ");
                        tok.nextToken(); // Device name
                        String mount_point = tok.nextToken();
                        if (!pathSet.contains(mount_point)) {
                            // Ignore the filesystem type for now
                            @SuppressWarnings("unused")
                            String filesystem = tok.nextToken();
                            pathSet.add(mount_point);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bufReader.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufReader != null)
                    bufReader.close();
            } catch (IOException e) {
            }
        }

        // 3. add user configured path
        pathSet.addAll(Arrays.asList(AppConfig.NaviPath_mCommonPath));

        // 4. filter nonexist path
        HashSet<String> workPathSet = new HashSet<String>();
        for (String pathName : pathSet) {
            file = new File(pathName);
            // Paths that are not readable directories are dropped, and so is a path whose
            // canonical form cannot be resolved.
            if (file.isDirectory() && file.canRead()) {
                if (isShowReal) {
                    try {
                        String rp = file.getCanonicalPath();
                        workPathSet.add(rp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    workPathSet.add(file.getPath());
                }
            }
        }

        // 5. Format the path set
        StringBuilder strMountPoints = new StringBuilder();
        if (workPathSet.size() > 0) {
            // HashSet iteration order is not defined, so the order of the joined paths can vary.
            for (String path : workPathSet) {
                strMountPoints.append(path + ";");
            }
        }

        return strMountPoints.toString();
    }  
    
    public boolean isPackageCompatiable(String packagePath) {
        String packageName = getPackageName(packagePath);
        // Compatible only when the archive's package name equals this app's own name; an
        // unreadable archive yields false.
        return (null != packageName && packageName.equals(m_activity.getPackageName()));
    }
    
    public boolean isInstallPermissionGranted() {
        boolean yesOrNo = false;
        // checkCallingOrSelfPermission asks whether this app itself holds INSTALL_PACKAGES.
        if(PackageManager.PERMISSION_GRANTED == 
           m_activity.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES")) {
            yesOrNo = true;
        }
        return yesOrNo;
    }
    
    /**
     * Runs "pm install -r", which replaces an installed copy, and judges the result by its text
     * output. stderr is read to the end, then a newline, then stdout, all into one string. Success
     * means that text contains Success or success; any exception leaves the text empty, so the
     * result is false.
     */
    public boolean installSlient(String filePath) {
        String result   = "";
        ProcessBuilder processBuilder = new ProcessBuilder("pm", "install", "-r", filePath);
        Process process = null;
        InputStream errIs = null;
        InputStream inIs  = null;
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            process = processBuilder.start();
            errIs = process.getErrorStream();
            while ((read=errIs.read()) != -1) {
                baos.write(read);
            }
            baos.write('\n');
            inIs = process.getInputStream();
            while ((read=inIs.read()) != -1) {
                baos.write(read);
            }
            result = new String(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) { 
            e.printStackTrace();
        } finally {
            try {
                if (errIs != null) {
                    errIs.close();
                }
                if (inIs != null) {
                    inIs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Destroying the process in finally releases the child even when reading its output
            // failed.
            if (process != null) {
                process.destroy();
            }
        }
        return (result.contains("Success") || result.contains("success"));
    }
    
    /**
     * Returns kFailed only when a non-null path names no existing file. Otherwise it stores the
     * arguments, sets m_upgradeFlag and returns kSuccess at once, and the work runs later on the
     * UI thread. A path with selfUpgrade installs silently if INSTALL_PACKAGES is granted and
     * opens the system installer if not. A path without selfUpgrade only reaches the exitNavi
     * step. No path with selfUpgrade restarts the app through an alarm.
     */
    public int upgradeApplication(String filePath, boolean selfUpgrade, boolean exitNavi) {
        Log.d(kLogTag, "filePath=" + filePath + " selfUpgrade=" + selfUpgrade + " exitNavi=" + exitNavi);

        
        // Cleared first so that a failed file check leaves it false.
        m_upgradeFlag = false;
        if(null != filePath) {
            File file = new File(filePath);
            if(!file.exists()) {
                return kFailed;
            }     
        }
        
        m_filePath    = filePath;
        m_selfUpgrade = selfUpgrade;
        m_exitNavi    = exitNavi;
        m_upgradeFlag = true;
        
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
                if(null != m_filePath) {
                    if(m_selfUpgrade) {
                        if(isInstallPermissionGranted()) {
                            final SharedPreferences sharedPref = m_activity
                                    .getSharedPreferences(kSharedPrefEntry, Context.MODE_PRIVATE);
                            // The key is committed before the install thread starts, so it is
                            // already stored while pm install runs.
                            sharedPref.edit().putBoolean(kSharedPrefKeyAutoReboot, true).commit();
                            // pm install blocks until done: off the UI thread, and a failed
                            // install takes the auto-reboot flag back
                            final String filePath = m_filePath;
                            new Thread(new Runnable() {
                                public void run() {
                                    if (!installSlient(filePath)) {
                                        sharedPref.edit().remove(kSharedPrefKeyAutoReboot).commit();
                                    }
                                }
                            }).start();
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // This MIME type lets the system package installer handle the file.
                            intent.setDataAndType(Uri.fromFile(new File(m_filePath)), "application/vnd.android.package-archive");
                            m_activity.startActivity(intent);

                        }             
                    }
                } else {
                    // start the NaviMainActivity, let it reboot this apk.
                    if (m_selfUpgrade) {
                        Intent intent = new Intent(m_activity, NaviMainActivity.class); //打开主程序界面
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // FLAG_CANCEL_CURRENT replaces any pending intent left under request code
                        // 0, so only this one is delivered.
                        PendingIntent pendingIntent = PendingIntent.getActivity(m_activity, 0,
                                                                                intent,
                                                                                PendingIntent.FLAG_CANCEL_CURRENT);
                        // restart the navigation after 500 milliseconds     
                        AlarmManager alarmManager = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);  
                        // The alarm has to outlive this process; once it fires, NaviMainActivity
                        // starts in a fresh process and runs its own resume checks.
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);  
                        // Killing the process here means the m_exitNavi step below is never
                        // reached in this branch.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
                
                // Reached in every branch except the restart branch above.
                if(m_exitNavi) {
                    m_activity.finish();
                }
            }
        });
        return kSuccess;
    }
    
}
