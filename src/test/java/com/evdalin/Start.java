package com.evdalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;

import com.evdalin.audiozesttrial.MediaMain;
import com.evdalin.media.MediaMgr;
import com.evdalin.host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/**
 * Starts the app under Robolectric, its host, doing the host's part: the media store (filled from
 * -Dmusic=folder), the service, the activity, and the speaker (the AudioTrack's data, kept as a WAV
 * file). Run: mvn -q test -Dtest=Start -Dmusic=folder -Dseconds=n
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static MediaStoreProvider registerMediaStore(File music) {
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		store.scan(music);
		return store;
	}

	/**
	 * Creates the service as Android would for startService, and hands its binder to bindService.
	 */
	public static ServiceController<MediaMgr> startService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<MediaMgr> service = Robolectric.buildService(MediaMgr.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaMgr.class),
				service.get().onBind(null));
		return service;
	}

	public static ActivityController<MediaMain> launch() {
		return Robolectric.buildActivity(MediaMain.class).setup();
	}

	/**
	 * Runs the main looper for the given time while the audio thread runs in real time.
	 */
	public static void run(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/**
	 * The speaker: keeps what the AudioTrack is given and takes it at the given multiple of real
	 * time, as a device's blocking write would.
	 */
	public static class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
		public volatile double speed;

		public Speaker(double speed) {
			this.speed = speed;
		}

		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] audio, AudioFormat format) {
			synchronized (data) {
				data.write(audio, 0, audio.length);
			}
			LockSupport.parkNanos((long) (audio.length * 1e9 / (44100 * 4) / speed));
		}
	}

	/**
	 * The activity leaves: it unbinds from the service, which the host tells, and ends.
	 */
	public static void close(ActivityController<MediaMain> main, ServiceController<MediaMgr> service) {
		main.pause();
		service.unbind();
		main.stop().destroy();
	}

	public static void shutdown(ServiceController<MediaMgr> service) {
		service.destroy();
	}

	@Test
	public void start() throws Exception {
		registerMediaStore(new File(System.getProperty("music", ".")));
		ServiceController<MediaMgr> service = startService();
		Speaker speaker = new Speaker(1);
		ShadowAudioTrack.addAudioDataListener(speaker);
		ActivityController<MediaMain> main = launch();
		run(1000L * Integer.getInteger("seconds", 10));

		File out = new File("target/start");
		out.mkdirs();
		View window = main.get().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File(out, "window.png");
		try (OutputStream o = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		close(main, service);
		shutdown(service);
		ShadowAudioTrack.removeAudioDataListener(speaker);
		File wav = new File(out, "speaker.wav");
		writeWav(wav, speaker.data.toByteArray());
		System.out.println("speaker: " + wav.getAbsolutePath());
		System.out.println("window: " + png.getAbsolutePath());
	}

	/**
	 * 44100 Hz, 16-bit stereo PCM.
	 */
	public static void writeWav(File file, byte[] pcm) throws Exception {
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
			o.writeBytes("RIFF");
			o.writeInt(Integer.reverseBytes(36 + pcm.length));
			o.writeBytes("WAVEfmt ");
			o.writeInt(Integer.reverseBytes(16));
			o.writeShort(Short.reverseBytes((short) 1));
			o.writeShort(Short.reverseBytes((short) 2));
			o.writeInt(Integer.reverseBytes(44100));
			o.writeInt(Integer.reverseBytes(44100 * 4));
			o.writeShort(Short.reverseBytes((short) 4));
			o.writeShort(Short.reverseBytes((short) 16));
			o.writeBytes("data");
			o.writeInt(Integer.reverseBytes(pcm.length));
			o.write(pcm);
		}
	}
}
