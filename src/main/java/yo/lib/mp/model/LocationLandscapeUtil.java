/*
 * Tracks which photo landscapes listed for a location's city have already been announced to the
 * user. Both methods read the landscape list from the city of the cached location. They map each
 * short id to a photo landscape id and look it up in LandscapeInfoCollection, skipping entries
 * that are unknown or already notified. Both filter the same way, so findLandscapesToNotifyAbout
 * returns exactly the short ids whose entries markAllLandscapesNotified would flag.
 */
package yo.lib.mp.model;

import nav.Diagnostics;

import app.geolocation.LocationCache;
import app.geolocation.LocationInfo2;

import java.util.ArrayList;
import java.util.List;

import rs.core.MpLoggerKt;

import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;

public final class LocationLandscapeUtil {

    public static final LocationLandscapeUtil INSTANCE = new LocationLandscapeUtil();

    private LocationLandscapeUtil() {
    }

    /**
     * Returns photo landscape ids that need to be notified about (for the given location).
     *
     * @param locationId location id
     * @return array of ids of landscapes that need to be notified about
     */
    public static final String[] findLandscapesToNotifyAbout(String locationId) {
        Diagnostics.getInstance().check();
        // A null id gives an empty array, never null.
        if (locationId == null) {
            return new String[0];
        }
        LocationInfo2.Landscape[] landscapes = LocationCache.get(locationId).requireCity().getLandscapes();
        if (landscapes == null || landscapes.length == 0) {
            return new String[0];
        }

        List<String> list = new ArrayList<>();
        for (LocationInfo2.Landscape landscape : landscapes) {
            String landscapeId = landscape.getShortId();
            // A landscape without a short id aborts the whole call instead of being skipped.
            if (landscapeId == null) {
                throw new IllegalStateException("Required value was null.");
            }
            LandscapeInfo info = LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(landscapeId));
            if (info == null || info.isNotified()) {
                continue;
            }
            // The short id is collected, not the resolved photo landscape id used for the lookup.
            list.add(landscapeId);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Mark as notified all landscapes that are in city description of the given location
     */
    public static final void markAllLandscapesNotified(String locationId) {
        Diagnostics.getInstance().check();
        if (locationId == null) {
            return;
        }
        LocationInfo2.Landscape[] landscapes = LocationCache.get(locationId).requireCity().getLandscapes();
        if (landscapes == null || landscapes.length == 0) {
            return;
        }

        for (LocationInfo2.Landscape landscape : landscapes) {
            String landscapeId = landscape.getShortId();
            if (landscapeId == null) {
                throw new IllegalStateException("Required value was null.");
            }
            String id = LandscapeServer.resolvePhotoLandscapeId(landscapeId);
            LandscapeInfo info = LandscapeInfoCollection.getOrNull(id);
            if (info == null || info.isNotified()) {
                continue;
            }
            info.setNotified(true);
            MpLoggerKt.p(id + " isNotified=true");
            // Each changed entry is applied on its own, and the collection is applied once after
            // the loop.
            info.apply();
        }

        // This runs whenever the city has landscapes, even if no flag changed.
        LandscapeInfoCollection.apply();
    }
}
