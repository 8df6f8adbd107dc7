/*
 * Shows a horizontally scrolling gallery of groups taken from cursors that the host activity
 * supplies, with a child TrackListFragment beneath it. The host must implement GalleryListener.
 * onRequestGroupList asks the host for the group cursors and retries every 500 ms until the first
 * cursor has rows, then posts update_gallery or update_playlists to build the adapter and the
 * scroll view. Selecting an item records its position, highlights it, and after a 500 ms pause
 * reports the group to the host. Clicking an item opens a context menu whose queue and play
 * actions hand the current track cursor to the host. The selected positions for four fragment
 * indexes are saved to SharedPreferences on pause and read back on resume.
 */
package com.evdalin.viewfragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evdalin.adapters.ImageArrayAdapter;
import com.evdalin.adapters.RotatingHorizontalScrollView;
import com.evdalin.audiozesttrial.R;
import com.evdalin.media.Constants;
import com.evdalin.media.Track;

/**
 * Also acts as the track list's OnTrackSelected listener and forwards both of its calls to the
 * host unchanged.
 */
public final class GalleryFragment extends SherlockFragment implements TrackListFragment.OnTrackSelected {
	/**
	 * Carries the delayed reload retries and the gallery rebuild runnables; onPause clears
	 * everything queued on it.
	 */
	private Handler mHandler = new Handler();
	private LinearLayout mGallery;
	private View mAudioView;
	private RelativeLayout mSelectedView;
	private ViewGroup mParentView;
	private TrackListFragment mTracks;
	private RotatingHorizontalScrollView mView;
	private SherlockFragmentActivity mActivity;
	private ImageArrayAdapter mImageArrayAdapter;
	private FragmentManager mFM;
	/**
	 * Group cursors from the host: update_gallery uses only slot 0, while update_playlists shows
	 * slot 0, slot 1 or both merged.
	 */
	private Cursor[] mCursor;
	// Gallery parameters
	private int mSelectedGroup[] = new int[4];
	/**
	 * Kind of list requested from the host, and also passed back with each group selection.
	 */
	private int mContentProvider = 0;
	/**
	 * Index into mSelectedGroup and into both menu title arrays, so it must stay within 0 to 3 and
	 * within those arrays.
	 */
	private int mFragIndex = 0;
	private Animation grow = null;
	/**
	 * Group id of the inflated gallery menu, used to recognise this fragment's items in
	 * onContextItemSelected.
	 */
	private int mGroupID;
	/**
	 * Last track cursor passed to setTracks; the context menu queues or plays it.
	 */
	private Cursor mTrackCursor;
	/**
	 * Screen density, used to turn the -30 spacing into pixels, e.g. a density of 2.0 gives -60
	 * px.
	 */
	private float mDensity;

	public GalleryFragment() {
		// initialize variables
		mCursor = new Cursor[2];
	}

	/**
	 * Host listener, assigned in onAttach and again in onCreateView and cleared in onDestroyView;
	 * onRequestGroupList waits while it is null.
	 */
	GalleryListener cmd;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement GalleryListener.
		cmd = (GalleryFragment.GalleryListener) activity;
	}

	public interface GalleryListener {
		Cursor[] requestGroupList(int contentProvider);

		void newGroupSelected(int contentProvider, int group);

		void playNowGroupMembers(Cursor pcursor);

		void queueGroupMembers(Cursor pcursor);

		void playTrack(Track track, boolean playNow);

		void queueTrack(Track track);
	}

	/***
	 * ************************************************End of Gallery
	 * interface info.
	 ***/

	private void onQueue(Cursor c) {
		cmd.queueGroupMembers(c);
	}

	private void onPlay(Cursor c) {
		cmd.playNowGroupMembers(c);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mHandler == null)
			mHandler = new Handler();

		// Missing keys fall back to ALBUMS_LIST and index 1, and with no arguments at all only the
		// provider is set, leaving the index at 0.
		if (getArguments() != null) {
			Bundle b = getArguments();
			mContentProvider = b.getInt(getString(R.string.ContentProviderKey),
					Constants.ALBUMS_LIST);
			mFragIndex = b.getInt(getString(R.string.FragmentIndex), 1);
		} else
			mContentProvider = Constants.ALBUMS_LIST;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout.
		mAudioView = inflater.inflate(R.layout.audio_view, container, false);

		// Get the parent activity.
		mActivity = (SherlockFragmentActivity) getActivity();
		// Child fragment manager used to create (or find) the track list fragment.
		mFM = this.getChildFragmentManager();
		// Save the parent activity / listener.
		cmd = (GalleryFragment.GalleryListener) mActivity;
		// Save our container view.
		mParentView = container;
		// Put the track view into the empty holder view.
		mTracks = (TrackListFragment) mFM.findFragmentByTag("tracks");
		// Looking the fragment up by tag reuses a track list the child manager has restored, so a
		// second one is not added to list_container.
		if (mTracks == null) {
			mTracks = new TrackListFragment();
			mFM.beginTransaction().add(R.id.list_container, mTracks, "tracks")
					.commit();
		}
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		return mAudioView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mImageArrayAdapter != null) {
			mImageArrayAdapter.swapCursor(null);
			mImageArrayAdapter = null;
		}
		if (mTracks != null)
			mTracks.clearTracks();
		if (mView != null) {
			mView.setOnItemClickListener(null);
			mView.setOnItemSelectedListener(null);
			mView.setOnCreateContextMenuListener(null);
			mView = null;
		}
		if (mGallery != null)
			mGallery.removeAllViews();
		mAudioView = null;
		cmd = null;
		mActivity = null;
		mFM = null;
		mParentView = null;
		// With mCursor null, onResume sees no data and schedules a fresh reload.
		mCursor = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mView != null)
			registerForContextMenu(mView);
		SharedPreferences sp = getActivity()
				.getSharedPreferences(getString(R.string.Gallery_File), 0);
		int i;
		// Restores one saved position per fragment index under the key mSelected_Item followed by
		// the digit 0 to 3, defaulting to 0.
		for (i = 0; i < 4; i++) {
			String group = getString(R.string.mSelected_Item) + String.valueOf(i);
			mSelectedGroup[i] = sp.getInt(group, 0);
		}
		// A reload that onPause dropped, or one still waiting for data, starts again.
		if ((mCursor == null) || (mCursor[0] == null) || (mCursor[0].getCount() <= 0)) {
			// Removing the runnable first keeps at most one reload pending even if onResume runs
			// again before it fires.
			mHandler.removeCallbacks(onRequestGroupList);
			mHandler.postDelayed(onRequestGroupList, 500);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mView != null)
			unregisterForContextMenu(mView);
		// Drops any pending reload retry or rebuild on mHandler; onNewGroupSelected is a separate
		// handler and keeps its queued message.
		mHandler.removeCallbacksAndMessages(null);
		SharedPreferences sp = getActivity()
				.getSharedPreferences(getString(R.string.Gallery_File), 0);
		SharedPreferences.Editor editor = sp.edit();
		int i;
		for (i = 0; i < 4; i++) {
			String group = getString(R.string.mSelected_Item) + String.valueOf(i);
			editor.putInt(group, mSelectedGroup[i]);
		}
		// commit writes the four positions synchronously before the fragment goes to the
		// background.
		editor.commit();
	}

	/**
	 * Debounces selection reports: each message has what 100 and carries the position as an
	 * Integer, and only a non-null listener receives it.
	 */
	private Handler onNewGroupSelected = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.obj != null) {
				if (msg.obj instanceof Integer && (cmd != null)) {

					cmd.newGroupSelected(mContentProvider, ((Integer) msg.obj).intValue());
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item titles depend on mFragIndex, e.g. index 2 takes the third entry of menu_names_1 and
		// of menu_names_2.
		MenuInflater inflater = mActivity.getMenuInflater();
		inflater.inflate(R.menu.gallery_menu, menu);
		String[] queueNames = getResources().getStringArray(R.array.menu_names_1);
		String[] playNames = getResources().getStringArray(R.array.menu_names_2);
		MenuItem item = menu.findItem(R.id.queue_gallery_group);
		item.setTitle(queueNames[mFragIndex]);
		item = menu.findItem(R.id.play_gallery_group);
		item.setTitle(playNames[mFragIndex]);
		// Takes the group of the first item, so it assumes every item in gallery_menu shares one
		// group.
		mGroupID = menu.getItem(0).getGroupId();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items from other groups go to the default handling, so other menus on the page still
		// work.
		if (item.getGroupId() == mGroupID) {
			switch (item.getItemId()) {
			case R.id.queue_gallery_group:
				onQueue(mTrackCursor);
				return true;
			case R.id.play_gallery_group:
				onPlay(mTrackCursor);
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Waits 100 ms at a time for the listener, then rebuilds from whatever the host returns.
	 */
	private Runnable onRequestGroupList = new Runnable() {

		@Override
		public void run() {
			if (cmd == null) {
				mHandler.postDelayed(onRequestGroupList, 100);
			} else {
				if (mView != null)
					unregisterForContextMenu(mView);
				// Empties the old gallery and track list before asking for data, so the stale
				// content does not stay on screen while a retry is pending.
				mGallery = (LinearLayout) mParentView
						.findViewById(R.id.top_gallery);
				if (mGallery != null)
					mGallery.removeAllViews();
				if (mTracks != null)
					mTracks.clearTracks();
				mCursor = cmd.requestGroupList(mContentProvider);
				if ((mCursor == null) || (mCursor[0] == null)
						|| (mCursor[0].getCount() <= 0)) {
					// A null array, a null first cursor or an empty first cursor all count as not
					// ready and are retried 500 ms later.
					mHandler.postDelayed(onRequestGroupList, 500);
				} else {
					if (mContentProvider == Constants.PLAYLIST_LIST)
						mHandler.post(update_playlists);
					else
						mHandler.post(update_gallery);
				}
			}
		}
	};

	/**
	 * An array longer than one entry takes the playlist path, e.g. two cursors give
	 * update_playlists and one gives update_gallery.
	 */
	public void setGroupMembers(Cursor[] c) {
		mCursor = c;
		if (c.length > 1)
			mHandler.post(update_playlists);
		else
			mHandler.post(update_gallery);
	}

	/**
	 * When there is no track list the cursor is not kept either, so queue and play keep using the
	 * previous one.
	 */
	public void setTracks(int provider, int selectedTrack, Cursor c) {
		if (mTracks != null){
			mTrackCursor = c;
			mTracks.setTracks(provider, selectedTrack, c);
		}
	}

	/**
	 * Clears both cursors and schedules a reload for the new index and provider after 500 ms.
	 */
	public void resetFragment(int Index, int ContentProvider) {
		mFragIndex = Index;
		mContentProvider = ContentProvider;
		mCursor = null;
		mTrackCursor = null;
		mHandler.postDelayed(onRequestGroupList, 500);
	}

	/**
	 * Detaches the adapter's cursor and empties the track list; the gallery views stay until the
	 * next rebuild.
	 */
	public void dataUnavailable() {
		if (mImageArrayAdapter != null) {
			mImageArrayAdapter.swapCursor(null);
			mImageArrayAdapter = null;
		}
		if (mTracks != null)
			mTracks.clearTracks();
		mTrackCursor = null;
	}

	/**
	 * Rebuilds the gallery from the first cursor only and gives up quietly if that cursor is
	 * closed or the view is gone.
	 */
	private Runnable update_gallery = new Runnable() {
		@Override
		public void run() {
			Gallery.LayoutParams llp = new Gallery.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);
			if ((mCursor == null) || (mCursor[0] == null)
					|| (mCursor[0].isClosed()) || (mParentView == null))
				return;

			// instantiate uiControl
			mGallery = (LinearLayout) mParentView
					.findViewById(R.id.top_gallery);
			if (mGallery == null)
				return;
			mGallery.removeAllViews();
			mGallery.setGravity(Gravity.CENTER_HORIZONTAL);
			grow = AnimationUtils.loadAnimation(mGallery.getContext(),
					R.animator.grow);
			mView = new RotatingHorizontalScrollView(mGallery.getContext());
			// Negative spacing makes neighbouring items overlap.
			mView.setSpacing((int) (-30 * mDensity));
			// Long clicks are disabled, so only a normal click, through the item click listener,
			// opens the context menu.
			mView.setLongClickable(false);
			registerForContextMenu(mView);
			// Setup our custom adapter for the Gallery and then populate.
			mImageArrayAdapter = new ImageArrayAdapter(mActivity, mCursor[0], 0,
					mContentProvider);
			mView.setAdapter(mImageArrayAdapter);
			mImageArrayAdapter.swapCursor(mCursor[0]);

			// Now set up the event handlers
			mView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Removing the pending message first means fast scrolling reports only
							// the item where it stops, e.g. passing five items within 500 ms sends
							// just the last.
							mSelectedGroup[mFragIndex] = position;
							onNewGroupSelected.removeMessages(100);
							Message lmsg = onNewGroupSelected.obtainMessage(100, Integer.valueOf(position));
							if (mSelectedView != null)
								mSelectedView.clearAnimation();
							mSelectedView = (RelativeLayout) view;
							mSelectedView.startAnimation(grow);
							// Expects each item to be a RelativeLayout whose first child is a
							// RelativeLayout with a TextView at index 2.
							TextView tv = (TextView) ((RelativeLayout) mSelectedView
									.getChildAt(0)).getChildAt(2);
							tv.setTextColor(Color.WHITE);
							onNewGroupSelected.sendMessageDelayed(lmsg, 500);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});

			mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Stores the position before the menu opens.
					mSelectedGroup[mFragIndex] = position;
					view.showContextMenu();
				}
			});
			mGallery.addView(mView, llp);

			// A stored position beyond the current row count falls back to the first item.
			if (mSelectedGroup[mFragIndex] < mCursor[0].getCount())
				mView.setSelection(mSelectedGroup[mFragIndex]);
			else
				mView.setSelection(0);
		}
	};

	/**
	 * Shows slot 0, slot 1 or both merged, or a text message when neither has any rows.
	 */
	private Runnable update_playlists = new Runnable() {
		@Override
		public void run() {
			Gallery.LayoutParams llp = new Gallery.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT);
			if ((mCursor == null)
					|| ((mCursor[0] == null) && (mCursor[1] == null)) || (mParentView == null))
				return;
			TextView tv;
			// A null slot counts as zero rows, e.g. a null slot 0 with 4 rows in slot 1 gives 4.
			int count = (mCursor[1] != null ? mCursor[1].getCount() : 0)
					+ (mCursor[0] != null ? mCursor[0].getCount() : 0);
			if (count == 0) {
				mGallery = (LinearLayout) mParentView.findViewById(R.id.top_gallery);
				mGallery.removeAllViews();

				tv = new TextView(mGallery.getContext());
				tv.setTextSize(20.0f);
				tv.setText("No Items Found");
				mGallery.addView(tv);
			} else {
				mGallery = (LinearLayout) mParentView.findViewById(R.id.top_gallery);
				mGallery.removeAllViews();
				mGallery.setGravity(Gravity.CENTER_HORIZONTAL);
				grow = AnimationUtils.loadAnimation(mGallery.getContext(), R.animator.grow);
				mView = new RotatingHorizontalScrollView(mGallery.getContext());
				mView.setSpacing((int) (-30 * mDensity));
				mView.setLongClickable(false);
				registerForContextMenu(mView);
				if ((mCursor[0] != null) && (mCursor[1] != null)) {
					// MergeCursor lists every row of mCursor[0] before those of mCursor[1], so
					// positions 0 to count - 1 cover both, e.g. 3 + 5 rows give positions 0 to 7.
					MergeCursor merged = new MergeCursor(mCursor);
					mImageArrayAdapter = new ImageArrayAdapter(mActivity, merged, 0, mContentProvider);
					mView.setAdapter(mImageArrayAdapter);
					mImageArrayAdapter.swapCursor(merged);
				} else if (mCursor[0] != null) {
					mImageArrayAdapter = new ImageArrayAdapter(mActivity, mCursor[0], 0, mContentProvider);
					mView.setAdapter(mImageArrayAdapter);
					mImageArrayAdapter.swapCursor(mCursor[0]);
				} else {
					mImageArrayAdapter = new ImageArrayAdapter(mActivity, mCursor[1], 0, mContentProvider);
					mView.setAdapter(mImageArrayAdapter);
					mImageArrayAdapter.swapCursor(mCursor[1]);
				}

				// Now set up the event handlers
				mView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								mSelectedGroup[mFragIndex] = position;
								// Update the selected view
								if (mSelectedView != null)
									mSelectedView.clearAnimation();
								mSelectedView = (RelativeLayout) view;
								mSelectedView.startAnimation(grow);
								onNewGroupSelected.removeMessages(100);
								Message lmsg = onNewGroupSelected.obtainMessage(
										100, Integer.valueOf(position));
								if (mSelectedView != null)
									mSelectedView.clearAnimation();
								mSelectedView = (RelativeLayout) view;
								TextView tv = (TextView) ((RelativeLayout) mSelectedView
										.getChildAt(0)).getChildAt(2);
								tv.setTextColor(Color.WHITE);
								mSelectedView.startAnimation(grow);
								onNewGroupSelected.sendMessageDelayed(lmsg, 500);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});

				mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								mSelectedGroup[mFragIndex] = position;
								view.showContextMenu();
							}
						});
				// The scroll view is added before the selection is restored, so restoring it fires
				// onItemSelected for that item.
				mGallery.addView(mView, llp);

				// A stored position from an earlier, longer list falls back to the first item,
				// e.g. position 9 with count of 8 selects 0.
				if (mSelectedGroup[mFragIndex] < count)
					mView.setSelection(mSelectedGroup[mFragIndex]);
				else
					mView.setSelection(0);
			}
		}

	};

	/**
	 * Passes the track and the play-now flag straight to the host.
	 */
	@Override
	public void playTrack(Track track, boolean playNow) {
		cmd.playTrack(track, playNow);
	}

	@Override
	public void queueTrack(Track track) {
		cmd.queueTrack(track);
	}
}
