/*
 * Records which locations the user picked so Back can return to them, with a settable root
 * location as the fallback. onLocationSelect pushes a LocationItem unless the id is home or equals
 * the top item, and pop() removes the top item. The pop listener then switches the location
 * manager to the event item's location, or to the root when the item is null or has no id, and
 * shows the banner. A reset signal from MainWindow makes the stack update itself, and release()
 * detaches both listeners. Every public method except release() begins with GeoMath.checkThread().
 */
package app.ui;

import window.MainWindow;

import model.ModelHolder;

import threads.GeoMath;

import app.permission.AppUtils;

import app.geolocation.LocationManager;

import logging.AppLog;

import rs.core.event.ActionListener;
import rs.core.event.SignalListener;

/**
 * Implements back button behaviour. Uses BackStack as data structure, stores root location.
 */
public class BackStackController {
    private BackStack backStack = new BackStack();
    /**
     * Fallback location for pops; replaced through changeRootLocation, which rejects null.
     */
    private String rootLocation = "#home";
    private MainWindow host;

    private SignalListener popListener = new SignalListener() {
        public void onEvent(Object event) {
            handlePop((BackStack.Event) event);
        }

        private void handlePop(BackStack.Event event) {
            BackStack.Item item = event.item;
            // Items that are not locations end the handler; a null item falls through to the root
            // location.
            if (!(item instanceof BackStack.LocationItem) && item != null) {
                return;
            }
            String locationId = rootLocation;
            if (event.item != null) {
                locationId = ((BackStack.LocationItem) event.item).locationId;
                if (locationId == null) {
                    locationId = rootLocation;
                }
            }
            AppLog.debug("YoBackStackController", "onBackStackPop: switching location to " + locationId);
            LocationManager loc = ModelHolder.model.getGeoModel().getLocationManager();
            // The location is set and then committed, and the banner is shown only after the
            // switch.
            loc.setLocation(locationId, true);
            loc.commit();
            host.setBannerVisible(true);
        }
    };

    public BackStackController(MainWindow hostModel) {
        host = hostModel;
        backStack.popSignal.addListener(popListener);
        host.resetSignal.addListener(stackChangedListener);
    }

    public void changeRootLocation(String locationId) {
        AppLog.debug("YoBackStackController", "changeRootLocation: " + locationId);
        GeoMath.checkThread();
        AppUtils.checkNotNull(locationId, "location id can not be null");
        rootLocation = locationId;

        // Example: with the root changed to "123" while the top item is a LocationItem for "123",
        // that item is popped so the stack does not keep the new root as an entry.
        if ((!backStack.isEmpty()) && (backStack.peek() instanceof BackStack.LocationItem)) {
            if (locationId.equals(((BackStack.LocationItem) backStack.peek()).locationId)) {
                backStack.pop();
            }
        }
    }

    /**
     * Call last: afterwards the stack and host are null, so other methods must not be used.
     */
    public void release() {
        backStack.popSignal.removeListener(popListener);
        if (host != null) {
            host.resetSignal.removeListener(stackChangedListener);
        }
        host = null;
        backStack = null;
    }

    public void onLocationSelect(String locationId, boolean onlyIfNotEmpty) {
        AppLog.debug("YoBackStackController", "onLocationSelect: " + locationId);
        GeoMath.checkThread();
        AppUtils.checkNotNull(locationId, "locationId can't be null");
        // Home is only reachable as the root, never as a stack entry.
        AppUtils.checkArgument(!"#home".equals(locationId), "Home not allowed here");
        BackStack.Item item;
        BackStack.Item top = backStack.peek();
        // With onlyIfNotEmpty true, a selection is never pushed onto an empty stack.
        if (onlyIfNotEmpty)
            if (top == null) {
                AppLog.debug("YoBackStackController", "onLocationSelect: skipping");
                return;
            }
        item = new BackStack.LocationItem(locationId);
        // An item equal to the current top is not pushed again, so selecting the same place twice
        // leaves one entry.
        if (item.equals(top)) {
            AppLog.debug("YoBackStackController", "onLocationSelect: skipping");
            return;
        }
        else {
            backStack.push(item);
        }
    }

    /** Back: the top place leaves the stack, and the location goes back to the one under it, or to the root. */
    public void pop() {
        GeoMath.checkThread();
        backStack.pop();
    }

    public boolean canPop() {
        GeoMath.checkThread();
        return backStack.canPop();
    }

    /**
     * Runs on each MainWindow reset signal and asks the stack to update itself.
     */
    private final ActionListener stackChangedListener = new ActionListener() {
        public void onEvent() {
            backStack.update();
        }
    };
}
