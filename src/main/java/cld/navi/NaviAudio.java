/*
 * Plays navigation voice prompts on two channels, main (id 0) and slave (id 1), each with a
 * MediaPlayer for files and a PCMAudioTrack thread for raw 16 kHz mono 16-bit PCM copied out of a
 * 512 KiB direct ByteBuffer. One instance comes from getAudioInstance, and init must run before
 * any play, stop or volume call because it builds the players, buffers and threads and registers
 * the volume receiver. File playback is serialized on one lock object, while buffer playback hands
 * work to a polling thread through volatile flags. Start and stop are announced with
 * "android.NaviOne.voiceprotocol" broadcasts, and system volume changes that setVolume did not
 * cause are forwarded as a message through the wrapper.
 */
package cld.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class NaviAudio implements AudioFocusHelper.playAudio{
	/**
	 * the current playing voice's priority.
	 */
	private static int mCurVoicePriority = -5;
	/**
	 * Created lazily by getAudioInstance under the class lock.
	 */
	static NaviAudio mAudioInstance = null;
	/**
	 * Read by init to choose the stream, and also sent unchanged as the "Stream" extra when
	 * setVolume changes the system volume.
	 */
	public static int mUsePlayStreamType = 0;
	/**
	 * Set through setAudioFocusHelper; only the completion listener uses it.
	 */
	static AudioFocusHelper mAudioFocusHelper = null;
	private static final boolean DETECT_BACKGRAND_MUSIC = false;
	/**
	 * Used only as a lock, so playFile and stopPlayFile never interleave on the same MediaPlayer.
	 */
	private String mPlayFileSyn = "Play File Synchronized";
	private AudioManager mAudioManager = null;
	/**
	 * Integer range of the chosen stream, read from AudioManager in init; getVolume and setVolume
	 * map it onto the 0.0 to 1.0 range below.
	 */
	private int mMaxAMVol = 0;
	private int mMinAMVol = 0;
	private int mCurrAMVol = 0;
	private float mMaxNaviVol = 1.0f;
	private float mMinNaviVol = 0.0f;
	private float mCurrNaviVol = 0.0f;
	protected MediaPlayer mMainMediaPlayer = null;
	protected MediaPlayer mSlaveMediaPlayer = null;
	protected PCMAudioTrack mMainAudioTrackPlayer = null;
	protected PCMAudioTrack mSlaveAudioTrackPlayer = null;
	/**
	 * Each channel's shared PCM source; startplay copies it from position 0 into the thread's own
	 * array.
	 */
	private ByteBuffer mMainMaxVoiceBuf = null;
	private ByteBuffer mSlaveMaxVoiceBuf = null;
	private VolumeChangedReceiver mVolumeChangedReceiver = null;
	/**
	 * Starts true, so the first VOLUME_CHANGED broadcast after init is ignored as well as the one
	 * after each setVolume call.
	 */
	private boolean mNaviSetVolume = true;
	protected DallingCallBack mDallingCallBack = null;
	private static final int MAIN_PLAYER_ID = 0;
	private static final int SLAVE_PLAYER_ID = 1;
	private int mPlayStreamType = AudioManager.STREAM_MUSIC;

	private Context mContext = null;
	private MainActivity.NaviMsgWrapper mNaviMsgWrapper = null;
	
	/**
	 * When the flag is true, playFile and playBuf return 0 without playing anything.
	 */
	public class DallingCallBack
	{
		private boolean isDalling = false;
		public void setDallingState(boolean _isDallng)
		{
			this.isDalling = _isDallng;
		}
		public boolean getDallingState()
		{
			return this.isDalling;
		}
	}

	/**
	 * To transfer the priority of the currently playing voice item.
	 * 
	 * @param priority
	 *            The priority of the current playing voice item.
	 */
	void SendCurVoicePriority(int priority) {
		mCurVoicePriority = priority;
	}

	/**
	 * Check whether the current playing voice can be broken up.
	 * 
	 * @return Always false.
	 */
	static boolean IsCurVoiceCanBreakup() {
		Log.i("navidev", "mCurVoicePriority:" + mCurVoicePriority);
		return (false);
	}

	/**
	 * Double-checked locking: the unsynchronized test skips the lock once the instance exists.
	 */
	static NaviAudio getAudioInstance() {
		if (mAudioInstance == null) {
			synchronized (NaviAudio.class) {
				if (mAudioInstance == null) {
					mAudioInstance = new NaviAudio();
				}
			}

		}
		return (mAudioInstance);
	}

	private NaviAudio() {

	}

	public void init(Context context, MainActivity.NaviMsgWrapper msgWrapper) {
		mContext = context;
		mNaviMsgWrapper = msgWrapper;
		// mUsePlayStreamType must be set before init. 7 (the default stream) and values outside 0 to
		// 7 keep STREAM_MUSIC.
		if (mUsePlayStreamType == 0) {
			mPlayStreamType = AudioManager.STREAM_MUSIC;
		} else if (1 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_NOTIFICATION;
		} else if (2 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_SYSTEM;
		} else if (3 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_RING;
		} else if (4 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_ALARM;
		} else if (5 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_VOICE_CALL;
		} else if (6 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_DTMF;
		} else if (7 == mUsePlayStreamType) {
			mPlayStreamType = AudioManager.STREAM_MUSIC;
		}
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		mMaxAMVol = mAudioManager.getStreamMaxVolume(mPlayStreamType);
		mMinAMVol = 0;
		mCurrAMVol = mAudioManager.getStreamVolume(mPlayStreamType);
		mMaxNaviVol = 1.0f;
		mMinNaviVol = 0.0f;
		// Example: stream max 15 and current 9 give 9 / 15 * 1.0 = 0.6.
		mCurrNaviVol = (mCurrAMVol / (float) (mMaxAMVol - mMinAMVol))
				* (mMaxNaviVol - mMinNaviVol);
		// Both MediaPlayers share the same listeners, so their play and stop broadcasts cannot be
		// told apart.
		mMainMediaPlayer = new MediaPlayer();
		mMainMediaPlayer.setAudioStreamType(mPlayStreamType);
		mMainMediaPlayer.setOnPreparedListener(mPrepareListener);
		mMainMediaPlayer.setOnCompletionListener(mCompleteListener);
		mSlaveMediaPlayer = new MediaPlayer();
		mSlaveMediaPlayer.setAudioStreamType(mPlayStreamType);
		mSlaveMediaPlayer.setOnPreparedListener(mPrepareListener);
		mSlaveMediaPlayer.setOnCompletionListener(mCompleteListener);
		mDallingCallBack = new DallingCallBack();
		// Must stay the same size as PCMAudioTrack.mVoiceBuf, because get(byte[]) copies that
		// array's full length and throws BufferUnderflowException if fewer bytes remain.
		mMainMaxVoiceBuf = ByteBuffer.allocateDirect(512 * 1024);
		mSlaveMaxVoiceBuf = ByteBuffer.allocateDirect(512 * 1024);
		// The threads start at once and poll every 50 ms until playBuf gives them data.
		mMainAudioTrackPlayer = new PCMAudioTrack();
		mMainAudioTrackPlayer.start();
		mSlaveAudioTrackPlayer = new PCMAudioTrack();
		mSlaveAudioTrackPlayer.start();
		mVolumeChangedReceiver = new VolumeChangedReceiver();
		mContext.registerReceiver(mVolumeChangedReceiver, new IntentFilter(
				VolumeChangedReceiver.VOLUME_CHANGED_ACTION));
	}

	public native int InitFieldAndMethod();

	/**
	 * Returns -1 for an unknown id or after freeReference has nulled the players. Stop is
	 * broadcast only if something was playing, but reset always runs, so the next setDataSource
	 * finds the player idle.
	 */
	public int stopPlayFile(final int mediaPlayerId) {
		synchronized (mPlayFileSyn) {
			int ret = 0;
			MediaPlayer mediaPlayer = null;
			switch (mediaPlayerId) {
			case MAIN_PLAYER_ID:
				mediaPlayer = mMainMediaPlayer;
				break;
			case SLAVE_PLAYER_ID:
				mediaPlayer = mSlaveMediaPlayer;
				break;
			}
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					Intent i = new Intent("android.NaviOne.voiceprotocol");
					i.putExtra("VOICEPROTOCOL", "stop");
					mContext.sendBroadcast(i);
				}
				mediaPlayer.reset();
			} else {
				ret = -1;
			}
			return (ret);
		}
	}

	/**
	 * Not synchronized with playFile; an unknown id reports false.
	 */
	public boolean isMediaPlaying(final int mediaPlayerId) {
		boolean ret = true;
		MediaPlayer mediaPlayer = null;
		if (mediaPlayerId == MAIN_PLAYER_ID)
			mediaPlayer = mMainMediaPlayer;
		else if (SLAVE_PLAYER_ID == mediaPlayerId)
			mediaPlayer = mSlaveMediaPlayer;

		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying())
				ret = false;
		} else {
			ret = false;
		}

		return (ret);
	}

	/**
	 * Plays nothing itself: it starts the AudioFocusHelper service with the path and id, and
	 * returns 0 even when init has not run.
	 */
	public int playFileEx(String meidaPath, int mediaPlayerId) {
		if (mContext != null) {
			Log.d("navidev", "playFileEx:start play audio Service");
			Bundle bundle = new Bundle();
			bundle.putString("meidaPath", meidaPath);
			bundle.putInt("mediaPlayerId", mediaPlayerId);
			Intent mIntent = new Intent("cld.navi.Service.AudioFocusHelper");
			mIntent.putExtras(bundle);

			mContext.startService(mIntent);
		}
		return (0);
	}

	/**
	 * Returns 0 without playing while the dalling flag is set. reset must precede setDataSource,
	 * which needs an idle player; prepare blocks until the file is ready. Any exception along the
	 * way yields -1 and leaves the player in whatever state it reached.
	 */
	public int playFile(final String meidaPath, final int mediaPlayerId) {
		if ((this.mDallingCallBack != null)
				&& (this.mDallingCallBack.getDallingState() == true))
			return (0);

		synchronized (mPlayFileSyn) {
			int ret = 0;
			MediaPlayer mediaPlayer = null;
			switch (mediaPlayerId) {
			case MAIN_PLAYER_ID:
				mediaPlayer = mMainMediaPlayer;
				break;
			case SLAVE_PLAYER_ID:
				mediaPlayer = mSlaveMediaPlayer;
				break;
			}
			if (mediaPlayer != null) {
				try {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						Intent i = new Intent("android.NaviOne.voiceprotocol");
						i.putExtra("VOICEPROTOCOL", "stop");
						mContext.sendBroadcast(i);
						Thread.sleep(100);
					}
					mediaPlayer.reset();
					mediaPlayer.setDataSource(meidaPath);
					mediaPlayer.prepare();
					mediaPlayer.start();
				} catch (Exception e) {
					ret = -1;
				}
			} else {
				ret = -1;
			}
			return (ret);
		}
	}

	static void setAudioFocusHelper(AudioFocusHelper audioFocusHelper) {
		mAudioFocusHelper = audioFocusHelper;
	}

	/**
	 * Always reports 0.
	 */
	public int isBackgrandPlaying() {
		return (0);
	}

	/**
	 * stopplay blocks until this channel's thread leaves its write loop, and only then does
	 * startplay take the new data, so a new prompt replaces the one on the same channel while the
	 * other channel keeps playing. An unknown id does nothing; the result is always 0.
	 */
	public int playBuf(final int len, final int playerID) {
		if ((this.mDallingCallBack != null)
				&& (this.mDallingCallBack.getDallingState() == true))
			return (0);
		if (playerID == MAIN_PLAYER_ID) {
			if (this.mMainAudioTrackPlayer != null) {
				this.mMainAudioTrackPlayer.stopplay();
				this.mMainAudioTrackPlayer.startplay(len,playerID);
			}
		} else if (playerID == SLAVE_PLAYER_ID) {
			if (this.mSlaveAudioTrackPlayer != null) {
				this.mSlaveAudioTrackPlayer.stopplay();
				this.mSlaveAudioTrackPlayer.startplay(len,playerID);
			}
		}
		return (0);
	}

	/**
	 * Callback entry that runs playFile and discards its result.
	 */
	public void OnPlayAudio(final String MediaPath, final int mediaPlayerId) {
		Log.d("navidev", "OnPlayAudio");
		this.playFile(MediaPath, mediaPlayerId);
	}

	public void OnPauseAudio() {

	}

	@Override
	public void onResumeAudio() {
		
	}
	public void onStopAudio(final int mediaPlayerId) {
		this.stopPlayFile(mediaPlayerId);
		
	}
	
	/**
	 * Re-reads the stream volume on every call, so changes made with hardware keys are reflected.
	 */
	public float getVolume() {
		mCurrAMVol = mAudioManager.getStreamVolume(mPlayStreamType);
		mCurrNaviVol = (mCurrAMVol / (float) (mMaxAMVol - mMinAMVol))
				* (mMaxNaviVol - mMinNaviVol);
		return (mCurrNaviVol);
	}

	/**
	 * The native GetVolumeType chooses the path. Type 3 applies the value as per-player gain on
	 * both MediaPlayers and leaves the stream alone; type 4 maps it to a stream index with
	 * rounding, e.g. 0.5 with max 15 gives (int) (7.5 + 0.5) = 8, and 2.0 is clamped to 1.0,
	 * giving 15. Values are clamped only from above, and mNaviSetVolume is raised whatever the
	 * type, so the next VOLUME_CHANGED broadcast is ignored.
	 */
	public int setVolume(final float vol) {
		mNaviSetVolume = true;
		int volumeType = GetVolumeType();
		if (volumeType == 3) {
			float volTemp1 = vol < mMaxNaviVol ? vol : mMaxNaviVol;
			mMainMediaPlayer.setVolume(volTemp1, volTemp1);
			mSlaveMediaPlayer.setVolume(volTemp1, volTemp1);
		} else if (volumeType == 4) {
			mCurrNaviVol = vol < mMaxNaviVol ? vol : mMaxNaviVol;
			mCurrAMVol = (int) ((mCurrNaviVol / (mMaxNaviVol - mMinNaviVol))
					* (mMaxAMVol - mMinAMVol) + 0.5);
			mAudioManager.setStreamVolume(mPlayStreamType, mCurrAMVol, 0);
			// Announce the new system volume
			Intent intent = new Intent("android.NaviOne.SetSystemVolume");
			intent.putExtra("Stream", mUsePlayStreamType);
			intent.putExtra("Volume", mCurrAMVol);
			mContext.sendBroadcast(intent);
		}
		return (0);
	}

	/**
	 * One thread per channel. m_keep_running is the request flag, set by startplay and cleared by
	 * stopplay or at end of data; m_play_flag is true while the thread is inside its play loop, so
	 * stopplay can wait for it.
	 */
	class PCMAudioTrack extends Thread {
		File file;
		FileInputStream in;
		int mVoiceBuflen = 0;
		protected volatile boolean m_keep_running;
		protected volatile boolean m_play_flag = false;
		protected AudioTrack mAudioTrack = null;
		protected int mOutBufferSize;
		protected byte[] mOutBufferByteArray = null;
		private byte[] mVoiceBuf;
		boolean mAudioTrackThreadRun = true;

		PCMAudioTrack() {
			mAudioTrackThreadRun = true;
			mOutBufferSize = AudioTrack.getMinBufferSize(16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// Twice the platform minimum; this size is also the chunk size the run loop writes.
			mOutBufferSize <<= 1;
			mOutBufferByteArray = new byte[mOutBufferSize];
			// A private copy, so the channel's shared ByteBuffer can be refilled while this thread
			// plays.
			mVoiceBuf = new byte[512 * 1024];
			mAudioTrack = new AudioTrack(mPlayStreamType, 16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, mOutBufferSize,
					AudioTrack.MODE_STREAM);
		}

		protected int setStereoVolume(float volume) {
			return (mAudioTrack.setStereoVolume(volume, volume));
		}

		/**
		 * Waits in 10 ms steps until run clears m_play_flag; it returns at once if the thread is
		 * not playing.
		 */
		public void stopplay() {
			m_keep_running = false;
			while (m_play_flag) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Copies all 512 KiB whatever len is, then len clamped to the array length marks the end
		 * of data, e.g. 700000 becomes 524288. Writing the volatile m_keep_running last makes the
		 * copied bytes visible to the thread that reads it.
		 */
		public void startplay(int len, int playerID) {
			if (playerID == MAIN_PLAYER_ID) {
				if (mMainMaxVoiceBuf != null) {
					((Buffer) mMainMaxVoiceBuf).position(0);
					mMainMaxVoiceBuf.get(mVoiceBuf);
				}
				mVoiceBuflen = Math.min(len, mVoiceBuf.length);
				m_keep_running = true;
			} else {
				if (mSlaveMaxVoiceBuf != null) {
					((Buffer) mSlaveMaxVoiceBuf).position(0);
					mSlaveMaxVoiceBuf.get(mVoiceBuf);
				}
				mVoiceBuflen = Math.min(len, mVoiceBuf.length);
				m_keep_running = true;
			}
		}

		public void cancelAudioTrackThreadRun() {
			mAudioTrackThreadRun = false;
		}

		/**
		 * run uses these fields, so this must only be called after the thread has ended.
		 */
		public void freeReference() {
			mOutBufferByteArray = null;
			mVoiceBuf = null;
			mAudioTrack.release();
			mAudioTrack = null;
		}

		@Override
		public void run() {
			while (mAudioTrackThreadRun) {
				if (m_keep_running) {
					m_play_flag = true;
					Intent i = new Intent("android.NaviOne.voiceprotocol");
					i.putExtra("VOICEPROTOCOL", "play");
					mContext.sendBroadcast(i);
					// Reading starts at byte 44, so the first 44 bytes of the buffer are never
					// played.
					int poslen = 44;
					mAudioTrack.play();
					while (m_keep_running) {
						try {
							System.arraycopy(mVoiceBuf, poslen, mOutBufferByteArray, 0,
									Math.min(mOutBufferByteArray.length, mVoiceBuf.length - poslen));
							poslen += mOutBufferByteArray.length;
							// Example with 2000-byte chunks and len 3000: bytes 44 to 2043 are
							// copied, 2044 < 3000 so the chunk is written whole; then 2044 to 4043
							// are copied, poslen becomes 4044, and cleanpos = 2000 - 1044 = 956,
							// so playback ends at byte 2999.
							if (mVoiceBuflen > poslen) {
								mAudioTrack.write(mOutBufferByteArray, 0,
										mOutBufferByteArray.length);
							} else {
								int cleanpos = mOutBufferByteArray.length
										- (poslen - mVoiceBuflen);
								// Clamped to 1..chunk length so Arrays.fill always gets a valid
								// range.
								if (cleanpos < 1)
									cleanpos = 1;
								if (cleanpos > mOutBufferByteArray.length)
									cleanpos = mOutBufferByteArray.length;
								Arrays.fill(mOutBufferByteArray, cleanpos,
										mOutBufferByteArray.length, (byte) 0);
								mAudioTrack.write(mOutBufferByteArray, 0,
										mOutBufferByteArray.length);
								m_keep_running = false;
								poslen = 44;
								// give the last written part time to play
								try {
									// Sleeps for the share of 200 ms that the valid bytes fill,
									// e.g. 956 * 200 / 2000 = 95 ms, before stop runs below.
									Thread.sleep(cleanpos * 200
											/ mOutBufferByteArray.length);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Cleared before stop so a waiting stopplay is released.
					m_play_flag = false;
					mAudioTrack.stop();
					i = new Intent("android.NaviOne.voiceprotocol");
					i.putExtra("VOICEPROTOCOL", "stop");
					mContext.sendBroadcast(i);
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Order matters: stopplay ends the current prompt, cancel ends the outer loop, and join waits
	 * for the thread to exit. It must run before NaviAudio.freeReference, which nulls these
	 * fields; it does not release the AudioTracks.
	 */
	void destroyAudioTrackPlayer() {
		if (mMainAudioTrackPlayer != null && mMainAudioTrackPlayer.isAlive()) {
			mMainAudioTrackPlayer.stopplay();
			mMainAudioTrackPlayer.cancelAudioTrackThreadRun();
			try {
				mMainAudioTrackPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mSlaveAudioTrackPlayer != null && mSlaveAudioTrackPlayer.isAlive()) {
			mSlaveAudioTrackPlayer.stopplay();
			mSlaveAudioTrackPlayer.cancelAudioTrackThreadRun();
			try {
				mSlaveAudioTrackPlayer.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards MSG_ID_VOLUME_CHANGED only for a change on this class's stream whose value differs
	 * from the previous one; a missing extra reads as -1 and the broadcast is skipped.
	 */
	public class VolumeChangedReceiver extends BroadcastReceiver {
		public static final String EXTRA_PREV_VOLUME_STREAM_VALUE = "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";
		public static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
		public static final String EXTRA_VOLUME_STREAM_VALUE = "android.media.EXTRA_VOLUME_STREAM_VALUE";
		public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(VOLUME_CHANGED_ACTION)) {
				// Swallows the one broadcast expected from setVolume and re-arms.
				if (mNaviSetVolume) {
					mNaviSetVolume = false;
				} else {
					int stream_type = intent.getIntExtra(
							EXTRA_VOLUME_STREAM_TYPE, -1);
					int stream_value = intent.getIntExtra(
							EXTRA_VOLUME_STREAM_VALUE, -1);
					int prev_stream_value = intent.getIntExtra(
							EXTRA_PREV_VOLUME_STREAM_VALUE, -1);
					if (stream_type != -1 && stream_value != -1
							&& prev_stream_value != -1) {
						if (stream_type == mPlayStreamType
								&& stream_value != prev_stream_value) {
							mNaviMsgWrapper.packAndSendMessage(
									MainActivity.MSG_ID_VOLUME_CHANGED,
									mNaviMsgWrapper.getAppThreadId(),
									mNaviMsgWrapper.getMainThreadId(), null);
						}
					}
				}
			}
		}
	}

	/**
	 * Native selector whose result setVolume tests for 3 or 4.
	 */
	private native int GetVolumeType();

	/**
	 * Always 0.
	 */
	int getPlayerType() {
		return (0);
	}

	/**
	 * Releases both MediaPlayers and unregisters the receiver, but does not stop the PCM threads;
	 * after it, playFile and stopPlayFile return -1.
	 */
	void freeReference() {
		if (mMainMediaPlayer != null) {
			mMainMediaPlayer.release();
		}
		if (mSlaveMediaPlayer != null) {
			mSlaveMediaPlayer.release();
		}
		if (mVolumeChangedReceiver != null) {
			mContext.unregisterReceiver(mVolumeChangedReceiver);
			mVolumeChangedReceiver = null;
		}
		mAudioManager = null;
		mMainMediaPlayer = null;
		mSlaveMediaPlayer = null;
		mMainAudioTrackPlayer = null;
		mSlaveAudioTrackPlayer = null;
		mMainMaxVoiceBuf = null;
		mSlaveMaxVoiceBuf = null;
		mContext = null;
	}
	MediaPlayer.OnCompletionListener mCompleteListener = new MediaPlayer.OnCompletionListener() {

		public void onCompletion(MediaPlayer mp) {
			Intent i = new Intent("android.NaviOne.voiceprotocol");
			i.putExtra("VOICEPROTOCOL", "stop");
			mContext.sendBroadcast(i);
			// Null until the AudioFocusHelper service is created; playFile alone takes no focus.
			if (mAudioFocusHelper != null)
				mAudioFocusHelper.abandonFocus();
		}
	};

	MediaPlayer.OnPreparedListener mPrepareListener = new MediaPlayer.OnPreparedListener() {

		// Sends the "play" protocol broadcast for either MediaPlayer.
		public void onPrepared(MediaPlayer mp) {
			Intent i = new Intent("android.NaviOne.voiceprotocol");
			i.putExtra("VOICEPROTOCOL", "play");
			mContext.sendBroadcast(i);
		}
	};

}
