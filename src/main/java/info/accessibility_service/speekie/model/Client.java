/*
 * Holds a receiving phone as the server tracks it. The id, names and ports come from its connect
 * form, while host and address are transient and set separately. A five-tick countdown, refilled
 * by resetTimer and lowered by decrementTimer, tells when the phone has gone silent. Equality and
 * hashing use only the id.
 */
package info.accessibility_service.speekie.model;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A receiving phone as its connect form gives it. The server drops it once its keep-alive
 * countdown runs out.
 */
public class Client {

    // one-second ticks without a keep-alive before the client counts as disconnected
    private static final int KEEP_ALIVE_TICKS = 5;

    private String id;
    private String firstName;
    private String lastName;
    private int port4;
    private int port6;

    private transient String host;
    private transient String address;
    /**
     * Counts down one per tick: after five decrements without a reset, timer is 0 and
     * isDisconnected() turns true.
     */
    private transient int timer = KEEP_ALIVE_TICKS;

    public String getId() {
        return id;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    /**
     * Resolves the stored text on each call; a literal IP address string resolves without a
     * lookup.
     */
    public InetAddress getAddress() throws UnknownHostException {
        return InetAddress.getByName(address);
    }

    public int getPort() {
        return port4;
    }

    public String getAddressString() {
        return (firstName + " " + lastName).trim() + " (" + address + ")";
    }

    public synchronized void resetTimer() {
        timer = KEEP_ALIVE_TICKS;
    }

    public synchronized void decrementTimer() {
        timer--;
    }

    public synchronized boolean isDisconnected() {
        return timer <= 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Two clients without an id are equal only when they are the same object.
        return this == o || o instanceof Client && id != null && id.equals(((Client) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
