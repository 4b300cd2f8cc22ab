/*
 * Callback that receives a key together with its new string value.
 */
package app.geolocation;

public abstract class ValueListener {
   public abstract void onValueChanged(String key, String value);
}
