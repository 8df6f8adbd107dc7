/*
 * Service that holds the play queue and the playback and sound settings while the bound activity
 * comes and goes. onCreate reads the settings from shared preferences, restores the queue, and
 * pushes EQ, coordinates and the two enable flags into Audio's mHP; each setter then updates the
 * field, mHP and the preferences together. Audio pulls each next file through getNextTrackPath,
 * which resolves repeat-one, shuffle order and user-picked positions before asking the Queue.
 * Queue edits funnel through queueChanged, and media store changes go through the observer; both
 * post DataReady callbacks on mHandler. The synchronized methods share the shuffle and skip flags
 * with that callback.
 */
package com.evdalin.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseIntArray;
import android.widget.ImageView;

import com.evdalin.XAudio.Audio;
import com.evdalin.audiozesttrial.R;
import com.evdalin.config.EqConstants;

import java.util.ArrayList;

/**
 * Playback and media service. It owns the play queue and the Audio instance, answers the media
 * store queries of every view, and keeps the EQ, 3D, shuffle and repeat settings. MediaMain binds
 * it and registers itself for the DataReady and Status callbacks.
 */
public class MediaMgr extends Service implements Audio.AudioInfo, AudioFocus.audioFocusEvent,
		PhoneReceiver.on_call_state_changed {
	/**
	 * sel is the selected row or queue position that goes with list id. dataClosed comes from the
	 * storage receiver when external storage is unmounted or ejected.
	 */
	public interface DataReady {
		void dataReady(int sel, int id);

		void dataClosed();
	}

	/**
	 * newTrackPlaying gets a null track and position -1 when the queue ends, followed by
	 * endOfQueue; trackProgress passes on Audio's progress values unchanged.
	 */
	public interface Status {
		void trackProgress(int elapsed, int total);

		void newTrackPlaying(Track track, int queuepos);

		void endOfQueue();
	}

	/**
	 * Returned from onBind, so a bound client in the same process calls the service's methods
	 * directly.
	 */
	public class ServiceBinder extends Binder {
		public MediaMgr getService() {
			return MediaMgr.this;
		}
	}

	private static final String PREFS_FILE = "mediamgr";
	private static final String QUEUE_FILE = "queue";
	private static final String QUEUE_KEY = "tracks";
	private static final String KEY_EQ = "eq_selection";
	private static final String KEY_EQ_BANDS = "eq_bands";
	private static final String KEY_COORDS = "coords";
	private static final String KEY_3D = "enable_3d";
	private static final String KEY_EQ_ON = "enable_eq";
	private static final String KEY_SHUFFLE = "shuffle";
	private static final String KEY_REPEAT = "repeat";
	/**
	 * currentEq uses presets_array for selections below this value and mUserEq for this value and
	 * above.
	 */
	private static final int USER_EQ = 20;
	// Google Play Music's playlists, listed after the media store's where that app answers
	private static final Uri GP_PLAYLISTS = Uri.parse("content://com.google.android.music.MusicContent/playlists");

	private final IBinder mBinder = new ServiceBinder();
	/**
	 * Created when the service object is built, so it is tied to that thread's looper, and posted
	 * DataReady callbacks run there.
	 */
	private Handler mHandler = new Handler();
	private SharedPreferences mPrefs;
	private Queue mQueue;
	private Audio mAudio;
	private PhoneReceiver mPhone;
	private AudioFocus mFocus;
	// The bound activity; the audio thread reads them
	private volatile DataReady mDataListener;
	private volatile Status mStatusListener;

	/**
	 * Azimuth, elevation and separation. They are saved as the string "a,b,c" under KEY_COORDS and
	 * parsed back in onCreate.
	 */
	private int[] mCoords = new int[] { 0, 0, 30 };
	private boolean m3DEnabled;
	private boolean mEqEnabled;
	private boolean mShuffle;
	private int mRepeat;
	private int mEqSelection;
	/**
	 * Replaced by the decoded preference in onCreate and by a clone in updateEq. getEqBands
	 * returns this same array.
	 */
	private byte[] mUserEq = new byte[EqConstants.EQ_NUM_BANDS];

	// Playing as far as the user knows; mInterrupted marks a pause made by focus loss or a call.
	private boolean mPlaying = false;
	private boolean mInterrupted = false;
	// The next track was asked for by next/previous rather than by the end of the last one.
	private boolean mSkipped = false;
	// The queue position was chosen by the user, so shuffle does not replace it.
	private boolean mPicked = false;
	/**
	 * Queue positions in shuffled play order, from mQueue.getShuffle. mShufflePos indexes it and
	 * starts at -1, so the first increment in getNextTrackPath lands on index 0.
	 */
	private ArrayList<Integer> mShuffleOrder;
	private int mShufflePos = -1;
	// Last group selected per provider, for the refresh after a media store change
	private SparseIntArray mSelections = new SparseIntArray();

	/**
	 * One media store change refreshes the songs list, every group list, the last opened group of
	 * each provider, and the queue. Each refresh is posted separately.
	 */
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			notifyData(0, Constants.SONGS);
			// Visits each list id from PLAYLIST_LIST to GENRES_LIST, which are spaced 16 apart.
			for (int list = Constants.PLAYLIST_LIST; list <= Constants.GENRES_LIST; list += 16) {
				notifyData(0, list);
			}
			// mSelections returns 0 for a provider never opened, so that provider refreshes row 0.
			notifyData(mSelections.get(Constants.PLAYLIST_LIST), Constants.PLAYLIST_TRACKS);
			notifyData(mSelections.get(Constants.ALBUMS_LIST), Constants.ALBUMS_TRACKS);
			notifyData(mSelections.get(Constants.ARTISTS_LIST), Constants.ARTISTS_TRACKS);
			notifyData(mSelections.get(Constants.GENRES_LIST), Constants.GENRES_TRACKS);
			notifyData(mQueue.getQueuePos(), Constants.QUEUE);
		}
	};

	/**
	 * The filter adds the "file" data scheme because these media broadcasts carry a file URI;
	 * without the scheme they would not match.
	 */
	private BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mDataListener != null)
				mDataListener.dataClosed();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Preferences are read before the queue and Audio are set up, because newShuffle and
		// currentEq depend on the loaded values. The default EQ selection is preset 6.
		mPrefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		mEqSelection = mPrefs.getInt(KEY_EQ, 6);
		String bands = mPrefs.getString(KEY_EQ_BANDS, null);
		if (bands != null)
			mUserEq = Base64.decode(bands, Base64.NO_WRAP);
		String coords = mPrefs.getString(KEY_COORDS, null);
		if (coords != null) {
			// Expects the three comma-separated integers that saveSettings writes.
			String[] c = coords.split(",");
			for (int i = 0; i < 3; i++)
				mCoords[i] = Integer.parseInt(c[i]);
		}
		m3DEnabled = mPrefs.getBoolean(KEY_3D, true);
		mEqEnabled = mPrefs.getBoolean(KEY_EQ_ON, true);
		mShuffle = mPrefs.getBoolean(KEY_SHUFFLE, false);
		mRepeat = mPrefs.getInt(KEY_REPEAT, Constants.REPEAT_OFF);

		mQueue = new Queue(this, QUEUE_FILE, QUEUE_KEY);
		// The queue must be restored before newShuffle, which builds its order from the queue's
		// contents.
		mQueue.restoreQueue();
		if (mShuffle)
			newShuffle();

		// The same EQ is passed to getAudioInstance and again to setEq; coordinates and the enable
		// flags follow.
		mAudio = Audio.getAudioInstance(this, currentEq());
		mAudio.mHP.setEq(currentEq());
		mAudio.mHP.setCoords(mCoords);
		mAudio.mHP.enableHP(m3DEnabled);
		mAudio.mHP.enableEq(mEqEnabled);

		mPhone = new PhoneReceiver(this);
		mPhone.set_on_call_state_changed(this);
		mFocus = new AudioFocus(this);

		// With notifyForDescendants set to true, changes under individual track URIs also fire the
		// observer.
		getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mObserver);
		IntentFilter storage = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		storage.addAction(Intent.ACTION_MEDIA_EJECT);
		storage.addDataScheme("file");
		registerReceiver(mStorageReceiver, storage);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, so a started
		// service outlives unbinding.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * MediaMain unbinds when it stops; until it binds and registers again, nothing calls it.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		mDataListener = null;
		mStatusListener = null;
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

	@Override
	public void onDestroy() {
		// Queue and settings are saved before Audio shuts down. Pending handler posts are removed
		// so that no queued notifyData runs after destruction.
		mQueue.saveQueue();
		saveSettings();
		mAudio.shutdown();
		mPhone.onDestroy();
		mFocus.abandonFocus();
		getContentResolver().unregisterContentObserver(mObserver);
		unregisterReceiver(mStorageReceiver);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * ctx must implement both DataReady and Status, or a cast fails. The fields are volatile
	 * because Audio's callbacks read them from another thread.
	 */
	public void registerListeners(Context ctx) {
		mDataListener = (DataReady) ctx;
		mStatusListener = (Status) ctx;
	}

	/*********************************SETTINGS****************************************************/
	private byte[] currentEq() {
		return (mEqSelection < USER_EQ) ? EqConstants.presets_array[mEqSelection] : mUserEq;
	}

	private void saveSettings() {
		// commit writes synchronously. Every setter calls this method, so the stored settings
		// always match the last change.
		mPrefs.edit().putInt(KEY_EQ, mEqSelection)
				.putString(KEY_EQ_BANDS, Base64.encodeToString(mUserEq, Base64.NO_WRAP))
				.putString(KEY_COORDS, mCoords[0] + "," + mCoords[1] + "," + mCoords[2])
				.putBoolean(KEY_3D, m3DEnabled).putBoolean(KEY_EQ_ON, mEqEnabled)
				.putBoolean(KEY_SHUFFLE, mShuffle).putInt(KEY_REPEAT, mRepeat).commit();
	}

	public float[] getTrackCoords() {
		// A new float array on each call, so callers cannot change mCoords through it.
		return new float[] { mCoords[0], mCoords[1], mCoords[2] };
	}

	/**
	 * Azimuth, elevation and, when given, separation.
	 */
	public void updateDirection(int[] coords) {
		mCoords[0] = coords[0];
		mCoords[1] = coords[1];
		// With a two-value array, the stored separation keeps its old value.
		if (coords.length == 3)
			mCoords[2] = coords[2];
		mAudio.mHP.setCoords(coords);
		saveSettings();
	}

	public void enableStereo(boolean val) {
		m3DEnabled = val;
		mAudio.mHP.enableHP(val);
		saveSettings();
	}

	public boolean get3DEnabled() {
		return m3DEnabled;
	}

	public void enableEq(boolean val) {
		mEqEnabled = val;
		mAudio.mHP.enableEq(val);
		saveSettings();
	}

	public boolean getEqEnabled() {
		return mEqEnabled;
	}

	/**
	 * Presets are 0 to 19; 20 is the user EQ, whose bands are kept.
	 */
	public void updateEq(byte[] bands, int preset) {
		mEqSelection = preset;
		// For a preset, the preset's bands go to mHP, but mUserEq keeps the last user bands. Those
		// bands return when selection 20 is chosen again.
		if (preset >= USER_EQ)
			mUserEq = bands.clone();
		mAudio.mHP.setEq(bands);
		saveSettings();
	}

	public int getEqSelection() {
		return mEqSelection;
	}

	public byte[] getEqBands() {
		return mUserEq;
	}

	/**
	 * Synchronized with getNextTrackPath, which reads the shuffle order. Turning shuffle off
	 * leaves the old order in place, but getNextTrackPath ignores it once mShuffle is false.
	 */
	public synchronized void setShuffle(boolean val) {
		mShuffle = val;
		if (val)
			newShuffle();
		saveSettings();
	}

	public boolean getShuffleStatus() {
		return mShuffle;
	}

	public void setRepeat(int val) {
		mRepeat = val;
		saveSettings();
	}

	public int getRepeatStatus() {
		return mRepeat;
	}

	/*********************************PLAYBACK****************************************************/
	@Override
	public synchronized String getNextTrackPath() {
		int pos = mQueue.getQueuePos();
		// Repeat-one resets the current position before queueGetNext, unless the request came from
		// next/previous (mSkipped) or nothing has played yet (pos below 0).
		if (mRepeat == Constants.REPEAT_ONE && !mSkipped && pos >= 0) {
			mQueue.setQueuePos(pos);
		}
		else if (mShuffle && !mPicked && mShuffleOrder != null) {
			// Example: order [2,0,1], mShufflePos 2. The increment gives 3, which is at least the
			// size of 3. With REPEAT_ALL, newShuffle(0) fetches a fresh order and its index 0 is
			// used. Without REPEAT_ALL, the pass ends below.
			if (++mShufflePos >= mShuffleOrder.size() && mRepeat == Constants.REPEAT_ALL)
				newShuffle(0);
			if (mShufflePos < mShuffleOrder.size())
				mQueue.setQueuePos(mShuffleOrder.get(mShufflePos));
			else {
				// The pass is over: the next play starts a new one.
				newShuffle();
				return queueEnded();
			}
		}
		// Both flags apply to one choice of track only, so they are cleared here whichever branch
		// ran.
		mSkipped = false;
		mPicked = false;
		Track track = mQueue.queueGetNext(mRepeat == Constants.REPEAT_ALL);
		// If the Queue reports a change of its own, queueChanged saves it, rebuilds the shuffle
		// and notifies the queue view.
		if (mQueue.didQueueChange())
			queueChanged();
		if (track == null)
			return queueEnded();
		if (mStatusListener != null)
			mStatusListener.newTrackPlaying(track, mQueue.getQueuePos());
		return track.getPath();
	}

	/**
	 * Returns null, the value getNextTrackPath hands back when there is no next path. mPlaying
	 * turns false so togglePlay starts again on the next press.
	 */
	private String queueEnded() {
		mPlaying = false;
		if (mStatusListener != null) {
			mStatusListener.newTrackPlaying(null, -1);
			mStatusListener.endOfQueue();
		}
		return null;
	}

	private void newShuffle() {
		// Position -1 makes the next increment land on index 0. newShuffle(0) is used where that
		// increment has already happened.
		newShuffle(-1);
	}

	private void newShuffle(int pos) {
		mShuffleOrder = mQueue.getShuffle();
		mShufflePos = pos;
	}

	@Override
	public void audio_progress(int currentProgress, int totalTime) {
		if (mStatusListener != null)
			mStatusListener.trackProgress(currentProgress, totalTime);
	}

	@Override
	public void audio_stopped() {
		// A stop reported by Audio is handled the same way as the end of the queue.
		queueEnded();
	}

	/**
	 * Returns whether it plays now. An empty queue, or audio focus refused, does not play.
	 */
	public synchronized boolean togglePlay() {
		// Starting needs a non-empty queue and granted audio focus. Otherwise mPlaying stays false
		// and false is returned.
		if (mPlaying)
			Pause(true);
		else if (mQueue.mQueue.getMembers().size() > 0 && mFocus.requestFocus())
			Pause(false);
		return mPlaying;
	}

	public synchronized void Pause(boolean val) {
		mAudio.Pause(val);
		mPlaying = !val;
		// Any explicit pause or play clears mInterrupted. So if the user pauses during a call, the
		// call ending does not restart playback.
		mInterrupted = false;
	}

	public boolean getPlaybackStatus() {
		return mPlaying;
	}

	public synchronized void Skip_Track(boolean forward) {
		if (!forward) {
			// A backward skip moves the position itself and sets mPicked so shuffle does not
			// replace it. A forward skip leaves the choice to getNextTrackPath. mSkipped stops
			// repeat-one from replaying the current track.
			mQueue.setPrevious(mRepeat);
			mPicked = true;
		}
		mSkipped = true;
		mPlaying = true;
		mAudio.Skip_Track();
	}

	public void seek(float percent) {
		mAudio.seek(percent);
	}

	public void setTest(int testmode) {
		mAudio.setTest(testmode);
	}

	/*********************************INTERRUPTIONS***********************************************/
	private synchronized void interrupt() {
		if (mPlaying) {
			Pause(true);
			// Set after Pause(true), because Pause clears it.
			mInterrupted = true;
		}
	}

	private synchronized void resume() {
		// Resumes only a pause that interrupt made, not one the user made.
		if (mInterrupted)
			Pause(false);
	}

	@Override
	public void focusLost(boolean transient_loss) {
		interrupt();
	}

	@Override
	public void focusGained() {
		resume();
	}

	@Override
	public void focusDuck() {
		interrupt();
	}

	@Override
	public void call_state_changed(int state) {
		// Any call state other than idle pauses, and returning to idle resumes.
		if (state == Constants.CALL_STATE_IDLE)
			resume();
		else
			interrupt();
	}

	/*********************************QUEUE*******************************************************/
	public TrackGroup getQueue() {
		// Returns the TrackGroup held by the Queue itself, so later queue edits show through it.
		return mQueue.mQueue;
	}

	public int getQueuePosition() {
		return mQueue.getQueuePos();
	}

	public Track getCurrentTrack() {
		return mQueue.mQueue.getTrack(mQueue.getQueuePos());
	}

	/**
	 * Adds the track after the current one (playNow) or at the end. A track without a path gets
	 * it from the songs list; without one nothing is queued and false is returned.
	 */
	public synchronized boolean trackAction(Track track, boolean clear, boolean playNow) {
		// A track without a path is rebuilt from its id, name, artist and album together with the
		// cursor of all songs. The clear parameter is not read.
		if (track.getPath() == null) {
			Cursor songs = getGroupMembers(Constants.SONGS, 0);
			track = new Track(track.getID(), track.getName(), track.getArtist(), track.getAlbumName(), songs);
			songs.close();
			if (track.getPath() == null)
				return false;
		}
		mQueue.addTrack(track, playNow);
		queueChanged();
		return true;
	}

	public synchronized void playQueueTrack(int position) {
		// Only sets the position. mPicked makes the next getNextTrackPath use it even while
		// shuffle is on.
		mQueue.setQueuePos(position);
		mPicked = true;
	}

	public synchronized void removeFromQueue(int position) {
		mQueue.removeFromQueue(position);
		queueChanged();
	}

	public synchronized void emptyQueue() {
		mQueue.emptyQueue();
		queueChanged();
	}

	/**
	 * Queues every row of the cursor. playNow inserts them after the current track and makes the
	 * first of them the next to play; otherwise they are appended.
	 */
	public synchronized void addGroupMembersToQueue(Cursor c, boolean playNow) {
		// The gallery has no track cursor until a group is chosen.
		if (c == null)
			return;
		// Example: position 3 with three rows that have paths inserts them at 4, 5 and 6. at ends
		// at 7, which is greater than 4, so track 4 is picked. With nothing playing, the position
		// is -1 and first is 0.
		int first = mQueue.getQueuePos() + 1;
		int at = first;
		Cursor songs = null;
		// Rewinds the cursor so every row is read, even if a view has already moved it.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			Track track;
			// Cursors that carry the path column build the Track directly. Narrower cursors open
			// the songs cursor once, on the first such row, and share it for the path lookup.
			if (c.getColumnCount() > Constants.track_proj_trackPath) {
				track = new Track(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
			}
			else {
				if (songs == null)
					songs = getGroupMembers(Constants.SONGS, 0);
				track = new Track(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), songs);
			}
			// Rows without a path are dropped without advancing at, so the inserted tracks stay
			// contiguous.
			if (track.getPath() == null)
				continue;
			// Index -1 appends to the end of the queue.
			mQueue.mQueue.addTrack(track, playNow ? at++ : -1);
		}
		if (songs != null)
			songs.close();
		if (playNow && at > first)
			playQueueTrack(first);
		queueChanged();
	}

	private void queueChanged() {
		// Saved on every edit. The shuffle order is rebuilt because queue positions may have
		// shifted.
		mQueue.saveQueue();
		if (mShuffle)
			newShuffle();
		notifyData(mQueue.getQueuePos(), Constants.QUEUE);
	}

	/**
	 * DataReady callbacks touch views, so they always run on the main thread.
	 */
	private void notifyData(final int sel, final int id) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDataListener != null)
					mDataListener.dataReady(sel, id);
			}
		});
	}

	/*********************************MEDIA STORE*************************************************/
	public Cursor[] getGroupList(int provider) {
		ContentResolver cr = getContentResolver();
		// Playlists give two cursors, the media store's first; either cursor is null when its
		// provider does not answer. An unknown provider gives null.
		switch (provider) {
		case Constants.PLAYLIST_LIST:
			return new Cursor[] {
					cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, Constants.ms_playlist_proj, null, null, null),
					cr.query(GP_PLAYLISTS, Constants.gp_playlist_proj, null, null, null) };
		case Constants.ALBUMS_LIST:
			return new Cursor[] { cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Constants.album_proj,
					null, null, Constants.album_sort) };
		case Constants.ARTISTS_LIST:
			return new Cursor[] { cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, Constants.artist_proj,
					null, null, Constants.artist_sort) };
		case Constants.GENRES_LIST:
			return new Cursor[] { cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, Constants.genre_proj,
					Constants.genre_select, null, Constants.genre_sort) };
		default:
			return null;
		}
	}

	/**
	 * The tracks of the group at row sel of the provider's list, or every song for SONGS.
	 */
	public Cursor getGroupMembers(int provider, int sel) {
		ContentResolver cr = getContentResolver();
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Recorded before the lookup, so the observer can refresh this group later even if the
		// lookup fails.
		mSelections.put(provider, sel);
		if (provider == Constants.SONGS)
			return cr.query(media, Constants.track_proj, Constants.music_selection, null, null);
		Cursor[] lists = getGroupList(provider);
		if (lists == null)
			return null;
		// Playlist rows past the media store's belong to the second list.
		int row = sel;
		Cursor list = lists[0];
		// Example: with 3 media store playlists, sel 4 becomes row 1 of the second list. If the
		// first cursor is null, the row is not shifted and the result is null.
		if (list != null && row >= list.getCount() && lists.length > 1) {
			row -= list.getCount();
			list = lists[1];
		}
		Cursor members = null;
		if (list != null && list.moveToPosition(row)) {
			long id = list.getLong(0);
			String name = list.getString(1);
			switch (provider) {
			case Constants.PLAYLIST_LIST:
				// Media store members are found by playlist id. The second provider's members are
				// found under the path id/members.
				Uri uri = (list == lists[0]) ? MediaStore.Audio.Playlists.Members.getContentUri("external", id)
						: GP_PLAYLISTS.buildUpon().appendPath(String.valueOf(id)).appendPath("members").build();
				members = cr.query(uri, Constants.playlist_track_proj, null, null,
						MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
				break;
			case Constants.ALBUMS_LIST:
				// Albums and artists match their tracks by the list row's name, given as a
				// selection argument; genres match by id.
				members = cr.query(media, Constants.track_proj, Constants.album_track_selection, new String[] { name }, null);
				break;
			case Constants.ARTISTS_LIST:
				members = cr.query(media, Constants.track_proj, Constants.artist_track_selection, new String[] { name }, null);
				break;
			case Constants.GENRES_LIST:
				members = cr.query(MediaStore.Audio.Genres.Members.getContentUri("external", id), Constants.track_proj,
						null, null, null);
				break;
			}
		}
		// Every list cursor is closed here. The caller owns the returned members cursor, which is
		// null when no row matched.
		for (Cursor c : lists) {
			if (c != null)
				c.close();
		}
		return members;
	}

	public String getAlbumArtPath(String albumName) {
		String path = null;
		// The album is looked up by name, and only the first match's art path is used. The path is
		// null if there is no match or no cursor.
		Cursor c = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, Constants.album_proj,
				Constants.album_track_selection, new String[] { albumName }, null);
		if (c != null) {
			if (c.moveToFirst())
				path = c.getString(Constants.album_proj_albumArt);
			c.close();
		}
		return path;
	}

	/**
	 * Called on the main thread: sets the album's cover, or the album placeholder, at size x size.
	 */
	public void getAlbumBmpFromName(String albumName, int size, ImageView target) {
		String path = getAlbumArtPath(albumName);
		// Falls back to the album128 drawable when there is no art path or the file does not
		// decode. Either bitmap is then scaled to a square.
		Bitmap bmp = (path == null) ? null : BitmapFactory.decodeFile(path);
		if (bmp == null)
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.album128);
		target.setImageBitmap(Bitmap.createScaledBitmap(bmp, size, size, true));
	}
}
