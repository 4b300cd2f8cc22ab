/*
 * A static, insertion-ordered map of the places the app knows, keyed by id. Lookups through get
 * normalize the id first, while getById and add use the key exactly as given. save replaces the
 * whole location table in one transaction. setLoading(true) turns save into a no-op, so a load
 * that is still filling the cache does not write back a partial set.
 */
package app.geolocation;

import app.database.Database;
import app.database.DatabaseHolder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * The places the app knows, by id, on the main thread; {@link #save} writes them to the database's
 * location table, which the location manager's load reads back. Nothing is saved while a load
 * fills the cache.
 */
public final class LocationCache {
    /**
     * A LinkedHashMap keeps insertion order, so getAll and save list places in the order they were
     * first added. Replacing a key keeps that key's place in the order.
     */
    private static final LinkedHashMap<String, LocationInfo> locations = new LinkedHashMap<>();
    private static boolean loading;

    private LocationCache() {
    }

    /** The place of {@code id}, in any of its forms. */
    public static LocationInfo get(String id) {
        // A bare number such as "123" is looked up as "gn:123".
        return getById(IdConverter.INSTANCE.normalize(id));
    }

    /**
     * Nothing is normalized here, so the id must already be in the stored form.
     */
    public static LocationInfo getById(String id) {
        return locations.get(id);
    }

    /** The place of {@code id}; fails when it is not cached. */
    public static LocationInfo find(String id) {
        LocationInfo info = get(id);
        if (info == null) throw new IllegalStateException("location " + id + " is not cached");
        return info;
    }

    /** Adds {@code info}, replacing the place of the same id. */
    public static void add(LocationInfo info) {
        locations.put(info.getId(), info);
    }

    public static void clear() {
        locations.clear();
    }

    public static Collection<LocationInfo> getAll() {
        // A live view of the map's values, so later adds and clears show through it.
        return locations.values();
    }

    @SuppressWarnings("rawtypes")
    public static Map getLocations() {
        return locations;
    }

    public static void setLoading(boolean value) {
        loading = value;
    }

    public static void save() {
        // A load is filling the cache, and writing now would store only part of it.
        if (loading) return;
        Database database = DatabaseHolder.getDatabase();
        database.transaction(transaction -> {
            // The table is emptied first, inside the same transaction, so rows of places no longer
            // cached are dropped.
            database.getLocationQueries().deleteAll();
            for (Map.Entry<String, LocationInfo> entry : locations.entrySet()) {
                LinkedHashMap<String, JsonElement> json = new LinkedHashMap<>();
                entry.getValue().writeJson(json);
                database.getLocationQueries().insert(entry.getKey(), new JsonObject(json).toString());
            }
            return kotlin.Unit.INSTANCE;
        });
    }

    /** The place of {@code id}, which must be cached, as {@link #find} does. */
    public static LocationInfo ofId(String id) {
        return find(id);
    }
}
