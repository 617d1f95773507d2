/*
 * Starts MainActivity under Robolectric and checks three things: which fragment fills the
 * container, the title and home-form labels and rows as driven by stored preferences, and menu
 * navigation between screens.
 */
package com.sccs.smartcard;

import static com.sccs.smartcard.Screens.menu;
import static com.sccs.smartcard.Screens.start;
import static com.sccs.smartcard.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import app.card.ui.CardHomeFragment;
import app.card.ui.ContactFragment;
import app.card.ui.SettingsFragment;
import app.store.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Looks up whatever fragment occupies R.id.fragment_container now, so each assertion sees the
     * screen the last navigation left.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void startsOnTheCardScreenWithItsTitle() {
        MainActivity activity = start();
        assertTrue(shown(activity) instanceof CardHomeFragment);
        assertEquals("Acme Card Utility", activity.getTitle().toString());
    }

    @Test
    public void homeFormFollowsTheSettings() {
        // The preferences are written before start(), so the values are in place when the activity
        // builds its first screen.
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.putString("title", "Member cards");
        prefs.putString("firstname", "Given name:");
        prefs.putBoolean("bfirstname", true);
        MainActivity activity = start();
        View screen = activity.getWindow().getDecorView();
        assertEquals("Member cards", activity.getTitle().toString());
        assertEquals("Given name:", text(screen, R.id.lblFirstName));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_firstname).getVisibility());
        // Last name keeps its default label, and its row stays GONE because neither its label nor
        // a blastname switch was stored.
        assertEquals("Last Name:", text(screen, R.id.lblLastName));
        assertEquals(View.GONE, screen.findViewById(R.id.layout_lastname).getVisibility());
    }

    @Test
    public void menuOpensSettingsAndContact() {
        MainActivity activity = start();
        menu(activity, MainActivity.MENU_SETTINGS);
        assertTrue(shown(activity) instanceof SettingsFragment);
        menu(activity, MainActivity.MENU_CONTACT);
        assertTrue(shown(activity) instanceof ContactFragment);
        // Going back through MENU_CARD checks that navigation returns to the card screen, not only
        // away from it.
        menu(activity, MainActivity.MENU_CARD);
        assertTrue(shown(activity) instanceof CardHomeFragment);
    }
}
