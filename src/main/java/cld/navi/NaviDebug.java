package cld.navi;

/**
 * Log switches shared with the engine.
 */
public class NaviDebug {
	/** true: the engine writes its log through the common log */
	public static boolean mUseCommonLog = false;

	public static native int InitStaticFieldAndMethod();
}
