/*
 * Rewrites the landscape paths held by cached locations and by the geo location. In each path, one
 * directory name is swapped for another. doStart does all the work synchronously, saves both
 * stores and then calls finish. Completion is recorded as a flag in doFinish, and
 * MigrationController queues this task only while that flag is false.
 */
package app.migration;

import java.util.Objects;

import logging.Logger;

import host.Host;

import app.geolocation.LocationCache;
import app.geolocation.LocationInfo;
import app.geolocation.LocationManager;

import java.util.Map;
import java.util.Set;

import rs.core.task.Task2;
import rs.core.task.TaskEvent;

import yo.core.options.OptionsStorage;
import yo.lib.mp.model.landscape.LandscapeInfo;

public class UnlimitedLandscapeReferencesRenameTask extends Task2 {
    /**
     * String.replace swaps every occurrence. A path without the segment comes back equal, and the
     * callers use that equality to skip it.
     */
    private String renameToWeatherPath(String dummyPath) {
        return dummyPath.replace("/YoWindow/", "/YoWindowWeather/");
    }

    /**
     * The flag is written here rather than in doStart, which ties it to the task finishing.
     */
    @Override
    protected void doFinish(TaskEvent event) {
        OptionsStorage.setBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        Logger.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        // Only non-null paths that LandscapeInfo.isLocal accepts are rewritten, and apply is
        // called only when the path actually changed.
        for (Map.Entry entry : (Set<Map.Entry>) LocationCache.getLocations().entrySet()) {
            LocationInfo locationInfo = (LocationInfo) entry.getValue();
            String landscapePath = locationInfo.getLandscape();
            if (landscapePath != null && LandscapeInfo.isLocal(landscapePath)) {
                String renamedPath = renameToWeatherPath(landscapePath);
                if (!Objects.equals(landscapePath, renamedPath)) {
                    Logger.log("Migration, location, id=" + locationInfo.getId() + ", " + landscapePath + " replaced with " + renamedPath);
                    locationInfo.setLandscape(renamedPath);
                    locationInfo.apply();
                }
            }
        }
        // The geo location's path is rewritten without the isLocal check used for cached
        // locations. Its changes go through flushChanges instead of apply.
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        app.location.LocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
        if (geoLocationInfo != null) {
            String geoLandscapePath = geoLocationInfo.getLandscape();
            if (geoLandscapePath != null) {
                String geoRenamedPath = renameToWeatherPath(geoLandscapePath);
                if (!Objects.equals(geoLandscapePath, geoRenamedPath)) {
                    Logger.log("Migration, geoLocationInfo, " + geoLandscapePath + " replaced with " + geoRenamedPath);
                    geoLocationInfo.setLandscape(geoRenamedPath);
                    geoLocationInfo.flushChanges();
                }
            }
        }
        // Both stores are saved once, after all rewrites, and only then is finish called.
        LocationCache.save();
        locationManager.save();
        finish();
    }
}
