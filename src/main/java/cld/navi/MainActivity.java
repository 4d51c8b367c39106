/*
 * Runs a navigation engine, written in native code, inside a full-screen Android activity. The
 * activity loads the native libraries, builds MainView and starts one engine thread with its own
 * Looper, whose NaviMainHandler passes every queued message to the native mainThreadEventHandler.
 * Touch, key, timer, light, call and lifecycle events are packed into int byte arrays (length at
 * offset 0, type at 4) and queued through NaviMsgWrapper; nothing is queued until that thread has
 * created mHandler. mEventFlag counts queued but unhandled touch and key events per control type
 * to throttle input. Native code calls back into the public methods here for dialogs, storage
 * paths, timers, JSON requests and broadcasts.
 */
package cld.navi;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cld.custom.AppConfig;
import cld.navi.k3618.mainframe.R;
import cld.navi.position.frame.GpsDataParam;
import cld.navi.sign.SignatureInfo;
import cld.navi.upgrade.NaviUpgrade;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements NaviMsgWrapperInterface {
	static {
		// All four libraries are loaded in this order in one try block, so if one fails to link,
		// the ones after it are not loaded; the error is only printed and the class still
		// initialises.
		try {
			System.loadLibrary("expat_2.0.1");
			System.loadLibrary("log4c_1.2.4");
			System.loadLibrary("navione");
			System.loadLibrary("cldnavi");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
	}

	/**
	 * onCreate sets initing, and the handler sets inited once MSG_ID_INIT_NAVI returns 0 from
	 * native code; uninit is the value until onCreate runs.
	 */
	public static enum NaviState {
		uninit, initing, inited,
	}

	/**
	 * MainView calls this callback once registered in onCreate. The null check on mMainViewThread
	 * means later calls do nothing, so at most one engine thread is started, inside mThreadGroup
	 * with a requested 50 KB stack.
	 */
	private class CreateMainViewThreadCallback implements
			MainView.CreateThreadCallback {
		@Override
		public void createMainViewThread() {
			if (mMainViewThread == null) {
				mMainViewThread = new MainViewThread();
				mMainThread = new Thread(mThreadGroup, mMainViewThread,
						"MainThread", 50 * 1024);
				mMainThread.start();
			}
		}
	}

	/**
	 * Body of the engine thread. GL is set up first, then Looper.prepare, so that NaviMainHandler
	 * binds to this thread's queue. INIT and RESUME are queued before Looper.loop, so they are the
	 * first messages handled. loop returns only after the handler quits the looper on result code
	 * 2; GL is then released on this same thread.
	 */
	public class MainViewThread implements Runnable {
		@Override
		public void run() {
			mView.gl = mView.initGL();
			// create mainthread message loop
			Looper.prepare();
			// mHandler is static and stays null until this line, and NaviMsgWrapper drops every
			// message while it is null, so INIT and RESUME must be sent after it.
			mHandler = new NaviMainHandler();
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_INIT_NAVI,
					mNaviMsgWrapper.getAppThreadId(),
					mNaviMsgWrapper.getMainThreadId(), null);

			mNaviMsgWrapper.packAndSendMessage(MSG_ID_RESUME_NAVI,
					mNaviMsgWrapper.getAppThreadId(),
					mNaviMsgWrapper.getMainThreadId(), null);
			Looper.loop();
			// free gl
			mView.deinitGL();
			mView.gl = null;
		}// run()
	};// MainViewThread

	/**
	 * Set to true in appConfigInit; when true, touch coordinates are divided by MainView.msx/msy
	 * into engine units and the fittable layout is used.
	 */
	private static boolean mIsScreenFittable;
	private static boolean mIs3DAEncry;
	/**
	 * Set by the handler when native init returns 0.
	 */
	protected static boolean mIsInitOK = false;
	/**
	 * Set in onCreate from whether NaviPath reports a card path; when false, onCreate builds
	 * nothing, input dispatch returns false, and onResume and onDestroy take their no-card
	 * branches.
	 */
	protected static boolean mIsCardExist = false;

	// /////////////////////////////////////////////////

	public static String SERVICE_CLASS_NAME = "cld.navi.position.frame.MainService";

	public static final int MAIN_VIEW_ID = 10000;

	/**
	 * Values written at offsets 4 and 8 of a MSG_ID_COMMON_MES_EVENT payload;
	 * InteractiveStdLightReceiver sends the BIGLIGHT type with the DAY or NIGHT parameter.
	 */
	private static final int eCLD_KEY_MESTYPE = 1;
	private static final int eCLD_SW_MESTYPE = 3;
	private static final int eCLD_BIGLIGHT_MESTYPE = 2;
	private static final int eCLD_SW_SUSPEND = 1;
	private static final int eCLD_SW_WAKEUP = 2;

	private static final int eCLD_KEY_DEST = 1;
	private static final int eCLD_KEY_LOCAL = 2;
	private static final int eCLD_KEY_ZOOM_IN = 3;
	private static final int eCLD_KEY_ZOOM_OUT = 4;
	private static final int eCLD_KEY_MUTE_ON = 5;
	private static final int eCLD_KEY_MUTE_OFF = 6;

	private static final int eCLD_BIGLIGHT_DAY = 0;
	private static final int eCLD_BIGLIGHT_NIGHT = 1;

	private static final String ACTIVITY_STATUS_ACTION_NAME = "android.NaviOne.ActivityStatusBroadcast";

	private static final int CLD_MAX_STATE_NUM = 4;
	private static final int CLD_TASK_NOTRUN = 0;
	private static final int CLD_TASK_RUN = 1;
	private static final int CLD_TASK_READY_TO_EXIT = 2;
	private static final int CLD_TASK_EXIT = 3;

	/**
	 * These IDs are also the showDialog IDs, and onCreateDialog maps them back to the instances
	 * that popupDialog prepared.
	 */
	private static final int DIALOG_ID_MESSAGE = 0;
	private static final int DIALOG_ID_PROGRESS = 1;
	private static final int DIALOG_TYPE_COMMON = 0;
	private static final int DIALOG_TYPE_GPS_SETTING = 1;

	private static final String FG_TNC_ON_CALL_ACTION = "CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE";
	private static final String FG_TNC_SEND_BINDED_NUM_ACTION = "CLD.NAVI.MSG.BINDED_NUMBER";
	private static final String FG_TNC_SEND_BINDED_NUM_KEY = "MSG_ID_BIND_NUMBER";
	private static final String FG_TNC_SEND_SERVICE_NUM_ACTION = "CLD.NAVI.MSG.CUSTOMER_SERVICE_NUMBER";
	private static final String FG_TNC_SEND_SERVICE_NUM_KEY = "MSG_ID_CUSTOMER_SERVICE_NUMBER";

	/**
	 * Dialog state written by popupDialog on the caller's thread and read by the runnable it posts
	 * to the UI thread.
	 */
	private ProgressDialog mProgressDialog = null;
	private AlertDialog mMessageDialog = null;
	private int mDialogId = -1;
	private int mDialogType = -1;
	private String mDialogTitle = null;
	private String mDialogContent = null;
	/**
	 * FM rate waiting to be applied: setFMRate(JSONObject) stores it and FMStatusReceiver sends it
	 * out and then resets it to 0.
	 */
	private long FMRete = 0;

	// 显示器分辨率
	private static int mHwScrHeight;
	private static int mHwScrWidth;
	private static int mMainScrWidth;
	private static int mMainScrHeight;
	// /////////////////////////////////////////////////
	protected static final int MSG_ID_INIT_NAVI = 0;
	protected static final int MSG_ID_RESUME_NAVI = 1;
	protected static final int MSG_ID_PAUSE_NAVI = 2;
	protected static final int MSG_ID_STOP_NAVI = 3;
	protected static final int MSG_ID_EXIT_NAVI = 4;
	protected static final int MSG_ID_TOUCH_EVENT = 5;
	protected static final int MSG_ID_KEY_EVENT = 6;
	protected static final int MSG_ID_TIMER_EVENT = 7;

	protected static final int MSG_ID_GPS_LOCATION_EVENT = 9;
	protected static final int MSG_ID_GPS_DEVICE_EVENT = 10;
	protected static final int MSG_ID_SDCARD_REMOVED = 11;
	protected static final int MSG_ID_SCREEN_ORIENTATION_EVENT = 12;
	protected static final int MSG_ID_CONTACT_FEEDBACK = 13;
	protected static final int MSG_ID_USER_CONTROLLER = 14;
	protected static final int MSG_ID_VOICE_ORDER = 15;
	protected static final int MSG_ID_TNC_SMS = 16;
	protected static final int MSG_ID_TNC_XY = 17;
	protected static final int MSG_ID_TNC_KCODE = 18;
	protected static final int MSG_ID_CUSTOM_MES_EVENT = 19;
	protected static final int MSG_ID_USER_PHONESTATUS_CALLTALKING = 20;
	protected static final int MSG_ID_USER_PHONESTATUS_CALLCALLING = 21;
	protected static final int MSG_ID_USER_PHONESTATUS_CALLDISCONNECTED = 22;
	protected static final int MSG_ID_COMMON_MES_EVENT = 23;
	protected static final int MSG_ID_DR_EVENT = 24;
	protected static final int MSG_ID_VOLUME_CHANGED = 25;
	protected static final int MSG_ID_DELAY_SEND_TOUCH_DOWN = 26;
	protected static final int MSG_ID_DELAY_SEND_TOUCH_UP = 27;
	/**
	 * Upper bound for removeMessage on other types and for timer IDs; mTimerTasks gets MSG_ID_MAX
	 * + 1 slots, but only IDs below MSG_ID_MAX are accepted.
	 */
	protected static final int MSG_ID_MAX = 150;
	
	protected static final int MSG_ID_EMU_NAVI = 8;
	
	/**
	 * Handled with a CustomLatch: the handler clears the upload params, native code refills them,
	 * then the latch is released.
	 */
	public static final int MSG_ID_GET_UPPOSION_PARAMS = 31;

	protected static final int MSG_ID_TNC_RET_MES_EVENT = 100;

	// ////////////////////////////////////////////////
	// additional for dispatch touch/key events
	protected static final int CTL_NONE = 0;
	protected static final int CTL_TOUCH_DOWN = 1;
	protected static final int CTL_TOUCH_UP = 2;
	protected static final int CTL_TOUCH_MOVE = 3;
	protected static final int CTL_KEY_DOWN = 4;
	protected static final int CTL_KEY_UP = 5;
	protected static final int CTL_MTOUCH_MOVE = 6;
	protected static final int CTL_TOTAL = 7;

	protected static volatile boolean mIsTouchDownMsgProcessing = false;
	/**
	 * Static, so the static flags above and this handler belong to the class; set by
	 * MainViewThread and nulled in freeAll.
	 */
	protected static NaviMainHandler mHandler = null;

	// cached touch down dispatch
	private boolean touchDownTaskActived = false;
	private Timer touchDownTimer = new Timer();
	private TimerTask touchDownTimerTask = null;
	// cached touch up dispatch
	private boolean touchUpTaskActived = false;
	private Timer touchUpTimer = new Timer();
	private TimerTask touchUpTimerTask = null;

	/**
	 * Types 1 to 6 are requests from native code handled by msgHandlerForJson; 100 and above are
	 * sent into the engine through sendJsonMsgToNavi.
	 */
	protected static final int JSON_MSG_TYPE_FM_SET_RATE = 1;
	protected static final int JSON_MSG_TYPE_GET_APK_FILE_LIST = 2;
	protected static final int JSON_MSG_TYPE_INSTALL_APK = 3;
	protected static final int JSON_MSG_TYPE_GET_INSTALLED_APP_LIST = 4;
	protected static final int JSON_MSG_TYPE_START_APP_BY_PACKAGE = 5;
	protected static final int JSON_MSG_TYPE_GET_GPS_LOG_LIST = 6;
	protected static final int JSON_MSG_TYPE_FM_SET_RATE_SUCCESS = 100;
	protected static final int JSON_MSG_TYPE_GET_NAVI_VERSION = 101;
	protected static final int JSON_MSG_TYPE_SET_POSITION = 102;

	// mainthread timertask specification
	private static final int TIMER_ID_BASE = 0;
	private static final int TIMER_ID_MAX = MSG_ID_MAX;
	/**
	 * Indexed by timer ID; all tasks share the single mTimer thread created in onCreate.
	 */
	protected NaviTimerTask[] mTimerTasks = null;
	private Timer mTimer = null;

	/**
	 * Repeating task that posts MSG_ID_TIMER_EVENT with an 8-byte payload [8, timerId]. mExecuted
	 * is cleared when a tick is posted and set again by the handler after native code has
	 * processed it, so each timer has at most one tick queued; ticks that fire in between are
	 * skipped. mdelay keeps the period so resetTimer can reschedule it.
	 */
	public class NaviTimerTask extends TimerTask {
		int mTimerId = -1;
		boolean mActived = false;
		boolean mExecuted = false;
		int mdelay = 0;

		public NaviTimerTask(int timerId, int delay) {
			mTimerId = timerId;
			mActived = true;
			mExecuted = true;
			 mdelay = delay;
		}

		public void run() {
			if (mTimerId != -1 && mActived && mExecuted) {
				int msgLen = 8;
				byte[] extra = new byte[msgLen];
				mExecuted = false;
				NaviUtils.int2byte(msgLen, extra, 0);
				NaviUtils.int2byte(mTimerId, extra, 4);
				mNaviMsgWrapper.packAndSendMessage(MSG_ID_TIMER_EVENT,
						android.os.Process.myTid(),
						mNaviMsgWrapper.getMainThreadId(), extra);
			}
		}
	}

	/**
	 * Set by native code through the setters; a non-zero peek lock makes dispatchTouchEvent drop
	 * everything except a touch up, and drops that too while the volume slider is visible.
	 */
	private volatile int mPeekControlLock = 0;
	private volatile int mListScrollLock = 0;

	/**
	 * Count of queued but not yet handled events per control type: raised by
	 * takeControlEventDispose before sending, lowered after the handler runs native code or when
	 * the wrapper drops the message, and zeroed by removeMessage. At 3 or more, new downs and ups
	 * are dropped.
	 */
	private volatile int[] mEventFlag = null;
	/**
	 * Current event, read by native code through peekControlEvent; writes and that read are
	 * guarded by mTouchEventSyn.
	 */
	protected int mTouchEventType = CTL_NONE;
	protected int mTouchEventCode = 0;
	protected int mTouchEventParam1 = 0;
	protected int mTouchEventParam2 = 0;
	protected int mTouchEventParam3 = 0;
	protected int mTouchEventParam4 = 0;
	/**
	 * Last event actually sent, in engine units; used by the jitter filter for moves and by
	 * isMoveEffective.
	 */
	protected int mTouchLastEventType = CTL_NONE;
	protected int mTouchLastEventCode = 0;
	protected int mTouchLastEventParam1 = 0;
	protected int mTouchLastEventParam2 = 0;
	protected int mTouchLastEventParam3 = 0;
	protected int mTouchLastEventParam4 = 0;
	/**
	 * Browse-mode cache of a delayed touch down and touch up, sent later by
	 * sendTouchDownEventInCache and sendTouchUpEventInCache.
	 */
	protected int mTouchCacheDownEventType = CTL_NONE;
	protected int mTouchCacheDownEventCode = 0;
	protected int mTouchCacheDownEventParam1 = 0;
	protected int mTouchCacheDownEventParam2 = 0;
	protected int mTouchCacheDownEventParam3 = 0;
	protected int mTouchCacheDownEventParam4 = 0;
	protected int mTouchCacheUpEventType = CTL_NONE;
	protected int mTouchCacheUpEventCode = 0;
	protected int mTouchCacheUpEventParam1 = 0;
	protected int mTouchCacheUpEventParam2 = 0;
	protected int mTouchCacheUpEventParam3 = 0;
	protected int mTouchCacheUpEventParam4 = 0;
	/**
	 * Lock object for the current-event fields shared between the UI thread and native readers.
	 */
	private String mTouchEventSyn = "Touch Event Synchronized";
	protected int mKeyEventType = CTL_NONE;
	protected int mKeyEventCode = 0;
	protected int mKeyEventParam1 = 0;
	protected int mKeyEventParam2 = 0;
	protected int mKeyEventParam3 = 0;
	protected int mKeyEventParam4 = 0;

	/**
	 * When set, single-finger moves are dropped until the next up or cancel clears it;
	 * mLastMoveTimeMillion is the time of the last move isMoveEffective accepted.
	 */
	protected boolean mIsNeedFilterMoveMsg = false;
	protected long mLastMoveTimeMillion = 0;

	private SmsHandlerReceiver mSmsHandlerReceiver = null;
	private LCTNCHandlerReceiver mLCTNCHandlerReceiver = null;
	private InteractiveStdLightReceiver mInteractiveStdLightReceiver = null;
	private NaviMainExitReceiver mNaviMainExitReceiver = null;
	private ActivityStatusReceiver mActivityStatusReceiver = null;
	private FMStatusReceiver mFMStatusReceiver = null;
	private FeigeTncMesReceiver mFeigeTncMesReceiver = null;
	private VoiceOrderHandlerReceiver mVoiceOrderHandlerReceiver = null;

	private static final int MAIN_SCREEN_STATE_OFF = 0;
	static final int MAIN_SCREEN_STATE_ON = 1;
	/**
	 * finish sets this to OFF, after which touch and key dispatch return true without sending
	 * anything.
	 */
	private int mMainScreenState = MAIN_SCREEN_STATE_ON;

	private MainView mView = null;
	private MainViewThread mMainViewThread;
	private HandwriteView mHandwriteView = null;
	private NaviPath mNaviPath = null;
	private NaviAudio mNaviAudio = null;
	/**
	 * mAppThreadId is the UI thread's tid, passed as the sender. mMainThreadId stays 0, and
	 * NaviMsgWrapper posts only when the destination equals it, so every sender using
	 * getMainThreadId reaches the engine handler.
	 */
	private int mAppThreadId = 0;
	protected ThreadGroup mThreadGroup = null;
	protected Thread mMainThread = null;
	private int mMainThreadId = 0;
	private int mCameraVersion = 0;
	
	public static MainActivity locMainActivity = null;
	private boolean isFirstResume = false;

	/**
	 * Receives what, arg1 (sender), arg2 (destination) and payload; the handler treats return 1 as
	 * finish the activity, 2 as quit the engine loop, and 0 on INIT as success.
	 */
	private native int mainThreadEventHandler(int mesType, int mesCode,
			int resTime, byte[] extra);

	private native String msgHandlerForJsonNative(String msg);

	private native int msgFilter();

	private native boolean isBrowseMode();

	private native boolean isTouchOnMapView(int x, int y);

	private native boolean isMapMoving();

	private native boolean isVolumeSliderVisible();

	private native int onReceiveCallOKHOrder();

	private native int InitFieldAndMethod();

	private native String getNaviVersion();

	private native int messageDialogCallback(int buttonId);

	private native int CldTaskState();

	// Package Navi message handler
	public NaviMsgWrapper mNaviMsgWrapper = null;
	// Export location info to navi
	protected NaviLocation mNaviLocation = null;
	// Export phone call status info to navi
	protected NaviPhone mNaviPhone = null;
	protected CldGuidanceInfoMsg mCldGuidanceInfoMsg = null;
	// Detect Sdcard removed event
	protected CldCardRemovedWarning mCldCardRemovedWarning = null;
	// Export utils-functions to navi
	protected NaviUtils mNaviUtils = null;

	protected NaviUpgrade mNaviUpgrade = null;

	public static NaviState mNaviState = NaviState.uninit;
	private long lastSystemTime = 0;
	private long currentSystemTime = 0;
	private volatile boolean isSystemTimeMonitorrun = true;
	private Thread mSystemTimeMonitorThread = null;

	// NaviMsgWrapperInterface: hands on to mNaviMsgWrapper
	public int packAndSendMessage(int mesType, int fromId, int toId, byte[] extra) {
		return mNaviMsgWrapper.packAndSendMessage(mesType, fromId, toId, extra);
	}

	public int getMainThreadId() {
		return mMainThreadId;
	}

	/**
	 * Copies build-time AppConfig values into static fields of this and other classes. onCreate
	 * calls it first, because mIsScreenFittable chooses the layout and the screen sizes are used
	 * on the first orientation change.
	 */
	public void appConfigInit() {
		HandwriteView.hwOffsetx = AppConfig.HandwriteView_hw_offsetx;
		HandwriteView.hwOffsety = AppConfig.HandwriteView_hw_offsety;
		mMainScrWidth = AppConfig.MainActivity_mMainScrWidth;
		mMainScrHeight = AppConfig.MainActivity_mMainScrHeight;
		mHwScrWidth = AppConfig.MainActivity_mHwScrWidth;
		mHwScrHeight = AppConfig.MainActivity_mHwScrHeight;
		mIsScreenFittable = true;
		mIs3DAEncry = AppConfig.MainActivity_mIs3DAEncry;
		NaviAudio.mUsePlayStreamType = AppConfig.NaviAudio_mUsePlayStreamType;
		
		NaviLocation.lIsGpsPlusBD = AppConfig.NaviLocation_lIsGpsPlusBD;
		// 更改Log的打印方式
		NaviDebug.mUseCommonLog = AppConfig.NaviDebug_mUseCommonLog;

	}

	/**
	 * Turns a CLDLIGHT extra of MODE_DAY or MODE_NIGHT into a 12-byte common message [12, BIGLIGHT
	 * type, 0 for day or 1 for night]; any other value sends nothing.
	 */
	public class InteractiveStdLightReceiver extends BroadcastReceiver {
		private static final String ACTION_NAME = "android.NaviOne.CldStdLightReceiver";
		private static final String CLD_LIGHT = "CLDLIGHT";

		public void onReceive(Context context, Intent intent) {
			int msgLen = 12;
			int mParam;
			final int mMes = eCLD_BIGLIGHT_MESTYPE;
			byte[] extra = new byte[msgLen];
			NaviUtils.int2byte(msgLen, extra, 0);

			if (intent.getAction().equals(ACTION_NAME)) {
				String bufferStr = intent.getStringExtra(CLD_LIGHT);
				if (bufferStr.equals("MODE_DAY")) {
					// Offset 4 briefly holds the string length but is overwritten with the message
					// type a few lines below, so the sent payload is as described above.
					NaviUtils.int2byte(bufferStr.length(), extra, 4);
					mParam = eCLD_BIGLIGHT_DAY;

					NaviUtils.int2byte(msgLen, extra, 0);
					NaviUtils.int2byte(mMes, extra, 4);
					NaviUtils.int2byte(mParam, extra, 8);
					mNaviMsgWrapper.packAndSendMessage(MSG_ID_COMMON_MES_EVENT,
							android.os.Process.myTid(),
							mNaviMsgWrapper.getMainThreadId(), extra);

				} else if (bufferStr.equals("MODE_NIGHT")) {
					NaviUtils.int2byte(bufferStr.length(), extra, 4);
					mParam = eCLD_BIGLIGHT_NIGHT;

					NaviUtils.int2byte(msgLen, extra, 0);
					NaviUtils.int2byte(mMes, extra, 4);
					NaviUtils.int2byte(mParam, extra, 8);
					mNaviMsgWrapper.packAndSendMessage(MSG_ID_COMMON_MES_EVENT,
							android.os.Process.myTid(),
							mNaviMsgWrapper.getMainThreadId(), extra);
				}
			}// if (intent.getAction().equals(ACTION_NAME)) {
		}// end of onReceive()

	};// end of InteractiveStdLightReceiver

	public class NaviMainExitReceiver extends BroadcastReceiver {

		private static final String ACTION_NAME = "android.NaviOne.AutoExitReceiver";

		/**
		 * finish is overridden below, so this exit goes through screen-off, GPS stop and the
		 * engine EXIT message.
		 */
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION_NAME)) {
				finish();
			}

		}// end of onReceive()
	};// end of NaviMainExitReceiver

	/**
	 * APPEAR asks for the app to start only when MainView's surface is not in the foreground, and
	 * HIDE opens the launcher only when it is; a missing CMD is ignored.
	 */
	public class ActivityStatusReceiver extends BroadcastReceiver {
		public static final String ACTION = "android.NaviOne.ActivityStatus";

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION)) {
				String command = intent.getStringExtra("CMD");
				if (command != null) {
					if (command.equals("APPEAR")) {
						if (!isAppOnForeground()) {
							Intent in = new Intent(
									"android.NaviOne.AutoStartReceiver");
							in.putExtra("CMD", "Start");
							sendBroadcast(in);
						}
					} else if (command.equals("HIDE")) {
						if (isAppOnForeground()) {
							StartHomeIntent();
						}
					}
				}
			}
		}
	};// end of ActivityStatusReceiver

	/**
	 * Second half of an FM handshake. Any FMStatus reply triggers a getFMRate request. A Rate
	 * reply of 0 or equal to the pending FMRete ends it; otherwise the pending rate is sent with
	 * setFMRate, FMRete is reset to 0, and the engine is told. Example: pending 97100, reply
	 * 88000, so setFMRate 97100 is broadcast.
	 */
	public class FMStatusReceiver extends BroadcastReceiver {
		public static final String ACTION = "android.NaviOne.FM";
		public static final String ACTION_RESPONSE = "android.NaviOne.FMResponse";

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_RESPONSE)) {
				if (intent.hasExtra("FMStatus")) {
					intent.getStringExtra("FMStatus").equals("Close");
					Intent i = new Intent(ACTION);
					i.putExtra("FMControl", "getFMRate");
					sendBroadcast(i);
				} else if (intent.hasExtra("Rate")) {
					long rate = intent.getLongExtra("Rate", 0);
					if (rate == 0 || rate == FMRete) {
						return;
					}
					Intent i = new Intent(ACTION);
					i.putExtra("FMControl", "setFMRate");
					i.putExtra("Rate", FMRete);
					sendBroadcast(i);
					FMRete = 0;
					// The success JSON is posted to the engine thread so the native JSON handler
					// runs on the same thread as mainThreadEventHandler; it is skipped if that
					// thread has not started.
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							public void run() {
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("type",
											JSON_MSG_TYPE_FM_SET_RATE_SUCCESS);
									jsonObject.put("msg", "success");
									sendJsonMsgToNavi(jsonObject);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		}
	};// end of FMStatusReceiver

	public class FeigeTncMesReceiver extends BroadcastReceiver {
		public static final String ACTION_TNC_RESULT = "CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE";
		public static final String ACTION_TNC_CONNECTED = "CLD.NAVI.MSG.NOTIFY_SERVICE_CONNECTED";
		public static final String ACTION_OKH_REGISTER = "CLD.NAVI.MSG.OKH.REGISTER";

		public static final String MSG_KEY_TNC_RESULT = "MSG_ID_CALL_CUSTOMER_SERVICE_RESULT";
		public static final String MSG_KEY_TNC_CONNECTED = "MSG_ID_NOTIFY_SERVICE_CONNECTED";

		public void onReceive(Context context, Intent intent) {

			Log.d("CldNavi", "Action - " + intent.getAction());
			if (intent.getAction().equals(ACTION_TNC_RESULT)) {

				String mes_key = MSG_KEY_TNC_RESULT;
				// -99 is the default returned when the extra is absent, so such intents are
				// ignored.
				int mes_ret = intent.getIntExtra(mes_key, -99);
				if (mes_ret == -99) {
					// Do nothing
				} else {
					ChangeAndSentFeigeTncMessage2Navi(mes_key, mes_ret);
				}

			} else if (intent.getAction().equals(ACTION_TNC_CONNECTED)) {

				String mes_key = MSG_KEY_TNC_CONNECTED;
				int mes_ret = 1;
				ChangeAndSentFeigeTncMessage2Navi(mes_key, mes_ret);

			} else if (intent.getAction().equals(ACTION_OKH_REGISTER)) {
				// The OKH register action goes straight to native code on the receiver's thread,
				// not through the engine queue.
				onReceiveCallOKHOrder();
			}
		}

		/**
		 * Maps the result key to 0 and the connected key to 1 and sends the 12-byte payload [12,
		 * key, value] as MSG_ID_TNC_RET_MES_EVENT. Nothing is sent for an unknown key or when the
		 * value is -1, since -1 also marks unset.
		 */
		public void ChangeAndSentFeigeTncMessage2Navi(String meskey, int mesret) {
			int ikey = -1, imes = -1;
			if (meskey != null) {
				if (meskey.equals(MSG_KEY_TNC_RESULT)) {

					ikey = 0;
					imes = mesret;
					System.out
							.println("MSG_ID_TNC_RET_MES_EVENT--->CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE一键通返回值"
									+ mesret);
				} else if (meskey.equals(MSG_KEY_TNC_CONNECTED)) {

					ikey = 1;
					imes = mesret;
					System.out
							.println("MSG_ID_TNC_RET_MES_EVENT--->CLD.NAVI.MSG.NOTIFY_SERVICE_CONNECTED一键通挂断消息");
				}

				Log.d("CldNavi", "ChangeAndSentFeigeTncMessage2Navi ikey:"
						+ ikey + " imes:" + imes);
				if (ikey != -1 && imes != -1) {
					int msgLen = 12;
					byte[] extra = new byte[msgLen];
					NaviUtils.int2byte(msgLen, extra, 0);
					// 区分2种不同类型的返回消息
					NaviUtils.int2byte(ikey, extra, 4);
					NaviUtils.int2byte(imes, extra, 8);

					mNaviMsgWrapper.packAndSendMessage(
							MSG_ID_TNC_RET_MES_EVENT,
							mNaviMsgWrapper.getAppThreadId(),
							mNaviMsgWrapper.getMainThreadId(), extra);
				}

			}

		}
	};
	
	/**
	 * Filled by readHomeOrComAddrFromPref and read later by the runnable it posts, so they hold
	 * whatever the latest read stored when that runnable runs.
	 */
	protected String mAddrName = null;
	protected String mKCode = null;
	protected double mLng = 0.0;
	protected double mLat = 0.0;
	protected int mOrderType = 0;
	/**
	 * Lets VoiceOrderHandlerReceiver pass JSON into the engine; JSON errors are printed and the
	 * reply is discarded.
	 */
	private class VoiceOrderHandlerReceiverCallback implements VoiceOrderHandlerReceiver.OnVoiceOrderReceive{

		@Override
		public void M330SendJsonMsgToNavi(JSONObject jsonObject) {
			try {
				sendJsonMsgToNavi(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	// ///////////////////////////////////////////////////////////
	public class CustomLatch implements Serializable {
		private CountDownLatch mCountDownLatch = null;

		public CustomLatch(int count) {
			mCountDownLatch = new CountDownLatch(count);
		}

		public CountDownLatch getLatch() {
			return mCountDownLatch;
		}

		/**
		 * Waits at most 2 seconds and returns whether or not the count reached zero; the await
		 * result is ignored.
		 */
		public void okhWait() throws InterruptedException {
			mCountDownLatch.await(2, TimeUnit.SECONDS);
		}

		public void latchCutDown() {
			mCountDownLatch.countDown();
		}
	}

	// ///////////////////////////////////////////////////////////
	public class NaviMsgWrapper {

		public int getAppThreadId() {
			return mAppThreadId;
		}

		public int getMainThreadId() {
			return mMainThreadId;
		}

		/**
		 * Returns 0 when queued and -1 otherwise. If the handler is missing or inactive, a key or
		 * touch message is dropped and its mEventFlag count is lowered to undo the rise made
		 * before sending; extra must then be non-null because offset 4 is read. Messages for any
		 * destination other than mMainThreadId are never queued.
		 */
		public int packAndSendMessage(int mesType, int fromId, int toId,
				byte[] extra) {
			int ret = -1;
			Bundle bundle = null;
			if (extra != null) {
				bundle = new Bundle();
				bundle.putByteArray("extra", extra);
			}
			if (mHandler == null || mHandler.mActive == false) {
				if (mesType == MSG_ID_KEY_EVENT || mesType == MSG_ID_TOUCH_EVENT) {
					int eveType = NaviUtils.byte2int(extra, 4);
					giveControlEventDispose(eveType);
				}
				return ret;
			}
			if (toId == mMainThreadId && mHandler != null
					&& mHandler.mActive == true) {
				Message msg = mHandler.obtainMessage(mesType, fromId, toId,
						bundle);
				mHandler.sendMessage(msg);
				ret = 0;
			}

			return ret;
		}
		
		/**
		 * Same as above, but always sends a Bundle and puts the latch in it so the handler can
		 * release a waiting caller.
		 */
		public int packAndSendMessage(int mesType, int fromId, int toId,
				byte[] extra,CustomLatch mLatch) {
			int ret = -1;
			Bundle bundle = new Bundle();
			if (extra != null) {
				bundle.putByteArray("extra", extra);
			}
			if(mLatch != null){
				bundle.putSerializable("CustomLatch", mLatch);
			}
			if (mHandler == null || mHandler.mActive == false) {
				if (mesType == MSG_ID_KEY_EVENT || mesType == MSG_ID_TOUCH_EVENT) {
					int eveType = NaviUtils.byte2int(extra, 4);
					giveControlEventDispose(eveType);
				}
				
				return ret;
			}
			if (toId == mMainThreadId && mHandler != null
					&& mHandler.mActive == true) {
				Message msg = mHandler.obtainMessage(mesType, fromId, toId,
						bundle);
				mHandler.sendMessage(msg);
				System.out.println("kldtest---packAndSendMessage--1-from="+fromId+",to="+toId);

				ret = 0;
			}

			return ret;
		}
	}// NaviMsgWrapper

	// ///////////////////////////////////////////////////////////
	private class GPSLocationRegisterCallback implements
			NaviLocation.GPSRegisterCallback {
		/**
		 * Location registration is done on the UI thread, whose Looper receives the callbacks. The
		 * latch is counted down in finally, so a caller waiting on it is released even when an
		 * argument is null or registration throws.
		 */
		@Override
		public void registerGPS(final LocationManager locationManager,
				final GpsStatus.Listener gpsStatusListener,
				final String provider, final long minTime,
				final float minDistance, final LocationListener locationListener, final CountDownLatch latch) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if(locationManager != null && gpsStatusListener != null
								&& locationListener != null){
							locationManager.addGpsStatusListener(gpsStatusListener);
					        locationManager.requestLocationUpdates(provider,minTime,minDistance,
					        		locationListener);
						}
					} catch (Exception e) {
						Log.e("NaviOne", "requestLocationUpdates", e);
					}finally{
						if(latch != null)
							latch.countDown();
					}
				}
			});
		}
	}
	
	// ///////////////////////////////////////////////////////////
	public class NaviMainHandler extends Handler {

		/**
		 * True from construction until native code returns 2; the wrapper stops queuing once it is
		 * false.
		 */
		public boolean mActive = false;

		NaviMainHandler() {
			mActive = true;
		}

		/**
		 * Every engine message goes through here. The payload and latch are taken from the Bundle,
		 * native code handles the message, and then bookkeeping depends on the type: event counts,
		 * timer re-arming, init state, cached touches, latch release. Last, the return code may
		 * close the activity or stop this loop.
		 */
		public void handleMessage(Message msg) {

			byte[] extra = null;
			Bundle bundle = (Bundle) msg.obj;
			CustomLatch mCustomLatch = null;
			if (bundle != null) {
				extra = bundle.getByteArray("extra");
				if(msg.what == MSG_ID_GET_UPPOSION_PARAMS){
					mCustomLatch = (CustomLatch)bundle.getSerializable("CustomLatch");
					// Upload params are reset before native code runs so that it refills them; the
					// latch is released only after native code returns.
					clearUpParams();
				}
			}
			int resultCode = mainThreadEventHandler(msg.what, msg.arg1, msg.arg2,
					extra);

			// Native code has consumed this key or touch event, so its pending count is lowered.
			if (msg.what == MSG_ID_KEY_EVENT) {
				int eveType = NaviUtils.byte2int(extra, 4);
				giveControlEventDispose(eveType);
			} else if (msg.what == MSG_ID_TOUCH_EVENT) {
				int eveType = NaviUtils.byte2int(extra, 4);
				giveControlEventDispose(eveType);
				// After a lift, any remaining queued touch messages are dropped and all touch
				// counts are zeroed, so stale moves are not played back after the gesture ends.
				if (eveType == CTL_TOUCH_UP)
				removeMessage(MSG_ID_TOUCH_EVENT);
			} else if (msg.what == MSG_ID_TIMER_EVENT) {
				int timerId = NaviUtils.byte2int(extra, 4);
				// Re-arms the timer so its next tick can be posted; the slot may be null if the
				// timer was stopped meanwhile.
				if (mTimerTasks[timerId] != null)
					mTimerTasks[timerId].mExecuted = true;
			} else if (msg.what == MSG_ID_INIT_NAVI && resultCode == 0) {
				mIsInitOK = true;
				mNaviState = NaviState.inited;
			} else if (msg.what == MSG_ID_DELAY_SEND_TOUCH_DOWN) {
				sendTouchDownEventInCache();
			} else if (msg.what == MSG_ID_DELAY_SEND_TOUCH_UP) {
				sendTouchUpEventInCache();
			} else if (msg.what == MSG_ID_GET_UPPOSION_PARAMS && mCustomLatch != null) {
				mCustomLatch.latchCutDown();
			}

			if (resultCode == 1) {
				// tell mainactivity to exit
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});

			} else if (resultCode == 2) {
				// exit thread loop
				mActive = false;
				getLooper().quit();
			}
			if (bundle != null) {
				bundle.remove("extra");
			}
		}
	}

	// ///////////////////////////////////////////////////////////
	public class RouteCancelReceiver extends BroadcastReceiver {
		public static final String ACTION = "android.NaviOne.RouteCancel";

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION)) {
			}
		}// end of onReceive()
	};// end of RouteCancelReceiver

	// ////////////////////////////////////////////////////////////
	class SystemTimeMonitorRunnable implements Runnable {
		long interval = 0;

		@Override
		public void run() {
			while (isSystemTimeMonitorrun) {
				currentSystemTime = System.currentTimeMillis();
				interval = currentSystemTime - lastSystemTime;
				lastSystemTime = currentSystemTime;
				// the system clock went backwards, reschedule the timers
				if (interval < 0) {
					resetTimer();
				}
				NaviUtils.sleepThread(1000);
			}
		}
	};

	// ////////////////////////////////////////////////////////////
	public static boolean getIsScreenFittable() {
		return mIsScreenFittable;
	}
	
	public static boolean getIs3DAEncry() {
		return mIs3DAEncry;
	}

	/**
	 * Native field and method lookups: the activity first, then each helper that exists; helpers
	 * are null when no card was found.
	 */
	public void initFieldAndMethodOfAllClass() {
		InitFieldAndMethod();
		if (mView != null)
			mView.InitFieldAndMethod();
		if (mHandwriteView != null)
			mHandwriteView.InitFieldAndMethod();
		if (mNaviAudio != null)
			mNaviAudio.InitFieldAndMethod();
		if (mNaviLocation != null)
			mNaviLocation.InitFieldAndMethod();
		if (mNaviPhone != null)
			mNaviPhone.InitFieldAndMethod();
		if (mCldGuidanceInfoMsg != null)
			mCldGuidanceInfoMsg.InitFieldAndMethod();
		if (mNaviUtils != null)
			mNaviUtils.InitFieldAndMethod();
		if (mNaviUpgrade != null)
			mNaviUpgrade.initFieldAndMethod();
		NaviDebug.InitStaticFieldAndMethod();
	}

	/**
	 * Crash reporting is labelled with the native version as channel and "channel+Revision" as
	 * version; for channel X and revision r the version is X+r. The user ID comes from
	 * NaviUtils.getUID.
	 */
	public void buglyInit() {
		String channel = getNaviVersion();
		String revision = (String) NaviUtils.getMetaData(getApplicationContext(), "Revision");
		String version = channel + "+" + revision;
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext()); 
		strategy.setAppChannel(channel);
		strategy.setAppVersion(version);
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
		CrashReport.setUserId(NaviUtils.getUID(getApplicationContext()));
	}

	/**
	 * Starts as true, so if the package lookup fails the app is treated as debuggable and onCreate
	 * skips crash reporting.
	 */
	public static boolean isDebugMode(Context context) {
		boolean debug = true;
		PackageManager pm= context.getPackageManager();
		try {
			ApplicationInfo info=pm.getApplicationInfo(context.getPackageName(), 0);
			if((info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0)
				debug = true;
			else{
				debug = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("CldNavi", "isDebugMode result:"+ debug);		

		return debug;
	}

	// ///////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		appConfigInit();
		if(!isDebugMode(this)){
			buglyInit();
			Log.i("CldNavi", "buglyInit!!!");
		}
		mNaviState = NaviState.initing;
		locMainActivity = this;
		mNaviPath = NaviPath.getDefaultInstance(getBaseContext());
		super.onCreate(savedInstanceState);
		
		if (mNaviPath == null || mNaviPath.getNaviOneCardPath() == null) {
			mIsCardExist = false;
		} else {
			mIsCardExist = true;
			// requestWindowFeature has to be called before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			if (mIsScreenFittable) {
				setContentView(R.layout.fittable);
				mView = (MainView) findViewById(R.id.fittableview);
				mHandwriteView = (HandwriteView) findViewById(R.id.fittableviewhw);
			} else {
				setContentView(R.layout.nonfittable);
				mView = (MainView) findViewById(R.id.nonfittableview);
				mHandwriteView = (HandwriteView) findViewById(R.id.nonfittableviewhw);
			}
			mView.setKeepScreenOn(true);
			changeScreenOrientation(getResources().getConfiguration());
			mView.createViewPixel();
			mTouchEventType = CTL_NONE;
			mTouchEventCode = 0;
			mKeyEventType = CTL_NONE;
			mKeyEventCode = 0;
			// Counts start at zero for every control type.
			mEventFlag = new int[CTL_TOTAL];
			for (int i = 0; i < CTL_TOTAL; i++) {
				mEventFlag[i] = 0;
			}

			mIsNeedFilterMoveMsg = false;

			mNaviMsgWrapper = new NaviMsgWrapper();

			mNaviAudio = NaviAudio.getAudioInstance();
			if (mNaviAudio != null)
				mNaviAudio.init(getApplicationContext(), mNaviMsgWrapper);

			mTimer = new Timer("NaviTimer");
			// One slot more than the highest accepted ID.
			mTimerTasks = new NaviTimerTask[TIMER_ID_MAX + 1];

			mThreadGroup = new ThreadGroup("NaviThreadGroup");
			mAppThreadId = android.os.Process.myTid();
			// Must match the destination used by every sender; see NaviMsgWrapper.
			mMainThreadId = 0;

			CreateMainViewThreadCallback callbackObj = new CreateMainViewThreadCallback();
			// The engine thread is started only when MainView calls back through this object.
			mView.setCreateMainViewThreadCallback(callbackObj);
			
			GPSLocationRegisterCallback registerCallback = new GPSLocationRegisterCallback();
			mNaviLocation = new NaviLocation(this, mNaviMsgWrapper, registerCallback);
			mNaviLocation.startGpsMonitor();

			mNaviPhone = new NaviPhone(this, mNaviMsgWrapper, mNaviAudio);

			VoiceOrderHandlerReceiverCallback cb = new VoiceOrderHandlerReceiverCallback();
			mVoiceOrderHandlerReceiver = new VoiceOrderHandlerReceiver(
					this,this,cb);
			mVoiceOrderHandlerReceiver.registerReceiver();

			mSmsHandlerReceiver = new SmsHandlerReceiver(this,
					mNaviMsgWrapper);
			mSmsHandlerReceiver.registerReceiver();

			mLCTNCHandlerReceiver = new LCTNCHandlerReceiver(this,
					mNaviMsgWrapper);
			mLCTNCHandlerReceiver.registerReceiver();

			mNaviUpgrade = new NaviUpgrade(this);
			// 静态光状态显示
			mInteractiveStdLightReceiver = new InteractiveStdLightReceiver();
			IntentFilter InteractiveReceiverFeedbackIF = new IntentFilter(
					InteractiveStdLightReceiver.ACTION_NAME);
			
			registerReceiver(mInteractiveStdLightReceiver,
					InteractiveReceiverFeedbackIF);
			mNaviMainExitReceiver = new NaviMainExitReceiver();
			IntentFilter naviMainExitIF = new IntentFilter(
					NaviMainExitReceiver.ACTION_NAME);
			registerReceiver(mNaviMainExitReceiver,naviMainExitIF);
			// 语音指令feige一键通信息接收
			mFeigeTncMesReceiver = new FeigeTncMesReceiver();
			IntentFilter FeigeTncMesFeedbackIF = new IntentFilter(
					FeigeTncMesReceiver.ACTION_TNC_RESULT);
			FeigeTncMesFeedbackIF
					.addAction(FeigeTncMesReceiver.ACTION_TNC_CONNECTED);
			FeigeTncMesFeedbackIF
					.addAction(FeigeTncMesReceiver.ACTION_OKH_REGISTER);
			registerReceiver(mFeigeTncMesReceiver, FeigeTncMesFeedbackIF);
			
			// 电台状态同步
			mFMStatusReceiver = new FMStatusReceiver();
			IntentFilter FMStatusReceiverIF = new IntentFilter(
					FMStatusReceiver.ACTION_RESPONSE);
			registerReceiver(mFMStatusReceiver, FMStatusReceiverIF);
			
			mCldGuidanceInfoMsg = new CldGuidanceInfoMsg(this);
			mCldCardRemovedWarning = new CldCardRemovedWarning(this,
					mNaviMsgWrapper);

			mNaviUtils = new NaviUtils(
					(ActivityManager) getSystemService(ACTIVITY_SERVICE));

			startSystemTimeMonitor();

			// Native method
			initFieldAndMethodOfAllClass();
			if(getIs3DAEncry() == true){
				if(mNaviLocation != null)
					mNaviLocation.init3DASysEnv();
			}
			
			// When the position service is not running it is started; otherwise the service is
			// signalled and both report rates are reset to 0.
			if (!isServiceRunning(this, SERVICE_CLASS_NAME)) {
				startUpServ();
			} else {
				Intent mIntent = new Intent(
						"CLD.NAVI.TO.SERVICE");
				sendBroadcast(mIntent);
				changeLocationReportRate(0, 0);
			}
			
			if(!isServiceRunning(this, "cld.navi.MonitorService")){
				Log.i("VoiceServ", "startVoiceServ");
				startVoiceServ();
			}
			
			saveNaviVerToPref(1);

			// 定时将数据拷贝到SDCard
			startCopyParamTimer();
			// Runs the resume steps now as well; the framework still calls onResume after
			// onCreate, and a RESUME sent before the engine thread has its handler is dropped by
			// the wrapper.
			onResume();

		}

	}

	/**
	 * Without a card only the warning dialog is shown. Otherwise pending event types are reset and
	 * RESUME is queued. Both branches then report background flag 0 under action type 136.
	 */
	public void onResume() {
		super.onResume();
		if (mIsCardExist == false) {
			CardNonexistWarningPopDialog();

		} else {
			mTouchEventType = CTL_NONE;
			mKeyEventType = CTL_NONE;
			if (mView != null) {
				mView.setFocusable(true);
				mView.onResume();
			}
			if (mNaviMsgWrapper != null) {
				mNaviMsgWrapper.packAndSendMessage(MSG_ID_RESUME_NAVI,
						mNaviMsgWrapper.getAppThreadId(),
						mNaviMsgWrapper.getMainThreadId(), null);
			}

		}
		SendNaviBackgroundFlag(136, 0);
	}

	public void onPause() {
		super.onPause();
		// Report rates are reset to 0 only when the activity is finishing, not on every pause.
		if(isFinishing())
		changeLocationReportRate(0, 0);
		 if (mView != null)
		 mView.onPause();
		
		if (mNaviMsgWrapper != null) {
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_PAUSE_NAVI,
					mNaviMsgWrapper.getAppThreadId(),
					mNaviMsgWrapper.getMainThreadId(), null);
		}
		// Reports background flag 1 with the same action type 136 that onResume uses for 0.
		SendNaviBackgroundFlag(136, 1);
	}

	private static final String REPORT_SERVICE_MSG_ACTION_CHANGE_RATE = "cld.navi.change.rate";
	private static final String REPORT_SERVICE_MSG_PARAM_RECORD_RATE = "recordrate";
	private static final String REPORT_SERVICE_MSG_PARAM_UP_RATE = "uprate";

	/**
	 * Broadcasts the record and upload rates for the report service to pick up; onCreate and
	 * onPause pass 0 for both.
	 */
	public void changeLocationReportRate(int recordRate, int upRate) {
		Log.i("log30", "recordRate="+recordRate+", upRate="+upRate);
		Intent intent = new Intent(REPORT_SERVICE_MSG_ACTION_CHANGE_RATE);
		intent.putExtra(REPORT_SERVICE_MSG_PARAM_RECORD_RATE, recordRate);
		intent.putExtra(REPORT_SERVICE_MSG_PARAM_UP_RATE, upRate);
		sendBroadcast(intent);
	}

	/**
	 * Drops references after receivers are unregistered and the audio player is destroyed. With
	 * mHandler and mNaviMsgWrapper null, later sends through guarded callers do nothing, and the
	 * timer thread is cancelled.
	 */
	public void freeAll() {
		mEventFlag = null;
		if (mView != null) {
			mView.freeReference();
			mView.mDrawBitmap.recycle();
			mView.mDrawBitmap = null;
			mView = null;
		}
		if (mHandwriteView != null) {
			mHandwriteView.freeReference();
			mHandwriteView = null;
		}
		mMainThread = null;
		mThreadGroup = null;
		mTimerTasks = null;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mNaviAudio != null) {
			mNaviAudio.freeReference();
			mNaviAudio = null;
		}

		if (mNaviLocation != null) {
			mNaviLocation.freeReference();
			mNaviLocation = null;
		}

		if (mNaviPhone != null) {
			mNaviPhone.freeReference();
			mNaviPhone = null;
		}

		if (mCldGuidanceInfoMsg != null) {
			mCldGuidanceInfoMsg.freeReference();
			mCldGuidanceInfoMsg = null;
		}

		if (mCldCardRemovedWarning != null) {
			mCldCardRemovedWarning.freeReference();
			mCldCardRemovedWarning = null;
		}

		if (mNaviUtils != null) {
			mNaviUtils.freeReference();
			mNaviUtils = null;
		}
		mMessageDialog = null;
		mProgressDialog = null;
		mHandler = null;
		mNaviMsgWrapper = null;
		mSmsHandlerReceiver = null;
		mLCTNCHandlerReceiver = null;
		mInteractiveStdLightReceiver = null;
		mNaviMainExitReceiver = null;
		mActivityStatusReceiver = null;
		mFeigeTncMesReceiver = null;
		mVoiceOrderHandlerReceiver = null;
		System.gc();

	}

	/**
	 * Cleanup runs only when a card existed, since otherwise nothing was registered. The process
	 * is killed at the end, so static fields such as mHandler and mNaviState do not carry over to
	 * a later launch.
	 */
	public void onDestroy() {
		if (mIsCardExist == true) {
			if (mCldCardRemovedWarning != null)
				mCldCardRemovedWarning.endCardMonitor();
			if (mSmsHandlerReceiver != null)
				mSmsHandlerReceiver.unregisterReceiver();
			if (mLCTNCHandlerReceiver != null)
				mLCTNCHandlerReceiver.unregisterReceiver();
			if (mVoiceOrderHandlerReceiver != null)
				mVoiceOrderHandlerReceiver.unregisterReceiver();
			
			// 静态光
			unregisterReceiver(mInteractiveStdLightReceiver);
			unregisterReceiver(mNaviMainExitReceiver);
			unregisterReceiver(mFMStatusReceiver);
			
			if (mFeigeTncMesReceiver != null)
				unregisterReceiver(mFeigeTncMesReceiver);
		
			if (mNaviAudio != null) {
				mNaviAudio.destroyAudioTrackPlayer();
			}
			freeAll();
		}
		super.onDestroy();
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Screen state goes OFF first so input stops being queued. GPS and the clock monitor are
	 * stopped, EXIT is queued, and the UI thread waits up to one second for the engine thread,
	 * whose loop ends when native code returns 2.
	 */
	public void finish() {
		setMainScreenState(MAIN_SCREEN_STATE_OFF);
		if (mNaviLocation != null) {
			mNaviLocation.stopGpsMonitor();
		}
		stopSystemTimeMonitor();
		if (mNaviMsgWrapper != null) {
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_EXIT_NAVI,
					mNaviMsgWrapper.getAppThreadId(),
					mNaviMsgWrapper.getMainThreadId(), null);
		}

		try {
			if (mMainThread != null) {
				// wait mMainThread to exit.
				mMainThread.join(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		super.finish();
	}

	// ////////////////////////////////////////////////////////////
	public void changeScreenOrientation(Configuration mConfig) {
		mView.changeScreenOrientation(mMainScrWidth, mMainScrHeight);
	}

	// ////////////////////////////////////////////////////////////
	public void removeMessage(int mesType) {
		if (mHandler != null && mHandler.hasMessages(mesType)) {
			if (mesType == MSG_ID_TOUCH_EVENT) {
				mHandler.removeMessages(MSG_ID_TOUCH_EVENT);
				mEventFlag[CTL_TOUCH_DOWN] = 0;
				mEventFlag[CTL_TOUCH_UP] = 0;
				mEventFlag[CTL_TOUCH_MOVE] = 0;
				mEventFlag[CTL_MTOUCH_MOVE] = 0;
			} else if (mesType == MSG_ID_KEY_EVENT) {
				mHandler.removeMessages(MSG_ID_KEY_EVENT);
				mEventFlag[CTL_KEY_DOWN] = 0;
				mEventFlag[CTL_KEY_UP] = 0;
			} else {
				if (mesType <= MSG_ID_MAX && mesType > -1) {
					mHandler.removeMessages(mesType);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	public int getMainScreenState() {
		return mMainScreenState;
	}

	public void setMainScreenState(int sceenstate) {
		mMainScreenState = sceenstate;
	}

	// ////////////////////////////////////////////////////////////
	public boolean dispatchTouchEvent(MotionEvent ev) {
		byte[] extra = null;
		if (mIsCardExist == false) {
			return false;
		}
		int msgLen = 24;
		extra = new byte[msgLen];
		if (getMainScreenState() == MAIN_SCREEN_STATE_OFF) {
			mTouchEventType = CTL_NONE;
			mTouchLastEventType = CTL_NONE;

			return true;
		}

		int type = CTL_NONE;
		int code = 0;
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			type = CTL_TOUCH_DOWN;
			code = 0;
			x1 = (int) ev.getX();
			y1 = (int) ev.getY();
			x2 = 0;
			y2 = 0;
			break;
		// A second finger becomes a pinch only while the map is still and both points lie on the
		// map view; otherwise the event is consumed and nothing is sent.
		case MotionEvent.ACTION_POINTER_1_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		case MotionEvent.ACTION_POINTER_3_DOWN:
			if (ev.getPointerCount() >= 2 && !isMapMoving()) {
				type = CTL_MTOUCH_MOVE;
				code = 0;
				x1 = (int) ev.getX();
				y1 = (int) ev.getY();
				x2 = (int) ev.getX(1);
				y2 = (int) ev.getY(1);
				// isTouchOnMapView takes engine units, so screen points are divided by the
				// MainView scale first in fittable mode.
				if (mIsScreenFittable) {
					if (isTouchOnMapView((int) (x1 / MainView.msx),
							(int) (y1 / MainView.msy))
							&& isTouchOnMapView((int) (x2 / MainView.msx),
									(int) (y2 / MainView.msy))) {
						break;
					} else {
						return true;
					}
				} else {
					if (isTouchOnMapView(x1, y1)
							&& isTouchOnMapView(x2, y2)) {
						break;
					} else {
						return true;
					}
				}
			} else {
				return true;
			}
		case MotionEvent.ACTION_POINTER_UP:
			return true;
		case MotionEvent.ACTION_MOVE:
			// the last event is kept in engine screen units
			float moveX = mIsScreenFittable ? ev.getX() / MainView.msx : ev.getX();
			float moveY = mIsScreenFittable ? ev.getY() / MainView.msy : ev.getY();
			if (mTouchEventType == CTL_TOUCH_DOWN
					&& (Math.abs(moveX - mTouchLastEventParam1) < 3)
					&& (Math.abs(moveY - mTouchLastEventParam2) < 3)) {
				return true;
			}
			code = 0;
			x1 = (int) ev.getX();
			y1 = (int) ev.getY();
			if (ev.getPointerCount() >= 2 && !isMapMoving()) {
				type = CTL_MTOUCH_MOVE;
				x2 = (int) ev.getX(1);
				y2 = (int) ev.getY(1);
				if (mIsScreenFittable) {
					if (isTouchOnMapView((int) (x1 / MainView.msx),
							(int) (y1 / MainView.msy))
							&& isTouchOnMapView((int) (x2 / MainView.msx),
									(int) (y2 / MainView.msy))) {
						break;
					} else {
						return true;
					}
				} else {
					if (isTouchOnMapView(x1, y1)
							&& isTouchOnMapView(x2, y2)) {
						break;
					} else {
						return true;
					}
				}
			} else {
				type = CTL_TOUCH_MOVE;
				x2 = 0;
				y2 = 0;
				if (getIsNeedFilterMoveMsg() == true)
					return true;
			}
			break;
		// No break here: a cancel falls through into the UP case, so a cancelled gesture reaches
		// the engine as a lift and clears the move filter.
		case MotionEvent.ACTION_CANCEL:
			if (getIsNeedFilterMoveMsg() == true) {
				setIsNeedFilterMoveMsg(false);
			}
			type = CTL_TOUCH_UP;
			code = 0;
			x1 = (int) ev.getX();
			y1 = (int) ev.getY();
			x2 = 0;
			y2 = 0;
		case MotionEvent.ACTION_UP:
			if (getIsNeedFilterMoveMsg() == true) {
				setIsNeedFilterMoveMsg(false);
			}
			type = CTL_TOUCH_UP;
			code = 0;
			x1 = (int) ev.getX();
			y1 = (int) ev.getY();
			x2 = 0;
			y2 = 0;
			break;
		default:
			return true;
		}

		// Scales to engine units and clamps to the last row and column. Example: msx 1.5, raw x
		// 1200 gives 800, which with width 800 becomes 799.
		synchronized (mTouchEventSyn) {
			mTouchEventType = type;
			mTouchEventCode = code;
			mTouchEventParam1 = x1;
			mTouchEventParam2 = y1;
			mTouchEventParam3 = x2;
			mTouchEventParam4 = y2;
			if (mIsScreenFittable) {
				mTouchEventParam1 = (int) (mTouchEventParam1 / MainView.msx);
				mTouchEventParam2 = (int) (mTouchEventParam2 / MainView.msy);
				mTouchEventParam3 = (int) (mTouchEventParam3 / MainView.msx);
				mTouchEventParam4 = (int) (mTouchEventParam4 / MainView.msy);
				if (mTouchEventParam1 >= mMainScrWidth) {
					mTouchEventParam1 = mMainScrWidth - 1;
				}
				if (mTouchEventParam2 >= mMainScrHeight) {
					mTouchEventParam2 = mMainScrHeight - 1;
				}
				if (mTouchEventParam3 >= mMainScrWidth) {
					mTouchEventParam3 = mMainScrWidth - 1;
				}
				if (mTouchEventParam4 >= mMainScrHeight) {
					mTouchEventParam4 = mMainScrHeight - 1;
				}
			}
		}

		// In browse mode, a move after a move is sent only when isMoveEffective accepts it, which
		// rate-limits drag updates.
		if (mTouchLastEventType == CTL_TOUCH_MOVE
				&& mTouchEventType == CTL_TOUCH_MOVE && !isMoveEffective()
				&& isBrowseMode()) {
			return true;
		}
		
		// Both downs and ups are checked against the pending touch-up count, so once 3 lifts are
		// queued new taps are dropped until the engine catches up.
		if((type == CTL_TOUCH_UP || type == CTL_TOUCH_DOWN) && 
				checkControlEventDispose(CTL_TOUCH_UP) >= 3){
			return true;
		}

		if (getPeekControlLock() != 0 && (type != CTL_TOUCH_UP || isVolumeSliderVisible())) {
			return true;
		}

		// in browse mode on the map, touch down/up messages are delayed and cached
		if (isBrowseMode() && isTouchOnMapView(mTouchEventParam1, mTouchEventParam2)) {
			if (type == CTL_TOUCH_DOWN) {
				if (touchDownTaskActived) {
					sendTouchDownEventInCache();
				}
				if (touchDownTaskActived && touchDownTimerTask != null) {
					touchDownTimerTask.cancel();
					touchDownTaskActived = false;
				}
				mTouchCacheDownEventType = mTouchEventType;
				mTouchCacheDownEventCode = mTouchEventCode;
				mTouchCacheDownEventParam1 = mTouchEventParam1;
				mTouchCacheDownEventParam2 = mTouchEventParam2;
				mTouchCacheDownEventParam3 = mTouchEventParam3;
				mTouchCacheDownEventParam4 = mTouchEventParam4;

				touchDownTimerTask = new TimerTask() {
					public void run() {
						Message msg = new Message();
						msg.what = MSG_ID_DELAY_SEND_TOUCH_DOWN;
						mHandler.sendMessage(msg);
						touchDownTaskActived = false;
					}
				};
				touchDownTimer.schedule(touchDownTimerTask, 150);

				touchDownTaskActived = true;
				return true;
			}else if (type == CTL_TOUCH_UP) {
				// sending the cached lift overwrites mTouchEvent*, so keep this one's first
				int upCode = mTouchEventCode, up1 = mTouchEventParam1, up2 = mTouchEventParam2;
				int up3 = mTouchEventParam3, up4 = mTouchEventParam4;
				if (touchUpTaskActived) {
					sendTouchUpEventInCache();
				}
				if (touchUpTaskActived && touchUpTimerTask != null) {
					touchUpTimerTask.cancel();
					touchUpTaskActived = false;
				}
				mTouchCacheUpEventType = mTouchEventType;
				mTouchCacheUpEventCode = upCode;
				mTouchCacheUpEventParam1 = up1;
				mTouchCacheUpEventParam2 = up2;
				mTouchCacheUpEventParam3 = up3;
				mTouchCacheUpEventParam4 = up4;

				touchUpTimerTask = new TimerTask() {
					public void run() {
						Message msg = new Message();
						msg.what = MSG_ID_DELAY_SEND_TOUCH_UP;
						mHandler.sendMessage(msg);
						touchUpTaskActived = false;
					}
				};
				touchUpTimer.schedule(touchUpTimerTask, 150);

				touchUpTaskActived = true;

				return true;
			}else if(type == CTL_MTOUCH_MOVE){
				if (touchDownTaskActived && touchDownTimerTask != null) {
					touchDownTimerTask.cancel();
					touchDownTaskActived = false;
				}
				if (touchUpTaskActived && touchUpTimerTask != null) {
					touchUpTimerTask.cancel();
					touchUpTaskActived = false;
				}
			}

		}

		// The count is raised before queuing; the handler or the wrapper's drop path lowers it
		// again.
		NaviUtils.int2byte(msgLen, extra, 0);
		NaviUtils.int2byte(mTouchEventType, extra, 4);
		NaviUtils.int2byte(mTouchEventParam1, extra, 8);
		NaviUtils.int2byte(mTouchEventParam2, extra, 12);
		NaviUtils.int2byte(mTouchEventParam3, extra, 16);
		NaviUtils.int2byte(mTouchEventParam4, extra, 20);

		takeControlEventDispose(mTouchEventType);
		mNaviMsgWrapper.packAndSendMessage(MSG_ID_TOUCH_EVENT,
				mNaviMsgWrapper.getAppThreadId(),
				mNaviMsgWrapper.getMainThreadId(), extra);

		// Recorded only for events actually sent, so the jitter and drag filters compare against
		// what the engine last received.
		mTouchLastEventType = mTouchEventType;
		mTouchLastEventCode = mTouchEventCode;
		mTouchLastEventParam1 = mTouchEventParam1;
		mTouchLastEventParam2 = mTouchEventParam2;
		mTouchLastEventParam3 = mTouchEventParam3;
		mTouchLastEventParam4 = mTouchEventParam4;

		return true;
	}

	// ////////////////////////////////////////////////////////////
	public void sendTouchDownEventInCache() {
		byte[] extra = null;
		int msgLen = 24;
		extra = new byte[msgLen];
		NaviUtils.int2byte(msgLen, extra, 0);
		NaviUtils.int2byte(mTouchCacheDownEventType, extra, 4);
		NaviUtils.int2byte(mTouchCacheDownEventParam1, extra, 8);
		NaviUtils.int2byte(mTouchCacheDownEventParam2, extra, 12);
		NaviUtils.int2byte(mTouchCacheDownEventParam3, extra, 16);
		NaviUtils.int2byte(mTouchCacheDownEventParam4, extra, 20);

		takeControlEventDispose(mTouchCacheDownEventType);
		mNaviMsgWrapper.packAndSendMessage(MSG_ID_TOUCH_EVENT,
				mNaviMsgWrapper.getAppThreadId(),
				mNaviMsgWrapper.getMainThreadId(), extra);

		mTouchLastEventType = mTouchCacheDownEventType;
		mTouchLastEventCode = mTouchCacheDownEventCode;
		mTouchLastEventParam1 = mTouchCacheDownEventParam1;
		mTouchLastEventParam2 = mTouchCacheDownEventParam2;
		mTouchLastEventParam3 = mTouchCacheDownEventParam3;
		mTouchLastEventParam4 = mTouchCacheDownEventParam4;
	}
	
	/**
	 * Like the cached down, but it also makes the cached lift the current event, so
	 * peekControlEvent reports the lift once it is sent; mTouchEventCode is set to 0 here while
	 * the last-event code keeps the cached code.
	 */
	public void sendTouchUpEventInCache() {
		byte[] extra = null;
		int msgLen = 24;
		extra = new byte[msgLen];
		NaviUtils.int2byte(msgLen, extra, 0);
		NaviUtils.int2byte(mTouchCacheUpEventType, extra, 4);
		NaviUtils.int2byte(mTouchCacheUpEventParam1, extra, 8);
		NaviUtils.int2byte(mTouchCacheUpEventParam2, extra, 12);
		NaviUtils.int2byte(mTouchCacheUpEventParam3, extra, 16);
		NaviUtils.int2byte(mTouchCacheUpEventParam4, extra, 20);

		takeControlEventDispose(mTouchCacheUpEventType);
		mNaviMsgWrapper.packAndSendMessage(MSG_ID_TOUCH_EVENT,
				mNaviMsgWrapper.getAppThreadId(),
				mNaviMsgWrapper.getMainThreadId(), extra);
		
		synchronized (mTouchEventSyn) {
			mTouchEventType = mTouchCacheUpEventType;
			mTouchEventCode = 0;
			mTouchEventParam1 = mTouchCacheUpEventParam1;
			mTouchEventParam2 = mTouchCacheUpEventParam2;
			mTouchEventParam3 = mTouchCacheUpEventParam3;
			mTouchEventParam4 = mTouchCacheUpEventParam4;
		}
		
		mTouchLastEventType = mTouchCacheUpEventType;
		mTouchLastEventCode = mTouchCacheUpEventCode;
		mTouchLastEventParam1 = mTouchCacheUpEventParam1;
		mTouchLastEventParam2 = mTouchCacheUpEventParam2;
		mTouchLastEventParam3 = mTouchCacheUpEventParam3;
		mTouchLastEventParam4 = mTouchCacheUpEventParam4;
	}

	// ////////////////////////////////////////////////////////////
	boolean isMoveEffective() {
		long curTimeMillion = System.currentTimeMillis();
		int xMoved = Math.abs(mTouchEventParam1 - mTouchLastEventParam1);
		int yMoved = Math.abs(mTouchEventParam2 - mTouchLastEventParam2);
		// a move counts after at least 100 ms and 20 pixels
		if ((curTimeMillion - mLastMoveTimeMillion) >= 100
				&& (xMoved >= AppConfig.MainActivity_dx || yMoved >= AppConfig.MainActivity_dy)) {
			mLastMoveTimeMillion = curTimeMillion;
			return true;
		} else {
			return false;
		}
	}

	// ////////////////////////////////////////////////////////////
	public boolean dispatchKeyEvent(KeyEvent event) {
		byte[] extra = null;
		if (mIsCardExist == false) {
			return false;
		}
		int msgLen = 12;
		extra = new byte[msgLen];
		if (getMainScreenState() == MAIN_SCREEN_STATE_OFF) {
			mKeyEventType = CTL_NONE;
			return true;
		}

		// the standard padkeyboard hooked
		if(KeyEvent.KEYCODE_HOME == event.getKeyCode() || 
				KeyEvent.KEYCODE_VOLUME_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_VOLUME_UP == event.getKeyCode()){
			return super.dispatchKeyEvent(event);
		}
		
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			mKeyEventType = CTL_KEY_DOWN;
			mKeyEventCode = event.getKeyCode();
			mKeyEventParam1 = 0;
			mKeyEventParam2 = 0;
			if (event.getRepeatCount() > 0
					|| checkControlEventDispose(CTL_KEY_DOWN) >= 3) {
				return true;
			}

			break;
		case KeyEvent.ACTION_UP:
			mKeyEventType = CTL_KEY_UP;
			mKeyEventCode = event.getKeyCode();
			mKeyEventParam1 = 0;
			mKeyEventParam2 = 0;
			if (checkControlEventDispose(CTL_KEY_UP) >= 3) {
				return true;
			}
			break;
		case KeyEvent.ACTION_MULTIPLE:
		default:
			return true;
		}

		NaviUtils.int2byte(msgLen, extra, 0);
		NaviUtils.int2byte(mKeyEventType, extra, 4);
		NaviUtils.int2byte(mKeyEventCode, extra, 8);
		takeControlEventDispose(mKeyEventType);
		mNaviMsgWrapper.packAndSendMessage(MSG_ID_KEY_EVENT,
				mNaviMsgWrapper.getAppThreadId(),
				mNaviMsgWrapper.getMainThreadId(), extra);

		return true;
	}

	// ////////////////////////////////////////////////////////////
	public int takeControlEventDispose(int type) {
		if (type <= CTL_NONE || type >= CTL_TOTAL) {

			return -1;
		}
		mEventFlag[type]++;
		return 0;
	}

	// ////////////////////////////////////////////////////////////
	public int giveControlEventDispose(int type) {
		if (type <= CTL_NONE || type >= CTL_TOTAL) {

			return -1;
		}
		mEventFlag[type]--;
		return 0;
	}

	// ////////////////////////////////////////////////////////////
	public int checkControlEventDispose(int type) {
		if (type <= CTL_NONE || type >= CTL_TOTAL) {

			return -1;
		}
		return mEventFlag[type];
	}

	// ////////////////////////////////////////////////////////////
	public void setIsNeedFilterMoveMsg(boolean isFilter) {
		mIsNeedFilterMoveMsg = isFilter;
	}

	// ////////////////////////////////////////////////////////////
	public boolean getIsNeedFilterMoveMsg() {
		return mIsNeedFilterMoveMsg;
	}

	// ////////////////////////////////////////////////////////////
	public void setPeekControlLock(int state) {
		mPeekControlLock = state;
	}

	// ////////////////////////////////////////////////////////////
	public int getPeekControlLock() {
		return mPeekControlLock;
	}

	// ////////////////////////////////////////////////////////////
	public void setListScrollLock(int state) {
		mListScrollLock = state;
	}

	// ////////////////////////////////////////////////////////////
	public int getListScrollLock() {
		return mListScrollLock;
	}

	// ////////////////////////////////////////////////////////////
	public int peekControlEvent(int[] args) {
		int ret = -1;
		if (CldCardRemovedWarning.isSDCardRemoved() || args.length < 6
				|| mTouchEventType == CTL_NONE) {
			// do nothing
		} else {
			synchronized (mTouchEventSyn) {
				args[0] = mTouchEventType;
				args[1] = mTouchEventCode;
				args[2] = mTouchEventParam1;
				args[3] = mTouchEventParam2;
				args[4] = mTouchEventParam3;
				args[5] = mTouchEventParam4;
			}
			ret = 0;
		}
		return ret;
	}

	/**
	 * Queues RESUME so the engine handles the new configuration; the activity is not recreated
	 * here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mNaviMsgWrapper != null) {
			mNaviMsgWrapper.packAndSendMessage(MSG_ID_RESUME_NAVI,
					mNaviMsgWrapper.getAppThreadId(),
					mNaviMsgWrapper.getMainThreadId(), null);
		}
	}

	// ////////////////////////////////////////////////////////////
	public void startSystemTimeMonitor() {
		this.stopSystemTimeMonitor();
		isSystemTimeMonitorrun = true;
		mSystemTimeMonitorThread = new Thread(new SystemTimeMonitorRunnable());
		mSystemTimeMonitorThread.start();
	}

	/**
	 * The flag is cleared and the join waits without a timeout; the monitor notices within its
	 * one-second sleep.
	 */
	public void stopSystemTimeMonitor() {
		if (mSystemTimeMonitorThread != null
				&& mSystemTimeMonitorThread.isAlive()) {
			isSystemTimeMonitorrun = false;
			try {
				mSystemTimeMonitorThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mSystemTimeMonitorThread = null;
	}

	// ////////////////////////////////////////////////////////////
	public synchronized int startTimer(int timer_id, int timer_period) {
		int ret = -1;

		if (timer_id < TIMER_ID_BASE || timer_id >= TIMER_ID_MAX) {
			return ret;
		}

		if (timer_period < 0) {
			return ret;
		}

		stopTimer(timer_id);
		mTimerTasks[timer_id] = new NaviTimerTask(timer_id, timer_period);
		if (timer_period > 0) {
			mTimer.schedule(mTimerTasks[timer_id], timer_period, timer_period);
		} else if (timer_period == 0) {
			mTimer.schedule(mTimerTasks[timer_id], timer_period);
		}
		ret = 0;
		return ret;
	}

	/**
	 * Returns 0 for any valid ID, even when no timer was running.
	 */
	public synchronized int stopTimer(int timer_id) {
		int ret = -1;
		if (timer_id < TIMER_ID_BASE || timer_id >= TIMER_ID_MAX) {
			return ret;
		}
		if (mTimerTasks[timer_id] != null && mTimerTasks[timer_id].mActived) {
			mTimerTasks[timer_id].cancel();
			mTimerTasks[timer_id] = null;
		}
		ret = 0;
		return ret;
	}

	/**
	 * Called from the clock-monitor thread. Each active timer is cancelled and started again with
	 * its stored period, because a cancelled TimerTask cannot be scheduled again. The methods are
	 * synchronized, so this cannot interleave with native start or stop calls.
	 */
	public synchronized void resetTimer() {
		int delay = 0;
		for (int timerId = 0; timerId < TIMER_ID_MAX; timerId++) {
			if (mTimerTasks[timerId] != null && mTimerTasks[timerId].mActived) {
				delay = mTimerTasks[timerId].mdelay;
				mTimerTasks[timerId].cancel();
				mTimerTasks[timerId] = null;
				startTimer(timerId, delay);
			}
		}
	}

	// ////////////////////////////////////////////////////////////
	public int getExternalStoragePath(byte[] path, int buflen) {
		int ret = -1;
		String externalStoragePath = mNaviPath.getNaviOneCardPath();
		if (externalStoragePath != null) {
			byte[] tmp = null;
			try {
				tmp = externalStoragePath.getBytes("ASCII");

				if (buflen < tmp.length) {
					return -3;
				} else {
					System.arraycopy(tmp, 0, path, 0, tmp.length);
					ret = tmp.length;
				}

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return ret;
			}
		}

		return ret;
	}

	// ////////////////////////////////////////////////////////////
	public int popupDialog(int id, int type, String title,
			String message) {
		closeDialog(DIALOG_ID_MESSAGE);
		closeDialog(DIALOG_ID_PROGRESS);
		mDialogId = id;
		mDialogType = type;
		mDialogTitle = title;
		mDialogContent = message;
		runOnUiThread(new Runnable() {
			public void run() {
				switch (mDialogId) {
				case DIALOG_ID_MESSAGE:
					mMessageDialog = new AlertDialog.Builder(
							MainActivity.this).create();
					mMessageDialog.setIcon(R.drawable.message_dialog_icon);
					mMessageDialog.setTitle(mDialogTitle);
					mMessageDialog.setMessage(mDialogContent);
					mMessageDialog.setCancelable(false);
					switch (mDialogType) {
					case DIALOG_TYPE_COMMON:
						mMessageDialog.setButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int val) {
									}
								});
						mMessageDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									public void onDismiss(
											DialogInterface dialog) {
										messageDialogCallback(1);
									}
								});
						showDialog(mDialogId);
						break;
					case DIALOG_TYPE_GPS_SETTING:
						mMessageDialog.setButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int val) {
										messageDialogCallback(0);
									}
								});
						mMessageDialog.setButton2("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int val) {
										messageDialogCallback(1);
									}
								});
						showDialog(mDialogId);
						break;
					default:
						showDialog(mDialogId);
						break;
					}
					break;
				case DIALOG_ID_PROGRESS:
					mProgressDialog = new ProgressDialog(MainActivity.this);
					mProgressDialog.setTitle(mDialogTitle);
					mProgressDialog.setMessage(mDialogContent);
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setCancelable(false);
				default:
					showDialog(mDialogId);
					break;
				}

			}
		});
		return 0;
	}

	// ////////////////////////////////////////////////////////////
	public int closeDialog(final int id) {
		int ret = -1;
		boolean validflag = false;
		switch (id) {
		case DIALOG_ID_MESSAGE:
		case DIALOG_ID_PROGRESS:
			validflag = true;
			break;
		default:
			validflag = false;
			break;
		}
		if (validflag == true) {
			mDialogId = id;
			runOnUiThread(new Runnable() {
				public void run() {
					removeDialog(id);
				}
			});
			ret = 0;
		} else {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Hands the framework the instance popupDialog prepared; other IDs return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_MESSAGE:
			dialog = mMessageDialog;
			break;
		case DIALOG_ID_PROGRESS:
			dialog = mProgressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	// /////////////////////////////////////////////////////////
	@SuppressWarnings("unused")
	private void showNavi() {
		Intent intent = new Intent("android.NaviOne.AutoStartReceiver");
		intent.putExtra("CMD", "Start");
		sendBroadcast(intent);
	}

	/**
	 * Queued touch and key messages are dropped before the launcher comes up, so input is not
	 * replayed while the app is in the background.
	 */
	public void StartHomeIntent() {
		removeMessage(MSG_ID_TOUCH_EVENT);
		removeMessage(MSG_ID_KEY_EVENT);
		Intent mHomeIntent = new Intent();
		mHomeIntent.setAction("android.intent.action.MAIN");
		mHomeIntent.addCategory("android.intent.category.HOME");
		mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mHomeIntent);
	}

	/**
	 * Same buffer contract as getExternalStoragePath: ASCII bytes with no terminator, the length,
	 * -3 if the buffer is too small, -1 on failure.
	 */
	public int getCurPackageName(byte[] packageName, int buflen) {
		int ret = -1;
		String pname;
		try {
			pname = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
			if (pname == null) {
				return ret;
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return ret;
		}
		byte[] tmp = null;
		try {
			tmp = pname.getBytes("ASCII");

			if (buflen < tmp.length) {
				return -3;
			} else {
				System.arraycopy(tmp, 0, packageName, 0, tmp.length);
				ret = tmp.length;
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return ret;
		}
		return ret;
	}

	// ////////////////////////////////////////////////////////////
	public boolean isAppOnForeground() {

		return mView != null ? mView.surfaceOnForeGround : false;
	}

	// //////////////////////////////////////////////////////
	public void VoiceOrderSentNavistatus(int gpsStatus) {
		
		Intent intent = new Intent(VoiceOrderHandlerReceiver.ACTION);

			System.out.println("[VoiceOrderSentnavistatus]   gpsStatus = "
					+ gpsStatus);
			intent.putExtra(VoiceOrderHandlerReceiver.ACTION_RET_NAVISTATUS, gpsStatus);

		sendBroadcast(intent);
	}

	// //////////////////////////////////////////////////////
	public void CardNonexistWarningPopDialog() {

		new AlertDialog.Builder(this)
				.setTitle("注意")
				.setIcon(R.drawable.message_dialog_icon)
				.setMessage("地图文件不存在，请插入地图卡!")
				.setCancelable(false)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return true;
					}
				})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).show();
	}

	/**
	 * These four send the activity state under one action with the Status extra set to Exit,
	 * Startup, Foreground or Background.
	 */
	public void sendExitBroadcast() {
		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Exit");
		sendBroadcast(intent);
	}

	public void sendStartupBroadcast() {
		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Startup");
		sendBroadcast(intent);
	}

	public void sendForegroundBroadcast() {
		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Foreground");
		sendBroadcast(intent);
	}

	public void sendBackgroundBroadcast() {
		Intent intent = new Intent(ACTIVITY_STATUS_ACTION_NAME);
		intent.putExtra("Status", "Background");
		sendBroadcast(intent);
	}

	/**
	 * Returns null when external storage is not mounted. The toast is posted to the UI thread
	 * because the copy timer calls this from its own thread.
	 */
	private String getPrimitiveExternalStorage() {
		String mExternalStoragePath = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStoragePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else
			// the copy timer calls this off the UI thread, where no toast can be made
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(MainActivity.this.getBaseContext(),
							"ExternalStorage is not mounted", Toast.LENGTH_LONG).show();
				}
			});
		return mExternalStoragePath;
	}

	/**
	 * Makes sure NaviUserInfo under external storage is a directory, deleting a plain file of that
	 * name first; returns its absolute path, or null without storage.
	 */
	public String getParameterDirectory() {
		String mPath = getPrimitiveExternalStorage();
		if (mPath != null) {
			File parameterDir = new File(mPath + "/NaviUserInfo");
			if (parameterDir.exists()) {
				if (parameterDir.isFile()) {
					parameterDir.delete();
					parameterDir.mkdir();
				}
			} else {
				parameterDir.mkdir();
			}
			Log.i("CldNavi",
					"getParameterDirectory :" + parameterDir.getAbsolutePath());
			return parameterDir.getAbsolutePath();
		} else {
			return null;
		}
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * True from API 19 onward, false below.
	 */
	public static boolean needChangeParameterDirectory() {
		boolean change = true;
		int version = getAndroidSDKVersion();
		if (version >= Build.VERSION_CODES.KITKAT) {
			change = true;
		} else {
			change = false;
		}
		return change;
	}

	// 复制文件夹中的 NaviUpdateInfo.cld
	public void copyFolder(String oldPath, String newPath) {

		try {
			(new File(newPath)).mkdirs(); // 如果文件夹不存在 则建立新文件夹
			File oldFolder = new File(oldPath);
			String[] file = oldFolder.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				if (temp.isFile() && file[i].equals("NaviUpdateInfo.cld")) {
					FileInputStream input = new FileInputStream(temp);
					FileOutputStream output = null;
					try {
						output = new FileOutputStream(newPath
								+ "/" + temp.getName());
						byte[] b = new byte[1024 * 5];
						int len;
						while ((len = input.read(b)) != -1) {
							output.write(b, 0, len);
						}
						output.flush();
					} finally {
						if (output != null)
							output.close();
						input.close();
					}
				}
				if (temp.isDirectory()) {// 如果是子文件夹
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Copies from the external parameter folder into the card's data path, only when both paths
	 * exist.
	 */
	public void copyParameterDirToSDCard() {
		NaviPath naviPath = new NaviPath(this);
		if (naviPath != null) {
			String sdcardPath = naviPath.getNaviOneCardPath();
			String paramDir = getParameterDirectory();
			if (paramDir != null && sdcardPath != null) {
				copyFolder(paramDir, naviPath.getNaviOneDataPath());
			}
		}

	}

	/**
	 * One-shot timer: the task runs 30 seconds after startCopyParamTimer and then cancels the
	 * timer, so it can be scheduled only once per activity instance.
	 */
	public Timer copyParamTimer = new Timer();

	public void startCopyParamTimer() {
		TimerTask newtimerTask = new TimerTask() {
			public void run() {
				copyParameterDirToSDCard();
				stopCopyParamTimer();
				Log.i("CldNavi", "CopyParam success!");
			}
		};
		copyParamTimer.schedule(newtimerTask, 30000);
	}

	public void stopCopyParamTimer() {
		copyParamTimer.cancel();

	}
	
	public String getCertificateMD5() {
		return SignatureInfo.getCertificateMD5(this);
	}
	
	public void sendDestNameBroadcast(String destName) {
		Intent intent = new Intent("android.NaviOne.DestName");
		intent.putExtra("DestName", destName);
		sendBroadcast(intent);
	}

	/**
	 * Passes the JSON text to native code on the calling thread; a null reply becomes an empty
	 * object.
	 */
	public JSONObject sendJsonMsgToNavi(JSONObject jsonObject) throws JSONException{
		String jsonReturnStr  = msgHandlerForJsonNative(jsonObject.toString());
		JSONObject jsonObjectReturn;
		if (jsonReturnStr != null){
			jsonObjectReturn = new JSONObject(jsonReturnStr);
		}else{
			jsonObjectReturn = new JSONObject();
		}
		
		return jsonObjectReturn;
	}
	
	/**
	 * Called by native code. Returns null when there is no type; list requests return the helper's
	 * string directly; other known or unknown types return jsonObjectReturn, which is {"ret":1} or
	 * {"ret":0} for the FM request and {} otherwise.
	 */
	public String msgHandlerForJson(String msg) throws JSONException{
		String result = null;
		JSONObject jsonObject = new JSONObject(msg);
		JSONObject jsonObjectReturn = new JSONObject();
		int msgType;
		if (jsonObject.has("type")) {
			msgType = jsonObject.getInt("type");
			switch(msgType){
			case JSON_MSG_TYPE_FM_SET_RATE:{
				int ret = setFMRate(jsonObject);
				jsonObjectReturn.put("ret", ret);
			}
				break;
			case JSON_MSG_TYPE_GET_APK_FILE_LIST:
				return NaviUtils.getFileListEndsWith(mNaviPath.getNaviOneDataPath() + "/APP", ".apk");
			case JSON_MSG_TYPE_INSTALL_APK:
				if (jsonObject.has("filename")) {
					String filename = jsonObject.getString("filename");
					String appDir = mNaviPath.getNaviOneDataPath() + "/APP";
					String apkPath = appDir + "/" + filename;
					// The APK is installed only if its canonical path lies inside the APP folder;
					// a filename such as ../x.apk resolves outside it and is skipped.
					if (isInsideFolder(appDir, apkPath)) {
						NaviUtils.installAPK(this, apkPath);
					}
				}
				break;
			case JSON_MSG_TYPE_GET_INSTALLED_APP_LIST:
				return NaviUtils.getInstalledAppList(this);
			case JSON_MSG_TYPE_START_APP_BY_PACKAGE:
				if (jsonObject.has("packageName")) {
					String packageName = jsonObject.getString("packageName");
					NaviUtils.startAppWithPackage(this, packageName);	
				}
				break;
			case JSON_MSG_TYPE_GET_GPS_LOG_LIST:
				return NaviUtils.getFileListEndsWith(mNaviPath.getNaviOneDataPath() + "/GPS_LOG", ".log");
			}
			result = jsonObjectReturn.toString();
		}
		
		return result;
	}
	
	/**
	 * The separator is appended, so the folder itself and a sibling with a longer name, such as
	 * APP2 next to APP, do not count as inside. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Starts the FM handshake: stores the requested rate and asks for FM status, and
	 * FMStatusReceiver applies it on reply. Returns 1 when a rate was present and read, else 0.
	 */
	private int setFMRate(JSONObject jsonObject) {
		if (jsonObject.has("rate")) {
			try {
				FMRete = jsonObject.getLong("rate");
				Intent intent = new Intent(FMStatusReceiver.ACTION);
				intent.putExtra("FMControl", "getFMStatus");
				sendBroadcast(intent);
				return 1;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public String getApkFileList(String parent) {
		return NaviUtils.getFileListEndsWith(parent, ".apk");
	}
	
	public void installApk(String filename){
		NaviUtils.installAPK(this, filename);
	}
	
	public String getInstalledAppList(){
		String result = null;
		try {
			result = NaviUtils.getInstalledAppList(this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public void startAppWithPackage(String packageName){
		NaviUtils.startAppWithPackage(this, packageName);
	}
	
	public String getGpsLogFileList(String parent){
		return NaviUtils.getFileListEndsWith(parent, ".log");
	}
	
	/**
	 * Sets the FM rate directly without the status handshake or an engine notification.
	 */
	public void setFMRate(long rate){
		Intent intent = new Intent(FMStatusReceiver.ACTION);
		intent.putExtra("FMControl", "setFMRate");
		intent.putExtra("Rate", rate);
		sendBroadcast(intent);
	}

	/**
	 * Writes "1" or "0" for the phone's network state into the buffer; returns 1, or -3 when len
	 * is 0 or less.
	 */
	public int getNetWorkState(byte[] data, int len) {
		int ret = -1;
		String status = null;
		if (mNaviPhone.getNetworkStatus()) {
			status = "1";
		} else {
			status = "0";
		}
		if (status != null) {
			byte[] tmp = null;
			try {
				tmp = status.getBytes("ASCII");

				if (len < tmp.length) {
					return -3;
				} else {
					System.arraycopy(tmp, 0, data, 0, tmp.length);
					ret = tmp.length;
				}

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return ret;
			}
		}

		return ret;
	}

	// //////////////////////////////////////////////////////
	// 派发一键通消息
	public void fgTncSendServiceNum(String servicenum) {

		Intent intent = new Intent(FG_TNC_SEND_SERVICE_NUM_ACTION);
		intent.putExtra(FG_TNC_SEND_SERVICE_NUM_KEY, servicenum);
		sendBroadcast(intent);

		System.out
				.println("fgTncSendServiceNum()-serviceNum="
						+ servicenum
						+ "-->CLD.NAVI.MSG.CUSTOMER_SERVICE_NUMBER");
	}

	// /////////////////////////////////////////////////////
	public void fgTncSendBindedNum(String bindednum) {

		Intent intent = new Intent(FG_TNC_SEND_BINDED_NUM_ACTION);
		intent.putExtra(FG_TNC_SEND_BINDED_NUM_KEY, bindednum);
		sendBroadcast(intent);

		System.out.println("fgTncSendBindedNum()-bindednum=" + bindednum
				+ "-->CLD.NAVI.MSG.BINDED_NUMBER");

	}

	// /////////////////////////////////////////////////////
	public void fgTncOnCall() {

		Intent intent = new Intent(FG_TNC_ON_CALL_ACTION);
		sendBroadcast(intent);
		System.out
				.println("fgTncOnCall()--->CLD.NAVI.MSG.CALL_CUSTOMER_SERVICE");
	}

	/**
	 * Same result and buffer contract as getNetWorkState.
	 */
	public int fgGetNetWorkState(byte[] data, int len) {
		int ret = -1;
		String status = null;
		if (mNaviPhone.getNetworkStatus()) {
			status = "1";
		} else {
			status = "0";
		}
		if (status != null) {
			byte[] tmp = null;
			try {
				tmp = status.getBytes("ASCII");
				if (len < tmp.length) {
					return -3;
				} else {
					System.arraycopy(tmp, 0, data, 0, tmp.length);
					ret = tmp.length;
				}

			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				return ret;
			}
		}

		return ret;

	}

	/**
	 * kuid, session and mGpsDataParam hold the upload parameters: the handler clears them before
	 * native code handles MSG_ID_GET_UPPOSION_PARAMS and fills them through these setters, and the
	 * latch then releases the waiting caller.
	 */
	public int getKuid() {
		return kuid;
	}

	public void setKuid(int uid) {
		kuid = uid;
	}

	public GpsDataParam getRuidXY() {
		return mGpsDataParam;
	}

	/**
	 * Writes into the existing GpsDataParam instance, passing ruid last as setParam expects.
	 */
	public void setRuidXY(int ruid, int x, int y, int speed, short high,
			short derection, int time) {
		if (mGpsDataParam != null) {
			mGpsDataParam.setParam(x, y, speed, high, derection, time, ruid);
		}
	}

	public String getSession() {
		return session;
	}

	public void setSession(String string) {
		session = string;
	}

	/**
	 * Stores the device ID in the private upservice preferences.
	 */
	public void saveDuidToPref(int duid) {
		SharedPreferences share = getSharedPreferences("upservice",
				Context.MODE_PRIVATE);
		Log.i("log30", "saveDuidToPref-1-duid=" + duid);
		if (share != null) {
			Log.i("kldtest", "saveDuidToPref-2");
			SharedPreferences.Editor editor = share.edit();
			editor.putInt("duid", duid);
			editor.commit();
		}
	}

	/**
	 * Reset values: no parameters, kuid -1 and an empty session.
	 */
	public void clearUpParams() {
		if (mGpsDataParam != null) {
			mGpsDataParam.clearParam();
		}
		kuid = -1;
		session = "";
	}

	public GpsDataParam mGpsDataParam = new GpsDataParam();
	public int kuid = -1;
	public String session = "";

	/**
	 * Compares each running service's class name with className; true on the first match.
	 */
	public boolean isServiceRunning(Context context, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	public boolean getServiceExist() {
		return isServiceRunning(this, SERVICE_CLASS_NAME);
	}

	/**
	 * Both services are started by implicit intent action.
	 */
	public void startUpServ() {
		Intent mIntent = new Intent("cld.navi.mirrtalk.startService");
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(mIntent);
	}
	
	public void startVoiceServ() {
		Intent mIntent = new Intent("cld.navi.IProcessImportantTts");
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(mIntent);
	}
	
	/**
	 * The configuration setters below report through the voice-order callback broadcast: the first
	 * array element is always "1.0" and the action number carries the meaning, with paired numbers
	 * for on and off.
	 */
	public void SetCameraVersion(int version)
	{
		mCameraVersion = version;
		Log.d("NaviCfg","mCameraVersion:"+mCameraVersion);
		String str[] = {"1.0",mCameraVersion+""};
		sendVoiceOrderMessageCallBack(135, str);  // 摄像头引擎版本
	}
	
	public void SetRoadCondition(boolean bOpen)
	{
		String str[] = {"1.0",""};
		Log.d("NaviCfg","SetRoadCondition isOpen:"+bOpen);
		if(bOpen)
		{
			sendVoiceOrderMessageCallBack(89, str);  // 打开路况查询的获取
		}
		else
		{
			sendVoiceOrderMessageCallBack(90, str);  // 关闭路况查询的获取
		}
	}
	
	public void SetCameraStatus(boolean bOpen)
	{
		Log.d("NaviCfg","SetCameraStatus isOpen:"+bOpen);
		String str[] = {"1.0",""};
		if(bOpen)
		{
			sendVoiceOrderMessageCallBack(130, str);  // 摄像头开关状态的获取
		}
		else
		{
			sendVoiceOrderMessageCallBack(131, str);  // 摄像头开关状态的获取
		}
	}
	
	public void SetHomeAddress(String strPoi,String  strKcode)
	{
		Log.d("NaviCfg","strPoi:"+strPoi+"  kcode:"+strKcode);
		String str[] = {"1.0",strPoi, strKcode};
		sendVoiceOrderMessageCallBack(132,str); // 设置家的地址
		
	}
	
	public void SetComAddress(String strPoi,String  strKcode)
	{
		Log.d("NaviCfg","strPoi:"+strPoi+"  kcode:"+strKcode);
		String str[] = {"1.0",strPoi, strKcode};
		sendVoiceOrderMessageCallBack(133,str); // 设置公司的地址
	}
	
	/**
	 * Puts the action type and the optional string array in a Bundle and broadcasts it on the
	 * voice-order callback action; sendMessageCallBack differs only in its action name.
	 */
	public void sendVoiceOrderMessageCallBack(int VoiceActionType, String paraArray[]) {

		Bundle bundle = new Bundle();
		bundle.putInt(VoiceOrderHandlerReceiver.ACTION_TYPE, VoiceActionType);

		if (paraArray != null) {
			bundle.putStringArray(VoiceOrderHandlerReceiver.VOICEORDER_ARRAY_PARAM, paraArray);
		}
		Intent intent = new Intent("CLD.NAVI.MSG.VOICEORDER.CALLBACK");
		intent.putExtras(bundle);
		sendBroadcast(intent);

	}
	
	/**
	 * Stores the isSupport flag in the SupportVoiceOrder preferences; onCreate writes 1.
	 */
	public void saveNaviVerToPref(int flag) {

		SharedPreferences share = getSharedPreferences("SupportVoiceOrder",
				MODE_WORLD_READABLE);

		if (share != null) {
			SharedPreferences.Editor editor = share.edit();
			editor.putInt("isSupport", flag);
			editor.commit();
		}
	}
	
	/**
	 * The Send* helpers below build a three-slot array with "1.0" first and one value second; the
	 * third slot stays null except in SendDistanceAndTime.
	 */
	public void SendNaviHaveRoute(int VoiceActionType,int nHaveRoute)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] = String.valueOf(nHaveRoute);
		sendMessageCallBack(VoiceActionType,str);
	}
	
	public void SendNaviBackgroundFlag(int VoiceActionType,int nBackgroundFlag)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] = String.valueOf(nBackgroundFlag);
		sendMessageCallBack(VoiceActionType,str);
	}
	
	public void SendRoutePlanContidion(int VoiceActionType,int nCondition)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] = String.valueOf(nCondition);
		sendMessageCallBack(VoiceActionType,str);
	}
	
	public void SendDistanceAndTime(int VoiceActionType,int nDistance,int nTime)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] =  String.valueOf(nDistance);
		str[2] =  String.valueOf(nTime);
		sendMessageCallBack(VoiceActionType,str);
	}
	
	public void SendNaviStartOrEnd(int VoiceActionType,int nCondition)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] = String.valueOf(nCondition);
		sendMessageCallBack(VoiceActionType,str);
	}
	
	public void SendPlanRouteStartOrEnd(int VoiceActionType,int nCondition)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] = String.valueOf(nCondition);
		sendMessageCallBack(VoiceActionType,str);
	}
	
	/**
	 * Nothing is sent when the mode name is null.
	 */
	public void SendCurrentModeName(int VoiceActionType,String strModeName)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		
		if(strModeName != null){
			str[1] = strModeName;
			sendMessageCallBack(VoiceActionType,str);
		}
	}
	
	public void SendNaviUpgradeStatus(int VoiceActionType,int nType)
	{
		String[] str = new String[3];
		str[0] = "1.0";
		str[1] = String.valueOf(nType);
		sendMessageCallBack(VoiceActionType,str);
		
		Log.d("CldNavi","actiontype:"+VoiceActionType+" status:"+nType);
	}
	
	/**
	 * Sends log type, action type, kcode and address name under nOrderType as the action type,
	 * only when both strings are non-null.
	 */
	public void SendKcodeAndAddrName(int nLogType ,int nActionType,int nOrderType, String strKcode,String strAddrName)
	{
		if(strKcode != null &&  strAddrName != null)
		{
			String[] str = {"1.0",String.valueOf(nLogType),String.valueOf(nActionType),strKcode,strAddrName};
			
			sendMessageCallBack(nOrderType,str);
			Log.i("CldNavi","SendKcodeAndAddrName type:"+nLogType+" actiontype:"+nActionType+
					" orderType:"+nOrderType+" kcode:"+strKcode+" addrName:"+strAddrName);
		}
		
	}
	
	/**
	 * Context of another installed package, so its shared preferences can be read.
	 */
	public Context getTargetContext() throws PackageManager.NameNotFoundException
	{
		return createPackageContext("com.txznet.txz", Context.CONTEXT_IGNORE_SECURITY);
	}
	/**
	 * Type 0 reads HomeAddr with order 132 and type 1 reads CompanyAddr with order 133; other
	 * types read nothing. It stops when the name is empty, or when the kcode is empty or "null"
	 * and both coordinates are 0.0. Otherwise a SET_POSITION JSON is posted to the engine thread,
	 * which reads the member fields when it runs.
	 */
	public void readHomeOrComAddrFromPref(int type)
	{
		 SharedPreferences share = null;
		 try
		 {
			 if(type == 0)
			  {
				mOrderType = 132;
				 share = getTargetContext().getSharedPreferences("HomeAddr",
						  Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
				
			  }
			  else if(1 == type)
			  {
				 mOrderType = 133;
				 share = getTargetContext().getSharedPreferences("CompanyAddr",
						  Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS);
					 
			  }
			 if (share != null) 
			 {
					 mAddrName = share.getString("addrName", "");
					 mKCode = share.getString("kcode", "");
					 mLng = Double.valueOf(share.getString("lng", "0.0"));
					 mLat = Double.valueOf(share.getString("lat", "0.0"));
					 Log.i("CldNavi","readHomeOrComAddrFromPref type:"+type+" addrName:"+mAddrName+
							  " mKCode:"+mKCode + " lng:"+mLng + " lat:"+mLat);
					 if(mAddrName == null || mAddrName.equals(""))
					 {
						 Log.i("CldNavi","readHomeOrComAddrFromPref 1 return");
						 return;
					 }
					 
					 if(( mKCode.equals("") || mKCode.equals("null"))  && 0.0 == mLng && 0.0== mLat)
					 {
						 Log.i("CldNavi","readHomeOrComAddrFromPref 2 return");
						 return;
					 }
					
					  if ( mHandler != null )
					  {
				            mHandler.post(new Runnable()
							{
								public void run()
								{
									try 
									{
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("type", JSON_MSG_TYPE_SET_POSITION);
										jsonObject.put("ordertype", mOrderType);
										jsonObject.put("Name", mAddrName);
										jsonObject.put("kcode", mKCode);
										jsonObject.put("Longtitude", mLng);
										jsonObject.put("Latitude", mLat);
										Log.i("CldNavi","readHomeOrComAddrFromPref JSON_MSG_TYPE_SET_POSITION");
										VoiceOrderHandlerReceiverCallback cb = new VoiceOrderHandlerReceiverCallback();
										cb.M330SendJsonMsgToNavi(jsonObject);
									} 
									catch (JSONException e) 
									{
										e.printStackTrace();
									}
								}
							});
					   }
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same Bundle layout as sendVoiceOrderMessageCallBack, broadcast on the reply action used by
	 * all the Send* helpers.
	 */
	public void sendMessageCallBack(int VoiceActionType, String paraArray[]) {

		Bundle bundle = new Bundle();
		bundle.putInt(VoiceOrderHandlerReceiver.ACTION_TYPE, VoiceActionType);

		if (paraArray != null) {
			bundle.putStringArray(VoiceOrderHandlerReceiver.VOICEORDER_ARRAY_PARAM, paraArray);
		}
		Intent intent = new Intent("CLD.NAVI.MSG.VOICEORDER_REPLAY");
		
		intent.putExtras(bundle);
		sendBroadcast(intent);

	}
}
