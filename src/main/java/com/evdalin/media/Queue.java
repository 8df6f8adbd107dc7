package com.evdalin.media;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Play queue plus current position, persisted to SharedPreferences. A position of -1 means nothing
 * is current.
 */
public class Queue {
	public Queue(Context ctx, String fileName, String keyName) {
		mFileName = fileName;
		mKeyName = keyName;
		mContext = ctx;
	}

	public int addTrack(Track track, boolean aNext) {
		// -1 makes TrackGroup append at the end. The caller then gets -1 back, not the real index.
		int current_pos = -1;
		if (aNext == true) {
			// want this track after the current track in the queue
			current_pos = getQueuePos() + 1;
		}
		
		// keep the insert position within the queue
		if(current_pos > mQueue.getMembers().size()){
			current_pos = mQueue.getMembers().size();
		}

		mQueue.addTrack(track, current_pos);
		return current_pos;
	}

	/**
	 * Returns null for an out-of-range index. It also returns null when the file can't be opened;
	 * that track is then removed and the change flag set. Later tracks shift down one, so the same
	 * index now holds the next track.
	 */
	public Track getTrack(int track_num) {
		Track tReturn = null;
		Track tReference = null;
		if (track_num >= 0 && track_num < mQueue.getMembers().size()) {

			// Opened only to confirm the path is readable, then closed at once.
			FileReader m_File;

			// if the track is valid then get it
			tReference = mQueue.getTrack(track_num);

			// removing a track will alter the queue that we are iterating
			// through
			// so initialize a return value and assign before we leave to remove
			// track
			tReturn = tReference;

			try {
				// A track restored without a path can't be opened either
				if (tReference.getPath() == null)
					throw new FileNotFoundException();
				m_File = new FileReader(tReference.getPath());
			} catch (FileNotFoundException fnfe) {
				// if we fail to open file remove from queue and set flag
				removeFromQueue(track_num);
				mQueueChanged = true;
				return null;
			}
			try {
				m_File.close();
			} catch (IOException ioe) {
				// if we fail to close the file remove from queue and set flag
				removeFromQueue(track_num);
				mQueueChanged = true;
				return null;
			}
		}

		return tReturn;
	}
	
	// flag to inform observers when queue has changed
	private boolean mQueueChanged = false;

	/**
	 * Read-once flag: it reports true a single time per change.
	 */
	public boolean didQueueChange() {
		if (mQueueChanged) {
			mQueueChanged = false;
			return true;
		} else
			return false;
	}

	public void removeFromQueue(int aPos) {
		if (aPos >= 0 && aPos < mQueue.getMembers().size())
			mQueue.removeTrack(aPos);
		// the current track keeps its place when one before it goes
		if (aPos >= 0 && aPos < mQueuePosition)
			mQueuePosition -= 1;
	}

	/**
	 * A boolean to indicate if the current track has been selected when play
	 * program hits end of file, this instructs it to play the current track
	 * again.
	 */
	private boolean mPlayCurrentPos = false;

	/**
	 * In most cases you will tell the player to play the current song with this
	 * call. For example, play the selected song from the list.
	 */
	public void setQueuePos(int aPos) {
		// Out-of-range positions are ignored. A valid one makes the next queueGetNext return this
		// slot without advancing.
		if (aPos >= 0 && aPos < mQueue.getMembers().size()) {
			mQueuePosition = aPos;
			mPlayCurrentPos = true;
		}
	}

	/**
	 * Gets the position of the queue.
	 * 
	 * @return the current pos
	 */
	public int getQueuePos() {
		return mQueuePosition;
	}

	/**
	 * Range check start position. In the case where a song is deleted or
	 * removed from queue when it is the greatest entry. Also resets to first
	 * entry when we hit end of list
	 * 
	 * @return true, if it had to reset the position
	 */
	public boolean resetIfEnd() {
		// A position of -1 is left as it is.
		if (mQueuePosition >= mQueue.getMembers().size()) {
			mQueuePosition = 0;
			return true;
		} else
			return false;
	}

	public Track queueGetNext(boolean repeat_all) {

		Track tReturn = null;
		Track tReference = null;
		boolean tFound = false;

		// An empty queue returns null and leaves the position as it is.
		if (mQueue == null || mQueue.getMembers().size() == 0)
			return tReturn;

		// increment to next position
		if (mPlayCurrentPos == false)
			mQueuePosition += 1;
		else
			mPlayCurrentPos = false;

		// Ends because every failed getTrack removes one track, so the queue shrinks until a
		// readable track is found or it is empty.
		while (!tFound) {
			// every track was unreadable and removed
			if (mQueue.getMembers().size() == 0) {
				mQueuePosition = -1;
				return tReturn;
			}

			// reset position if all tracks have been played
			if (mQueuePosition >= mQueue.getMembers().size()) {
				// Without repeat-all, -1 marks the end of playback.
				if (repeat_all == false) {
					mQueuePosition = -1;
					return tReturn;
				} else
					mQueuePosition = 0;
			}

			// After a removal, the same index already points at the following track, so the
			// position is not incremented.
			tReference = getTrack(mQueuePosition);
			if (tReference != null) {
				tFound = true;
				tReturn = tReference;

			}
		}
		return tReturn;
	}

	/**
	 * At position 0 without REPEAT_ALL, the position stays 0, so the first track replays. With no
	 * current track (-1), the first track plays.
	 */
	public void setPrevious(int repeat) {
		if (mQueue == null || mQueue.getMembers().size() == 0)
			return;

		if (mQueuePosition > 0)
			mQueuePosition -= 1;
		else if (mQueuePosition == 0 && repeat == Constants.REPEAT_ALL)
			mQueuePosition = mQueue.getMembers().size() - 1;
		else if (mQueuePosition < 0)
			mQueuePosition = 0;

		// Makes the next queueGetNext return this position instead of advancing past it.
		mPlayCurrentPos = true;
	}

	public void emptyQueue() {
		mQueue.clear();
		mQueuePosition = -1;
		mPlayCurrentPos = false;
	}

	/**
	 * Returns null for an empty queue. Otherwise it returns a random permutation of 0..size-1.
	 */
	public ArrayList<Integer> getShuffle() {
		ArrayList<Integer> reorder = null;

		if (mQueue.getMembers().size() > 0) {
			reorder = new ArrayList<Integer>();
			reorder.clear();

			for (int i = 0; i < mQueue.getMembers().size(); i++)
				reorder.add(i);

			Collections.shuffle(reorder);
		}
		return reorder;
	}

	public void saveQueue() {
		SharedPreferences prefs = mContext.getSharedPreferences(mFileName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Flat array with five entries per track: id, name, artist, album, path. restoreQueue
		// reads in steps of 5, so both orders must match.
		JSONArray a = new JSONArray(); // json array contains songs in queue

		for (int i = 0; i < mQueue.getMembers().size(); i++) {
			a.put(mQueue.getTrack(i).getID());
			a.put(mQueue.getTrack(i).getName());
			a.put(mQueue.getTrack(i).getArtist());
			a.put(mQueue.getTrack(i).getAlbumName());
			a.put(mQueue.getTrack(i).getPath());
		}

		if (!mQueue.getMembers().isEmpty()) {
			editor.putString(mKeyName, a.toString());
		} else {
			// Storing null for an empty queue makes restoreQueue leave the in-memory queue as it
			// is.
			editor.putString(mKeyName, null);
		}

		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public void restoreQueue() {
		String tPath;
		SharedPreferences prefs = mContext.getSharedPreferences(mFileName,
				Context.MODE_PRIVATE);
		JSONArray a; // json array contains songs in queue
		String json;

		json = prefs.getString(mKeyName, null);
		// If nothing is saved, the current queue is kept. The position is never restored.
		if (json != null && mQueue != null) {
			// empty our queue before restoring songs to it
			mQueue.getMembers().clear();

			try {
				a = new JSONArray(json);
				int i = 0;
				// Missing trailing entries read as 0 or an empty string through optInt and
				// optString.
				for (i = 0; i < a.length(); i += 5) {
					Track track = new Track();
					track.setID(a.optInt(i));
					track.setName(a.optString(i + 1));
					track.setArtist(a.optString(i + 2));
					track.setAlbum(a.optString(i + 3));
					track.setPath(a.optString(i + 4));

					// A null path is saved as JSON null and read back as the string "null". A real
					// path spelled "null" also becomes null.
					if(track.getPath().equals("null"))
						tPath = null;
					else
						tPath = track.getPath();
					
					track.setPath(tPath);				
					
					mQueue.add(track);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// holds the context
	private Context mContext = null;
	// tracks in the queue
	public TrackGroup mQueue = new TrackGroup();
	// a reference to current tracks position in queue
	private int mQueuePosition = -1;
	// the file we should save to
	private String mFileName = null;
	// key to the players queue
	private String mKeyName = null;

}
