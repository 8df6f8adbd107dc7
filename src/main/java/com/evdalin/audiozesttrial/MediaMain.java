/*
 * Hosts the player's main activity. An action-bar dropdown swaps the main content fragment between
 * the gallery, songs, playback, equalizer and 3D settings, while a queue, a ticker and the
 * transport buttons stay on screen. Each onStart starts and binds the MediaMgr service. Until the
 * binding arrives, mMedia is null, so many handlers return early or retry through mHandler. Once
 * bound, connectFrags and setMenu copy the service's play, shuffle, repeat, 3D and EQ state into
 * the buttons and menu icons. The service then calls back through DataReady and Status, and the
 * activity hands cursors, tracks and progress to the current fragment, while fragment callbacks
 * are relayed back to the service.
 */
package com.evdalin.audiozesttrial;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evdalin.config.EqConfig;
import com.evdalin.config.HeadphoneConfig;
import com.evdalin.media.Constants;
import com.evdalin.media.MediaMgr;
import com.evdalin.media.Track;
import com.evdalin.viewfragments.GalleryFragment;
import com.evdalin.viewfragments.PlaybackFragment;
import com.evdalin.viewfragments.QueueFragment;
import com.evdalin.viewfragments.SongsFragment;
import com.evdalin.viewfragments.TickerFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

/**
 * Implements the listener interfaces of the fragments it hosts, so each fragment calls into this
 * activity, which forwards most requests to the bound MediaMgr.
 */
public class MediaMain extends SherlockFragmentActivity implements 
	HeadphoneConfig.OnConfigChange,
	EqConfig.EqInterface,
	MediaMgr.DataReady, MediaMgr.Status, QueueFragment.QueueListener, PlaybackFragment.PlayBackListener,
	GalleryFragment.GalleryListener, SongsFragment.SongInterface, TickerFragment.TickerListener
{
	// Log TAG
	public static final String LOG_TAG = "MediaMain";
	
	/**
	 * Preference store opened in getStoredPrefs. It holds the index of the last selected view,
	 * which is read in onCreate and written in onPause.
	 */
	private SharedPreferences mPrefs;
	
	/**
	 * The 3D and EQ config fragments are looked up by the tags "engine" and "eq" whenever their
	 * view is selected, so these references follow the FragmentManager rather than owning the
	 * fragments.
	 */
	private HeadphoneConfig m3DFragment;
	private EqConfig mEQFragment;
	
	/**
	 * Built anew in every onStart and dropped in onStop after unbinding, so each start binds with
	 * a fresh connection.
	 */
	private ServiceConnection mConnection;
	/**
	 * Set in onStart and passed to registerListeners once the service is bound; cleared in
	 * onDestroy.
	 */
	private Context mContext;
	
	
	/**
	 * Fragment references are refreshed by tag when their view is chosen, and all are cleared in
	 * onDestroy.
	 */
	private FragmentManager mFM;
	private GalleryFragment mGallery;
	private SongsFragment mSongs;
	private QueueFragment mQueue;
	private PlaybackFragment mPlayback;
	private TickerFragment mPlaybackTicker;
	
	/**
	 * Left and right test toggles combine into a mask for setTest: 1 for left and 2 for right, so
	 * both on gives 3 and both off gives 0.
	 */
	private boolean mTestLeft = false;
	private boolean mTestRight = false;
	
	/**
	 * Written by trackProgress from elapsed and total, and set to 0 whenever total is not
	 * positive, which avoids dividing by zero.
	 */
	public int track_progress = 0;
	public String track_path;
	
	/**
	 * Local mirror of the service's play state, written by click handlers, the runnables and
	 * connectFrags; volatile so a write on one thread is seen by the others.
	 */
	private volatile boolean mPlay = false;
	private boolean mShuffle = false;
	
	/**
	 * Cycles OFF, ALL, ONE and back to OFF on each repeat click, and is overwritten from the
	 * service in connectFrags.
	 */
	private int mRepeat = Constants.REPEAT_OFF;
	
	/**
	 * Current dropdown index; mLastView holds the one before it and is what onBackPressed returns
	 * to.
	 */
	private int mSelectedView;
	private int mLastView;
	
	/**
	 * True whenever the selected view is not PLAYBACK. It decides whether track and progress
	 * updates go to the ticker or to the full playback fragment.
	 */
	private volatile boolean mTickerMode = true;
	/**
	 * Null until onServiceConnected, and again after a disconnect or onStop.
	 */
	private MediaMgr mMedia = null;
	
	/**
	 * Main-thread handler for the retry runnables and the play actions.
	 * removeCallbacksAndMessages(null) on it cancels every pending post, including click_play and
	 * play.
	 */
	private Handler mHandler = new Handler();
	
	
	/**
	 * Self-reposting runnables that retry every 500 ms until the service, and for setMenu also the
	 * menu, are available.
	 */
	private Runnable connectFrags=null;
	private Runnable setMenu = null;
	
	/**
	 * Inflated from a view stub in onCreate, paused and resumed with the activity, and hidden on
	 * the EQUALIZER and SETTINGS views.
	 */
	public AdView adview = null;
	
	/**
	 * Starts at -1 and is set when a gallery view is chosen. dataReady compares it with the reply
	 * type to drop replies for other providers.
	 */
	private int mSelectedContentProvider = -1;
	
	private ActionBar mActionBar;
	
	/**
	 * Transport buttons wired in onCreate; their icons track mPlay, mShuffle and mRepeat.
	 */
	private ImageButton mPlayButton;
	private ImageButton mShuffleButton;
	private ImageButton mRepeatButton;
	private ImageButton mNextButton;
	private ImageButton mPreviousButton;
	
	// Used to synchronize fragment creation
	private Object fraglock = new Object();
	
	
	/**
	 * Keeps the menu in mMenu so that setMenu, which waits while mMenu is null, can set the 3D and
	 * EQ icons.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu, menu);
        mMenu = menu;
		return true;
	}
	
	/**
	 * Set in onCreateOptionsMenu; read by setMenu and onDestroy.
	 */
	public Menu mMenu;
	
	/**
	 * For view indices above SONGS, back empties the back stack and returns the dropdown to the
	 * previous view instead of leaving. Otherwise the default back behaviour runs.
	 */
	@Override
	public void onBackPressed() {
		if(mSelectedView > Constants.SONGS) {
			// The previous view falls back to ALBUMS when it equals the current one or is
			// EQUALIZER or higher, so back never lands on the same screen or on a config screen.
			if(mLastView == mSelectedView || mLastView >= Constants.EQUALIZER) mLastView = Constants.ALBUMS;
			mFM.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getSupportActionBar().setSelectedNavigationItem(mLastView);
		}
		else super.onBackPressed();
	}
	
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
	 * action bar shows an overflow button even on devices with a menu key. Any failure, such as
	 * the field not existing, is printed and ignored.
	 */
	private void getOverflowMenu() {
	     try {
	        ViewConfiguration config = ViewConfiguration.get(getApplicationContext());
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    }
	    catch(Exception e) {
	        e.printStackTrace();
	    }
	}

    
    /**
     * Runs on every dropdown selection, including the one made in onCreate. It records the old and
     * new view, empties the back stack, and shows or hides the ad. Playback, equalizer and
     * settings are then pushed onto the back stack, songs replaces the content without a back
     * stack entry, and the four gallery positions only pick a content provider for the block after
     * the switch.
     */
    private ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			boolean ret = true;
			int newCP = -1;
			// Anything other than PLAYBACK routes updates to the ticker.
			mTickerMode = (itemPosition != Constants.PLAYBACK);
			mLastView = mSelectedView;
			mSelectedView = itemPosition;
			// If back stack exists, clear it
			if(mFM.getBackStackEntryCount() > 0) {
				mFM.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			// Hide the ad on the config views
			if((mSelectedView == Constants.EQUALIZER
					|| mSelectedView == Constants.SETTINGS)) {
				adview.setVisibility(View.GONE);
				adview.setEnabled(false);
			} else {
				adview.setVisibility(View.VISIBLE);
				adview.setEnabled(true);
			}
			switch (itemPosition) {
			case Constants.PLAYBACK:
				synchronized(fraglock) {
					// An existing fragment is reused by its tag, otherwise a new one is built;
					// both the replace and the lookup use the same tag from Constants.FRAGMENTS.
					mPlayback = (PlaybackFragment)mFM.findFragmentByTag(Constants.FRAGMENTS[Constants.PLAYBACK]);
					if(mPlayback == null)
						mPlayback = new PlaybackFragment();
					
					FragmentTransaction ft = mFM.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.group_container, mPlayback, Constants.FRAGMENTS[Constants.PLAYBACK]);
					// The back stack entry lets onBackPressed pop back to the previous view.
					ft.addToBackStack(null);
					ft.commit();
					
					// While the full playback view is shown, updates go to mPlayback, so the
					// ticker is set to its stopped state.
					if(mPlaybackTicker != null) {mPlaybackTicker.setPlayStopped();}
					
				}
				
				break;
			case Constants.EQUALIZER:
				synchronized(fraglock) {
					mEQFragment = (EqConfig)mFM.findFragmentByTag("eq");
					if(mEQFragment == null)
						mEQFragment = new EqConfig();
					
					FragmentTransaction ft = mFM.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.group_container, mEQFragment, "eq");
					ft.addToBackStack(null);
					ft.commit();
					
				}
				
				break;
			case Constants.SETTINGS:
				synchronized(fraglock) {
					m3DFragment = (HeadphoneConfig)mFM.findFragmentByTag("engine");
					if(m3DFragment == null)
						m3DFragment = new HeadphoneConfig();
					// The coords are refreshed from the service on every visit. Before the service
					// is bound, connectFrags sends them.
					if(mMedia != null) m3DFragment.set_Coords(mMedia.getTrackCoords());
					FragmentTransaction ft = mFM.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.group_container, m3DFragment, "engine");
					ft.addToBackStack(null);
					ft.commit();
					
				}
				
				break;
			// Gallery positions pick their content provider. The gallery block after the switch
			// handles them.
			case Constants.PLAYLIST: newCP = Constants.PLAYLIST_LIST; break;
			case Constants.ALBUMS: newCP = Constants.ALBUMS_LIST; break;
			case Constants.ARTISTS: newCP = Constants.ARTISTS_LIST; break;
			case Constants.GENRES: newCP = Constants.GENRES_LIST; break;
			case Constants.SONGS:
				synchronized(fraglock) {
					mSongs = (SongsFragment)mFM.findFragmentByTag(Constants.FRAGMENTS[Constants.SONGS]);
					if(mSongs == null)
						mSongs = new SongsFragment();
					
					FragmentTransaction ft = mFM.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.group_container, mSongs, Constants.FRAGMENTS[Constants.SONGS]);
					ft.commit();
					// Returns at once, skipping the gallery block. Since no back stack entry is
					// added, back from songs leaves through the default handler.
					return true;
				}
			default:
				// False tells the action bar that the position was not handled.
				ret = false;
				break;
			}
			// For example, choosing ARTISTS sets newCP to ARTISTS_LIST. If no "gallery" fragment
			// exists, one is built with the provider and position as arguments; if one exists but
			// is not visible, it is put back. In every case, resetFragment then points it at the
			// new position and provider.
			if(newCP != -1) {
				synchronized(fraglock) {
					mSelectedContentProvider = newCP;
					mGallery = (GalleryFragment)mFM.findFragmentByTag("gallery");
					if(mGallery == null) {
						Bundle cp = new Bundle();
						// The argument keys come from string resources, so the gallery must read
						// them with the same resource strings.
						cp.putInt(getResources().getString(R.string.ContentProviderKey), mSelectedContentProvider);
						cp.putInt(getResources().getString(R.string.FragmentIndex), itemPosition);
						mGallery = new GalleryFragment();
						mGallery.setArguments(cp);
						FragmentTransaction ft = mFM.beginTransaction();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.replace(R.id.group_container, mGallery, "gallery");
						ft.commit();
					}
					else if(!mGallery.isVisible()) {
						FragmentTransaction ft = mFM.beginTransaction();
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.replace(R.id.group_container, mGallery, "gallery");
						ft.commit();
					}
					mGallery.resetFragment(itemPosition, mSelectedContentProvider);
				}
			}			
			return ret;
		}
	};
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(null);
		
		// Below API 11 the activity is locked to portrait.
		if(Build.VERSION.SDK_INT < 11) setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.simple_titles);
		
		mFM = getSupportFragmentManager();
		
		// If activity creation...
		if(savedInstanceState == null) {
			// Create queue fragment
			mQueue = new QueueFragment();
			mFM.beginTransaction().replace(R.id.queue_container, mQueue, "queue").commit();
			mPlaybackTicker = new TickerFragment();
			mFM.beginTransaction().replace(R.id.ticker_container, mPlaybackTicker, Constants.FRAGMENTS[Constants.PLAYBACK] + "Ticker").commit();
		}
		// Else, activity recreation...
		else {
			// Get queue fragment reference back
			mQueue = (QueueFragment)mFM.findFragmentByTag("queue");
			
			// Requery for playback ticker reference
			mPlaybackTicker = (TickerFragment)mFM.findFragmentByTag(Constants.FRAGMENTS[Constants.PLAYBACK] + "Ticker");
		}
		// Loads the saved view before setSelectedNavigationItem below, which fires the navigation
		// listener and so builds the restored view.
		getStoredPrefs();
		
		// define navigation spinner / dropdown list
		ArrayAdapter<CharSequence> spinnerAdapter;
		spinnerAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
	             R.array.available_views,
	             R.layout.sherlock_spinner_item);
	    spinnerAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		// Get action bar
		mActionBar = getSupportActionBar();
		// set nav mode to spinner or dropdown
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Add callback listener to react on spinner events
		mActionBar.setListNavigationCallbacks(spinnerAdapter, mOnNavigationListener);
		// restore last selected view
		mActionBar.setSelectedNavigationItem(mSelectedView);
		// Only takes effect when mPlay is already true; while unbound, getCurrentTrack gives null.
		if(mPlay && mSelectedView <= Constants.SONGS && mPlaybackTicker != null) {mPlaybackTicker.setTrack(getCurrentTrack());}
		
		// Inflates the ad view from its stub and requests an ad, with the listed device IDs
		// registered as test devices on the request.
		ViewStub adStub = (ViewStub)findViewById(R.id.view_stub);
		if(adStub == null) {
			adview = null;
		}	
			
		adview = (AdView) adStub.inflate();
		
		adview.setEnabled(true);
		
		
		AdRequest adrequest = new AdRequest.Builder()
		.addTestDevice("4496A682D685C487787D5014CFF17DFA")
		.addTestDevice("E650C88F236F778C5F943C9AC8A5C9B4")
		.addTestDevice("F342993EA4EFFBDFE0DC14C908A2EF11")
		.addTestDevice("46110B9EEF45B4747F15CC0D9BB04ABC")
		.addTestDevice("F60DA7DE00A5EAD3F8AAEB90B5406B81")
		.build();
		adview.loadAd(adrequest);
		
		// Forces the overflow menu before the menu is first built.
		getOverflowMenu();
				
		mNextButton = (ImageButton)findViewById(R.id.button_next);
		// Skips forward. If playback was paused, it also resumes with Pause(false) and shows the
		// pause icon, so the button and mPlay agree with the service.
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the service is bound
				if(mMedia == null) return;
				// Perform our call, then we decide if we need to update buttons and UI
				mMedia.Skip_Track(true);
				if(!mPlay) {
					mPlay = true;
					((ImageButton)v.getRootView().findViewById(R.id.button_playpause)).setImageResource(android.R.drawable.ic_media_pause);
					mMedia.Pause(false);
				}
			}		
        });
    	mPreviousButton = (ImageButton)findViewById(R.id.button_previous);
    	// Same as the next button but skips backward, with Skip_Track(false).
    	mPreviousButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			if(mMedia == null) return;
    			mMedia.Skip_Track(false);
    			if(!mPlay) {
					mPlay = true;
					((ImageButton)v.getRootView().findViewById(R.id.button_playpause)).setImageResource(android.R.drawable.ic_media_pause);
					mMedia.Pause(false);
				}
			}		

        });
		mPlayButton = (ImageButton)findViewById(R.id.button_playpause);
		// The toggle runs as the click_play runnable through mHandler rather than inside the
		// click.
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.post(click_play);
			}
			
        });
    	mShuffleButton = (ImageButton)findViewById(R.id.button_shuffle);
    	// Flips the local shuffle flag, swaps its icon, then sends the new value to the service;
    	// ignored while unbound.
    	mShuffleButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
				if(mMedia == null) return;
				// Toggle shuffle off/on
				mShuffle = !mShuffle;
				
				// Set button icon accordingly
				if(mShuffle) {
					((ImageButton)v).setImageResource(R.drawable.shuffleon48);
				}
				else {
					((ImageButton)v).setImageResource(R.drawable.shuffleoff48);
				}
				
    			// Inform MediaMgr of state change
    			mMedia.setShuffle(mShuffle);
			}		

        });         
        
        mRepeatButton = (ImageButton)findViewById(R.id.button_repeat);
        // Advances the repeat cycle and its icon, then sends the new state to the service. For
        // example, REPEAT_ALL becomes REPEAT_ONE with the repeat-one icon.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				if(mMedia == null) return;
				// Change state of mRepeat
				switch(mRepeat) {
				case Constants.REPEAT_OFF: mRepeat=Constants.REPEAT_ALL; ((ImageButton)v).setImageResource(R.drawable.repeatall48); break;
				case Constants.REPEAT_ALL: mRepeat=Constants.REPEAT_ONE; ((ImageButton)v).setImageResource(R.drawable.repeatone48); break;
				case Constants.REPEAT_ONE: mRepeat=Constants.REPEAT_OFF; ((ImageButton)v).setImageResource(R.drawable.repeatoff48); break;
				}
				
				// Set repeat state
				mMedia.setRepeat(mRepeat);
			}		
        });

        // Sets the 3D and EQ menu icons from the service's enabled flags. The service and the menu
        // can arrive in either order, so it re-posts itself every 500 ms until both exist.
        setMenu = new Runnable() {
        	public void run() {
        		if(mMedia != null && mMenu != null) {
        			MenuItem item = mMenu.findItem(R.id.menu_3denable);
   					if(mMedia.get3DEnabled()) {
   						item.setIcon(R.drawable.threeddroid48);
   					}
				   else {
					   item.setIcon(R.drawable.threedoff48);
				   }
   					item = mMenu.findItem(R.id.menu_eqenable);
   					if(mMedia.getEqEnabled()) {
   						item.setIcon(R.drawable.eqdroid48);
   					}
   					else {
   						item.setIcon(R.drawable.eqoff48);
   					}
        		}
        		else {
        			mHandler.postDelayed(setMenu, 500);
        		}
        	
        	}
        };        

	}
	
	/**
	 * The 3D and EQ items flip the service's setting and set the icon to match the new state. The
	 * configure items jump to the matching config view through the dropdown, so the navigation
	 * listener builds it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.menu_3denable:
			if(mMedia.get3DEnabled()) {
				mMedia.enableStereo(false);
				item.setIcon(R.drawable.threedoff48);
			}
			else {
				mMedia.enableStereo(true);
				item.setIcon(R.drawable.threeddroid48);
			}
			break;
		case R.id.menu_eqenable:
			if(mMedia.getEqEnabled()) {
				mMedia.enableEq(false);
				item.setIcon(R.drawable.eqoff48);
			}
			else {
				mMedia.enableEq(true);
				item.setIcon(R.drawable.eqdroid48);
			}
			break;
		case R.id.configureEQ:
			getSupportActionBar().setSelectedNavigationItem(Constants.EQUALIZER);
			break;
		case R.id.configure3D:
			getSupportActionBar().setSelectedNavigationItem(Constants.SETTINGS);
			break;
		// Opens the store listing through the market scheme and falls back to the web store page
		// when no activity handles that scheme.
		case R.id.fullApp:
			String currentHomePackage = "com.evdalin.audiozest";
			try
			{
				startActivity(new Intent(
				 Intent.ACTION_VIEW, Uri.parse("market://details?id=" + currentHomePackage)));
			}
			catch (ActivityNotFoundException anfe)
			{
			   startActivity(
			   new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + currentHomePackage)));
			}
			break;
		case R.id.exitApp:
			// Pauses playback in the service before finishing the activity.
			mMedia.Pause(true);
			finish();
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	
	/**
	 * Builds the runnables and the connection on each start. It then starts the service, so it
	 * keeps running after the unbind in onStop, and binds to it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mContext = this;

        // Polls every 500 ms until mMedia is set, clearing all other pending handler posts on each
        // retry. Once bound, it registers listeners, sends coords to a visible 3D screen, and sets
        // mPlay, mShuffle, mRepeat and their button icons from the service.
        connectFrags = new Runnable() {
			public void run() {
				if(mMedia == null) {
					if(mHandler != null) {
						mHandler.removeCallbacksAndMessages(null);
						mHandler.postDelayed(connectFrags, 500);
					}
				}
				else {
					// If we get here, we have a valid reference to our MediaMgr
					mMedia.registerListeners(mContext);					
					// A 3D screen shown before the service was bound gets its coords now
					if(mSelectedView == Constants.SETTINGS && m3DFragment != null) m3DFragment.set_Coords(mMedia.getTrackCoords());
					
					
					// Check current playing status
					mPlay = mMedia.getPlaybackStatus();
					if(mPlay) {
						mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
					}
					else {
						mPlayButton.setImageResource(android.R.drawable.ic_media_play);
					}
					//Check shuffle state, set button appropriately
					mShuffle = mMedia.getShuffleStatus();
					if(mShuffle) {
						mShuffleButton.setImageResource(R.drawable.shuffleon48);
					}
					else {
						mShuffleButton.setImageResource(R.drawable.shuffleoff48);
					}
					//Check repeat state, set button appropriately
					mRepeat = mMedia.getRepeatStatus();
					// Any repeat value other than OFF or ONE is shown with the repeat-all icon.
					if(mRepeat == Constants.REPEAT_OFF) {
						mRepeatButton.setImageResource(R.drawable.repeatoff48);
					}
					else if(mRepeat == Constants.REPEAT_ONE) {
						mRepeatButton.setImageResource(R.drawable.repeatone48);
					}
					else {
						mRepeatButton.setImageResource(R.drawable.repeatall48);
					}
				}
			}
		};
        
		// On connect, it keeps the service reference, cancels pending posts and schedules
		// connectFrags and setMenu 100 ms later. On an unexpected disconnect, it cancels them and
		// clears mMedia, so the null checks send handlers idle.
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Get reference to our service, perform some misc activities
				MediaMgr.ServiceBinder binder = (MediaMgr.ServiceBinder) service;
				mMedia = binder.getService();
				mHandler.removeCallbacksAndMessages(null);
				
				mHandler.postDelayed(connectFrags, 100); 
				mHandler.postDelayed(setMenu, 100);
			}
			public void onServiceDisconnected(ComponentName className) {
				mHandler.removeCallbacksAndMessages(null);
				mMedia = null;
			}
		};

        // Both start and bind use the application context, and onStop unbinds through the same
        // context.
        Intent intent = new Intent(getApplicationContext(), MediaMgr.class);
        getApplicationContext().startService(intent);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Unbinds and prints any failure. mMedia and mConnection are cleared so the next onStart makes
	 * a new binding.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			getApplicationContext().unbindService(mConnection);
		}
		catch(Exception err) {
			err.printStackTrace();
		}
		mMedia = null;
		mConnection = null;
	}
	
	@Override
	  protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	  }

	
	/**
	 * Saves the current dropdown index so that getStoredPrefs restores it on the next creation;
	 * commit writes it synchronously.
	 */
	@Override
	protected void onPause() {
		if(adview != null) adview.pause();
		super.onPause();
		if(mPrefs != null) {
    		SharedPreferences.Editor ed = mPrefs.edit();
    		ed.putInt(getString(R.string.mActive_View), getSupportActionBar().getSelectedNavigationIndex());
    		ed.commit();
    	}
	}
	
	/**
	 * Detaches listeners, drawables, the ad view, the navigation callbacks and the fragment
	 * references, so none of them hold the destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		connectFrags = null;
		setMenu = null;
		if(mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.menu_3denable);
			item.setOnMenuItemClickListener(null);
			item.setIcon(null);
			item = mMenu.findItem(R.id.menu_eqenable);
			item.setOnMenuItemClickListener(null);
			item.setIcon(null);
		}
		if(mPlayButton != null) {
			mPlayButton.getDrawable().setCallback(null);
			mPlayButton.setOnClickListener(null);
			mPlayButton.setImageDrawable(null);
			mPlayButton = null;
		}
		if(mShuffleButton != null) {
			mShuffleButton.setOnClickListener(null);
			mShuffleButton.setImageDrawable(null);
			mShuffleButton = null;
		}
		if(mRepeatButton != null) {
			mRepeatButton.setOnClickListener(null);
			mRepeatButton.setImageDrawable(null);
			mRepeatButton = null;
		}
		if(mNextButton != null) {
			mNextButton.setOnClickListener(null);
			mNextButton.setImageDrawable(null);
			mNextButton = null;
		}
		if(mPreviousButton != null) {
			mPreviousButton.setOnClickListener(null);
			mPreviousButton.setImageDrawable(null);
			mPreviousButton = null;
		}
		if(adview != null) {
			// The ad view is removed from its parent before it is destroyed.
			ViewGroup view = (ViewGroup) adview.getParent();
			view.removeView(adview);
			adview.destroy();
			adview = null;
		}
		mActionBar.setListNavigationCallbacks(null, null);
		mGallery = null;
		mSongs = null;
		mPlayback = null;
		mPlaybackTicker = null;
		mQueue = null;
		mOnNavigationListener = null;
		mActionBar = null;
		mContext = null;
	}
	
	@Override
	protected void onResume() {
		if(adview != null) adview.resume();
		super.onResume();
	}
	
	/**
	 * Defaults to ALBUMS when no view index has been saved.
	 */
	private void getStoredPrefs() {
    	mPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getString(R.string.mAZ_filename), MODE_PRIVATE);
    	mSelectedView = mPrefs.getInt(getApplicationContext().getString(R.string.mActive_View), Constants.ALBUMS);
    }

	/**
	 * Forwards a preset number and its band bytes to the service; dropped while unbound.
	 */
	@Override
	public void sendEq(int preset, byte[] eq) {
		if(mMedia != null) {
			mMedia.updateEq(eq, preset);
		}
	}
	
	@Override
	public int getSelectedEq() {
		// Gives -1 while unbound.
		return (mMedia == null) ? -1 : mMedia.getEqSelection();
	}
	
	@Override
	public byte[] getEqBands() {
		// Gives null while unbound.
		return (mMedia == null) ? null : mMedia.getEqBands();
	}
	
	
	/**
	 * Toggles the left test flag and its background, then sends the combined mask. For example,
	 * turning left on while right is already on sends 1 + 2 = 3.
	 */
	public void leftClicked(View v) {
		int testmode = 0;
		mTestLeft = !mTestLeft;
		
		if(mTestLeft) {
			testmode += 1;
			v.setBackgroundResource(R.drawable.left_active);
		}
		else {
			v.setBackgroundResource(R.drawable.left_inactive);
		}
		
		if(mTestRight) {
			testmode += 2;
		}
		mMedia.setTest(testmode);
	}
	
	/**
	 * Mirror of leftClicked for the right flag. Turning right on alone sends 2.
	 */
	public void rightClicked(View v) {
		int testmode = 0;
		mTestRight = !mTestRight;
		
		if(mTestLeft) {
			testmode += 1;
		}
		
		if(mTestRight) {
			testmode += 2;
			v.setBackgroundResource(R.drawable.right_active);
		}
		else {
			v.setBackgroundResource(R.drawable.right_inactive);
		}
		mMedia.setTest(testmode);		
	}

	/**
	 * Resets the direction to 0, 0, 30 in both the 3D fragment, when present, as floats, and in
	 * the service as ints.
	 */
	public void setDefaults(View v) {
		m3DFragment = (HeadphoneConfig)mFM.findFragmentByTag("engine");
		if(m3DFragment != null) {
			m3DFragment.set_Coords(new float[]{0, 0, 30});		
		}
		mMedia.updateDirection(new int[]{0, 0, 30});

	}
	
	/**
	 * Clears both test flags and sends 0, but only if one was set, so the test mode does not
	 * outlast the config screen.
	 */
	@Override
	public void configClosing() {
		if(mTestLeft || mTestRight) {
			mTestLeft=false;
			mTestRight=false;
			mMedia.setTest(0);
		}
	}
	
	/**
	 * Passes the direction values from the 3D screen straight to the service.
	 */
	public void sendAll(int[] values) {
		mMedia.updateDirection(values);
	}

	/**
	 * In ticker mode, progress goes to the ticker. Otherwise it reaches mPlayback only while
	 * PLAYBACK is the selected view.
	 */
	@Override
	public void trackProgress(int elapsed, int total) {
		track_progress = (total > 0) ? elapsed/total : 0;
		
		if(!mTickerMode) {
			if(mSelectedView == Constants.PLAYBACK) {
				if(mPlayback != null)
					mPlayback.setTrackProgress(elapsed, total);
			}
		}
		else {
			if(mPlaybackTicker != null)
				mPlaybackTicker.setTrackProgress(elapsed, total);
		}
	}
	
	/**
	 * Sends the new track to the ticker or the playback fragment and resets its progress to 0 of
	 * 0. A negative queuepos marks the queue as stopped; otherwise that position is highlighted.
	 */
	@Override
	public void newTrackPlaying(Track track, int queuepos) {
		
		if(!mTickerMode) {
			if(mPlayback != null) {
				mPlayback.setTrack(track);
				mPlayback.setTrackProgress(0, 0);
			}
		}
		else {
			if(mPlaybackTicker != null) {
				mPlaybackTicker.setTrack(track);
				mPlaybackTicker.setTrackProgress(0, 0);
			}
		}
		
		if(mQueue != null) {
			if(queuepos < 0)
				mQueue.setPlayStopped();
			else
				mQueue.setCurrentTrack(queuepos);
		}
	}
	
	/**
	 * Gives null while the service is unbound.
	 */
	public Track getCurrentTrack() {
		return (mMedia != null) ? mMedia.getCurrentTrack() : null;
	}

	/**
	 * Goes through the dropdown, so the navigation listener builds the playback view and leaves
	 * ticker mode.
	 */
	@Override
	public void tickerClicked() {
		getSupportActionBar().setSelectedNavigationItem(Constants.PLAYBACK);
	}

	/**
	 * Forwards the seek fraction to the service.
	 */
	@Override
	public void userSeek(float percent) {
		mMedia.seek(percent);
	}

	@Override
	public String getAlbumArtPath(String albumName) {
		return (mMedia != null) ? mMedia.getAlbumArtPath(albumName) : null;
	}

	/**
	 * Runs stop only when the activity believes it is playing, so a second end-of-queue call does
	 * nothing.
	 */
	@Override
	public void endOfQueue() {
		// On UI thread, update button and check ticker state
		if(mPlay)
			runOnUiThread(stop);
	}

	@Override
	public void dataReady(int sel, int id) {
		// A group list or members reply is applied only while its provider is selected and the
		// gallery is visible. Any other reply is dropped.
		switch(id) {
		// Song replies go to mSongs whenever it exists, whatever view is selected.
		case Constants.SONGS:
			if(mSongs != null) {
				mSongs.setTracks(mMedia.getGroupMembers(id, sel));
			}
			break;
		// Track replies fetch members under the list provider with the reply's sel. For example,
		// ALBUMS_TRACKS with sel 4 calls getGroupMembers(ALBUMS_LIST, 4) and hands the cursor to
		// the gallery.
		case Constants.PLAYLIST_TRACKS:
			if(mSelectedContentProvider == Constants.PLAYLIST_LIST && 
					mGallery != null && mGallery.isVisible()) {
				mGallery.setTracks(Constants.PLAYLIST_LIST, sel, mMedia.getGroupMembers(Constants.PLAYLIST_LIST, sel));
			}
			break;
		// List replies reload the gallery's group list for the same provider id.
		case Constants.ALBUMS_LIST:
			if(mSelectedContentProvider == Constants.ALBUMS_LIST &&
					mGallery != null && mGallery.isVisible()) {
				mGallery.setGroupMembers(mMedia.getGroupList(id));
			}
			break;
		case Constants.ALBUMS_TRACKS:
			if(mSelectedContentProvider == Constants.ALBUMS_LIST && 
					mGallery != null && mGallery.isVisible()) {
				mGallery.setTracks(mSelectedContentProvider, sel, mMedia.getGroupMembers(Constants.ALBUMS_LIST, sel));
			}
			break;
		case Constants.ARTISTS_LIST:
			if(mSelectedContentProvider == Constants.ARTISTS_LIST &&
					mGallery != null && mGallery.isVisible()) {
				mGallery.setGroupMembers(mMedia.getGroupList(id));
			}
			break;
		case Constants.ARTISTS_TRACKS:
			if(mSelectedContentProvider == Constants.ARTISTS_LIST && 
					mGallery != null && mGallery.isVisible()) {
				mGallery.setTracks(mSelectedContentProvider, sel, mMedia.getGroupMembers(Constants.ARTISTS_LIST, sel));
			}
			break;
		case Constants.GENRES_LIST:
			if(mSelectedContentProvider == Constants.GENRES_LIST &&
					mGallery != null && mGallery.isVisible()) {
				mGallery.setGroupMembers(mMedia.getGroupList(id));
			}
			break;
		case Constants.GENRES_TRACKS:
			if(mSelectedContentProvider == Constants.GENRES_LIST && 
					mGallery != null && mGallery.isVisible()) {
				mGallery.setTracks(mSelectedContentProvider, sel, mMedia.getGroupMembers(Constants.GENRES_LIST, sel));
			}
			break;
		// Asynch reply from mediamgr
		case Constants.QUEUE:
			if(mQueue != null && mQueue.isVisible()) {
				mQueue.setQueue(mMedia.getQueue());
			}
			break;
		}
	}

	/**
	 * Tells a visible gallery that its data is gone.
	 */
	@Override
	public void dataClosed() {
		if(mGallery != null && mGallery.isVisible()) {
			mGallery.dataUnavailable();
		}
	}


	/*********************************RUNNABLES***************************************************************/
	public Runnable click_play = new Runnable() {
		// Toggles playback in the service and mirrors the result on the play button. On stop, the
		// queue, playback and ticker fragments are each told as well.
		@Override
		public void run() {
			// Locks on the service object, so it does nothing until the service is bound.
			if(mMedia == null) return;
			// Holds the service's lock, the same one play and stop take, so toggles and forced
			// play or stop do not interleave.
			synchronized(mMedia) {
				mPlay = mMedia.togglePlay();
								
				if(mPlay) {
					mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
				}
				else {
					mPlayButton.setImageResource(android.R.drawable.ic_media_play);
					if(mQueue != null) {
						mQueue.setPlayStopped();
					}
					if(mPlayback != null) {
						mPlayback.setPlayStopped();
					}
					if(mPlaybackTicker != null) {
						mPlaybackTicker.setPlayStopped();
					}
				}
			}
		}        	
	};
	
	/**
	 * Marks playback as on, resumes the service, and points the queue highlight, the playback view
	 * and the ticker at the current track. It is posted after each action that changes the playing
	 * track. The ticker is updated only for views up to SONGS.
	 */
	public Runnable play = new Runnable() {
		@Override
		public void run() {
			synchronized(mMedia) {
				mPlay = true;
				mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
				mMedia.Pause(false);

				if(mQueue != null) {
					mQueue.setCurrentTrack(mMedia.getQueuePosition());
				}
				if(mPlayback != null) {
					mPlayback.setTrack(getCurrentTrack());
				}
				if(mSelectedView <= Constants.SONGS && mPlaybackTicker != null) {
					mPlaybackTicker.setTrack(getCurrentTrack());
				}
			}
		}
	};
	
	/**
	 * Marks playback as off, pauses the service, and puts the play button, queue, playback view
	 * and ticker into their stopped states. It is run on the UI thread from endOfQueue.
	 */
	public Runnable stop = new Runnable() {
		@Override
		public void run() {
			synchronized(mMedia) {
				mPlay = false;
				mPlayButton.setImageResource(android.R.drawable.ic_media_play);
				mMedia.Pause(true);
				if(mQueue != null)
					mQueue.setPlayStopped();
				if(mPlayback != null) {
					mPlayback.setPlayStopped();
				}
				if(mPlaybackTicker != null) {
					mPlaybackTicker.setPlayStopped();
				}
			}
		}
	};

	
	

	/**
	 * Fetches the members of the chosen group and hands them to the gallery; a null cursor or an
	 * unbound service leaves the gallery unchanged.
	 */
	@Override
	public void newGroupSelected(int contentprovider, int groupby) {
		if(mMedia != null) {
			Cursor c = mMedia.getGroupMembers(contentprovider, groupby);
			if(c != null) {
				if(mGallery != null)
					mGallery.setTracks(contentprovider, groupby, c);
			}
		}
	}

	/**
	 * Gives null while unbound.
	 */
	@Override
	public Cursor[] requestGroupList(int contentprovider) {
		return (mMedia != null) ? mMedia.getGroupList(contentprovider) : null;
	}
	
	@Override
	public Cursor requestSongs() {
		// Asks for SONGS members with group 0.
		return (mMedia != null) ? mMedia.getGroupMembers(Constants.SONGS, 0) : null;
	}

	/**
	 * The queue position is read before trackAction runs. When trackAction returns true, playback
	 * moves to one past that position, so position 2 gives playQueueTrack(3). Skip_Track(true) and
	 * the posted play runnable then start playback and refresh the UI.
	 */
	@Override
	public void playTrack(Track track, boolean clear) {
		int current = mMedia.getQueuePosition();
		
		if(mMedia.trackAction(track, clear, true)) {
			mMedia.playQueueTrack(current+1);
			mMedia.Skip_Track(true);
			mHandler.post(play);
		}
	}

	@Override
	public void queueTrack(Track track) {
		// Same trackAction call as playTrack, but with its last flag false and without starting
		// playback.
		mMedia.trackAction(track, true, false);
	}

	@Override
	public void getAlbumBitmap(String albumName, int size, ImageView target) {
		// The service loads the bitmap for the album into the given view.
		mMedia.getAlbumBmpFromName(albumName, size, target);
	}
	
	@Override
	public void requestQueue() {
		// Fills the queue fragment only when both the service and the fragment exist.
		if(mMedia != null && mQueue != null)
			mQueue.setQueue(mMedia.getQueue());
	}

	/**
	 * Only acts while playing; a negative queue position marks the queue as stopped.
	 */
	@Override
	public void requestCurrentIndex() {
		if(mPlay) {
			int pos = mMedia.getQueuePosition();
			if(pos < 0) {
				mQueue.setPlayStopped();
			}
			else {
				mQueue.setCurrentTrack(pos);
			}
		}
	}

	@Override
	public void queueItemPlay(int position) {
		// Jumps to the tapped queue entry, then skips forward and posts play to refresh the
		// buttons and fragments.
		mMedia.playQueueTrack(position);
		mMedia.Skip_Track(true);
		mHandler.post(play);
	}

	@Override
	public void queueItemRemove(int position) {
		// The current position is read before removal. If the removed entry was the current one,
		// playQueueTrack is called with the same index and then skipped forward.
		int current = mMedia.getQueuePosition();
		mMedia.removeFromQueue(position);
		if(current == position) {
			mMedia.playQueueTrack(position);
			mMedia.Skip_Track(true);
		}
	}

	@Override
	public void queueGroupMembers(Cursor c) {
		// Adds the group's tracks to the queue without playing them.
		mMedia.addGroupMembersToQueue(c, false);		
	}

	@Override
	public void playNowGroupMembers(Cursor c) {
		// Adds the group's tracks with the play-now flag, then skips forward and posts play.
		mMedia.addGroupMembersToQueue(c, true);	
		mMedia.Skip_Track(true);
		mHandler.post(play);
	}

	@Override
	public void emptyQueue() {
		// Empties the service's queue and then calls Skip_Track(true).
		mMedia.emptyQueue();
		mMedia.Skip_Track(true);
	}
}
