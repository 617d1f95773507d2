/*
 * Shows a settings screen, behind a login form, where each card field has a text input and two
 * switches, plus a hex secret key and a few standalone switches. When the view is created, the
 * controls are filled from PreferenceStore. saveSettings writes them back under the same keys and
 * stores the key in RSA-encrypted form under "k1". Export copies every control into a
 * ControlStateStore and writes its JSON as config.dat into a folder chosen with
 * FilePickerActivity. Import reads a chosen file back into that store, and loadSettings then
 * pushes it into the controls. onActivityResult routes the picker and gallery results by request
 * code: 1 for the logo, 1001 for export and 1002 for import. onCreateView must run before any
 * other method, because every other method relies on the fields it binds.
 */
package app.card.ui;

import com.nononsenseapps.filepicker.Utils;
import android.support.v4.app.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.task.AppState;
import app.bluetooth.KeyStoreHelper;
import app.card.CardCrypto;
import app.store.ControlStateStore;
import app.store.PreferenceStore;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.sccs.smartcard.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import org.json.JSONObject;

/**
 * Acts as the click listener for the buttons registered in onCreateView. The login button has its
 * own anonymous listener, and onClick dispatches on the clicked view's id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Created in onCreateView from the fragment's context. Each setting is kept under a lowercase
     * string key, and every field uses one string key and two boolean keys.
     */
    public PreferenceStore  prefs;
    /**
     * The login handler switches between these two layouts. On a credential match it sets
     * loginLayout to GONE and settingLayout to VISIBLE.
     */
    public RelativeLayout   loginLayout, settingLayout;
    public TextView         userText, passwordText;
    public Button           exportButton, importButton, fingerPrintButton, browseButton, takePictureButton, loadLogoButton, saveButton;
    public ImageView        logoImage;

    /**
     * Each input maps to one preference and export name: firstNameInput to "firstname",
     * validDateInput to "datevalid", rePinInput to "repin" and softwareTitleInput to "title".
     * Those names must match across onCreateView, saveSettings, onClick and loadSettings, or
     * values stop round-tripping.
     */
    public EditText         firstNameInput, lastNameInput, address1Input, address2Input, zipInput, idNoInput, insNoInput,
                        dateBirthInput, telInput, mobileInput, emailInput, pinInput, rePinInput, cityInput, countryInput,
                        additional1Input, additional2Input, additional3Input, additional4Input, additional5Input, additional6Input, additional7Input,
                        validDateInput, freeText1Input, freeText2Input, balance1Input, balance2Input, balance3Input, softwareTitleInput;
    /**
     * Holds the secret key as text. saveSettings accepts only an empty value, which clears the
     * key, or exactly 32 characters after trimming, and rejects anything else with an exception.
     */
    public TextView         secretKeyText;
    /**
     * Most switches come in pairs per field. The plain switch is stored as "b" plus the field name
     * and exported as "visible". The Enabled switch is stored as "benabled" plus the name and
     * exported as "enabled". The grant, label, fingerprint, browse and take-picture switches stand
     * alone and each use a single key.
     */
    public Switch           firstNameSwitch, firstNameEnabledSwitch, lastNameSwitch, lastNameEnabledSwitch,
                        address1Switch, address1EnabledSwitch, address2Switch, address2EnabledSwitch, zipSwitch, zipEnabledSwitch,
                        cityEnabledSwitch, citySwitch, countrySwitch, countryEnabledSwitch, idNoSwitch, idNoEnabledSwitch, insNoSwitch, insNoEnabledSwitch,
                        dateBirthSwitch, dateBirthEnabledSwitch, telSwitch, telEnabledSwitch, mobileSwitch, mobileEnabledSwitch,
                        emailSwitch, emailEnabledSwitch, additional1Switch, additional1EnabledSwitch, additional2Switch, additional2EnabledSwitch,
                        additional3Switch, additional3EnabledSwitch, additional4Switch, additional4EnabledSwitch, additional5Switch,  additional5EnabledSwitch,
                        additional6Switch,  additional6EnabledSwitch, additional7Switch,  additional7EnabledSwitch,
                        validDateSwitch, validDateEnabledSwitch, pinSwitch, pinEnabledSwitch, balance1EnabledSwitch, balance1Switch,
                        balance2EnabledSwitch, balance2Switch, balance3EnabledSwitch, balance3Switch, fingerPrintSwitch, browseSwitch, takePictureSwitch
                        , grantPersonalInfoSwitch, grantNewCardSwitch,  freeText1Switch, freeText2Switch, freeText1EnabledSwitch, freeText2EnabledSwitch, labelVisibleSwitch;
    /**
     * Replaced with a new store each time onCreateView runs. Its states JSON is filled by export
     * and replaced by import, so it only lives as long as the current view.
     */
    public ControlStateStore  cardConfig;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                try {
                    // For the gallery pick started with ACTION_PICK, the content URI of the chosen
                    // image comes back in the result intent's data.
                    Uri selectedImage = data.getData();
                    InputStream pickedStream = this.getActivity().getContentResolver().openInputStream(selectedImage);
                    // decodeStream returns null when the content is not a decodable image. The
                    // compress call below then throws, and the catch turns that into the generic
                    // message.
                    Bitmap galleryBitmap = BitmapFactory.decodeStream(pickedStream);
                    pickedStream.close();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // The bitmap is re-encoded to PNG in memory and decoded again, so the view
                    // shows the round-tripped copy. PNG is lossless, so the quality value has no
                    // effect on the output. The image is only shown here and is not stored
                    // anywhere.
                    galleryBitmap.compress(Bitmap.CompressFormat.PNG, 60,stream);
                    InputStream inputStream = new ByteArrayInputStream(stream.toByteArray());
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                    logoImage.setImageBitmap(bitmap);

                }catch(Exception e){
                    // A bad URI, an unreadable stream and a non-image file all end here with the
                    // same message, and logoImage keeps its previous picture.
                    Toast.makeText(this.getContext(),"Something went wrong", Toast.LENGTH_LONG).show();
                }
            }

            if (requestCode == 1001)
            {
                // The picker was started with single selection, so at most the first URI is used.
                // An empty list means nothing was picked, and no file is written.
                List<Uri> files = Utils.getSelectedFilesFromResult(data);
                if (files.size() == 0) {
                    Toast.makeText(this.getContext(), "You didn't select the folder.", Toast.LENGTH_LONG).show();
                }
                else {
                    // Converts the picker's URI to a filesystem path, so the folder is written to
                    // through java.io rather than a content resolver.
                    String strFolder = Utils.getFileForUri(files.get(0)).getPath();
                    // Result code for the export attempt: 0 means written, -1 means the folder
                    // does not exist, -2 means the store has no entries, and -3 means writing
                    // failed. All non-zero codes lead to the same toast.
                    int iRet;
                    // The empty-store check comes before the folder check. With an empty store the
                    // code is -2 even when the folder is also missing.
                    if (cardConfig.states.length() == 0) {
                        iRet = -2;
                    }
                    else if (!new File(strFolder).exists()) {
                        iRet = -1;
                    }
                    else {
                        // The file name is fixed. FileOutputStream without append truncates any
                        // earlier config.dat in that folder, so each export replaces the previous
                        // one.
                        File file = new File(strFolder, "config.dat");
                        // try-with-resources closes the writer before the stream. Closing the
                        // writer flushes its buffer, so the JSON actually reaches the file before
                        // success is reported.
                        try (FileOutputStream outputStream = new FileOutputStream(file);
                             OutputStreamWriter writer = new OutputStreamWriter(outputStream)) {
                            // The whole store is written as one line of JSON text using the
                            // writer's default charset. Import reads that text back and parses it
                            // with the JSONObject constructor.
                            writer.append(cardConfig.states.toString());
                            iRet = 0;
                        }
                        catch (IOException e) {
                            iRet = -3;
                        }
                    }
                    // The specific failure code is not shown to the user. Only success or failure
                    // is reported.
                    if (iRet != 0)
                        Toast.makeText(this.getContext(), "File export failed", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this.getContext(), "Config file was exported successfully.", Toast.LENGTH_LONG).show();
                }
            }

            if (requestCode == 1002)
            {
                // Same single-selection handling as export, but in file mode, so the first URI
                // names the config file to read.
                List<Uri> files = Utils.getSelectedFilesFromResult(data);
                if (files.size() == 0){
                    Toast.makeText(this.getContext(), "You didn't select the file.", Toast.LENGTH_LONG).show();
                }
                else {
                    String strFile = Utils.getFileForUri(files.get(0)).getPath();
                    // The code is stepped forward as the work proceeds: -1 if the file is missing,
                    // -3 while reading, -2 while parsing, and 0 only after the parsed JSON has
                    // been assigned.
                    int iRet = -1;
                    File file = new File(strFile);
                    if (file.exists()) {
                        iRet = -3;
                        try (FileInputStream fileStream = new FileInputStream(file);
                             BufferedReader reader = new BufferedReader(new InputStreamReader(fileStream))) {
                            StringBuilder builder = new StringBuilder();
                            String line;
                            // readLine drops line endings. Appending a newline after each line
                            // keeps the lines apart; CRLF files become LF-only and a final newline
                            // is added. JSON parsing ignores this whitespace.
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                                builder.append("\n");
                            }
                            String content = builder.toString();
                            iRet = -2;
                            // The constructor throws on invalid JSON before the assignment
                            // happens. A bad file therefore leaves the previous states in place
                            // and the code stays at -2.
                            cardConfig.states = new JSONObject(content);
                            iRet = 0;
                        }
                        catch (Exception e) {
                            // iRet keeps the code of the step that failed
                        }
                    }
                    // loadSettings runs only after a successful parse, and it shows its own
                    // success or error toast, so no second message is needed here.
                    if (iRet != 0)
                        Toast.makeText(this.getContext(), "File import failed.", Toast.LENGTH_LONG).show();
                    else
                        loadSettings();
                }
            }
        }
        else{
            // Reached for a cancelled or failed result of any of the three requests, including the
            // logo pick, so the wording speaks of a file even in that case.
            Toast.makeText(this.getContext(), "You haven't picked file.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate( R.layout.fragment_settings, container, false);

        // Each lookup relies on the id existing in fragment_settings. A missing id leaves the
        // field null, and the first setText or setChecked on it would throw.
        loginLayout = rootView.findViewById(R.id.layout_login);
        settingLayout = rootView.findViewById(R.id.layout_setting);
        passwordText = rootView.findViewById(R.id.txtPassword);
        userText = rootView.findViewById(R.id.txtUser);
        exportButton = rootView.findViewById(R.id.btnExport);
        importButton = rootView.findViewById(R.id.btnImport);
        saveButton = rootView.findViewById(R.id.btnSave);
        fingerPrintButton = rootView.findViewById(R.id.btnFingerPrint);
        browseButton = rootView.findViewById((R.id.btnBrowse));
        takePictureButton = rootView.findViewById(R.id.btnTakePicture);
        loadLogoButton = rootView.findViewById(R.id.btnLoadLogo);

        // The fragment itself is the listener for these buttons, so each click goes to onClick,
        // which picks the action by view id.
        exportButton.setOnClickListener(this);
        importButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        takePictureButton.setOnClickListener(this);
        fingerPrintButton.setOnClickListener(this);
        browseButton.setOnClickListener(this);
        loadLogoButton.setOnClickListener(this);

        firstNameInput = rootView.findViewById(R.id.txtFirstName);
        lastNameInput = rootView.findViewById(R.id.txtLastName);
        address1Input = rootView.findViewById(R.id.txtAddress1);
        address2Input = rootView.findViewById(R.id.txtAddress2);
        zipInput = rootView.findViewById(R.id.txtZip);
        cityInput = rootView.findViewById(R.id.txtCity);
        countryInput = rootView.findViewById(R.id.txtCountry);
        idNoInput = rootView.findViewById(R.id.txtIdNo);
        insNoInput = rootView.findViewById(R.id.txtInsNo);
        dateBirthInput = rootView.findViewById(R.id.txtDateBirth);
        telInput = rootView.findViewById(R.id.txtTel);
        mobileInput = rootView.findViewById(R.id.txtMobile);
        emailInput = rootView.findViewById(R.id.txtEmail);
        validDateInput = rootView.findViewById(R.id.txtValidDate);
        pinInput = rootView.findViewById(R.id.txtPin);
        rePinInput = rootView.findViewById(R.id.txtRePin);
        additional1Input = rootView.findViewById(R.id.txtAdditional1);
        additional2Input = rootView.findViewById(R.id.txtAdditional2);
        additional3Input = rootView.findViewById(R.id.txtAdditional3);
        additional4Input = rootView.findViewById(R.id.txtAdditional4);
        additional5Input = rootView.findViewById(R.id.txtAdditional5);
        additional6Input = rootView.findViewById(R.id.txtAdditional6);
        additional7Input = rootView.findViewById(R.id.txtAdditional7);

        freeText1Input = rootView.findViewById(R.id.txtFreeText1);
        freeText2Input = rootView.findViewById(R.id.txtFreeText2);

        balance1Input = rootView.findViewById(R.id.txtBalance1);
        balance2Input = rootView.findViewById(R.id.txtBalance2);
        balance3Input = rootView.findViewById(R.id.txtBalance3);
        softwareTitleInput = rootView.findViewById(R.id.txtSoftwareTitle);

        // The key text is only filled further down, when AppState reports that a key is set.
        // Otherwise it keeps the layout's text.
        secretKeyText = rootView.findViewById(R.id.txtSecretKey);
        firstNameSwitch = rootView.findViewById(R.id.swFirstName);
        firstNameEnabledSwitch = rootView.findViewById(R.id.swEnabledFirstName);
        lastNameSwitch = rootView.findViewById(R.id.swLastName);
        lastNameEnabledSwitch = rootView.findViewById(R.id.swEnabledLastName);
        address1Switch = rootView.findViewById(R.id.swAddress1);
        address1EnabledSwitch = rootView.findViewById(R.id.swEnabledAddress1);
        address2Switch = rootView.findViewById(R.id.swAddress2);
        address2EnabledSwitch = rootView.findViewById(R.id.swEnabledAddress2);
        zipSwitch = rootView.findViewById(R.id.swZip);
        zipEnabledSwitch = rootView.findViewById(R.id.swEnabledZip);
        citySwitch = rootView.findViewById(R.id.swCity);
        cityEnabledSwitch = rootView.findViewById(R.id.swEnabledCity);
        countrySwitch = rootView.findViewById(R.id.swCountry);
        countryEnabledSwitch = rootView.findViewById(R.id.swEnabledCountry);
        idNoSwitch = rootView.findViewById(R.id.swIdNo);
        idNoEnabledSwitch = rootView.findViewById(R.id.swEnabledIdNo);
        insNoSwitch = rootView.findViewById(R.id.swInsNo);
        insNoEnabledSwitch = rootView.findViewById(R.id.swEnabledInsNo);
        dateBirthSwitch = rootView.findViewById(R.id.swDateBirth);
        dateBirthEnabledSwitch = rootView.findViewById(R.id.swEnabledDateBirth);
        telSwitch = rootView.findViewById(R.id.swTel);
        telEnabledSwitch = rootView.findViewById(R.id. swEnabledTel);
        mobileSwitch = rootView.findViewById(R.id.swMobile);
        mobileEnabledSwitch = rootView.findViewById(R.id.swEnabledMobile);
        emailSwitch = rootView.findViewById(R.id.swEmail);
        emailEnabledSwitch = rootView.findViewById(R.id.swEnabledEmail);
        validDateSwitch = rootView.findViewById(R.id.swValidDate);
        validDateEnabledSwitch = rootView.findViewById(R.id.swEnabledValidDate);
        pinSwitch = rootView.findViewById(R.id.swPin);
        pinEnabledSwitch = rootView.findViewById(R.id.swEnabledPin);

        additional1Switch = rootView.findViewById(R.id.swAdditional1);
        additional1EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional1);
        additional2Switch = rootView.findViewById(R.id.swAdditional2);
        additional2EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional2);
        additional3Switch = rootView.findViewById(R.id.swAdditional3);
        additional3EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional3);
        additional4Switch = rootView.findViewById(R.id.swAdditional4);
        additional4EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional4);
        additional5Switch = rootView.findViewById(R.id.swAdditional5);
        additional5EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional5);
        additional6Switch = rootView.findViewById(R.id.swAdditional6);
        additional6EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional6);
        additional7Switch = rootView.findViewById(R.id.swAdditional7);
        additional7EnabledSwitch = rootView.findViewById(R.id.swEnabledAdditional7);

        labelVisibleSwitch = rootView.findViewById(R.id.swLabelVisible);
        freeText1Switch = rootView.findViewById(R.id.swFreeText1);
        freeText1EnabledSwitch = rootView.findViewById(R.id.swEnabledFreeText1);
        freeText2Switch = rootView.findViewById(R.id.swFreeText2);
        freeText2EnabledSwitch = rootView.findViewById(R.id.swEnabledFreeText2);

        balance1Switch = rootView.findViewById(R.id.swBalance1);
        balance1EnabledSwitch = rootView.findViewById(R.id.swEnabledBalance1);
        balance2Switch = rootView.findViewById(R.id.swBalance2);
        balance2EnabledSwitch = rootView.findViewById(R.id.swEnabledBalance2);
        balance3Switch = rootView.findViewById(R.id.swBalance3);
        balance3EnabledSwitch = rootView.findViewById(R.id.swEnabledBalance3);
        fingerPrintSwitch = rootView.findViewById(R.id.swFingerPrint);
        browseSwitch = rootView.findViewById((R.id.swBrowse));
        takePictureSwitch = rootView.findViewById(R.id.swTakePicture);
        grantPersonalInfoSwitch = rootView.findViewById(R.id.swGrantPersonalInfo);
        grantNewCardSwitch = rootView.findViewById(R.id.swGrantNewCard);
        logoImage = rootView.findViewById(R.id.ivLogo);

        // A new store is created on every view creation, so anything imported or exported through
        // an earlier view of this fragment is not kept.
        cardConfig = new ControlStateStore();
        prefs = new PreferenceStore(this.getContext());
        // Each field reads three keys: the text under its name, the plain switch under "b" plus
        // the name, and the Enabled switch under "benabled" plus the name. For example, the zip
        // field uses "zip", "bzip" and "benabledzip".
        String firstname = prefs.getString("firstname");
        boolean bFirstName = prefs.getBoolean("bfirstname");
        boolean bEnabledFirstName = prefs.getBoolean("benabledfirstname");
        firstNameInput.setText(firstname);
        firstNameSwitch.setChecked(bFirstName);
        firstNameEnabledSwitch.setChecked(bEnabledFirstName);

        String lastname = prefs.getString("lastname");
        boolean bLastName = prefs.getBoolean("blastname");
        boolean bEnabledLastName = prefs.getBoolean("benabledlastname");
        lastNameInput.setText(lastname);
        lastNameSwitch.setChecked(bLastName);
        lastNameEnabledSwitch.setChecked(bEnabledLastName);

        String address1 = prefs.getString("address1");
        boolean bAddress1 = prefs.getBoolean("baddress1");
        boolean bEnabledAddress1 = prefs.getBoolean("benabledaddress1");
        address1Input.setText(address1);
        address1Switch.setChecked(bAddress1);
        address1EnabledSwitch.setChecked(bEnabledAddress1);

        String address2 = prefs.getString("address2");
        boolean bAddress2 = prefs.getBoolean("baddress2");
        boolean bEnabledAddress2 = prefs.getBoolean("benabledaddress2");
        address2Input.setText(address2);
        address2Switch.setChecked(bAddress2);
        address2EnabledSwitch.setChecked(bEnabledAddress2);

        String zip = prefs.getString("zip");
        boolean bZip = prefs.getBoolean("bzip");
        boolean bEnabledZip = prefs.getBoolean("benabledzip");
        zipInput.setText(zip);
        zipSwitch.setChecked(bZip);
        zipEnabledSwitch.setChecked(bEnabledZip);

        String city = prefs.getString("city");
        boolean bCity = prefs.getBoolean("bcity");
        boolean bEnabledCity = prefs.getBoolean("benabledcity");
        cityInput.setText(city);
        citySwitch.setChecked(bCity);
        cityEnabledSwitch.setChecked(bEnabledCity);

        String country = prefs.getString("country");
        boolean bCountry = prefs.getBoolean("bcountry");
        boolean bEnabledCountry = prefs.getBoolean("benabledcountry");
        countryInput.setText(country);
        countrySwitch.setChecked(bCountry);
        countryEnabledSwitch.setChecked(bEnabledCountry);

        String idNo = prefs.getString("idno");
        boolean bIdNo = prefs.getBoolean("bidno");
        boolean bEnabledIdNo = prefs.getBoolean("benabledidno");
        idNoInput.setText(idNo);
        idNoSwitch.setChecked(bIdNo);
        idNoEnabledSwitch.setChecked(bEnabledIdNo);

        String insNo = prefs.getString("insno");
        boolean bInsNo = prefs.getBoolean("binsno");
        boolean bEnabledInsNo = prefs.getBoolean("benabledinsno");
        insNoInput.setText(insNo);
        insNoSwitch.setChecked(bInsNo);
        insNoEnabledSwitch.setChecked(bEnabledInsNo);

        String dateBirth = prefs.getString("datebirth");
        boolean bDateBirth = prefs.getBoolean("bdatebirth");
        boolean bEnabledDateBirth = prefs.getBoolean("benableddatebirth");
        dateBirthInput.setText(dateBirth);
        dateBirthSwitch.setChecked(bDateBirth);
        dateBirthEnabledSwitch.setChecked(bEnabledDateBirth);

        // The valid-date field uses "datevalid" keys, so saveSettings and the export must use the
        // same order of words and not the input's name.
        String dateValid = prefs.getString("datevalid");
        boolean bDateValid = prefs.getBoolean("bdatevalid");
        boolean bEnabledDateValid = prefs.getBoolean("benableddatevalid");
        validDateInput.setText(dateValid);
        validDateSwitch.setChecked(bDateValid);
        validDateEnabledSwitch.setChecked(bEnabledDateValid);

        try {
            if (AppState.secretKeySet) {
                // Shows the in-memory key as hex. If the conversion throws, the empty catch below
                // leaves the field as the layout set it.
                secretKeyText.setText(CardCrypto.bytesToHex(AppState.secretKey));
            }
        }catch(Exception e){
            // key display is optional
        }

        String tel = prefs.getString("tel");
        boolean bTel = prefs.getBoolean("btel");
        boolean bEnabledTel = prefs.getBoolean("benabledtel");
        telInput.setText(tel);
        telSwitch.setChecked(bTel);
        telEnabledSwitch.setChecked(bEnabledTel);

        String mobile = prefs.getString("mobile");
        boolean bMobile = prefs.getBoolean("bmobile");
        boolean bEnabledMobile = prefs.getBoolean("benabledmobile");
        mobileInput.setText(mobile);
        mobileSwitch.setChecked(bMobile);
        mobileEnabledSwitch.setChecked(bEnabledMobile);

        String email = prefs.getString("email");
        boolean bEmail = prefs.getBoolean("bemail");
        boolean bEnabledEmail = prefs.getBoolean("benabledemail");
        emailInput.setText(email);
        emailSwitch.setChecked(bEmail);
        emailEnabledSwitch.setChecked(bEnabledEmail);

        String additional1 = prefs.getString("additional1");
        boolean bAdditional1 = prefs.getBoolean("badditional1");
        boolean bEnabledAdditional1 = prefs.getBoolean("benabledadditional1");
        additional1Input.setText(additional1);
        additional1Switch.setChecked(bAdditional1);
        additional1EnabledSwitch.setChecked(bEnabledAdditional1);

        String additional2 = prefs.getString("additional2");
        boolean bAdditional2 = prefs.getBoolean("badditional2");
        boolean bEnabledAdditional2 = prefs.getBoolean("benabledadditional2");
        additional2Input.setText(additional2);
        additional2Switch.setChecked(bAdditional2);
        additional2EnabledSwitch.setChecked(bEnabledAdditional2);

        String additional3 = prefs.getString("additional3");
        boolean bAdditional3 = prefs.getBoolean("badditional3");
        boolean bEnabledAdditional3 = prefs.getBoolean("benabledadditional3");
        additional3Input.setText(additional3);
        additional3Switch.setChecked(bAdditional3);
        additional3EnabledSwitch.setChecked(bEnabledAdditional3);

        String additional4 = prefs.getString("additional4");
        boolean bAdditional4 = prefs.getBoolean("badditional4");
        boolean bEnabledAdditional4 = prefs.getBoolean("benabledadditional4");
        additional4Input.setText(additional4);
        additional4Switch.setChecked(bAdditional4);
        additional4EnabledSwitch.setChecked(bEnabledAdditional4);

        String additional5 = prefs.getString("additional5");
        boolean bAdditional5 = prefs.getBoolean("badditional5");
        boolean bEnabledAdditional5 = prefs.getBoolean("benabledadditional5");
        additional5Input.setText(additional5);
        additional5Switch.setChecked(bAdditional5);
        additional5EnabledSwitch.setChecked(bEnabledAdditional5);

        String additional6 = prefs.getString("additional6");
        boolean bAdditional6 = prefs.getBoolean("badditional6");
        boolean bEnabledAdditional6 = prefs.getBoolean("benabledadditional6");
        additional6Input.setText(additional6);
        additional6Switch.setChecked(bAdditional6);
        additional6EnabledSwitch.setChecked(bEnabledAdditional6);

        String additional7 = prefs.getString("additional7");
        boolean bAdditional7 = prefs.getBoolean("badditional7");
        boolean bEnabledAdditional7 = prefs.getBoolean("benabledadditional7");
        additional7Input.setText(additional7);
        additional7Switch.setChecked(bAdditional7);
        additional7EnabledSwitch.setChecked(bEnabledAdditional7);

        String freetext1 = prefs.getString("freetext1");
        boolean bfreetext1 = prefs.getBoolean("bfreetext1");
        boolean bEnabledfreetext1 = prefs.getBoolean("benabledfreetext1");
        freeText1Input.setText(freetext1);
        freeText1Switch.setChecked(bfreetext1);
        freeText1EnabledSwitch.setChecked(bEnabledfreetext1);

        String freetext2 = prefs.getString("freetext2");
        boolean bfreetext2 = prefs.getBoolean("bfreetext2");
        boolean bEnabledfreetext2 = prefs.getBoolean("benabledfreetext2");
        freeText2Input.setText(freetext2);
        freeText2Switch.setChecked(bfreetext2);
        freeText2EnabledSwitch.setChecked(bEnabledfreetext2);

        String balance1 = prefs.getString("balance1");
        boolean bBalance1 = prefs.getBoolean("bbalance1");
        boolean bEnabledBalance1 = prefs.getBoolean("benabledbalance1");
        balance1Input.setText(balance1);
        balance1Switch.setChecked(bBalance1);
        balance1EnabledSwitch.setChecked(bEnabledBalance1);

        String balance2 = prefs.getString("balance2");
        boolean bBalance2 = prefs.getBoolean("bbalance2");
        boolean bEnabledBalance2 = prefs.getBoolean("benabledbalance2");
        balance2Input.setText(balance2);
        balance2Switch.setChecked(bBalance2);
        balance2EnabledSwitch.setChecked(bEnabledBalance2);

        // These two switches have no text input. Each one is a single boolean under
        // "bsavepersonalinfo" or "bnewcard", and blSave is reused for both reads.
        boolean blSave = prefs.getBoolean("bsavepersonalinfo");
        grantPersonalInfoSwitch.setChecked(blSave);
        blSave = prefs.getBoolean("bnewcard");
        grantNewCardSwitch.setChecked(blSave);

        // The pin field loads both the pin and the repin text. Repin has no switches of its own,
        // so only its text is restored.
        String pin = prefs.getString("pin");
        boolean bEnabledPin = prefs.getBoolean("benabledpin");
        boolean bPin = prefs.getBoolean("bpin");
        pinInput.setText(pin);
        rePinInput.setText(prefs.getString("repin"));
        pinSwitch.setChecked(bPin);
        pinEnabledSwitch.setChecked(bEnabledPin);

        String balance3 = prefs.getString("balance3");
        boolean bBalance3 = prefs.getBoolean("bbalance3");
        boolean bEnabledBalance3 = prefs.getBoolean("benabledbalance3");
        balance3Input.setText(balance3);
        balance3Switch.setChecked(bBalance3);
        balance3EnabledSwitch.setChecked(bEnabledBalance3);

        String sTitle = prefs.getString("title");
        // An empty stored title shows a default text in the field only. The stored value stays
        // empty until saveSettings writes whatever the field holds.
        if (sTitle.equals ("")){
            softwareTitleInput.setText("Example Card Manager");
        }
        else    {
            softwareTitleInput.setText(sTitle);
        }

        // The boxed Boolean from getBoolean is unboxed again by setChecked. The same pattern
        // repeats for the next three standalone switches.
        Boolean blLbl = prefs.getBoolean("lblvisible");
        labelVisibleSwitch.setChecked(blLbl);

        Boolean blTakePicture = prefs.getBoolean("btakepicture");
        takePictureSwitch.setChecked(blTakePicture);

        Boolean blFingerPrint = prefs.getBoolean("bfingerprint");
        fingerPrintSwitch.setChecked(blFingerPrint);

        Boolean blBrowse = prefs.getBoolean("bbrowse");
        browseSwitch.setChecked(blBrowse);

        // The login button is kept only in this local variable. Its listener is the only code that
        // reveals the settings layout.
        Button loginButton = rootView.findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String user = userText.getText().toString();
                String password = passwordText.getText().toString();

                // The check is an exact, case-sensitive match of both strings against fixed values
                // in the code, with no trimming. Success only changes visibility and stores
                // nothing, so a newly created view shows the layouts as the layout file defines
                // them.
                if (user.equals("settings_admin") && password.equals("PASSWORD_PLACEHOLDER")) {
                    loginLayout.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getContext(), "The username or password is incorrect.", Toast.LENGTH_LONG).show();
                }
            }
        });

        return rootView;
    }

    /**
     * Handles the key first, then writes every control to preferences, then shows a toast. A key
     * length that is neither 0 nor 32 throws before any field is written, so a rejected save
     * stores nothing. onClick shows the exception message.
     */
    public final void saveSettings() throws Exception {

        String key = secretKeyText.getText().toString().trim();

        // The length is taken after trimming. For example, a 32-character key with surrounding
        // spaces counts as 32 and is accepted.
        int keyLen = key.trim().length();
        if (keyLen == 0){
            // An empty key clears both the stored encrypted form and the in-memory key, so the
            // rest of the app sees no key.
            prefs.putString("k1", "");
            AppState.secretKey = null;
            AppState.secretKeySet = false;
        }
        else if (keyLen == 32) {
            // AppState is updated before the key store steps. If a later step throws, the
            // in-memory key is already the new one, while "k1" keeps its previous value and no
            // field is saved.
            AppState.secretKey = CardCrypto.hexToBytes(key);
            AppState.secretKeySet = true;
            // the wrapped key is stored encrypted with the key store's public key
            byte[] wrappedKey = CardCrypto.hexToBytes(CardCrypto.wrapUserKey(key));
            // The static keyStore must already be loaded and hold a private-key entry under this
            // alias. Otherwise getEntry throws, or the cast or getCertificate fails, and the
            // exception reaches the caller.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) KeyStoreHelper.keyStore.getEntry("com.sccs.smartcard.mykeys", null);
            // RSA with PKCS#1 v1.5 padding encrypts a single block. The wrapped key bytes must be
            // shorter than the modulus size minus 11 bytes, or the close call below fails.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // CipherOutputStream calls doFinal only when it is closed. The encrypted bytes are
            // therefore in outputStream only after the close call, and reading them earlier would
            // give an empty or partial result.
            CipherOutputStream cipherStream = new CipherOutputStream(outputStream, cipher);
            cipherStream.write(wrappedKey);
            cipherStream.close();
            // Base64.DEFAULT inserts line breaks into the encoded text. Whatever decodes "k1" has
            // to accept that format.
            prefs.putString("k1", Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT));
        }
        else {
            // Any other length clears the in-memory key but leaves the stored "k1" untouched, then
            // aborts the save with the key_len_short string as the message.
            AppState.secretKey = null;
            AppState.secretKeySet = false;
            throw new Exception(getString(R.string.key_len_short));
        }

        // Each field is written as its text plus two switch states, under exactly the keys
        // onCreateView reads. The switch states are boxed into Boolean before putBoolean.
        String firstname = firstNameInput.getText().toString();
        prefs.putString("firstname", firstname);
        Boolean bFirstName = firstNameSwitch.isChecked();
        prefs.putBoolean("bfirstname", bFirstName);
        Boolean bEnabledFirstName = firstNameEnabledSwitch.isChecked();
        prefs.putBoolean("benabledfirstname", bEnabledFirstName);

        String lastname = lastNameInput.getText().toString();
        prefs.putString("lastname", lastname);
        Boolean bLastName = lastNameSwitch.isChecked();
        prefs.putBoolean("blastname", bLastName);
        Boolean bEnabledLastName = lastNameEnabledSwitch.isChecked();
        prefs.putBoolean("benabledlastname", bEnabledLastName);

        String address1 = address1Input.getText().toString();
        prefs.putString("address1", address1);
        Boolean bAddress1 = address1Switch.isChecked();
        prefs.putBoolean("baddress1", bAddress1);
        Boolean bEnabledAddress1 = address1EnabledSwitch.isChecked();
        prefs.putBoolean("benabledaddress1", bEnabledAddress1);

        String address2 = address2Input.getText().toString();
        prefs.putString("address2", address2);
        Boolean bAddress2 = address2Switch.isChecked();
        prefs.putBoolean("baddress2", bAddress2);
        Boolean bEnabledAddress2 = address2EnabledSwitch.isChecked();
        prefs.putBoolean("benabledaddress2", bEnabledAddress2);

        String zip = zipInput.getText().toString();
        prefs.putString("zip", zip);
        Boolean bZip = zipSwitch.isChecked();
        prefs.putBoolean("bzip", bZip);
        Boolean bEnabledZip = zipEnabledSwitch.isChecked();
        prefs.putBoolean("benabledzip", bEnabledZip);

        String city = cityInput.getText().toString();
        prefs.putString("city", city);
        Boolean bCity = citySwitch.isChecked();
        prefs.putBoolean("bcity", bCity);
        Boolean bEnabledCity = cityEnabledSwitch.isChecked();
        prefs.putBoolean("benabledcity", bEnabledCity);

        String country = countryInput.getText().toString();
        prefs.putString("country", country);
        Boolean bCountry = countrySwitch.isChecked();
        prefs.putBoolean("bcountry", bCountry);
        Boolean bEnabledCountry = countryEnabledSwitch.isChecked();
        prefs.putBoolean("benabledcountry", bEnabledCountry);

        String idno = idNoInput.getText().toString();
        prefs.putString("idno", idno);
        Boolean bIdNo = idNoSwitch.isChecked();
        prefs.putBoolean("bidno", bIdNo);
        Boolean bEnabledIdNo = idNoEnabledSwitch.isChecked();
        prefs.putBoolean("benabledidno", bEnabledIdNo);

        String insno = insNoInput.getText().toString();
        prefs.putString("insno", insno);
        Boolean bInsNo = insNoSwitch.isChecked();
        prefs.putBoolean("binsno", bInsNo);
        Boolean bEnabledInsNo = insNoEnabledSwitch.isChecked();
        prefs.putBoolean("benabledinsno", bEnabledInsNo);

        String datebirth = dateBirthInput.getText().toString();
        prefs.putString("datebirth", datebirth);
        Boolean bDateBirth = dateBirthSwitch.isChecked();
        prefs.putBoolean("bdatebirth", bDateBirth);
        Boolean bEnabledDateBirth = dateBirthEnabledSwitch.isChecked();
        prefs.putBoolean("benableddatebirth", bEnabledDateBirth);

        // Stored under "datevalid", matching the read in onCreateView, although the input is named
        // validDateInput.
        String datevalid = validDateInput.getText().toString();
        prefs.putString("datevalid", datevalid);
        Boolean bDateValid = validDateSwitch.isChecked();
        prefs.putBoolean("bdatevalid", bDateValid);
        Boolean bEnabledDateValid = validDateEnabledSwitch.isChecked();
        prefs.putBoolean("benableddatevalid", bEnabledDateValid);

        String tel = telInput.getText().toString();
        prefs.putString("tel", tel);
        Boolean bTel = telSwitch.isChecked();
        prefs.putBoolean("btel", bTel);
        Boolean bEnabledTel = telEnabledSwitch.isChecked();
        prefs.putBoolean("benabledtel", bEnabledTel);

        String mobile = mobileInput.getText().toString();
        prefs.putString("mobile", mobile);
        Boolean bMobile = mobileSwitch.isChecked();
        prefs.putBoolean("bmobile", bMobile);
        Boolean bEnabledMobile = mobileEnabledSwitch.isChecked();
        prefs.putBoolean("benabledmobile", bEnabledMobile);

        String email = emailInput.getText().toString();
        prefs.putString("email", email);
        Boolean bEmail = emailSwitch.isChecked();
        prefs.putBoolean("bemail", bEmail);
        Boolean bEnabledEmail = emailEnabledSwitch.isChecked();
        prefs.putBoolean("benabledemail", bEnabledEmail);

        String additional1 = additional1Input.getText().toString();
        prefs.putString("additional1", additional1);
        Boolean bAdditional1 = additional1Switch.isChecked();
        prefs.putBoolean("badditional1", bAdditional1);
        Boolean bEnabledAdditional1 = additional1EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional1", bEnabledAdditional1);

        String additional2 = additional2Input.getText().toString();
        prefs.putString("additional2", additional2);
        Boolean bAdditional2 = additional2Switch.isChecked();
        prefs.putBoolean("badditional2", bAdditional2);
        Boolean bEnabledAdditional2 = additional2EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional2", bEnabledAdditional2);

        String additional3 = additional3Input.getText().toString();
        prefs.putString("additional3", additional3);
        Boolean bAdditional3 = additional3Switch.isChecked();
        prefs.putBoolean("badditional3", bAdditional3);
        Boolean bEnabledAdditional3 = additional3EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional3", bEnabledAdditional3);

        String additional4 = additional4Input.getText().toString();
        prefs.putString("additional4", additional4);
        Boolean bAdditional4 = additional4Switch.isChecked();
        prefs.putBoolean("badditional4", bAdditional4);
        Boolean bEnabledAdditional4 = additional4EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional4", bEnabledAdditional4);

        String additional5 = additional5Input.getText().toString();
        prefs.putString("additional5", additional5);
        Boolean bAdditional5 = additional5Switch.isChecked();
        prefs.putBoolean("badditional5", bAdditional5);
        Boolean bEnabledAdditional5 = additional5EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional5", bEnabledAdditional5);

        String additional6 = additional6Input.getText().toString();
        prefs.putString("additional6", additional6);
        Boolean bAdditional6 = additional6Switch.isChecked();
        prefs.putBoolean("badditional6", bAdditional6);
        Boolean bEnabledAdditional6 = additional6EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional6", bEnabledAdditional6);

        String additional7 = additional7Input.getText().toString();
        prefs.putString("additional7", additional7);
        Boolean bAdditional7 = additional7Switch.isChecked();
        prefs.putBoolean("badditional7", bAdditional7);
        Boolean bEnabledAdditional7 = additional7EnabledSwitch.isChecked();
        prefs.putBoolean("benabledadditional7", bEnabledAdditional7);

        String balance1 = balance1Input.getText().toString();
        prefs.putString("balance1", balance1);
        Boolean bBalance1 = balance1Switch.isChecked();
        prefs.putBoolean("bbalance1", bBalance1);
        Boolean bEnabledBalance1 = balance1EnabledSwitch.isChecked();
        prefs.putBoolean("benabledbalance1", bEnabledBalance1);

        String balance2 = balance2Input.getText().toString();
        prefs.putString("balance2", balance2);
        Boolean bBalance2 = balance2Switch.isChecked();
        prefs.putBoolean("bbalance2", bBalance2);
        Boolean bEnabledBalance2 = balance2EnabledSwitch.isChecked();
        prefs.putBoolean("benabledbalance2", bEnabledBalance2);

        String freetext1 = freeText1Input.getText().toString();
        prefs.putString("freetext1", freetext1);
        Boolean bfreetext1 = freeText1Switch.isChecked();
        prefs.putBoolean("bfreetext1", bfreetext1);
        Boolean bEnabledFreetext1 = freeText1EnabledSwitch.isChecked();
        prefs.putBoolean("benabledfreetext1", bEnabledFreetext1);

        String freetext2 = freeText2Input.getText().toString();
        prefs.putString("freetext2", freetext2);
        Boolean bfreetext2 = freeText2Switch.isChecked();
        prefs.putBoolean("bfreetext2", bfreetext2);
        Boolean bEnabledFreetext2 = freeText2EnabledSwitch.isChecked();
        prefs.putBoolean("benabledfreetext2", bEnabledFreetext2);

        String balance3 = balance3Input.getText().toString();
        prefs.putString("balance3", balance3);
        Boolean bBalance3 = balance3Switch.isChecked();
        prefs.putBoolean("bbalance3", bBalance3);
        Boolean bEnabledBalance3 = balance3EnabledSwitch.isChecked();
        prefs.putBoolean("benabledbalance3", bEnabledBalance3);

        // Pin and repin are both kept as plain text preferences. The local pin variable is reused
        // for the repin text.
        String pin = pinInput.getText().toString();
        prefs.putString("pin", pin);
        Boolean bPin = pinSwitch.isChecked();
        prefs.putBoolean("bpin", bPin);
        Boolean bEnabledPin = pinEnabledSwitch.isChecked();
        prefs.putBoolean("benabledpin", bEnabledPin);
        pin = rePinInput.getText().toString();
        prefs.putString("repin", pin);

        // Saved as typed, even when empty. The next onCreateView then shows the default title in
        // the field.
        String sSoftwareTitle = softwareTitleInput.getText().toString();
        prefs.putString("title", sSoftwareTitle);

        Boolean blLbl = labelVisibleSwitch.isChecked();
        prefs.putBoolean("lblvisible", blLbl);

        Boolean blFp = fingerPrintSwitch.isChecked();
        prefs.putBoolean("bfingerprint", blFp);

        Boolean blBrowse = browseSwitch.isChecked();
        prefs.putBoolean("bbrowse", blBrowse);

        Boolean blCamera = takePictureSwitch.isChecked();
        prefs.putBoolean("btakepicture", blCamera);

        // The two grant switches share one local, as they do when loading, and each is written
        // under its own key.
        Boolean blSave = grantPersonalInfoSwitch.isChecked();
        prefs.putBoolean("bsavepersonalinfo", blSave);
        blSave = grantNewCardSwitch.isChecked();
        prefs.putBoolean("bnewcard", blSave);

        // Reached only when every write above completed without throwing, so this toast means the
        // whole save ran.
        Toast.makeText(this.getContext(), "Successfully saved.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnExport:
                try {
                    // setControlState takes a name, the text, the plain switch as "visible" and
                    // the Enabled switch as "enabled". loadSettings reads the same names and
                    // fields back.
                    cardConfig.setControlState("firstname", firstNameInput.getText().toString(), firstNameSwitch.isChecked(), firstNameEnabledSwitch.isChecked());
                    cardConfig.setControlState("lastname", lastNameInput.getText().toString(), lastNameSwitch.isChecked(), lastNameEnabledSwitch.isChecked());
                    cardConfig.setControlState("address1", address1Input.getText().toString(), address1Switch.isChecked(), address1EnabledSwitch.isChecked());
                    cardConfig.setControlState("address2", address2Input.getText().toString(), address2Switch.isChecked(), address2EnabledSwitch.isChecked());
                    cardConfig.setControlState("zip", zipInput.getText().toString(), zipSwitch.isChecked(), zipEnabledSwitch.isChecked());
                    cardConfig.setControlState("city", cityInput.getText().toString(), citySwitch.isChecked(), cityEnabledSwitch.isChecked());
                    cardConfig.setControlState("country", countryInput.getText().toString(), countrySwitch.isChecked(), countryEnabledSwitch.isChecked());
                    cardConfig.setControlState("idno", idNoInput.getText().toString(), idNoSwitch.isChecked(), idNoEnabledSwitch.isChecked());
                    cardConfig.setControlState("insno", insNoInput.getText().toString(), insNoSwitch.isChecked(), insNoEnabledSwitch.isChecked());
                    cardConfig.setControlState("datebirth", dateBirthInput.getText().toString(), dateBirthSwitch.isChecked(), dateBirthEnabledSwitch.isChecked());
                    cardConfig.setControlState("datevalid", validDateInput.getText().toString(), validDateSwitch.isChecked(), validDateEnabledSwitch.isChecked());
                    cardConfig.setControlState("tel", telInput.getText().toString(), telSwitch.isChecked(), telEnabledSwitch.isChecked());
                    cardConfig.setControlState("mobile", mobileInput.getText().toString(), mobileSwitch.isChecked(), mobileEnabledSwitch.isChecked());
                    cardConfig.setControlState("email", emailInput.getText().toString(), emailSwitch.isChecked(), emailEnabledSwitch.isChecked());
                    cardConfig.setControlState("pin", pinInput.getText().toString(), pinSwitch.isChecked(), pinEnabledSwitch.isChecked());
                    // Repin is exported with the pin switches' states, but loadSettings restores
                    // only its text.
                    cardConfig.setControlState("repin", rePinInput.getText().toString(), pinSwitch.isChecked(), pinEnabledSwitch.isChecked());
                    cardConfig.setControlState("additional1", additional1Input.getText().toString(), additional1Switch.isChecked(), additional1EnabledSwitch.isChecked());
                    cardConfig.setControlState("additional2", additional2Input.getText().toString(), additional2Switch.isChecked(), additional2EnabledSwitch.isChecked());
                    cardConfig.setControlState("additional3", additional3Input.getText().toString(), additional3Switch.isChecked(), additional3EnabledSwitch.isChecked());
                    cardConfig.setControlState("additional4", additional4Input.getText().toString(), additional4Switch.isChecked(), additional4EnabledSwitch.isChecked());
                    cardConfig.setControlState("additional5", additional5Input.getText().toString(), additional5Switch.isChecked(), additional5EnabledSwitch.isChecked());
                    cardConfig.setControlState("additional6", additional6Input.getText().toString(), additional6Switch.isChecked(), additional6EnabledSwitch.isChecked());
                    cardConfig.setControlState("additional7", additional7Input.getText().toString(), additional7Switch.isChecked(), additional7EnabledSwitch.isChecked());
                    cardConfig.setControlState("freetext1", freeText1Input.getText().toString(), freeText1Switch.isChecked(), freeText1EnabledSwitch.isChecked());
                    cardConfig.setControlState("freetext2", freeText2Input.getText().toString(), freeText2Switch.isChecked(), freeText2EnabledSwitch.isChecked());
                    cardConfig.setControlState("balance1", balance1Input.getText().toString(), balance1Switch.isChecked(), balance1EnabledSwitch.isChecked());
                    cardConfig.setControlState("balance2", balance2Input.getText().toString(), balance2Switch.isChecked(), balance2EnabledSwitch.isChecked());
                    cardConfig.setControlState("balance3", balance3Input.getText().toString(), balance3Switch.isChecked(), balance3EnabledSwitch.isChecked());
                    // Controls without text are stored with an empty value and false as "visible".
                    // Their switch state travels in "enabled", which is the only field
                    // loadSettings reads for them.
                    cardConfig.setControlState("savepersonalinfo", "", false, grantPersonalInfoSwitch.isChecked());
                    cardConfig.setControlState("newcard", "", false, grantNewCardSwitch.isChecked());
                    cardConfig.setControlState("lblvisible","",false,labelVisibleSwitch.isChecked());
                    cardConfig.setControlState("takepicture","", false,takePictureSwitch.isChecked());
                    cardConfig.setControlState("fingerprint","",false,fingerPrintSwitch.isChecked());
                    cardConfig.setControlState("browse","",false,browseSwitch.isChecked());

                    String strTitle = softwareTitleInput.getText().toString();
                    // An empty title is replaced with fixed text in the export only. The on-screen
                    // field and the stored preference stay empty.
                    if (strTitle.equals("")){
                        strTitle = "EXAMPLE CARD MANAGER";
                    }
                    cardConfig.setControlState("title",strTitle,false,browseSwitch.isChecked());

                    String myStoredKey = secretKeyText.getText().toString().trim();
                    // The key is exported only when it is exactly 32 characters after trimming,
                    // and only in wrapped form. Otherwise no "k1" entry is added, although one
                    // from an earlier import in the same store stays.
                    if (myStoredKey.trim().length() == 32) {
                        cardConfig.setControlState("k1", CardCrypto.wrapUserKey(myStoredKey.trim()), false, false);
                    }
                }
                catch (Exception e){
                    // A failure while filling the store shows its message, and the break skips the
                    // picker, so no export file is attempted.
                    showToast(e.getMessage());
                    break;
                }

                // Opens the picker for one existing directory, with creating folders disabled and
                // starting at the external storage root. The chosen folder returns to
                // onActivityResult under code 1001.
                Intent exportIntent = new Intent(this.getContext(), FilePickerActivity.class);
                exportIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                exportIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                // pick the folder the config file is written to
                exportIntent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_DIR);
                exportIntent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(exportIntent, 1001);
                break;

            case R.id.btnImport:
                // Opens the same picker in file mode under code 1002. Nothing is copied into
                // cardConfig first, because import replaces its states.
                Intent importIntent = new Intent(this.getContext(), FilePickerActivity.class);
                importIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                importIntent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                // pick the config file to read
                importIntent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                importIntent.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());
                startActivityForResult(importIntent, 1002);
                break;

            case R.id.btnLoadLogo:
                // Asks any gallery app for one image. The result comes back under code 1 and is
                // only displayed in logoImage.
                Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
                getPictureIntent.setType("image/*");
                startActivityForResult(getPictureIntent, 1);
                break;

            case R.id.btnSave:
                try {
                    // Any exception, including a rejected key length, is shown as a toast. With a
                    // rejected length nothing has been saved yet.
                    saveSettings();
                }
                catch (Exception e){
                    showToast(e.getMessage());
                }
                break;

        }
    }

    /**
     * Copies the states in cardConfig into the controls, starting with the key and then going
     * field by field. A field is touched only when its value is not null. Nothing is written to
     * preferences or AppState here, so the imported values only take effect after a save.
     */
    public final void loadSettings() {
        try{
            // The stored key is unwrapped and shown as hex only when it is exactly 40 characters
            // after trimming. Any other length leaves secretKeyText unchanged.
            String key = (String)cardConfig.getControlField("k1", "value");
            if (key != null) {
                if (key.trim().length() == 40) {
                    secretKeyText.setText(CardCrypto.bytesToHex(CardCrypto.unwrapUserKey(key.trim())));
                }
            }

            // The text is read first. Only when it is not null are "visible" and "enabled" read
            // and unboxed to boolean. A missing flag would fail the unboxing, jump to the catch
            // and leave the later fields unloaded, while fields already set keep their new values.
            String firstname = (String)cardConfig.getControlField("firstname", "value");
            if (firstname != null) {
                boolean bFirstName = (boolean) cardConfig.getControlField("firstname", "visible");
                boolean bEnabledFirstName = (boolean) cardConfig.getControlField("firstname", "enabled");
                firstNameInput.setText(firstname);
                firstNameSwitch.setChecked(bFirstName);
                firstNameEnabledSwitch.setChecked(bEnabledFirstName);
            }

            String lastname = (String)cardConfig.getControlField("lastname", "value");
            if (lastname != null) {
                boolean bLastName = (boolean) cardConfig.getControlField("lastname", "visible");
                boolean bEnabledLastName = (boolean) cardConfig.getControlField("lastname", "enabled");
                lastNameInput.setText(lastname);
                lastNameSwitch.setChecked(bLastName);
                lastNameEnabledSwitch.setChecked(bEnabledLastName);
            }

            String address1 = (String)cardConfig.getControlField("address1", "value");
            if (address1 != null) {
                boolean bAddress1 = (boolean) cardConfig.getControlField("address1", "visible");
                boolean bEnabledAddress1 = (boolean) cardConfig.getControlField("address1", "enabled");
                address1Input.setText(address1);
                address1Switch.setChecked(bAddress1);
                address1EnabledSwitch.setChecked(bEnabledAddress1);
            }

            String address2 = (String)cardConfig.getControlField("address2", "value");
            if (address2 != null) {
                boolean bAddress2 = (boolean) cardConfig.getControlField("address2", "visible");
                boolean bEnabledAddress2 = (boolean) cardConfig.getControlField("address2", "enabled");
                address2Input.setText(address2);
                address2Switch.setChecked(bAddress2);
                address2EnabledSwitch.setChecked(bEnabledAddress2);
            }

            String zip = (String)cardConfig.getControlField("zip", "value");
            if (zip != null) {
                boolean bZip = (boolean) cardConfig.getControlField("zip", "visible");
                boolean bEnabledZip = (boolean) cardConfig.getControlField("zip", "enabled");
                zipInput.setText(zip);
                zipSwitch.setChecked(bZip);
                zipEnabledSwitch.setChecked(bEnabledZip);
            }

            String city = (String)cardConfig.getControlField("city", "value");
            if (city != null) {
                boolean bCity = (boolean) cardConfig.getControlField("city", "visible");
                boolean bEnabledCity = (boolean) cardConfig.getControlField("city", "enabled");
                cityInput.setText(city);
                citySwitch.setChecked(bCity);
                cityEnabledSwitch.setChecked(bEnabledCity);
            }

            String country = (String)cardConfig.getControlField("country", "value");
            if (country != null) {
                boolean bCountry = (boolean) cardConfig.getControlField("country", "visible");
                boolean bEnabledCountry = (boolean) cardConfig.getControlField("country", "enabled");
                countryInput.setText(country);
                countrySwitch.setChecked(bCountry);
                countryEnabledSwitch.setChecked(bEnabledCountry);
            }

            String idno = (String)cardConfig.getControlField("idno", "value");
            if (idno != null) {
                boolean bIdNo = (boolean) cardConfig.getControlField("idno", "visible");
                boolean bEnabledIdNo = (boolean) cardConfig.getControlField("idno", "enabled");
                idNoInput.setText(idno);
                idNoSwitch.setChecked(bIdNo);
                idNoEnabledSwitch.setChecked(bEnabledIdNo);
            }

            String insno = (String)cardConfig.getControlField("insno", "value");
            if (insno != null) {
                boolean bInsNo = (boolean) cardConfig.getControlField("insno", "visible");
                boolean bEnabledInsNo = (boolean) cardConfig.getControlField("insno", "enabled");
                insNoInput.setText(insno);
                insNoSwitch.setChecked(bInsNo);
                insNoEnabledSwitch.setChecked(bEnabledInsNo);
            }

            String datebirth = (String)cardConfig.getControlField("datebirth", "value");
            if (datebirth != null) {
                boolean bDateBirth = (boolean) cardConfig.getControlField("datebirth", "visible");
                boolean bEnabledDateBirth = (boolean) cardConfig.getControlField("datebirth", "enabled");
                dateBirthInput.setText(datebirth);
                dateBirthSwitch.setChecked(bDateBirth);
                dateBirthEnabledSwitch.setChecked(bEnabledDateBirth);
            }

            // Read under "datevalid", the same name the export used for the valid-date control.
            String datevalid = (String)cardConfig.getControlField("datevalid", "value");
            if (datevalid != null) {
                boolean bDateValid = (boolean) cardConfig.getControlField("datevalid", "visible");
                boolean bEnabledDateValid = (boolean) cardConfig.getControlField("datevalid", "enabled");
                validDateInput.setText(datevalid);
                validDateSwitch.setChecked(bDateValid);
                validDateEnabledSwitch.setChecked(bEnabledDateValid);
            }

            String tel = (String)cardConfig.getControlField("tel", "value");
            if (tel != null) {
                boolean bTel = (boolean) cardConfig.getControlField("tel", "visible");
                boolean bEnabledTel = (boolean) cardConfig.getControlField("tel", "enabled");
                telInput.setText(tel);
                telSwitch.setChecked(bTel);
                telEnabledSwitch.setChecked(bEnabledTel);
            }

            String mobile = (String)cardConfig.getControlField("mobile", "value");
            if (mobile != null) {
                boolean bMobile = (boolean) cardConfig.getControlField("mobile", "visible");
                boolean bEnabledMobile = (boolean) cardConfig.getControlField("mobile", "enabled");
                mobileInput.setText(mobile);
                mobileSwitch.setChecked(bMobile);
                mobileEnabledSwitch.setChecked(bEnabledMobile);
            }

            String email = (String)cardConfig.getControlField("email", "value");
            if (email != null) {
                boolean bEmail = (boolean) cardConfig.getControlField("email", "visible");
                boolean bEnabledEmail = (boolean) cardConfig.getControlField("email", "enabled");
                emailInput.setText(email);
                emailSwitch.setChecked(bEmail);
                emailEnabledSwitch.setChecked(bEnabledEmail);
            }

            String additional1 = (String)cardConfig.getControlField("additional1", "value");
            if (additional1 != null) {
                boolean bAdditional1 = (boolean) cardConfig.getControlField("additional1", "visible");
                boolean bEnabledAdditional1 = (boolean) cardConfig.getControlField("additional1", "enabled");
                additional1Input.setText(additional1);
                additional1Switch.setChecked(bAdditional1);
                additional1EnabledSwitch.setChecked(bEnabledAdditional1);
            }

            // From here on, the additional fields reuse the local names bAdditional and
            // bEnabledAdditional. Each pair is scoped to its own if block, so the names do not
            // clash.
            String additional2 = (String)cardConfig.getControlField("additional2", "value");
            if (additional2 != null) {
                boolean bAdditional = (boolean) cardConfig.getControlField("additional2", "visible");
                boolean bEnabledAdditional = (boolean) cardConfig.getControlField("additional2", "enabled");
                additional2Input.setText(additional2);
                additional2Switch.setChecked(bAdditional);
                additional2EnabledSwitch.setChecked(bEnabledAdditional);
            }

            String additional3 = (String)cardConfig.getControlField("additional3", "value");
            if (additional3 != null) {
                boolean bAdditional = (boolean) cardConfig.getControlField("additional3", "visible");
                boolean bEnabledAdditional = (boolean) cardConfig.getControlField("additional3", "enabled");
                additional3Input.setText(additional3);
                additional3Switch.setChecked(bAdditional);
                additional3EnabledSwitch.setChecked(bEnabledAdditional);
            }

            String additional4 = (String)cardConfig.getControlField("additional4", "value");
            if (additional4 != null) {
                boolean bAdditional = (boolean) cardConfig.getControlField("additional4", "visible");
                boolean bEnabledAdditional = (boolean) cardConfig.getControlField("additional4", "enabled");
                additional4Input.setText(additional4);
                additional4Switch.setChecked(bAdditional);
                additional4EnabledSwitch.setChecked(bEnabledAdditional);
            }

            String additional5 = (String)cardConfig.getControlField("additional5", "value");
            if (additional5 != null) {
                boolean bAdditional = (boolean) cardConfig.getControlField("additional5", "visible");
                boolean bEnabledAdditional = (boolean) cardConfig.getControlField("additional5", "enabled");
                additional5Input.setText(additional5);
                additional5Switch.setChecked(bAdditional);
                additional5EnabledSwitch.setChecked(bEnabledAdditional);
            }

            String additional6 = (String)cardConfig.getControlField("additional6", "value");
            if (additional6 != null) {
                boolean bAdditional = (boolean) cardConfig.getControlField("additional6", "visible");
                boolean bEnabledAdditional = (boolean) cardConfig.getControlField("additional6", "enabled");
                additional6Input.setText(additional6);
                additional6Switch.setChecked(bAdditional);
                additional6EnabledSwitch.setChecked(bEnabledAdditional);
            }

            String additional7 = (String)cardConfig.getControlField("additional7", "value");
            if (additional7 != null) {
                boolean bAdditional = (boolean) cardConfig.getControlField("additional7", "visible");
                boolean bEnabledAdditional = (boolean) cardConfig.getControlField("additional7", "enabled");
                additional7Input.setText(additional7);
                additional7Switch.setChecked(bAdditional);
                additional7EnabledSwitch.setChecked(bEnabledAdditional);
            }

            String freetext1 = (String)cardConfig.getControlField("freetext1", "value");
            if (freetext1 != null) {
                boolean bFreetext1 = (boolean) cardConfig.getControlField("freetext1", "visible");
                boolean bEnabledFreetext1 = (boolean) cardConfig.getControlField("freetext1", "enabled");
                freeText1Input.setText(freetext1);
                freeText1Switch.setChecked(bFreetext1);
                freeText1EnabledSwitch.setChecked(bEnabledFreetext1);
            }

            String freetext2 = (String)cardConfig.getControlField("freetext2", "value");
            if (freetext2 != null) {
                boolean bFreetext2 = (boolean) cardConfig.getControlField("freetext2", "visible");
                boolean bEnabledFreetext2 = (boolean) cardConfig.getControlField("freetext2", "enabled");
                freeText2Input.setText(freetext2);
                freeText2Switch.setChecked(bFreetext2);
                freeText2EnabledSwitch.setChecked(bEnabledFreetext2);
            }

            String balance1 = (String)cardConfig.getControlField("balance1", "value");
            if (balance1 != null) {
                boolean bBalance1 = (boolean) cardConfig.getControlField("balance1", "visible");
                boolean bEnabledBalance1 = (boolean) cardConfig.getControlField("balance1", "enabled");
                balance1Input.setText(balance1);
                balance1Switch.setChecked(bBalance1);
                balance1EnabledSwitch.setChecked(bEnabledBalance1);
            }

            String balance2 = (String)cardConfig.getControlField("balance2", "value");
            if (balance2 != null) {
                boolean bBalance2 = (boolean) cardConfig.getControlField("balance2", "visible");
                boolean bEnabledBalance2 = (boolean) cardConfig.getControlField("balance2", "enabled");
                balance2Input.setText(balance2);
                balance2Switch.setChecked(bBalance2);
                balance2EnabledSwitch.setChecked(bEnabledBalance2);
            }

            String pin = (String)cardConfig.getControlField("pin", "value");
            if (pin != null) {
                boolean bPin = (boolean) cardConfig.getControlField("pin", "visible");
                boolean bEnabledPin = (boolean) cardConfig.getControlField("pin", "enabled");
                pinInput.setText(pin);
                pinSwitch.setChecked(bPin);
                pinEnabledSwitch.setChecked(bEnabledPin);
            }
            // Only the repin text is restored. The pin switches set just above already reflect the
            // exported state.
            String rePin = (String)cardConfig.getControlField("repin", "value");
            if (rePin != null) {
                rePinInput.setText(rePin);
            }

            String balance3 = (String)cardConfig.getControlField("balance3", "value");
            if (balance3 != null) {
                boolean bBalance3 = (boolean) cardConfig.getControlField("balance3", "visible");
                boolean bEnabledBalance3 = (boolean) cardConfig.getControlField("balance3", "enabled");
                balance3Input.setText(balance3);
                balance3Switch.setChecked(bBalance3);
                balance3EnabledSwitch.setChecked(bEnabledBalance3);
            }

            // Controls without text are read from "enabled" as a boxed Boolean, so a missing entry
            // gives null and is skipped instead of failing.
            Boolean flag = (Boolean) cardConfig.getControlField("savepersonalinfo", "enabled");
            if (flag != null) {
                grantPersonalInfoSwitch.setChecked(flag);
            }

            flag = (Boolean) cardConfig.getControlField("newcard", "enabled");
            if (flag != null) {
                grantNewCardSwitch.setChecked(flag);
            }

            flag = (Boolean) cardConfig.getControlField("lblvisible", "enabled");
            if (flag != null) {
                labelVisibleSwitch.setChecked(flag);
            }
            flag = (Boolean) cardConfig.getControlField("takepicture", "enabled");
            if (flag != null) {
                takePictureSwitch.setChecked(flag);
            }

            flag = (Boolean) cardConfig.getControlField("fingerprint", "enabled");
            if (flag != null) {
                fingerPrintSwitch.setChecked(flag);
            }

            flag = (Boolean) cardConfig.getControlField("browse", "enabled");
            if (flag != null) {
                browseSwitch.setChecked(flag);
            }

            // The title is restored exactly as exported, which is the fixed text if the field was
            // empty at export time. No fallback is applied here.
            String title = (String) cardConfig.getControlField("title", "value");
            if (title != null) {
                softwareTitleInput.setText(title);
            }

            // Shown only when every step above succeeded. onActivityResult adds no message of its
            // own after a successful import.
            showToast("Imported successfully.");
        }catch(Exception e){
            // Any failure shows the exception's message instead. Controls updated before the
            // failure keep their new values.
            showToast(e.getMessage());
        }

    }

    /**
     * Shows a long toast using the fragment's context. It is used by onClick and loadSettings to
     * report exception messages and import success.
     */
    public final void showToast ( String strMsg){
        Toast.makeText(this.getContext(), strMsg, Toast.LENGTH_LONG).show();
    }
}
