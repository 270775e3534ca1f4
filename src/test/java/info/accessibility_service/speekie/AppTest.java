/*
 * Robolectric tests of MainActivity's navigation and saved names, each starting from the fresh
 * process state that AppTestSupport.freshProcess makes. screen() reports the current content
 * fragment's class name together with the activity title, so one string checks both. The tests
 * cover bottom-navigation switching and the version shown on About, the screen extra at launch and
 * when delivered to a running activity, and that typed user and server names persist across a
 * simulated restart.
 */
package info.accessibility_service.speekie;

import static info.accessibility_service.speekie.AppTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import info.accessibility_service.speekie.activity.MainActivity;
import info.accessibility_service.speekie.common.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * An extra holding a navigation item id; MainActivity opens the matching screen.
     */
    private static final String EXTRA = "info.accessibility_service.speekie.EXTRA_CHANGE_TO_FRAGMENT";

    @Before
    public void setUp() throws Exception {
        // Singletons and RxBus subscriptions left by an earlier test would otherwise carry over
        // into this one.
        AppTestSupport.freshProcess();
    }

    private static String screen(MainActivity activity) throws InterruptedException {
        // Fragment transactions are posted to the main looper, so await idles it until a fragment
        // sits in R.id.content.
        await("screen", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content) != null);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName()
                + " " + activity.getTitle();
    }

    @Test
    public void bottomNavigationSwapsTheScreens() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("ReceiveFragment Receive", screen(activity));
        activity.findViewById(R.id.navigation_transmit).performClick();
        assertEquals("TransmitFragment Transmit", screen(activity));
        activity.findViewById(R.id.navigation_about).performClick();
        assertEquals("AboutFragment About", screen(activity));
        // The About screen shows the version name followed by the version code in parentheses.
        assertEquals("1.3 (7)", ((TextView) activity.findViewById(R.id.txt_app_version)).getText().toString());
        controller.recreate(); // a rotation on About: Receive still swaps
        // The rebuilt activity is taken from controller.get(), because the old instance is gone.
        controller.get().findViewById(R.id.navigation_receive).performClick();
        assertEquals("ReceiveFragment Receive", screen(controller.get()));
    }

    @Test
    public void theNotificationsExtraSelectsItsScreenAtStartAndLater() throws Exception {
        // Launching with the extra starts the activity on Transmit instead of the default Receive.
        Intent intent = new Intent(AppTestSupport.app(), MainActivity.class).putExtra(EXTRA, R.id.navigation_transmit);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("TransmitFragment Transmit", screen(controller.get()));
        controller.get().findViewById(R.id.navigation_about).performClick();
        assertEquals("AboutFragment About", screen(controller.get()));
        // newIntent delivers the extra to the running activity, as a notification tap would, and
        // switches it from About back to Transmit.
        controller.newIntent(new Intent().putExtra(EXTRA, R.id.navigation_transmit));
        assertEquals("TransmitFragment Transmit", screen(controller.get()));
        Intent receive = new Intent(AppTestSupport.app(), MainActivity.class).putExtra(EXTRA, R.id.navigation_receive);
        // A new launch carrying the Receive extra ends on Receive.
        assertEquals("ReceiveFragment Receive", screen(Robolectric.buildActivity(MainActivity.class, receive).setup().get()));
    }

    @Test
    public void namesAreSavedAsTypedAndShownAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.txt_user_name)).setText("Ann Lee");
        // The name is saved while typing, without leaving the screen; await polls until the store
        // holds it.
        await("user name saved", () -> "Ann Lee".equals(SettingsStore.getInstance().getUserName()));
        controller.get().findViewById(R.id.navigation_transmit).performClick();
        await("transmit", () -> controller.get().findViewById(R.id.txt_server_name) != null);
        ((EditText) controller.get().findViewById(R.id.txt_server_name)).setText("Kitchen");
        await("server name saved", () -> "Kitchen".equals(SettingsStore.getInstance().getServerName()));
        // Ends the whole lifecycle. freshProcess then rebuilds the singletons, so the restarted
        // activity can only show what was persisted.
        controller.pause().stop().destroy();

        AppTestSupport.freshProcess();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reading the EditText checks that the screen fills the field from the store, not just
        // that the store kept the value.
        await("user name", () -> "Ann Lee".equals(((EditText) restarted.findViewById(R.id.txt_user_name)).getText().toString()));
        restarted.findViewById(R.id.navigation_transmit).performClick();
        await("server name", () -> restarted.findViewById(R.id.txt_server_name) != null
                && "Kitchen".equals(((EditText) restarted.findViewById(R.id.txt_server_name)).getText().toString()));
    }
}
