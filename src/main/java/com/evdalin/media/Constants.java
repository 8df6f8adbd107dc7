/*
 * Holds codes shared across the application. They include MediaStore sort orders and selection
 * clauses, projection column lists with each column's index in its list, and view, pager,
 * call-state and repeat codes.
 */
package com.evdalin.media;

import android.provider.MediaStore;

/**
 * Constants -- Constants for the whole application.
 */

public class Constants {
	public static final int RECENT = 0; // recent events
	public static final int ALBUMS = 1; // albums
	public static final int ARTISTS = 2; // artists
	public static final int GENRES = 3; // genres
	public static final int SONGS = 4; // songs
	public static final int PLAYBACK = 5; // music engine
	public static final int EQUALIZER = 6; // equalizer
	public static final int SETTINGS = 7; // settings menu
	public static final int PLAYLIST = 0; // playlists (note: reused number)

	// ui names
	public static final String[] TRACK_VIEWS = { "PlayListTracks",
			"AlbumTracks", "ArtistTracks", "GenreTracks" };
	/**
	 * Indexed by the view codes above: index 0 is the PLAYLIST value, and indices 1 to 5 are
	 * ALBUMS to PLAYBACK.
	 */
	public static final String[] FRAGMENTS = { "Playlists", "Albums", "Artists",
			"Genres", "Songs", "Playback" };
	public static final String[] MENU_NAMES = { "Playlist", "Album", "Artist",
			"Genre", "Folder" };

	// projection column indices
	public static final int album_proj_albumID = 0;
	/**
	 * These indices must follow the column order of album_proj.
	 */
	public static final int album_proj_albumName = 1;
	public static final int album_proj_albumArt = 2;
	public static final int album_proj_albumKey = 3;
	/**
	 * These follow the column order of artist_proj.
	 */
	public static final int artist_proj_artistID = 0;
	public static final int artist_proj_artistName = 1;
	public static final int artist_proj_artistKey = 2;

	/**
	 * These follow the column order of ms_playlist_proj and gp_playlist_proj.
	 */
	public static final int playlist_proj_playlistID = 0;
	public static final int playlist_proj_playlistName = 1;

	public static final int genre_proj_genreID = 0;
	public static final int genre_proj_genreName = 1;
	/**
	 * These follow track_proj. Track's cursor constructor reads the title at index 1 and the path
	 * at index 4.
	 */
	public static final int track_proj_trackID = 0;
	public static final int track_proj_trackTitle = 1;
	public static final int track_proj_trackArtistName = 2;
	public static final int track_proj_trackAlbumName = 3;
	public static final int track_proj_trackPath = 4;
	/**
	 * These follow queue_proj, where queue_order sits at index 0 and pushes each track column one
	 * place later than in track_proj.
	 */
	public static final int queue_proj_playOrder = 0;
	public static final int queue_proj_trackID = 1;
	public static final int queue_proj_trackTitle = 2;
	public static final int queue_proj_trackArtistName = 3;
	public static final int queue_proj_trackAlbumName = 4;
	public static final int queue_proj_trackPath = 5;

	/**
	 * The sort clauses order rows ascending by the album, artist or genre name column.
	 */
	public static final String album_sort = MediaStore.Audio.AlbumColumns.ALBUM
			+ " ASC";
	public static final String artist_sort = MediaStore.Audio.ArtistColumns.ARTIST
			+ " ASC";
	final public static String genre_sort = MediaStore.Audio.GenresColumns.NAME
			+ " ASC";

	/**
	 * Each "=?" clause needs exactly one selection argument bound to it.
	 */
	final public static String album_track_selection = MediaStore.Audio.AlbumColumns.ALBUM
			+ "=?";
	public static final String artist_track_selection = MediaStore.Audio.AlbumColumns.ARTIST
			+ "=?";
	/**
	 * Keeps only rows whose IS_MUSIC flag is nonzero.
	 */
	public static final String music_selection = MediaStore.Audio.Media.IS_MUSIC
			+ "!=0";
	/**
	 * Leaves out genres with an empty name.
	 */
	final public static String genre_select = MediaStore.Audio.Genres.NAME
			+ "!=''";
	final public static String[] album_proj = { MediaStore.Audio.Albums._ID,
			MediaStore.Audio.Albums.ALBUM,
			MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.ALBUM_KEY};

	final public static String[] artist_proj = { MediaStore.Audio.Artists._ID,
			MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.ARTIST_KEY};

	public static final String[] ms_playlist_proj = {
			MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };
	/**
	 * Names its second column with a literal string instead of a MediaStore constant, so it must
	 * match the queried table's column name exactly.
	 */
	public static final String[] gp_playlist_proj = {
			MediaStore.Audio.Playlists._ID,
			"playlist_name" };
	final public static String[] genre_proj = { MediaStore.Audio.Genres._ID,
			MediaStore.Audio.Genres.NAME };
	public static final String[] track_proj = { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };
	public static final String[] playlist_track_proj = {
			MediaStore.Audio.Playlists.Members._ID,
			MediaStore.Audio.Playlists.Members.TITLE,
			MediaStore.Audio.Playlists.Members.ARTIST,
			MediaStore.Audio.Playlists.Members.ALBUM };
	/**
	 * queue_order is a literal column name and is read at queue_proj_playOrder.
	 */
	public static final String[] queue_proj = {
			"queue_order",
			MediaStore.Audio.Playlists.Members._ID,
			MediaStore.Audio.Playlists.Members.TITLE,
			MediaStore.Audio.Playlists.Members.ARTIST,
			MediaStore.Audio.Playlists.Members.ALBUM,
			MediaStore.Audio.Playlists.Members.DATA };

	// pager stuff
	public static final int PLAYLIST_LIST = 32;
	/**
	 * Each group's list and track codes share a high part. For example, ALBUMS_LIST is 48 (0x30)
	 * and ALBUMS_TRACKS is 49 (0x31).
	 */
	public static final int PLAYLIST_TRACKS = 33;
	public static final int FILE_PLAYLIST_TRACKS = 34;

	public static final int ALBUMS_LIST = 48;
	public static final int ALBUMS_TRACKS = 49;
	public static final int ARTISTS_LIST = 64;
	public static final int ARTISTS_TRACKS = 66;
	public static final int GENRES_LIST = 80;
	public static final int GENRES_TRACKS = 82;
	public static final int PLAY_SONGS = 112;
	public static final int QUEUE = 128;

	// call information
	public static final int CALL_STATE_IDLE = 1;
	/**
	 * PhoneReceiver maps TelephonyManager call states onto these codes before passing them on.
	 */
	public static final int CALL_STATE_RINGING = 2;
	public static final int CALL_STATE_OFFHOOK = 3;

	// repeat states
	public static final int REPEAT_OFF = 0;
	/**
	 * Queue.setPrevious checks REPEAT_ALL to wrap from the first track to the last.
	 */
	public static final int REPEAT_ALL = 1;
	public static final int REPEAT_ONE = 2;

	// ads information
	public static final String MY_BANNER_UNIT_ID = "YOUR_BANNER_UNIT_ID";
}
