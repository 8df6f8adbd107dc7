/*
 * Shows the playing track's title, artist, album and cover art with a seek bar and elapsed and
 * total times, and turns user drags on the bar into seek requests. The host activity must
 * implement PlayBackListener; onAttach casts it, and it supplies the current track and cover path
 * and receives seeks. The public setters only store values in fields and post newTrack or
 * updateProgress to the Handler made in onCreate, so the views are only touched inside those
 * runnables.
 */
package com.evdalin.viewfragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Track;

import java.util.Locale;

public final class PlaybackFragment extends SherlockFragment
{
	/**
	 * Static bitmap shown as the cover when the view is created, if one is set.
	 */
	private static Bitmap mCurrent = null;
	/**
	 * Cover edge in pixels; onCreateView sets it to a third of the screen height and newTrack caps
	 * it at 384 before scaling.
	 */
	private int mHeight = 384;
	/**
	 * Callbacks the host must provide: userSeek receives a position from 0 to 100 taken from the
	 * seek bar, and getAlbumArtPath may return null to select the default cover.
	 */
	public interface PlayBackListener
	{
		public void userSeek(float p);
		public Track getCurrentTrack();
		public String getAlbumArtPath(String albumName);
	}
	
	PlayBackListener cmd;
	private View playback_view;
    private ImageView mAlbumCoverView;
    private TextView mTitle;
    private TextView mAlbum;
    private TextView mArtist;
    private SeekBar  mSeekBar;
    private TextView tvElapsed;
    private TextView tvDuration;
    private Track mTrack; 
    private SherlockFragmentActivity mActivity;
    private Handler  mHandler;
    /**
     * Last reported times, read by updateProgress.
     */
    private int mElapsed = 0;
    private int mDuration = 0;
    /**
     * Bar position on the seek bar's 0 to 1000 scale.
     */
    private int mProgress = 0;
    /**
     * Default cover decoded in onCreate, used when there is no art path or decoding or scaling
     * fails.
     */
    private static Bitmap mDefaultBmp;
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        cmd = (PlayBackListener) activity;
    }
    private Track getCurrent()
    {
    	return cmd.getCurrentTrack();
    }
    /**
     * Null is ignored; otherwise the labels and cover are refreshed by newTrack on the handler.
     */
    public void setTrack(Track track)
    {
    	if (track!=null)
    	{
    		mTrack = track;
    		mHandler.post(newTrack);
    	}
    }
    
    /**
     * Clamps elapsed to duration, then scales to 0 to 1000; e.g. elapsed 90 of 180 gives
     * 1000*90/180 = 500. A duration of zero or less gives 0, avoiding division by zero. Does
     * nothing before onCreate has made the handler.
     */
    public void setTrackProgress(int elapsed, int duration)
    {
    	if (mHandler!=null)
    	{
    		if (elapsed>duration)
    			mElapsed = duration;
    		else 
    			mElapsed = elapsed;
    		mDuration = duration;
    		if (mDuration<=0)
    			mProgress = 0;
    		else
    			mProgress = (1000*mElapsed)/mDuration;
    		mHandler.post(updateProgress);
    	}
    }
    /**
     * Resets all values so both times show 0:00 and the bar is empty.
     */
    public void setPlayStopped()
    {
    	mProgress = 0;
    	mElapsed = 0;
    	mDuration = 0;
		mHandler.post(updateProgress);
    }
    private Runnable newTrack = new Runnable()
    {
		@Override
		public void run()
		{
	    	if (mTrack!=null)
	    	{
	    		mTitle.setText(mTrack.getName());
	    		mArtist.setText(mTrack.getArtist());
	    		mAlbum.setText(mTrack.getAlbumName());
	    		
	            String artpath = cmd.getAlbumArtPath(mTrack.getAlbumName());
	            if (artpath==null)
	            	mAlbumCoverView.setImageBitmap(mDefaultBmp);
	            else
	            {
	                // E.g. a 1920-pixel-high screen gives 640 in onCreateView, reduced to 384
	                // here.
	                if (mHeight>384)
	                	mHeight = 384;
	            	Bitmap art = BitmapFactory.decodeFile(artpath);
	                if (art!=null)
	                {
	                	// Scales to an mHeight square whatever the source aspect ratio, with
	                	// filtering.
	                	Bitmap scaled = Bitmap.createScaledBitmap(art, mHeight, mHeight, true);
	                	if (scaled!=null)
	                		mAlbumCoverView.setImageBitmap(scaled);
	                	else
	                		mAlbumCoverView.setImageBitmap(mDefaultBmp);
	                }
	                else
	                	mAlbumCoverView.setImageBitmap(mDefaultBmp);
	            }
	    	}	
		}
    	
    };
    private Runnable updateProgress = new Runnable()
    {

		@Override
		public void run() 
		{
			// Minutes and two-digit seconds; e.g. 125 gives 125/60 = 2 and 125-120 = 5, shown as
			// 2:05.
			String stre = String.format(Locale.US, "%d:%02d", mElapsed/60, mElapsed-(mElapsed/60)*60);
			String strd = String.format(Locale.US, "%d:%02d", mDuration/60, mDuration-(mDuration/60)*60);
			// Skipped until onCreateView has found the views.
			if (mSeekBar!=null)
			{
				mSeekBar.setProgress(mProgress);
				tvElapsed.setText(stre);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)tvElapsed.getLayoutParams();
				// Moves the elapsed label with the thumb; dividing by 1100 keeps it short of the
				// right end, e.g. a 1100-pixel bar at 500 gives a 500-pixel margin and at 1000
				// gives 1000.
				rlp.leftMargin = mSeekBar.getWidth()*mProgress/1100;
				tvElapsed.setLayoutParams(rlp);
				tvDuration.setText(strd);
			}
		}
    	
    };
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = (SherlockFragmentActivity)getActivity();
        mHandler = new Handler();
        mDefaultBmp = BitmapFactory.decodeResource(getResources(), R.drawable.song384);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		playback_view = inflater.inflate(R.layout.playback_view, container, false);
        {
        	DisplayMetrics dm = new DisplayMetrics();
        	mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        	mHeight = dm.heightPixels/3;
        }
        mSeekBar = (SeekBar) playback_view.findViewById(R.id.seekBar_Progress);
        // Matches the 0 to 1000 range of mProgress.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags are reported, so setProgress from updateProgress does not loop
				// back as a seek; progress 500 becomes 50.0.
				if (fromUser)
					cmd.userSeek(progress/10.0f);
			}
        });
        
        mAlbumCoverView = (ImageView) playback_view.findViewById(R.id.playback_album_image);
        mTitle = (TextView) playback_view.findViewById(R.id.playback_title);
        mArtist  = (TextView) playback_view.findViewById(R.id.playback_artist);
        mAlbum = (TextView) playback_view.findViewById(R.id.playback_album);
        tvElapsed = (TextView) playback_view.findViewById(R.id.textView_Elapsed);
        tvDuration = (TextView) playback_view.findViewById(R.id.textView_Duration);
		if (mCurrent!=null)
			mAlbumCoverView.setImageBitmap(mCurrent);
       	// Fills the views from the host's current track after one second.
       	mTrack = getCurrent();
       	mHandler.postDelayed(newTrack, 1000);
		return playback_view;
	}
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
}
