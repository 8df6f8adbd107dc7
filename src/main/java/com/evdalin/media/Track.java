/*
 * Holds one song's ID, title, artist, album name and file path. A Track is built from given
 * values, copied from another Track, or built with its path looked up in a cursor laid out like
 * Constants.track_proj.
 */
package com.evdalin.media;

import android.database.Cursor;

public class Track {

	public Track() {

	}

	public Track(long id, String name, String artist, String albumName,
			Cursor songs) {
		mId = id;
		mName = name;
		mArtist = artist;
		mAlbumName = albumName;

		// Rewinds first so the whole cursor is searched. The first row whose title equals name
		// gives the path; with no match the path stays null.
		songs.moveToPosition(-1);
		while (songs.moveToNext()) {
			// name must be non-null here or equals throws.
			if (mName.equals(songs.getString(Constants.track_proj_trackTitle))) {
				mPath = songs.getString(Constants.track_proj_trackPath);
				break;
			}
		}
	}

	public Track(long id, String name, String artist, String albumName,
			String path) {
		mId = id;
		mName = name;
		mArtist = artist;
		mAlbumName = albumName;
		mPath = path;
	}

	/**
	 * Copies the field values, so both Tracks share the same String objects.
	 */
	public Track(Track track) {
		mId = track.getID();
		mName = track.getName();
		mArtist = track.getArtist();
		mAlbumName = track.getAlbumName();
		mPath = track.getPath();
	}

	public String getName() {
		return mName;
	}

	public String getArtist() {
		return mArtist;
	}

	public long getID() {
		return mId;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public String getPath() {
		return mPath;
	}

	public void setID(long aID) {
		mId = aID;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public void setArtist(String aArtist) {
		mArtist = aArtist;
	}

	public void setAlbum(String aAlbum) {
		mAlbumName = aAlbum;
	}

	public void setPath(String aPath) {
		mPath = aPath;
	}

	private String mName;
	private String mArtist;
	private String mAlbumName;
	private String mPath;
	private long mId;

}
