/*
 * Feeds synthetic sound through SignalFilter and PulseDetector in auto mode, and synthetic beat
 * positions through IntervalAnalyzer, checking the threshold, the hold-off and the minimum beat
 * count.
 */
package com.sydazo.pendulumtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import signal.PulseDetector;
import signal.SignalFilter;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
    private static List<Pair<Integer, Integer>> pulses(short[] sound, float sensitivity) {
        SignalFilter filter = new SignalFilter();
        filter.setSize(sound.length);
        filter.setInput(sound);
        filter.apply();
        return new PulseDetector(sensitivity, 44100).setTargetBph(0).detect(filter.getOutput());
    }

    @Test
    public void quietSoundGivesNoPulseAndFaintTicksNeedMoreSensitivity() {
        assertTrue(pulses(Recording.ticks(2, 8820, 0), 0.4f).isEmpty());
        short[] faintTicks = Recording.ticks(2, 8820, 600);
        assertTrue(pulses(faintTicks, 0.1f).isEmpty());
        // Two seconds at one tick per 8820 samples hold 88200 / 8820 = 10 ticks.
        assertEquals(10, pulses(faintTicks, 0.4f).size());
    }

    @Test
    public void ringingTickIsCountedOnce() {
        short[] sound = Recording.ticks(1, 44100, 8000);
        for (int i = 0; i < 220; i++) {
            // Adds a half-size echo 660 samples after the tick, well inside auto mode's
            // 2205-sample hold-off.
            sound[660 + i] += sound[i] / 2;
        }
        List<Pair<Integer, Integer>> found = pulses(sound, 0.1f);
        assertEquals(1, found.size());
        assertTrue(found.get(0).first < 50);
    }

    @Test
    public void intervalNeedsTenBeatsAndHalvesTheTickTockPair() {
        List<Integer> beats = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // Odd beats come 120 samples late, like a tock off centre; each tick-tock pair still
            // spans 2 * 8820 samples.
            beats.add(i * 8820 + (i % 2) * 120);
        }
        assertNull(IntervalAnalyzer.analyze(beats.subList(0, 9)));
        // With thirty beats the interval is the mean 8820, within 0.5, not the uneven steps of
        // 8940 or 8700.
        assertEquals(8820.0, (Double) IntervalAnalyzer.analyze(beats).second, 0.5);
    }
}
