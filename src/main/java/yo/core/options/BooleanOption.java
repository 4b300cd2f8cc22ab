/*
 * Binds one key and default to OptionsStorage. Nothing is cached, so every read goes to the stored
 * preferences and falls back to the default when the key is absent.
 */
package yo.core.options;

/** An on/off option kept under its key in {@link OptionsStorage}. */
public final class BooleanOption {
    private final String key;
    private final boolean defaultValue;

    BooleanOption(String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean isEnabled() {
        return OptionsStorage.getBoolean(key, defaultValue);
    }

    public void setEnabled(boolean value) {
        OptionsStorage.setBoolean(key, value);
    }
}
