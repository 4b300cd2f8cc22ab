/*
 * Contract for a view that can be cleared, fed a location fix with a changed flag, and asked
 * whether it is active.
 */
package app.geolocation;

import location.LocationFix;

public abstract class ViewController {
   public abstract void clear();

   public abstract void update(LocationFix location, boolean changed);

   public abstract boolean isActive();
}
