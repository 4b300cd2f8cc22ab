/*
 * Interface for subscribing listeners by id with an enabled flag, and for getting the connection.
 */
package sync;

import net.Connection;

public interface Channel {
    void subscribe(int id, boolean enabled, Listener listener);

    Connection getConnection();

    interface Listener {
        void onChanged(Connection connection);
    }
}
