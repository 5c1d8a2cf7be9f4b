package feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * A class that plays a beep sound.
 */
public class BeepPlayer extends ToneGenerator {
    /**
     * Creates a BeepPlayer on the notification stream at maximum volume.
     */
    public BeepPlayer() {
        super(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    /**
     * Plays a beep sound.
     * Stops any current tone before playing.
     */
    public void playBeep() {
        // Stopping first cuts off any tone still playing, so each call starts the beep from the
        // beginning.
        stopTone();
        startTone(ToneGenerator.TONE_PROP_BEEP);
    }
}
