package info.accessibility_service.speekie;

import android.app.Application;

import info.accessibility_service.speekie.common.PurchaseManager;
import info.accessibility_service.speekie.common.SettingsStore;

public class SpeekieApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SettingsStore.init(this);
        PurchaseManager.init(this);
    }
}
