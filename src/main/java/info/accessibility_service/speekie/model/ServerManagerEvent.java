/*
 * Pairs a server event key, such as "socket_error", with a level in percent. The one-argument
 * constructor leaves the level at 0.
 */
package info.accessibility_service.speekie.model;

public class ServerManagerEvent {

    private final String event;
    private final float widthPercentage;

    public ServerManagerEvent(final String event) {
        this(event, 0f);
    }

    public ServerManagerEvent(final String event, final float widthPercentage) {
        this.event = event;
        this.widthPercentage = widthPercentage;
    }

    public String getEvent() {
        return event;
    }

    public float getWidthPercentage() {
        return widthPercentage;
    }
}
