/*
 * A Gallery with static child transformations switched off in each of its three constructors. It
 * asks for a redraw on every scroll change and keeps a max-zoom value, -120 by default, behind a
 * getter and setter.
 */
package com.evdalin.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class RotatingHorizontalScrollView extends Gallery
{
	private int mMaxZoom = -120;

	public RotatingHorizontalScrollView(Context context)
	{
		super(context);
		this.setStaticTransformationsEnabled(false);
	}

	public RotatingHorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setStaticTransformationsEnabled(false);
	}

	public RotatingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(false);
	}

	public int getMaxZoom()
	{
		return this.mMaxZoom;
	}

	public void setMaxZoom(int maxZoom)
	{
		this.mMaxZoom = maxZoom;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// postInvalidate queues the redraw and may be called from any thread.
		this.postInvalidate();
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
