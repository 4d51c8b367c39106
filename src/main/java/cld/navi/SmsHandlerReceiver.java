package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.nio.charset.StandardCharsets;

/**
 * SMS TNC: a received SMS goes to the engine as message 16: length, then the sender and the
 * text, each as a character count followed by UTF-16BE characters.
 */
public class SmsHandlerReceiver extends BroadcastReceiver {
	public static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private Context mContext = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;

	public SmsHandlerReceiver(Context context, MainActivity.NaviMsgWrapper naviMsgWrapper) {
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
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null || messages.length == 0 || messages[0] == null)
			return;
		StringBuilder text = new StringBuilder();
		for (SmsMessage message : messages)
			text.append(message.getMessageBody());
		mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_TNC_SMS, android.os.Process.myTid(),
				mNaviMsgWrapper.getMainThreadId(),
				packMessage(new int[0], messages[0].getOriginatingAddress(), text.toString()));
	}

	/**
	 * Packs a length-prefixed message: the total length, the given ints, then each string as a
	 * character count followed by its UTF-16BE characters.
	 */
	static byte[] packMessage(int[] words, String... texts) {
		int msgLen = 4 + 4 * words.length;
		for (String text : texts)
			msgLen += 4 + 2 * text.length();
		byte[] extra = new byte[msgLen];
		NaviUtils.int2byte(msgLen, extra, 0);
		int pos = 4;
		for (int word : words) {
			NaviUtils.int2byte(word, extra, pos);
			pos += 4;
		}
		for (String text : texts) {
			NaviUtils.int2byte(text.length(), extra, pos);
			byte[] chars = text.getBytes(StandardCharsets.UTF_16BE);
			System.arraycopy(chars, 0, extra, pos + 4, chars.length);
			pos += 4 + chars.length;
		}
		return extra;
	}

	public void freeReference() {
		mContext = null;
		mNaviMsgWrapper = null;
	}
}
