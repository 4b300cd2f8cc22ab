/*
 * Holds a latitude and longitude in final fields that can be read through both record-style and
 * bean-style accessors. Neither value is range-checked. copy gives a distinct object with the same
 * values, and the class keeps Object's identity equality.
 */
package geo;

/** A point on the Earth: latitude and longitude in degrees. */
public final class GeoPoint {
    private final float latitude;
    private final float longitude;

    public GeoPoint(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public float latitude() {
        return latitude;
    }

    public float longitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public GeoPoint copy() {
        return new GeoPoint(latitude, longitude);
    }
}
