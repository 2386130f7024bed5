/*
 * Estimates a beat interval from a list of Integer timestamps. analyze collects every gap between
 * neighbouring timestamps plus every sum of two consecutive gaps, then sorts them. It splits the
 * sorted list into runs where each value is within about 0.5% of the previous one, and keeps runs
 * longer than 10 values. The two longest runs are summarised by statistics, and the one with the
 * larger centre is taken. Half that centre is returned as a Pair of (confidence Float, interval
 * Double), or null when there is too little data.
 */
package com.sydazo.pendulumtuner;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class IntervalAnalyzer {

	/**
	 * Marks a run of the sorted interval list from startIndex inclusive to endIndex exclusive.
	 * startValue and endValue are its first and last values.
	 */
	static class IntervalGroup {
		public int startIndex;
		public int startValue;
		public int endIndex;
		public int endValue;

		public int length() {
			return endIndex - startIndex;
		}
	}

	private static final String logTag = IntervalAnalyzer.class.getSimpleName();

	static Pair analyze(List timestamps) {
		// Fewer than 10 timestamps give no estimate at all.
		if (timestamps.size()<10){
			return null;
		}
		
		ArrayList intervals = new ArrayList();
		Integer curr = null;
		Integer lastInterval = null;
		for (Iterator it = timestamps.iterator(); it.hasNext();) {
			int timestamp = (Integer) it.next();
			if (curr != null) {
				int interval = timestamp - curr;
				intervals.add(interval); // curr - prev
				if (lastInterval != null) {
					// For timestamps 0, 500 and 1010 this loop adds 500, 510 and the two-gap sum
					// 1010.
					intervals.add(interval + lastInterval); // curr - lastPrev
				}
				lastInterval = interval;
			}
			curr = timestamp;
		}

		Collections.sort(intervals);
		List groups = new ArrayList();
		IntervalGroup currGroup = null;
		int lastValue = 0;
		// find interval groups where two adjacent values are very close.
		for (int i = 0; i < intervals.size(); i++) {
			int value = (Integer) intervals.get(i);
			if (i != 0) {
				// Values below 1 are skipped without becoming lastValue, so the next comparison
				// still uses the last positive value.
				if (value < 1) {
					continue;
				}
				// The tolerance uses integer division. At 1004 after 1000 the threshold is
				// 1004/200 = 5 and the difference 4 joins the run, while 1005 after 1000 gives 5 <
				// 5, which ends it. Below 200 the threshold is 0, so no run can form.
				if (value - lastValue < value / 200) { // very close
					if (currGroup == null) {
						currGroup = new IntervalGroup();
						// The run starts one element back, because the previous value was the
						// first of the matching pair.
						currGroup.startIndex = i - 1;
						currGroup.startValue = lastValue;
					}
				} else { // not close, close out the group
					if (currGroup != null) {
						currGroup.endIndex = i;
						currGroup.endValue = lastValue;
						// Only runs of more than 10 values are kept.
						if (currGroup.length()>10){
							groups.add(currGroup);
						}
						currGroup = null;
					}
				}
			}
			lastValue = value;
		}
		// A run still open when the list ends is closed at its last element.
		if (currGroup != null) {
			currGroup.endIndex = intervals.size();
			currGroup.endValue = lastValue;
			if (currGroup.length()>10){
				groups.add(currGroup);
			}
		}
		Log.i(logTag, "Number of interval groups: " + groups.size());
		// At least two kept runs are needed because the result compares the two longest.
		if (groups.size() < 2) {
			return null;
		}
		Collections.sort(groups, new Comparator() {
			public int compareGroups(IntervalGroup g1, IntervalGroup g2) {
				// descending order of length
				return g2.length() - g1.length();
			}

			@Override
			public int compare(Object g1, Object g2) {
				return compareGroups((IntervalGroup)g1, (IntervalGroup)g2);
			}
		});
		IntervalGroup firstGroup = (IntervalGroup)groups.get(0);
		IntervalGroup secondGroup = (IntervalGroup)groups.get(1);
		Log.i(logTag, String.format(
				"first group : interval (%d, %d) %d : %f",
				firstGroup.startValue, firstGroup.endValue,
				firstGroup.length(),
				groupMean(intervals, firstGroup)));
		Log.i(logTag, String.format(
				"second group : interval (%d, %d) %d : %f",
				secondGroup.startValue, secondGroup.endValue,
				secondGroup.length(),
				groupMean(intervals, secondGroup)));

		Pair firstGroupStatistics = statistics(sliceGroup(intervals,
				firstGroup));
		Pair secondGroupStatistics = statistics(sliceGroup(intervals,
				secondGroup));

		// The run with the larger centre wins and is halved. A centre of 1000 with std 4 gives
		// interval 500.0 and confidence 4 * 2 / 500 = 0.016.
		Pair interval = (Double) firstGroupStatistics.first > (Double) secondGroupStatistics.first ? firstGroupStatistics
				: secondGroupStatistics;
		double firstHarmonic = (Double) interval.first / 2;

		Log.i(logTag, "harmonic interval: " + firstHarmonic);
		float firstHarmonicConfidence = ((Float) interval.second * 2)
				/ (float) firstHarmonic;
		Log.i(logTag, String.format(
				"confidence: %f, interval: %f", firstHarmonicConfidence,
				firstHarmonic));
		return new Pair(firstHarmonicConfidence, firstHarmonic);
	}

	/**
	 * Sums the run as an int over [startIndex, endIndex) and divides by its length; the result is
	 * used only in the log lines above.
	 */
	private static double groupMean(ArrayList intervals, IntervalGroup firstGroup) {
		int sum = 0;
		for (int j = firstGroup.startIndex; j < firstGroup.endIndex; j++) {
			sum += (Integer) intervals.get(j);
		}
		return (double) sum / firstGroup.length();
	}

	private static ArrayList sliceGroup(ArrayList intervals, IntervalGroup group) {
		ArrayList val = new ArrayList();
		for (int j = group.startIndex; j < group.endIndex; j++) {
			val.add(intervals.get(j));
		}
		return val;
	}

	/**
	 * Returns (centre as Double, root mean squared deviation from that centre as Float), dividing
	 * by size. Here it only receives runs longer than 10, so the middle-element branch is the one
	 * taken.
	 */
	private static Pair statistics(List intervals) {
		// large slices use the middle element (slices come from a sorted list),
		// small ones use the mean
		double median;
		int size = intervals.size();
		int midIndex = size / 2;
		if (size > 10) {
			median = (Integer) intervals.get(midIndex);
		} else {
			int sum = 0;
			for (Iterator it = intervals.iterator(); it.hasNext();) {
				sum += (Integer) it.next();
			}
			median = (double) sum / size;
		}
		// squared deviations are summed as an int, truncating at each step
		int squaredSum = 0;
		for (Iterator it = intervals.iterator(); it.hasNext();) {
			int i = (Integer) it.next();
			squaredSum = (int) (squaredSum + Math.pow(i - median, 2));
		}

		double variance = (double) squaredSum / size;

		float std = (float) Math.sqrt(variance);
		Log.i(logTag, String.format(
				"mean: %f, variance: %f,  std : %f, size: %d", median,
				variance, std, size));

		return new Pair<Double, Float>(median, std);
	}

}
