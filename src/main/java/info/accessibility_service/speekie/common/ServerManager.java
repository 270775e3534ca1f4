/*
 * A background service that streams the microphone to connected clients over UDP. On start it
 * opens an HTTP server on a free port and a UDP socket, then advertises the HTTP port over DNS-SD.
 * Clients POST to /connect and get the UDP port in the reply. Once registration succeeds it starts
 * the recorder thread, which encodes audio with Opus and sends it to every client. It also sends
 * keep-alive packets each second, prunes clients that have timed out, and receives client
 * keep-alives that reset their timers. Every failure path and the stop action go through
 * stopServer. ConnectionRegistry holds the shared client list and the running and muted flags, and
 * RxBus events keep the UI informed.
 */
package info.accessibility_service.speekie.common;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2Dnssd;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;
import com.google.gson.Gson;
import com.michaelflisar.rxbus2.RxBus;
import com.michaelflisar.rxbus2.rx.RxDisposableManager;
import com.score.rahasak.utils.OpusEncoder;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.activity.MainActivity;
import info.accessibility_service.speekie.model.Client;
import info.accessibility_service.speekie.model.ServerManagerEvent;
import info.accessibility_service.speekie.util.AudioFocusManager;
import info.accessibility_service.speekie.util.ProtocolMessages;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServerManager extends Service implements AudioFocusManager.FocusListener {

    /**
     * Created in onCreate but started only after DNS-SD registration succeeds.
     */
    private AudioRecorder recorder;
    private ConnectionRegistry registry;

    private DatagramSocket socket;
    private WebServer webServer;

    /**
     * Read by the recorder and receive threads as their loop condition; stopServer clears it to
     * end both.
     */
    private volatile boolean running = true;
    private Disposable timer;

    /**
     * Read by the recorder thread on every iteration; while true, no audio is read or sent.
     */
    private volatile boolean muted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        recorder = new AudioRecorder();
        // Focus is requested once when the service is created, before any start action arrives.
        AudioFocusManager.getInstance().requestFocus(this);
        AudioFocusManager.getInstance().setPrimaryListener(this);

        registry = ConnectionRegistry.getInstance();

        Timber.tag("ServerManager");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts this sticky service, so the checks below
        // fall through and nothing starts.
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "info.accessibility_service.speekie.action.ACTION_SERVER_START":
                    startServer();
                    break;
                case "info.accessibility_service.speekie.action.ACTION_SERVER_START_WITH_TIMER":
                    // The timer is started before the server, so the five minutes count from this
                    // command.
                    startExpiryTimer();
                    startServer();
                    break;
                case "info.accessibility_service.speekie.action.ACTION_SERVER_MUTE_UNMUTE":
                    // The caller toggles the registry flag first; this copies it into the field
                    // the recorder reads.
                    muted = registry.isMuted();
                    break;
                case "info.accessibility_service.speekie.action.ACTION_SERVER_REMOVE_TIMER":
                    cancelExpiryTimer();
                    break;
                case "info.accessibility_service.speekie.action.ACTION_SERVER_STOP":
                    broadcastEvent("stopped");

                    stopServer();
                    break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disposes the registration, timer, broadcast and pruning subscriptions added under this
        // service.
        RxDisposableManager.unsubscribe(this);

        AudioFocusManager.getInstance().releasePrimary();

        // a recorder that never started has not released the microphone in its loop
        if (recorder.getState() == Thread.State.NEW) {
            recorder.release();
        }

        super.onDestroy();
    }

    @Override
    public void onFocusChanged(final int state) {
        // Other focus states leave muted unchanged. A permanent loss stops the server, a transient
        // loss pauses sending, and a regain resumes it.
        switch (state) {
            case AudioManager.AUDIOFOCUS_LOSS:
                broadcastEvent("mic_error");

                stopServer();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                muted = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                muted = true;
                break;
        }

        // The registry is toggled and the UI notified only when the two flags differ, so a repeat
        // focus event sends no second event.
        if (registry.isMuted() != muted) {
            registry.toggleMuted();

            broadcastEvent("mute_unmute");
        }
    }

    private void startServer() {
        try {
            // NanoHTTPD is created with port 0, so the system picks a free port; getListeningPort
            // then reports the one actually bound.
            webServer = new WebServer();

            webServer.start();

            startRegistration(webServer.getListeningPort());
        } catch (IOException e) {
            Timber.e(e);

            broadcastEvent("webserver_error");

            stopServer();
        }
    }

    private void startRegistration(final int port) {
        final Rx2Dnssd rxDnssd = new Rx2DnssdBindable(this.getApplicationContext());

        String name = SettingsStore.getInstance().getServerName();

        try {
            // An unbound socket gets an ephemeral local port. The same socket sends audio and
            // keep-alives and receives client packets, and WebServer hands its port to clients.
            socket = new DatagramSocket();

            BonjourService service;
            // Advertises the HTTP port, not the UDP one, under type _speekie._udp in the local.
            // domain, named with the user's server name.
            service = new BonjourService.Builder(0, 0, name, "_speekie._udp", "local.")
                    .port(port)
                    .build();

            // The registration result is delivered on the main thread, so onServiceRegistered and
            // onRegisterError run there.
            RxDisposableManager.addDisposable(this, rxDnssd.register(service)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> ServerManager.this.onServiceRegistered(response), err -> onRegisterError(err)));
        } catch (SocketException e) {
            Timber.e(e);

            broadcastEvent("socket_error");

            stopServer();
        }
    }

    private void onServiceRegistered(final BonjourService response) throws Exception {
        // Everything that needs a live socket and registration starts here, after the service is
        // advertised. The recorder starts before the receive thread, and both loops run until
        // running is false.
        startAudio();

        showNotification(response.getServiceName());

        startBroadcast();

        startClientPruning();

        startReceiving();
    }

    private void onRegisterError(final Throwable throwable) throws Exception {
        Timber.e(throwable);

        broadcastEvent("webserver_error");

        stopServer();
    }

    private void showNotification(String name) {
        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.putExtra("info.accessibility_service.speekie.EXTRA_CHANGE_TO_FRAGMENT", R.id.navigation_transmit);

        // The content action reopens MainActivity on the transmit screen without stacking a new
        // copy.
        PendingIntent cpIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, ServerManager.class);
        stopIntent.setAction("info.accessibility_service.speekie.action.ACTION_SERVER_STOP");

        PendingIntent stopPIntent = PendingIntent.getService(this, 0, stopIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Server")
                .setContentTitle(this.getString(R.string.app_name))
                .setContentText(this.getString(R.string.server_notification_text, name))
                .setSmallIcon(R.drawable.ic_logo)
                .setLargeIcon(icon)
                .setContentIntent(cpIntent)
                .addAction(R.drawable.ic_stop, this.getString(R.string.connect_notification_stop_btn), stopPIntent);

        // Puts the service in the foreground under notification id 1; stopServer removes it with
        // stopForeground(true).
        startForeground(1, builder.build());
    }

    private void startExpiryTimer() {
        // Fires once after five minutes; cancelExpiryTimer can remove it before then.
        timer = Observable.timer(5, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> ServerManager.this.onTimerExpired(t));

        RxDisposableManager.addDisposable(this, timer);
    }

    private void onTimerExpired(final Long t) throws Exception {
        broadcastEvent("time_expired");

        stopServer();
    }

    private void startBroadcast() {
        // timer followed by repeat emits about once a second, each time on a new thread, so
        // keep-alives run independently of the audio thread.
        RxDisposableManager.addDisposable(this, Observable.timer(1, TimeUnit.SECONDS)
                .repeat()
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.newThread())
                .subscribe(t -> ServerManager.this.onBroadcastTick(t)));
    }

    private void onBroadcastTick(final Long tick) throws Exception {
        sendBroadcastPackets();
    }

    private void sendBroadcastPackets() {
        // Works on a copy of the client list, and a failed send is logged so the remaining clients
        // still get their packet.
        List<Client> clients = registry.getClients();

        DatagramPacket packet;
        for (Client c : clients) {
            try {
                String data = ProtocolMessages.emptyKeepAliveMessage();
                packet = new DatagramPacket(data.getBytes(), data.length(), c.getAddress(), c.getPort());

                socket.send(packet);
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    private void startClientPruning() {
        RxDisposableManager.addDisposable(this, Observable.timer(1, TimeUnit.SECONDS)
                .repeat()
                .subscribe(t -> ServerManager.this.pruneClients(t))
        );
    }

    /**
     * The loop runs over a copy, so removing a client from the registry mid-loop is allowed. Each
     * tick either drops a disconnected client and notifies the UI, or counts a live client's timer
     * down. Keep-alives handled in receiveLoop reset the timer.
     */
    private void pruneClients(final Long tick) throws Exception {
        List<Client> clients = registry.getClients();
        for (Client c : clients) {
            if (c.isDisconnected()) {
                registry.removeClient(c);

                broadcastEvent("client");
            } else {
                c.decrementTimer();
            }
        }
    }

    private void startReceiving() {
        new Thread(() -> ServerManager.this.receiveLoop()).start();
    }

    private void receiveLoop() {
        byte[] buf;
        DatagramPacket packet;
        JSONObject jsonObject;
        String id;
        String header;

        while (running) {
            try {
                // Each packet gets a fresh 1024-byte buffer, and the whole buffer is turned into a
                // string for parsing.
                buf = new byte[1024];
                packet = new DatagramPacket(buf, buf.length);

                // Blocks until a packet arrives; when stopServer closes the socket this throws,
                // the error is logged and the loop rechecks running.
                socket.receive(packet);

                try {
                    // Packets that are not JSON are logged and skipped; JSON without both id and
                    // header is ignored.
                    jsonObject = new JSONObject(new String(buf));
                    if (jsonObject.has("id") && jsonObject.has("header")) {
                        id = jsonObject.getString("id");
                        header = jsonObject.getString("header");

                        // keep-alive and connect messages refresh the client's timeout
                        if (header.equals("keepAlive") || header.equals("connect")) {
                            registry.resetClientTimer(id);
                        }
                    }
                } catch (JSONException e) {
                    Timber.e(e);
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    private void cancelExpiryTimer() {
        // Skips the call when no timer was started or it has already finished.
        if (timer != null && !timer.isDisposed()) {
            RxDisposableManager.removeDisposable(this, timer);
        }
    }

    private void startAudio() {
        // Set true again before the recorder thread starts, so its loop begins running.
        running = true;

        recorder.start();
    }

    private void stopServer() {
        // Clearing this first lets the recorder and receive loops end. The socket is closed below,
        // which wakes the blocked receive call.
        running = false;

        registry.setRunning(false);
        // Null makes the registry empty its own client list, so no further audio or keep-alives go
        // out.
        registry.setClients(null);

        stopForeground(true);

        broadcastEvent("stopped");

        if (webServer != null && webServer.isAlive()) {
            webServer.stop();
        }

        // unblocks the receive thread, which then sees running is false
        if (socket != null) {
            socket.close();
        }

        // Stopping the service leads to onDestroy, which releases audio focus and disposes the Rx
        // subscriptions.
        stopSelf();
    }

    private void broadcastEvent(final String event) {
        RxBus.get().send(new ServerManagerEvent(event));
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * A single-use thread that owns the AudioRecord and the Opus encoder. Both are created when
     * the service is created and are freed by release, either at the end of the loop or from
     * onDestroy if the thread never started.
     */
    private class AudioRecorder extends Thread {

        private AudioRecord audioRecord;
        private final OpusEncoder encoder;

        private AudioRecorder() {
            // The smallest capture buffer the platform allows for 24 kHz mono 16-bit PCM, used as
            // the recorder's internal buffer size.
            int captureSize = AudioRecord.getMinBufferSize(24000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    24000,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    captureSize);

            encoder = new OpusEncoder();
            encoder.init(24000, 1, 2048);
        }

        @Override
        public void run() {
            recordLoop();
        }

        private void recordLoop() {
            int bytesRead, encodedBytes;
            // 960 samples at 24000 Hz is 40 ms of audio per frame; each encoded frame must fit in
            // 512 bytes.
            short[] buffer = new short[960];
            byte[] encoded = new byte[512];

            Timber.d("Starting recording audio");

            audioRecord.startRecording();

            while (running) {
                // Checked on every pass, so a recorder that failed to start or has stopped ends
                // streaming with an error event.
                if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    broadcastEvent("recording_error");

                    stopServer();

                    break;
                }

                if (!muted) {
                    bytesRead = audioRecord.read(buffer, 0, buffer.length);

                    // The amplitude goes to the UI on a copy, because computeAmplitude sorts its
                    // argument and the original buffer is still to be encoded.
                    if (bytesRead > 0) {
                        RxBus.get().send(new ServerManagerEvent("amplitude", computeAmplitude(Arrays.copyOf(buffer, buffer.length))));
                    }

                    // The whole 960-sample buffer is encoded, and only the encoded length returned
                    // is copied out and sent.
                    encodedBytes = encoder.encode(buffer, buffer.length, encoded);

                    sendAudio(Arrays.copyOf(encoded, encodedBytes));
                }
            }

            release();
        }

        // peak sample as a percentage of full scale; sorts the given array
        private float computeAmplitude(short[] buffer) {
            Arrays.sort(buffer);

            // Example: a largest sample of 16384 gives 16384 / 32767 × 100 ≈ 50.0. A frame of only
            // negative samples gives a value at or below zero.
            return (((float) buffer[buffer.length - 1] / Short.MAX_VALUE) * 100.0f);
        }

        private void sendAudio(final byte[] buffer) {
            DatagramPacket p;
            try {
                // One encoded frame goes to each client as its own datagram; a send failure ends
                // this frame's loop, so later clients miss only this frame.
                for (Client c : registry.getClients()) {
                    p = new DatagramPacket(buffer, buffer.length, c.getAddress(), c.getPort());

                    Timber.d("Sending data to: %s", c.getAddressString());

                    socket.send(p);
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        private void release() {
            if (audioRecord != null) {
                // stop is called only on an initialized recorder; release then frees it, and the
                // null makes a second call skip this block.
                if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
                    audioRecord.stop();
                }

                audioRecord.release();
                audioRecord = null;
            }

            if (encoder != null) {
                encoder.close();
            }
        }
    }

    private class WebServer extends NanoHTTPD {

        WebServer() {
            // Port 0 lets the system choose the listening port, which startServer advertises.
            super(0);
        }

        @Override
        public NanoHTTPD.Response serve(final NanoHTTPD.IHTTPSession session) {
            // NanoHTTPD's base serve parses a POST body, so the form fields are in getParms below;
            // its own response is discarded.
            super.serve(session);

            NanoHTTPD.Response response;

            Map<String, String> headers = session.getHeaders();

            String contentType = headers.get("content-type");
            // Only a form-encoded POST to /connect is accepted; any other method, path or content
            // type gets a 400.
            if (!(session.getMethod() == NanoHTTPD.Method.POST && session.getUri().equals("/connect") &&
                    contentType != null && contentType.contains("application/x-www-form-urlencoded"))) {
                response = badRequest();
            } else {
                Gson gson = new Gson();

                // the form parameters are mapped to a Client through JSON
                Client client = gson.fromJson(gson.toJson(session.getParms()), Client.class);

                if (client != null) {
                    // Host and address come from the TCP peer and overwrite any sent in the form,
                    // so later UDP packets go back to the device that connected.
                    client.setHost(session.getRemoteHostName());
                    client.setAddress(session.getRemoteIpAddress());

                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Both keys carry the same UDP socket port, because one socket serves both
                        // address families.
                        jsonObject.put("port4", socket.getLocalPort());
                        jsonObject.put("port6", socket.getLocalPort());

                        response = NanoHTTPD.newFixedLengthResponse(jsonObject.toString());

                        // The client is added only after the reply body is built; an equal client
                        // already present is replaced.
                        registry.addClient(client);

                        broadcastEvent("client");
                    } catch (JSONException e) {
                        Timber.e(e);

                        response = badRequest();
                    }
                } else {
                    response = badRequest();
                }
            }

            return response;
        }

        private NanoHTTPD.Response badRequest() {
            // A bare 400 response with a text/plain type and an empty body: no stream and length
            // 0.
            return newFixedLengthResponse(new Response.IStatus() {
                @Override
                public String getDescription() {
                    return "400 Bad Request";
                }

                @Override
                public int getRequestStatus() {
                    return 400;
                }
            }, "text/plain", null, 0L);
        }
    }
}
