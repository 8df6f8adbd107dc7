/*
 * Plays audio on one background thread that decodes a track, passes each 512-frame block through
 * the headphone engine and writes the 16-bit stereo result to an AudioTrack at 44100 Hz. Until
 * shutdown clears loop_player, each pass of the loop does one of four things: makes test noise,
 * sleeps while paused, plays a block of the loaded file, or asks the AudioInfo parent for the next
 * track. Public methods run on other threads and only set the flags that the loop reads on its
 * next pass. A single instance is held statically, and each getAudioInstance call replaces the
 * listener.
 */
package com.evdalin.XAudio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.evdalin.HeadphoneEngine;
import com.evdalin.ffmpegaudio.Decoder;
import com.evdalin.media.MediaMgr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Random;

public class Audio {
	public interface AudioInfo {
		void audio_progress(int currentProgress, int totalTime);
		void audio_stopped();
		String getNextTrackPath();
		float[] getTrackCoords();
	}

	private static final String LOG_TAG = Audio.class.getSimpleName();

	private static Audio mAudioInstance;
	private static final int NUM_SAMPLES = 512;
	/**
	 * Input has room for up to 6 channels of 16-bit samples per block, 512*2*6 = 6144 bytes;
	 * output is always stereo, 512*2*2 = 2048 bytes.
	 */
	private static final int IN_BUF_SIZE = NUM_SAMPLES * 2 * 6;
	private static final int OUT_BUF_SIZE = NUM_SAMPLES * 2 *2;
	public HeadphoneEngine mHP;
	private ByteBuffer bbOut_Buf;
	private ByteBuffer bbIn_Buf;
	private static Decoder mReader;
	private static AudioTrack mPlayer = null;
	private boolean file_loaded = false;
	private static AudioInfo mNotifyParent;
	/**
	 * Volatile so that the loop sees the write made by shutdown on another thread.
	 */
	private volatile boolean loop_player = true;
	private int mTestMode = 0;
	private Random mRandom = new Random();

	private boolean mPaused = true;
	private boolean mPausedSavedState = true;
	private int mNumChannelsSavedState = 0;
	private int mCurrentBlockLengthSavedState = 0;
	private int mNum_channels = 0;
	private int mLengthSeconds = 0;
	private int percent_complete_count = 0;
	// playback state: 0 stopped, 1 paused, 2 playing
	private int mState = 0;
	private short [] testbuf = new short[NUM_SAMPLES * 2];
	private byte [] bOut_Buf = new byte[OUT_BUF_SIZE];
	private int mCurrentBlockLength = 0;
	private int mATBufSize = 0;
	private Thread inThread = new Thread(new Runnable(){
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			mReader = new Decoder();
			mATBufSize = AudioTrack.getMinBufferSize(44100,//output sample rate
					AudioFormat.CHANNEL_OUT_STEREO,//channels
					AudioFormat.ENCODING_PCM_16BIT);//sample resolution
			mPlayer = new AudioTrack(
					AudioManager.STREAM_MUSIC,//type
					44100,//freq out
					AudioFormat.CHANNEL_OUT_STEREO,//channels
					AudioFormat.ENCODING_PCM_16BIT,//resolution
					4 * mATBufSize,//buffer size in bytes
					AudioTrack.MODE_STREAM);//create in stream mode (as opposed to static mode)
			while(loop_player){
				// Test mode plays noise whatever mPaused holds, starting the track if it is
				// stopped or paused.
				if(mTestMode > 0){ // test tone mode
					if (mState == 1 || mState == 0){
						mPlayer.play();
						mState = 2;
					}
					get_white();
					mHP.processHP(bbIn_Buf, bbOut_Buf);
					bbOut_Buf.rewind();
					bbOut_Buf.get(bOut_Buf, 0, OUT_BUF_SIZE);
					if(mPlayer.write(bOut_Buf, 0, OUT_BUF_SIZE) != OUT_BUF_SIZE){
						Log.e(LOG_TAG, "AudioTrack rejected the data");
					}
				} else {
					// The track is paused only once, on the change from state 2 to state 1; after
					// that the thread polls every 500 ms.
					if(mPaused){
						if(mState == 2){
							mPlayer.pause();
							mState = 1;
						}
						audioSleep(500);
					} else if(file_loaded){
						if (mState == 1 || mState == 0){
							mPlayer.play();
							mState = 2;
						}
						if(read_data()){
							mHP.processHP(bbIn_Buf, bbOut_Buf);
							bbOut_Buf.rewind();
							bbOut_Buf.get(bOut_Buf, 0, OUT_BUF_SIZE);
							if(mPlayer.write(bOut_Buf, 0, OUT_BUF_SIZE) != OUT_BUF_SIZE){
								Log.e(LOG_TAG, "AudioTrack rejected the data");
							}
						} else {
							for(int i = 0; i < bOut_Buf.length; i++){
								bOut_Buf[i] = 0;
							}
							mPlayer.write(bOut_Buf, 0, OUT_BUF_SIZE);
							file_loaded = false;
						}
					} else {
						if(!get_next()){
							audioSleep(500);
						}
					}
				}
			}
		}
	});
	private static Audio getAudioInstance(byte[] eq){
		if(mAudioInstance != null){
			return mAudioInstance;
		} else {
			mAudioInstance = new Audio(eq);
			return mAudioInstance;
		}
	}
	public static Audio getAudioInstance(MediaMgr parent, byte[] eq){
		mNotifyParent = parent;
		return getAudioInstance(eq);
	}
	/**
	 * The cast throws ClassCastException if the fragment does not implement AudioInfo.
	 */
	public static Audio getAudioInstance(Fragment parent, byte[] eq){
		mNotifyParent = (AudioInfo)parent;
		return getAudioInstance(eq);
	}
	
	public void shutdown(){
		// The loop stops only after its current pass, so this spins until the thread exits before
		// the engine, decoder and track it uses are released.
		loop_player = false;
		while(inThread.isAlive());
		if(mHP != null){
			mHP.destroyHPEngine();
			mHP = null;
		}
		if(mReader != null){
			if(mReader.hasFileOpen()){
				mReader.closeFile();
			}
			mReader.decoderDestroy();
			mReader = null;
		}
		if (mPlayer != null){
			mPlayer.release();
		}
		mAudioInstance = null;
	}
	private Audio(byte[] eq){
		// The engine and the direct native-order buffers must exist before the thread starts,
		// because the loop uses them and native code reads the buffers.
		mHP = HeadphoneEngine.getInstance(true, eq);
		bbOut_Buf = ByteBuffer.allocateDirect(OUT_BUF_SIZE);
		bbOut_Buf.order(ByteOrder.nativeOrder());
		bbOut_Buf.rewind();
		bbIn_Buf = ByteBuffer.allocateDirect(IN_BUF_SIZE);
		bbIn_Buf.order(ByteOrder.nativeOrder());
		bbIn_Buf.rewind();
		inThread.start();
	}
	public int getPlaybackStatus(){
		return mState;
	}
	public void Skip_Track(){
		// Clearing file_loaded sends the loop to get_next, which closes the open file; unpausing
		// makes sure that branch is reached.
		file_loaded = false;
		mPaused = false;
	}
	public void Pause(boolean val){
		mPaused = val;
		mPausedSavedState = val;
	}
	public void seek(float percent){
		mReader.seek(percent);
	}
	public void setTest(int test_mode){
		// Values outside 0 to 3 are ignored. State is saved only when coming from mode 0, so
		// switching between test modes keeps the state saved at first entry.
		if(test_mode >= 0 && test_mode <= 3){
			if(test_mode > 0){ // test tone mode
				if(mTestMode == 0){ // not yet in test mode: save the playback state
					mPausedSavedState = mPaused;
					mNumChannelsSavedState = mNum_channels;
					mCurrentBlockLengthSavedState = mCurrentBlockLength;
				}
				if(mNum_channels != 2){
					mNum_channels = 2;
					// Stereo 16-bit gives 512*2*2 = 2048 bytes.
					mCurrentBlockLength = NUM_SAMPLES * mNum_channels * 2;
					float coords [] = getTrackCoords();
					mHP.newHPTrack(mNum_channels, (int)coords[0], (int)coords[1], (int)coords[2]);
				}
				mTestMode = test_mode;
				mPaused = false;
			} else { // going out of test mode
				mPaused = mPausedSavedState;
				// If the saved count was 2, the stereo track set up on entry is kept and not sent
				// again.
				if(2 != mNumChannelsSavedState){
					mNum_channels = mNumChannelsSavedState;
					mCurrentBlockLength = mCurrentBlockLengthSavedState;
					float coords [] = getTrackCoords();
					mHP.newHPTrack(mNum_channels, (int)coords[0], (int)coords[1], (int)coords[2]);
				}
				mTestMode = test_mode;
			}
		}
	}
	private void audioSleep(int duration_ms){
		if(duration_ms > 0){
			try{
				Thread.sleep(duration_ms);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	private String getNextTrackPath(){
		return mNotifyParent.getNextTrackPath();
	}
	private float[] getTrackCoords(){
		return mNotifyParent.getTrackCoords();
	}
	private boolean read_data(){
		boolean bReturn = false;
		if(mReader.getAudioData(NUM_SAMPLES, bbIn_Buf) > 0){
			// The count is tested before it is incremented, so progress is reported on every 22nd
			// successful block. A percentage above 101 ends the track by returning false.
			if(percent_complete_count++ > 20){
				percent_complete_count = 0;
				mNotifyParent.audio_progress(mReader.getSecondsElapsed(), mLengthSeconds);
				if(mReader.getPercentComplete() > 101){
					return bReturn;
				}
			}
			bReturn = true;
		}
		return bReturn;
	}
	private void get_white(){
		// The offset ranges from 0 to 4607, so reads reach index 5119 and pink must hold at least
		// 5120 samples. Mode 1 fills only the left channel, mode 2 only the right, mode 3 both.
		int index = mRandom.nextInt(NUM_SAMPLES * 9);
		int i, j;
		// The short view uses the buffer's native order and has its own position, so the 1024
		// shorts fill bbIn_Buf from byte 0.
		ShortBuffer sb = bbIn_Buf.asShortBuffer();
		if(mTestMode == 1){
			for(i = 0, j = 0; i < NUM_SAMPLES; i++, j += 2){
				testbuf[j] = AudioConstants.pink[i+index];
				testbuf[j+1] = 0;
			}
			sb.put(testbuf);
		} else if(mTestMode == 2){
			for(i = 0, j = 0; i < NUM_SAMPLES; i++, j += 2){
				testbuf[j] = 0;
				testbuf[j+1] = AudioConstants.pink[i+index];
			}
			sb.put(testbuf);
		} else if(mTestMode == 3){
			for(i = 0, j = 0; i < NUM_SAMPLES; i++, j += 2){
				testbuf[j] = AudioConstants.pink[i+index];
				testbuf[j+1] = AudioConstants.pink[i+index];
			}
			sb.put(testbuf);
		}
		bbIn_Buf.rewind();
	}
	private boolean get_next(){
		boolean bReturn = false;
		String file;
		// An open file means the previous track is ending, so pending audio is flushed and the
		// decoder is replaced before the next track opens.
		if(mReader.hasFileOpen()){
			mPaused = true;
			mPlayer.flush();
			mReader.decoderDestroy();
			mReader = new Decoder();
		}
		file = getNextTrackPath();
		// Without a next track the thread stays paused. A track that is not loaded leaves it
		// playing, so it sleeps and then fetches the track after it.
		mPaused = (file == null);
		if(file != null){
			if(mReader.openFile(file) >= 0){
				// The AudioTrack is fixed at 44100 Hz, so other rates are rejected. get_next then
				// returns false and the thread sleeps and tries the next track.
				if(mReader.getSampleRate() != 44100){
					mReader.closeFile();
				} else {
					mNum_channels = mReader.getNumChannels();
					mLengthSeconds = mReader.getLengthSeconds();
					// For example, stereo 16-bit gives 512*2*(16/8) = 2048 bytes.
					mCurrentBlockLength = ((NUM_SAMPLES * mNum_channels) * (mReader.getBitsPerSample()/8));
					file_loaded = true;
					float coords [] = getTrackCoords();
					mHP.newHPTrack(mNum_channels, (int)coords[0], (int)coords[1], (int)coords[2]);
					System.gc();
					mPaused = false;
					bReturn = true;
				}
			}
		}
		return bReturn;
	}
}
