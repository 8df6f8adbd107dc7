/*
 * Tests the native engine with one instance created with 18 zero EQ bands. Each test sets a track
 * layout with newHPTrack, runs 8 blocks of interleaved 16-bit source frames through processHP, and
 * checks the stereo output. The checks cover inter-ear level and delay for a panned mono source,
 * bit-exact bypass with 3D off, the gain of one EQ band, and output from each of six channels.
 * tearDown destroys the engine after every test.
 */
package com.evdalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the native headphone engine the way Audio does: 512-frame direct buffers in native order. */
@RunWith(RobolectricTestRunner.class)
public class HeadphoneEngineTest {
	/**
	 * 8 blocks of 512 frames give 4096 frames per run.
	 */
	private static final int N = 512, BLOCKS = 8, LEN = N * BLOCKS;
	/**
	 * Room for 512 frames of up to six 16-bit channels (6144 bytes); out holds 512 stereo frames
	 * (2048 bytes).
	 */
	private final ByteBuffer in = ByteBuffer.allocateDirect(N * 2 * 6).order(ByteOrder.nativeOrder());
	private final ByteBuffer out = ByteBuffer.allocateDirect(N * 2 * 2).order(ByteOrder.nativeOrder());
	private final HeadphoneEngine hp = HeadphoneEngine.getInstance(true, new byte[18]);
	/**
	 * Gaussian noise with standard deviation 5000 and a fixed seed, so every run sees the same
	 * input.
	 */
	private final short[] noise = new short[LEN];

	private interface Source { double at(int frame, int channel); }

	public HeadphoneEngineTest() {
		Random r = new Random(1);
		for (int i = 0; i < LEN; i++) noise[i] = (short) Math.round(r.nextGaussian() * 5000);
	}

	@After
	public void tearDown() {
		hp.destroyHPEngine();
	}

	/** Processes BLOCKS blocks of an n-channel source and returns the {left, right} output. */
	private double[][] run(int n, Source src) {
		double[][] o = new double[2][LEN];
		for (int b = 0; b < BLOCKS; b++) {
			ShortBuffer s = in.asShortBuffer();
			// asShortBuffer starts a fresh view at offset 0 for each block, so each block
			// overwrites the first n × 512 shorts.
			for (int i = 0; i < N; i++) for (int c = 0; c < n; c++) s.put((short) Math.round(src.at(b * N + i, c)));
			assertTrue(hp.processHP(in, out));
			ShortBuffer d = out.asShortBuffer();
			for (int i = 0; i < N; i++) {
				o[0][b * N + i] = d.get(2 * i);
				o[1][b * N + i] = d.get(2 * i + 1);
			}
		}
		return o;
	}

	/** RMS of the second half, after the filters have settled. */
	private static double rms(double[] x) {
		double s = 0;
		// Uses frames 2048 to 4095.
		for (int i = LEN / 2; i < LEN; i++) s += x[i] * x[i];
		return Math.sqrt(s / (LEN / 2));
	}

	/** The shift k that best matches b[i + k] to a[i]: positive when b is later. */
	private static int lag(double[] a, double[] b) {
		int best = 0;
		double max = Double.NEGATIVE_INFINITY;
		// Searches ±40 samples. The 64-frame margins keep b[i + k] inside the array.
		for (int k = -40; k <= 40; k++) {
			double s = 0;
			for (int i = 64; i < LEN - 64; i++) s += a[i] * b[i + k];
			if (s > max) { max = s; best = k; }
		}
		return best;
	}

	private double[][] mono(int azimuth) {
		hp.newHPTrack(1, azimuth, 0, 30);
		return run(1, (f, c) -> noise[f]);
	}

	@Test
	public void monoSourceIsLouderAndEarlierInTheNearEar() {
		// At 90 degrees the right ear, channel 1, must be more than twice as loud (about 6 dB) and
		// lead by over 20 samples; -90 mirrors this. At 0 degrees the two ears must match.
		double[][] right = mono(90), left = mono(-90), ahead = mono(0);
		assertTrue(rms(right[1]) > 2 * rms(right[0]));
		assertTrue(lag(right[1], right[0]) > 20);	// Woodworth ITD at 90 degrees is about 29 samples
		assertTrue(rms(left[0]) > 2 * rms(left[1]));
		assertTrue(lag(left[0], left[1]) > 20);
		assertEquals(rms(ahead[0]), rms(ahead[1]), 1e-9);
		assertEquals(0, lag(ahead[0], ahead[1]));
	}

	@Test
	public void stereoPassesThroughWith3DOff() {
		hp.enableHP(false);
		hp.newHPTrack(2, 40, 90, 30);
		// The right channel is the noise reversed and negated, so a channel swap or mix would
		// fail. The tolerance of 0 demands exact bypass even at azimuth 40 and elevation 90.
		double[][] o = run(2, (f, c) -> c == 0 ? noise[f] : -noise[LEN - 1 - f]);
		double[] l = new double[LEN], r = new double[LEN];
		for (int i = 0; i < LEN; i++) {
			l[i] = noise[i];
			r[i] = -noise[LEN - 1 - i];
		}
		assertArrayEquals(l, o[0], 0);
		assertArrayEquals(r, o[1], 0);
	}

	@Test
	public void eqBandCutLowersItsToneByItsGain() {
		hp.enableHP(false);
		hp.newHPTrack(2, 0, 0, 30);
		double[] tone = new double[LEN];
		for (int i = 0; i < LEN; i++) tone[i] = Math.round(8000 * Math.sin(2 * Math.PI * 1200 * i / 44100.0));
		double ref = rms(tone);
		// The 1200 Hz tone must pass unchanged through the flat bands given at construction.
		assertEquals(ref, rms(run(2, (f, c) -> tone[f])[0]), 1e-9);	// flat EQ leaves it
		byte[] eq = new byte[18];
		eq[9] = -12;	// 1200 Hz
		hp.setEq(eq);
		double[][] o = run(2, (f, c) -> tone[f]);
		// A -12 band gain must lower the tone by 12 dB, within 1.5 dB, on both channels.
		assertEquals(-12, 20 * Math.log10(rms(o[0]) / ref), 1.5);
		assertEquals(-12, 20 * Math.log10(rms(o[1]) / ref), 1.5);
	}

	@Test
	public void allSixChannelsAreHeard() {
		for (boolean threeD : new boolean[] { true, false }) {
			hp.enableHP(threeD);
			for (int ch = 0; ch < 6; ch++) {
				final int only = ch;
				hp.newHPTrack(6, 0, 0, 30);
				double[][] o = run(6, (f, c) -> c == only ? noise[f] : 0);
				// Each of the six channels, driven alone, must give a combined left and right RMS
				// above 1000, with 3D both on and off.
				assertTrue("3D " + threeD + ", channel " + ch, rms(o[0]) + rms(o[1]) > 1000);
			}
		}
	}
}
