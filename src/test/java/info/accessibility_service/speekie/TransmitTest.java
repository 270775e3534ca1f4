/*
 * Exercises the sending side end to end: the transmit screen starts a real ServerManager, which is
 * found through DNS-SD, accepts a connect form over HTTP and streams Opus audio and keep-alives to
 * a UDP socket owned by the test. setUp leaves every test on the transmit screen with a tone in
 * the microphone and the server named Kitchen, but without the audio permission. startServer
 * grants it, starts the service and returns the web port it announces, and connect then plays a
 * receiving phone. The client socket stands for that phone and the server field for the running
 * service; tearDown stops the server before destroying the activity and resets RxJavaPlugins for
 * tests that swap in a TestScheduler.
 */
package info.accessibility_service.speekie;

import static info.accessibility_service.speekie.AppTestSupport.app;
import static info.accessibility_service.speekie.AppTestSupport.await;
import static info.accessibility_service.speekie.AppTestSupport.deliver;
import static info.accessibility_service.speekie.AppTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;

import info.accessibility_service.speekie.activity.MainActivity;
import info.accessibility_service.speekie.common.ConnectionRegistry;
import info.accessibility_service.speekie.common.ServerManager;
import info.accessibility_service.speekie.common.SettingsStore;
import info.accessibility_service.speekie.fragment.TransmitFragment;
import info.accessibility_service.speekie.view.VUMeterView;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TransmitTest {

    /**
     * One HTTP client reused for every request in a test.
     */
    private final OkHttpClient http = new OkHttpClient();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<ServerManager> server;
    private DatagramSocket client;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        SettingsStore.getInstance().setServerName("Kitchen");
        AppTestSupport.toneIntoMicrophone();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.navigation_transmit).performClick();
        await("transmit screen", () -> fragment() != null);
        // Stands in for the receiving phone's audio socket; the 3 second timeout turns a missing
        // packet into SocketTimeoutException instead of a hang.
        client = new DatagramSocket();
        client.setSoTimeout(3000);
    }

    @After
    public void tearDown() {
        // server is set only once startServer has run.
        if (server != null) AppTestSupport.stopServer(server);
        controller.pause().stop().destroy();
        client.close();
        RxJavaPlugins.reset();
    }

    private TransmitFragment fragment() {
        return (TransmitFragment) activity.getSupportFragmentManager().findFragmentByTag("TransmitFragment");
    }

    private void clickStartStop() throws InterruptedException {
        activity.findViewById(R.id.btn_transmit_start_stop).performClick();
        await("click", () -> true);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int rows() {
        return ((RecyclerView) activity.findViewById(R.id.rv_transmit_clients)).getAdapter().getItemCount();
    }

    /** Starts with the permission granted; returns the web server's port, as Bonjour announces it. */
    private int startServer() throws Exception {
        // Granted before the tap so no permission prompt comes up.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        clickStartStop();
        server = startService(ServerManager.class);
        // Browses for the service type and resolves the first hit to learn its port; the timeout
        // makes blockingFirst fail after 10 seconds instead of blocking when nothing is announced.
        BonjourService found = new Rx2DnssdBindable(app()).browse("_speekie._udp", "local.")
                .compose(new Rx2DnssdBindable(app()).resolve())
                .timeout(10, TimeUnit.SECONDS)
                .blockingFirst();
        assertEquals("Kitchen", found.getServiceName());
        // Waiting for the foreground notification makes sure the service has reached the
        // foreground before the caller goes on.
        await("notification", () -> shadowOf(server.get()).getLastForegroundNotification() != null);
        return found.getPort();
    }

    /** A connect form as a receiving phone sends it; a null id leaves the field out. */
    private Response connect(int port, String id) throws Exception {
        // Both port4 and port6 name the one UDP socket, so audio sent for either address family
        // lands in client; the caller must close the returned Response.
        String udpPort = String.valueOf(client.getLocalPort());
        FormBody.Builder form = new FormBody.Builder();
        if (id != null) form.add("id", id);
        return http.newCall(new Request.Builder().url("http://127.0.0.1:" + port + "/connect")
                .post(form.add("firstName", "Ann").add("lastName", "Lee")
                        .add("port4", udpPort).add("port6", udpPort).build())
                .build()).execute();
    }

    @Test
    public void startConnectStreamAndStop() throws Exception {
        int port = startServer();
        assertEquals("Stop", text(R.id.btn_transmit_start_stop));
        assertTrue(activity.findViewById(R.id.layout_mute).isEnabled());
        Notification notification = shadowOf(server.get()).getLastForegroundNotification();
        // The notification channel named Server must exist, and the notification's first action
        // must wrap the STOP intent.
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel("Server"));
        assertEquals("info.accessibility_service.speekie.action.ACTION_SERVER_STOP",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());

        int udpPort;
        try (Response response = connect(port, "c1")) {
            assertEquals(200, response.code());
            // The reply's port4 is the server's UDP port, checked at the end to be free again.
            udpPort = new JSONObject(response.body().string()).getInt("port4");
        }
        assertTrue(udpPort > 0);
        await("client listed", () -> rows() == 1);
        assertEquals("Connected clients: 1", text(R.id.txt_connected_clients));
        // The tone must push the level meter above 10 percent.
        await("meter", () -> ((VUMeterView) activity.findViewById(R.id.layout_mute)).getWidthPercentage() > 10);

        // audio arrives as Opus, and a keep-alive each second
        OpusDecoder decoder = new OpusDecoder(24000, 1);
        boolean audio = false;
        boolean keepAlive = false;
        byte[] buffer = new byte[1024];
        // Decoding is 24 kHz mono: 960 samples is a 40 ms frame, and 2880 leaves room for the
        // longest Opus frame, 120 ms, at that rate. Every datagram other than the keep-alive JSON
        // must decode to exactly 960 samples, and one sample above 4000 counts as audio heard; the
        // loop ends once both kinds have arrived, or fails when a receive times out after 3
        // seconds.
        while (!(audio && keepAlive)) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            client.receive(packet);
            String text = new String(buffer, 0, packet.getLength());
            if (text.equals("{\"header\":\"keepAlive\"}")) {
                keepAlive = true;
            } else {
                short[] pcm = new short[2880];
                assertEquals(960, decoder.decode(buffer, 0, packet.getLength(), pcm, 0, 2880, false));
                for (short sample : pcm) audio |= sample > 4000;
            }
        }

        // muted: keep-alives only
        activity.findViewById(R.id.layout_mute).performClick();
        // Tapping the meter mutes; the test then checks the meter reports muted.
        deliver(server);
        assertTrue(((VUMeterView) activity.findViewById(R.id.layout_mute)).isMuted());
        // After a 300 ms pause for packets already on their way, every packet in the next 1.5
        // seconds must be JSON starting with {, except those arriving in its first 300 ms, while
        // end - 1200 is still ahead; the 1.5 second timeout exceeds the one-second keep-alive gap,
        // so receive keeps returning.
        Thread.sleep(300);
        client.setSoTimeout(1500);
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            client.receive(packet);
            assertTrue(new String(buffer, 0, packet.getLength()).startsWith("{") || System.currentTimeMillis() < end - 1200);
        }

        // Stopping must empty the list, mark the registry not running and have the service stop
        // itself.
        clickStartStop();
        deliver(server);
        assertEquals("Start", text(R.id.btn_transmit_start_stop));
        assertEquals(0, rows());
        assertFalse(ConnectionRegistry.getInstance().isRunning());
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
        // Once stopped, connect must fail with IOException; a reply instead throws AssertionError,
        // which the catch does not take.
        try (Response response = connect(port, "c2")) {
            throw new AssertionError("web server still answers: " + response.code());
        } catch (java.io.IOException expected) {
            // connection refused
        }
        // Binding that port throws BindException if the server still held it.
        new DatagramSocket(udpPort).close(); // the server's UDP port is free again
    }

    @Test
    public void aRequestOtherThanConnectGetsBadRequest() throws Exception {
        // A GET with no form gets 400 and registers no client.
        int port = startServer();
        try (Response response = http.newCall(new Request.Builder()
                .url("http://127.0.0.1:" + port + "/connect").build()).execute()) {
            assertEquals(400, response.code());
        }
        assertTrue(ConnectionRegistry.getInstance().getClients().isEmpty());
    }

    @Test
    public void refusedPermissionShowsTheDialogAndStartsNothing() throws Exception {
        // Without permission the tap asks for it; the test then hands the fragment a denial
        // directly, which must show a dialog, start no service and leave the button on Start.
        clickStartStop();
        fragment().onRequestPermissionsResult(200, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        await("permission dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment") != null);
        assertNull(AppTestSupport.nextServiceIntent());
        assertEquals("Start", text(R.id.btn_transmit_start_stop));
    }

    @Test
    public void aSilentClientIsDroppedAndOneThatKeepsAliveStays() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        int port = startServer();
        connect(port, null).close(); // silent, and without an id: keep-alives of others still count
        // The first connect, without an id, came from the original socket, which is now kept as
        // talking while client gets a fresh socket for the second connect, with id talking. The
        // keep-alives below leave from the first socket yet carry the id talking, and the client
        // with that id is the one that stays.
        DatagramSocket talking = client;
        client = new DatagramSocket();
        connect(port, "talking").close();
        await("two clients", () -> rows() == 2);
        // A repeat connect with the same id is used here to read the server's UDP port from its
        // reply.
        int udpPort = new JSONObject(connect(port, "talking").body().string()).getInt("port4");
        // Six rounds: each sends one keep-alive, sleeps 100 ms so the datagram can arrive, then
        // moves the scheduler one second, six seconds in all, after which the silent client is
        // gone and talking remains.
        for (int second = 0; second < 6; second++) {
            byte[] keepAlive = "{\"id\":\"talking\",\"header\":\"keepAlive\"}".getBytes();
            talking.send(new DatagramPacket(keepAlive, keepAlive.length, java.net.InetAddress.getLoopbackAddress(), udpPort));
            Thread.sleep(100);
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
        }
        await("silent client dropped", () -> rows() == 1);
        assertEquals("talking", ConnectionRegistry.getInstance().getClients().get(0).getId());
        talking.close();
    }

    @Test
    public void focusLossStopsAndTransientLossMutesUntilGain() throws Exception {
        startServer();
        // Takes the listener the server passed with its last audio focus request and calls it
        // directly.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app().getSystemService(android.content.Context.AUDIO_SERVICE))
                        .getLastAudioFocusRequest().listener;
        VUMeterView meter = activity.findViewById(R.id.layout_mute);
        // A transient loss mutes and a gain unmutes; a full loss stops the server, which then
        // stops itself.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await("muted", meter::isMuted);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await("unmuted", () -> !meter.isMuted());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        await("stopped", () -> text(R.id.btn_transmit_start_stop).equals("Start"));
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
    }

    @Test
    public void unpaidServerStopsWhenTheTrialTimeExpires() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        startServer();
        // Four minutes in, a server started without a purchase still runs; one more minute, five
        // in all, stops it.
        clock.advanceTimeBy(4, TimeUnit.MINUTES);
        await("still running", () -> ConnectionRegistry.getInstance().isRunning());
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        await("stopped", () -> text(R.id.btn_transmit_start_stop).equals("Start"));
        assertTrue(shadowOf(server.get()).isStoppedBySelf());
    }
}
