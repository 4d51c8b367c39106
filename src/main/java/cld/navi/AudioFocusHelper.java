/*
 * Android service that plays navigation speech only when it may hold audio focus. onCreate
 * registers the service with NaviAudio, takes NaviAudio as the player, binds asynchronously to a
 * remote IProcessImportantTts service, and listens for a stop-self broadcast. Each start command
 * reads a media path and player id, and plays only when the remote side reports no important
 * speech and a transient may-duck focus request is granted. The focus listener stops playback on
 * losses and, on a gain with nothing playing, has the handler give focus back.
 */
package cld.navi;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

@SuppressLint("NewApi")
public class AudioFocusHelper extends Service {

	private AudioManager mAudioManager;
	private String mPath = null;
	/**
	 * Player id from the latest start command; the focus listener and stopPlayAudio always act on
	 * this id, so a newer start redirects them.
	 */
	private int mId = 0;
	private Bundle mBundle;
	private Context mContext;
	private final String AUDIO_SERVICE_ACTION = "cld.navi.IProcessImportantTts";
	private IProcessImportantTts mProcessImportantTts = null;
	AudioFocusHelperReceiver mAudioFocusHelperReceiver = null;
	private static final int MSG_ID_ABANDONFOCUS = 10001;
	/**
	 * Created in the constructor on the thread that builds the service and cleared in onDestroy,
	 * after which focus gains no longer post the abandon message.
	 */
	private Handler mHandler;

	/**
	 * Audio player interface used by the audio focus helper to control audio
	 * playback
	 * */
	public interface playAudio {
		public void OnPlayAudio(String path, int id);

		public void onStopAudio(int id);

		public void onResumeAudio();

		public void OnPauseAudio();
	}

	private playAudio mPlayAudio;

	/**
	 * The same listener object is passed to every focus request and to abandonFocus, since
	 * AudioManager matches the abandon call against it.
	 */
	AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		/**
		 * Callback fired when focus changes.
		 * 
		 * @param focusChange The change in focus.
		 */
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.d("jdoe", "AUDIOFOCUS_GAIN");
					NaviAudio mNaviAudio = NaviAudio.getAudioInstance();
					if(mNaviAudio != null && !mNaviAudio.isMediaPlaying(mId))
					{
						//如果获取到了焦点，同时当前没有在播放导航的tts，则立即放弃焦点
						Log.d("jdoe", "AUDIOFOCUS_GAIN:navigation is not playing tts,abandonFocus");
						if (mHandler != null) {
							// Focus is given back later through the handler rather than inside
							// this callback; once mHandler is null after onDestroy, nothing is
							// released here.
							mHandler.sendEmptyMessage(MSG_ID_ABANDONFOCUS);
						}

					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.i("jdoe", "AUDIOFOCUS_LOSS:stop play tts and abandonFocus");
					// Permanent loss also releases focus, while the transient cases below only
					// stop the player and keep the request registered.
					stopPlayAudio(mId);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.i("jdoe", "AUDIOFOCUS_LOSS_TRANSIENT:stop play tts");
					if (mPlayAudio != null)
						mPlayAudio.onStopAudio(mId);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.i("jdoe", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:stop play tts");
					if (mPlayAudio != null)
						mPlayAudio.onStopAudio(mId);
				// The duck case has no break and falls into default, which only leaves the switch.
				default:
					break;
			}
		}
	};

	/**
	 * Returns no binder, so clients can only start this service, not bind to it.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		NaviAudio.setAudioFocusHelper(this);
		mContext = getApplicationContext();
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mPlayAudio = NaviAudio.getAudioInstance();
		// Binding completes later in onServiceConnected; until then getIsImportantTtsPlaying
		// returns false, so early start commands play without that check.
		bindIProcessService();

		//注册监听App销毁的广播。
		mAudioFocusHelperReceiver = new AudioFocusHelperReceiver();
		IntentFilter mFilter = new IntentFilter(
				AudioFocusHelperReceiver.ACTION_STOPSELF);
		registerReceiver(mAudioFocusHelperReceiver, mFilter);
	}

	/**
	 * 通过mPlayAudio播放传入的音频
	 * */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// do/while(false) acts as a block that break can leave early; every path still reaches the
		// super call below.
		do {
			if (intent == null || mPlayAudio == null) {
				break;
			}
			mBundle = intent.getExtras();
			// Senders must use the key spelled exactly as 'meidaPath'; without it the command
			// plays nothing, though mId is already overwritten.
			mPath = mBundle.getString("meidaPath");
			mId = mBundle.getInt("mediaPlayerId");

			if (mPath == null) {
				break;
			}
			//如果当前不是重要的tts正在播放
			if(!getIsImportantTtsPlaying()){
				if (requestQuietFocus()) {//如果获取到焦点
					mPlayAudio.OnPlayAudio(mPath, mId);
				}
			}


		} while (false);
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler = null;
		unbindService(audioFocusHelperService);
		if (mAudioFocusHelperReceiver != null) {
			unregisterReceiver(mAudioFocusHelperReceiver);
		}
	}

	/**
	 * Transient focus that asks other apps to pause, whereas requestQuietFocus lets them keep
	 * playing at lower volume.
	 */
	public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
                .requestAudioFocus(mOnAudioFocusChangeListener,
                        NaviAudio.mUsePlayStreamType,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
	}

	public boolean requestQuietFocus() {
		Log.i("jdoe","requestQuietFocus mUsePlayStreamType:"+NaviAudio.mUsePlayStreamType+" MODE:"+AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
                .requestAudioFocus(mOnAudioFocusChangeListener,
                        NaviAudio.mUsePlayStreamType,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	public void abandonFocus() {
		mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
	}

	/**
	 * Stops the player for mId rather than the argument, then releases focus.
	 */
	private void stopPlayAudio(int mediaPlayerId) {
		if (mPlayAudio != null)
			mPlayAudio.onStopAudio(mId);
		abandonFocus();
	}


	private class AudioFocusHelperReceiver extends BroadcastReceiver {
		final static String ACTION_STOPSELF = "CLD.NAVI.ACTION_STOPSELF";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			do {
				if (action == null) {
					break;
				}

				if (action.equals(ACTION_STOPSELF)) {
					Log.d("CldNavi",
							"AudioFocusHelperReceiver action:" + ACTION_STOPSELF);
					stopSelf();
				}
			} while (false);
		}

	}

	/**
	 * BIND_AUTO_CREATE starts the service behind this action if it is not running; the binder
	 * arrives in audioFocusHelperService.
	 */
	private void bindIProcessService() {
		Intent intent = new Intent(AUDIO_SERVICE_ACTION);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        bindService(intent, audioFocusHelperService, Context.BIND_AUTO_CREATE);
	}
	private ServiceConnection audioFocusHelperService = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mProcessImportantTts = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
				if (service != null){
					Log.i("jdoe", "onServiceConnected success");
					mProcessImportantTts = IProcessImportantTts.Stub
							.asInterface(service);
				}else{
					Log.i("jdoe", "onServiceConnected failed");
				}
		}

	};

	/**
	 * This notifier, the one below and the query do nothing while unbound, and print then swallow
	 * any RemoteException.
	 */
	public void OnBeginImportantTts(){
		if(mProcessImportantTts != null){
			try {
				mProcessImportantTts.onBeginImportantTts();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void OnEndImportantTts(){
		if(mProcessImportantTts != null){
			try {
				mProcessImportantTts.onEndImportantTts();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * False when unbound or when the remote call fails, so playback proceeds in both cases.
	 */
	public boolean getIsImportantTtsPlaying(){
		boolean result = false;
		if(mProcessImportantTts != null){
			try {
				result = mProcessImportantTts.IsImportantTtsPlaying();
				Log.i("jdoe", "getIsImportantTtsPlaying 1 result:"+result);
			} catch (RemoteException e) {
				Log.i("jdoe", "getIsImportantTtsPlaying 2 :"+e.toString());
				e.printStackTrace();
			}
		}
		return result;
	}


	public AudioFocusHelper() {
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){

					case MSG_ID_ABANDONFOCUS:{
						Log.d("jdoe", "MSG_ID_ABANDONFOCUS");
						abandonFocus();

						//如果还是获取到焦点，则再次放弃焦点
						if(requestQuietFocus()){
							abandonFocus();
						}
					}
					default :{
						break;
					}
				}
			}
		};
	}

}
