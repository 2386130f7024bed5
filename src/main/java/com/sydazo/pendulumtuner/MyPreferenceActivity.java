/*
 * Settings screen plus static helpers that read and write the default SharedPreferences. The
 * helpers work from any Context without opening the screen. Keys are literal strings, so a getter
 * must use the same key as its setter or the preference XML. The activity inflates
 * R.xml.preference and registers itself as click and change listener on the sample duration and
 * sensitivity lists. It keeps their summaries showing the current value, rebuilt in onResume and
 * again on each change.
 */
package com.sydazo.pendulumtuner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class MyPreferenceActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private static final String logTag = MyPreferenceActivity.class
			.getSimpleName();

	private Context context = this;
	public static BphPreset loadBphPreset(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as the comma string from BphPreset.toString; when the key is absent the default
		// preset is parsed instead.
		String value = pref.getString("PREF_BPS_PRESET",
				BphPreset.DEFAULT_PRESET);

		return BphPreset.parse(value);
	}

	public static int getDisplayUnit(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getInt("display_unit_pref", 0);
	}

	public static int getSampleDuration(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);

		// The duration is saved as text and parsed here. A non-numeric value throws
		// NumberFormatException out of this method, whereas getSensitivity falls back to 0.1.
		String value = pref.getString("sample_duration_pref", "2");

		return Integer.parseInt(value);

	}

	public static float getSensitivity(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String value = pref.getString("sensitivity_pref", "0.1");
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
			return 0.1f;
		}

	}

	public static int getTargetBph(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// 0 is the value BphPreset labels Auto.
		return pref.getInt("target_bph_pref", 0);
	}

	public static String getAppVersion(Context context) {
		String versionName = "Unknown";
		try {
			// If the package lookup fails, the result stays Unknown.
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	public static void launch(Activity context) {
		Intent intent = new Intent(context.getApplicationContext(),
				MyPreferenceActivity.class);
		context.startActivity(intent);
	}

	public static void saveBphPreset(Context context, BphPreset bphs) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		edit.putString("PREF_BPS_PRESET", bphs.toString());
		// commit writes to storage before returning, so a following loadBphPreset reads the new
		// string.
		edit.commit();
	}

	public static void setDisplayUnit(Context context, int value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		edit.putInt("display_unit_pref", value);
		edit.commit();
	}

	public static void setTargetBph(Context context, int value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		edit.putInt("target_bph_pref", value);
		edit.commit();
	}

	ListPreference sampleDurationPref;
	ListPreference sensitivityPref;
	Preference versionPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences must be inflated before the findPreference calls below can find them.
		addPreferencesFromResource(R.xml.preference);

		sampleDurationPref = (ListPreference) findPreference("sample_duration_pref");
		sensitivityPref = (ListPreference) findPreference("sensitivity_pref");
		versionPref = findPreference("version_pref");

		sampleDurationPref
				.setOnPreferenceClickListener(this);
		sampleDurationPref
				.setOnPreferenceChangeListener(this);
		sensitivityPref
				.setOnPreferenceClickListener(this);
		sensitivityPref
				.setOnPreferenceChangeListener(this);
		// Shows the installed version name, or Unknown.
		versionPref.setSummary(getAppVersion(this));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i(logTag, "onPreferenceChange" + preference.getTitle());
		if (preference.getKey().equals("sample_duration_pref")) {
			preference.setSummary(getResources().getString(
					R.string.sample_duration_summary)
					+ " (" + newValue + ")");
			return true;
		} else if (preference.getKey().equals("sensitivity_pref")) {
			preference.setSummary(getResources().getString(
					R.string.sensitivity_summary)
					+ " (" + newValue + ")");
			return true;
		}
		// Changes to any other key are accepted without touching a summary.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Returning false leaves the default click handling in place, so the list dialog still
		// opens.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Summaries are rebuilt from stored values each time the screen resumes; Unknown appears
		// for a key that was never saved.
		sampleDurationPref.setSummary(getResources().getString(
				R.string.sample_duration_summary)
				+ " ("
				+ pref.getString("sample_duration_pref", "Unknown")
				+ ")");
		sensitivityPref.setSummary(getResources().getString(
				R.string.sensitivity_summary)
				+ " ("
				+ pref.getString("sensitivity_pref", "Unknown") + ")");
	}
}
