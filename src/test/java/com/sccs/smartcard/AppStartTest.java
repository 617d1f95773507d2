package com.sccs.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import app.card.ui.CardHomeFragment;
import app.card.ui.ContactFragment;
import app.card.ui.SettingsFragment;
import app.store.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    private static Fragment shown(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnTheCardScreenWithItsTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof CardHomeFragment);
        assertEquals("Acme Card Utility", activity.getTitle().toString());
    }

    @Test
    public void homeFormFollowsTheSettings() {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.putString("title", "Member cards");
        prefs.putString("firstname", "Given name:");
        prefs.putBoolean("bfirstname", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(activity);
        assertEquals("Member cards", activity.getTitle().toString());
        assertEquals("Given name:", ((TextView) activity.findViewById(R.id.lblFirstName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_firstname).getVisibility());
        assertEquals("Last Name:", ((TextView) activity.findViewById(R.id.lblLastName)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_lastname).getVisibility());
    }

    @Test
    public void menuOpensSettingsAndContact() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(MainActivity.MENU_SETTINGS);
        assertTrue(shown(activity) instanceof SettingsFragment);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_CONTACT);
        assertTrue(shown(activity) instanceof ContactFragment);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_CARD);
        assertTrue(shown(activity) instanceof CardHomeFragment);
    }
}
