/*
 * Shows the current track's name, artist and album above a progress bar that runs from 0 to 100,
 * and reports taps to the host activity through TickerListener. Both views start hidden.
 * setTrackProgress turns elapsed time into a percentage and posts updateTicker, which makes the
 * views visible and applies the value. newTrack asks the activity for the current track while none
 * is set and retries every second until one arrives. Pending runnables are removed on pause, and
 * onStop clears the track and listener, so resuming fetches the track again.
 */
package com.evdalin.viewfragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Track;

public final class TickerFragment extends SherlockFragment {
	public interface TickerListener {
		public void tickerClicked();
		public Track getCurrentTrack();
	}
	
	private ProgressBar mProgressBar;
	private TextView mTitle;
	private View playback_view;
	/**
	 * Percentage from 0 to 100, written by setTrackProgress and applied by updateTicker on the
	 * handler.
	 */
	private int mProgress  = 0;
	private Track mTrack = null;
	private Handler mHandler;
	TickerListener cmd;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
	/**
	 * A null track is ignored, leaving the current title in place; mHandler must already exist, so
	 * this needs onCreate to have run.
	 */
	public void setTrack(Track track) {
		if (track != null) {
		    mTrack = track;
			mHandler.post(newTrack);
		}
	}
	
	private Runnable newTrack = new Runnable() {
		public void run() {		
		    if (mTrack == null) {
		        mTrack = cmd.getCurrentTrack();
		    }
		    if (mTrack == null) {
				mHandler.postDelayed(newTrack,1000);
			}
			else {
			    // The three fields are joined with eight spaces between each.
			    mTitle.setText(mTrack.getName()+ "        " + mTrack.getArtist() + "        " + mTrack.getAlbumName());
			    mTitle.setSelected(true);
			}
		}
	};

	

	public void setTrackProgress(int elapsed, int total) {
		if (total <= 0) {
		    mProgress = 0;
		}
		else {
		    // Example: elapsed 45 and total 180 give 4500 / 180 = 25; integer division truncates,
		    // so 179 of 180 gives 99.
		    mProgress = (elapsed * 100) / total;
		}
		// Clamps the result when elapsed runs past total, for example 200 of 180 would give 111.
		if (mProgress > 100)
		{
		    mProgress = 100;
		}
		if (mHandler != null) {
		    mHandler.post(updateTicker);
		}
	}
	
	/**
	 * Hides both views; the next updateTicker run shows them again.
	 */
	public void setPlayStopped() {
		if (mProgressBar != null)
		{
		    mProgressBar.setVisibility(View.GONE);
		}
		if (mTitle != null) {
		    mTitle.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmd = (TickerListener) getActivity();
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		playback_view = inflater.inflate(R.layout.ticker_layout, container, false);
		mProgressBar = (ProgressBar) playback_view.findViewById(R.id.progressBar_Ticker);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.GONE);
		mTitle = (TextView) playback_view.findViewById(R.id.textView_TickerTitle);
		mTitle.setVisibility(View.GONE);
		playback_view.setOnClickListener(mClick);
		cmd = (TickerListener) getActivity();
		// Fetches the track at once, and newTrack shows it after one second, or keeps retrying if
		// it is still null.
		mTrack =  cmd.getCurrentTrack();
		mHandler.postDelayed(newTrack,1000);
		return playback_view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		cmd = (TickerListener) getActivity();
		// onStop clears the click listener
		if (playback_view != null) {
			playback_view.setOnClickListener(mClick);
		}
		mHandler.post(newTrack);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(newTrack);
		mHandler.removeCallbacks(updateTicker);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (playback_view != null) {
			playback_view.setOnClickListener(null);
		}
		// Clearing the track makes newTrack ask the activity again on the next resume.
		mTrack = null;
		cmd = null;
	}
	
	
	
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cmd.tickerClicked();
		}
	};

	private Runnable updateTicker = new Runnable() {
		public void run() {		
			if (mProgressBar.getVisibility() == View.GONE) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
			if (mTitle.getVisibility() == View.GONE) {
				mTitle.setVisibility(View.VISIBLE);
			}
			mProgressBar.setProgress(mProgress);
			mTitle.setSelected(true);
			// While there is no track and a listener is set, newTrack is scheduled 100 ms later to
			// fetch and show it.
			if(mTrack == null && cmd != null) {
				cmd.getCurrentTrack();
				mHandler.postDelayed(newTrack,100);
			}
		}
	};
}
