/*
 * Wraps a SurfaceView that forwards surface creation, destruction, size changes and touches to one
 * listener given at construction. The surface size is also kept in static fields shared by every
 * instance. Each touch event becomes a pressed flag plus integer x and y, sent to the listener
 * whatever the action.
 */
package com.evdalin.config;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Panel extends SurfaceView implements SurfaceHolder.Callback {

    public interface onTouchEvent {
        void surfaceResized(int width, int height);
        void surfaceAvailable(boolean available);

        void touched(boolean pressed, int[] xy);
    }

    private onTouchEvent mTouched;

    private SurfaceHolder mHolder;

    private boolean drag_event = false;
    public static float mHeight, mWidth;


    /**
     * The eqf argument becomes the listener, so EqConfig must implement onTouchEvent.
     */
    public Panel(Context context, EqConfig eqf) {
        super(context);

        // adding the callback (this) to the surface holder to intercept events
        mHolder = getHolder();
        mHolder.addCallback(this);

        setFocusable(true);

        mTouched = eqf;

        Canvas canvas = null;
        try {
            // lockCanvas returns null when no surface is ready, and then both the white fill and
            // the unlock are skipped.
            canvas = mHolder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.WHITE);
            }
        } finally {
            if (canvas != null) {
                // Don't leave the Surface in an inconsistent state
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

    }


    private void touched(boolean pressed, int[] xy) {
        mTouched.touched(pressed, xy);
    }


    private void surfaceAvailable(boolean val){
        mTouched.surfaceAvailable(val);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Static, so the most recent resize of any Panel sets these values.
        mWidth = width;
        mHeight = height;
        mTouched.surfaceResized(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceAvailable(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] touch = {(int) event.getX(), (int) event.getY()};
        // Down and move set pressed; up, cancel and outside clear it; any other action code keeps
        // the previous state but still reports the position.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Finger down on UI
                drag_event = true;
                break;
            case MotionEvent.ACTION_UP:
                drag_event = false;
                break;
            case MotionEvent.ACTION_MOVE:
                drag_event = true;
                break;
            case MotionEvent.ACTION_CANCEL:
                drag_event = false;
                break;
            case MotionEvent.ACTION_OUTSIDE:
                drag_event = false;
                break;
        }
        touched(drag_event, touch);
        // Returning true on a down is what keeps the later move and up events coming to this view.
        return drag_event;
    }

}
