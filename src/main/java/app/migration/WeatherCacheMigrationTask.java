/*
 * Handles the "current" and "forecast" keys in turn. A non-null provider id found on the geo
 * location info is copied into DebugFlags, then cleared on the info. A null id leaves both
 * untouched. doStart finishes synchronously, and MigrationController queues this task on every
 * run.
 */
package app.migration;

import app.location.LocationInfo;

import host.Host;

import app.geolocation.LocationManager;

import rs.core.task.Task2;

import weather.DebugFlags;

public class WeatherCacheMigrationTask extends Task2 {
    // Moves the stored provider ids out of the geo location info.
    @Override
    protected void doStart() {
        LocationManager locationManager = Host.INSTANCE.getModel().getLocationManager();
        LocationInfo info = locationManager.getGeoLocationInfo();
        String currentProviderId = info.getProviderId("current");
        // The id is copied to DebugFlags before it is cleared, so the value is not lost.
        if (currentProviderId != null) {
            DebugFlags.setProvider("current", currentProviderId);
            info.setProviderId("current", null);
        }
        String forecastProviderId = info.getProviderId("forecast");
        if (forecastProviderId != null) {
            DebugFlags.setProvider("forecast", forecastProviderId);
            info.setProviderId("forecast", null);
        }
        finish();
    }
}
