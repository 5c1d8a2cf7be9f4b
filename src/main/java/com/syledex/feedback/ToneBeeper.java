package com.syledex.feedback;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class ToneBeeper extends ToneGenerator {

    public ToneBeeper() {
        // Plays on the notification stream at volume 100, the ToneGenerator maximum.
        super(AudioManager.STREAM_NOTIFICATION, 100);
    }

    public void beep() {
        stopTone();
        startTone(TONE_PROP_BEEP);
    }
}
