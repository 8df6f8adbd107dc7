/*
 * Plays queued tracks through the service and checks what reaches the speaker, driving it from the
 * activity's buttons, the ticker, the playback view and the queue strip. queue(n) copies the first
 * n rows of the songs group into a cursor and hands it to the activity, as the gallery menu does.
 * Progress is waited for with app.waitFor, and the speaker's speed is raised where a test must
 * hear whole tracks. Tests that leave a track playing click play/pause at the end to stop it.
 * Tones heard, the byte count and queue positions are the main evidence, together with focus and
 * call events sent through shadows.
 */
package com.evdalin.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdalin.App;
import com.evdalin.Start;
import com.evdalin.audiozesttrial.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Playback from the queue through MediaMgr, Audio, the decoder and the headphone engine to the
 * speaker, driven from MediaMain's buttons, ticker, playback view and queue strip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	@Rule
	public App app = new App();

	/**
	 * Queues the first n songs as the gallery menu's queue does.
	 */
	private void queue(int n) {
		// The cursor has the service's track columns: a long id in column 0 and four strings after
		// it.
		MatrixCursor songs = new MatrixCursor(Constants.track_proj);
		Cursor all = app.media().getGroupMembers(Constants.SONGS, 0);
		// Stops early if the songs group has fewer than n rows.
		for (int i = 0; i < n && all.moveToNext(); i++)
			songs.addRow(new Object[] { all.getLong(0), all.getString(1), all.getString(2), all.getString(3),
					all.getString(4) });
		all.close();
		app.act().queueGroupMembers(songs);
	}

	private void click(int id) {
		app.view(id).performClick();
		// 100 ms of main looper time lets the click's posted work run.
		app.idle(100);
	}

	private boolean playingAt(int position) {
		return app.media().getPlaybackStatus() && app.media().getQueuePosition() == position;
	}

	/**
	 * Waits out the blocks already on their way, then tells whether the speaker stays silent.
	 */
	private boolean silent() {
		// heard() counts bytes taken by the speaker; the first 300 ms drains blocks already on
		// their way.
		app.run(300);
		int heard = app.heard();
		app.run(300);
		return app.heard() == heard;
	}

	@Test
	public void queuedTracksPlayInTurnWithProgressAndStopAtTheEnd() throws Exception {
		// The speaker takes data at 4× real time, so the two queued tracks end sooner.
		app.speaker.speed = 4;
		queue(2);
		// a track shorter than a second, whose total time is 0
		File shortTrack = new File(app.music, "short.wav");
		Start.writeWav(shortTrack, App.tone(1000, 22050));
		// Added after the two queued tracks, so the expected order is 440, 550, then 1000.
		app.media().trackAction(new Track(0, "Short", "", "", shortTrack.getPath()), false, false);
		click(R.id.button_playpause);
		ProgressBar progress = app.view(R.id.progressBar_Ticker);
		assertTrue(app.waitFor(() -> progress.getProgress() > 0));
		assertTrue(app.waitFor(() -> !app.media().getPlaybackStatus()));
		assertEquals(Arrays.asList(440, 550, 1000), app.tones());
		// −1 once the queue has played out with repeat off.
		assertEquals(-1, app.media().getQueuePosition());
	}

	@Test
	public void transportBeforeTheServiceConnectsDoesNothing() {
		queue(2);
		// Queued before the restart, so the service has tracks but the activity is not yet bound.
		app.restartUnbound();
		for (int id : new int[] { R.id.button_playpause, R.id.button_next, R.id.button_previous, R.id.button_shuffle,
				R.id.button_repeat })
			click(id);
		app.idle(1000);
		assertFalse(app.media().getPlaybackStatus());
		assertFalse(app.media().getShuffleStatus());
		assertEquals(Constants.REPEAT_OFF, app.media().getRepeatStatus());
		app.connect();
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> playingAt(0)));
		// Pauses so the track does not play on into the next test.
		click(R.id.button_playpause);
	}

	@Test
	public void transportPlaysPausesSkipsAndSetsShuffleAndRepeat() {
		// With nothing queued, play/pause must leave the service stopped.
		click(R.id.button_playpause);
		assertFalse("an empty queue does not play", app.media().getPlaybackStatus());
		queue(4);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> playingAt(0)));
		click(R.id.button_next);
		assertTrue(app.waitFor(() -> playingAt(1)));
		click(R.id.button_previous);
		assertTrue(app.waitFor(() -> playingAt(0)));
		app.run(200);
		click(R.id.button_playpause);
		assertFalse(app.media().getPlaybackStatus());
		// After the pause the byte count must stop growing.
		assertTrue(silent());

		click(R.id.button_shuffle);
		assertTrue(app.media().getShuffleStatus());
		click(R.id.button_shuffle);
		assertFalse(app.media().getShuffleStatus());
		// Each repeat click moves OFF → ALL → ONE → OFF.
		for (int repeat : new int[] { Constants.REPEAT_ALL, Constants.REPEAT_ONE, Constants.REPEAT_OFF }) {
			click(R.id.button_repeat);
			assertEquals(repeat, app.media().getRepeatStatus());
		}
	}

	@Test
	public void playbackViewShowsTheTrackAndItsBarSeeks() {
		queue(1);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> playingAt(0)));
		app.nav(5);
		// Alpha One is the first song, by Ann on First Album, and its art's centre pixel is red.
		assertEquals("Alpha One", ((TextView) app.view(R.id.playback_title)).getText().toString());
		assertEquals("Ann", ((TextView) app.view(R.id.playback_artist)).getText().toString());
		assertEquals("First Album", ((TextView) app.view(R.id.playback_album)).getText().toString());
		Bitmap art = ((BitmapDrawable) ((ImageView) app.view(R.id.playback_album_image)).getDrawable()).getBitmap();
		assertEquals(Color.RED, art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
		TextView total = app.view(R.id.textView_Duration);
		// 352800 bytes at 176400 bytes per second is 2 s, shown as 0:02.
		assertTrue(app.waitFor(() -> "0:02".equals(total.getText().toString())));

		click(R.id.button_playpause);
		assertTrue(silent());
		int paused = app.heard();
		SeekBar bar = app.view(R.id.seekBar_Progress);
		// Progress 500 lands at the middle, as the byte count below bears out; the track plays
		// from there to its end.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> app.heard() > paused && !app.media().getPlaybackStatus()));
		// from the middle: half of the track's 352800 bytes, then one silent block
		assertEquals(176400 + 2048, app.heard() - paused, 8192);
	}

	@Test
	public void tickerShowsTheTrackAndProgressAndOpensThePlaybackView() {
		queue(1);
		click(R.id.button_playpause);
		TextView title = app.view(R.id.textView_TickerTitle);
		ProgressBar progress = app.view(R.id.progressBar_Ticker);
		// Waits until the ticker shows progress of 50 or more and its title is visible.
		assertTrue(app.waitFor(() -> progress.getProgress() >= 50 && title.isShown()));
		assertTrue(title.getText().toString().startsWith("Alpha One"));
		app.background();
		((View) title.getParent()).performClick();
		app.idle(1000);
		assertEquals(5, app.act().getSupportActionBar().getSelectedNavigationIndex());
		click(R.id.button_playpause);
	}

	@Test
	public void queueStripTilesPlayAndItsMenuPlaysRemovesOrEmpties() {
		queue(4);
		app.idle(1000);
		LinearLayout strip = app.view(R.id.queue_gallery);
		// Strip → child 0 → child 0 holds one tile per queued track; a tile's child 0 plays it and
		// child 2 opens its menu.
		ViewGroup tiles = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		assertEquals(4, tiles.getChildCount());
		((ViewGroup) tiles.getChildAt(2)).getChildAt(0).performClick();
		assertTrue(app.waitFor(() -> playingAt(2)));

		((ViewGroup) tiles.getChildAt(0)).getChildAt(2).performClick();
		// Removing the track at 0 while the track at 2 plays shifts the current one to position 1
		// but keeps it the same track.
		app.choose("Remove");
		assertEquals(Arrays.asList("Alpha Two", "Beta One", "Beta Two"), app.queue());
		// the track before the current one went: the current one stays
		assertEquals("Beta One", app.media().getCurrentTrack().getName());
		app.idle(1000);
		// The strip rebuilds its tiles, so they are looked up again after the removal.
		tiles = (ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0);
		assertEquals(3, tiles.getChildCount());
		((ViewGroup) tiles.getChildAt(0)).getChildAt(2).performClick();
		app.choose("Play");
		assertTrue(app.waitFor(() -> "Alpha Two".equals(app.media().getCurrentTrack().getName())));
		((ViewGroup) tiles.getChildAt(1)).getChildAt(2).performClick();
		app.choose("Empty queue");
		assertTrue(app.queue().isEmpty());
		// Emptying the queue also stops playback.
		assertTrue(app.waitFor(() -> !app.media().getPlaybackStatus()));
		// once the app has closed, the strip posts nothing more
		app.stop();
		app.idle(1000);
		// ZERO means no task remains scheduled on the main looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void focusLossAndCallsPauseAndResumeOnlyWhatTheyPaused() {
		queue(4);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> app.media().getPlaybackStatus()));
		AudioManager am = (AudioManager) app.act().getSystemService(Context.AUDIO_SERVICE);
		// The listener the service gave with its last focus request, called here as the system
		// would call it.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
		TelephonyManager phone = (TelephonyManager) app.act().getSystemService(Context.TELEPHONY_SERVICE);
		// Every kind of loss, ducking included, pauses, and the gain that follows resumes.
		for (int loss : new int[] { AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK }) {
			focus.onAudioFocusChange(loss);
			assertFalse(app.media().getPlaybackStatus());
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
			assertTrue(app.media().getPlaybackStatus());
		}
		// Ringing and an answered call each pause; going idle resumes.
		for (int call : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			shadowOf(phone).setCallState(call);
			assertFalse(app.media().getPlaybackStatus());
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
			assertTrue(app.media().getPlaybackStatus());
		}
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue("silent during a call", silent());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// Once the user has paused, neither a regained focus nor an ended call starts playback
		// again.
		click(R.id.button_playpause);
		assertFalse(app.media().getPlaybackStatus());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse("a pause by the user stays", app.media().getPlaybackStatus());
	}

	@Test
	public void theQueueSurvivesARestartOfTheService() {
		queue(3);
		app.stop();
		app.start();
		assertEquals(Arrays.asList("Alpha One", "Alpha Two", "Beta One"), app.queue());
		// The saved queue keeps each track's file path as well as its name.
		assertTrue(app.media().getQueue().getMembers().get(2).getPath().endsWith("second/2.wav"));

		// a saved track without a path is dropped when its turn comes
		app.stop();
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("queue", Context.MODE_PRIVATE);
		// Prepends an entry with id 9, name Gone and a null path: substring(1) drops the saved
		// list's opening bracket so the new entry and "[" go in front.
		saved.edit().putString("tracks", "[9,\"Gone\",\"\",\"\",null," + saved.getString("tracks", null).substring(1)).commit();
		app.start();
		assertEquals("Gone", app.queue().get(0));
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> playingAt(0)));
		// Playing drops Gone, so the first real track is at position 0 and three tracks remain.
		assertEquals(Arrays.asList("Alpha One", "Alpha Two", "Beta One"), app.queue());
		click(R.id.button_playpause);
	}

	@Test
	public void repeatAllStartsOverAndRepeatOneReplaysUntilNext() {
		// 8× real time so three whole tracks play quickly.
		app.speaker.speed = 8;
		queue(2);
		// One click sets REPEAT_ALL, so after 440 and 550 the queue starts again at 440.
		click(R.id.button_repeat);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> app.tones().size() >= 3));
		assertEquals(Arrays.asList(440, 550, 440), app.tones().subList(0, 3));
		// The second click sets REPEAT_ONE, so the next three tones are one track replayed.
		click(R.id.button_repeat);
		int played = app.tones().size();
		assertTrue(app.waitFor(() -> app.tones().size() >= played + 3));
		assertEquals(1, new HashSet<Integer>(app.tones().subList(played, played + 3)).size());
		int at = app.media().getQueuePosition();
		click(R.id.button_next);
		// With two tracks, next from position at goes to 1 − at, even under REPEAT_ONE.
		assertTrue(app.waitFor(() -> app.media().getQueuePosition() == 1 - at));
		click(R.id.button_playpause);
	}

	@Test
	public void previousAtTheStartReplaysTheFirstOrWithRepeatAllGoesToTheLast() {
		queue(3);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> playingAt(0)));
		// With repeat off, previous at position 0 replays 0; under REPEAT_ALL it wraps to the
		// last, 2.
		click(R.id.button_previous);
		assertTrue(app.waitFor(() -> playingAt(0)));
		click(R.id.button_repeat);
		click(R.id.button_previous);
		assertTrue(app.waitFor(() -> playingAt(2)));
		click(R.id.button_playpause);
	}

	@Test
	public void previousWithNoCurrentTrackPlaysTheFirst() {
		queue(3);
		app.stop();
		app.start();
		// After the restart no track is current, so previous starts the first.
		click(R.id.button_previous);
		assertTrue(app.waitFor(() -> playingAt(0)));
		click(R.id.button_playpause);
	}

	@Test
	public void emptyingTheQueueDropsATrackPickedWhilePaused() {
		queue(2);
		// No idle between these clicks, so the pick is made while nothing plays; emptying must
		// drop it, so play then starts the newly queued track at 0.
		app.view(R.id.button_previous).performClick();
		app.view(R.id.button_playpause).performClick();
		app.media().emptyQueue();
		queue(1);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> playingAt(0)));
		click(R.id.button_playpause);
	}

	@Test
	public void aTrackAtAnotherRateIsPassedOverAndTheQueuePlaysOn() throws Exception {
		app.speaker.speed = 4;
		File other = new File(app.music, "48k.wav");
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(app.music, "second/3.wav").toPath()));
		// Offsets 24 and 28 of the WAV header hold the sample rate and byte rate, set to 48000 and
		// 48000 × 4.
		wav.order(ByteOrder.LITTLE_ENDIAN).putInt(24, 48000).putInt(28, 48000 * 4);
		Files.write(other.toPath(), wav.array());
		for (File f : new File[] { new File(app.music, "first/0.wav"), other, new File(app.music, "first/1.wav") })
			app.media().trackAction(new Track(0, f.getName(), "", "", f.getPath()), false, false);
		app.playToEnd();
		// first/0.wav gives 440 and first/1.wav 550; the 48 kHz copy is passed over without a
		// tone.
		assertEquals(Arrays.asList(440, 550), app.tones());
		assertEquals(-1, app.media().getQueuePosition());
	}

	@Test
	public void shufflePlaysEveryTrackOncePerPassInANewOrder() {
		// 16× real time so eight tracks play quickly; shuffle on and REPEAT_ALL give two whole
		// passes.
		app.speaker.speed = 16;
		queue(4);
		click(R.id.button_shuffle);
		click(R.id.button_repeat);
		click(R.id.button_playpause);
		assertTrue(app.waitFor(() -> app.tones().size() >= 8));
		click(R.id.button_playpause);
		List<Integer> tones = app.tones();
		List<Integer> inOrder = new ArrayList<Integer>();
		for (int t : App.TONES)
			inOrder.add(t);
		// Each pass of four holds every queued tone exactly once.
		assertEquals(new HashSet<Integer>(inOrder), new HashSet<Integer>(tones.subList(0, 4)));
		assertEquals(new HashSet<Integer>(inOrder), new HashSet<Integer>(tones.subList(4, 8)));
		// both passes in queue order would be one chance in 576
		assertNotEquals(inOrder.toString() + inOrder, tones.subList(0, 4).toString() + tones.subList(4, 8));
	}
}
