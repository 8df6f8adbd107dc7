/*
 * Decodes a 20-byte block into five little-endian ints (file length, bits per sample, sample
 * frequency, channel count, length in seconds). It stores them in a 24-byte array seen through an
 * int view, and each getter reads its value back by a fixed slot index.
 */
package com.evdalin.ffmpegaudio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class Audio_Info {

	//Constants
	private static final int filelen_index = 0;
	/**
	 * These slot indices must match the slots 0 to 4 that the constructor fills.
	 */
	private static final int bitspersample_index = 1;
	private static final int samplefrequency_index = 2;
	private static final int channels_index = 3;
	private static final int lengthseconds_index = 4;

	
	private int samplefreq = 0; //sample frequency
	private int numchannels = 0; //number of channels
	private int bitspersample = 0; //bits per sample
	private int filelength = 0; //file length
	private int totalseconds = 0; //total length in seconds
	/**
	 * The array has six int slots but only five are filled, so the last four bytes stay zero. The
	 * int view shares this array, so get_array returns the values in the ByteBuffer default order,
	 * which is big-endian.
	 */
	private byte[] container = new byte[24];
	private ByteBuffer bContainer = ByteBuffer.wrap(container);
	private IntBuffer iContainer = bContainer.asIntBuffer();

		
	public Audio_Info(byte aud_info[]) {
		
		if (aud_info != null) {
			byte[] converter = new byte[4];
			// aud_info needs at least 20 bytes or arraycopy throws. The first int is read straight
			// from offset 0; the others are copied into converter first.
			filelength = byteArrayToInt(aud_info);
			System.arraycopy(aud_info, 4, converter, 0, 4);
			bitspersample = byteArrayToInt(converter);
			System.arraycopy(aud_info, 8, converter, 0, 4);
			samplefreq = byteArrayToInt(converter);
			System.arraycopy(aud_info, 12, converter, 0, 4);
			numchannels = byteArrayToInt(converter);
			System.arraycopy(aud_info, 16, converter, 0, 4);
			totalseconds = byteArrayToInt(converter);	
			iContainer.clear();
			iContainer.put(0, filelength);
			iContainer.put(1, bitspersample);
			iContainer.put(2, samplefreq);
			iContainer.put(3, numchannels);
			iContainer.put(4, totalseconds);
		}
		else {
			iContainer.clear();
			iContainer.put(0);
			iContainer.put(0);
			iContainer.put(0);
			iContainer.put(0);
			iContainer.put(0);
		}
	}
	
	public byte[] get_array() {
		return container;
	}
	
	public int get_length() {
		return iContainer.get(filelen_index);
	}
	
	
	public int get_bitspersample() {
		return iContainer.get(bitspersample_index);
	}
	
	
	public int get_samplefreq() {
		return iContainer.get(samplefrequency_index);
	}
	
	
	public int get_numchannels() {
		return iContainer.get(channels_index);
	}
	
	public int get_lengthSeconds() {
		return iContainer.get(lengthseconds_index);
	}
	
	
	// little-endian bytes to int
    private static int byteArrayToInt(byte[] b) {
         // For example, the bytes 0x10, 0x27, 0, 0 give 0x10 | 0x27<<8 = 10000. Masking each byte
         // with 0xFF stops negative bytes from sign-extending.
         return b[0] & 0xFF |
         (b[1] & 0xFF) << 8 |
         (b[2] & 0xFF) << 16 |
         (b[3] & 0xFF) << 24;
    }
	
}
