/*
 * Watches storage broadcasts for the removal of the mount point that holds the map card. On the
 * first match it raises a static flag, notifies the engine thread and shows a dialog that can only
 * be closed by finishing the activity. The card path is resolved once, in the constructor. The
 * receiver is registered only when AppConfig selects RegisterMediaRemovedPrompt, and
 * endCardMonitor is the one place it is unregistered. After freeReference, a removal still raises
 * the flag and shows the prompt but sends nothing to the engine.
 */
package cld.navi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import cld.custom.AppConfig;
import cld.navi.k3618.mainframe.R;

/**
 * Watches for the removal of the map card: the engine is told (message 11) and a prompt ends the
 * app.
 */
public class CldCardRemovedWarning {
	public enum CardRemovePromptMethod {
		RegisterMediaRemovedPrompt
	}

	/**
	 * The flag is static, so every instance shares it. Being volatile, a write made in the
	 * receiver callback is visible to isSDCardRemoved callers on other threads.
	 */
	private static volatile boolean mIsSDCardRemoved = false;

	private MainActivity mActivity = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
	private BroadcastReceiver mMediaReceiver = null;
	private String mCardPath = null;

	public CldCardRemovedWarning(MainActivity activity, MainActivity.NaviMsgWrapper naviMsgWrapper) {
		mActivity = activity;
		mNaviMsgWrapper = naviMsgWrapper;
		// The flag is reset here because it outlives any earlier monitor.
		mIsSDCardRemoved = false;
		// This is null when no mount point holds a NaviOne folder, and then onReceive ignores
		// every broadcast.
		mCardPath = NaviPath.getDefaultInstance(activity).getNaviOneCardPath();
		if (AppConfig.mCardRemovedWarning == CardRemovePromptMethod.RegisterMediaRemovedPrompt) {
			mMediaReceiver = new MediaRemovedReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			// Media broadcasts carry a file: URI of the mount point, and without this scheme the
			// filter would not match them.
			filter.addDataScheme("file");
			activity.registerReceiver(mMediaReceiver, filter);
		}
	}

	public static boolean isSDCardRemoved() {
		return mIsSDCardRemoved;
	}

	private class MediaRemovedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri data = intent.getData();
			// One removal can bring both REMOVED and BAD_REMOVAL, so once the flag is set the rest
			// are dropped. Other volumes are dropped too: with the card at /mnt/sdcard, a
			// broadcast for /mnt/usb returns here.
			if (mIsSDCardRemoved || data == null || mCardPath == null
					|| !mCardPath.equals(data.getPath()))
				return;
			// The flag is set before the message and the dialog, so a repeat broadcast cannot open
			// a second dialog.
			mIsSDCardRemoved = true;
			if (mNaviMsgWrapper != null)
				mNaviMsgWrapper.packAndSendMessage(MainActivity.MSG_ID_SDCARD_REMOVED,
						mNaviMsgWrapper.getAppThreadId(), mNaviMsgWrapper.getMainThreadId(), null);
			showPrompt();
		}
	}

	private void showPrompt() {
		new AlertDialog.Builder(mActivity)
				.setTitle("\u6ce8\u610f")
				.setIcon(R.drawable.message_dialog_icon)
				.setMessage("\u5730\u56fe\u5361\u5df2\u88ab\u79fb\u9664\uff0c\u5bfc\u822a\u5c06\u9000\u51fa!")
				.setCancelable(false)
				.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				}).show();
	}

	public void endCardMonitor() {
		if (mMediaReceiver != null) {
			mActivity.unregisterReceiver(mMediaReceiver);
			// The field is nulled so a second call skips unregisterReceiver, which throws
			// IllegalArgumentException for a receiver that is not registered.
			mMediaReceiver = null;
		}
	}

	public void freeReference() {
		mNaviMsgWrapper = null;
	}
}
