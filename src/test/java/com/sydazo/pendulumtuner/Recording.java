/*
 * Scripts a recording for Robolectric: ShadowAudioRecord reads from a given ShortBuffer, Hold is
 * pressed and the permission granted, and the main looper is pumped while the activity's reader
 * runs. The read source and the pumping loop both watch activity.currentUpdate: reads wait for the
 * last graph update to finish, and the loop keeps idling so that it can.
 */
package com.sydazo.pendulumtuner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

/** The user's and the host's part of a recording, for the start command and the tests. */
class Recording {
    /**
     * Plays sound into the microphone, presses Hold, grants the microphone as Android does, and
     * runs the main looper until the recording has ended and the last graph update has run
     * and been laid out.
     */
    static void play(MainActivity activity, ShortBuffer sound) throws InterruptedException {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // A real microphone takes a buffer's duration to fill it, long enough for the
                // screen to show the last one: wait for that, however fast the host reads.
                while (activity.currentUpdate != null && !activity.currentUpdate.isFinished()) {
                    LockSupport.parkNanos(1000000);
                }
                // Near the end count falls below size, and once the sound is used up every read
                // returns 0.
                int count = Math.min(size, sound.remaining());
                sound.get(buffer, offset, count);
                // The room goes quiet when the sound ends: silence fills the last buffer.
                Arrays.fill(buffer, offset + count, offset + size, (short) 0);
                return count;
            }
        });
        try {
            activity.findViewById(R.id.holdButton).performClick();
            // The shadow grants the permission for later checks; Robolectric does not answer the
            // request itself, so the callback is called here with code 9090.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(9090, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            // Without idling, the reader would wait forever on an update that only the main looper
            // can finish.
            while (activity.recorder != null
                    || (activity.currentUpdate != null && !activity.currentUpdate.isFinished())) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more idle runs the layout posted by the last update.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Cleared even on failure, so later tests get the shadow's default source.
            ShadowAudioRecord.clearSource();
        }
    }

    /** Seconds of quiet noise with a short 2 kHz tick every period samples, at 44100 Hz. */
    static short[] ticks(int seconds, int period, int amplitude) {
        short[] sound = new short[44100 * seconds];
        // Seed 1 gives the same noise on each run; nextInt(301) - 150 spans -150 to 150.
        Random noise = new Random(1);
        for (int i = 0; i < sound.length; i++) {
            int phase = i % period;
            // 220 samples at 44100 Hz is about 5 ms, close to ten cycles of 2 kHz.
            double tick = phase < 220 ? amplitude * Math.sin(2 * Math.PI * 2000 * phase / 44100) : 0;
            sound[i] = (short) (tick + noise.nextInt(301) - 150);
        }
        return sound;
    }
}
