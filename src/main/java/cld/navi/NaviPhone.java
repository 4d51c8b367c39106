/*
 * Listens to the call state from construction until freeReference and maps ringing, off-hook and
 * idle to three engine messages. Before each message it tells NaviAudio's dialling callback
 * whether a call is active, meaning any of those three states except idle, so prompts can be held.
 * getNetworkStatus answers connectivity queries from the activity's ConnectivityManager.
 * freeReference stops the listener and drops every reference, so the instance cannot be used
 * again.
 */
package cld.navi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Tells the engine about calls and holds the prompts while a call is on.
 */
@SuppressWarnings("deprecation")
public class NaviPhone {

	private MainActivity mActivity = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
	private NaviAudio mNaviAudio = null;
	private TelephonyManager mTelephonyManager = null;

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			int mesType;
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				mesType = MainActivity.MSG_ID_USER_PHONESTATUS_CALLCALLING;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				mesType = MainActivity.MSG_ID_USER_PHONESTATUS_CALLTALKING;
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				mesType = MainActivity.MSG_ID_USER_PHONESTATUS_CALLDISCONNECTED;
				break;
			// Any other state sends nothing and leaves the dialling state unchanged.
			default:
				return;
			}
			// Both checks are needed: the audio object or its callback may be absent, and the
			// engine message is still sent then.
			if (mNaviAudio != null && mNaviAudio.mDallingCallBack != null)
				mNaviAudio.mDallingCallBack.setDallingState(state != TelephonyManager.CALL_STATE_IDLE);
			if (mNaviMsgWrapper != null)
				mNaviMsgWrapper.packAndSendMessage(mesType, mNaviMsgWrapper.getAppThreadId(),
						mNaviMsgWrapper.getMainThreadId(), null);
		}
	};

	public NaviPhone(MainActivity activity, MainActivity.NaviMsgWrapper naviMsgWrapper,
			NaviAudio naviAudio) {
		mActivity = activity;
		mNaviMsgWrapper = naviMsgWrapper;
		mNaviAudio = naviAudio;
		mTelephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// This registration stays live until freeReference passes LISTEN_NONE for the same
		// listener.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public native int InitFieldAndMethod();

	/** @return true while a network is connected */
	public boolean getNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// This is null when no network is active. A network that is only connecting counts as
		// false.
		return info != null && info.isConnected();
	}

	public void freeReference() {
		// Call this once: the manager is nulled right after, so a second call has nothing to stop
		// the listener on.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mTelephonyManager = null;
		mNaviAudio = null;
		mNaviMsgWrapper = null;
		mActivity = null;
	}
}
