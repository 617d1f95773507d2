/*
 * Checks the contact screen's chat entry, using the Screens helpers to start MainActivity and open
 * the contact menu. With an activity registered for the skype: scheme, a tap starts that activity
 * with a chat URI; with none registered, the app shows a not-installed toast.
 */
package com.sccs.smartcard;

import static com.sccs.smartcard.Screens.click;
import static com.sccs.smartcard.Screens.menu;
import static com.sccs.smartcard.Screens.start;
import static com.sccs.smartcard.Screens.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void skypeTextOpensAChatWithTheUser() {
        ComponentName skype = new ComponentName("com.skype.raider", "com.skype.raider.Main");
        // Registers the component and, below, a VIEW filter with the DEFAULT category and the
        // skype scheme, so an implicit ACTION_VIEW intent for a skype: URI resolves to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(skype);
        IntentFilter chats = new IntentFilter(Intent.ACTION_VIEW);
        chats.addCategory(Intent.CATEGORY_DEFAULT);
        chats.addDataScheme("skype");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(skype, chats);
        // With activity checking on, an intent no activity resolves fails as on a device instead
        // of being recorded, so the second test reaches the app's handling of that case.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = start();
        menu(activity, MainActivity.MENU_CONTACT);
        click(activity.getWindow().getDecorView(), R.id.txtSkypeContent);
        // The component on the started intent shows that resolution picked the registered
        // activity.
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(skype, chat.getComponent());
        assertEquals("skype:demouser?chat", chat.getDataString());
    }

    @Test
    public void withoutSkypeItSaysSo() {
        // Nothing handles skype: here, so the tap's intent cannot resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        MainActivity activity = start();
        menu(activity, MainActivity.MENU_CONTACT);
        click(activity.getWindow().getDecorView(), R.id.txtSkypeContent);
        assertEquals("Sorry but skype isn't installed on this device.", toast());
    }
}
