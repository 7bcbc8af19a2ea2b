package app.geo;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.StringUtils;

/**
 * The hub's position as kept in its register device_location: a JSON object
 * {"lat":52.229676,"lng":21.012229}. The value may arrive still URL-encoded; parse reads both forms.
 */
public class LocationHelper {

    /**
     * A hub whose stored position differs from the fence centre by more than this many metres has
     * been moved.
     */
    private static final float MOVED_DISTANCE = 1.0f;

    private final boolean valid;
    private final double latitude;
    private final double longitude;

    private LocationHelper(boolean valid, double latitude, double longitude) {
        this.valid = valid;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Never null: an empty, malformed or out-of-range value gives an invalid position.
     */
    public static LocationHelper parse(String value) {
        try {
            // The value may be URL-encoded; it is unescaped first so both forms parse.
            JSONObject json = new JSONObject(StringUtils.unescape(value));
            double lat = json.getDouble("lat");
            double lng = json.getDouble("lng");
            // NaN fails both comparisons, so it also gives an invalid position; the coordinates
            // are still kept.
            boolean inRange = Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
            return new LocationHelper(inRange, lat, lng);
        } catch (JSONException e) {
            // Missing keys, non-numeric values and text that is not JSON all end here.
            return new LocationHelper(false, 0, 0);
        }
    }

    public static String encode(double latitude, double longitude) {
        try {
            return new JSONObject().put("lat", latitude).put("lng", longitude).toString();
        } catch (JSONException e) {
            // only NaN and infinite coordinates are refused
            return "";
        }
    }

    public boolean isValid() {
        return valid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The hub's position is more than a metre away from latitude/longitude.
     */
    public boolean hasMoved(double latitude, double longitude) {
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0].
        Location.distanceBetween(this.latitude, this.longitude, latitude, longitude, distance);
        return distance[0] > MOVED_DISTANCE;
    }

    /**
     * The position as a Location, null when it is not valid.
     */
    public Location toLocation() {
        if (!valid) {
            return null;
        }
        // "hub" only names the provider of this Location; nothing looks it up.
        Location location = new Location("hub");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
