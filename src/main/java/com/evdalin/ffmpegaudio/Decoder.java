package com.evdalin.ffmpegaudio;

import java.nio.ByteBuffer;

/**
 * Wraps the native decoder. Each instance tracks one open file at a time through filehandle.
 */
public class Decoder {
	
    private static final String LOG_TAG = Decoder.class.getSimpleName();
    
	static {
		// Must load before any native method below runs. If the library is missing, class
		// initialization fails.
		System.loadLibrary("decoder");
	}

	Audio_Info Attribs;
	/**
	 * getBuf writes the elapsed seconds into pts[0], which getSecondsElapsed reads.
	 */
	private int[] pts = new int[2];
	private int filehandle; //non-negative if file was opened
	private int filelength; //length of currently open file
	private int bytescomplete; //number of bytes decoded so far
	private volatile boolean fileopen = false; //true when a file has been opened
	private volatile boolean seekRequested = false; //true when calling thread wants to change playback position
	private float seekToPos = 0.0f; //position (percent) to seek to
	
	//initialize decoder engine
	public Decoder(){
		openengine();
	}
	
	//destroy decoder engine
	public void decoderDestroy(){
		closeengine();
	}
	
	//opens a file for decoding and returns the file handle
	//if there is an error then it returns a negative value
	public int openFile(String filename){
	    // 20 bytes match the five 4-byte fields that Audio_Info reads.
	    byte[] aud_info_array = new byte[20];
	    
	    seekRequested = false; //on a new file reset seek		
		filehandle = openfile(filename);
		// On failure, Attribs and fileopen keep their previous values. Before any successful open,
		// Attribs is null and the attribute getters throw NullPointerException.
		if(filehandle >= 0){ 
			getAttribs(filehandle, aud_info_array); //get attributes of file
			Attribs = new Audio_Info(aud_info_array);
			filelength = Attribs.get_length();
			bytescomplete = 0;
			fileopen = true;	    
		}
	    return filehandle;
	}
	
	public void closeFile(){
	    closefile(filehandle);
	    seekRequested = false;
	    fileopen = false;
	}
	
	//returns actual # of bytes read
	public int getAudioData(int num_samples, ByteBuffer buf){
		int samplesread = 0;
		if(fileopen){ //only decode if there is a file open
			// seek() only records the request. The native seek runs here, on the thread that
			// decodes, before the next buffer is read.
			if(seekRequested == true){
				seekRequested = false;
				seekinfile(seekToPos);
				// Example: a seek to 25.0 on a 8,000,000-byte file sets the count to 2,000,000.
				bytescomplete = (int) (seekToPos*(filelength/100.0f));
			}
			samplesread = getBuf(filehandle, buf, pts); // pass in pointer to ByteBuffer
			bytescomplete += samplesread;
		}
		return samplesread;
	}

	//seeks to percent position in current song
	public void seek(float percent){
		seekToPos = percent;
		seekRequested = true;
	}
	
	public float getPercentComplete(){
		// A filelength of 0 gives NaN or Infinity.
		return ((float)bytescomplete/filelength)*100.0f;
	}
	
	public int getSecondsElapsed(){
		return pts[0];
	}
	
	public int getNumChannels(){
		return Attribs.get_numchannels();
	}
	
	public int getSampleRate(){
		return Attribs.get_samplefreq();
	}
	
	public int getBitsPerSample(){
		return Attribs.get_bitspersample();
	}
	
	public int getLengthSeconds(){
		return Attribs.get_lengthSeconds();
	}
	
	public boolean hasFileOpen(){
		return fileopen;
	}
	
	//native methods
	private static native boolean openengine();
	private static native void closeengine();
	private static native int openfile(String filename);
	private static native void closefile(int fileHandle);
	private static native boolean getAttribs(int fileHandle, byte[] aud_info);
	private static native void seekinfile(float percent);
	private static native int getBuf(int fileHandle, ByteBuffer buf_ptr, int[] pts_ptr);
}
