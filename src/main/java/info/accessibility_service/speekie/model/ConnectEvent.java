/*
 * Carries a connection outcome key, such as "connected" or "error", over RxBus for the UI to show.
 */
package info.accessibility_service.speekie.model;

public class ConnectEvent {

    private final String message;

    public ConnectEvent(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
