package cld.navi;

/**
 * Holds the main screen for the engine's guidance information calls.
 */
public class CldGuidanceInfoMsg {
	private MainActivity mActivity = null;

	public CldGuidanceInfoMsg(MainActivity activity) {
		mActivity = activity;
	}

	public native int InitFieldAndMethod();

	public void freeReference() {
		mActivity = null;
	}
}
