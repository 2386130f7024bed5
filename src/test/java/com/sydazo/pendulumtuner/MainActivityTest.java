/*
 * Drives MainActivity under Robolectric through its controls: Hold and the microphone permission,
 * a simulated tick recording via Recording.play, reset, the unit and target buttons, the presets
 * dialog, settings and Share. Each test builds a fresh activity after seeding any preferences it
 * needs. selectMenuItem and report open the options menu on a RoboMenu and read back the intent
 * the activity started; BillingTest uses report too.
 */
package com.sydazo.pendulumtuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ShortBuffer;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * RoboMenu holds the inflated items without a real action bar; getNextStartedActivity takes
     * the intent off Robolectric's queue, so each call sees only what this selection started.
     */
    private static Intent selectMenuItem(MainActivity activity, int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text that Share hands to the chooser. */
    static String report(MainActivity activity) {
        // Share starts a chooser, and the text sits in the share intent carried in its
        // EXTRA_INTENT.
        Intent chooser = selectMenuItem(activity, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startOpensIdleScreenAndFindsNoPurchase() {
        // Pro is stored as true, but the billing client reports no purchase; the read below
        // defaults to true, so false proves start-up wrote a false value.
        RuntimeEnvironment.getApplication().getSharedPreferences("pendulum_prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("IS_PRO_VERSION_PREF", true).commit();
        start();
        assertEquals(activity.getString(R.string.start_text), text(R.id.holdButton));
        // With no stored target the mode is auto, and with no reading the daily error is N/A.
        assertEquals("AUTO", text(R.id.targeFrequencyText));
        assertEquals("N/A", text(R.id.deltaText));
        assertFalse(activity.isPro);
        assertFalse(activity.getSharedPreferences("pendulum_prefs", Context.MODE_PRIVATE)
                .getBoolean("IS_PRO_VERSION_PREF", true));
        assertEquals(View.GONE, activity.findViewById(R.id.upgradeButton).getVisibility());
    }

    @Test
    public void holdAsksForMicrophoneAndDenialCloses() {
        start();
        click(R.id.holdButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code must be 9090, the one Recording passes back when it grants the
        // permission.
        assertEquals(9090, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        activity.onRequestPermissionsResult(9090, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tickTrainGivesReadingAndHoldAgainStops() throws Exception {
        // 1-second buffers, so 44100 samples at 44100 Hz.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sample_duration_pref", "1").commit();
        start();
        // A tick every 8816 samples is 158760000 / 8816 = 18008.17 BPH, shown as 18008.2; against
        // the auto target of 18000 that gains 18008.17 / 18000 - 1 = 0.000454 of a day, 39 of
        // 86400 seconds.
        Recording.play(activity, ShortBuffer.wrap(Recording.ticks(12, 8816, 8000)));
        assertEquals(44100, activity.samples.length);
        assertEquals(activity.getString(R.string.stop_text), text(R.id.holdButton));
        assertEquals("18008.2", text(R.id.frequencyText));
        assertEquals("BPH", text(R.id.unitButton));
        assertEquals("+0m39s", text(R.id.deltaText));
        assertEquals("A 18000 BPH", text(R.id.targeFrequencyText));
        // Hold again stops the session and restores the start label.
        click(R.id.holdButton);
        assertEquals(activity.getString(R.string.start_text), text(R.id.holdButton));
    }

    @Test
    public void resetClearsTheKeptBeats() throws Exception {
        start();
        click(R.id.resetButton);
        // 44 seconds at one tick per 8820 samples hold 220 ticks, more than the 200 beats the list
        // keeps.
        Recording.play(activity, ShortBuffer.wrap(Recording.ticks(44, 8820, 8000)));
        assertEquals(200, activity.beats.size());
        // Older beats are dropped from the list itself, not hidden behind a view of it.
        assertEquals(ArrayList.class, activity.beats.getClass());
        click(R.id.resetButton);
        assertTrue(activity.beats.isEmpty());
    }

    @Test
    public void unitButtonCyclesAndStoresUnit() {
        start();
        // From BPH the button steps through BPM and Hz back to BPH, which is stored as unit 0.
        for (String unit : new String[]{"BPM", "Hz", "BPH"}) {
            click(R.id.unitButton);
            assertEquals(unit, text(R.id.unitButton));
        }
        assertEquals(0, MyPreferenceActivity.getDisplayUnit(activity));
    }

    @Test
    public void targetUpSnapsToPresetsAndTargetDownWraps() {
        start();
        // 15000 lies between presets, so this checks where Up lands from a value not on the list.
        MyPreferenceActivity.setTargetBph(activity, 15000);
        click(R.id.targetUpButton);
        assertEquals("21600 BPH", text(R.id.targeFrequencyText));
        click(R.id.targetUpButton);
        click(R.id.targetUpButton);
        click(R.id.targetUpButton);
        assertEquals(0, MyPreferenceActivity.getTargetBph(activity));
        assertEquals("AUTO", text(R.id.targeFrequencyText));
        // Down from 0 wraps round to the top, 36000.
        click(R.id.targetDownButton);
        assertEquals(36000, MyPreferenceActivity.getTargetBph(activity));
        click(R.id.targetDownButton);
        assertEquals("32400 BPH", text(R.id.targeFrequencyText));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // AlertDialog posts its button handling to the main looper, so idle runs the listener
        // before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog openPresets(int item) {
        click(R.id.targeFrequencyText);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // -1 leaves the list unselected, for buttons that need no item.
        if (item >= 0) {
            shadowOf(dialog).clickOnItem(item);
        }
        return dialog;
    }

    @Test
    public void presetDialogChoosesDeletesAndAdds() {
        start();
        press(openPresets(5), AlertDialog.BUTTON_POSITIVE);
        assertEquals("18000 BPH", text(R.id.targeFrequencyText));

        // Negative deletes the selected preset; for item 4 the activity refuses with a toast,
        // while item 1 is removed, leaving the list below.
        press(openPresets(4), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Can't delete", ShadowToast.getTextOfLatestToast());
        press(openPresets(1), AlertDialog.BUTTON_NEGATIVE);
        String withoutDeleted = "0,7200,10800,14400,18000,21600,28800,32400";
        assertEquals(withoutDeleted, MyPreferenceActivity.loadBphPreset(activity).toString());

        // Neutral opens a second dialog for a new preset; confirming it as it opens leaves the
        // list and the target unchanged.
        press(openPresets(-1), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog addDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        press(addDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(withoutDeleted, MyPreferenceActivity.loadBphPreset(activity).toString());
        assertEquals(18000, MyPreferenceActivity.getTargetBph(activity));
    }

    @Test
    public void settingsShowVersionAndStoredValues() {
        start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("sensitivity_pref", "0.2").commit();
        // The settings are started from the menu's own intent, as the app starts them.
        Intent intent = selectMenuItem(activity, R.id.menu_settings);
        MyPreferenceActivity settings =
                Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup().get();
        // Summaries show the version and each stored value in brackets: the default duration 2 and
        // the 0.2 written above.
        assertEquals("1.0", settings.versionPref.getSummary());
        assertEquals(settings.getString(R.string.sample_duration_summary) + " (2)",
                settings.sampleDurationPref.getSummary());
        assertEquals(settings.getString(R.string.sensitivity_summary) + " (0.2)",
                settings.sensitivityPref.getSummary());
    }

    @Test
    public void shareSendsTheScreenAsReport() {
        start();
        // With nothing recorded the report carries AUTO, a detected beat of 0.0 and N/A, and the
        // free version adds the PlayStore line.
        String report = report(activity);
        assertTrue(report, report.startsWith("Date : "));
        assertTrue(report, report.contains("Unit : BPH\nTarget beat : AUTO\nDetected beat:    0.0\n"
                + "Beat error : N/A\nGenerated by " + activity.getString(R.string.app_name) + "\n"));
        assertTrue(report, report.contains("Get the app from PlayStore"));
    }
}
