/*
 * Runs the native decoder against a WAV written by Start.writeWav, holding the exact PCM it
 * contains for comparison. Each test opens the file, reads 512-frame blocks into one direct buffer
 * and checks the attributes, every sample, the percent and elapsed seconds, seeking, and failure
 * on files that are missing or not audio. tearDown closes any open file and then destroys the
 * decoder, in that order.
 */
package com.evdalin.ffmpegaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import com.evdalin.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Drives the native decoder as Audio does, on a 4 s 44.1 kHz stereo 16-bit WAV of a 440 Hz tone. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
	/**
	 * 44100 × 4 = 176400 frames per channel; each getAudioData call asks for 512 frames.
	 */
	private static final int RATE = 44100, SECONDS = 4, FRAMES = RATE * SECONDS, NUM_SAMPLES = 512;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Room for 512 × 2 × 6 = 6144 bytes, more than the 2048 a full stereo 16-bit block fills;
	 * native order matches how the shorts are read back.
	 */
	private final ByteBuffer buf = ByteBuffer.allocateDirect(NUM_SAMPLES * 2 * 6).order(ByteOrder.nativeOrder());
	/**
	 * Interleaved left and right samples, 352800 shorts in all.
	 */
	private final short[] pcm = new short[FRAMES * 2];
	private Decoder decoder;
	private String path;

	@Before
	public void setUp() throws Exception {
		ByteBuffer wav = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < FRAMES; i++) {
			// A 440 Hz sine of peak 12000, kept well inside the 16-bit range.
			pcm[2 * i] = (short) Math.round(12000 * Math.sin(2 * Math.PI * 440 * i / RATE));
			pcm[2 * i + 1] = (short) (-pcm[2 * i] / 2); // right differs from left, so order shows
			wav.putShort(pcm[2 * i]).putShort(pcm[2 * i + 1]);
		}
		File f = tmp.newFile("tone.wav");
		Start.writeWav(f, wav.array());
		path = f.getPath();
		decoder = new Decoder();
	}

	@After
	public void tearDown() {
		if (decoder.hasFileOpen()) decoder.closeFile();
		decoder.decoderDestroy();
	}

	@Test
	public void decodesAttributesAndEverySampleUpToHundredPercent() {
		assertTrue(decoder.openFile(path) >= 0);
		assertEquals(RATE, decoder.getSampleRate());
		assertEquals(2, decoder.getNumChannels());
		assertEquals(16, decoder.getBitsPerSample());
		assertEquals(SECONDS, decoder.getLengthSeconds());
		short[] out = new short[pcm.length];
		int got = 0, n;
		// getAudioData returns bytes written, so n / 2 is the shorts in this block; the loop stops
		// at 0 or below.
		while ((n = decoder.getAudioData(NUM_SAMPLES, buf)) > 0) {
			assertTrue("past 101 % before the end", decoder.getPercentComplete() <= 101f);
			ShortBuffer s = buf.asShortBuffer();
			s.limit(n / 2);
			// The copy is skipped past the array's end, but got still grows, so extra output fails
			// the length check below.
			if (got + n / 2 <= out.length) s.get(out, got, n / 2);
			got += n / 2;
		}
		assertEquals(pcm.length, got);
		assertArrayEquals(pcm, out);
		assertEquals(100f, decoder.getPercentComplete(), 0.01f);
		assertEquals(SECONDS, decoder.getSecondsElapsed());
	}

	@Test
	public void seekToHalfMovesElapsedSecondsToHalf() {
		assertTrue(decoder.openFile(path) >= 0);
		// 512 frames × 2 channels × 2 bytes = 2048 bytes for a full block.
		assertEquals(NUM_SAMPLES * 4, decoder.getAudioData(NUM_SAMPLES, buf));
		decoder.seek(50f);
		assertEquals(NUM_SAMPLES * 4, decoder.getAudioData(NUM_SAMPLES, buf));
		assertEquals(SECONDS / 2, decoder.getSecondsElapsed());
		assertEquals(50f, decoder.getPercentComplete(), 1f);
		// Seeking to 50 % of 4 s lands on frame 88200, whose left sample is pcm[352800 / 2].
		assertEquals(pcm[pcm.length / 2], buf.asShortBuffer().get(0));
	}

	@Test
	public void missingOrNonAudioFileGivesNegativeHandle() throws Exception {
		assertTrue(decoder.openFile(new File(tmp.getRoot(), "missing.mp3").getPath()) < 0);
		File text = tmp.newFile("notes.txt");
		Files.write(text.toPath(), "not audio\n".getBytes());
		assertTrue(decoder.openFile(text.getPath()) < 0);
		assertFalse(decoder.hasFileOpen());
		// With no file open, reading yields 0 bytes.
		assertEquals(0, decoder.getAudioData(NUM_SAMPLES, buf));
	}
}
