/*
 * Robolectric tests of NaviAudio playback, the AudioFocusHelper service and the binder to the
 * important-TTS service. Each test starts MainActivity through NaviHost with a 1000 ms clip
 * registered with ShadowMediaPlayer. Playback is observed through isMediaPlaying, the
 * voiceprotocol broadcasts the shadow application records, and the focus requests
 * ShadowAudioManager keeps. focusService plugs a stub into bindService, has playFileEx start the
 * focus service and builds that service from the started intent. The shared fields important and
 * ttsCalls let a test switch the stub's answer and read back its calls.
 */
package cld.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Prompt audio, the audio focus service and the important-TTS binder. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file need not exist: start registers media info for this path, so the shadow player
	 * accepts it.
	 */
	private final String clip = new File(Environment.getExternalStorageDirectory(), "p.wav").getPath();
	/**
	 * This is a one-element array so the anonymous stub can read a value the test changes later.
	 */
	private final boolean[] important = {false};
	private final List<String> ttsCalls = new ArrayList<String>();

	private MainActivity start() {
		// The clip lasts 1000 ms with no preparation delay, so it completes after one second of
		// looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return NaviHost.startMain();
	}

	private ShadowAudioManager audioManager() {
		return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
	}

	private List<Intent> sent(String action) {
		List<Intent> sent = new ArrayList<Intent>();
		// The list is copied before the loop, so a broadcast recorded meanwhile does not disturb
		// iteration.
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(i.getAction()))
				sent.add(i);
		return sent;
	}

	private List<String> voiceProtocol() {
		List<String> said = new ArrayList<String>();
		for (Intent i : sent("android.NaviOne.voiceprotocol"))
			said.add(i.getStringExtra("VOICEPROTOCOL"));
		return said;
	}

	/** playFileEx's service, bound to an important-TTS service of another process (a plain Binder). */
	private ServiceController<AudioFocusHelper> focusService() {
		final IProcessImportantTts.Stub tts = new IProcessImportantTts.Stub() {
			public void onBeginImportantTts() { ttsCalls.add("begin"); }
			public void onEndImportantTts() { ttsCalls.add("end"); }
			public boolean IsImportantTtsPlaying() { return important[0]; }
		};
		// The Binder forwards every transaction to the stub. The service therefore reaches it
		// through Parcel marshalling, as it would a service in another process.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("cld.navi.IProcessImportantTts"),
				new ComponentName("tts.app", "tts.app.TtsService"), new Binder() {
					@Override
					protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
						return tts.transact(code, data, reply, flags);
					}
				});
		// Earlier starts are cleared so getNextStartedService returns the one playFileEx starts.
		shadowOf(app).clearStartedServices();
		NaviAudio.getAudioInstance().playFileEx(clip, 0);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("cld.navi.Service.AudioFocusHelper", started.getAction());
		ServiceController<AudioFocusHelper> service = Robolectric.buildService(AudioFocusHelper.class, started).create();
		// Idling the main looper lets the bind connection be delivered before the test uses the
		// service.
		ShadowLooper.idleMainLooper();
		return service;
	}

	@Test
	public void playFileStopAndCompletionWithoutFocusService() {
		MainActivity main = start();
		NaviAudio.setAudioFocusHelper(null);
		NaviAudio audio = NaviAudio.getAudioInstance();
		assertEquals(0, audio.playFile(clip, 0));
		assertEquals(0, audio.playFile(clip, 1));
		// Channels 0 and 1 are accepted, while channel 2 returns -1 and plays nothing.
		assertEquals(-1, audio.playFile(clip, 2));
		ShadowLooper.idleMainLooper();
		assertTrue(audio.isMediaPlaying(0) && audio.isMediaPlaying(1));
		assertFalse(audio.isMediaPlaying(2));
		assertEquals(0, audio.stopPlayFile(1));
		assertEquals(-1, audio.stopPlayFile(2));
		assertFalse(audio.isMediaPlaying(1));
		// One second of looper time reaches the clip's 1000 ms duration, so channel 0 completes.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(audio.isMediaPlaying(0));
		// There are two plays and two stops: channel 1 stops through stopPlayFile and channel 0 by
		// completion. The rejected channel 2 broadcasts nothing.
		assertEquals(List.of("play", "play", "stop", "stop"), voiceProtocol());
		main.finish();
	}

	@Test
	public void playFileExTakesFocusAndPlaysUntilFocusLossAndStopSelf() {
		MainActivity main = start();
		ServiceController<AudioFocusHelper> service = focusService().startCommand(0, 1);
		ShadowAudioManager.AudioFocusRequest focus = audioManager().getLastAudioFocusRequest();
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);
		assertTrue(NaviAudio.getAudioInstance().isMediaPlaying(0));
		// This simulates focus loss through the listener the shadow captured. Playback stops, and
		// that same listener is the one abandoned.
		focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(NaviAudio.getAudioInstance().isMediaPlaying(0));
		assertSame(focus.listener, audioManager().getLastAbandonedAudioFocusListener());
		app.sendBroadcast(new Intent("CLD.NAVI.ACTION_STOPSELF"));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		main.finish();
	}

	@Test
	public void focusServiceDropsRequestWhileImportantTtsPlaysOrFocusIsRefused() {
		MainActivity main = start();
		important[0] = true;
		ServiceController<AudioFocusHelper> service = focusService().startCommand(0, 1);
		// While important TTS plays, no focus request is made at all.
		assertNull(audioManager().getLastAudioFocusRequest());
		important[0] = false;
		// The next request is refused: it is still recorded, but the clip does not play.
		audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		service.startCommand(0, 2);
		assertNotNull(audioManager().getLastAudioFocusRequest());
		assertFalse(NaviAudio.getAudioInstance().isMediaPlaying(0));
		main.finish();
	}

	@Test
	public void importantTtsCallsCrossABinder() {
		MainActivity main = start();
		AudioFocusHelper service = focusService().get();
		service.OnBeginImportantTts();
		important[0] = true;
		// This answer crosses the binder and reads important[0] as just set.
		assertTrue(service.getIsImportantTtsPlaying());
		service.OnEndImportantTts();
		assertEquals(List.of("begin", "end"), ttsCalls);
		main.finish();
	}

	@Test
	public void setVolumeRoundsToStreamStepsAndVolumeChangeSendsMessage25() {
		MainActivity main = start();
		assertNotNull(NaviHost.awaitEngine("engine: message 1,"));
		NaviHost.engineLines.clear();
		NaviAudio audio = NaviAudio.getAudioInstance();
		audio.setVolume(0.5f);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// With the music stream at 15 steps, 0.5 × 15 = 7.5 lands on step 8, and getVolume reports
		// 8/15.
		assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		Intent sent = sent("android.NaviOne.SetSystemVolume").get(0);
		assertEquals(0, sent.getIntExtra("Stream", -1));
		assertEquals(8, sent.getIntExtra("Volume", -1));
		assertEquals(8 / 15f, audio.getVolume(), 1e-6);
		// Three broadcasts (music, ring, music) each move from 8 to 9. Exactly one message 25 must
		// result from them.
		for (int stream : new int[] {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC})
			app.sendBroadcast(new Intent(NaviAudio.VolumeChangedReceiver.VOLUME_CHANGED_ACTION)
					.putExtra(NaviAudio.VolumeChangedReceiver.EXTRA_VOLUME_STREAM_TYPE, stream)
					.putExtra(NaviAudio.VolumeChangedReceiver.EXTRA_VOLUME_STREAM_VALUE, 9)
					.putExtra(NaviAudio.VolumeChangedReceiver.EXTRA_PREV_VOLUME_STREAM_VALUE, 8));
		assertNotNull(NaviHost.awaitEngine("engine: message 25,"));
		assertEquals(1, NaviHost.engineLines.stream().filter(l -> l.startsWith("engine: message 25,")).count());
		// The stream type is set only around init, then restored to 0 for the next setVolume.
		NaviAudio.mUsePlayStreamType = 7; // the default stream
		audio.init(app, main.mNaviMsgWrapper);
		NaviAudio.mUsePlayStreamType = 0;
		audio.setVolume(0.2f);
		// 0.2 × 15 = 3 steps, reported back as 3/15.
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(3 / 15f, audio.getVolume(), 1e-6);
		main.finish();
	}

	@Test
	public void playBufPlaysPcmClipThroughAudioTrack() {
		MainActivity main = start();
		AtomicInteger written = new AtomicInteger();
		// Counts every PCM byte written to any AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		// A 44-byte WAV header plus 10000 bytes of samples, so at least 10000 bytes must reach the
		// track.
		NaviAudio.getAudioInstance().playBuf(44 + 10000, 0);
		// Waits at most 500 × 10 ms = 5 s for the play and stop broadcasts, which arrive from
		// another thread.
		for (int i = 0; i < 500 && voiceProtocol().size() < 2; i++)
			NaviUtils.sleepThread(10);
		assertEquals(List.of("play", "stop"), voiceProtocol());
		assertTrue(written.get() >= 10000);
		NaviAudio.getAudioInstance().playBuf(512 * 1024, 0); // a clip that fills the whole buffer
		for (int i = 0; i < 500 && voiceProtocol().size() < 4; i++)
			NaviUtils.sleepThread(10);
		ShadowAudioTrack.removeAudioDataListener(listener);
		assertEquals(List.of("play", "stop", "play", "stop"), voiceProtocol());
		assertTrue(written.get() >= 512 * 1024);
		main.finish();
	}
}
