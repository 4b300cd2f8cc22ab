/*
 * Keeps visited places in an ArrayList used as a stack, with the top at the end. push adds without
 * any check, so the same place can sit on the stack twice. pop removes the top first and then
 * dispatches the new top, so listeners see the stack already popped. update empties the stack and
 * dispatches nothing.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Objects;

import rs.core.event.Signal;

/**
 * The places back goes to: a stack of items; {@link #pop} takes the top one off and tells the one
 * under it (null when none is left) on {@link #popSignal}.
 */
public class BackStack {
    /** A pop: {@link #item} is what is shown now, null for the root. */
    public static class Event {
        public final Item item;

        public Event(Item item) {
            this.item = item;
        }
    }

    /** A place on the stack. */
    public static class Item {
    }

    /** A location visited. */
    public static class LocationItem extends Item {
        public final String locationId;

        public LocationItem(String locationId) {
            this.locationId = locationId;
        }

        /**
         * Two items with the same location id are equal, null ids included.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof LocationItem && Objects.equals(((LocationItem) o).locationId, locationId);
        }

        @Override
        public int hashCode() {
            // Matches equals: equal ids give equal hashes.
            return Objects.hashCode(locationId);
        }
    }

    public final Signal<Event> popSignal = new Signal<>();
    private final ArrayList<Item> items = new ArrayList<>();

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * A pop needs at least one item.
     */
    public boolean canPop() {
        return !items.isEmpty();
    }

    /** The top item, null when the stack is empty. */
    public Item peek() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public void push(Item item) {
        items.add(item);
    }

    public void pop() {
        // On an empty stack remove throws IndexOutOfBoundsException, so callers check canPop
        // first.
        items.remove(items.size() - 1);
        // peek is read after the removal: popping [A, B] dispatches A, and popping [A] dispatches
        // null.
        popSignal.dispatch(new Event(peek()));
    }

    /** The window was reset to its root: the places visited before are dropped. */
    public void update() {
        items.clear();
    }
}
