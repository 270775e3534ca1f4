/*
 * Runs once when the process starts, before any activity or service is created. It prepares the
 * settings and purchase singletons that later components read through getInstance. On Android 8.0
 * and later it also registers the low-importance notification channel with the id "Server".
 */
package info.accessibility_service.speekie;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import info.accessibility_service.speekie.common.PurchaseManager;
import info.accessibility_service.speekie.common.SettingsStore;

public class SpeekieApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Both singletons are set up here so that every component finds them ready; the tests'
        // freshProcess repeats these two calls after clearing the instances.
        SettingsStore.init(this);
        PurchaseManager.init(this);

        // ServerManager's foreground notification goes out on this channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "Server", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
