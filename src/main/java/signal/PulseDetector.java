/*
 * Marks each rise above a threshold taken from the buffer's own mean, then jumps ahead so one tick
 * gives one pulse; setTargetBph sets the jump, and if it is never called the target stays 0, the
 * auto case.
 */
package signal;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the ticks in a filtered buffer. A tick starts where the envelope rises above the buffer's
 * mean level divided by the sensitivity: at 0.1 a tick must be ten times as loud as the buffer on
 * average, and a higher sensitivity lets fainter ticks count.
 */
public class PulseDetector {
	/** In auto mode (target 0) ticks are held apart as at this fastest target. */
	private static final int FASTEST_BPH = 36000;
	private final float sensitivity;
	private final int sampleRate;
	private int targetBph;

	public PulseDetector(float sensitivity, int sampleRate) {
		this.sensitivity = sensitivity;
		this.sampleRate = sampleRate;
	}

	public PulseDetector setTargetBph(int targetBph) {
		this.targetBph = targetBph;
		return this;
	}

	/**
	 * Returns the position and value where each tick rises above the threshold. A tick holds off
	 * the next one for half a beat period at the target rate, so that its own ringing is not
	 * counted again.
	 */
	public List<Pair<Integer, Integer>> detect(int[] values) {
		List<Pair<Integer, Integer>> pulses = new ArrayList<>();
		long sum = 0;
		for (int value : values) {
			sum += value;
		}
		double threshold = sum / (double) values.length / sensitivity;
		// At 44100 Hz and 18000 BPH a beat is 158760000 / 18000 = 8820 samples, so the hold-off is
		// 4410; auto mode gives 2205.
		int holdOff = sampleRate * 3600 / (targetBph > 0 ? targetBph : FASTEST_BPH) / 2;
		for (int i = 1; i < values.length; i++) {
			if (values[i] > threshold && values[i - 1] <= threshold) {
				pulses.add(new Pair<>(i, values[i]));
				// With the loop's own i++, the next index read is i + holdOff, and it counts only
				// on a fresh rise from at or below the threshold.
				i += holdOff - 1;
			}
		}
		return pulses;
	}
}
