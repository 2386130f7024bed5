/*
 * Checks the paid upgrade against a billing client that finds no purchase and whose flow always
 * comes back cancelled: the trial ends by a stored install time, Upgrade runs that flow, and
 * purchase updates are handed straight to the activity's listener b. Each seeding write is made
 * before the activity is built, so its start-up sees it.
 */
package com.sydazo.pendulumtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private MainActivity activity;

    /** Starts the app with its trial ended: the first start was 31 minutes ago. */
    private void startAfterTrial() {
        // 31 * 60 * 1000 = 1860000 ms, one minute past the 30-minute trial; commit stores it
        // synchronously, before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("pendulum_prefs", Context.MODE_PRIVATE)
                .edit().putLong("INSTALL_DATE", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String latestMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static Purchase purchase(String sku) {
        // State 1 is purchased, so only the SKU decides how the activity treats it.
        return new Purchase(1, Collections.singletonList(sku));
    }

    @Test
    public void trialShowsReadingUntilThirtyMinutesHavePassed() {
        // No INSTALL_DATE is stored yet, so this start counts as the first and the trial is
        // running.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, visibility(R.id.frequencyText));
        assertEquals(View.GONE, visibility(R.id.upgradeButton));

        startAfterTrial();
        assertEquals(View.GONE, visibility(R.id.frequencyText));
        assertEquals(View.GONE, visibility(R.id.unitButton));
        assertEquals("---", ((TextView) activity.findViewById(R.id.deltaText)).getText().toString());
        assertEquals(View.VISIBLE, visibility(R.id.upgradeButton));
    }

    @Test
    public void upgradeRunsPurchaseFlowThatTakesNoPayment() {
        startAfterTrial();
        // launchBillingFlow here reports response code 1 with no purchases, which the activity
        // shows as a cancel.
        activity.findViewById(R.id.upgradeButton).performClick();
        assertEquals("Upgrade has been canceled.", latestMessage());
        assertFalse(activity.isPro);
        assertEquals(View.VISIBLE, visibility(R.id.upgradeButton));
    }

    @Test
    public void purchaseUpdatesSetProOnlyForTheUpgrade() {
        startAfterTrial();
        // Clears the dialogs already shown so the null check below sees only what the next call
        // does.
        ShadowAlertDialog.reset();
        activity.b(new BillingResult(0, "OK"), Collections.singletonList(purchase("other_item")));
        assertFalse(activity.isPro);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Code 6 with a null list: the activity shows the debug message and stays on the free
        // version.
        activity.b(new BillingResult(6, "Service unavailable"), null);
        assertEquals("Sorry! We encountered an error: Service unavailable", latestMessage());
        assertTrue(MainActivityTest.report(activity).contains("Get the app from PlayStore"));

        // The purchase naming the activity's own SKU sets isPro, stores it, brings the reading
        // back and drops the PlayStore line from Share.
        activity.b(new BillingResult(0, "OK"), Collections.singletonList(purchase(activity.getPurchaseSku())));
        assertTrue(activity.isPro);
        assertTrue(activity.getSharedPreferences("pendulum_prefs", Context.MODE_PRIVATE)
                .getBoolean("IS_PRO_VERSION_PREF", false));
        assertEquals(View.GONE, visibility(R.id.upgradeButton));
        assertEquals(View.VISIBLE, visibility(R.id.frequencyText));
        assertEquals("Thank you for upgrading to Pro version!", latestMessage());
        assertFalse(MainActivityTest.report(activity).contains("Get the app from PlayStore"));
    }
}
