/*
 * Shows a headphone setup screen where three seek bars set azimuth, elevation and separation, and
 * two image views show the left and right speakers placed around a square drawing area. Slider
 * moves update the int fields and post a runnable to mHandler, which refreshes that label and bar,
 * reports all three values to the host activity through OnConfigChange, and redraws. After the
 * view is inflated, a worker thread can look up the speaker drawable ids, then posts a full
 * refresh and the first draw. Values can also arrive through set_Coords, and onPause drops every
 * pending runnable before telling the host the screen is closing.
 */
package com.evdalin.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.ArrayList;

/**
 * The host activity must be a SherlockFragmentActivity that also implements OnConfigChange, since
 * onCreate casts it to both.
 */
public final class HeadphoneConfig extends SherlockFragment {

    public static final int TICKS_PER_SECOND = 20;
    /**
     * One tick is 1000 / 20 = 50 ms.
     */
    public static final int SKIP_TICKS = 1000 / TICKS_PER_SECOND;

    private SherlockFragmentActivity mActivity;
    /**
     * Static, so one list is shared by every instance; load_spkrs fills spkrID only while this
     * list is empty.
     */
    private static ArrayList<Bitmap> speaker = new ArrayList<Bitmap>();

    private ImageView mLeftSpkr;
    private ImageView mRightSpkr;

    private ImageView mAzView;

    private SeekBar mSeekBar_Azimuth;
    private SeekBar mSeekBar_Elevation;
    private SeekBar mSeekBarSeparation;

    private View mEngineView;
    private Paint mRed;
    private TextView mTextViewAzimuth;
    private TextView mTextViewElevation;
    private TextView mTextViewSeparation;
    private Handler mHandler = new Handler();

    private String mPkgName;

    /**
     * Starting values in degrees; the slider mappings below give azimuth -90..90, elevation
     * -45..225 and separation 0..90.
     */
    private int mSeparation = 80;
    private int mElevation = 0;
    private int mAzimuth = 0;
    /**
     * Drawable ids indexed 0..180 by the depth-based index computed in doDraw.
     */
    private int[] spkrID = new int[181];

    /**
     * doDraw reads the result of cip2cart as x, y and depth for a given azimuth, elevation and
     * radius.
     */
    private Cipic_Data mCipic = new Cipic_Data();

    /**
     * The host activity receives each new setting triple through sendAll, and configClosing is
     * called from onPause.
     */
    public interface OnConfigChange {
        void configClosing();
        void sendAll(int[] dir); // azimuth, elevation, separation
    }

    OnConfigChange mHPConfigListener;

    /**
     * Packs the current values in the order sendAll expects, then redraws both speakers;
     * mHPConfigListener must already be set by onCreate.
     */
    private void onSettingsUpdate(){
        mHPConfigListener.sendAll(new int[] {mAzimuth,mElevation,mSeparation});
        doDraw();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (SherlockFragmentActivity) getActivity();
        mPkgName = getActivity().getBaseContext().getPackageName();
        // Throws ClassCastException here if the activity does not implement OnConfigChange.
        mHPConfigListener = (OnConfigChange)getActivity();

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        mEngineView = inflater.inflate(R.layout.threed, container, false);
        mAzView = (ImageView) mEngineView.findViewById(R.id.image_Azimuth);
        mLeftSpkr = (ImageView) mEngineView.findViewById(R.id.image_SpkrLeft);
        mRightSpkr = (ImageView) mEngineView.findViewById(R.id.image_SpkrRight);
        mSeekBar_Azimuth = (SeekBar) mEngineView.findViewById(R.id.seekBar_Azimuth);
        // Progress 0..180 maps to azimuth -90..90, so progress 30 gives -60.
        mSeekBar_Azimuth.setMax(180);
        mSeekBar_Azimuth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled: the setProgress calls in the update runnables fire
                // this callback too, with fromUser false, and would otherwise repost themselves.
                if (fromUser) {
                    mAzimuth = progress - 90;

                    mHandler.post(update_azimuth);
                }
            }
        });
        mSeekBar_Elevation = (SeekBar) mEngineView.findViewById(R.id.seekBar_Elevation);
        // Progress 0..270 maps to elevation -45..225.
        mSeekBar_Elevation.setMax(270);
        mSeekBar_Elevation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mElevation = progress - 45;
                    mHandler.post(update_elevation);
                }
            }
        });
        mSeekBarSeparation = (SeekBar) mEngineView.findViewById(R.id.seekBar_Separation);
        // Progress is the separation itself, 0..90.
        mSeekBarSeparation.setMax(90);
        mSeekBarSeparation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mSeparation = progress;
                    mHandler.post(update_separation);
                }
            }
        });

        mTextViewAzimuth = (TextView) mEngineView.findViewById(R.id.textView_azimuth);
        mTextViewElevation = (TextView) mEngineView.findViewById(R.id.textView_elevation);
        mTextViewSeparation = (TextView) mEngineView.findViewById(R.id.textView_Separation);

        mRed = new Paint();
        mRed.setColor(Color.RED);
        mRed.setStyle(Paint.Style.STROKE);

        // Resource lookups run on a worker thread; load_spkrs posts back through mHandler for the
        // view updates.
        new Thread(load_spkrs).start();
        return mEngineView;

    }

    /**
     * The int casts truncate toward zero, so 12.7 becomes 12 and -3.9 becomes -3. Nothing is
     * posted before onCreate has set mActivity. Text and bars refresh at 500 ms, and the draw
     * follows at 600 ms.
     */
    public void set_Coords(float[] vals) {
        mAzimuth = (int) vals[0];
        mElevation = (int) vals[1];
        mSeparation = (int) vals[2];

        if (mActivity != null) {
            mHandler.postDelayed(updateAll, 500);
            mHandler.postDelayed(initial_draw, 600);
        }
    }

private Runnable load_spkrs = new Runnable() {
        @Override
        public void run() {

            if ((speaker != null) && (speaker.size() == 0)) {
                // Names run spk0000 to spk0180 with four-digit padding, so i = 7 gives spk0007;
                // getIdentifier stores 0 when no such drawable exists.
                for (int i = 0; i < 181; i++) {
                    spkrID[i] = HeadphoneConfig.this.getResources().getIdentifier("spk" + String.format("%04d", i), "drawable", mPkgName);
                }
            }
            // View updates are posted to mHandler so they leave this worker thread.
            mHandler.post(updateAll);
            mHandler.postDelayed(initial_draw, 100);
        }
    };

    /**
     * Refreshes all labels and bars without notifying the listener; bar positions undo the slider
     * offsets, e.g. azimuth -60 sets progress 30.
     */
    private Runnable updateAll = new Runnable() {
        @Override
        public void run() {
            mTextViewAzimuth.setText(String.valueOf(mAzimuth));
            mSeekBar_Azimuth.setProgress(mAzimuth + 90);
            mTextViewElevation.setText(String.valueOf(mElevation));
            mSeekBar_Elevation.setProgress(mElevation + 45);
            mTextViewSeparation.setText(String.valueOf(mSeparation));
            mSeekBarSeparation.setProgress(mSeparation);
        }
    };


    /**
     * Unlike updateAll, each single-setting runnable also reports to the listener and redraws
     * through onSettingsUpdate.
     */
    private Runnable update_azimuth = new Runnable() {
        @Override
        public void run() {
            mTextViewAzimuth.setText(String.valueOf(mAzimuth));
            mSeekBar_Azimuth.setProgress(mAzimuth + 90);
            onSettingsUpdate();

        }
    };

    private Runnable update_elevation = new Runnable() {
        @Override
        public void run() {
            mTextViewElevation.setText(String.valueOf(mElevation));
            mSeekBar_Elevation.setProgress(mElevation + 45);
            onSettingsUpdate();
        }
    };

    /**
     * Redraws without notifying the listener; posted after loading and after set_Coords.
     */
    private Runnable initial_draw = new Runnable() {
        @Override
        public void run() {
            doDraw();
        }
    };

    private Runnable update_separation = new Runnable() {
        @Override
        public void run() {
            mTextViewSeparation.setText(String.valueOf(mSeparation));
            mSeekBarSeparation.setProgress(mSeparation);
            onSettingsUpdate();

        }
    };

    /**
     * Each speaker's direction becomes an x, y and depth point inside a square whose side is the
     * azimuth view's height; depth picks and sizes the drawable, the image is rotated by an angle
     * from the point's direction, and layout margins place it. The azimuth view must be laid out
     * and spkrID filled.
     */
    private void doDraw() {
        float Laz, Lel, Raz, Rel;
        int[] cartL, cartR;
        int maxspkwidth, xL, yL, xR, yR, newwidth, spkrY, spkrX, spkrindex;
        float degrees, degreesR, f, spkrZ;

        // The left speaker sits separation degrees left of the azimuth: azimuth 20 and separation
        // 80 give -60.
        Laz = mAzimuth - mSeparation;
        Lel = mElevation;
        // Past 90 either way the direction is folded: azimuth -110 becomes -180 + 110 = -70, and
        // elevation moves across, so 0 becomes 180, 150 becomes -30, 60 becomes 225 and 100
        // becomes -45.
        if (Math.abs(Laz) > 90.0f) {
            if (Laz > 0.0f)
                Laz = 180.0f - Laz;
            else
                Laz = -180.0f - Laz;
            if (Lel < 45.0f)
                Lel += 180.0f;
            else if (Lel > 135.0f)
                Lel -= 180.0f;
            else if (Lel < 90.0f)
                Lel = 225.0f;
            else
                Lel = -45.0f;
        }

        // A 600 by 400 view gives width 400 and xdelta 100, centring the square horizontally.
        int width = mAzView.getBottom() - mAzView.getTop();
        int xdelta = (mAzView.getWidth() - width) / 2;

        // With width 400 the radius is 184, leaving 16 px to the square's edge, and the largest
        // speaker is 66 px.
        final float zmax = width / 2f - 16.0f;
        maxspkwidth = width / 6;

        cartL = mCipic.cip2cart((int) Laz, (int) Lel, (int) zmax);
        // Since spkrX adds x to the centre, negating x for negative azimuths puts those speakers
        // left of centre.
        if (Laz < 0.0f)
            cartL[0] *= -1;

        // Unflipped x and y are kept for the rotation angle below.
        xL = cartL[0];
        yL = cartL[1];

        // Screen y grows downward, so y is negated and shifted to the centre: y 50 in a 400 square
        // becomes row 150.
        cartL[1] = -cartL[1] + width / 2; //scale to veiwbox

        // Depth scales the icon: z 184 in a 400 square gives 0.667 + 184 / 400 / 3 = 0.82, and 66
        // * 0.82 gives 54 px.
        spkrZ = 0.667f + (float) cartL[2] / width / 3.0f;
        newwidth = (int) (maxspkwidth * spkrZ);

        // Depth picks the image: z equal to zmax gives 180, z 0 gives 90 and z equal to -zmax
        // gives 0.
        spkrindex = 90 + (int) (cartL[2] / zmax * 90f);
        if (spkrindex > 180)
            spkrindex = 180;

        // The speaker image is scaled into a square of the same size so the rotation turns it
        // about that square's centre.
        Bitmap blank = Bitmap.createBitmap(newwidth, newwidth, Bitmap.Config.ARGB_8888);
        Bitmap sp = BitmapFactory.decodeResource(getResources(), spkrID[spkrindex]);
        sp = Bitmap.createScaledBitmap(sp, newwidth, newwidth, true);
        // Subtracting half the icon size centres the icon on the point, and xdelta shifts it into
        // the centred square.
        spkrY = cartL[1] - sp.getWidth() / 2;
        spkrX = width / 2 + cartL[0] - sp.getWidth() / 2 + xdelta;

        Matrix rotator = new Matrix();
        // A point straight above the centre (x 0, y positive) gives 0 degrees; one to the right (x
        // positive, y 0) gives 90.
        degrees = 90.0f - (float) Math.atan2(yL, xL) / 3.1415f * 180;

        if (Lel > 90)
            f = -180.0f - Laz;
        rotator.postRotate(degrees, blank.getWidth() / 2, blank.getHeight() / 2);
        Canvas canvas = new Canvas(blank);
        canvas.drawBitmap(sp, rotator, null);

        // Margins set the view's top-left corner inside its RelativeLayout parent.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(blank.getWidth(), blank.getWidth());
        rlp.setMargins(spkrX, spkrY, 0, 0);
        mLeftSpkr.setLayoutParams(rlp);
        mLeftSpkr.setImageBitmap(blank);

        // Same steps for the right speaker, separation degrees to the right: azimuth 20 and
        // separation 80 give 100, which folds to 80.
        Raz = mAzimuth + mSeparation;
        Rel = mElevation;

        if (Math.abs(Raz) > 90.0f) {
            if (Raz > 0.0f)
                Raz = 180.0f - Raz;
            else
                Raz = -180.0f - Raz;
            if (Rel < 45.0f)
                Rel += 180.0f;
            else if (Rel > 135.0f)
                Rel -= 180.0f;
            else if (Rel < 90.0f)
                Rel = 225.0f;
            else
                Rel = -45.0f;
        }
        cartR = mCipic.cip2cart((int) Raz, (int) Rel, (int) zmax);
        if (Raz < 0.0f)
            cartR[0] *= -1;

        xR = cartR[0];
        yR = cartR[1];

        cartR[1] = -cartR[1] + width / 2; //scale to viewbox

        spkrZ = 0.667f + (float) cartR[2] / width / 3.0f;
        newwidth = (int) (maxspkwidth * spkrZ);

        spkrindex = 90 + (int) (cartR[2] / zmax * 90f);
        if (spkrindex > 180)
            spkrindex = 180;

        blank = Bitmap.createBitmap(newwidth, newwidth, Bitmap.Config.ARGB_8888);
        sp = BitmapFactory.decodeResource(getResources(), spkrID[spkrindex]);
        sp = Bitmap.createScaledBitmap(sp, newwidth, newwidth, true);
        spkrY = cartR[1] - sp.getWidth() / 2;
        spkrX = width / 2 + cartR[0] - sp.getWidth() / 2 + xdelta;

        Matrix rotatorR = new Matrix();
        degreesR = 90.0f - (float) Math.atan2(yR, xR) / 3.1415f * 180;
        if (Rel > 90)
            f = -180.0f - Raz;
        rotatorR.postRotate(degreesR, blank.getWidth() / 2, blank.getHeight() / 2);
        Canvas canvasR = new Canvas(blank);
        canvasR.drawBitmap(sp, rotatorR, null);

        RelativeLayout.LayoutParams rlpR = new RelativeLayout.LayoutParams(blank.getWidth(), blank.getWidth());
        rlpR.setMargins(spkrX, spkrY, 0, 0);
        mRightSpkr.setLayoutParams(rlpR);
        mRightSpkr.setImageBitmap(blank);

    }


    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending runnable so no label, bar or draw update runs while paused, then
        // tells the host the screen is closing.
        mHandler.removeCallbacks(initial_draw);
        mHandler.removeCallbacks(update_separation);
        mHandler.removeCallbacks(update_azimuth);
        mHandler.removeCallbacks(update_elevation);
        mHandler.removeCallbacks(updateAll);
        mHPConfigListener.configClosing();
    }


}
