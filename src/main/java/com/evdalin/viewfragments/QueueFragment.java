/*
 * Shows the play queue as a horizontally scrolling strip of cover tiles, highlights the current
 * track, and turns taps and context-menu choices into calls on the host activity, which must
 * implement QueueListener. The updateQueue runnable tears down and rebuilds the strip from
 * mATracks on the Handler, retrying after a delay while the queue is missing or empty or the view
 * has no height yet. The host pushes data in through setQueue and setCurrentTrack; the latter
 * drives the stopAnim and startAnim pair that moves a blue highlight. onResume schedules a
 * rebuild; onPause cancels it and drops the listener and queue.
 */
package com.evdalin.viewfragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Track;
import com.evdalin.media.TrackGroup;

import java.util.ArrayList;

public final class QueueFragment extends SherlockFragment
{
	public interface QueueListener
	{
		/**
		 * Called for each tile with the tile height as dim and the tile's cover ImageView as
		 * target.
		 */
		public void getAlbumBitmap(String albumName, int dim, ImageView target);
		// get the current play queue from the queue listener
		public void requestQueue();
		// get the current track index
		public void  requestCurrentIndex();
		// Select the item identified by sel to play
		public void queueItemPlay(int sel);
		// Remove item identified by sel from the queue
		public void queueItemRemove(int sel);
		// clear the entire queue
		public void emptyQueue();
	};
	
	/**
	 * Set in onAttach and onResume and cleared in onPause, so each wrapper below checks it for
	 * null.
	 */
	QueueListener cmd;
	private Handler mHandler = new Handler();
	/**
	 * Tile height, read from the fragment view at rebuild time; it is 0 until layout has happened.
	 */
	private int mHeight = 0;
	/**
	 * Drop-down icon drawn on each tile; tapping it opens the context menu.
	 */
	private Bitmap mThumb = null;
	private LinearLayout mQueueGallery; 
	private HorizontalScrollView mScrollView; 
	private View mView;
	private ArrayList<Track> mATracks;
	/**
	 * Tile painted by startAnim, or null; cleared by stopAnim and updateQueue.
	 */
	private RelativeLayout mToAnimate = null;
	/**
	 * Queue index the context menu acts on, set by a cover tap or an icon tap.
	 */
	private int mSelectedItem = 0;
	/**
	 * Index startAnim will highlight, set by setCurrentTrack.
	 */
	private int mAnimatedItem = 0;
	/**
	 * Group of the inflated queue menu, so context items from other menus are passed on.
	 */
	private int mGroupID;
	private Activity mFragActivity;

	@Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        cmd = (QueueListener) activity;
    }
	/*
	 * Convert item list clicks to appropriate call to the main application
	 */
	private void onItemPlay(int sel)
	{
		if (cmd!=null)
			cmd.queueItemPlay(sel);
	}
	private void onItemRemove(int sel)
	{
		if (cmd!=null)
			cmd.queueItemRemove(sel);
	}
	private void onEmptyQueue()
	{
		if (cmd!=null)
			cmd.emptyQueue();
	}
	private void onGetAlbumBitmap(String albumName, int dim, ImageView target)
	{
		if (cmd!=null)
			cmd.getAlbumBitmap(albumName, dim, target);
	}
	private void getQueue()
	{
		if (cmd!=null)
			cmd.requestQueue();
	}
	/*
	 * Ask main thread for index of current track.
	 */
	private void getCurrentTrackIndex()
	{
		if (cmd!=null)
			cmd.requestCurrentIndex();
	}
	
	private Runnable stopAnim = new Runnable()
	{

		@Override
		public void run()
		{
			if (mToAnimate!=null)
			{
	        	try
	        	{
	        		// If setBackgroundDrawable is missing at run time, a transparent color is used
	        		// instead.
	        		mToAnimate.setBackgroundDrawable(null);
	        	}
	        	catch (java.lang.NoSuchMethodError exc)
	        	{
	        		mToAnimate.setBackgroundColor(Color.argb(0, 0, 0, 0));
	        	}
	        	mToAnimate = null;
			}
		}
		
	};
	private Runnable startAnim = new Runnable()
	{

		@Override
		public void run()
		{
			// The scroll view's only child is the tile row from updateQueue; the tile at
			// mAnimatedItem is scrolled into view and painted opaque blue.
			LinearLayout ll = (LinearLayout)mScrollView.getChildAt(0);
			if (ll!=null)
			{
				RelativeLayout rl = (RelativeLayout) ll.getChildAt(mAnimatedItem);
				if (rl!=null)
				{
					mScrollView.scrollTo(rl.getLeft(), rl.getTop());
					rl.setBackgroundColor(Color.argb(255, 0, 0, 255));
					mToAnimate = rl;
				}
			}
		}
		
	};
	private Runnable updateQueue = new Runnable()
	{

		@Override
		public void run()
		{
			// Resets the highlighted tile to black before its views are discarded.
			if (mToAnimate!=null)
			{
				mToAnimate.setBackgroundColor(Color.argb(255, 0, 0, 0));
				mToAnimate = null;
			}
			mQueueGallery = (mView == null) ? null : (LinearLayout) mView.findViewById(R.id.queue_gallery);
			if (mQueueGallery!=null)
			{
				if (mScrollView!=null)
				{
					LinearLayout ll = (LinearLayout)mScrollView.getChildAt(0);
					if (ll!=null)
					{
						// Child 0 of each tile is the cover and child 2 the drop-down icon, with
						// the title at 1, so their listeners and bitmaps are released before the
						// tile is emptied.
						for (int i=0; i<ll.getChildCount(); i++)
						{
							// Whoops -- "relatively" speaking, we have a lot of views to clean up...
							RelativeLayout rly = (RelativeLayout) ll.getChildAt(i);
							if (rly!=null)
							{
								ImageView iv = (ImageView) rly.getChildAt(0);
								if (iv!=null)
								{
									iv.setOnClickListener(null);
									iv.setImageBitmap(null);
								}
								ImageView iv1 = (ImageView) rly.getChildAt(2);
								if (iv1!=null)
								{
									iv1.setOnClickListener(null);
									iv1.setImageBitmap(null);
								}
								rly.removeAllViews();
							}
						}
					}
				}
				mQueueGallery.removeAllViews();
				// No queue yet: asks the host for it and checks again in 250 ms.
				if (mATracks==null)
				{
					getQueue();
					mHandler.postDelayed(updateQueue, 250);
				}
				/*
				 * The queue may exist but still be empty;
				 * try again after a delay.
				 */
				else if (mATracks.size()<=0)
					mHandler.postDelayed(updateQueue, 500);
				else
				{
					// A height of 0 means the view is not laid out yet; otherwise it sizes every
					// tile.
					mHeight = mView.getHeight();
					if (mHeight>0)
					{
						int h = mHeight;
						
						// Tiles are h*12/9 wide and h high, e.g. h = 180 gives 240 by 180; the
						// cover is a centred h square and the title spans h at the bottom.
						RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(h*12/9, h);
						RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(h, h);
						ilp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
						RelativeLayout.LayoutParams tvp = new RelativeLayout.LayoutParams(h,ViewGroup.LayoutParams.WRAP_CONTENT);
						tvp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
						tvp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);						
						mScrollView = new HorizontalScrollView(mQueueGallery.getContext());
						mScrollView.setHorizontalScrollBarEnabled(false);
						mScrollView.setPadding(10, 0, 10, 0);
						LinearLayout layout = new LinearLayout(mView.getContext());
						layout.setLayoutParams(rp);
						layout.setGravity(Gravity.CENTER);
						for (int i=0; i<mATracks.size(); i++)
						{
							RelativeLayout rl = new RelativeLayout(mView.getContext());
							rl.setLayoutParams(rp);
							rl.setGravity(Gravity.CENTER);
							ImageView imageView = new ImageView(rl.getContext());
							imageView.setLayoutParams(ilp);
							onGetAlbumBitmap(mATracks.get(i).getAlbumName(), h, imageView);
							// The cover's id is its queue index, read back in the click listener.
							imageView.setId(i);
							imageView.setOnClickListener(new View.OnClickListener()
							{
			
								@Override
								public void onClick(View v)
								{
									mSelectedItem = v.getId();
									onItemPlay(mSelectedItem);
									
								}
				    		});
							rl.addView(imageView);
							RelativeLayout.LayoutParams thumblayout = new RelativeLayout.LayoutParams(h/3, h/3);
							thumblayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
							// The icon aligns to the right of the view with id i, this tile's
							// cover; RelativeLayout treats an anchor of 0 as no rule, so the first
							// tile aligns to its parent's right edge with a wider margin.
							if (i!=0)
							{
								thumblayout.addRule(RelativeLayout.ALIGN_RIGHT, i);
								thumblayout.setMargins(0, 0, 10, 10);
							}
							else
							{
								thumblayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
								thumblayout.setMargins(0, 0, 20, 10);
							}
							ImageView thumbView = new ImageView(rl.getContext());
							thumbView.setLayoutParams(thumblayout);
							thumbView.setImageBitmap(mThumb);
							// The index is kept in the tag so the click records which item the
							// context menu refers to.
							thumbView.setTag(new Integer(i));
							thumbView.setOnClickListener(new View.OnClickListener()
							{
			
								@Override
								public void onClick(View v)
								{
									mSelectedItem = (Integer)v.getTag();
									v.showContextMenu();
								}
				    		});
							
							TextView textview = new TextView(rl.getContext());
							textview.setLayoutParams(tvp);
							textview.setPadding(0, 5, 0, 5);
							textview.setTextSize(10.0f);
							// Semi-opaque black behind the title so it reads over the cover.
							textview.setBackgroundColor(0xbf000000);
							textview.setMaxLines(2);
	
							textview.setGravity(Gravity.CENTER);
							textview.setText(mATracks.get(i).getName());
							rl.addView(textview);
							rl.addView(thumbView);
							layout.addView(rl);
						}
						mScrollView.addView(layout);
						mQueueGallery.addView(mScrollView);
						// Asks the host for the current index once the strip exists, so a
						// highlight can be placed.
						getCurrentTrackIndex();
					}
					else
						mHandler.postDelayed(updateQueue, 500);
				}
			}
		}
		
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// No view is returned when there is no container.
    	if (container==null)
    		return null;
    	mFragActivity = getActivity();
    	mView = inflater.inflate(R.layout.queue_layout, container, false);
		
		mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.drop_down);
    	// The menu is registered on the whole fragment view; the icons open it through
    	// showContextMenu.
    	registerForContextMenu(mView);
    	return mView;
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
		mFragActivity = getActivity();
		cmd = (QueueListener) mFragActivity;
		// The listener is read again because onPause clears it; the rebuild waits 100 ms.
		mHandler.postDelayed(updateQueue, 100);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// onResume posts the rebuild again
		mHandler.removeCallbacks(updateQueue);
		if (mQueueGallery!=null)
			mQueueGallery.removeAllViews();
		mQueueGallery = null;
		// With the queue dropped, the next rebuild requests it from the host again.
		mATracks = null;
		cmd = null;
		mFragActivity = null;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		mFragActivity.getMenuInflater().inflate(R.menu.queue_menu, menu);
		// Items in this menu are taken to share the first item's group.
		mGroupID = menu.getItem(0).getGroupId();
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getGroupId()==mGroupID)
		{
			switch (item.getItemId())
			{
				case R.id.play_queue_item:
				{
					onItemPlay(mSelectedItem);
					return true;
				}
				case R.id.remove_queue_item:
				{
					onItemRemove(mSelectedItem);
					return true;
				}
				case R.id.remove_entire_queue:
				{
					onEmptyQueue();
					return true;
				}
				default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}
	public void setQueue(TrackGroup tracks)
	{
		// Replaces the queue, resets the selection, cancels every pending runnable on the handler,
		// including retries and highlight steps, and schedules a fresh rebuild in 100 ms.
		mATracks = tracks.getMembers();
		mSelectedItem = 0;
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(updateQueue, 100);
	}
	/**
	 * Cancels a pending highlight and clears the current one.
	 */
	public void setPlayStopped()
	{
		mHandler.removeCallbacks(startAnim);
		mHandler.post(stopAnim);
	}
	public void setCurrentTrack(int sel)
	{
		// Ignored until a strip is built and for out-of-range indexes, e.g. with 5 tracks only 0
		// to 4; clears the old highlight now and paints the new one 500 ms later.
		if ((mATracks!=null)&&(mScrollView!=null)&&(sel>=0)&&(sel<mATracks.size()))
		{
			mHandler.removeCallbacks(startAnim);
			mAnimatedItem = sel;
			mHandler.post(stopAnim);
			mHandler.postDelayed(startAnim, 500);
		}
	}
}
