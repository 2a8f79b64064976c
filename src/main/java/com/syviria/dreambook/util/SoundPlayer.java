package com.syviria.dreambook.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * One short sound effect at a time through a shared SoundPool: load it, then play it once it is
 * loaded.
 */
public class SoundPlayer {

    private static SoundPlayer instance;

    private SoundPool soundPool;
    private int soundId;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    private SoundPlayer() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    public void loadSound(Context context, int resId) {
        soundId = soundPool.load(context, resId, 1);
    }

    public SoundPool getSoundPool() {
        return soundPool;
    }

    public void playSound() {
        soundPool.play(soundId, 1, 1, 1, 0, 1);
    }
}
