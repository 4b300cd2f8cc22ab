/*
 * A mutable holder for one typed weather value; setValue replaces the reference without copying it
 * or notifying anyone.
 */
package weather;

/** One value of the weather, as its model holds it. */
public class WeatherValue<T> {
    private T value;

    public WeatherValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
