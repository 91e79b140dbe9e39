/*
 * Runs a business-profile screen where the company's name, phone, email, address and logo are
 * edited beside a preview card that mirrors them. Each keystroke goes through FieldTextWatcher
 * into the view model and onto the matching card label. The share button first validates, then
 * opens a share panel over a tap-catching overlay. Each share target hides empty card rows,
 * captures the card to a PNG and hands it to Gmail, a generic chooser or WhatsApp, then closes the
 * panel through the overlay's click path. The view model's editing flag and the panel's visibility
 * together hold whether sharing is open, and back, cancel and the overlay all close it.
 */
package in.android.vcredit.ui.profile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.PermissionHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.WhatsAppShare;
import in.android.vcredit.i.t.ShareHelper;

import java.io.File;

/**
 * Screen for editing company details and sharing them as a card image; every clickable child
 * reports to this activity's onClick, which dispatches by view id.
 */
public class BusinessProfileActivity extends BaseActivity<CompanyDetailsViewModel> {

    /**
     * Panel of share targets; onBackPressed checks its visibility to decide whether back should
     * only close the panel.
     */
    private ConstraintLayout shareLayout;
    private CardView businessCardView;
    /**
     * Overlay behind the share panel; while it is visible with this activity as its listener, a
     * tap outside the panel reaches the viewNonClickable case and closes sharing.
     */
    private View nonClickableOverlay;
    public Toolbar headerToolbar;
    private ImageView companyLogoImage;
    private TextView shareHeadingText;
    private TextView companyNameText;
    private TextView companyEmailText;
    private TextView companyMobileText;
    private TextView companyAddressText;
    /**
     * Form-side logo image, tappable to pick a new logo; companyLogoImage is the copy drawn on the
     * card.
     */
    private ImageView dummyLogoImage;
    private ImageView addLogoImage;
    private ImageView addressIcon;
    private TextView addLogoText;
    private TextInputLayout businessNameLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout addressLayout;
    /**
     * Each input is paired with its TextInputLayout through a FieldTextWatcher, which routes edits
     * by that layout's id.
     */
    private EditText businessNameInput;
    private EditText phoneInput;
    private EditText addressInput;
    private EditText emailInput;
    private ImageView whatsAppIcon;
    private TextView whatsAppText;
    private ImageView smsIcon;
    private TextView smsText;
    private ImageView moreIcon;
    private TextView moreText;
    private FloatingActionButton shareFab;
    private Button cancelButton;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        headerToolbar = findViewById(R.id.lytHeader);
        setToolbarTitle(getString(R.string.title_activity_business_card));
        // The shared toolbar's reminder, share and language actions are hidden on this screen.
        setReminderVisible(false);
        setShareVisible(false);
        setLanguageSelectorVisible(false);
        headerToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.medium_blue));
        toolbarText.setTextColor(ContextCompat.getColor(this, R.color.white));
        toolbarImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_back_white));
        shareIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_white));
        shareLayout = findViewById(R.id.lytShare);
        businessCardView = findViewById(R.id.cvBusinessProfile);
        toolbarText = findViewById(R.id.tvToolbarText);
        nonClickableOverlay = findViewById(R.id.viewNonClickable);

        shareHeadingText = findViewById(R.id.tvShareHeading);
        companyLogoImage = findViewById(R.id.ivCompanyLogo);
        companyNameText = findViewById(R.id.tvCompanyName);
        companyEmailText = findViewById(R.id.tvCompanyEmail);
        companyMobileText = findViewById(R.id.tvCompanyMobile);
        companyAddressText = findViewById(R.id.tvCompanyAddress);
        dummyLogoImage = findViewById(R.id.ivDummyCompanyLogo);
        addLogoImage = findViewById(R.id.ivAddLogo);
        addLogoText = findViewById(R.id.tvAddBusinessLogo);
        addressIcon = findViewById(R.id.ivAddressIcon);

        businessNameLayout = findViewById(R.id.tilBusinessName);
        phoneLayout = findViewById(R.id.tilPhoneNumber);
        emailLayout = findViewById(R.id.tilEmail);
        addressLayout = findViewById(R.id.tilAddress);
        businessNameInput = findViewById(R.id.etBusinessName);
        phoneInput = findViewById(R.id.etPhoneNumber);
        emailInput = findViewById(R.id.etEmail);
        addressInput = findViewById(R.id.etAddress);

        whatsAppIcon = findViewById(R.id.ivWhatsApp);
        whatsAppText = findViewById(R.id.tvWhatsApp);
        smsIcon = findViewById(R.id.ivSms);
        smsText = findViewById(R.id.tvSms);
        moreIcon = findViewById(R.id.ivMore);
        moreText = findViewById(R.id.tvMore);
        // The SMS slot is relabelled as Gmail while keeping its ivSms/tvSms ids, which onClick
        // maps to the Gmail share branch.
        smsIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_gmail));
        smsText.setText(getString(R.string.gmail));
        whatsAppIcon.setOnClickListener(this);
        whatsAppText.setOnClickListener(this);
        smsIcon.setOnClickListener(this);
        smsText.setOnClickListener(this);
        moreIcon.setOnClickListener(this);
        moreText.setOnClickListener(this);

        shareFab = findViewById(R.id.fabShare);
        cancelButton = findViewById(R.id.btnCancel);
        saveButton = findViewById(R.id.btnSave);

        shareHeadingText.setText(getString(R.string.share_business_card));
        // Restores the share panel when the view model still reports editing, for example after
        // recreation, since the activity-scoped view model outlives the views.
        shareLayout.setVisibility(viewModel.isEditing() ? View.VISIBLE : View.GONE);
        if (viewModel.isEditing()) {
            nonClickableOverlay.setVisibility(View.VISIBLE);
            nonClickableOverlay.setOnClickListener(this);
        }
        shareLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.light_blue));

        // Fields are filled before the watchers are attached, so these setText calls do not fire
        // afterTextChanged and write the values back into the view model.
        populateFields();
        businessNameInput.addTextChangedListener(new FieldTextWatcher(businessNameLayout));
        phoneInput.addTextChangedListener(new FieldTextWatcher(phoneLayout));
        emailInput.addTextChangedListener(new FieldTextWatcher(emailLayout));
        addressInput.addTextChangedListener(new FieldTextWatcher(addressLayout));

        dummyLogoImage.setOnClickListener(this);
        addLogoImage.setOnClickListener(this);
        shareFab.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addLogoText.setOnClickListener(this);
    }

    /**
     * Back first closes an open share panel, then asks before dropping unsaved changes, and only
     * otherwise falls through to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        if (shareLayout != null && shareLayout.getVisibility() == View.VISIBLE) {
            // Reuses the overlay's click handling to close the panel, so its rules stay in one
            // place.
            nonClickableOverlay.performClick();
            return;
        }
        if (viewModel.hasUnsavedChanges()) {
            DialogHelper.showAlertDialog(this,
                    getString(R.string.label_warning),
                    getString(R.string.disacrd_changes),
                    getString(R.string.yes),
                    getString(R.string.no), new DialogHelper.DialogActionListener() {
                        @Override
                        public void onPrimaryClick() {
                            // Yes ends the screen without saving; No leaves everything as it was.
                            finish();
                        }

                        @Override
                        public void onSecondaryClick() {

                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the keyboard before any handling, dispatches on the clicked view's id, and always ends
     * by passing the click to the base class.
     */
    @Override
    public void onClick(View v) {
        in.android.vcredit.util.ShareHelper.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.ivAddLogo:
            case R.id.tvAddBusinessLogo:
            case R.id.ivDummyCompanyLogo: {
                AnalyticsTracker.trackSimpleEvent("COMPANY_PROFILE_BUTTON_CLICKED_LOGO");
                DialogHelper.showImageUploadChooser(this, new DialogHelper.ItemSelectedListener() {
                    @Override
                    public void onItemSelected(String item) {
                        // The chooser reports the label that was picked, so it is matched against
                        // the localized picker strings without regard to case.
                        if (item.equalsIgnoreCase(getString(R.string.camera_image_picker))) {
                            // If the call returns false, the camera opens at once; otherwise
                            // opening waits for onRequestPermissionsResult with request code 2.
                            if (!PermissionHelper.requestPermissions(
                                    2,
                                    BusinessProfileActivity.this,
                                    android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                            )) {
                                openCamera();
                            }
                        } else if (item.equalsIgnoreCase(getString(R.string.gallery_image_picker))) {
                            getString(R.string.galleryPermissionRequestMessage);
                            // Must match the code checked in onRequestPermissionsResult for the
                            // gallery path.
                            int requestCode = 1004;
                            if (!PermissionHelper.requestPermissions(
                                    requestCode,
                                    BusinessProfileActivity.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.CAMERA
                            )) {
                                openGallery();
                            }
                        }
                    }
                });
                break;
            }

            case R.id.fabShare: {
                AnalyticsTracker.trackSimpleEvent("COMPANY_PROFILE_BUTTON_CLICKED_SHARE");
                // Sharing needs valid fields plus at least one of mobile or email; a failure of
                // the second check shows a toast and leaves the panel closed.
                boolean isValid = viewModel.validateFields();
                if (isValid) {
                    boolean isValidContact = viewModel.hasValidContact();
                    if (isValidContact) {
                        // The editing flag lives in the view model so initViews can reopen the
                        // panel after recreation.
                        viewModel.setEditing(true);
                        shareLayout.setVisibility(View.VISIBLE);
                        nonClickableOverlay.setVisibility(View.VISIBLE);
                        nonClickableOverlay.setOnClickListener(this);
                    } else {
                        showToast(getString(R.string.ERROR_PLEASE_ENTER_EITHER_MOBILE_OR_EMAIL));
                    }
                }
                break;
            }
            case R.id.btnSave: {
                AnalyticsTracker.trackSimpleEvent("COMPANY_PROFILE_BUTTON_CLICKED_SAVE");
                boolean isValid = viewModel.validateFields();
                if (isValid) {
                    // The screen closes only on the success status; every other code is shown
                    // through showError and the form stays open for correction.
                    StatusCode statusCode = viewModel.saveCompanyDetails();
                    showError(statusCode);
                    if (statusCode == StatusCode.ERROR_COMPANY_DETAILS_SAVE_SUCCESS) {
                        finish();
                    }
                }
                break;
            }
            case R.id.btnCancel: {
                onBackPressed();
                break;
            }

            //capture view to bitmap and share through Gmail
            case R.id.ivSms:
            case R.id.tvSms: {
                try {
                    AnalyticsTracker.trackEventValue("COMPANY_PROFILE_BUTTON_CLICKED_SHARE", "GMAIL");
                    // Empty phone, email or address rows are hidden before the capture so the
                    // image has no blank lines; closing the panel makes them visible again.
                    setDetailsHidden(true);
                    File imageToShare = ShareHelper.captureViewToFile(businessCardView, "Business_Card.png");
                    ShareHelper.sendViaGmail(getString(R.string.business_card),
                            getString(R.string.please_save_my_business_card, AppPreferences.getInstance().getBusinessCardReferralLink()),
                            "", BusinessProfileActivity.this, ShareHelper.TYPE_IMAGE, imageToShare);

                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();

                }
                // Closes the panel whether or not sending worked, which also restores the hidden
                // rows.
                nonClickableOverlay.performClick();
                break;
            }
            //capture view to bitmap and share through other apps
            case R.id.ivMore:
            case R.id.tvMore: {
                try {
                    AnalyticsTracker.trackEventValue("COMPANY_PROFILE_BUTTON_CLICKED_SHARE", "MORE");
                    setDetailsHidden(true);
                    File imageToShare = ShareHelper.captureViewToFile(businessCardView, "Business_Card.png");
                    // This target takes a path string instead of the File; getCanonicalPath may
                    // throw IOException, which the catch below handles.
                    ShareHelper.sendEmailWithAttachment(imageToShare.getCanonicalPath(), getString(R.string.business_card),
                            getString(R.string.please_save_my_business_card, AppPreferences.getInstance().getBusinessCardReferralLink()),
                            "", BusinessProfileActivity.this, ShareHelper.TYPE_IMAGE);

                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();

                }
                nonClickableOverlay.performClick();
                break;
            }
            //capture view to bitmap and share through whatsApp
            case R.id.ivWhatsApp:
            case R.id.tvWhatsApp:
                // Uses the same capture as the other targets and passes the referral-link message
                // to WhatsApp along with the image.
                AnalyticsTracker.trackEventValue("COMPANY_PROFILE_BUTTON_CLICKED_SHARE", "WHATSAPP");

                setDetailsHidden(true);

                File imageToShare = ShareHelper.captureViewToFile(businessCardView, "Business_Card.png");
                WhatsAppShare.shareFileViaWhatsApp(this, "", imageToShare, getString(R.string.please_save_my_business_card, AppPreferences.getInstance().getBusinessCardReferralLink()));
                nonClickableOverlay.performClick();
                break;
            //tapping the overlay behind the share options closes them
            case R.id.viewNonClickable: {
                // Rows are restored only when editing was on. The overlay is hidden and its
                // listener removed either way, so it stops catching taps until the panel opens
                // again.
                if (viewModel.isEditing()) {
                    viewModel.setEditing(false);
                    shareLayout.setVisibility(View.GONE);
                    setDetailsHidden(false);
                }
                nonClickableOverlay.setVisibility(View.GONE);
                nonClickableOverlay.setOnClickListener(null);
                break;
            }

            default:
                break;
        }
        // Reached for every click, so a share tap reaches the base class twice: once for the
        // overlay through performClick and once for the tapped view.
        super.onClick(v);
    }


    /**
     * Only the first grant result is checked, which is CAMERA for code 2 and
     * WRITE_EXTERNAL_STORAGE for 1004, following the order each request lists. An empty result
     * array, as when the request is dismissed, opens nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // 2: camera request, 1004: gallery request
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }
        } else if (requestCode == 1004) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Each error stream turns on its layout's error state with the status message;
     * FieldTextWatcher clears it on the next edit of that field.
     */
    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        viewModel.getNameError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                businessNameLayout.setErrorEnabled(true);
                businessNameLayout.setError(statusCode.getMessage());
            }
        });
        viewModel.getPhoneError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(statusCode.getMessage());
            }
        });

        viewModel.getEmailError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(statusCode.getMessage());
            }
        });

        viewModel.getAddressError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                // The address error also moves focus to its input, which none of the other fields
                // do.
                addressInput.requestFocus();
                addressLayout.setErrorEnabled(true);
                addressLayout.setError(statusCode.getMessage());
            }
        });

    }

    /**
     * Hiding removes only empty rows; showing makes all four views visible again. Example: phone
     * set, email and address empty, hidden true gives mobile still visible while the email text,
     * address text and address icon go GONE.
     */
    private void setDetailsHidden(boolean hidden) {
        if (hidden) {
            if (TextUtils.isEmpty(viewModel.getPhone())) {
                companyMobileText.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(viewModel.getEmail())) {
                companyEmailText.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(viewModel.getAddress())) {
                companyAddressText.setVisibility(View.GONE);
                addressIcon.setVisibility(View.GONE);
            }
        } else {
            companyEmailText.setVisibility(View.VISIBLE);
            companyMobileText.setVisibility(View.VISIBLE);
            companyAddressText.setVisibility(View.VISIBLE);
            addressIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fills the card and the form from the view model. Empty values leave the input untouched and
     * blank the card line, and a missing name shows the hint on the card.
     */
    private void populateFields() {
        String name = viewModel.getName();
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.hint_business_name);
        }
        companyNameText.setText(name);
        // The raw name, possibly empty, goes into the input, so the hint fallback shown on the
        // card never becomes the stored value.
        businessNameInput.setText((viewModel.getName()));
        // The logo label offers "change" when a logo exists and "add" when it is null.
        if (viewModel.getLogo() != null) {
            addLogoText.setText(getString(R.string.change_business_logo));
        } else {
            addLogoText.setText(getString(R.string.add_business_logo));
        }
        if (viewModel.getLogo() != null) {
            companyLogoImage.setImageBitmap(viewModel.getLogo());
            dummyLogoImage.setImageBitmap(viewModel.getLogo());
        } else {
            dummyLogoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_dummy_company_logo));
            dummyLogoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_dummy_company_logo));
        }
        if (!TextUtils.isEmpty(viewModel.getPhone())) {
            companyMobileText.setText(viewModel.getPhone());
            phoneInput.setText(viewModel.getPhone());
        } else {
            companyMobileText.setText("");
        }
        if (!TextUtils.isEmpty(viewModel.getEmail())) {
            companyEmailText.setText(viewModel.getEmail());
            emailInput.setText(viewModel.getEmail());
        } else {
            companyEmailText.setText("");
        }
        if (!TextUtils.isEmpty(viewModel.getAddress())) {
            companyAddressText.setText(viewModel.getAddress());
            addressInput.setText(viewModel.getAddress());
        } else {
            companyAddressText.setText("");
        }

    }


    @Override
    protected void initViewModel() {
        // Scoped to this activity, so the same instance, with its edits and editing flag, survives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(CompanyDetailsViewModel.class);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    /**
     * No progress UI is used on this screen.
     */
    protected boolean isProgressEnabled() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_business_profile;
    }

    @Override
    protected void readIntentExtras() {
    }

    /**
     * Stores a newly picked logo in the view model and shows it on both the form image and the
     * card.
     */
    @Override
    protected void setPartyPicture(Bitmap bitmap) {
        viewModel.setLogo(bitmap);
        dummyLogoImage.setImageBitmap(bitmap);
        companyLogoImage.setImageBitmap(bitmap);
    }

    /**
     * Keeps one field's view-model value, card label and error state in step with its input; the
     * layout passed in picks the field by id.
     */
    private class FieldTextWatcher implements TextWatcher {

        private TextInputLayout inputLayout;

        FieldTextWatcher(TextInputLayout inputLayout) {
            this.inputLayout = inputLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A null or empty Editable becomes "", so the view model never receives null from
            // here.
            String text = "";
            if (!TextUtils.isEmpty(s)) {
                text = s.toString();
            }
            // Any edit clears that field's validation error straight away.
            inputLayout.setErrorEnabled(false);
            inputLayout.setError("");
            switch (inputLayout.getId()) {
                case R.id.tilAddress:
                    viewModel.setAddress(text);
                    companyAddressText.setText(text);
                    break;
                case R.id.tilBusinessName:
                    viewModel.setName(text);
                    // Same fallback as populateFields: an empty name shows the hint on the card,
                    // while the view model stores "".
                    companyNameText.setText(TextUtils.isEmpty(text) ?
                            getString(R.string.hint_business_name) : text);
                    break;
                // Email, phone and address copy the text to the card unchanged, so clearing an
                // input blanks its card line.
                case R.id.tilEmail:
                    viewModel.setEmail(text);
                    companyEmailText.setText(text);
                    break;
                case R.id.tilPhoneNumber:
                    viewModel.setPhone(text);
                    companyMobileText.setText(text);
                    break;
            }
        }
    }
}
