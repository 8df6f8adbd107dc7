package com.evdalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evdalin.audiozesttrial.MediaMain;
import com.evdalin.audiozesttrial.R;
import com.evdalin.host.MediaStoreProvider;
import com.evdalin.media.MediaMgr;
import com.evdalin.media.Track;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app started as Start starts it, on a made folder of two albums (a cover for the first, a
 * playlist of one track of each), with the speaker that Start uses.
 */
public class App extends ExternalResource {
	public static final String[] TITLES = { "Alpha One", "Alpha Two", "Beta One", "Beta Two" };
	public static final int[] TONES = { 440, 550, 660, 1000 };
	public File music;
	public MediaStoreProvider store;
	public ServiceController<MediaMgr> service;
	public ActivityController<MediaMain> main;
	public final Start.Speaker speaker = new Start.Speaker(1);
	private static final Logger TAGS = Logger.getLogger("org.jaudiotagger");

	@Override
	protected void before() throws Exception {
		TAGS.setLevel(Level.OFF);
		music = Files.createTempDirectory("music").toFile();
		for (int i = 0; i < 4; i++) {
			boolean first = i < 2;
			track(new File(music, (first ? "first/" : "second/") + i + ".wav"), TITLES[i], first ? "Ann" : "Bob",
					first ? "First Album" : "Second Album", first ? "Rock" : "Jazz", TONES[i]);
		}
		Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		cover.eraseColor(Color.RED);
		try (OutputStream o = new FileOutputStream(new File(music, "first/cover.png"))) {
			cover.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		Files.write(new File(music, "mix.m3u").toPath(), "first/1.wav\nsecond/2.wav\n".getBytes());
		store = Start.registerMediaStore(music);
		ShadowAudioTrack.addAudioDataListener(speaker);
		start();
	}

	@Override
	protected void after() {
		stop();
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	/**
	 * A 2 s 44.1 kHz stereo tone, tagged.
	 */
	public static void track(File f, String title, String artist, String album, String genre, int hz) throws Exception {
		f.getParentFile().mkdirs();
		Start.writeWav(f, tone(hz, 88200));
		AudioFile af = AudioFileIO.read(f);
		Tag tag = af.getTagOrCreateAndSetDefault();
		tag.setField(FieldKey.TITLE, title);
		tag.setField(FieldKey.ARTIST, artist);
		tag.setField(FieldKey.ALBUM, album);
		tag.setField(FieldKey.GENRE, genre);
		af.commit();
	}

	/**
	 * The given number of 44.1 kHz stereo frames of a tone, as 16-bit PCM.
	 */
	public static byte[] tone(int hz, int frames) {
		ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100));
			pcm.putShort(s).putShort(s);
		}
		return pcm.array();
	}

	public void start() {
		service = Start.startService();
		main = Start.launch();
		idle(1500);
	}

	public void stop() {
		// what the audio thread posted last runs while the activity is still bound
		idle(500);
		if (main != null)
			Start.close(main, service);
		if (service != null)
			Start.shutdown(service);
		main = null;
		service = null;
	}

	/**
	 * The app goes to the background and comes back: MediaMain stops, unbinding from the service,
	 * and starts again.
	 */
	public void background() {
		main.pause();
		service.unbind();
		main.stop();
		idle(100);
		main.restart().resume();
		idle(1500);
	}

	/**
	 * MediaMain starts anew while its service, still running, has not connected yet.
	 */
	public void restartUnbound() {
		Start.close(main, service);
		Application a = RuntimeEnvironment.getApplication();
		shadowOf(a).declareComponentUnbindable(new ComponentName(a, MediaMgr.class));
		main = Start.launch();
		idle(1500);
	}

	/**
	 * The connection that restartUnbound held back arrives.
	 */
	public void connect() {
		Application a = RuntimeEnvironment.getApplication();
		List<ServiceConnection> bound = shadowOf(a).getBoundServiceConnections();
		bound.get(bound.size() - 1).onServiceConnected(new ComponentName(a, MediaMgr.class), media().onBind(null));
		idle(1500);
	}

	public MediaMain act() {
		return main.get();
	}

	public MediaMgr media() {
		return service.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		return (T) act().findViewById(id);
	}

	/**
	 * Runs the main looper's next given milliseconds at once.
	 */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper in real time, beside the audio thread, until the condition holds (10 s
	 * at most).
	 */
	public boolean waitFor(BooleanSupplier condition) {
		for (int t = 0; t < 10000 && !condition.getAsBoolean(); t += 50)
			run(50);
		return condition.getAsBoolean();
	}

	/**
	 * Runs the main looper in real time, beside the audio thread.
	 */
	public void run(long millis) {
		try {
			Start.run(millis);
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses play and waits until the queue has played out.
	 */
	public void playToEnd() {
		view(R.id.button_playpause).performClick();
		waitFor(() -> media().getPlaybackStatus());
		waitFor(() -> !media().getPlaybackStatus());
		idle(100);
	}

	public void nav(int position) {
		act().getSupportActionBar().setSelectedNavigationItem(position);
		idle(2000);
	}

	/**
	 * Taps a list row; at the right edge, that opens the row's menu.
	 */
	public void tapRow(ListView list, int row, boolean rightEdge) {
		float x = rightEdge ? list.getWidth() - 10 : 10;
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, v.getTop() + 5, 0));
		list.performItemClick(v, row, list.getItemIdAtPosition(row));
		idle(500);
	}

	/**
	 * Chooses the item with the given title in the context menu that is showing.
	 */
	public void choose(String title) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				idle(500);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * Left and right RMS of what the speaker got from the given byte on.
	 */
	public double[] rms(int from) {
		byte[] d;
		synchronized (speaker.data) {
			d = speaker.data.toByteArray();
		}
		ByteBuffer b = ByteBuffer.wrap(d, from, d.length - from).order(ByteOrder.nativeOrder());
		double l = 0, r = 0;
		int n = 0;
		for (; b.remaining() >= 4; n++) {
			double s = b.getShort();
			l += s * s;
			s = b.getShort();
			r += s * s;
		}
		return new double[] { Math.sqrt(l / Math.max(n, 1)), Math.sqrt(r / Math.max(n, 1)) };
	}

	/**
	 * Left and right RMS of the next 0.3 s the speaker plays, after a few blocks to settle.
	 */
	public double[] listen() {
		int from = heard() + 8192;
		waitFor(() -> heard() >= from + 52920);
		return rms(from);
	}

	/**
	 * The tones of the tracks the speaker played through, in order: each stretch between silent
	 * gaps, by its zero crossings.
	 */
	public List<Integer> tones() {
		byte[] d;
		synchronized (speaker.data) {
			d = speaker.data.toByteArray();
		}
		ShortBuffer b = ByteBuffer.wrap(d).order(ByteOrder.nativeOrder()).asShortBuffer();
		List<Integer> tones = new ArrayList<Integer>();
		int quiet = 0, len = 0, crossings = 0, prev = 0;
		for (int i = 0; i + 1 < b.limit(); i += 2) {
			int v = b.get(i);
			quiet = (Math.abs(v) < 50) ? quiet + 1 : 0;
			if (quiet < 256) {
				len++;
				if ((v >= 0) != (prev >= 0))
					crossings++;
			}
			if ((quiet >= 256 || i + 3 >= b.limit()) && len > 4410) {
				int hz = crossings * 22050 / len, best = TONES[0];
				for (int t : TONES)
					best = (Math.abs(t - hz) < Math.abs(best - hz)) ? t : best;
				tones.add(best);
			}
			if (quiet >= 256)
				len = crossings = 0;
			prev = v;
		}
		return tones;
	}

	public List<String> queue() {
		List<String> titles = new ArrayList<String>();
		for (Track t : media().getQueue().getMembers())
			titles.add(t.getName());
		return titles;
	}

	public int heard() {
		synchronized (speaker.data) {
			return speaker.data.size();
		}
	}

	public static String title(AdapterView<?> list, int row) {
		Cursor c = (Cursor) list.getItemAtPosition(row);
		return c.getString(c.getColumnIndexOrThrow("title"));
	}
}
