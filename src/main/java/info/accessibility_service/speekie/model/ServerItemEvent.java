/*
 * An event with no data; its type alone is the whole message.
 */
package info.accessibility_service.speekie.model;

public class ServerItemEvent {
}
