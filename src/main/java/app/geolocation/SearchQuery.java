/*
 * Sends a search request for the query through the current server session. The request goes to the
 * URL built for the current server and carries the tag "search".
 */
package app.geolocation;

import net.ApiRequests;
import net.ServerSession;
import server.ServerUrls;

public abstract class SearchQuery {
   private static final String searchInternal(String query) {
      return ApiRequests.request(ServerSession.get(), query, ServerUrls.build(ServerUrls.current()), 30, "search");
   }

   public static final String search(String query) {
      return searchInternal(query);
   }
}
