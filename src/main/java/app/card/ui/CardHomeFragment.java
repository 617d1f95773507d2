/*
 * Builds and drives the card-holder screen: it inflates a form of personal, free-text and balance
 * fields and shows, labels and enables each one from PreferenceStore settings, then hands card
 * work to background tasks. Button clicks go through onClick, which starts ReadCardTask,
 * SaveCardTask or BalanceUpdateTask, opens the camera or gallery for the avatar, or opens the
 * balance or fingerprint dialog. Each input's view tag holds its value as last loaded, so saving
 * sends only fields whose text differs from that tag, plus the photo only when photoChanged is
 * set. The tasks and MainActivity report back through the public showResult, showError,
 * showMessage, setProgressPercent and cancelDialog methods. Static AppState flags (key loaded,
 * card info, reload pending) are read and reset here and shared with the tasks.
 */
package app.card.ui;

import android.support.v4.app.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.task.AppState;
import app.task.BalanceUpdateTask;
import app.task.ReadCardTask;
import app.task.ReloadCardTask;
import app.task.SaveCardTask;

import app.fingerprint.ResponseHeader;
import app.store.PreferenceStore;

import com.sccs.smartcard.BluetoothLeService;
import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The fragment is the one click listener for every button it wires up, and onClick tells them
 * apart by view id.
 */
public class CardHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Created in onCreateView; its string and boolean entries decide each field's label text,
     * visibility and editability.
     */
    public PreferenceStore settings;
    /**
     * The hosting activity, cast once in onCreateView; it is passed to every task and used for
     * fingerprint enrollment, the BLE service and the stored fingerprint template.
     */
    public MainActivity mainActivity;

    public TextView resultText,statusText;
    public TextView firstNameLabel,lastNameLabel,zipLabel,telLabel,emailLabel,address1Label,address2Label,additional1Label,additional2Label,additional3Label;
    public EditText pinInput,rePinInput;
    public EditText firstNameInput,lastNameInput,telInput,emailInput,mobileInput,address1Input,address2Input,additional1Input,additional2Input,additional3Input;
    public TextView idNoLabel,insNoLabel,cityLabel,countryLabel,dateBirthLabel;
    public EditText validDateInput;
    public TextView validDateLabel;
    public EditText idNoInput,insNoInput,cityInput,countryInput,balance1Input,balance2Input,balance3Input;
    public EditText dateBirthInput,zipInput;
    public TextView mobileLabel,pinLabel,rePinLabel;
    public TextView balance1Label,balance2Label,balance3Label,freeText1Label,freeText2Label,additional4Label,additional5Label,additional6Label,additional7Label;
    public EditText additional4Input,additional5Input,additional6Input,additional7Input,freeText1Input,freeText2Input;

    public RelativeLayout firstNameLayout,lastNameLayout,address1Layout,address2Layout,idNoLayout,insNoLayout,dateBirthLayout,validDateLayout,zipLayout,cityLayout,countryLayout,telLayout,mobileLayout,emailLayout;
    public RelativeLayout pinLayout,rePinLayout,additional1Layout,additional2Layout,additional3Layout,additional4Layout,additional5Layout,additional6Layout,additional7Layout,freeText1Layout,freeText2Layout,balance1Layout,balance2Layout,balance3Layout;
    public LinearLayout fingerprintLayout,avatarLayout;
    public Button takePictureButton,browseButton,takeFingerprintButton;
    public Button saveCardButton,readCardButton,readCardClButton,balance1Button,balance2Button,balance3Button,subtractBalance1Button,subtractBalance2Button,subtractBalance3Button;

    public ImageView avatarImage,fingerprintImage;

    public View personalInfoView;

    /**
     * Fixed-order groups of inputs: collectInputs returns one slot per position, so the order
     * built in onCreateView is the order the save task receives, and clearInputs and
     * setInputsEnabled act on them as a batch.
     */
    public EditText[] personalInputs,freeTextInputs,balanceInputs;

    /**
     * Read from the "bnewcard" setting; passed to SaveCardTask and also forces the personal inputs
     * and save button to be enabled.
     */
    public boolean newCard = false;
    /**
     * Set only when a new avatar bitmap is put into avatarImage; while false, buildPhotoBytes
     * returns null so no photo is sent. Cleared after a save starts and before each card read.
     */
    public boolean photoChanged = false;
    /**
     * The view of the most recently opened balance dialog; amountWatcher finds its fields through
     * this reference.
     */
    public View balanceDialogView = null;
    /**
     * Non-null only while the fingerprint dialog is open; the dismiss listener sets it back to
     * null, which turns showError, showMessage, setProgressPercent and cancelDialog into no-ops.
     */
    public View fingerprintDialogView =null;
    /**
     * Copied from the isAdd argument of showBalanceDialog so the shared amountWatcher knows
     * whether tax is subtracted from or added to the amount.
     */
    public boolean balanceAddMode;
    // guards the amount watcher against re-entry while it updates the dialog fields
    public boolean updating = false;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * a gallery pick from a camera capture.
     */
    private static final int REQUEST_OPEN_IMAGE = 1;
    private static final int REQUEST_CAPTURE_IMAGE = 2;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Cast without a check, so the fragment must be hosted by MainActivity.
        mainActivity = (MainActivity)getActivity();

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        personalInfoView = inflater.inflate(R.layout.fragment_home,container,false);
        resultText = personalInfoView.findViewById(R.id.txtShowResult);
        statusText = personalInfoView.findViewById(R.id.txtStatus);

        firstNameInput = personalInfoView.findViewById(R.id.txtFirstName);
        firstNameLabel = personalInfoView.findViewById(R.id.lblFirstName);
        firstNameLayout = personalInfoView.findViewById(R.id.layout_firstname);

        lastNameInput = personalInfoView.findViewById(R.id.txtLastName);
        lastNameLabel = personalInfoView.findViewById(R.id.lblLastName);
        lastNameLayout = personalInfoView.findViewById(R.id.layout_lastname);

        address1Input = personalInfoView.findViewById(R.id.txtAddress1);
        address1Label = personalInfoView.findViewById(R.id.lblAddress1);
        address1Layout = personalInfoView.findViewById(R.id.layout_address1);

        address2Input = personalInfoView.findViewById(R.id.txtAddress2);
        address2Label = personalInfoView.findViewById(R.id.lblAddress2);
        address2Layout = personalInfoView.findViewById(R.id.layout_address2);

        zipInput = personalInfoView.findViewById(R.id.txtZip);
        zipLabel = personalInfoView.findViewById(R.id.lblZip);
        zipLayout = personalInfoView.findViewById(R.id.layout_zip);


        cityInput = personalInfoView.findViewById(R.id.txtCity);
        cityLabel = personalInfoView.findViewById(R.id.lblCity);
        cityLayout = personalInfoView.findViewById(R.id.layout_city);


        countryInput = personalInfoView.findViewById(R.id.txtCountry);
        countryLabel = personalInfoView.findViewById(R.id.lblCountry);
        countryLayout = personalInfoView.findViewById(R.id.layout_country);


        idNoInput = personalInfoView.findViewById(R.id.txtIdNo);
        idNoLabel = personalInfoView.findViewById(R.id.lblIdNo);
        idNoLayout = personalInfoView.findViewById(R.id.layout_idno);

        insNoInput = personalInfoView.findViewById(R.id.txtInsNo);
        insNoLabel = personalInfoView.findViewById(R.id.lblInsNo);
        insNoLayout = personalInfoView.findViewById(R.id.layout_insno);


        dateBirthInput = personalInfoView.findViewById(R.id.txtDateBirth);
        dateBirthLabel = personalInfoView.findViewById(R.id.lblDateBirth);
        dateBirthLayout = personalInfoView.findViewById(R.id.layout_datebirth);

        telInput = personalInfoView.findViewById(R.id.txtTel);
        telLabel = personalInfoView.findViewById(R.id.lblTel);
        telLayout = personalInfoView.findViewById(R.id.layout_tel);

        mobileInput = personalInfoView.findViewById(R.id.txtMobile);
        mobileLabel = personalInfoView.findViewById(R.id.lblMobile);
        mobileLayout = personalInfoView.findViewById(R.id.layout_mobile);


        emailInput = personalInfoView.findViewById(R.id.txtEmail);
        emailLabel = personalInfoView.findViewById(R.id.lblEmail);
        emailLayout = personalInfoView.findViewById(R.id.layout_email);



        validDateInput = personalInfoView.findViewById(R.id.txtValidDate);
        validDateLabel = personalInfoView.findViewById(R.id.lblValidDate);
        validDateLayout = personalInfoView.findViewById(R.id.layout_validdate);

        pinInput = personalInfoView.findViewById(R.id.txtPin);
        pinLabel = personalInfoView.findViewById(R.id.lblPin);
        rePinLabel = personalInfoView.findViewById(R.id.lblRePin);
        pinLayout = personalInfoView.findViewById(R.id.layout_pin);
        rePinLayout = personalInfoView.findViewById(R.id.layout_RePin);
        rePinInput = personalInfoView.findViewById(R.id.txtRePin);


        additional1Input = personalInfoView.findViewById(R.id.txtAdditional1);
        additional1Label = personalInfoView.findViewById(R.id.lblAdditional1);
        additional1Layout = personalInfoView.findViewById(R.id.layout_additional1);


        additional2Input = personalInfoView.findViewById(R.id.txtAdditional2);
        additional2Label = personalInfoView.findViewById(R.id.lblAdditional2);
        additional2Layout = personalInfoView.findViewById(R.id.layout_additional2);

        additional3Input = personalInfoView.findViewById(R.id.txtAdditional3);
        additional3Label = personalInfoView.findViewById(R.id.lblAdditional3);
        additional3Layout = personalInfoView.findViewById(R.id.layout_additional3);


        additional4Input = personalInfoView.findViewById(R.id.txtAdditional4);
        additional4Label = personalInfoView.findViewById(R.id.lblAdditional4);
        additional4Layout = personalInfoView.findViewById(R.id.layout_additional4);

        additional5Input = personalInfoView.findViewById(R.id.txtAdditional5);
        additional5Label = personalInfoView.findViewById(R.id.lblAdditional5);
        additional5Layout = personalInfoView.findViewById(R.id.layout_additional5);


        additional6Input = personalInfoView.findViewById(R.id.txtAdditional6);
        additional6Label = personalInfoView.findViewById(R.id.lblAdditional6);
        additional6Layout = personalInfoView.findViewById(R.id.layout_additional6);

        additional7Input = personalInfoView.findViewById(R.id.txtAdditional7);
        additional7Label = personalInfoView.findViewById(R.id.lblAdditional7);
        additional7Layout = personalInfoView.findViewById(R.id.layout_additional7);


        freeText1Input = personalInfoView.findViewById(R.id.txtFreeText1);
        freeText1Label = personalInfoView.findViewById(R.id.lblFreeText1);
        freeText1Layout = personalInfoView.findViewById(R.id.layout_freetext1);


        freeText2Input = personalInfoView.findViewById(R.id.txtFreeText2);
        freeText2Label = personalInfoView.findViewById(R.id.lblFreeText2);
        freeText2Layout = personalInfoView.findViewById(R.id.layout_freetext2);

        //Balance

        balance1Input = personalInfoView.findViewById(R.id.txtBalance1);
        balance1Label = personalInfoView.findViewById(R.id.lblBalance1);
        balance1Layout = personalInfoView.findViewById(R.id.layout_balance1);

        balance2Input = personalInfoView.findViewById(R.id.txtBalance2);
        balance2Label = personalInfoView.findViewById(R.id.lblBalance2);
        balance2Layout = personalInfoView.findViewById(R.id.layout_balance2);


        balance3Input = personalInfoView.findViewById(R.id.txtBalance3);
        balance3Label = personalInfoView.findViewById(R.id.lblBalance3);
        balance3Layout = personalInfoView.findViewById(R.id.layout_balance3);



        //others
        fingerprintLayout = personalInfoView.findViewById(R.id.layout_fingerprint);
        avatarLayout = personalInfoView.findViewById(R.id.layout_avatar);

        takePictureButton = personalInfoView.findViewById(R.id.btnTakePicture);
        browseButton= personalInfoView.findViewById(R.id.btnBrowse);
        takeFingerprintButton = personalInfoView.findViewById(R.id.btnTakeFingerprint);
        saveCardButton = personalInfoView.findViewById(R.id.btnSaveCard);
        readCardButton = personalInfoView.findViewById(R.id.btnReadCard);
        readCardClButton = personalInfoView.findViewById(R.id.btnReadCardCL);


        balance1Button = personalInfoView.findViewById(R.id.btnBalance1);
        balance2Button = personalInfoView.findViewById(R.id.btnBalance2);
        balance3Button= personalInfoView.findViewById(R.id.btnBalance3);

        subtractBalance1Button = personalInfoView.findViewById(R.id.btnSubtractBalance1);
        subtractBalance2Button = personalInfoView.findViewById(R.id.btnSubtractBalance2);
        subtractBalance3Button= personalInfoView.findViewById(R.id.btnSubtractBalance3);

        avatarImage = personalInfoView.findViewById(R.id.ivAvatar);
        fingerprintImage = personalInfoView.findViewById(R.id.ivFingerprint);


        // Both the contact and contactless read buttons share this listener; onClick maps them to
        // protocol bytes 2 and 3.
        takePictureButton.setOnClickListener(this);
        browseButton.setOnClickListener(this);
        takeFingerprintButton.setOnClickListener(this);

        balance1Button.setOnClickListener(this);
        balance2Button.setOnClickListener(this);
        balance3Button.setOnClickListener(this);

        subtractBalance1Button.setOnClickListener(this);
        subtractBalance2Button.setOnClickListener(this);
        subtractBalance3Button.setOnClickListener(this);

        saveCardButton.setOnClickListener(this);
        readCardButton.setOnClickListener(this);

        readCardClButton.setOnClickListener(this);


        // Each field block below follows one pattern: the setting named after the field gives the
        // label text, the same name prefixed with "b" gives visibility, and prefixed with
        // "benabled" gives editability.
        settings = new PreferenceStore(getContext());

        String title = settings.getString("title");

        // Reused for every field block below, so each block must assign it before calling
        // setEnabled.
        boolean enabled = false;

        // An empty title setting keeps a fixed default activity title; any other value replaces
        // it.
        if(title.equals("")){

            getActivity().setTitle("Acme Card Utility");
        }else{


            getActivity().setTitle(title);


        }

        //first name
        title = settings.getString("firstname");

        // Settings read as false when a field's flag has never been stored, in which case the
        // field stays in its inflated state.
        boolean show = settings.getBoolean("bfirstname");

        enabled = settings.getBoolean("benabledfirstname");

        // An empty label setting falls back to the built-in English label text.
        if(title.equals("")){
            title = "First Name:";

        }

        firstNameLabel.setText(title);


        // Layouts are only ever switched to VISIBLE here, never hidden, so a layout whose flag is
        // false keeps the visibility it was inflated with.
        if(show){
            firstNameLayout.setVisibility(View.VISIBLE);

        }


        // This per-field value is later overwritten for every input in personalInputs and
        // freeTextInputs by the setInputsEnabled calls at the end of this method.
        firstNameInput.setEnabled(enabled);



        //last name
        title = settings.getString("lastname");

        show = settings.getBoolean("blastname");

        enabled = settings.getBoolean("benabledlastname");

        if(title.equals("")){
            title = "Last Name:";

        }

        lastNameLabel.setText(title);


        if(show){
            lastNameLayout.setVisibility(View.VISIBLE);

        }

        lastNameInput.setEnabled(enabled);





        //address 1
        title = settings.getString("address1");

        show = settings.getBoolean("baddress1");

        enabled = settings.getBoolean("benabledaddress1");


        address1Input.setEnabled(enabled);

        if(title.equals("")){
            title = "Address 1:";

        }

        address1Label.setText(title);


        if(show){
            address1Layout.setVisibility(View.VISIBLE);

        }



        //address 2
        title = settings.getString("address2");

        show = settings.getBoolean("baddress2");

        enabled = settings.getBoolean("benabledaddress2");

        if(title.equals("")){
            title = "Address 2:";

        }

        address2Label.setText(title);


        if(show){
            address2Layout.setVisibility(View.VISIBLE);

        }

        address2Input.setEnabled(enabled);



        //zip
        title = settings.getString("zip");

        show = settings.getBoolean("bzip");

        enabled = settings.getBoolean("benabledzip");

        if(title.equals("")){
            title = "Zip :";

        }

        zipLabel.setText(title);


        if(show){
            zipLayout.setVisibility(View.VISIBLE);

        }

        zipInput.setEnabled(enabled);

        //city
        title = settings.getString("city");

        show = settings.getBoolean("bcity");

        enabled = settings.getBoolean("benabledcity");

        if(title.equals("")){
            title = "City :";

        }

        cityLabel.setText(title);




        if(show){
            cityLayout.setVisibility(View.VISIBLE);

        }

        cityInput.setEnabled(enabled);


        //country
        title = settings.getString("country");

        show = settings.getBoolean("bcountry");

        enabled = settings.getBoolean("benabledcountry");

        if(title.equals("")){
            title = "Country :";

        }

        countryLabel.setText(title);


        if(show){
            countryLayout.setVisibility(View.VISIBLE);

        }

        countryInput.setEnabled(enabled);


        //idno
        title = settings.getString("idno");

        show = settings.getBoolean("bidno");


        enabled = settings.getBoolean("benabledidno");

        if(title.equals("")){
            title = "Id No:";

        }

        idNoLabel.setText(title);


        if(show){
            idNoLayout.setVisibility(View.VISIBLE);

        }


        // This input is enabled from the show flag, not from the value just read into enabled.
        idNoInput.setEnabled(show);

        //insno
        title = settings.getString("insno");

        show = settings.getBoolean("binsno");

        enabled = settings.getBoolean("benabledinsno");

        if(title.equals("")){
            title = "Ins No:";

        }

        insNoLabel.setText(title);


        if(show){
            insNoLayout.setVisibility(View.VISIBLE);

        }

        insNoInput.setEnabled(enabled);


        //datebirth
        title = settings.getString("datebirth");

        show = settings.getBoolean("bdatebirth");

        enabled = settings.getBoolean("benableddatebirth");

        if(title.equals("")){
            title = "Date of Birth:";

        }

        dateBirthLabel.setText(title);


        if(show){
            dateBirthLayout.setVisibility(View.VISIBLE);

        }

        dateBirthInput.setEnabled(enabled);





        //validdate
        title = settings.getString("datevalid");

        show = settings.getBoolean("bdatevalid");

        enabled = settings.getBoolean("benableddatevalid");

        if(title.equals("")){
            title = "Valid Date:";

        }

        validDateLabel.setText(title);


        if(show){
            validDateLayout.setVisibility(View.VISIBLE);

        }

        validDateInput.setEnabled(enabled);



        //Tel
        title = settings.getString("tel");

        show = settings.getBoolean("btel");

        enabled = settings.getBoolean("benabledtel");

        if(title.equals("")){
            title = "Tel :";

        }

        telLabel.setText(title);


        if(show){
            telLayout.setVisibility(View.VISIBLE);

        }

        telInput.setEnabled(enabled);



        //Mobile
        title = settings.getString("mobile");

        show = settings.getBoolean("bmobile");

        enabled = settings.getBoolean("benabledmobile");

        if(title.equals("")){
            title = "Mobile :";

        }

        mobileLabel.setText(title);


        if(show){
            mobileLayout.setVisibility(View.VISIBLE);

        }

        mobileInput.setEnabled(enabled);



        //Email
        title = settings.getString("email");

        show = settings.getBoolean("bemail");


        enabled = settings.getBoolean("benabledemail");

        if(title.equals("")){
            title = "Email :";

        }

        emailLabel.setText(title);


        if(show){
            emailLayout.setVisibility(View.VISIBLE);

        }

        emailInput.setEnabled(enabled);




        //Pin

        title = settings.getString("pin");

        show = settings.getBoolean("bpin");

        enabled = settings.getBoolean("benabledpin");

        if(title.equals("")){
            title = "Pin :";

        }

        pinLabel.setText(title);


        // The retype label has its own text setting but no flags of its own; it is shown and
        // enabled by the pin flags.
        title = settings.getString("repin");

        if(title.equals("")){
            title = "Retype Pin :";

        }

        rePinLabel.setText(title);


        // Both pin rows appear together so validatePin can always compare the pin with its retyped
        // copy.
        if(show){
            pinLayout.setVisibility(View.VISIBLE);
            rePinLayout.setVisibility(View.VISIBLE);

        }

        // The pin inputs belong to none of the input arrays, so these are the only enable calls
        // they get and the later batch calls leave them alone.
        pinInput.setEnabled(enabled);
        rePinInput.setEnabled(enabled);

        //Additional 1
        title = settings.getString("additional1");

        show = settings.getBoolean("badditional1");


        enabled = settings.getBoolean("benabledadditional1");

        if(title.equals("")){
            title = "Additional 1:";

        }

        additional1Label.setText(title);


        if(show){
            additional1Layout.setVisibility(View.VISIBLE);

        }

        additional1Input.setEnabled(enabled);



        //Additional 2
        title = settings.getString("additional2");

        show = settings.getBoolean("badditional2");


        enabled = settings.getBoolean("benabledadditional2");

        if(title.equals("")){
            title = "Additional 2:";

        }

        additional2Label.setText(title);


        if(show){
            additional2Layout.setVisibility(View.VISIBLE);

        }

        additional2Input.setEnabled(enabled);

        //Additional 3
        title = settings.getString("additional3");

        show = settings.getBoolean("badditional3");


        enabled = settings.getBoolean("benabledadditional3");

        if(title.equals("")){
            title = "Additional 3:";

        }

        additional3Label.setText(title);


        if(show){
            additional3Layout.setVisibility(View.VISIBLE);

        }

        additional3Input.setEnabled(enabled);

        //Additional 4
        title = settings.getString("additional4");

        show = settings.getBoolean("badditional4");


        enabled = settings.getBoolean("benabledadditional4");

        if(title.equals("")){
            title = "Additional 4:";

        }

        additional4Label.setText(title);


        if(show){
            additional4Layout.setVisibility(View.VISIBLE);

        }

        additional4Input.setEnabled(enabled);


        //Additional 5
        title = settings.getString("additional5");

        show = settings.getBoolean("badditional5");


        enabled = settings.getBoolean("benabledadditional5");

        if(title.equals("")){
            title = "Additional 5:";

        }

        additional5Label.setText(title);


        if(show){
            additional5Layout.setVisibility(View.VISIBLE);

        }

        additional5Input.setEnabled(enabled);



        //Additional 6
        title = settings.getString("additional6");

        show = settings.getBoolean("badditional6");


        enabled = settings.getBoolean("benabledadditional6");

        if(title.equals("")){
            title = "Additional 6:";

        }

        additional6Label.setText(title);


        if(show){
            additional6Layout.setVisibility(View.VISIBLE);

        }

        additional6Input.setEnabled(enabled);


        //Additional 7
        title = settings.getString("additional7");

        show = settings.getBoolean("badditional7");


        enabled = settings.getBoolean("benabledadditional7");

        if(title.equals("")){
            title = "Additional 7:";

        }

        additional7Label.setText(title);


        if(show){
            additional7Layout.setVisibility(View.VISIBLE);

        }

        additional7Input.setEnabled(enabled);



        //Free Text 1
        title = settings.getString("freetext1");

        show = settings.getBoolean("bfreetext1");


        enabled = settings.getBoolean("benabledfreetext1");

        // Like the personal fields, free-text inputs are re-enabled or disabled as a group once
        // savePersonalInfo is known.
        freeText1Input.setEnabled(enabled);

        if(title.equals("")){
            title = "Free Text1:";

        }

        freeText1Label.setText(title);


        if(show){
            freeText1Layout.setVisibility(View.VISIBLE);

        }

        //Free Text2
        title = settings.getString("freetext2");

        show = settings.getBoolean("bfreetext2");


        if(show){
            freeText2Layout.setVisibility(View.VISIBLE);

        }


        enabled = settings.getBoolean("benabledfreetext2");

        freeText2Input.setEnabled(enabled);


        if(title.equals("")){
            title = "Free Text2:";

        }

        freeText2Label.setText(title);


        //Balance 1
        title = settings.getString("balance1");

        show = settings.getBoolean("bbalance1");


        enabled = settings.getBoolean("benabledbalance1");

        if(title.equals("")){
            title = "Balance 1:";

        }

        balance1Label.setText(title);


        if(show){
            balance1Layout.setVisibility(View.VISIBLE);

        }
        // Balance inputs are always read-only; their values change only through the balance dialog
        // and BalanceUpdateTask.
        balance1Input.setEnabled(false);
        // The tag records the show flag as "1" or "0" on the layout view itself.
        balance1Layout.setTag(show?"1":"0");

        //Balance 2
        title = settings.getString("balance2");

        show = settings.getBoolean("bbalance2");

        enabled = settings.getBoolean("benabledbalance2");

        if(show){
            balance2Layout.setVisibility(View.VISIBLE);

        }

        // Same empty-label fallback as the other fields, written as a ternary.
        balance2Label.setText(title.equals("")?"Balance 2:":title);


        balance2Input.setEnabled(false);
        balance2Layout.setTag(show?"1":"0");


        //Balance 3
        title = settings.getString("balance3");


        balance3Label.setText(title.equals("")?"Balance 3 :":title);

        show = settings.getBoolean("bbalance3");

        if(show){
            balance3Layout.setVisibility(View.VISIBLE);

        }

        balance3Input.setEnabled(false);
        balance3Layout.setTag(show?"1":"0");



        //take picture

        show = settings.getBoolean("btakepicture");

        if(show){
            takePictureButton.setVisibility(View.VISIBLE);

        }

        // As with the balance layouts, the button tag holds the show flag as "1" or "0".
        takePictureButton.setTag(show ? "1" : "0");

        //fingerprint

        boolean showFingerprint = settings.getBoolean("bfingerprint");

        // Unlike the other fields, the fingerprint area is explicitly hidden when its flag is
        // false.
        fingerprintLayout.setTag(showFingerprint ? "1" : "0");

        if(showFingerprint){
            fingerprintLayout.setVisibility(View.VISIBLE);

        }else{
            fingerprintLayout.setVisibility(View.GONE);
        }

        show = settings.getBoolean("bbrowse");

        if(show){
            browseButton.setVisibility(View.VISIBLE);

        }
        browseButton.setTag(show?"1":"0");


        //newCard
        newCard = settings.getBoolean("bnewcard");

        // True when either the "bsavepersonalinfo" setting is on or the screen is in new-card
        // mode; false only when both are off.
        boolean savePersonalInfo = true;

        if(settings.getBoolean("bsavepersonalinfo") || newCard){
            savePersonalInfo = true;

        }else{
            savePersonalInfo = false;
        }

        //build Inputs
        personalInputs = new EditText[]{firstNameInput,lastNameInput,address1Input,address2Input,zipInput,
                cityInput,countryInput,idNoInput,insNoInput,telInput,mobileInput,emailInput,additional1Input,additional2Input,additional3Input,
        additional4Input,additional5Input,additional6Input,additional7Input,dateBirthInput,validDateInput};

        freeTextInputs = new EditText[]{freeText1Input,freeText2Input};

        balanceInputs = new EditText[]{balance1Input,balance2Input,balance3Input};

        // The save button follows the same decision, so with saving off neither the inputs nor the
        // button can be used.
        saveCardButton.setEnabled(savePersonalInfo);

        // Running after the per-field blocks, these calls override every per-field "benabled" flag
        // for personal and free-text inputs, including the idNo input that was enabled from its
        // show flag.
        setInputsEnabled(savePersonalInfo,personalInputs);
        setInputsEnabled(savePersonalInfo,freeTextInputs);
        // Balance inputs stay enabled whatever the settings say.
        setInputsEnabled(false,balanceInputs);

        return personalInfoView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, including a cancelled camera capture, shows the same toast and leaves
        // the avatar and photoChanged untouched.
        if (resultCode != Activity.RESULT_OK) {
            Toast.makeText(getContext(), "You haven't picked Image",                    Toast.LENGTH_LONG).show();
            return;
        }
        switch (requestCode) {
            case REQUEST_OPEN_IMAGE:
                try {
                    // For a gallery pick the result carries a content Uri, which is opened through
                    // the content resolver below.
                    Uri pickedImage = data.getData();
                    // Read the picked image through the content resolver
                    InputStream inputStream;

                    inputStream = getActivity().getContentResolver().openInputStream(pickedImage);

                    // The decoded bitmap is compressed to JPEG at quality 100 and decoded again,
                    // so the avatar shows the image as it looks after a JPEG round trip.
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] barr=stream.toByteArray();

                    ByteArrayInputStream bitm  = new ByteArrayInputStream(barr);

                    Bitmap curThumb = BitmapFactory.decodeStream(bitm);

                    avatarImage.setImageBitmap(curThumb);

                    // Marks the avatar as changed so the next save includes it through
                    // buildPhotoBytes.
                    photoChanged = true;
                    // Returning here skips the catch block's toast and the case's break.
                    return;
                } catch (Exception e) {
                    // A null Uri, an unreadable stream or a bitmap that fails to decode all end
                    // here with a generic toast, and photoChanged stays unchanged.
                    Toast.makeText(getContext(), "Something went wrong",                            Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CAPTURE_IMAGE:

                // Without an output Uri, the camera intent returns a small bitmap in the "data"
                // extra; that bitmap goes through the same JPEG round trip as a picked image.
                Bitmap bmp = (Bitmap) data.getExtras().get("data");

                 ByteArrayOutputStream stream = new ByteArrayOutputStream();
                 bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                 byte[] barr=stream.toByteArray();

                 ByteArrayInputStream bitm  = new ByteArrayInputStream(barr);

                 Bitmap curThumb = BitmapFactory.decodeStream(bitm);

                avatarImage.setImageBitmap(curThumb);


                photoChanged = true;

                return;

            default:
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers a permission request with code 100; on grant it opens the camera the same way
        // the take-picture button does, and any other request code is ignored.
        if (requestCode == 100) {
            if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(getContext(), "camera permission granted", Toast.LENGTH_LONG).show();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);
            } else {
                Toast.makeText(getContext(), "camera permission denied", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onClick(View view) {

        // The soft keyboard is dismissed before every button action so dialogs and toasts are not
        // hidden behind it.
        hideKeyboard();

        switch (view.getId()){
            // Indices 0, 1 and 2 select the first, second and third balance, and the balance's own
            // label text becomes the dialog's title.
            case R.id.btnBalance1:
                showBalanceDialog(0, true, balance1Label.getText().toString());
                break;

            case R.id.btnBalance2:
                showBalanceDialog(1, true, balance2Label.getText().toString());
                break;

            case R.id.btnBalance3:
                showBalanceDialog(2, true, balance3Label.getText().toString());
                break;

            case R.id.btnSubtractBalance1:
                showBalanceDialog(0, false,balance1Label.getText().toString());
                break;


            case R.id.btnSubtractBalance2:
                showBalanceDialog(1, false,balance2Label.getText().toString());
                break;

            case R.id.btnSubtractBalance3:
                showBalanceDialog(2, false,balance3Label.getText().toString());
                break;

            case R.id.btnTakePicture:

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                startActivityForResult(takePictureIntent, REQUEST_CAPTURE_IMAGE);

                break;

            case R.id.btnBrowse:
                Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
                pickImageIntent.setType("image/*");

                startActivityForResult(pickImageIntent, REQUEST_OPEN_IMAGE);
                break;

            case R.id.btnTakeFingerprint:
                showFingerprintDialog(true);
                break;

            case R.id.btnReadCard:
                // The protocol byte is passed unchanged to ReadCardTask; the contact button sends
                // 2 and the contactless button sends 3.
                startCardRead((byte) 2);
                break;

            case R.id.btnReadCardCL:
                startCardRead((byte) 3);
                break;



            case R.id.btnSaveCard:
                try {
                    // The pin is validated only after a key is known to be loaded, and either
                    // failure has already shown its own message.
                    if (!checkKeyLoaded() || !validatePin()) {
                        break;
                    }

                    String newPin = null;

                    // The pin tag holds the pin as last loaded, so newPin stays null unless the
                    // visible pin text differs from it.
                    if (pinInput != null && pinInput.getVisibility() == View.VISIBLE) {
                        String tmp = pinInput.getText().toString().trim();
                        String oldPin = pinInput.getTag()==null?"":pinInput.getTag().toString().trim();

                        if (!tmp.equals(oldPin)) {
                            newPin = tmp;
                        }
                    }

                    // Arguments are evaluated before the task exists, so if buildPhotoBytes throws
                    // because the photo is too large, no task is created and the catch shows the
                    // message.
                    new SaveCardTask(mainActivity, newCard, collectInputs(personalInputs),
                            collectInputs(freeTextInputs), newPin, buildPhotoBytes()).start();
                    // Reset as soon as the task has started, so a second save without a new photo
                    // sends no photo bytes.
                    photoChanged = false;
                    AppState.reloadPending = false;

                } catch (Exception e) {
                    toast(e.getMessage());
                }
                break;
        }

        view.requestFocus();


    }

    /**
     * Returns null when the avatar has not changed; otherwise it JPEG-encodes the avatar at
     * quality 80 and, if the result exceeds 4096 bytes, rescales it to fit 114x121 and then
     * 100x107, throwing if both are still too large.
     */
    public final byte[] buildPhotoBytes() throws Exception{

        if (!photoChanged) {
            return null;
        }

        byte[] rawImageData;
        // Assumes the avatar holds a BitmapDrawable, which is true after onActivityResult sets a
        // bitmap on it.
        Bitmap bitmap = ((BitmapDrawable) avatarImage.getDrawable()).getBitmap();

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            rawImageData = stream.toByteArray();
        } catch (Exception ex) {
            throw ex;
        }

        // the card holds at most 4096 bytes of photo data
        if (rawImageData.length > 4096) {
            // 1st try
            rawImageData = scaleToJpeg(bitmap, 114, 121);

            // The second attempt scales from the same unscaled bitmap as the first, not from the
            // first attempt's smaller result.
            if (rawImageData.length > 4096) {
                // 2nd try
                rawImageData = scaleToJpeg(bitmap, 100, 107);
                if (rawImageData.length > 4096) {
                    throw new Exception("Photo size is too large. Maximum allowed size is 4 KB");
                }
            }
        }

        return rawImageData;

    }

    /**
     * Scales by the smaller of the two ratios so the image fits inside maxWidth by maxHeight with
     * its aspect kept; for example, a 228x200 bitmap into 114x121 gives ratios 0.5 and 0.605,
     * picks 0.5, and yields 114x100. Smaller images are scaled up the same way.
     */
    public final byte[] scaleToJpeg(Bitmap original, int maxWidth, int maxHeight) throws Exception {
        int width = original.getWidth();
        int height = original.getHeight();

        float scaleWidth = ((float) maxWidth) / width;
        float scaleHeight = ((float) maxHeight) / height;
        // Using the smaller ratio keeps both dimensions within their limits; the larger one would
        // overflow one side.
        float scaleRatio = scaleWidth <= scaleHeight ? scaleWidth : scaleHeight;

        // The casts truncate, so a scaled dimension of 120.9 becomes 120; filtering is on for
        // smoother downscaling.
        Bitmap resized = Bitmap.createScaledBitmap(original, (int)(width * scaleRatio), (int)(height * scaleRatio), true);

        // The avatar is replaced by the scaled bitmap, so the screen shows exactly what will be
        // written to the card.
        avatarImage.setImageBitmap(resized);

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            resized.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return stream.toByteArray();
        } catch (Exception ex) {
            throw ex;
        }

    }

    /**
     * Failures are swallowed, for example when the fragment has no view or activity yet, because
     * hiding the keyboard is cosmetic.
     */
    public final void hideKeyboard(){

        try {
            InputMethodManager inputManager  =
                    (InputMethodManager)getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getView().
                    getWindowToken(),0);

        }catch (Exception ex){

        }


    }



    /**
     * Stores each visible input's trimmed text in its tag as the baseline that collectInputs later
     * compares against; hidden or null inputs keep their old tag.
     */
    public final void saveInputTags(EditText[] views) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null && views[i].getVisibility() == View.VISIBLE) {
                views[i].setTag(views[i].getText().toString().trim());
            }
        }
    }


    /**
     * Results are always shown in red; the method does nothing before onCreateView has bound
     * resultText.
     */
    public void showResult(String text){
        if (resultText != null) {
            resultText.setText(text);
            resultText.setTextColor(Color.RED);
        }
    }

    /**
     * Writes into the fingerprint dialog's error line only while that dialog is open; otherwise
     * the text is dropped.
     */
    public void showError(String text){

        try {
            if (fingerprintDialogView != null) {

                TextView errorText = fingerprintDialogView.findViewById(R.id.txtError);
                if(errorText!=null)
                    errorText.setText(text);
            }
        } catch (Exception e) {
            toast(e.getMessage());
        }
    }

    /**
     * Same contract as showError, targeting the dialog's message line.
     */
    public void showMessage(String text){

        try {

            if(fingerprintDialogView!=null){

                TextView messageText = fingerprintDialogView.findViewById(R.id.txtMessage);
                if(messageText!=null)
                    messageText.setText(text);
            }

        }catch (Exception ex){ toast(ex.getMessage());}
    }

    /**
     * Drives the dialog's progress bar and mirrors the value as text; a value of 42 shows "42 %",
     * since "%%" in the format prints a literal percent sign.
     */
    public void setProgressPercent(int progress){

        try{
            if(fingerprintDialogView!=null){

                TextView messageText = fingerprintDialogView.findViewById(R.id.txtMessage);
                ProgressBar progressBar = fingerprintDialogView.findViewById(R.id.prgBar1);
                progressBar.setProgress(progress);
                messageText.setText(String.format("%d %%", progress));
            }

        }catch (Exception ex){ showError(ex.getMessage());}
    }


    public final void toast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when the pin fields are acceptable for saving; on failure it moves focus to the
     * offending field, toasts the reason and returns false.
     */
    public final boolean validatePin(){


        try {

            String pin   =   pinInput.getText().toString().trim();
            String rePin  =   rePinInput.getText().toString().trim();


            // Leaving both pin fields empty is valid and means the pin is not changed.
            if (pin.length()>0 || rePin.length()>0) {

                // Only the length is checked, so any six characters pass this step.
                if(pin.length()!=6){
                    pinInput.requestFocus();
                    throw new Exception("Enter 6 digits long "+pinLabel.getText().toString());
                }

                if(!pin.equals(rePin)){
                    rePinInput.requestFocus();
                    throw new Exception(pinLabel.getText().toString()+" and "+rePinLabel.getText().toString()+" mis matching");
                }

            }

            return true;

        }catch (Exception ex){

            toast(ex.getMessage());

        }

        return false;
    }

    /**
     * Resets the form and the shared card flags before a new card read, so stale values from a
     * previous card cannot be saved back.
     */
    public void clearForm() {

        AppState.reloadPending = false;
        AppState.cardLoaded = false;
        statusText.setText("");
        resultText.setText("");

        if (pinInput != null) {
            // Setting tags to "" makes the baseline empty, so after a clear any non-empty text
            // counts as changed in collectInputs.
            pinInput.setTag("");
            pinInput.setText("");
        }

        if (rePinInput != null) {
            rePinInput.setTag("");
            rePinInput.setText("");
        }

        clearInputs(personalInputs);
        clearInputs(freeTextInputs);
        clearInputs(balanceInputs);

        if (avatarImage != null) {
            avatarImage.setImageDrawable(null);
            avatarImage.setTag("");
        }

        if (fingerprintImage != null) {
            fingerprintImage.setImageDrawable(null);
            fingerprintImage.setTag("");
        }
    }

    /**
     * Clears both text and baseline tag for each non-null input in the array.
     */
    public final void clearInputs(EditText[] views) {
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].setText("");
                views[i].setTag("");
            }
        }
    }


    /**
     * Closes the fingerprint dialog by simulating its cancel button, which runs the same dismiss
     * path a user tap would, including any pending card reload.
     */
    public void cancelDialog(){
        try {

            if(fingerprintDialogView!=null){

                Button button = fingerprintDialogView.findViewById(R.id.btnCancel);

                if(button!=null)
                    button.performClick();
            }

        }catch (Exception ex){ toast(ex.getMessage());}
    }

    /**
     * Null entries are skipped, so arrays can be built before every view is known to exist.
     */
    public final void  setInputsEnabled(boolean enabled,EditText[] views){

        for(int i=0;i<views.length;i++){

            if(views[i]!=null)
                views[i].setEnabled(enabled);
        }
    }

    /**
     * Returns one slot per input in the same order; a slot is null when the input is null, hidden
     * or unchanged from its tag. For example, text "Smith" with tag "Smith" gives null, while text
     * "Smyth" gives "Smyth".
     */
    public final String[] collectInputs(EditText[] views) {
        String[] items = new String[views.length];

        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                if (views[i].getVisibility() == View.VISIBLE) {
                    String tmp = views[i].getText().toString().trim();
                    String oldTmp = views[i].getTag()==null?"":views[i].getTag().toString().trim();

                    if (tmp.equals(oldTmp)) {
                        tmp = null;
                    }

                    items[i] = tmp;
                }
            }
        }

        return items;
    }


    /**
     * Save and read both need a secret key; without one the user is told in both the result line
     * and a toast, and false stops the caller.
     */
    public final boolean checkKeyLoaded() {
        if (AppState.secretKeySet == false || AppState.secretKey == null) {
            showResult(getString(R.string.set_key));
            toast(getString(R.string.set_key));
            return false;
        }

        return true;
    }

    /**
     * Opens a dialog to add to or subtract from one balance; amountIndex (0 to 2) and the cleaned
     * title are captured by the OK handler and passed to BalanceUpdateTask.
     */
    public final void showBalanceDialog(final int amountIndex, final boolean isAdd, final String operationTitle) {
        // Must be set before the dialog's fields can fire amountWatcher, which reads it to pick
        // between the two net-amount formulas.
        balanceAddMode = isAdd;
        // Strips a trailing run of colons from the label: "Balance 1:" becomes "Balance 1", while
        // "Balance 3 :" becomes "Balance 3 " with its space kept.
        final String title = operationTitle.replaceFirst(":++$", "");

        Context context = getContext();
        // Replacing balanceDialogView here points amountWatcher at this dialog's fields.
        balanceDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_balance, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        dialog.setView(balanceDialogView);

        final EditText txtAmount = balanceDialogView.findViewById(R.id.txtAmount);
        final EditText txtTaxRate = balanceDialogView.findViewById(R.id.txtTaxRate);


        final TextView txtTitle = balanceDialogView.findViewById(R.id.txtTitle);
        final TextView txtError = balanceDialogView.findViewById(R.id.txtError);
        final EditText netAmount = balanceDialogView.findViewById(R.id.txtNetAmount);

        txtTitle.setText(String.format("%1$s %2$s",
                isAdd ? "Add amount to" : "Subtract amount from",
                title));
        txtError.setText("");
        txtAmount.setText("");
        netAmount.setText("");

        txtAmount.requestFocus();

        balanceDialogView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    // Only the computed net amount is submitted, not the raw amount; an empty
                    // field parses as 0 and is rejected just below.
                    double netAmountValue = parseAmount(netAmount);

                    if (netAmountValue <= 0) {
                        throw new Exception(getString(R.string.invalid_amount));
                    }

                    hideKeyboard();
                    personalInfoView.clearFocus();

                    // The net amount is rounded to three decimals before it reaches the task, and
                    // the dialog closes only once the task has started.
                    new BalanceUpdateTask(mainActivity, isAdd, title, amountIndex, roundAmount(netAmountValue)).start();

                    dialog.dismiss();

                } catch (Exception ex) {
                    txtError.setText(ex.getMessage());
                    toast(ex.getMessage());
                }

            }
        });

        balanceDialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                dialog.dismiss();
            }
        });

        // One watcher instance serves both fields, so editing either the amount or the tax rate
        // recomputes the net amount and total tax.
        txtAmount.addTextChangedListener(amountWatcher);

        txtTaxRate.addTextChangedListener(amountWatcher);

        dialog.show();

    }

    /**
     * Recomputes tax and net amount from the balance dialog's amount and tax-rate fields after
     * each edit, showing any problem in the dialog's error line and a toast.
     */
    public TextWatcher amountWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Views are looked up through balanceDialogView on each change, so the watcher always
            // works on the dialog most recently opened.
            TextView txtError = balanceDialogView.findViewById(R.id.txtError);

            try {
                if (!updating) {
                    updating = true;

                    txtError.setText("");

                    EditText txtAmount = balanceDialogView.findViewById(R.id.txtAmount);
                    EditText txtTaxRate = balanceDialogView.findViewById(R.id.txtTaxRate);
                    TextView totalTax = balanceDialogView.findViewById(R.id.txtTotalTax);
                    EditText netAmount = balanceDialogView.findViewById(R.id.txtNetAmount);

                    // An empty amount parses as 0 and is reported as an invalid amount.
                    double amount = parseAmount(txtAmount);

                    if (amount <= 0) {
                        txtAmount.requestFocus();
                        throw new Exception("Please enter correct amount");
                    }

                    // An empty tax rate parses as 0, meaning no tax; only negative rates are
                    // rejected.
                    double taxRate = parseAmount(txtTaxRate);

                    if (taxRate < 0) {
                        txtTaxRate.requestFocus();
                        throw new Exception("Please enter correct tax rate");
                    }

                    // For amount 100 and rate 5, tax is 100 * 5 / 100 = 5, giving a net of 95 in
                    // add mode and 105 in subtract mode.
                    double taxValue = roundAmount(amount * taxRate / 100);

                    // In add mode a tax larger than the amount would make the net negative, which
                    // happens only when the rate is above 100.
                    if (balanceAddMode && taxValue > amount) {
                        throw new Exception("Total tax is exceeding the amount");
                    }

                    double value = balanceAddMode ? amount - taxValue : amount + taxValue;


                    value = roundAmount(value);

                    netAmount.setText(String.valueOf(value));
                    totalTax.setText(String.valueOf(taxValue));
                }
            } catch (Exception ex) {
                toast(ex.getMessage());
                txtError.setText(ex.getMessage());
            } finally {
                // The flag is cleared even after an error, so the next edit is processed again.
                updating = false;
            }
        }
    };



    /**
     * Needs a card read first (AppState.cardInfo set). readFirst true shows registration with two
     * enroll slots; false shows verification against mainActivity.fingerBuffer. While open,
     * fingerprintDialogView is non-null and receives showError, showMessage and setProgressPercent
     * output.
     */
    public void showFingerprintDialog(boolean readFirst) {

        // AppState.cardInfo is set by a card read, so the dialog refuses to open until a card has
        // been read.
        if (AppState.cardInfo == null) {
            toast(getString(R.string.read_first));
            return;
        }

        Context context = getContext();
        fingerprintDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_fingerprint, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog = builder.create();
        dialog.setView(fingerprintDialogView);

        final ImageView fpImage = fingerprintDialogView.findViewById(R.id.ivFP1);
        final TextView txtTitle = fingerprintDialogView.findViewById(R.id.txtTitle);
        final TextView txtMessage = fingerprintDialogView.findViewById(R.id.txtMessage);
        final TextView txtError = fingerprintDialogView.findViewById(R.id.txtError);

        if (readFirst) {
            //register
            txtMessage.setText("Tap Register1 button");

            final Button btnReg1 = fingerprintDialogView.findViewById(R.id.btnReg1);
            final Button btnReg2 = fingerprintDialogView.findViewById(R.id.btnReg2);

            final ImageView fpImage2 = fingerprintDialogView.findViewById(R.id.ivFP2);

            txtTitle.setText(R.string.reg_fp);

            fpImage2.setVisibility(View.VISIBLE);

            fingerprintDialogView.findViewById(R.id.layout_verify).setVisibility(View.GONE);

            txtError.setText("");

            // One listener serves both register buttons: it clears the matching preview image and
            // asks MainActivity to enroll into slot 1 or 2.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        txtError.setText("");

                        if (view.getId() == btnReg1.getId()) {
                            fpImage.setImageDrawable(null);
                            mainActivity.enrollFingerprint(1);
                        } else {

                            fpImage2.setImageDrawable(null);
                            mainActivity.enrollFingerprint(2);
                        }

                    } catch (Exception ex) {
                        txtError.setText(ex.getMessage());
                        toast(ex.getMessage());
                    }
                }
            };

            btnReg1.setOnClickListener(listener);
            btnReg2.setOnClickListener(listener);

        } else {
            //verify

            txtTitle.setText(R.string.verify_fp);

            txtMessage.setText("Tap Verify button");
            fingerprintDialogView.findViewById(R.id.layout_reg).setVisibility(View.GONE);

            Button btnVerify = fingerprintDialogView.findViewById(R.id.btnVerify);

            btnVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Status updates go through the activity's current home fragment rather than
                    // this instance, so they reach whichever fragment holds the open dialog.
                    MainActivity activity = mainActivity;
                    try {
                        activity.getHomeFragment().showError("");
                        activity.getHomeFragment().showMessage(activity.getString(R.string.put_finger));
                        BluetoothLeService service = activity.bleService;
                        int length = activity.fingerBuffer.length;
                        byte[] template = activity.fingerBuffer;
                        ResponseHeader header = new ResponseHeader();
                        // The header's command, sub-command and 32-bit length split into two
                        // 16-bit halves must all be set before the checksum is computed.
                        header.command = -48;
                        header.subCommand = 2;
                        header.dataLength = (short) (length & 0xffff);
                        // `>>` binds tighter than `&`, so this is `0xffff & (length >> 16)`.
                        // Example: a template of 70000 bytes gives dataLength 4464 and
                        // dataLengthHigh 1, because 70000 = 65536 + 4464.
                        header.dataLengthHigh = (short) (0xffff & length >> 16);
                        // Computed after every field is set; any later change to the header fields
                        // would leave the checksum out of date.
                        header.updateChecksum();
                        // 12-byte header followed by the stored template
                        byte[] packet = new byte[length + 12];
                        // The header's bytes are copied into the first 12 positions of the packet,
                        // and the template bytes start at offset 12.
                        System.arraycopy(header.toBytes(), 0, packet, 0, 12);
                        System.arraycopy(template, 0, packet, 12, length);
                        // The whole packet is sent through the BLE service; any exception, such as
                        // a missing template or service, is shown in the dialog's error line.
                        service.writeData(packet);
                    } catch (Exception ex) {
                        activity.getHomeFragment().showError(ex.getMessage());
                    }
                }
            });

        }

        // Runs on every dismissal, whether from the cancel button, cancelDialog or a tap outside
        // the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // The flag is read before it is cleared, so a reload requested by a task while the
                // dialog was open still happens once the dialog closes.
                boolean reloadPending = AppState.reloadPending;

                AppState.reloadPending = false;
                // From here on, progress and message calls from tasks are ignored until a new
                // fingerprint dialog opens.
                fingerprintDialogView = null;

                if (reloadPending) {
                    AppState.reloadPending = false;
                    new ReloadCardTask(mainActivity).start();
                }
            }
        });

        // The cancel button only dismisses; the reload and cleanup happen in the dismiss listener
        // above.
        fingerprintDialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Starts a card read using the given protocol byte, but only once a secret key is loaded.
     */
    public final void startCardRead(byte protocol) {

        if (!checkKeyLoaded()) {
            return;
        }

        // The form is cleared before the task starts, so the read's results fill an empty form
        // instead of being mixed with old values.
        clearForm();
        // A photo picked before the read must not be saved over the card's own photo.
        photoChanged = false;
        new ReadCardTask(mainActivity, protocol).start();
    }

    /**
     * Parses an input's trimmed text as a double; empty or missing text gives 0 instead of an
     * error, and negative numbers pass through for callers to check.
     */
    public static double parseAmount(EditText txt) throws Exception {
        double value = 0;

        try {
            if (txt.getText() != null && !txt.getText().toString().trim().isEmpty()) {
                value = Double.parseDouble(txt.getText().toString().trim());
            }
        } catch (Exception ex) {
            // Any parse failure is rethrown with a short message that the balance dialog can show
            // directly to the user.
            throw new Exception("Invalid value");
        }

        return value;
    }

    /**
     * Rounds to at most three decimals by formatting and parsing back; for example, 2.34567
     * becomes "2.346" and then 2.346.
     */
    public static double roundAmount(double value) {
        DecimalFormat df = new DecimalFormat();
        // US symbols make the decimal separator a dot, so Double.parseDouble can read the
        // formatted text back in any device locale.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
        df.setMaximumFractionDigits(3);
        df.setGroupingUsed(false);

        // With grouping off, large values such as 1234567.891 format without separators that
        // parseDouble would reject.
        return Double.parseDouble(df.format(value));
    }
}
