/*
 * Six boolean flags describing the state of a location search, all false until set. Only four of
 * them have getters; permission and recents are read back only through toString.
 */
package app.geolocation;

import text.StringUtil;

public final class SearchState {
   private boolean all;
   private boolean home;
   private boolean lastGeoLocation;
   private boolean permission;
   private boolean recents;
   private boolean selection;

   public final boolean isAll() {
      return this.all;
   }

   public final boolean isHome() {
      return this.home;
   }

   public final boolean isLastGeoLocation() {
      return this.lastGeoLocation;
   }

   public final boolean isSelection() {
      return this.selection;
   }

   public final void setAll(boolean all) {
      this.all = all;
   }

   public final void setHome(boolean home) {
      this.home = home;
   }

   public final void setLastGeoLocation(boolean lastGeoLocation) {
      this.lastGeoLocation = lastGeoLocation;
   }

   public final void setPermission(boolean permission) {
      this.permission = permission;
   }

   public final void setRecents(boolean recents) {
      this.recents = recents;
   }

   public final void setSelection(boolean selection) {
      this.selection = selection;
   }

   /**
    * Produces one name=value line per flag, in the order all, selection, lastGeoLocation, home,
    * permission, recents, and passes the text through StringUtil.trimIndent.
    */
   public String toString() {
      return StringUtil.trimIndent("\n            all=" + this.all + "\n            selection=" + this.selection
            + "\n            lastGeoLocation=" + this.lastGeoLocation + "\n            home=" + this.home
            + "\n            permission=" + this.permission + "\n            recents=" + this.recents
            + "\n            ");
   }
}
