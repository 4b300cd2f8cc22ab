/*
 * Immutable value holding a position fix, built directly or from an Android Location by of. Two
 * sets of accessors, latitude() and getLatitude() and so on, return the same fields, and time has
 * only getTime.
 */
package location;

import android.location.Location;

/** A fix of the device's position: degrees, its accuracy in meters and when it was taken (ms since the epoch). */
public final class LocationFix {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final long time;

    public LocationFix(double latitude, double longitude, float accuracy, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    /** The fix of an Android location; NaN accuracy when it has none. */
    public static LocationFix of(Location location) {
        // hasAccuracy is checked first because a Location without accuracy still returns 0 from
        // getAccuracy, which would read as an exact fix; NaN marks that case instead.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        return new LocationFix(location.getLatitude(), location.getLongitude(), accuracy, location.getTime());
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }

    public float accuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getTime() {
        return time;
    }
}
