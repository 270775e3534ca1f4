/*
 * Receives a transmitting server's audio as a started service. A connect intent carries the
 * server's Bonjour record, and an HTTP connect call on the io scheduler registers this client's
 * id, name and local UDP port; the reply's port4 becomes the UDP destination. onConnected then
 * sets up the Opus decoder and a streaming AudioTrack, and starts a background receive thread and
 * a one-second keep-alive timer. The thread and the timer share the socket and the silentTicks
 * counter, which every received packet resets. stop() is the single teardown path for every
 * outcome, and it broadcasts its message string as a ConnectEvent on RxBus.
 */
package info.accessibility_service.speekie.common;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;

import com.github.druk.rx2dnssd.BonjourService;
import com.michaelflisar.rxbus2.RxBus;
import com.michaelflisar.rxbus2.rx.RxDisposableManager;
import com.score.rahasak.utils.OpusDecoder;

import info.accessibility_service.speekie.api.ConnectService;
import info.accessibility_service.speekie.model.ConnectEvent;
import info.accessibility_service.speekie.model.ConnectResponse;
import info.accessibility_service.speekie.util.ProtocolMessages;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Connects to a transmitting server, keeps the connection alive and plays the Opus audio that it
 * sends.
 */
public class ClientManager extends Service {

    /**
     * The decoder and the AudioTrack both run at 24 kHz mono. MAX_FRAME_SIZE is therefore 24000 *
     * 120 / 1000 = 2880 samples, and the PCM buffers hold 2880 * 2 = 5760 bytes of 16-bit audio.
     */
    private static final int SAMPLE_RATE = 24000;
    // the longest Opus frame, 120 ms
    private static final int MAX_FRAME_SIZE = SAMPLE_RATE * 120 / 1000;
    // one-second ticks without any packet from the server before the connection counts as lost
    private static final int SILENT_TICKS = 5;

    /**
     * A fresh random id for each service instance; it goes into the HTTP connect call and into
     * every connect and keep-alive datagram.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Atomic because the timer thread increments it while the receive thread resets it to zero.
     */
    private final AtomicInteger silentTicks = new AtomicInteger();

    private ConnectionRegistry registry;
    private DatagramSocket socket;
    private InetAddress serverAddress;
    private int serverPort;
    private OpusDecoder decoder;
    private AudioTrack audioTrack;
    /**
     * Volatile so that stop() on the main thread is seen by the loop running on the receive
     * thread.
     */
    private volatile boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();

        registry = ConnectionRegistry.getInstance();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Null intents, null actions and unknown actions are ignored, and the service stays as it
        // is.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case "info.accessibility_service.speekie.action.ACTION_CLIENT_CONNECT":
                    connect(intent.getParcelableExtra("info.accessibility_service.speekie.extras.EXTRA_CLIENT_SERVER"));
                    break;
                case "info.accessibility_service.speekie.action.ACTION_CLIENT_DISCONNECT":
                    stop("disconnected");
                    break;
            }
        }

        // START_NOT_STICKY: if the process is killed, Android doesn't recreate the service, so a
        // lost connection isn't resumed on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Disposes every subscription registered under this service, which are the connect call
        // and the keep-alive timer.
        RxDisposableManager.unsubscribe(this);

        super.onDestroy();
    }

    private void connect(final BonjourService service) {
        // Recorded in the shared registry while connecting; stop() sets it back to null.
        registry.setSelectedService(service);

        // IPv4 is preferred. An IPv6 address is bracketed so that it can sit in a URL, e.g.
        // 2001:db8::1 becomes [2001:db8::1].
        serverAddress = service.getInet4Address() != null ? service.getInet4Address() : service.getInet6Address();
        String host = serverAddress instanceof Inet6Address ? "[" + serverAddress.getHostAddress() + "]"
                : serverAddress == null ? null : serverAddress.getHostAddress();
        // Splits at the first run of whitespace: "A B C" gives first name "A" and last name "B C",
        // and a single word gives an empty last name.
        String[] names = SettingsStore.getInstance().getUserName().trim().split("\\s+", 2);

        // defer creates the socket on the io thread when the call is subscribed, not here on the
        // main thread. The socket is bound to a free local port first so that this port can be
        // sent to the server as both port arguments.
        RxDisposableManager.addDisposable(this, Single.defer(() -> {
                    socket = new DatagramSocket();
                    String port = String.valueOf(socket.getLocalPort());
                    return new ConnectService("http://" + host + ":" + service.getPort() + "/")
                            .connect(id, names[0], names.length > 1 ? names[1] : "", port, port);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onConnected, this::onConnectError));
    }

    private void onConnected(final ConnectResponse response) {
        // A port outside 1..65535 can't address a UDP datagram, so the reply counts as incorrect
        // data and the connection ends.
        if (response.getPort4() <= 0 || response.getPort4() > 65535) {
            stop("incorrect_data");

            return;
        }

        serverPort = response.getPort4();
        decoder = new OpusDecoder();
        decoder.init(SAMPLE_RATE, 1);
        // The track's buffer is at least one largest frame, 5760 bytes, even when the device's
        // minimum is smaller.
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, MAX_FRAME_SIZE * 2), AudioTrack.MODE_STREAM);
        audioTrack.play();

        // running and the counter are set before the thread starts, so the loop and the first
        // timer tick see a live, freshly reset connection.
        running = true;
        silentTicks.set(0);
        new Thread(this::receiveLoop).start();

        // keep-alives each second; a server silent for longer than SILENT_TICKS is gone
        RxDisposableManager.addDisposable(this, Observable.interval(1, TimeUnit.SECONDS)
                .doOnNext(t -> send(ProtocolMessages.keepAliveMessage(id)))
                .filter(t -> silentTicks.incrementAndGet() > SILENT_TICKS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> stop("connection_lost")));

        RxBus.get().send(new ConnectEvent("connected"));
    }

    private void onConnectError(final Throwable throwable) {
        Timber.e(throwable);

        stop("error");
    }

    private void receiveLoop() {
        // A local copy, so the loop keeps reading the socket it started with.
        final DatagramSocket receiving = socket;
        final byte[] buffer = new byte[1024];
        final byte[] pcm = new byte[MAX_FRAME_SIZE * 2];
        final String keepAlive = ProtocolMessages.emptyKeepAliveMessage();

        // Announces this client with a connect datagram sent from the same socket that then
        // receives.
        send(ProtocolMessages.connectMessage(id));

        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiving.receive(packet);
                silentTicks.set(0);

                // A payload equal to the server's id-less keep-alive text only resets the silence
                // count. Anything else is decoded as one Opus packet into at most 2880 samples,
                // which are written as samples * 2 bytes.
                if (!keepAlive.equals(new String(buffer, 0, packet.getLength()))) {
                    int samples = decoder.decode(buffer, packet.getLength(), pcm, MAX_FRAME_SIZE);
                    // Read once into a local, because stop() on the main thread may set the field
                    // to null between the check and the write.
                    AudioTrack track = audioTrack;
                    if (samples > 0 && track != null) {
                        track.write(pcm, 0, samples * 2);
                    }
                }
            } catch (IOException e) {
                // the socket was closed by stop()
                Timber.e(e);
            }
        }
    }

    /**
     * Called from both the timer thread and the receive thread. The string goes out as bytes in
     * the platform's default charset, to the address and port taken from the connect reply.
     */
    private void send(final String message) {
        try {
            byte[] data = message.getBytes();
            socket.send(new DatagramPacket(data, data.length, serverAddress, serverPort));
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    /**
     * The single teardown for a bad reply, a failed call, a lost connection and a disconnect
     * intent. It cancels the timer and connect call, ends the loop by closing its blocking socket,
     * releases the track, clears the selected server and reports the message.
     */
    private void stop(final String message) {
        RxDisposableManager.unsubscribe(this);

        // running must be false before close. Otherwise the exception that close raises in
        // receive() would lead back into another receive instead of out of the loop.
        running = false;
        if (socket != null) {
            socket.close();
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        registry.setSelectedService(null);

        // The message is one of "connected", "incorrect_data", "error", "connection_lost" or
        // "disconnected".
        RxBus.get().send(new ConnectEvent(message));

        stopSelf();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
