/*
 * Wraps a native headphone-processing library, loaded from "headphone" in the static block, behind
 * a Java object that stores track geometry and EQ settings. Setters only record values and raise
 * stale flags. processHP, called once per audio buffer, first sends any pending track angles,
 * per-channel angles and EQ to native code, then processes the buffer, so changes take effect on
 * the next buffer. newHPTrack is the exception and calls native newTrack at once. getInstance
 * keeps one instance in a static field, and destroyHPEngine clears it.
 */
package com.evdalin;

import com.evdalin.config.EqConstants;

import java.nio.ByteBuffer;

public class HeadphoneEngine {
	private int mNumChannels = 0;
	private int mSeparation = 80;
	private int mElevation = 0;
	private int mAzimuth = 0;
	/**
	 * Each stale flag marks a setting changed since the last processHP, which clears the flag
	 * right before the matching native update.
	 */
	private boolean mTrackStale = false;
	private boolean mEqStale = false;
	private boolean m3DEnabled = true;
	private boolean mEqEnabled = true;
	private static final int NUM_SAMPLES = 512;
	/**
	 * Static, so it is shared by every instance; setEq stores a clone, so later edits to the
	 * caller's array do not reach the engine.
	 */
	private static byte[] mCurrentEq = new byte[EqConstants.EQ_NUM_BANDS];
	private static HeadphoneEngine mEngine;
	public HeadphoneEngine(boolean useNeon, byte[] eq){
		createEngine(useNeon, eq);
	}
	public static HeadphoneEngine getInstance(boolean useNeon, byte[] eq){
		if(mEngine == null){
			mEngine = new HeadphoneEngine(useNeon, eq);
		}
		return mEngine;
	}
	public void destroyHPEngine(){
		destroyEngine();
		mEngine = null;
	}
	public void newHPTrack(int numChannels, int azimuth, int elevation, int separation){
		mAzimuth = azimuth;
		mElevation = elevation;
		mSeparation = separation;
		mNumChannels = numChannels;
		newTrack(mNumChannels, mAzimuth, mElevation);
		mTrackStale = true;
	}
	/**
	 * coords[0] is azimuth and coords[1] is elevation; an array with exactly three elements also
	 * replaces separation, otherwise the previous separation is kept.
	 */
	public void setCoords(int[] coords){
		mAzimuth = coords[0];
		mElevation = coords[1];
		if(coords.length == 3){
			mSeparation = coords[2];
		}
		mTrackStale = true;
	}
	public void setEq(byte[] neweq){
		mCurrentEq = neweq.clone();
		mEqStale = true;
	}
	public void enableEq(boolean val){
		mEqEnabled = val;
	}
	public void enableHP(boolean val){
		m3DEnabled = val;
	}
	public boolean processHP(ByteBuffer in_buf, ByteBuffer out_buf){
		if(mTrackStale){
			mTrackStale = false;
			updateTrack(mAzimuth, mElevation);
			// A stereo pair sits symmetrically at minus and plus separation; with the default 80,
			// channel 0 goes to -80 and channel 1 to 80. Six-channel input also puts channels 2
			// and 3 at 0 and channels 4 and 5 at -110 and 110.
			switch(mNumChannels){
			case 1:
				updateChannel(0, 0, 0);
				break;
			case 2:
				updateChannel(0, -mSeparation, 0);
				updateChannel(1, mSeparation, 0);
				break;
			case 6:
				updateChannel(0, -mSeparation, 0);
				updateChannel(1, mSeparation, 0);
				updateChannel(2, 0, 0);
				updateChannel(3, 0, 0);
				updateChannel(4, -110, 0);
				updateChannel(5, 110, 0);
				break;
			default: // any other channel count: set up only the first 2 channels
				updateChannel(0, -mSeparation, 0);
				updateChannel(1, mSeparation, 0);
				break;
			}
		}
		if(mEqStale){
			mEqStale = false;
			updateEq(mCurrentEq);
		}
		// Returns whatever the native processing call reports for this buffer.
		return processEngine(in_buf, out_buf, m3DEnabled, mEqEnabled);
	}
	private static native boolean updateTrack(int azimuth, int elevation);
	private static native boolean updateEq(byte[] eq);
	private static native boolean updateChannel(int channel, int azimuth, int elevation);
	private static native boolean createEngine(boolean useNeon, byte[] eq);
	private static native void destroyEngine();
	private static native void newTrack(int numChannels, int azimuth, int elevation);
	private static native boolean processEngine(ByteBuffer in_buf, ByteBuffer out_buf, boolean enable3D, boolean enableEq);
	static {
		System.loadLibrary("headphone");
	}
}
