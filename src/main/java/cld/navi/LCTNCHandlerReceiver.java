package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * LC TNC (active report): a destination sent by broadcast goes to the engine. With "kcode" it is
 * message 18 (the K-code, then the name); else message 17 with longitude and latitude in
 * millionths of a degree, then the name. Strings are packed as in SmsHandlerReceiver.
 */
public class LCTNCHandlerReceiver extends BroadcastReceiver {
	public static final String ACTION = "CLD.NAVI.MSG.LCTNC";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_KCODE = "kcode";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_LATITUDE = "latitude";

	private Context mContext = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;

	public LCTNCHandlerReceiver(Context context, MainActivity.NaviMsgWrapper naviMsgWrapper) {
		this.mContext = context;
		this.mNaviMsgWrapper = naviMsgWrapper;
	}

	public Intent registerReceiver() {
		IntentFilter filter = new IntentFilter(ACTION);
		return mContext.registerReceiver(this, filter);
	}

	public void unregisterReceiver() {
		mContext.unregisterReceiver(this);
		freeReference();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION.equals(intent.getAction()) || mNaviMsgWrapper == null)
			return;
		String name = intent.getStringExtra(EXTRA_NAME);
		if (name == null)
			name = "";
		String kcode = intent.getStringExtra(EXTRA_KCODE);
		byte[] extra;
		int mesType;
		if (kcode != null) {
			mesType = MainActivity.MSG_ID_TNC_KCODE;
			extra = SmsHandlerReceiver.packMessage(new int[0], kcode, name);
		} else if (intent.hasExtra(EXTRA_LONGITUDE) && intent.hasExtra(EXTRA_LATITUDE)) {
			mesType = MainActivity.MSG_ID_TNC_XY;
			int lon = (int) Math.round(intent.getDoubleExtra(EXTRA_LONGITUDE, 0) * 1000000);
			int lat = (int) Math.round(intent.getDoubleExtra(EXTRA_LATITUDE, 0) * 1000000);
			extra = SmsHandlerReceiver.packMessage(new int[] { lon, lat }, name);
		} else {
			return;
		}
		mNaviMsgWrapper.packAndSendMessage(mesType, android.os.Process.myTid(),
				mNaviMsgWrapper.getMainThreadId(), extra);
	}

	public void freeReference() {
		mContext = null;
		mNaviMsgWrapper = null;
	}
}
