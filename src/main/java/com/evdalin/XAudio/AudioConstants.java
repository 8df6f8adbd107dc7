package com.evdalin.XAudio;

import java.util.Random;

/**
 * Pink noise for the 3D screen's left/right test tones. It is made once, when the class loads,
 * from seeded white noise through a pink filter (power falling 3 dB per octave).
 */
public class AudioConstants {
	/**
	 * Audio.get_white reads up to 4607 + 511 here, so 5120 samples cover every block.
	 */
	public static final short[] pink = new short[5120];
	static {
		Random white = new Random(1);
		double b0 = 0, b1 = 0, b2 = 0, b3 = 0, b4 = 0, b5 = 0, b6 = 0;
		double[] out = new double[pink.length];
		double peak = 0;
		for (int i = 0; i < pink.length; i++) {
			double w = white.nextDouble() * 2 - 1;
			// Sum of first-order low-passes spread over the audio band approximates -3 dB/octave.
			b0 = 0.99886 * b0 + w * 0.0555179;
			b1 = 0.99332 * b1 + w * 0.0750759;
			b2 = 0.96900 * b2 + w * 0.1538520;
			b3 = 0.86650 * b3 + w * 0.3104856;
			b4 = 0.55000 * b4 + w * 0.5329522;
			b5 = -0.7616 * b5 - w * 0.0168980;
			out[i] = b0 + b1 + b2 + b3 + b4 + b5 + b6 + w * 0.5362;
			b6 = w * 0.115926;
			peak = Math.max(peak, Math.abs(out[i]));
		}
		// Peaks at a quarter of 16-bit full scale.
		for (int i = 0; i < pink.length; i++) {
			pink[i] = (short) Math.round(out[i] / peak * 8192);
		}
	}
}
