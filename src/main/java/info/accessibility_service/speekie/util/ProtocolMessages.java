package info.accessibility_service.speekie.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON control messages sent over UDP beside the audio: a client's "connect" and "keepAlive"
 * carry its id; the server's keep-alive carries none.
 */
public class ProtocolMessages {

    private static final String HEADER_CONNECT = "connect";
    private static final String HEADER_KEEP_ALIVE = "keepAlive";

    public static String connectMessage(final String id) {
        return message(id, HEADER_CONNECT);
    }

    public static String keepAliveMessage(final String id) {
        return message(id, HEADER_KEEP_ALIVE);
    }

    public static String emptyKeepAliveMessage() {
        return message(null, HEADER_KEEP_ALIVE);
    }

    private static String message(final String id, final String header) {
        try {
            JSONObject json = new JSONObject();
            if (id != null) {
                json.put("id", id);
            }
            return json.put("header", header).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
