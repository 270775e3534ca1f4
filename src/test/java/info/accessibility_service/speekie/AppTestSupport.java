package info.accessibility_service.speekie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import info.accessibility_service.speekie.common.ConnectionRegistry;
import info.accessibility_service.speekie.common.PurchaseManager;
import info.accessibility_service.speekie.common.ServerManager;
import info.accessibility_service.speekie.common.SettingsStore;
import info.accessibility_service.speekie.util.AudioFocusManager;

import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** What Android and a fresh process give each test: new singletons, no subscriptions left. */
final class AppTestSupport {

    private AppTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The process starts afresh: the Application created this test's singletons once more. */
    static void freshProcess() throws Exception {
        Field bus = com.michaelflisar.rxbus2.rx.RxDisposableManager.class.getDeclaredField("DISPOSABLES");
        bus.setAccessible(true);
        Map<?, ?> owners = (Map<?, ?>) bus.get(null);
        synchronized (com.michaelflisar.rxbus2.rx.RxDisposableManager.class) {
            owners.values().forEach(d -> ((Disposable) d).dispose());
            owners.clear();
        }
        for (Class<?> singleton : new Class<?>[] {ConnectionRegistry.class, SettingsStore.class,
                PurchaseManager.class, AudioFocusManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SettingsStore.init(app());
        PurchaseManager.init(app());
        ShadowAudioRecord.clearSource();
    }

    /** The microphone: a 440 Hz tone, paced as a microphone gives it (960 samples per 40 ms). */
    static void toneIntoMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / 24000);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, sample++) {
                    buffer[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * 440 * sample / 24000));
                }
                return size;
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The next intent that the app started for one of its own services (billing's bind aside). */
    static Intent nextServiceIntent() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Android's part: the next intent the app started goes to a new service. */
    static <T extends Service> ServiceController<T> startService(Class<T> cls) {
        Intent intent = nextServiceIntent();
        if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
            fail("no intent for " + cls.getSimpleName() + ": " + intent);
        }
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** The next intent the app started, handed to the running service. */
    static void deliver(ServiceController<?> service) {
        Intent intent = nextServiceIntent();
        if (intent == null) fail("no intent for " + service.get());
        service.withIntent(intent).startCommand(0, 2);
    }

    /** Ends a server as the app does: its Stop intent, then Android destroys the service. */
    static void stopServer(ServiceController<ServerManager> server) {
        server.withIntent(new Intent(app(), ServerManager.class)
                .setAction("info.accessibility_service.speekie.action.ACTION_SERVER_STOP")).startCommand(0, 3).destroy();
    }
}
