/*
 * Holds the extra keys of notification intents; HostFragment treats a title extra as a
 * notification launch.
 */
package app.ui;

/** The extras of the app's notification intents. */
public final class NotificationExtras {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_PROMO_ID = "promoId";

    private NotificationExtras() {
    }
}
