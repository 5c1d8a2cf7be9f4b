package com.syledex.feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneBeeper extends ToneGenerator {

    public ToneBeeper() {
        // Plays on the notification stream at the ToneGenerator maximum volume.
        super(AudioManager.STREAM_NOTIFICATION, MAX_VOLUME);
    }

    public void beep() {
        stopTone();
        startTone(TONE_PROP_BEEP);
    }
}
