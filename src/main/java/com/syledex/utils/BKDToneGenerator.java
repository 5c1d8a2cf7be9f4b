/*
 * Plays one beep, preloaded from a raw resource, through a SoundPool of up to eight streams: once
 * per call, at full volume, without looping; release frees the pool.
 */
package com.syledex.utils;

import android.content.Context;
import android.media.SoundPool;

import com.syledex.R;

public class BKDToneGenerator {

    private SoundPool mSoundPool;
    private int mBeepSoundId;

    public BKDToneGenerator(Context context) {
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(8)
                .build();

        mBeepSoundId = mSoundPool.load(context, R.raw.beep, 1);
    }

    public void playBeepSound() {
        mSoundPool.play(mBeepSoundId, 1, 1, 1, 0, 1);
    }

    public void release() {
        mSoundPool.release();
    }
}
