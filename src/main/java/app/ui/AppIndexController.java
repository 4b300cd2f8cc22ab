/*
 * Keeps one Firebase App Indexing entry and one Firebase "view" user action in step with the
 * current location. start() subscribes to the location manager's change signal and indexes once,
 * and each change runs updateIndex again. updateIndex resolves the location id and skips if it
 * matches the last indexed id. Otherwise it ends the open view action, builds a document whose
 * name and URL depend on the location, sends it to FirebaseAppIndex and starts a new view action.
 * stop() unsubscribes and ends any open action, and clear() forgets the last id so the next update
 * indexes again.
 */
package app.ui;

import app.geolocation.LocationCache;
import app.geolocation.LocationInfo;
import app.geolocation.LocationManager;

import platform.AppContext;

import model.ModelHolder;

import app.permission.AppUtils;

import logging.AppLog;
import logging.Tracker;

import i18n.Localizer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import rs.core.event.AdEventListener;
import rs.core.event.SignalListener;

class AppIndexController {
    private final HostFragment host;
    private String locationId;
    /**
     * View action started by the last successful updateIndex, or null when none is open; at most
     * one is open because it is ended before a new one starts.
     */
    private Action indexAction;

    public AppIndexController(HostFragment hostFragment) {
        host = hostFragment;
    }

    /**
     * Ends the open view action and clears the field; with no open action it only logs a warning.
     */
    private void endIndexAction() {
        if (indexAction == null) {
            AppLog.warn("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance(host.getContext()).end(indexAction);
        indexAction = null;
    }

    private void onLocationChanged(rs.core.event.DeltaEvent e) {
        updateIndex();
    }

    private void updateIndex() {
        Tracker tracker = Tracker.getInstance();
        tracker.getSession().flush();

        // check if need update
        LocationManager loc = ModelHolder.model.getGeoModel().getLocationManager();
        String newLocationId = loc.getLocationId();
        // The raw id is kept for the "#home" test below, while the resolved id is compared, stored
        // and put in the URL.
        String resolvedLocationId = loc.resolveLocationId(newLocationId);
        if (AppUtils.isEqual(locationId, resolvedLocationId)) {
            return;
        }

        // Ends the previous location's view action before a new one is started for the new
        // location.
        if (indexAction != null) {
            FirebaseUserActions.getInstance(host.getContext()).end(indexAction);
            indexAction = null;
        }

        // Stored before the cache lookup, so a cache miss returns below without indexing, and the
        // same id is not tried again until it changes or clear() runs.
        locationId = resolvedLocationId;
        String name = Localizer.get("Weather");
        String url = "http://" + AppContext.getServerHost() + "/weather.php";
        // Home, or a null resolved id, keeps the plain localized name and ".../weather.php";
        // otherwise a cached place named Oslo with id 123 gives "Weather Oslo" and
        // "...weather.php?location_id=123".
        if ((resolvedLocationId != null) && (!"#home".equals(newLocationId))) {
            LocationInfo place = LocationCache.get(resolvedLocationId);
            if (place != null) {
                name = name + " " + place.getName();
                url += "?location_id=" + resolvedLocationId;
            } else {
                return;
            }
        }
        host.getActivity().getPackageName();
        Indexable weatherPage = Indexables.digitalDocumentBuilder()
                .setName(name)
                .setUrl(url)
                .build();

        // The update runs asynchronously; a failure is only logged, and only outside debug builds.
        Task<Void> task = FirebaseAppIndex.getInstance(host.getContext()).update(weatherPage);
        task.addOnSuccessListener((aVoid) -> {
        });
        task.addOnFailureListener((e) -> {
            if (!AppUtils.isDebugBuild()) {
                AppLog.error("App Indexing API: Failed to add note to index. " + e.getMessage());
            }
        });

        // Started with the same name and URL as the indexed document.
        indexAction = Actions.newView(name, url);
        FirebaseUserActions.getInstance(host.getContext()).start(indexAction);
    }

    /**
     * Runs on each location manager change and treats the event as a DeltaEvent.
     */
    private SignalListener locationListener = new SignalListener() {
        public void onEvent(Object event) {
            onLocationChanged((rs.core.event.DeltaEvent) event);
        }
    };

    /**
     * The next updateIndex then sees a changed id and indexes again, even for the same location.
     */
    public void clear() {
        locationId = null;
    }

    public void start() {
        LocationManager loc = ModelHolder.model.getGeoModel().getLocationManager();
        loc.onChange.addListener(locationListener);
        updateIndex();
    }

    /**
     * Detaches first so no later change can start a new action, then ends the open one.
     */
    public void stop() {
        LocationManager loc = ModelHolder.model.getGeoModel().getLocationManager();
        loc.onChange.removeListener(locationListener);
        if (indexAction != null) {
            endIndexAction();
        }
    }
}
