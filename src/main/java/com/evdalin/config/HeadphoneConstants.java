/*
 * Bounds in degrees for the azimuth, elevation and separation settings, held as float constants
 * with no behaviour.
 */
package com.evdalin.config;

public class HeadphoneConstants {
    
    public static final float MIN_AZ = -90.f;
    public static final float MAX_AZ = 90.f;
    public static final float MIN_EL = -45.f;
    public static final float MAX_EL = 231.0f;
    public static final float MIN_SEP = 0.f;
    public static final float MAX_SEP = 90.f;

}
