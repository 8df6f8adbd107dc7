/*
 * Drives the equalizer screen (6) and the 3D screen (7) and checks both the values stored in the
 * service and what the speaker plays. The EQ tests play a 1000 Hz tone on repeat and compare RMS
 * levels as presets change and a touch on the panel sets one band. The 3D test moves the seek
 * bars, reads back the service's coordinates and the left speaker image's margin, and hears the
 * left and right test tones through the channel RMS values. Settings are checked again after a
 * stop and start of the activity.
 */
package com.evdalin.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.evdalin.App;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Constants;
import com.evdalin.media.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The equalizer and 3D screens, heard through the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public App app = new App();

	/**
	 * Calls the bar's listener directly with fromUser true, as a drag would, then idles 200 ms so
	 * posted work reaches the service.
	 */
	private void slide(int bar, int progress) {
		SeekBar seekBar = app.view(bar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
		app.idle(200);
	}

	/**
	 * The EQ screen's panel, its surface sized as the window system would.
	 */
	private Panel sizedPanel() {
		// Without the surfaceChanged call the panel is never told its size, and the touch position
		// at the grid below relies on getWidth and getHeight.
		Panel panel = (Panel) ((FrameLayout) app.view(R.id.EQ_Canvas)).getChildAt(0);
		for (SurfaceHolder.Callback c : shadowOf(panel).getFakeSurfaceHolder().getCallbacks())
			c.surfaceChanged(panel.getHolder(), PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
		return panel;
	}

	private int leftSpeakerX() {
		// The left speaker image is placed by its left margin, so that margin stands for its
		// on-screen x.
		return ((RelativeLayout.LayoutParams) app.view(R.id.image_SpkrLeft).getLayoutParams()).leftMargin;
	}

	@Test
	public void eqPresetsAndTouchedUserBandsReachTheEngineAndAreKept() {
		// the 1000 Hz tone, over and over
		app.media().trackAction(new Track(4, App.TITLES[3], "", "", (String) null), false, true);
		// REPEAT_ONE keeps the tone playing through every listen in this test.
		app.media().setRepeat(Constants.REPEAT_ONE);
		app.view(R.id.button_playpause).performClick();
		app.nav(6);
		Spinner presets = app.view(R.id.Spinner_EQS);
		// 21 presets; position 6 is selected at start, and position 20 is the user preset the
		// touch below switches to.
		assertEquals(21, presets.getCount());
		assertEquals(6, presets.getSelectedItemPosition());
		double flat = app.listen()[0];
		presets.setSelection(1);
		app.idle(1000);
		assertEquals(1, app.media().getEqSelection());
		// preset 2 cuts 20 dB at 880 and 1200 Hz
		double cut = app.listen()[0];
		// A 20 dB cut is a factor of 10 in amplitude; asking only for a fifth allows for the cut
		// bands not sitting exactly on 1000 Hz.
		assertTrue(cut < flat / 5);

		Panel panel = sizedPanel();
		// The panel grid is 18 band columns over width − 5 and 22 dB rows over height − 5; x = 9.5
		// bands hits the middle of band 9 and y = 6.2 rows ends as −6 dB.
		float band = (panel.getWidth() - 5) / 18f, dB = (panel.getHeight() - 5) / 22f;
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9.5f * band, 6.2f * dB, 0));
		app.idle(500);
		// A touch switches to the user preset (20), copying preset 1's bands and changing only the
		// touched one, so the band array is preset 1 with index 9 at −6.
		assertEquals(20, app.media().getEqSelection());
		byte[] user = EqConstants.presets_array[1].clone();
		user[9] = -6;
		assertArrayEquals(user, app.media().getEqBands());
		assertTrue(app.listen()[0] > 1.5 * cut);

		// Pausing before the restart, then checking the service and the spinner, shows the user
		// bands and selection are stored and shown again.
		app.view(R.id.button_playpause).performClick();
		app.stop();
		app.start();
		assertEquals(20, app.media().getEqSelection());
		assertArrayEquals(user, app.media().getEqBands());
		app.nav(6);
		assertEquals(20, ((Spinner) app.view(R.id.Spinner_EQS)).getSelectedItemPosition());
	}

	@Test
	public void theUserEqChosenBeforeTheServiceConnectsTakesATouch() {
		app.nav(6);
		app.restartUnbound();
		Spinner presets = app.view(R.id.Spinner_EQS);
		presets.setSelection(20);
		app.idle(200);
		Panel panel = sizedPanel();
		panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.getWidth() / 2f, panel.getHeight() / 4f, 0));
		app.idle(1000);
		// Nothing connected the service, so its selection stays at 6, the spinner's starting
		// position; the test passes as long as the touch on the unbound user EQ throws nothing.
		assertEquals(6, app.media().getEqSelection());
	}

	@Test
	public void barsMoveTheSoundAndSpeakersAndTestTonesPlayOnTheirSideUntilTheScreenCloses() {
		app.nav(7);
		// the screen's first draw comes after its loader thread, which runs in real time
		assertTrue(app.waitFor(() -> leftSpeakerX() > 0));
		int x = leftSpeakerX();
		// Progress values 150, 135 and 60 read back as coordinates 60, 90 and 60, so the azimuth
		// and elevation bars are offset from the values they set while separation is taken as it
		// is.
		slide(R.id.seekBar_Azimuth, 150);
		slide(R.id.seekBar_Elevation, 135);
		slide(R.id.seekBar_Separation, 60);
		assertArrayEquals(new float[] { 60, 90, 60 }, app.media().getTrackCoords(), 0);
		assertNotEquals(x, leftSpeakerX());
		app.act().findViewById(R.id.button_defaults).performClick();
		app.idle(1000);
		assertArrayEquals(new float[] { 0, 0, 30 }, app.media().getTrackCoords(), 0);
		assertEquals(x, leftSpeakerX());

		// Each tone button toggles its side's test tone: left on, left off, right on, left on
		// again gives both, with channel RMS ratio near 1.
		app.act().findViewById(R.id.button_left).performClick();
		double[] left = app.listen();
		assertTrue(left[0] > 1.2 * left[1]);
		app.act().findViewById(R.id.button_left).performClick();
		app.act().findViewById(R.id.button_right).performClick();
		double[] right = app.listen();
		assertTrue(right[1] > 1.2 * right[0]);
		app.act().findViewById(R.id.button_left).performClick();
		double[] both = app.listen();
		assertEquals(1, both[0] / both[1], 0.3);
		// Azimuth progress 180 is coordinate 90 by the same offset, which moves the sound toward
		// the right channel.
		slide(R.id.seekBar_Azimuth, 180);
		double[] moved = app.listen();
		assertTrue(moved[1] > 1.2 * moved[0]);

		// After Back, 300 ms lets blocks already written reach the speaker; after that the byte
		// count must not grow.
		app.act().onBackPressed();
		app.idle(1000);
		app.run(300);
		int heard = app.heard();
		app.run(300);
		assertEquals("the tone ends with the screen", heard, app.heard());
	}
}
