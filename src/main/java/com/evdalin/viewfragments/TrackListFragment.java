/*
 * Lists tracks from a cursor handed in through setTracks and sends play and queue requests to the
 * parent fragment, which must implement OnTrackSelected. Rows show only the title column. A touch
 * in the plus area opens the tracks_menu context menu, and any other click plays the track with
 * isLongClicked false. From the context menu the user can queue the track or play it with true.
 * clearTracks and onDestroyView detach the cursor from the adapter and drop references. No view is
 * built when there is no container.
 */
package com.evdalin.viewfragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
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
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Track;

public class TrackListFragment extends SherlockFragment {
	public interface OnTrackSelected {
		public void queueTrack (Track track);
		public void playTrack(Track track, boolean isLongClicked);
		
	}
	private Cursor mCTracks;
	private SimpleCursorAdapter mTrackAdapter;
	private ListView mListView;
	OnTrackSelected send_cmd;
	private Activity mActivity;
	private View mView;
	private boolean mHitPlus = false;
	/**
	 * Static and shared by every instance; set when the context menu is inflated and checked in
	 * onContextItemSelected.
	 */
	private static int mGroupID;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	
	    // The listener is the parent fragment, not the activity; onCreateView casts it again
	    // because onDestroyView sets it to null.
	    send_cmd = (OnTrackSelected)getParentFragment();
	}


	
	/**
	 * Reads column 0 as the id and columns 1 to 3 as name, artist and album. Column 4 becomes the
	 * path only when the cursor has more than four columns, so a four-column cursor yields a null
	 * path.
	 */
	private void onQueueTrack(int sel)
	{
		if (mCTracks != null) {
			mCTracks.moveToPosition(sel);
			Track track = new Track();
			track.setID(mCTracks.getLong(0));
			track.setName(mCTracks.getString(1));
			track.setArtist(mCTracks.getString(2));
			track.setAlbum(mCTracks.getString(3));
			if (mCTracks.getColumnCount() > 4) {
				track.setPath(mCTracks.getString(4));
			}
			else {
				track.setPath(null);
			}
			send_cmd.queueTrack(track);
		}

	}

	/**
	 * Same row-to-Track mapping as onQueueTrack, then hands the track to the parent with the click
	 * kind.
	 */
	private void onPlayTrack(int sel, boolean isLongClicked) {
		if (mCTracks != null) {
			mCTracks.moveToPosition(sel);
			Track track = new Track();
			track.setID(mCTracks.getLong(0));
			track.setName(mCTracks.getString(1));
			track.setArtist(mCTracks.getString(2));
			track.setAlbum(mCTracks.getString(3));
			if (mCTracks.getColumnCount() > 4) {
				track.setPath(mCTracks.getString(4));
			}
			else {
				track.setPath(null);
			}
			send_cmd.playTrack(track,isLongClicked);
		}

	}


	/**
	 * Creates a new adapter on every call and binds only the "title" column; mListView must exist,
	 * so this needs onCreateView to have returned a view.
	 */
	public void setTracks(int provider, int selection, Cursor tracks) {
		mCTracks = tracks;
		mTrackAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.listview_item_layout, null, new String[] { "title" },
				new int[] { R.id.row_title }, Adapter.NO_SELECTION);
		mListView.setAdapter(mTrackAdapter);
		mTrackAdapter.swapCursor(mCTracks);
	}
	/**
	 * Does nothing when no adapter exists yet, so mCTracks is then left unchanged.
	 */
	public void clearTracks() {
		if (mTrackAdapter != null) {
		    mTrackAdapter.swapCursor(null);
		    mCTracks = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, no view is inflated and none of the listeners below are set.
        if (container == null) {
            return null;
        }
        mView = inflater.inflate(R.layout.tracks_layout, container,false);  
        mListView = (ListView)mView.findViewById(R.id.listview_tracks);		
		send_cmd = (OnTrackSelected)getParentFragment();
		mActivity = getActivity();
		
		// A touch in the rightmost 88 pixels of a row counts as a hit on its "plus" button
		mListView.setOnTouchListener(new View.OnTouchListener() {	   
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        if (event.getAction() == MotionEvent.ACTION_DOWN) 
		        {
		            // Example: on a 480-pixel-wide list, a press with x above 392 counts as a plus
		            // hit.
		            if(event.getX() > (v.getWidth() - 88))
		            {
		            	mHitPlus  = true;
		            }
		            else
		            {
		            	mHitPlus = false;
		            }
		        }
		        // Not consuming the touch lets the list go on to fire the item click that reads
		        // mHitPlus.
		        return false;
		    }
		}
		);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (mHitPlus){
					mHitPlus = false;
					v.showContextMenu();
				}
				else {
					onPlayTrack(position, false);
				}
			}
		});
		registerForContextMenu(mListView);			
		// Long-press is off, so the context menu opens only through the plus area. It follows
		// registerForContextMenu, which turns long-press on.
		mListView.setLongClickable(false);
		return mView;
	}
	

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mTrackAdapter !=null)
		{
			mTrackAdapter.swapCursor(null);
			mTrackAdapter = null;
		}
		if (mListView != null) {
			mListView.setAdapter(null);
			mListView.setOnItemClickListener(null);
			mListView.setOnTouchListener(null);
			// The context-menu listener is cleared directly as well as through
			// unregisterForContextMenu.
			mListView.setOnCreateContextMenuListener(null);
			unregisterForContextMenu(mListView);
			mListView = null;
		}
		mCTracks = null;
		send_cmd = null;
		mActivity = null;
		mView = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		mActivity.getMenuInflater().inflate(R.menu.tracks_menu,menu);
		// Records the menu's group so selections from menus built elsewhere can be told apart.
		mGroupID = menu.getItem(0).getGroupId();

	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Items outside this group, or with no adapter info, fall through to super.
		if (item.getGroupId() == TrackListFragment.mGroupID) {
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
