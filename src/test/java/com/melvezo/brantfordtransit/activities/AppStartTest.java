/*
 * Robolectric tests of the app start: MainActivity starts BottomTabsActivity and finishes.
 * BottomTabsActivity shows a privacy-policy dialog until agreement is stored in shared
 * preferences.
 */
package com.melvezo.brantfordtransit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityOpensTheTabsAndFinishes() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Robolectric records the started intent instead of launching it, and this returns that
        // intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BottomTabsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void privacyPolicyIsAskedOnceAndTheAgreementIsKept() {
        Robolectric.setupActivity(BottomTabsActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Privacy Policy", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                .getBoolean("acceptedPrivacyPolicy", false));

        // Clears the recorded dialogs, so a null latest dialog proves the second start showed
        // none.
        ShadowDialog.reset();
        Robolectric.setupActivity(BottomTabsActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
