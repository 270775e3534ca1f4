/*
 * Holds the server's connect reply, whose port4 is the UDP audio port.
 */
package info.accessibility_service.speekie.model;

public class ConnectResponse {

    private int port4;
    private int port6;

    public int getPort4() {
        return port4;
    }
}
