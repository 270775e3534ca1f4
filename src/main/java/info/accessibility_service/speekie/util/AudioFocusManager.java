/*
 * A lazily created singleton that requests music-stream audio focus with itself as the system
 * listener. It passes each focus change to whichever primary listener is set. requestFocus stores
 * the AudioManager, so focus can only be abandoned by releasePrimary after a request.
 */
package info.accessibility_service.speekie.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Holds the app's audio focus and forwards its changes to the primary listener.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    public interface FocusListener {
        void onFocusChanged(int state);
    }

    private static AudioFocusManager instance;

    public static AudioFocusManager getInstance() {
        if (instance == null) {
            instance = new AudioFocusManager();
        }

        return instance;
    }

    private AudioManager audioManager;
    private FocusListener primaryListener;

    public boolean requestFocus(final Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Uses the application context, so the stored AudioManager holds no reference to an
        // activity. It returns true only for AUDIOFOCUS_REQUEST_GRANTED.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void setPrimaryListener(final FocusListener listener) {
        primaryListener = listener;
    }

    /**
     * Without an earlier requestFocus the AudioManager is null, and only the listener is cleared.
     */
    public void releasePrimary() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        primaryListener = null;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // Changes that arrive after releasePrimary, or before any listener is set, are dropped.
        if (primaryListener != null) {
            primaryListener.onFocusChanged(focusChange);
        }
    }
}
