/*
 * Answers the app's external audio queries from an in-memory SQLite database that scan() fills
 * from a folder, instead of indexing device storage.
 */
package com.evdalin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for Android's media store (the "media" content provider and its media scanner). It
 * answers the external audio queries the app makes (media, albums, artists, genres and their
 * members, playlists and their members) from an in-memory SQLite database with MediaStore's
 * column names, and scan() fills it from a folder of music as the scanner would.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final int MEDIA = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5,
			PLAYLISTS = 6, PLAYLIST_MEMBERS = 7;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/audio/media", MEDIA);
		MATCHER.addURI("media", "external/audio/albums", ALBUMS);
		MATCHER.addURI("media", "external/audio/artists", ARTISTS);
		MATCHER.addURI("media", "external/audio/genres", GENRES);
		MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
		MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
		MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
	}
	private static final List<String> COVERS = Arrays.asList("cover.jpg", "cover.png", "folder.jpg");

	// jaudiotagger reports every chunk it reads
	private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		TAG_LOG.setLevel(Level.OFF);
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
				+ " genre TEXT, _data TEXT UNIQUE, is_music INTEGER DEFAULT 1)");
		mDb.execSQL("CREATE TABLE art (album TEXT PRIMARY KEY, path TEXT)");
		mDb.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
		mDb.execSQL("CREATE TABLE playlist_map (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
		// album_key here is the plain album name, whereas Android's media store gives a normalized
		// key built for sorting and matching.
		mDb.execSQL("CREATE VIEW albums AS SELECT MIN(_id) AS _id, album, album AS album_key, artist,"
				+ " (SELECT path FROM art WHERE art.album = audio.album) AS album_art FROM audio GROUP BY album");
		mDb.execSQL("CREATE VIEW artists AS SELECT MIN(_id) AS _id, artist, artist AS artist_key FROM audio GROUP BY artist");
		// A genre's _id here is the lowest audio row id in that genre, and its members are found
		// through that row, not through a separate genre table as in Android.
		mDb.execSQL("CREATE VIEW genres AS SELECT MIN(_id) AS _id, genre AS name FROM audio"
				+ " WHERE genre IS NOT NULL GROUP BY genre");
		mDb.execSQL("CREATE VIEW playlist_members AS SELECT audio._id AS _id, title, artist, album, _data,"
				+ " playlist_id, play_order FROM playlist_map JOIN audio ON audio._id = audio_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		String member = null;
		switch (MATCHER.match(uri)) {
		case MEDIA: table = "audio"; break;
		case ALBUMS: table = "albums"; break;
		case ARTISTS: table = "artists"; break;
		case GENRES: table = "genres"; break;
		case PLAYLISTS: table = "playlists"; break;
		case GENRE_MEMBERS:
			table = "audio";
			member = "genre = (SELECT genre FROM audio WHERE _id = ?)";
			break;
		case PLAYLIST_MEMBERS:
			table = "playlist_members";
			member = "playlist_id = ?";
			break;
		default:
			return null;
		}
		if (member != null) {
			selection = (selection == null) ? member : "(" + selection + ") AND " + member;
			List<String> args = new ArrayList<String>();
			if (selectionArgs != null)
				args.addAll(Arrays.asList(selectionArgs));
			args.add(uri.getPathSegments().get(3));
			selectionArgs = args.toArray(new String[0]);
		}
		Cursor c = mDb.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Adds every readable audio file under the folder, the albums' cover images beside them, and
	 * each .m3u file as a playlist of the files it lists; then tells the media store's observers.
	 */
	public void scan(File folder) {
		List<File> playlists = new ArrayList<File>();
		scanFolder(folder, playlists);
		for (File m3u : playlists)
			addPlaylist(m3u);
		getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
	}

	private void scanFolder(File folder, List<File> playlists) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory())
				scanFolder(f, playlists);
			else if (f.getName().toLowerCase().endsWith(".m3u"))
				playlists.add(f);
			else
				addAudio(f);
		}
	}

	private void addAudio(File f) {
		Tag tag;
		try {
			AudioFile af = AudioFileIO.read(f);
			tag = af.getTag();
		}
		catch (Exception notAudio) {
			return;
		}
		String name = f.getName().replaceFirst("\\.[^.]*$", "");
		String album = field(tag, FieldKey.ALBUM, f.getParentFile().getName());
		ContentValues v = new ContentValues();
		v.put("title", field(tag, FieldKey.TITLE, name));
		v.put("artist", field(tag, FieldKey.ARTIST, "<unknown>"));
		v.put("album", album);
		v.put("genre", field(tag, FieldKey.GENRE, null));
		v.put("_data", path(f));
		mDb.insertWithOnConflict("audio", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		for (String cover : COVERS) {
			File art = new File(f.getParentFile(), cover);
			if (art.isFile()) {
				ContentValues a = new ContentValues();
				a.put("album", album);
				a.put("path", path(art));
				mDb.insertWithOnConflict("art", null, a, SQLiteDatabase.CONFLICT_IGNORE);
				break;
			}
		}
	}

	private static String path(File f) {
		return f.toPath().toAbsolutePath().normalize().toString();
	}

	private static String field(Tag tag, FieldKey key, String fallback) {
		String value = (tag == null) ? null : tag.getFirst(key);
		return (value == null || value.isEmpty()) ? fallback : value;
	}

	private void addPlaylist(File m3u) {
		List<String> lines;
		try {
			lines = Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8);
		}
		catch (Exception unreadable) {
			return;
		}
		ContentValues p = new ContentValues();
		p.put("name", m3u.getName().replaceFirst("\\.[^.]*$", ""));
		long id = mDb.insertWithOnConflict("playlists", null, p, SQLiteDatabase.CONFLICT_IGNORE);
		if (id < 0)
			return;
		int order = 0;
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			File f = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
			Cursor c = mDb.rawQuery("SELECT _id FROM audio WHERE _data = ?", new String[] { path(f) });
			if (c.moveToFirst()) {
				ContentValues m = new ContentValues();
				m.put("playlist_id", id);
				m.put("audio_id", c.getLong(0));
				m.put("play_order", order++);
				mDb.insert("playlist_map", null, m);
			}
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, unlike Android's media store, which reports MIME types for its uris.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores nothing and returns null, unlike Android's media store, which adds the row and
		// returns its uri.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Removes nothing and reports 0 rows, whereas Android's media store deletes matching rows.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and reports 0 rows, whereas Android's media store updates matching rows.
		return 0;
	}
}
