/*
 * Shows the host activity's song cursor in a list and passes play and queue requests back to that
 * activity, which must implement SongInterface. Once the view exists, a handler asks the activity
 * for a cursor every 250 ms until one arrives. update_tracks then binds it through a
 * SimpleCursorAdapter showing title and artist, and scrolls back to the saved row. A touch
 * listener records whether a press hit the row's plus area, and the item click then either opens
 * the queue/play context menu or plays the track. The first visible row is saved to per-tag
 * preferences on pause and read back on resume.
 */
package com.evdalin.viewfragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Track;

public final class SongsFragment extends SherlockFragment {
	public interface SongInterface {
		public Cursor requestSongs();
		public void playTrack(Track track, boolean delHistory);
		public void queueTrack(Track track);
	}
	
	/**
	 * Host activity cast in onCreate and cleared in onDestroy; getSongs checks it for null before
	 * asking for songs.
	 */
	SongInterface send_cmd;
	
	private SherlockFragmentActivity mActivity;
	private View mSongsView;
	private ListView mListView;
	private CursorAdapter mAdapter;
	
	private Cursor mCursor;
	private int mPosition;
	private String mTag;
	private Handler mHandler;
	/**
	 * Set on each ACTION_DOWN by the touch listener and read by the item click that follows the
	 * same tap.
	 */
	private boolean mHitPlus = false;
	/**
	 * Static, so every instance shares it; it is set from the first item of tracks_menu when the
	 * menu is built, and onContextItemSelected compares against it to pick out this menu's items.
	 */
	private static int mGroupID;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
	/**
	 * Moves the cursor to the clicked row and reads column 0 as the id and columns 1 to 4 as
	 * strings, so the cursor must carry at least five columns.
	 */
	private void onQueueTrack(int sel)
	{
		if (mCursor != null) {
			mCursor.moveToPosition(sel);
			Track track = new Track(mCursor.getLong(0), mCursor.getString(1),
					mCursor.getString(2), mCursor.getString(3), mCursor.getString(4));	
			send_cmd.queueTrack(track);
		}

	}

	/**
	 * Same row-to-Track mapping as onQueueTrack; isLongClicked is passed as delHistory, true from
	 * the context menu and false from a plain click.
	 */
	private void onPlayTrack(int sel, boolean isLongClicked) {
		if (mCursor != null) {
			mCursor.moveToPosition(sel);
			Track track = new Track(mCursor.getLong(0), mCursor.getString(1),
					mCursor.getString(2), mCursor.getString(3), mCursor.getString(4));
			send_cmd.playTrack(track, isLongClicked);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (SherlockFragmentActivity) getActivity();
		// The host activity must implement SongInterface or this cast throws ClassCastException.
		send_cmd = (SongInterface)getActivity();
		mHandler = new Handler();
		mTag = getTag();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCursor = null;
		mTag = null;
		mHandler = null;
		send_cmd = null;
		mActivity = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSongsView = inflater.inflate(R.layout.songs_view, container, false);
		mListView = (ListView) mSongsView.findViewById(R.id.song_track_list);
		
		// A touch in the rightmost 88 pixels of a row counts as a hit on its "plus" button
		mListView.setOnTouchListener(new View.OnTouchListener() {	   
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            // Example: on a 480-pixel-wide list, any press with x above 392 sets the flag.
		            if(event.getX() > (v.getWidth() - 88))
		            {
		            	mHitPlus  = true;
		            }
		            else
		            {
		            	mHitPlus = false;
		            }
		        }
		        // Returning false leaves the event unconsumed, so the list still handles the tap
		        // and fires its item click.
		        return false;
		    }
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mHitPlus)
				{
					mHitPlus = false;
					v.showContextMenu();
				}
				else
				{
					onPlayTrack(position, false);
				}
			}
		});
		registerForContextMenu(mListView);
		// Starts the polling loop 250 ms after the view is built; getSongs reschedules itself
		// until a cursor is available.
		mHandler.postDelayed(getSongs,250);

		return mSongsView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending getSongs or update_tracks runs so they cannot reach the list after it
		// is released.
		mHandler.removeCallbacksAndMessages(null);
		if (mListView != null) {
			mListView.setOnItemClickListener(null);
			mListView.setOnTouchListener(null);
			unregisterForContextMenu(mListView);
		}
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
		mListView = null;
		mSongsView = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}
	
	/**
	 * Retries every 250 ms while mCursor is still null, including when send_cmd has been cleared;
	 * once a cursor is set it posts update_tracks exactly once.
	 */
	private Runnable getSongs = new Runnable() {
		public void run(){
			if (send_cmd != null) {
			    mCursor = send_cmd.requestSongs();
			}
			if( mCursor == null ) {
				mHandler.postDelayed(getSongs,250);
			} else {				
				mHandler.post(update_tracks);
			}
		}
	};

	/**
	 * Builds a fresh adapter on each run and binds the "title" and "artist" columns to the row
	 * views; with no activity attached it retries after 500 ms, and a saved position of 0 is left
	 * as is.
	 */
	private Runnable update_tracks = new Runnable() {
		public void run(){
			Activity activity = getActivity();

			if( activity != null ) {
				mAdapter = new SimpleCursorAdapter(activity,R.layout.songslist_item_layout, null, new String[] {
						"title", "artist" }, new int[] { R.id.row_title, R.id.row_extra }, Adapter.NO_SELECTION);
				mListView.setAdapter(mAdapter);
			    mAdapter.swapCursor(mCursor);
				if (mPosition > 0) {
					mListView.setSelection(mPosition);
				}
			}
			else {
				mHandler.postDelayed(update_tracks,500);				
			}
		}
	};
	
	/**
	 * Replaces the cursor and rebinds it on the handler, so it must only be called after onCreate
	 * has created mHandler.
	 */
	public void setTracks(Cursor tracks) {
		mCursor = tracks;
		mHandler.post(update_tracks);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Preferences file is the fragment tag plus ".dat", opened in mode 0 (private); the
		// position defaults to 0 when nothing has been stored yet.
		SharedPreferences settings = mActivity.getSharedPreferences(mTag.concat(".dat"), 0);
		mPosition = settings.getInt(getString(R.string.mSelected_Item), 0);
	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		int position;
		if (mListView != null) {
		    // Stores the first visible row rather than a selection, so on return the list scrolls
		    // that row to the top.
		    position =  mListView.getFirstVisiblePosition();
		    SharedPreferences settings = mActivity.getSharedPreferences(mTag.concat(".dat"), 0);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt(getString(R.string.mSelected_Item), position);
		    editor.commit();
		}
	
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mActivity.getMenuInflater().inflate(R.menu.tracks_menu,menu);
		mGroupID = menu.getItem(0).getGroupId();

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Items from other groups go to super, so menus belonging to other fragments are left to
		// them.
		if (item.getGroupId() == SongsFragment.mGroupID) {
			if (info != null)
			{
				switch (item.getItemId()) {
				case R.id.queue_track:
					onQueueTrack(info.position);
					return true;
			
				case R.id.play_track:
					onPlayTrack(info.position,true);
					return true;
				}
			}
		}
		return super.onContextItemSelected(item);
	}
}
