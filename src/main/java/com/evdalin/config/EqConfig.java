package com.evdalin.config;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evdalin.audiozesttrial.R;

import java.util.ArrayList;

/**
 * Shows an 18-band eq as sliders on a Panel. Indexes 0 to 19 are presets and index 20 is the user
 * eq. Changes go back to the host through EqInterface.
 */
public final class EqConfig extends SherlockFragment implements Panel.onTouchEvent
{
	private static final String LOG_TAG = EqConfig.class.getSimpleName();
	// Fragment Interface functions
	private View eq_view;
	private SherlockFragmentActivity mActivity;
	// =============================
	// Pointer to Interface Communication for Fragment BACK TO Parent
	// ==============================================================
	private EqInterface mEqInterface;
	// Spinner with list of eqs
	private Spinner mEqList;
	// Main display for fragment updates
	private FrameLayout mFrame;
	// Drawing surface
	private Panel mPanel;
	// Paint for frame, lines and band labels
	private Paint mGreen;
	// Main looper handler
	private Handler mHandler = new Handler();
	// Names of the eqs for the spinner
	private ArrayList<String> mEqNames = new ArrayList<String>();
	// Band values of the eqs
	private ArrayList<byte[]> mEqPresets = new ArrayList<byte[]>();
	// representation of selected eq
	private byte [] mCurrentEq = new byte[EqConstants.EQ_NUM_BANDS];
	// Currently selected eq from spinner
	private int mSelectedEq = 0;
	// Flag variable for user eq value modification
	private volatile boolean mUpdateMain = false;
	// Slider thumb image for eq
	private Bitmap mThumb;
	// Scaling values for band width and dB dimension
	private float mPixelsPerBand = 0;
	private float mPixelsPerDb = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	public EqConfig()
	{
		// Empty constructor required for fragment subclasses
	}
	// =============================
	// Update info from main activity
	public void setSelectedEq(int sel)
	{
		mSelectedEq = sel;
	}
	/**
	 * Kept as a copy, so later changes to the caller's array do not alter the shown bands.
	 */
	public void setUserEq(byte [] e)
	{
		this.mCurrentEq = e.clone();
	}
	// =============================

	@Override
	public void onAttach(Activity a)
	{
		// The host activity must implement EqInterface or the cast below throws
		// ClassCastException.
		super.onAttach(a);
		// Pointer back to parent
		this.mEqInterface = (EqInterface)a;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Pull in fragment hosting activity
		mActivity = (SherlockFragmentActivity) this.getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		// String Array and inflate view
		String [] eqs = this.getResources().getStringArray(R.array.eqs_selection);
		eq_view = inflater.inflate(R.layout.equalizer, container, false);
		// Get display canvas and create/inflate drawing surface
		mFrame = (FrameLayout) eq_view.findViewById(R.id.EQ_Canvas);
		// The Panel reports its size and touches back through this fragment's Panel.onTouchEvent
		// methods.
		mPanel = new Panel(mFrame.getContext(), this);
		mFrame.addView(mPanel);
		// Fill ArrayList if not already filled using strings xml and constant for values
		if(mEqNames.size() == 0)
		{
			// Filled once per fragment instance, so recreating the view does not duplicate
			// entries. Needs at least 20 names and 20 presets. Presets are cloned so edits never
			// change the constants.
			for(int i = 0; i < EqConstants.EQ_NUM_PRESETS; i++)
			{
				mEqNames.add(eqs[i]);
				mEqPresets.add(EqConstants.presets_array[i].clone());
			}
			mEqNames.add(this.getString(R.string.user));
			// The user slot holds the array mCurrentEq referenced at first fill, not a copy.
			mEqPresets.add(mCurrentEq);
		}
		// Set up spinner
		mEqList = (Spinner) eq_view.findViewById(R.id.Spinner_EQS);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.spinner_layout, mEqNames);
		adapter.setDropDownViewResource(R.layout.spinner_item_layout);
		mEqList.setAdapter(adapter);
		// A new spinner starts at the shown eq, so its first report is not taken for a user change
		mEqList.setSelection(mSelectedEq);
		// Set spinner listener
		mEqList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Handle the spinner selection
				spinnerSelection(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Create slider thumb image
    	mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_thumb);
    	// Schedule the initial config fetch and drawing
		mHandler.postDelayed(getEqConfig, 500);
		mHandler.postDelayed(updateEqImage, 750);
		// Paint values
        mGreen = new Paint();
        mGreen.setColor(0xFF00FF00);
        mGreen.setStyle(Paint.Style.STROKE);
        // setAlpha must follow setColor, since setColor would reset alpha to opaque.
        mGreen.setAlpha(80);
        mGreen.setTextSize(12);
        mGreen.setTextAlign(Paint.Align.RIGHT);
        mGreen.setTypeface(Typeface.MONOSPACE);
        return eq_view;
    }
	// =============================
	// Queries to the main activity
	private int onGetSelectedEq()
	{
		return mEqInterface.getSelectedEq();
	}
	private byte [] onGetEqBands()
	{
		return mEqInterface.getEqBands();
	}
	// =============================
    // Things run on the main update timer
	private Runnable getEqConfig = new Runnable()
	{
		@Override
		public void run()
		{
			// Get equalizer setup
			int sel = onGetSelectedEq();
			// A negative value means the host is not ready. The fetch retries every 500 ms until
			// it answers.
			if(sel < 0)
			{
				// Main activity not ready yet, retry request
				mHandler.postDelayed(getEqConfig, 500);
			}
			else
			{
				// Store original values, set up drawing lines
				mSelectedEq = sel;
				// Convert eq value to shown type
				sel = (mSelectedEq < 0) ? 0 : mSelectedEq;
				// Update the current eq
				if(sel < EqConstants.EQ_NUM_PRESETS)
				{
					// Case of ready made
					mCurrentEq = mEqPresets.get(sel).clone();
				}
				else
				{
					// for user eq get the bands from the main activity (user CAN edit)
					byte [] bands = onGetEqBands();
					// The user bands are not available yet, so the whole fetch is retried.
					if(bands == null)
					{
						mHandler.postDelayed(getEqConfig, 500);
						return;
					}
					mCurrentEq = bands.clone();
				}
				// Fix spinner selection without reupdate (sendEq to main)
				mUpdateMain = false;
				// spinnerSelection ignores this callback because mSelectedEq already equals the
				// index, so nothing is sent back.
				mEqList.setSelection(mSelectedEq);
			}
		}
	};
	// Update images
	private Runnable updateEqImage = new Runnable()
	{
		@Override
		public void run()
		{
			// Draws only when mCurrentEq is non-null, otherwise retries in 500 ms. After drawing,
			// a pending user change is sent to the host.
			Canvas c = null;
			Rect r;
			if(mCurrentEq != null)
			{
				try
				{
					// lockCanvas returns null while the surface is not ready. Nothing is drawn
					// then, but a pending send still happens.
					c = mPanel.getHolder().lockCanvas();
					if(c != null)
					{
						c.drawColor(0xFF000000);
						// rectangle
						r = new Rect(0, 0, mWidth, mHeight);
						c.drawRect(r, mGreen);
						// line across the middle
						c.drawLine(0, mHeight / 2, mWidth, mHeight / 2, mGreen);
						for(int i = 0; i < EqConstants.EQ_NUM_BANDS; i++)
						{
							String txt = String.valueOf(EqConstants.bands[i]);
							// Band centre: 360 px wide gives 20 px per band, so band 3 is centred
							// at 70.
							float xval = (float) (i * mPixelsPerBand + 0.5 * mPixelsPerBand);
							// The text is right-aligned, and it moves 3 px right for each
							// character beyond two.
							c.drawText(txt, xval + (txt.length() - 2) * 3, (mHeight / 2) - 5, mGreen);
							// Values run from 0 to -20 dB, so thumbs move down from the top. At 10
							// px per dB, -6 dB sits at 65.
							float yval = (float) (-mCurrentEq[i] * mPixelsPerDb + 0.5 * mPixelsPerDb);
							c.drawBitmap(mThumb, xval - 16, yval, null);
						}
					}
				}
				catch (IllegalArgumentException e)
				{
					Log.e(LOG_TAG, "Failed to lock canvas for redraw");
				}
				finally
				{
					if(c != null)
					{
						// Unlock only after a successful lock. Unlocking posts the frame.
						mPanel.getHolder().unlockCanvasAndPost(c);
					}
				}
				// Send eq band changes to main device, only if user changed band
				if(mUpdateMain)
				{
					// The flag is cleared before sending, so one change is sent once.
					mUpdateMain = false;
					mEqInterface.sendEq(mSelectedEq, mCurrentEq);
				}
			}
			else
			{
				mHandler.postDelayed(updateEqImage, 500);
			}
		}
	};

    // Spinner selection handler
    private void spinnerSelection(int sel)
    {
    	// Reselecting the current entry does nothing, so programmatic setSelection calls never
    	// trigger a send.
    	if(sel != mSelectedEq)
    	{
    		mSelectedEq = sel;
    		mUpdateMain = true;
    		if(mSelectedEq < EqConstants.EQ_NUM_PRESETS)
    		{
    			mCurrentEq = mEqPresets.get(sel).clone();
    		}
    		else
    		{
    			byte [] bands = onGetEqBands();
    			// Without the user bands yet, the shown bands stay and the fetch is retried.
    			if(bands == null)
    			{
    				mHandler.postDelayed(getEqConfig, 500);
    				return;
    			}
    			mCurrentEq = bands;
    		}
    		mHandler.post(updateEqImage);
    	}
    }
    
	// =============================
	// Interface to main activity
	public interface EqInterface
	{
		// Selected eq from main, negative if not available yet
		int getSelectedEq();
		/**
		 * May return null while the user bands are not ready. Callers retry the fetch.
		 */
		byte [] getEqBands();
		void sendEq(int eqsel, byte [] eqbands);
	}

	// =============================
	// Surface Callback from drawing canvas
	// =============================
	@Override
	public void surfaceAvailable(boolean val)
	{
	}
	// Touch event sets a band's level (-20 to 0 dB) and passes the change back to main
	@Override
	public void touched(boolean pressed, int [] coords)
	{
    	// Touch x maps to a band index, clamped to 0 to 17.
    	int band = (int)(coords[0] / mPixelsPerBand);
    	if(band < 0)
    	{
    		band = 0;
    	}
    	else if(band > 17)
    	{
    		band = 17;
    	}
    	// Round to integer value for number of steps.
    	int dB = (int) (-coords[1] / mPixelsPerDb);
    	// dB is -y divided by pixels per dB, truncated toward zero. At 10 px per dB, y = 63 gives
    	// -6. Values outside -20 to 0 are ignored.
    	if((dB < -20) || (dB > 0))
    	{
    		return;
    	}
    	// Editing a preset copies it and switches to the user entry (20). The spinner callback
    	// then sees no change.
    	if(mSelectedEq < EqConstants.EQ_NUM_PRESETS)
    	{
    		mCurrentEq = mEqPresets.get(mSelectedEq).clone();
    		mSelectedEq = EqConstants.EQ_NUM_PRESETS;
    		mEqList.setSelection(mSelectedEq);
    	}
    	mCurrentEq[band] = (byte) dB;
    	mUpdateMain = true;
    	// Update image
    	mHandler.post(updateEqImage);
	}
	// Size shrink for activity changes if needed
	@Override
	public void surfaceResized(int x, int y)
	{
		// Keeps a 5 px margin. For example, 365x225 gives 20 px per band and 10 px per dB, with 22
		// steps covering 21 levels plus the half-step offsets.
		mWidth = x - 5;
		mHeight = y - 5;
		mPixelsPerBand = (float)mWidth / EqConstants.EQ_NUM_BANDS;
		mPixelsPerDb = mHeight / 22.0f;
		// Resizing only redraws and never sends to the host.
		mUpdateMain = false;
		mHandler.post(updateEqImage);
	}
}
