/*
 * Receives broadcasts with the ACTION action and turns each into a message for the navigator. The
 * extras carry an int order type under ACTION_TYPE and a string array under
 * VOICEORDER_ARRAY_PARAM. For order types 65, 66, 67, 132 and 133, when MainActivity.mHandler
 * exists and the array holds parseable latitude and longitude, onReceive records the point and
 * posts a JSON message to the callback on that handler. Every other order is packed into a fixed
 * 88-byte binary message by Voice_Order_Msg and sent through the wrapper. registerReceiver must
 * run before broadcasts arrive, and unregisterReceiver also clears the stored references.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceOrderHandlerReceiver extends BroadcastReceiver {

    public static final String  ACTION                         = "CLD.NAVI.MSG.VOICEORDER";
    public static final String  ACTION_RET_NAVISTATUS          = "VOICEORDER_RET_NAVISTATUS";
    public static final String  ACTION_TYPE                    = "VOICEORDER_ACTION_TYPE";
    public static final String  VOICEORDER_ARRAY_PARAM         = "VOICEORDER_ARRAY_PARAM";
    /**
     * These fields record the last POI order taken by the JSON path; bFlag marks that the current
     * broadcast took that path and is reset before onReceive returns.
     */
    protected int mOrderType = 0;
    protected String poiName = null;
    protected double poiLongtitude = 0.0;
    protected double poiLatitude = 0.0;
    protected boolean bFlag=false;
	private Context              mContext         = null;
    private NaviMsgWrapperInterface  mNaviMsgWrapper  = null;

    private OnVoiceOrderReceive onVoiceOrderReceive;
    /**
     * Callback that receives the JSON position message; only the three-argument constructor sets
     * it.
     */
    public interface OnVoiceOrderReceive{
    	public void M330SendJsonMsgToNavi(final JSONObject jsonDatatemp);
    }
	public VoiceOrderHandlerReceiver(Context context,
			NaviMsgWrapperInterface naviMsgWrapper) {
		this.mContext = context;
		this.mNaviMsgWrapper = naviMsgWrapper;
	}
	    
	public VoiceOrderHandlerReceiver(Context context,
			NaviMsgWrapperInterface naviMsgWrapper, OnVoiceOrderReceive getOrderInfo) {
		this.mContext = context;
		this.mNaviMsgWrapper = naviMsgWrapper;
		this.onVoiceOrderReceive = getOrderInfo;
	}

	/**
	 * Passes on whatever Context.registerReceiver returns, the current sticky intent matching
	 * ACTION or null.
	 */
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
		if (ACTION.equals(intent.getAction())) {
			String param = null;
			String paramstr = null;
			Bundle b = intent.getExtras();
			if (b == null)
				return;
			int ordertype = b.getInt(ACTION_TYPE, -1);
			Log.i("CldNavi", "####### 100000001 Java ordertype:" + ordertype);
			String []args = b.getStringArray(VOICEORDER_ARRAY_PARAM);
			// args[0] and args[1] feed the binary message; with fewer than two entries both stay
			// null and the message carries only its size and the order type.
			if(args != null && args.length >= 2)
			{
				param = args[0];
				paramstr = args[1];
				if(ordertype == 66||ordertype == 65||66==ordertype|| 67==ordertype||ordertype==132||ordertype==133)
				{
					// POI orders are forwarded to the navigator as JSON instead of the binary message
					if (MainActivity.mHandler != null) 
                    {
						// A POI order without both coordinates, or with unparseable ones, is
						// dropped here and nothing is sent at all.
						if (args.length < 4 || args[2] == null || args[3] == null)
							return;
						double latitude;
						double longtitude;
						try {
							latitude = Double.valueOf(args[2]);
							longtitude = Double.valueOf(args[3]);
						} catch (NumberFormatException e) {
							e.printStackTrace();
							return;
						}
						bFlag = true;
						mOrderType = ordertype;
						poiName = paramstr;
						poiLatitude = latitude;
						poiLongtitude = longtitude;
						// The JSON is built and sent later on the handler's thread from the values
						// captured now.
						MainActivity.mHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("type", MainActivity.JSON_MSG_TYPE_SET_POSITION);
								jsonObject.put("ordertype", ordertype);
								jsonObject.put("Name", args[1]);
								jsonObject.put("Longtitude", longtitude);
								jsonObject.put("Latitude", latitude);
								Log.i("CldNavi", "onReceive JSON_MSG_TYPE_SET_POSITION Longtitude:" + longtitude +" Latitude:" + latitude);
								onVoiceOrderReceive.M330SendJsonMsgToNavi(jsonObject);
				                } catch (JSONException e) {
			                		e.printStackTrace();
			                	}
						
					}});
				}
				}
			}
			// A POI order that found no handler leaves bFlag false and so falls back to the binary
			// message.
			if (bFlag == false)
				Voice_Order_Msg(param, ordertype, paramstr);
			else
				bFlag = false;
		}
	}
	/**
	 * Truncates each string to its slot: the scene field holds (20 - 12) / 2 = 4 characters and
	 * the route field (88 - 24) / 2 = 32, so a 40-character route sends its first 32 characters
	 * and stores 32 as its length.
	 */
	public void Voice_Order_Msg(String msgSceneJson, int order_type, String msgRouteJson){
		// fixed layout: total size, order type, then two length-prefixed UTF-16 strings at offsets 8 and 20
		final int max_size = 88;
		byte []msgData = new byte[max_size];
		NaviUtils.int2byte(max_size, msgData, 0);
		NaviUtils.int2byte(order_type, msgData, 4);//translate into byte
		if(msgSceneJson != null && msgSceneJson.length() > 0)
		{
			int sceneLen = Math.min(msgSceneJson.length(), (20 - 12) / 2);
			NaviUtils.int2byte(sceneLen, msgData, 8);//translate into byte
			try {//translate into unicode
				byte[] sceneBytes = msgSceneJson.getBytes("UNICODE");
				// The encoded bytes begin with a two-byte byte-order mark, so copying starts at
				// index 2; for "abc" its 6 character bytes land at offsets 12 to 17.
				System.arraycopy(sceneBytes, 2, msgData, 12, Math.min(sceneLen*2, sceneBytes.length - 2));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(msgRouteJson != null && msgRouteJson.length() > 0)
		{
			int routeLen = Math.min(msgRouteJson.length(), (max_size - 24) / 2);
			NaviUtils.int2byte(routeLen, msgData, 20);//translate into byte
			try {//translate into unicode
				byte[] routeBytes = msgRouteJson.getBytes("UNICODE");
				System.arraycopy(routeBytes, 2, msgData, 24, Math.min(routeLen*2, routeBytes.length - 2));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Sends with the current thread id and the wrapper's getMainThreadId value as the two ids.
		mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_VOICE_ORDER, android.os.Process.myTid(),
				mNaviMsgWrapper.getMainThreadId(), msgData);
	}
	/**
	 * Clears the context and wrapper, so registering, unregistering and sending through this
	 * instance can no longer work.
	 */
	public void freeReference() {
		mContext = null;
		mNaviMsgWrapper = null;

	}
}
