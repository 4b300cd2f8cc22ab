/*
 * Keeps the row's id, fixed when the row is made. Subclasses pass it up and read it back through
 * getId.
 */
package app.stationlist;

/** A row of the station list, by id. */
public abstract class ListItem {
    private final String id;

    protected ListItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
