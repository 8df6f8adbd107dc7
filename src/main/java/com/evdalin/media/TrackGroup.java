package com.evdalin.media;

import java.util.ArrayList;

public class TrackGroup {

	public void add(Track track) {
		mTracks.add(track);
	}

	ArrayList<Track> mTracks = new ArrayList<Track>();

	public TrackGroup() {

	}

	/**
	 * Returns the live list. Queue clears and sizes it directly, so changes show up here.
	 */
	public ArrayList<Track> getMembers() {
		return mTracks;
	}

	/**
	 * Returns null for any out-of-range position instead of throwing.
	 */
	public Track getTrack(int position) {
		Track tReturn = null;
		if (mTracks.size() > 0 && position >= 0 && position < mTracks.size())
			tReturn = mTracks.get(position);
		return tReturn;
	}

	/**
	 * Insert a track at a given position into track list.
	 * 
	 * @param track
	 *            the track
	 * @param position
	 *            the position
	 */
	public void addTrack(Track track, int position) {

		// A negative position or one at or past the end appends, so this never throws on its
		// index.
		if (position >= 0) {
			if (mTracks.size() > position)
				mTracks.add(position, track);
			else
				mTracks.add(track);
		} else
			mTracks.add(track);
	}

	/**
	 * Removes all entries from our list.
	 */
	public void clear() {
		mTracks.clear();
	}

	public void removeTrack(int aPos) {
		if (aPos >= 0 && aPos < mTracks.size()) {
			mTracks.remove(aPos);
		}
	}

}
