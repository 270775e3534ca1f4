/*
 * Checks how starting a transmit server depends on the in-app purchase state, with Robolectric
 * standing in for Android. Each test begins from a fresh app with microphone permission and
 * MainActivity running, and here PurchaseManager does not report unlimited. storeSays then writes
 * the manager singleton's private fields by reflection to mimic a store that sells the item,
 * bought or not. start taps through to the transmit screen and returns the next service intent,
 * whose action shows whether a timer applies, while dialog and message read the prompt the app
 * shows. Tests that swap in a TestScheduler rely on tearDown to reset RxJavaPlugins.
 */
package info.accessibility_service.speekie;

import static info.accessibility_service.speekie.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.michaelflisar.rxbus2.RxBus;

import info.accessibility_service.speekie.activity.MainActivity;
import info.accessibility_service.speekie.common.PurchaseManager;
import info.accessibility_service.speekie.common.ServerManager;
import info.accessibility_service.speekie.fragment.TransmitFragment;
import info.accessibility_service.speekie.model.ServerManagerEvent;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Prefix of the server service's actions; the tests append START for a paid start and
     * START_WITH_TIMER for a timed one.
     */
    private static final String ACTION = "info.accessibility_service.speekie.action.ACTION_SERVER_";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        // Gives the shadowed microphone a source that overrides none of the interface's methods,
        // so only its defaults apply.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
        });
        shadowOf(AppTestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // setup drives MainActivity through create, start and resume before any test taps it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("no store: billing unsupported", () -> true);
        // Precondition for every test: with nothing faked, the manager does not report unlimited,
        // and storeSays must run to change what the store appears to say.
        assertFalse(PurchaseManager.getInstance().isUnlimited());
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /** The test's own call: billing answers supported, the SKU priced, the purchase made or not. */
    private static void storeSays(boolean purchased) throws Exception {
        set("unlimited", true);
        set("unlimitedSku", new Sku("inapp", "speekie.unlimitedtransmitting", "1.99 EUR", null, "", "", "", null, "", "", "", 0));
        // The constructor is looked up by its exact ten parameter types and opened with
        // setAccessible; if that signature differs, getDeclaredConstructor throws
        // NoSuchMethodException before the test gets going.
        if (purchased) {
            Constructor<Purchase> purchase = Purchase.class.getDeclaredConstructor(String.class, String.class,
                    String.class, long.class, int.class, String.class, String.class, boolean.class, String.class, String.class);
            purchase.setAccessible(true);
            set("unlimitedPurchase", purchase.newInstance("speekie.unlimitedtransmitting", "", "", 0L, 0, "", "", false, "", ""));
        }
    }

    /**
     * Writes a field declared on PurchaseManager itself into the singleton, since getDeclaredField
     * skips inherited fields; a renamed field fails with NoSuchFieldException and a value of the
     * wrong type with IllegalArgumentException.
     */
    private static void set(String name, Object value) throws Exception {
        Field field = PurchaseManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(PurchaseManager.getInstance(), value);
    }

    /**
     * Opens the transmit tab, waits for its start/stop button to exist, taps it and returns the
     * next service intent so the caller can compare its action with the ACTION names.
     */
    private android.content.Intent start() throws InterruptedException {
        activity.findViewById(R.id.navigation_transmit).performClick();
        await("transmit", () -> activity.findViewById(R.id.btn_transmit_start_stop) != null);
        activity.findViewById(R.id.btn_transmit_start_stop).performClick();
        await("started", () -> true);
        return AppTestSupport.nextServiceIntent();
    }

    /**
     * Returns the AlertDialog of the fragment tagged SimpleDialogFragment, or null when no such
     * fragment is attached.
     */
    private AlertDialog dialog() throws InterruptedException {
        await("idle", () -> true);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Has no null check: with no dialog showing, dialog() returns null and this throws
     * NullPointerException, so call it only once a prompt is expected.
     */
    private String message() throws InterruptedException {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Taps the prompt's positive button and then waits until the manager reads as not unlimited,
     * so a prompt with that button must already be showing.
     */
    private void buyAndFail() throws InterruptedException {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the failed purchase reloads purchases: no store", () -> !PurchaseManager.getInstance().isUnlimited());
    }

    @Test
    public void unpaidWithoutAStoreGetsATimedServer() throws Exception {
        // Without storeSays the start is timed and the prompt says purchases are not available; a
        // time_expired event posted on RxBus leaves that same prompt.
        assertEquals(ACTION + "START_WITH_TIMER", start().getAction());
        assertTrue(message().startsWith("Purchases are not available"));
        RxBus.get().send(new ServerManagerEvent("time_expired"));
        assertTrue(message().startsWith("Purchases are not available"));
    }

    @Test
    public void supportedButUnpaidOffersThePurchaseAndTheTimedServer() throws Exception {
        storeSays(false);
        assertEquals(ACTION + "START_WITH_TIMER", start().getAction());
        // The price comes from the Sku that storeSays installs, so changing it there changes the
        // expected text.
        assertTrue(message().contains(" for 1.99 EUR"));
        buyAndFail();
    }

    @Test
    public void paidStartsWithoutTimer() throws Exception {
        storeSays(true);
        // With a purchase present the action is plain START, with no timer suffix.
        assertEquals(ACTION + "START", start().getAction());
    }

    @Test
    public void expiredTimeWhileSupportedPromptsToBuy() throws Exception {
        storeSays(false);
        // No server is started: the time_expired event on RxBus alone brings up the prompt, which
        // names the trial length and the Sku's price.
        RxBus.get().send(new ServerManagerEvent("time_expired"));
        assertTrue(message().startsWith("The 5 minutes are over. Buy unlimited transmitting for 1.99 EUR"));
        buyAndFail();
    }

    @Test
    public void aSuccessfulPurchaseRemovesTheTimerAndThanks() throws Exception {
        // Replaces the computation scheduler so timers move only when clock advances; tearDown
        // resets the plugins.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        storeSays(false);
        // storeSays(false) makes start() yield the START_WITH_TIMER intent, from which a real
        // ServerManager is built and given one start command with flags 0 and start id 1.
        ServiceController<ServerManager> server = Robolectric.buildService(ServerManager.class, start()).create().startCommand(0, 1);
        TransmitFragment transmit = (TransmitFragment) activity.getSupportFragmentManager().findFragmentByTag("TransmitFragment");
        // the store's answer, as only a test may give it
        Constructor<?> listener = Class.forName(TransmitFragment.class.getName() + "$1").getDeclaredConstructor(TransmitFragment.class);
        listener.setAccessible(true);
        ((RequestListener<Purchase>) listener.newInstance(transmit)).onSuccess(null);
        // Once the success callback has run, the shown dialog's title thanks the user.
        assertEquals("Thank you", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        AppTestSupport.deliver(server);
        // Six minutes of scheduler time is past the five-minute trial named in the expiry prompt,
        // so a server that has not stopped itself shows the timer was dropped.
        clock.advanceTimeBy(6, TimeUnit.MINUTES);
        await("server kept running", () -> true);
        assertFalse(shadowOf(server.get()).isStoppedBySelf());
        AppTestSupport.stopServer(server);
    }
}
