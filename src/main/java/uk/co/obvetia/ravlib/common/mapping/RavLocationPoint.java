/*
 * Holds a latitude and longitude pair that is fixed at construction and read through getters. The
 * fields are protected, so subclasses can change them.
 */
package uk.co.obvetia.ravlib.common.mapping;

/**
 * A general point to represent a location
 */
public class RavLocationPoint {
    protected double mLatitude;
    protected double mLongitude;

    public RavLocationPoint(double aLat, double aLon) {
        mLatitude = aLat;
        mLongitude = aLon;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
