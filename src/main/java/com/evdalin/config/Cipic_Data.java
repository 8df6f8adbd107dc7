package com.evdalin.config;

import android.util.FloatMath;

/**
 * Converts between polar (azimuth, elevation) coordinates and cartesian or touch positions on a circle.
 */
public class Cipic_Data
{
	private static final double rad2deg = 180.0 / Math.PI;
	private static final double deg2rad = 0.017453292519943295;

	public float x, y, z;

	/**
	 * Only the magnitudes of azimuth and elevation are used. Elevation's sign is restored on z, so
	 * x is never negative. Example: azimuth 90, elevation 0, radius 100 gives {100, 0, 0}. Casts
	 * truncate toward zero, and the fields keep the unrounded floats.
	 */
	public int[] cip2cart(int azimuth, int elevation, int radius)
	{
		float az_rad = (float) (Math.abs(azimuth) * deg2rad);
		float el_rad = (float) (Math.abs(elevation) * deg2rad);
		float ryz = radius * FloatMath.cos(az_rad);
		x = radius * FloatMath.sin(az_rad);
		y = ryz * FloatMath.cos(el_rad);
		z = ryz * FloatMath.sin(el_rad);
		if(elevation < 0)
		{
			z = -z;
		}
		return new int[] { (int) x, (int) y, (int) z };
	}

	public static final float MAX_AZ = 90.0f;
	public static final float MIN_AZ = -90.0f;
	public static final float MAX_EL = 231.0f;
	public static final float MIN_EL = -45.0f;
	public static final float MAX_SEP = 90.0f;
	public static final float MIN_SEP = 0.0f;

	/**
	 * Returns {azimuth, elevation} in degrees, or null when the touch falls outside the circle
	 * centred in the image. Example: radius 100, width 200, touch (180, 100) gives {0, 0}, and the
	 * centre gives {90, 0}.
	 */
	public int[] touch2cip(int x, int y, int radius, int image_width)
	{
		float d2x, d2y, x_norm, y_norm, cosp;
		d2x = x - (image_width/2 - radius);
		d2y = y - (image_width/2 - radius);

		// Check for valid location
		if((d2x < 0.0) || (d2y < 0.0))
		{
			return null;
		}

		// normalized screen coords (0 to 1)
		x_norm = d2x / (2 * radius);
		y_norm = d2y / (2 * radius);

		// normalized angular coords (-1.25 to 1.25)
		x_norm = (2.5f * x_norm) - 1.25f;
		// Screen y grows downward, so it is flipped to make "up" a positive elevation.
		y_norm = (2.5f * (1.0f - y_norm)) - 1.25f;

		// get normalized elevation
		float ce = (float) (rad2deg * Math.atan2(y_norm, x_norm));

		// check for the out of elevation range points
		if((ce > -135.0) && (ce < -45.0))
		{
			return null;
		}

        // normalize by adding 360 if it's below the minimum elevation
		if(ce < MIN_EL)
		{
			// The remaining angles from -180 to -135 become 180 to 225, so elevation runs from -45
			// to 225.
			ce += 360.0;
		}
		
		// Get azimuth, check norms
		cosp = FloatMath.sqrt((x_norm * x_norm) + (y_norm * y_norm));

		// check for the out of range azimuth points
		if(cosp > 1.0)
		{
			return null;
		}

		// normalized touched coords to az,el values (norm = cos(az))
		float ca = (float) (rad2deg * Math.acos(cosp));

		return new int[] { (int) ca, (int) ce };
	}
}
