/*
 * Decides which location permissions to request on the running Android version, reads the grant
 * results back, and checks whether access is held now. isAnyGranted reads its results by position,
 * so they must come from the array that getLocationPermissions builds.
 */
package app.permission;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

import nav.AppContextHolder;
import platform.PermissionChecker;

public final class LocationPermissions {
   public static final LocationPermissions INSTANCE = new LocationPermissions();

   private LocationPermissions() {
   }

   public static final String[] getLocationPermissions() {
      // Fine location always comes first, so result index 0 always refers to fine location.
      ArrayList<String> permissions = new ArrayList<>();
      permissions.add("android.permission.ACCESS_FINE_LOCATION");
      int sdkInt = Build.VERSION.SDK_INT;
      // From SDK 31, coarse location follows at index 1. Background location is added only on SDK
      // 29, so on SDK 31 and later the array has exactly two entries.
      if (sdkInt >= 31) {
         permissions.add("android.permission.ACCESS_COARSE_LOCATION");
      }

      if (sdkInt == 29) {
         permissions.add("android.permission.ACCESS_BACKGROUND_LOCATION");
      }

      return permissions.toArray(new String[0]);
   }

   /**
    * A result of 0 counts as granted. From SDK 31 either of the first two results will do, so the
    * array must be in the order built by getLocationPermissions. An empty answer (the request was
    * interrupted) grants nothing.
    */
   public static final boolean isAnyGranted(int[] grantResults) {
      if (grantResults == null || grantResults.length == 0) {
         return false;
      } else {
         boolean granted;
         if (Build.VERSION.SDK_INT >= 31) {
            // Example: on SDK 33 the results [-1, 0] pass through index 1. Below SDK 31 the same
            // results fail, because only index 0 is read; on SDK 29 that means a background grant
            // alone is not enough.
            if (grantResults[0] == 0 || grantResults.length > 1 && grantResults[1] == 0) {
               granted = true;
               return granted;
            }
         } else if (grantResults[0] == 0) {
            granted = true;
            return granted;
         }

         granted = false;
         return granted;
      }
   }

   public final boolean hasLocationAccess() {
      Context context = AppContextHolder.INSTANCE.getContext();
      // Matches isAnyGranted: SDK 31 and later accept coarse location when fine is missing, while
      // older versions require fine location.
      if (Build.VERSION.SDK_INT >= 31) {
         if (PermissionChecker.check(context, "android.permission.ACCESS_FINE_LOCATION")) {
            return true;
         } else {
            return PermissionChecker.check(context, "android.permission.ACCESS_COARSE_LOCATION");
         }
      } else {
         return PermissionChecker.check(context, "android.permission.ACCESS_FINE_LOCATION");
      }
   }
}
