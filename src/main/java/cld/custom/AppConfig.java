/*
 * Holds compile-time feature switches and fixed settings for the navigation app. These are boolean
 * toggles for services, logging and UI behaviour, audio play type values, screen and
 * handwriting-pad sizes in pixels, and a list of candidate storage roots. Every member is public
 * static final, and the primitive and string members are constant expressions. Java copies
 * constant expressions into each class that reads them, so changing one means rebuilding those
 * classes too.
 */
package cld.custom;

import cld.navi.CldCardRemovedWarning;

public class AppConfig {

	// 是否使用摄像头转向信息
	public static final boolean mUseCameraTurnInfo = false;
	// 是否打开数据服务
	public static final boolean mEnableDataService = true;
	// 是否使用位置服务
	public static final boolean mIsUsePositionSev = true;
	// 是否为上线版本，影响部分界面功能是否显示与屏蔽
	public static final boolean mIsOnlineVersion = true;
	/**true表示使用TNC打日志*/
	public static final boolean mUseSTDTNC=true;//标准TNC功能
	public static final boolean mUseSMSTNC=true;//短消息tnc功能
	public static final boolean mUseLCTNC=true;//主动上报功能
	/**true表示打开擦屏线程*/
	public static final boolean MainActivity_mIsScreenFittable=false;
	/**true表示1024x600分辨率版本*/
	public static final boolean MainActivity_mIs1024x600Ver = false;
	/**是否使用通用日志*/
	public static final boolean NaviDebug_mUseCommonLog = false;
	
	// Bugly调试开关
	public static final boolean mIsBuglyDebug = false;

	/**存储卡移除时的提示方式*/
	public static final CldCardRemovedWarning.CardRemovePromptMethod mCardRemovedWarning = CldCardRemovedWarning.CardRemovePromptMethod.RegisterMediaRemovedPrompt;
	/**是否支持音量随GPS车速同步变化使用，默认不打开*/
    public static final boolean mUseVolumeChangedSync = false;
    public static final boolean mUseVoiceOrder=true;//是否使用语音功能

	/**是否支持按键事件预取，默认关闭*/
	public static final boolean mSupportKeyEventPeek = false;

	/** true表示广播app的前后台运行状态 */
	public static final boolean mActivityStatusBroadcast = false;
	/** true表示接收app的前后台运行状态广播 */
	public static final boolean mActivityStatusReceiver = false;

	/** 音频播放方式与音频流类型 */
	public static final int NaviAudio_mUsePlayType = 0;
	public static final int NaviAudio_mUsePlayStreamType = 0;

	public static final boolean NaviLocation_lIsGpsPlusBD = false;			//默认不开启GPS+北斗

	public static final boolean MainActivity_NeedChangeParameterDirectory = true;
	public static final boolean MainActivity_mIs3DAEncry = false;

	/**
	 * Main screen layout size: 800 wide by 480 high, with the width set just below.
	 */
	public static final int MainActivity_mMainScrHeight=480;

	public static final int MainActivity_mMainScrWidth=800;

	/**
	 * Handwriting area size of 426 by 421, set alongside the MainActivity_dx/dy and HandwriteView
	 * offsets that follow.
	 */
	public static final int MainActivity_mHwScrWidth=426;

	public static final int MainActivity_mHwScrHeight=421;

	public static final int MainActivity_dx= 20;
	public static final int MainActivity_dy= 20;
	public static final int HandwriteView_hw_offsetx = 4;
	public static final int HandwriteView_hw_offsety = 54;


	/**
	 * Candidate storage roots in a fixed literal order, mixing /storage, /mnt, /sdcard and bare
	 * top-level mount points. Support for another device mount point is added by appending its
	 * path here.
	 */
	public static final String[] NaviPath_mCommonPath = {"/storage/sdcard1","/storage/external",
			"/mnt/sdcard/extStorages/SdCard","/mnt/extSdCard", "/sdcard", "/mnt/sdcard", "/mnt/sdcard2", "/nand",
			"/flash", "/mnt/flash", "/mnt/D",
			"/mnt/sdcard/tflash","/sdcard/extsd","/tflash","/sdcard/tflash","/extsd","/mnt/extsd","/sdcard/external_sd","/sdcard2","/sdcard/sd","/mnt/sdcard-ext",
			"/mnt/sdcard/sdcard1","/mnt/sdcard/extern_sd","/storage/sdcard1","/storage/emulated/0"};


}
