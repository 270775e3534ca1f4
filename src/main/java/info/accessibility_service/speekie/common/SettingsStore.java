/*
 * Caches the server name and user name in memory and persists them to the default
 * SharedPreferences. init must run once with a Context before getInstance is used, and both values
 * are read a single time when the instance is built, with an empty string when nothing is stored.
 * Each setter updates the cached field and commits the new value synchronously through one shared
 * editor.
 */
package info.accessibility_service.speekie.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore {

    private static SettingsStore instance;

    /**
     * Later calls are ignored; getInstance returns null until this has run.
     */
    public static void init(final Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    private Context appContext;

    private SharedPreferences preferences;
    /**
     * Created on first write and reused, so every setter commits through the same editor.
     */
    private SharedPreferences.Editor editor;

    private String serverName;
    private String userName;

    private SettingsStore(final Context context) {
        appContext = context;

        // A missing key gives an empty string, which becomes the DNS-SD service name when the
        // server starts.
        serverName = getPreferences().getString("speekie_server_name", "");
        userName = getPreferences().getString("speekie_user_name", "");
    }

    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }

        return preferences;
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = getPreferences().edit();
        }

        return editor;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(final String name) {
        serverName = name;

        getEditor().putString("speekie_server_name", serverName);
        // commit writes synchronously on the calling thread, so the value is stored before this
        // method returns.
        getEditor().commit();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String name) {
        userName = name;

        getEditor().putString("speekie_user_name", userName);
        // Like setServerName, the cached value changes even if the commit fails, since its result
        // is not checked.
        getEditor().commit();
    }
}
