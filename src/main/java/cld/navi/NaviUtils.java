/*
 * Collects static helpers the app calls for byte packing, reading and setting the clock, creating
 * files, package and device queries, and launching or installing apps, plus per-instance memory
 * readings and a wildcard file search. The instance keeps two pieces of state. The first is the
 * ActivityManager given to the constructor, used by the memory readers. The second is fileMap,
 * which holds one cursor per search pattern between findFirstFile and later findNextFile calls.
 * freeReference clears both. The static members keep no state and can be called in any order.
 */
package cld.navi;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaviUtils {

    /**
     * Required by the three memory readers; null after freeReference.
     */
    public ActivityManager             activityManager = null;
    /**
     * Search cursors keyed by the exact pattern string passed to findFirstFile; an entry lives
     * until its last name has been returned or a new findFirstFile call with the same pattern
     * replaces it.
     */
    private Map<String, FileREList>     fileMap = new HashMap<String, FileREList>();

    NaviUtils(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }
    
    /**
     * Writes val little-endian into arr[idx..idx+3], lowest byte first, so 0x12345678 becomes 78
     * 56 34 12; the caller must leave four bytes of room, and the return value is always 0.
     */
    public static int int2byte(int val, byte[] arr, int idx) {
        int temp = val;
        for (int i = 0; i < 4; i++) {
            arr[idx + i] = (byte) (temp & 0xFF);
            temp = temp >> 8;
        }
        return 0;
    }

    /**
     * Reverses int2byte by reading arr[idx..idx+3] as little-endian: the loop folds bytes 3 down
     * to 1, shifting after each, then adds byte 0, so 78 56 34 12 builds 0x12, 0x1234, 0x123456
     * and ends at 0x12345678.
     */
    public static int byte2int(byte[] arr, int idx) {
        int val = 0;
        for (int i = 3; i > 0; i--) {
            // Masking with 0xFF stops sign extension, so a byte 0x9A adds 154 rather than -102.
            val += arr[idx + i] & 0xFF;
            val = val << 8;
        }
        val += arr[idx] & 0xFF;
        return val;
    }
    
    /**
     * Returns 0 only when the full sleep finished; a zero or negative duration, or an interrupt,
     * gives -1.
     */
    public static int sleepThread(long milliseconds) {
        int ret = -1;
        if (milliseconds > 0) {
            try {
                Thread.sleep(milliseconds);
                ret = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Fills obj with year, month, day of week, day of month, hour, minute,
     * second and millisecond, as far as it has room.
     * 
     * @param obj
     *            please use an integer array
     * @return 8 if all fields were filled, otherwise the array length; -1 for null
     */
    public static int getCurrentTime(int[] obj) {
        int ret = -1;
        Calendar calendar = new GregorianCalendar();
        if (null == obj)
            return ret;
        // Each nested test fills one more slot, so an array of length 3 receives year, month and
        // day of week (Sunday is 1) and the method returns 3, while an empty array is left alone
        // and returns 0.
        if (obj.length > 0) {
            obj[0] = calendar.get(Calendar.YEAR);
            if (obj.length > 1) {
                // Calendar months start at 0, so January is stored as 1.
                obj[1] = calendar.get(Calendar.MONTH) + 1;
                if (obj.length > 2) {
                    obj[2] = calendar.get(Calendar.DAY_OF_WEEK);
                    if (obj.length > 3) {
                        obj[3] = calendar.get(Calendar.DAY_OF_MONTH);
                        if (obj.length > 4) {
                            obj[4] = calendar.get(Calendar.HOUR_OF_DAY);
                            if (obj.length > 5) {
                                obj[5] = calendar
                                        .get(Calendar.MINUTE);
                                if (obj.length > 6) {
                                    obj[6] = calendar
                                            .get(Calendar.SECOND);
                                    if (obj.length > 7) {
                                        obj[7] = calendar
                                                .get(Calendar.MILLISECOND);
                                        return 8;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        ret = obj.length;

        return ret;
    }

    /**
     * Takes a 1-based month and sets the wall clock; returns 1 when the new time was applied and 0
     * when it is out of range or the system does not apply it.
     */
    public static int setSystemTime(int year, int month, int day, int hour,
            int minute, int second) {
        int ret = 0;
        // getInstance starts from the current time and the millisecond field is never set, so the
        // current milliseconds carry over into the new time.
        Calendar c = Calendar.getInstance();

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        long when = c.getTimeInMillis();

        // Rejects a target whose seconds since the epoch do not stay below Integer.MAX_VALUE.
        if (when / 1000 < Integer.MAX_VALUE) {
            if (SystemClock.setCurrentTimeMillis(when)) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Recurses up to the first existing ancestor before calling mkdir, so every missing parent is
     * created before its child.
     */
    public static void makeDir(File file) {

        if (!file.getParentFile().exists())

            // 如果父目录不存在，创建父目录

            makeDir(file.getParentFile());

        file.mkdir();

    }

    /**
     * Creates the parent directory chain when the file is missing, then an empty file;
     * createNewFile returns false if the file already existed.
     */
    public static boolean createFile(File file) throws IOException {
        if (!file.exists()) {

            // 如果文件不存在，先创建父目录

            makeDir(file.getParentFile());

        }

        return file.createNewFile();

    }

    /**
     * Reads one value from this application's manifest meta-data bundle; returns null when the key
     * is absent or the own package cannot be looked up.
     */
    public static Object getMetaData(Context context, String key) {
        ApplicationInfo appInfo;
        Object val = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            val = appInfo.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Reads this app's versionCode from the package manager; -1 means the lookup failed.
     */
    public static int getCurVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int versioncode = -1;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versioncode = packInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }

    /**
     * Same lookup as getCurVersionCode but returns versionName, or null on failure.
     */
    public static String getCurVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionname = null;
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionname = packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionname;
    }

    /**
     * Yields the 32 uppercase hex digits of the MD5 of getDeviceInfo's JSON, so the same device
     * data always gives the same ID.
     */
    public static String getUID(Context context) {
        return MD5(getDeviceInfo(context));
    }

    /**
     * Returns the MD5 digest of s as 32 uppercase hex characters, or null if hashing fails; s is
     * encoded with the platform default charset first.
     */
    public static final String MD5(String s) {
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F' };
        try {
            byte[] btInput = s.getBytes();

            MessageDigest mdInst = MessageDigest.getInstance("MD5");

            mdInst.update(btInput);

            byte[] md = mdInst.digest();

            int j = md.length;

            char str[] = new char[j * 2];
            int k = 0;

            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];

                // byte0 is sign-extended to int, but masking after the unsigned shift keeps only
                // the high nibble: byte 0xA7 gives A here and 7 on the next line, written as "A7".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];

                str[k++] = hexDigits[byte0 & 0xf];

            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a JSON string with "mac" and "device_id"; device_id falls back from the telephony
     * device ID to the MAC address and then to ANDROID_ID whenever the earlier value is empty. Any
     * exception, such as a missing service or permission, makes it return the text "null" instead
     * of JSON.
     */
    public static String getDeviceInfo(Context context) {
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            String device_id = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            // The MAC is stored as read, even when it is also used as device_id below.
            json.put("mac", mac);

            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);


            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "null";
    }

    /**
     * Reports this process's private dirty memory in bytes; Debug.MemoryInfo gives it in
     * kilobytes, so 20480 kB becomes 20971520.
     */
    public long displayUsedMemory() {
        int pid = android.os.Process.myPid(); // 获得自己的pid
        int pids[] = new int[] { pid };
        Debug.MemoryInfo[] memarray = activityManager.getProcessMemoryInfo(pids);// 参数为一个以pid为元素的数组，返回值为调用这些pid的内存分配
        Debug.MemoryInfo uMemInfo = memarray[0];// 获得自己的，所以参数为0
        return uMemInfo.getTotalPrivateDirty() * 1024;  //byte
    }
    
    /**
     * Same figure as displayUsedMemory, read without the intermediate variable.
     */
    public long displayBriefMemory() {
        int pid = android.os.Process.myPid();
        int pids[] = new int[] { pid };
        Debug.MemoryInfo[] memarray = activityManager.getProcessMemoryInfo(pids);
        return memarray[0].getTotalPrivateDirty() * 1024;   //byte
    }

    /**
     * Returns ActivityManager.MemoryInfo.threshold, the available-memory level in bytes at which
     * the system treats memory as low.
     */
    public long displayThresholdMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        return info.threshold;
    }
    
    public String findFirstFile(String reg) {
        String ret = null;
        
        //是否已经有文件列表
        if (fileMap.get(reg) != null)
            fileMap.remove(reg);
        
        //判断是否文件名表达式
        File f = new File(reg);
        // A path naming an existing directory is not a pattern, so nothing is searched.
        if (f.isDirectory())
            return ret;
        
        File currentFilePath = f.getParentFile();
        
        if (null == currentFilePath)
            return ret;
        
        
        // list returns null when the directory cannot be read, which ends the search; an empty
        // array is still stored and makes findFile return null.
        String[] names = currentFilePath.list(new FileFilter(f.getName()));
        if (null == names)
            return ret;
        long tid = Thread.currentThread().getId();
        fileMap.put(reg, new FileREList(names, tid));
        ret = findFile(fileMap.get(reg), reg);
        return ret;
    }
    
    /**
     * Returns the next name for a pattern started by findFirstFile, or null once all names were
     * returned or no search was started for reg.
     */
    public String findNextFile(String reg) {
        return findFile(fileMap.get(reg), reg);
    }
    
    /**
     * Returns the current name and advances the cursor. When it cannot advance, the name just read
     * was the last one, so the entry is removed while that name is still returned. With names [a,
     * b], findFirstFile gives a, findNextFile gives b and drops the entry, and a further call
     * gives null.
     */
    private String findFile(FileREList fileREList, String reg) {
        String ret = null;
        if (fileREList != null) {
            ret = fileREList.getFile();
            
            boolean r = fileREList.increaseIdx();
            if ((ret != null) && r)
            {
                return ret;
            }
            fileMap.remove(reg);
        }
        return ret;
    }
    
    
    /**
     * Cursor over a fixed array of names; currentIdx only moves forward and stops at the last
     * index.
     */
    private class FileREList {
        String file[];
        long threadId; 
        int currentIdx;
        
        private FileREList (String[] name, long id) {
            file = name;
            threadId = id;
            currentIdx = 0;
        }
        
        /**
         * Advances only while a later element exists and reports whether it moved, so on the last
         * element or an empty array it returns false.
         */
        boolean increaseIdx() {
            boolean ret = false;
            
            if (currentIdx < file.length - 1) {
                currentIdx++;
                ret = true;
            }
            
            return ret;
        }
        
        /**
         * Returns null for an index outside the array, which for an empty array already happens at
         * index 0.
         */
        String getFile () {
            String ret = null;
            if (currentIdx < 0 || currentIdx > file.length - 1)
                return ret;
            ret = file[currentIdx];
            
            return ret;
        }
    }
    
    /**
     * Accepts regular files whose whole name matches a simple wildcard pattern.
     */
    public static class FileFilter implements FilenameFilter {
        
        String           regularExpression;
        private FileFilter (String str) {
            regularExpression = str;
        }
     
        /**
         * Turns the wildcard into a regex by escaping dots and mapping '*' to '.*', so *.apk
         * becomes .*\.apk, matching nav.apk but not nav.apk.bak. String.matches needs the whole
         * name to match and is case-sensitive. Other regex characters such as '?' or '[' keep
         * their regex meaning.
         */
        public boolean match(String regex, String str) {
            return str.matches(regex.replace(".", "\\.").replace("*", ".*"));
        }
        
        @Override
        public boolean accept (File dir, String name) {
            // Directories whose names match are rejected by the isFile test.
            return match(regularExpression, name) && new File(dir, name).isFile();
        }
    }
    
    /**
     * True when at least one regular file in reg's parent directory matches the wildcard in reg's
     * last name; false for a directory path, a bare name without a parent, or an unreadable
     * directory.
     */
    protected static boolean regularExpFileExist(String reg) {
        File f = new File(reg);
        boolean ret = false;

        if (f.isDirectory())
            return ret;
        
        File currentFilePath = f.getParentFile();
        
        if (null == currentFilePath)
            return ret;

        String[] names = currentFilePath.list(new FileFilter(f.getName()));
        if (null == names)
            return ret;
        for (String name : names) {
            File file = new File(currentFilePath.getAbsolutePath() + "/" + name);
            if (file.isFile())
            {
                ret = true;
                break;
            }
        }

        return ret;
        
    }
    
    /**
     * Opens the system package installer for an apk path; no new-task flag is set, so the context
     * should be an Activity.
     */
    public static void installAPK(Context context, String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(file)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    /**
     * Returns a JSON array string with the names of non-directory entries in dirpath whose
     * lowercased name ends with suffix. Names are stored in their own case, but only they are
     * lowercased, so a suffix with uppercase letters never matches. A missing or unreadable
     * directory gives "[]".
     */
    public static String getFileListEndsWith(String dirpath, String suffix) {
        JSONArray appList = new JSONArray();
        File file = new File(dirpath);
        if (!file.isDirectory()) return appList.toString();
        File filelist[] = file.listFiles();
        if (filelist == null) return appList.toString();
        for (File f : filelist) {
            if (f.isDirectory()) continue;
            String filename = f.getName();
            String lowername = filename.toLowerCase();
            if (!lowername.endsWith(suffix)) continue;
            
            appList.put(filename);
        }
        
        return appList.toString();
    }
    
    //获取应用列表
    public static String getInstalledAppList(Context context) throws JSONException {
        // Builds one entry per launcher activity, not per package, so a package with two launcher
        // icons appears twice; entries are sorted by display label.
        JSONArray applist = new JSONArray();
        PackageManager pm = context.getPackageManager();
        
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> mAllApps = pm.queryIntentActivities(mainIntent, PackageManager.GET_INTENT_FILTERS);
        
        Collections.sort(mAllApps, new ResolveInfo.DisplayNameComparator(pm));
        
        for (ResolveInfo app : mAllApps) {
            String appName = app.loadLabel(pm).toString(); //应用程序名称
            String packageName = app.activityInfo.packageName; //应用程序所在的包名
            String className = app.activityInfo.name;           //应用程序入口activity的类名
            JSONObject appinfo = new JSONObject();
            appinfo.put("appName", appName);
            appinfo.put("packageName", packageName);
            appinfo.put("className", className);
            applist.put(appinfo);
         }
        
        return applist.toString();
    }
    
    /**
     * Launches the package's default launcher activity; nothing happens when the package has none
     * or is not installed.
     */
    public static void startAppWithPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null)
                    context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Starts an explicitly named activity as a launcher entry; unlike startAppWithPackage, an
     * ActivityNotFoundException here reaches the caller.
     */
    public static void startAppWithPackageAndActivity(Context context, String packageName, String className) {
        Intent intent = new Intent(Intent.ACTION_MAIN);  
        intent.addCategory(Intent.CATEGORY_LAUNCHER);  
        ComponentName cn = new ComponentName(packageName, className);
        intent.setComponent(cn);  
        context.startActivity(intent);  
    }
    
    /**
     * Clears both references; afterwards the memory readers and the file search methods would
     * dereference null, so call it only when the instance is finished.
     */
    public void freeReference() {
        activityManager = null;
        fileMap = null;
    }

    /**
     * Implemented in native code; calling it before the library that defines it is loaded throws
     * UnsatisfiedLinkError.
     */
    public native int InitFieldAndMethod();

}
