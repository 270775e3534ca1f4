/*
 * Exercises the receiving side: servers announced over DNS-SD appear in the receive list, tapping
 * one connects through ClientManager and plays its audio, and failures end in a message dialog.
 * Announcements are real Bonjour registrations whose Disposable withdraws them, and a NanoHTTPD
 * instance can stand in for a server's connect endpoint with a fixed JSON answer. Sound reaching
 * the shadowed AudioTrack passes through the speaker listener, which adds to loudBytes so tests
 * can tell playing from silence. tearDown undoes the shared pieces: the listener is removed, the
 * activity destroyed, the fake web server stopped and RxJavaPlugins reset after tests that install
 * a TestScheduler.
 */
package info.accessibility_service.speekie;

import static info.accessibility_service.speekie.AppTestSupport.app;
import static info.accessibility_service.speekie.AppTestSupport.await;
import static info.accessibility_service.speekie.AppTestSupport.deliver;
import static info.accessibility_service.speekie.AppTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;

import fi.iki.elonen.NanoHTTPD;

import info.accessibility_service.speekie.activity.MainActivity;
import info.accessibility_service.speekie.common.ClientManager;
import info.accessibility_service.speekie.common.ConnectionRegistry;
import info.accessibility_service.speekie.common.ServerManager;
import info.accessibility_service.speekie.common.SettingsStore;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    /**
     * Count of bytes belonging to loud samples written to any AudioTrack; an AtomicInteger because
     * the listener adds to it while the test's waits read it.
     */
    private final AtomicInteger loudBytes = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        // Reads the data as 16-bit little-endian samples: the low byte is masked to 0..255, the
        // high byte keeps its sign through the shift, and the cast to short gives the sample.
        // Bytes 0xD1 0x07 make 2001 and add 2; 0xD0 0x07 make 2000 and add nothing. An odd
        // trailing byte is skipped, and the format argument is never read.
        for (int i = 0; i + 1 < data.length; i += 2) {
            if (Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8))) > 2000) loudBytes.addAndGet(2);
        }
    };
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NanoHTTPD fakeServer;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        SettingsStore.getInstance().setUserName("Ann Lee");
        // The listener is registered through a static call, so tearDown removes it to stop it
        // counting audio after this test.
        ShadowAudioTrack.addAudioDataListener(speaker);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // Drives the activity back through pause, stop and destroy in the order Android would.
        controller.pause().stop().destroy();
        // Only tests that called fakeServer have one to stop.
        if (fakeServer != null) fakeServer.stop();
        RxJavaPlugins.reset();
    }

    /**
     * Registers a _speekie._udp service in local. under the given name and port; disposing the
     * result withdraws it, which the tests use to make a server leave the list.
     */
    private Disposable announce(String name, int port) {
        return new Rx2DnssdBindable(app())
                .register(new BonjourService.Builder(0, 0, name, "_speekie._udp", "local.").port(port).build())
                .subscribe();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rv_receive_servers);
    }

    private CheckedTextView row(int position) {
        // The holder is null while the row is not laid out, so callers wait for a non-null row
        // before touching it.
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder == null ? null : (CheckedTextView) holder.itemView;
    }

    /**
     * Waits for the first row, taps it, then passes through one more wait whose condition already
     * holds.
     */
    private void tapRow() throws InterruptedException {
        await("row", () -> row(0) != null);
        row(0).performClick();
        await("tap", () -> true);
    }

    /**
     * Returns the message of the dialog tagged SimpleDialogFragment, or null when that fragment or
     * its dialog does not exist yet, so waits can poll it without throwing.
     */
    private String message() {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        if (dialog == null || dialog.getDialog() == null) return null;
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A web server answering POST /connect with the given JSON. */
    private int fakeServer(String answer) throws Exception {
        // Port 0 lets the system pick a free port; every request, whatever its method or path,
        // gets the same answer, and the field keeps the server for tearDown.
        fakeServer = new NanoHTTPD(0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse(answer);
            }
        };
        fakeServer.start();
        // The port actually bound, for announce to publish.
        return fakeServer.getListeningPort();
    }

    @Test
    public void foundServersAreListedByNameAndLostOnesLeave() throws Exception {
        View empty = activity.findViewById(R.id.txt_rv_empty);
        // Before any announcement the empty-list text is visible.
        assertEquals(View.VISIBLE, empty.getVisibility());
        Disposable kitchen = announce("Kitchen", 4000);
        // An empty service name is listed as Unknown server; the test expects Kitchen in row 0 and
        // this one in row 1.
        Disposable unnamed = announce("", 4001);
        await("two servers", () -> list().getAdapter().getItemCount() == 2);
        await("rows", () -> row(1) != null);
        assertEquals("Kitchen", row(0).getText().toString());
        assertEquals("Unknown server", row(1).getText().toString());
        assertEquals(View.GONE, empty.getVisibility());

        // Withdrawing an announcement removes its row; once the last one goes the empty text
        // returns and the registry holds no services.
        kitchen.dispose();
        await("one server", () -> list().getAdapter().getItemCount() == 1);
        unnamed.dispose();
        await("empty text", () -> empty.getVisibility() == View.VISIBLE);
        assertTrue(ConnectionRegistry.getInstance().getServices().isEmpty());
    }

    @Test
    public void tappingAServerPlaysItsSoundAndTappingAgainDisconnects() throws Exception {
        // Feeds the microphone a tone and starts a real ServerManager named Kitchen; no announce
        // call is made, so the row tapRow waits for comes from this server.
        AppTestSupport.toneIntoMicrophone();
        SettingsStore.getInstance().setServerName("Kitchen");
        ServiceController<ServerManager> server = Robolectric.buildService(ServerManager.class,
                new Intent("info.accessibility_service.speekie.action.ACTION_SERVER_START")).create().startCommand(0, 1);

        tapRow();
        // A progress dialog is up while connecting and must be gone once the row shows as checked.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") != null);
        ServiceController<ClientManager> client = startService(ClientManager.class);
        await("connected", () -> row(0).isChecked());
        await("connecting dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment") == null);
        assertEquals("Ann Lee (127.0.0.1)", ConnectionRegistry.getInstance().getClients().get(0).getAddressString());
        // 24000 loud bytes is 12000 samples above 2000 in magnitude.
        await("the tone plays", () -> loudBytes.get() > 24000);

        // A second tap on the checked row disconnects it.
        tapRow();
        deliver(client);
        await("disconnected", () -> !row(0).isChecked());
        // Takes a reading, waits 300 ms and requires the count unchanged, showing that no loud
        // audio is written after the disconnect.
        int played = loudBytes.get();
        Thread.sleep(300);
        assertEquals(played, loudBytes.get());
        assertNull(ConnectionRegistry.getInstance().getSelectedService());
        AppTestSupport.stopServer(server);
    }

    @Test
    public void aFailedCallSaysItCouldNotConnect() throws Exception {
        int port;
        // Opens and closes a server socket on a free port, leaving a port with nothing listening
        // to announce, so the connect call fails.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        Disposable kitchen = announce("Kitchen", port);
        tapRow();
        startService(ClientManager.class);
        await("message", () -> "Couldn't connect to the server.".equals(message()));
        assertFalse(row(0).isChecked());
        // a different server can't be chosen while one is selected; after the failure it can
        ConnectionRegistry.getInstance().setSelectedService(new BonjourService.Builder(0, 0, "Garage", "_speekie._udp", "local.").build());
        tapRow();
        assertNull(AppTestSupport.nextServiceIntent());
        kitchen.dispose();
    }

    @Test
    public void anAnswerWithoutPortsIsIncorrectData() throws Exception {
        // The fake server answers {} with no port fields, which the client reports as incorrect
        // data, clearing the selected service.
        Disposable kitchen = announce("Kitchen", fakeServer("{}"));
        tapRow();
        startService(ClientManager.class);
        await("message", () -> "The server sent incorrect data.".equals(message()));
        assertNull(ConnectionRegistry.getInstance().getSelectedService());
        kitchen.dispose();
    }

    @Test
    public void aSilentServerIsAConnectionLost() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // A UDP socket that never sends: its port goes to the client as port4, with port6 0, so
        // the client connects but receives nothing.
        try (DatagramSocket silent = new DatagramSocket()) {
            Disposable kitchen = announce("Kitchen", fakeServer("{\"port4\":" + silent.getLocalPort() + ",\"port6\":0}"));
            tapRow();
            startService(ClientManager.class);
            await("connected", () -> row(0).isChecked());
            // Six seconds of scheduler time without data is enough for the client to report the
            // connection lost and uncheck the row.
            clock.advanceTimeBy(6, TimeUnit.SECONDS);
            await("message", () -> "The connection to the server was lost.".equals(message()));
            assertFalse(row(0).isChecked());
            kitchen.dispose();
        }
    }
}
