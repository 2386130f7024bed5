/*
 * setSize fixes how many samples apply reads, setInput hands them over, and apply overwrites the
 * same output array each time, so an array taken from getOutput changes on the next apply.
 */
package signal;

/**
 * Turns 16-bit sound into a non-negative envelope in which each tick of a clock stands out: the
 * size of each sample, smoothed over about 16 samples (and so scaled by 16). The level carries
 * over from one buffer to the next, so a tick that spans two buffers rises only once.
 */
public class SignalFilter {
	private static final int SMOOTHING_SHIFT = 4;
	private short[] input;
	private int[] output = new int[0];
	private int level;

	public int getSize() {
		return output.length;
	}

	public void setSize(int size) {
		output = new int[size];
	}

	public void setInput(short[] input) {
		this.input = input;
	}

	public void apply() {
		for (int i = 0; i < output.length; i++) {
			// Adds the sample's size and drains a sixteenth of the level; a steady size of 100
			// settles at 1600.
			level += Math.abs(input[i]) - (level >> SMOOTHING_SHIFT);
			output[i] = level;
		}
	}

	public int[] getOutput() {
		return output;
	}
}
