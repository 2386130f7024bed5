/*
 * Holds an editable list of target beats-per-hour values that is stored as a comma-separated
 * string such as DEFAULT_PRESET. parse and toString convert between the string and the list.
 * addBph rejects duplicates and re-sorts the list. removeBph refuses absent values and those in
 * NON_REMOVABLE. toLabels and toLabelList give display text in list order, with 0 shown as Auto.
 */
package com.sydazo.pendulumtuner;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BphPreset {
	private static String logTag = BphPreset.class.getSimpleName();
	public static String DEFAULT_PRESET = "0,3600,7200,10800,14400,18000,21600,28800,32400";
	public static Integer[] DEFAULT_BPHS = { 0, 14400 };
	/**
	 * Built from DEFAULT_BPHS, so removeBph always refuses 0 and 14400.
	 */
	public static Set NON_REMOVABLE = new HashSet(Arrays.asList(DEFAULT_BPHS));
	ArrayList<Integer> bphs;

	public static BphPreset parse(String strValue) {
		// Each piece must be a plain integer or parseInt throws NumberFormatException, and the
		// values keep their string order without being sorted.
		String[] bphStrs = strValue.split(",");
		List bphs = new ArrayList();
		for (String bphStr : bphStrs) {
			bphs.add(Integer.parseInt(bphStr));
		}
		return new BphPreset(bphs);
	}

	public static String formatBph(Integer bph) {
		try {
			if (bph == null) {
				return null;
			} else if (bph == 0) {
				return "Auto";
			} else {
				return bph.toString();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	BphPreset(List bphs) {
		this.bphs = new ArrayList(bphs);
	}

	public boolean addBph(Integer bph) {
		if (this.bphs.contains(bph)) {
			Log.w(logTag, "new bph is already is in target bph list.");
			return false;
		} else {
			bphs.add(bph);
			// The whole list is sorted after each add, so row positions shown by toLabels can
			// shift once a value is inserted.
			Collections.sort(this.bphs);
			return true;
		}
	}

	public Integer get(int index) {
		return bphs.get(index);
	}

	public List getBphs() {
		// Returns the internal list itself, not a copy.
		return this.bphs;
	}

	public boolean removeBph(Integer bph) {
		if (!bphs.contains(bph)) {
			Log.w(logTag, "new bph is not in target bph list.");
			return false;
		} else if (NON_REMOVABLE.contains(bph)) {
			Log.w(logTag, "new bph is not removable.");
			return false;
		} else {
			// bph is an Integer, so this calls remove(Object) and drops the matching value, not
			// the element at that index.
			bphs.remove(bph);
			return true;
		}
	}

	public CharSequence[] toLabels() {
		List labels = toLabelList();
		return (CharSequence[]) labels.toArray(new CharSequence[labels.size()]);
	}

	public List toLabelList() {
		List labels = new ArrayList();
		for (Object obj : bphs) {
			labels.add(formatBph((Integer) obj));
		}
		return labels;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (Object bph : bphs) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(",");
			}
			sb.append(((Integer) bph).toString());
		}
		return sb.toString();
	}
}
