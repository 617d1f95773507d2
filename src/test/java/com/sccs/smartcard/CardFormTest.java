/*
 * Drives the card home form under Robolectric with native graphics. It covers the balance dialogs'
 * tax and net-amount arithmetic and their input checks, also under a decimal-comma locale, the
 * six-character PIN rule, and loading an avatar from the camera or the gallery. Each test switches
 * on only the form features it needs through preferences before starting the activity. It then
 * types and clicks through the Screens helpers and reads results from views, toasts or the home
 * fragment.
 */
package com.sccs.smartcard;

import static com.sccs.smartcard.Screens.click;
import static com.sccs.smartcard.Screens.start;
import static com.sccs.smartcard.Screens.text;
import static com.sccs.smartcard.Screens.toast;
import static com.sccs.smartcard.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import app.card.ui.CardHomeFragment;
import app.store.PreferenceStore;
import app.task.AppState;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardFormTest {

    /**
     * Each named preference is set to true before start(), so the matching part of the form exists
     * when the home screen is built.
     */
    private static MainActivity startWith(String... switches) {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        for (String name : switches) {
            prefs.putBoolean(name, true);
        }
        return start();
    }

    /**
     * Clicks a balance button on the main window and returns the dialog view that the home
     * fragment keeps in balanceDialogView.
     */
    private static View balanceDialog(MainActivity activity, int button) {
        click(activity.getWindow().getDecorView(), button);
        return activity.getHomeFragment().balanceDialogView;
    }

    @Test
    public void balanceDialogsComputeTaxAndNetAmount() {
        MainActivity activity = startWith("bbalance1");
        View add = balanceDialog(activity, R.id.btnBalance1);
        assertEquals("Add amount to Balance 1", text(add, R.id.txtTitle));
        type(add, R.id.txtTaxRate, "7.5");
        type(add, R.id.txtAmount, "100");
        // Traced: 7.5 percent of 100 is a tax of 7.5, and adding to the balance deducts it, so 100
        // - 7.5 = 92.5.
        assertEquals("7.5", text(add, R.id.txtTotalTax));
        assertEquals("92.5", text(add, R.id.txtNetAmount));

        View subtract = balanceDialog(activity, R.id.btnSubtractBalance1);
        type(subtract, R.id.txtTaxRate, "7.5");
        type(subtract, R.id.txtAmount, "100");
        // The subtract dialog adds the tax instead: 100 + 7.5 = 107.5.
        assertEquals("107.5", text(subtract, R.id.txtNetAmount));
    }

    @Test
    public void balanceDialogComputesUnderADecimalCommaLocale() {
        // The default locale is restored in finally, so a failed assertion cannot leave GERMANY
        // set for later tests in the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            View add = balanceDialog(startWith("bbalance1"), R.id.btnBalance1);
            type(add, R.id.txtTaxRate, "7.5");
            type(add, R.id.txtAmount, "100");
            // Input typed with a dot must still parse under a comma locale, and the result must
            // still print with a dot.
            assertEquals("92.5", text(add, R.id.txtNetAmount));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void balanceDialogRefusesBadInput() {
        MainActivity activity = startWith("bbalance2");
        View dialog = balanceDialog(activity, R.id.btnBalance2);
        // An amount with a comma is rejected as not a number, and 0 is rejected as an amount that
        // is not allowed.
        type(dialog, R.id.txtAmount, "1,5");
        assertEquals("Invalid value", text(dialog, R.id.txtError));
        type(dialog, R.id.txtAmount, "0");
        assertEquals("Please enter correct amount", text(dialog, R.id.txtError));
        // The amount is set back to 10 after the rate, so the amount check passes and the negative
        // rate is what fails.
        type(dialog, R.id.txtTaxRate, "-1");
        type(dialog, R.id.txtAmount, "10");
        assertEquals("Please enter correct tax rate", text(dialog, R.id.txtError));
        // At 150 percent the tax on 10 is 15, more than the amount itself.
        type(dialog, R.id.txtTaxRate, "150");
        assertEquals("Total tax is exceeding the amount", text(dialog, R.id.txtError));
        // An overwritten net amount of 0 is caught only when OK is pressed.
        type(dialog, R.id.txtNetAmount, "0");
        click(dialog, R.id.btnOK);
        assertEquals(activity.getString(R.string.invalid_amount), text(dialog, R.id.txtError));
    }

    @Test
    public void pinMustBeSixCharactersEqualToTheRetype() {
        MainActivity activity = startWith("bpin", "bsavepersonalinfo");
        // Key state lives in static AppState fields, so it is set directly and carries over to
        // later tests in the same process.
        AppState.secretKey = new byte[16];
        AppState.secretKeySet = true;
        View screen = activity.getWindow().getDecorView();
        // Five characters fail the length check before the retype is ever compared.
        type(screen, R.id.txtPin, "12345");
        click(screen, R.id.btnSaveCard);
        assertEquals("Enter 6 digits long Pin :", toast());
        type(screen, R.id.txtPin, "123456");
        type(screen, R.id.txtRePin, "123465");
        click(screen, R.id.btnSaveCard);
        assertEquals("Pin : and Retype Pin : mis matching", toast());
        type(screen, R.id.txtRePin, "123456");
        // Once both fields match, validatePin reports success without a save.
        assertTrue(activity.getHomeFragment().validatePin());
    }

    @Test
    public void cameraAndGalleryPicturesFillTheAvatarAndTheSavedPhotoFitsTheCard() throws Exception {
        MainActivity activity = startWith("btakepicture", "bbrowse");
        View screen = activity.getWindow().getDecorView();
        CardHomeFragment home = activity.getHomeFragment();
        ImageView avatar = screen.findViewById(R.id.ivAvatar);
        // Before any picture arrives, buildPhotoBytes has nothing to encode and gives null.
        assertNull(home.buildPhotoBytes());

        click(screen, R.id.btnTakePicture);
        // The intent is taken from the shadow so the test can answer it as a camera app would.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        // The camera reply carries its bitmap under the data extra, and the avatar shows it at its
        // own 160-pixel width.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertEquals(160, ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        click(screen, R.id.btnBrowse);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Screens.pickContent(activity, pick, "content://media/external/images/media/12", detailedPng(640, 480));
        assertEquals(640, ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        // The 640-pixel picture must come out within 4096 bytes, which its full-size JPEG cannot
        // do.
        byte[] saved = home.buildPhotoBytes();
        assertNotNull(saved);
        assertTrue(saved.length <= 4096);

        click(screen, R.id.btnBrowse);
        // Bytes that do not decode as an image end in a toast, not in an exception escaping the
        // result handler.
        Screens.pickContent(activity, shadowOf(activity).getNextStartedActivityForResult().intent,
                "content://media/external/images/media/13", "not a photo".getBytes());
        assertEquals("Something went wrong", toast());
    }

    /** A picture with fine detail, whose JPEG at full size is far over 4096 bytes. */
    private static byte[] detailedPng(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red rises with x and green with y, while blue alternates in an 8-pixel
                // checkerboard: at (8,0) it is (1+0)%2*255 = 255, and at (8,8) it is (1+1)%2*255 =
                // 0.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, ((x / 8 + y / 8) % 2) * 255));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and every detail reaches the
        // photo handler.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
