/*
 * Holds two fixed lists of numeric ID strings. The first is loaded into a set once, in the static
 * initializer, for lookups; the second is handed out as an array.
 */
package app.geolocation;

import util.Arrays2;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public abstract class IdLists {
   private static final String[] primaryIds = new String[]{"2589581", "1149361", "357994", "294640", "289688", "290557", "102358", "1733045"};
   private static HashSet idSet;
   private static final String[] secondaryIds = new String[]{"2635167", "1269750", "1861060", "2077456", "953987", "1605651", "1819730", "2963597"};

   static {
      // The set is built from a copy, so the static array itself is not passed to the list helper.
      Collection collection = (Collection) Arrays2.listOf(Arrays.copyOf(primaryIds, primaryIds.length));
      idSet = new HashSet<>(collection);
   }

   public static final HashSet getIdSet() {
      return idSet;
   }

   /**
    * Returns the static array itself, so any write to it is seen by every caller.
    */
   public static final String[] getIdArray() {
      return secondaryIds;
   }
}
