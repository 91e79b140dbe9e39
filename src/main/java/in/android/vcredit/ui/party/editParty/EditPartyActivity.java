/*
 * Edits a single stored party. readIntentExtras loads the party by id into PartyEditViewModel.
 * initViews copies its values into the form and wires the listeners. observeViewModel renders the
 * LiveData the view model publishes: field errors, the interest-term list and visibility flags.
 * Text watchers push every edit straight back into the view model, so it holds the form state and
 * the activity only draws it. Saving validates and builds the party, and only a success code
 * returns RESULT_OK with an update flag. Deleting asks for confirmation and then opens
 * MainActivity with CLEAR_TOP. An optional interest section lets the user pick an existing term or
 * enter a new rate and after-charge factor, each with a period from the same option list.
 */
package in.android.vcredit.ui.party.editParty;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.h.TransactionAdapter;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.util.DecimalInputFilter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.PermissionHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the click listener for every view registered in initViews and the row-selection
 * listener for the interest-term adapter.
 */
public class EditPartyActivity extends BaseActivity<PartyEditViewModel> implements TransactionAdapter.OnTermSelectedListener {

    private View toolbarView;

    private ImageView partyPicView, addImageIcon, backIcon, afterChargeDropDownIcon, interestPeriodDropDownIcon;

    private TextView addPartyImageText, titleText, addNoteText, enableInterestText, addNewTermText, selectedInterestTermText, errorText;

    /**
     * The layout ids of these wrappers are what InputErrorWatcher switches on to pick the
     * view-model setter, so each layout must keep its id.
     */
    private TextInputLayout partyNameLayout, phoneNumberLayout, emailLayout, addressLayout, noteLayout;

    private EditText partyNameInput, phoneNumberInput, emailInput, addressInput, noteInput, interestRateInput, afterChargeFactorInput;

    private Button deleteButton, saveButton, confirmButton;

    private SwitchCompat enableInterestSwitch;

    private ConstraintLayout interestTermLayout;

    private RecyclerView interestTermList;

    private Spinner interestPeriodSpinner, afterChargePeriodSpinner;

    private Group addInterestTermGroup;

    /**
     * Created only in setupInterestTerms, which runs only when the party has interest. It stays
     * null otherwise, which is why the list observer checks it before use.
     */
    protected TransactionAdapter interestTermAdapter;

    /**
     * Routes back presses through finishWithTransition so they play the slide-down animation. No
     * result is set on this path, so the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finishWithTransition();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_party;
    }

    /**
     * Single dispatcher for every clickable view. The toolbar and back icon share the back
     * behaviour, and the two image-picker views share one chooser.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.viewToolbar:
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.ivPartyPic:
                // A one-element array lets the anonymous dialog listener below change the captured
                // bitmap, since a plain local would have to be effectively final.
                final Bitmap[] imageHolder = {viewModel.getImage()};
                // Zoom opens only when the view model holds a picture, so tapping the placeholder
                // drawable does nothing here.
                if (imageHolder[0] != null) {
                    DialogHelper.showZoomImage(this, imageHolder[0], new DialogHelper.DialogActionListener() {
                        @Override
                        public void onPrimaryClick() {
                            // The primary dialog action removes the picture. It clears the view
                            // model first so a later save does not keep the old bitmap, then
                            // resets the view and the label to "add".
                            imageHolder[0] = null;
                            viewModel.setImage((Bitmap) null);
                            partyPicView.setImageBitmap(imageHolder[0]);
                            addPartyImageText.setText(getString(R.string.add_party_pic));
                        }

                        @Override
                        public void onSecondaryClick() {
                            // The secondary action reopens the source chooser, using the shared
                            // imagePickerListener rather than the inline one below.
                            AnalyticsTracker.trackSimpleEvent("PARTY_EDIT_BUTTON_CLICKED_PROFILE_PIC");
                            DialogHelper.showImageUploadChooser(EditPartyActivity.this, imagePickerListener);
                        }
                    });
                }
                break;
            case R.id.tvAddPartyImage:
            case R.id.ivAddImage:
                AnalyticsTracker.trackSimpleEvent("PARTY_EDIT_BUTTON_CLICKED_PROFILE_PIC");
                // This inline listener matches imagePickerListener except that its gallery branch
                // also lists CAMERA among the requested permissions.
                DialogHelper.showImageUploadChooser(this, new DialogHelper.ItemSelectedListener() {
                    @Override
                    public void onItemSelected(String item) {
                        if (item.equalsIgnoreCase(getString(R.string.camera_image_picker))) {
                            // When requestPermissions returns false the camera opens at once.
                            // Otherwise opening waits for onRequestPermissionsResult with request
                            // code 2.
                            if (!PermissionHelper.requestPermissions(2,
                                    EditPartyActivity.this,
                                    android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                openCamera();
                            }
                        } else if (item.equalsIgnoreCase(getString(R.string.gallery_image_picker))) {
                            getString(R.string.galleryPermissionRequestMessage);
                            if (!PermissionHelper.requestPermissions(1004,
                                    EditPartyActivity.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.CAMERA)) {
                                openGallery();
                            }
                        }
                    }
                });
                break;
            case R.id.btnCancel:
                // The customer label from ShareHelper fills both the title and the message
                // placeholders, so the wording follows whatever the app calls a party.
                DialogHelper.showAlertDialog(this,
                        getString(R.string.delete_party, ShareHelper.getCustomerLabel(false)),
                        getString(R.string.are_you_sure_you_want_to_delete_party, ShareHelper.getCustomerLabel(false)),
                        getString(R.string.yes), getString(R.string.no), new DialogHelper.DialogActionListener() {
                            @Override
                            public void onPrimaryClick() {
                                // The status code is shown whatever its value. withExtra runs
                                // before showError, in the same order saveParty uses.
                                StatusCode code = viewModel.deleteParty();
                                code.withExtra(ShareHelper.getCustomerLabel(false));
                                EditPartyActivity.this.showError(code);
                                // Only the delete-success code navigates. If MainActivity is
                                // already in the task, CLEAR_TOP closes the activities above it,
                                // this one included.
                                if (code == StatusCode.ERROR_PARTY_DELETE_SUCCESS) {
                                    AnalyticsTracker.trackSimpleEvent("PARTY_EDIT_BUTTON_CLICKED_DELETE_CONFIRMED");
                                    Intent intent = new Intent(EditPartyActivity.this, MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    EditPartyActivity.this.startActivity(intent);
                                }
                            }

                            @Override
                            public void onSecondaryClick() {

                            }
                        });
                break;
            case R.id.btnSave:
                // If a new interest term has been typed but not confirmed, the user is warned
                // first. Yes goes on to saveParty, which does not save the pending term; No leaves
                // the form untouched.
                if (viewModel.hasInterestInput()) {
                    DialogHelper.showAlertDialog(this,
                            getString(R.string.label_warning),
                            getString(R.string.discard_interest_term_changes),
                            getString(R.string.yes),
                            getString(R.string.no), new DialogHelper.DialogActionListener() {
                                @Override
                                public void onPrimaryClick() {
                                    saveParty();
                                }

                                @Override
                                public void onSecondaryClick() {

                                }
                            });
                } else {
                    saveParty();
                }
                break;
            // ivDropDown opens the interest-period spinner and ivDropDown2 the after-charge
            // spinner. The icons only forward clicks, so their spinners must already have
            // adapters.
            case R.id.ivDropDown:
                interestPeriodSpinner.performClick();
                break;
            case R.id.ivDropDown2:
                afterChargePeriodSpinner.performClick();
                break;
            // saveInterest runs only after validateInterest passes, and its status is then shown.
            // A failed validation does nothing further in this method.
            case R.id.btnConfirm:
                if (viewModel.validateInterest()) {
                    showError(viewModel.saveInterest());
                }
                break;
            // Tapping the summary asks the view model to refresh visibility. The observer on
            // getInterestVisibleLive does the actual showing and hiding.
            case R.id.tvSelectedInterestTerm:
                viewModel.refreshInterestVisibility();
                break;
            // Resets the new-term form. clearNewInterest runs first; the setText("") calls then
            // fire the watchers, which write empty strings back into the view model. Spinner
            // positions come from the view model's new-term defaults. The list and the add link
            // are hidden while the entry group is shown.
            case R.id.tvAddNew:
                viewModel.clearNewInterest();
                interestRateInput.setText("");
                afterChargeFactorInput.setText("");
                interestPeriodSpinner.setSelection(viewModel.getNewInterestPeriod(), false);
                afterChargePeriodSpinner.setSelection(viewModel.getNewInterestDurationUnit(), false);
                interestTermList.setVisibility(View.GONE);
                addInterestTermGroup.setVisibility(View.VISIBLE);
                addNewTermText.setVisibility(View.GONE);
                break;
            // The note field stays hidden until requested, unless initViews found an existing
            // note. Nothing on this screen hides it again.
            case R.id.tvAddNote:
                noteLayout.setVisibility(View.VISIBLE);
                addNoteText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Request codes 2 and 1004 must match the ones passed to PermissionHelper in the picker
     * listeners. Only the first grant result is checked: CAMERA for code 2, and for 1004 the first
     * permission in the gallery request. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 2: camera request, 1004: gallery request
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
                break;
            case 1004:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
        }
        // The super call runs for every request code, including ones this switch ignores.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * overridePendingTransition must come right after finish for the custom exit animation to
     * apply to this close.
     */
    private void finishWithTransition() {
        finish();
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }

    /**
     * saveParty stops silently when validateParty fails. Any status other than
     * ERROR_PARTY_UPDATE_SUCCESS is shown and leaves the screen open. On success the result intent
     * carries "_extra_update_party_details" set to true with RESULT_OK.
     */
    private void saveParty() {
        if (viewModel.validateParty()) {
            StatusCode code = viewModel.buildParty();
            code.withExtra(ShareHelper.getCustomerLabel(false));
            showError(code);
            if (code == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                Intent intent = new Intent();
                intent.putExtra("_extra_update_party_details", true);
                setResult(Activity.RESULT_OK, intent);
                finishWithTransition();
            }
        }
    }

    @Override
    protected void initViews() {
        // The super call comes first so the base class sets up its own views before this screen
        // looks up its own.
        super.initViews();

        toolbarView = findViewById(R.id.viewToolbar);
        partyPicView = findViewById(R.id.ivPartyPic);
        addImageIcon = findViewById(R.id.ivAddImage);

        addPartyImageText = findViewById(R.id.tvAddPartyImage);
        titleText = findViewById(R.id.tvTitle);
        addNoteText = findViewById(R.id.tvAddNote);
        backIcon = findViewById(R.id.ivBack);
        deleteButton = findViewById(R.id.btnCancel);
        saveButton = findViewById(R.id.btnSave);
        interestTermLayout = findViewById(R.id.lytInterestTerm);
        enableInterestSwitch = findViewById(R.id.switchEnableInterest);
        enableInterestText = findViewById(R.id.tvEnableInterest);
        afterChargeDropDownIcon = findViewById(R.id.ivDropDown);
        interestPeriodDropDownIcon = findViewById(R.id.ivDropDown2);
        addNewTermText = findViewById(R.id.tvAddNew);
        selectedInterestTermText = findViewById(R.id.tvSelectedInterestTerm);
        interestTermList = findViewById(R.id.rvInterestTerm);
        addInterestTermGroup = findViewById(R.id.groupAddInterestTerm);
        interestRateInput = findViewById(R.id.etInterestRate);
        interestPeriodSpinner = findViewById(R.id.spinnerInterestPeriod);
        afterChargeFactorInput = findViewById(R.id.etInterestAfterChargeFactor);
        afterChargePeriodSpinner = findViewById(R.id.spinnerInterestAfterChargePeriod);
        errorText = findViewById(R.id.tvError);
        confirmButton = findViewById(R.id.btnConfirm);

        // A stored picture switches the label to "change"; otherwise the placeholder drawable and
        // the "add" label are used.
        if (viewModel.getImage() != null) {
            partyPicView.setImageBitmap(viewModel.getImage());
            addPartyImageText.setText(getString(R.string.change_party_pic));
        } else {
            partyPicView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_dummy_company_logo));
            addPartyImageText.setText(getString(R.string.add_party_pic));
        }

        partyNameLayout = findViewById(R.id.tilPartyName);
        phoneNumberLayout = findViewById(R.id.tilPhoneNumber);
        emailLayout = findViewById(R.id.tilEmail);
        addressLayout = findViewById(R.id.tilAddress);
        noteLayout = findViewById(R.id.tilNote);
        partyNameInput = findViewById(R.id.etPartyName);
        phoneNumberInput = findViewById(R.id.etPhoneNumber);
        emailInput = findViewById(R.id.etEmail);
        addressInput = findViewById(R.id.etAddress);
        noteInput = findViewById(R.id.etNote);
        // These fields are filled before the text watchers are attached at the lines below, so
        // loading them neither clears errors nor writes values back. The phone input reads
        // getAddress, email reads getCity and address reads getPhone, and InputErrorWatcher writes
        // each back through the matching setter.
        partyNameInput.setText(viewModel.getPartyName());
        phoneNumberInput.setText(viewModel.getAddress());
        emailInput.setText(viewModel.getCity());
        addressInput.setText(viewModel.getPhone());
        // The interest-rate input is also filled before setupInterestTerms attaches its watcher.
        interestRateInput.setText(viewModel.getInterestRate());

        // The note comes from getDocumentNumber and is shown expanded only when non-empty;
        // otherwise the "add note" link is shown in its place.
        String partyNote = viewModel.getDocumentNumber();
        if (!TextUtils.isEmpty(partyNote)) {
            noteInput.setText(partyNote);
            noteLayout.setVisibility(View.VISIBLE);
            addNoteText.setVisibility(View.GONE);
        } else {
            noteLayout.setVisibility(View.GONE);
            addNoteText.setVisibility(View.VISIBLE);
        }

        // The switch is set before its listener is attached at the line below, so this initial
        // value does not call setDirty. The current isDirty value must be non-null here, or
        // unboxing fails.
        enableInterestSwitch.setChecked((Boolean) viewModel.getIsDirty().getValue());

        partyNameInput.addTextChangedListener(new InputErrorWatcher(partyNameLayout));
        phoneNumberInput.addTextChangedListener(new InputErrorWatcher(phoneNumberLayout));
        emailInput.addTextChangedListener(new InputErrorWatcher(emailLayout));
        addressInput.addTextChangedListener(new InputErrorWatcher(addressLayout));
        noteInput.addTextChangedListener(new InputErrorWatcher(noteLayout));

        addNoteText.setOnClickListener(this);
        partyPicView.setOnClickListener(this);
        addPartyImageText.setOnClickListener(this);
        addImageIcon.setOnClickListener(this);
        toolbarView.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        addNewTermText.setOnClickListener(this);
        selectedInterestTermText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        afterChargeDropDownIcon.setOnClickListener(this);
        interestPeriodDropDownIcon.setOnClickListener(this);

        titleText.setText(getString(R.string.label_party_details, ShareHelper.getCustomerLabel(false)));
        partyNameLayout.setHint(getString(R.string.hint_party_name, ShareHelper.getCustomerLabel(false)));
        deleteButton.setText(getString(R.string.text_btn_delete));

        // Toggling writes through setDirty. The isDirty observer then shows or hides the term
        // layout.
        enableInterestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                viewModel.setDirty(b);
            }
        });

        // The whole interest section depends on hasInterest. When it is false, setupInterestTerms
        // never runs, so the spinners get no adapter and interestTermAdapter stays null.
        if (viewModel.hasInterest()) {
            interestTermLayout.setVisibility(View.VISIBLE);
            enableInterestText.setVisibility(View.VISIBLE);
            enableInterestSwitch.setVisibility(View.VISIBLE);
            this.setupInterestTerms();
        } else {
            interestTermLayout.setVisibility(View.GONE);
            enableInterestText.setVisibility(View.GONE);
            enableInterestSwitch.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after initViews has looked up the interest views. It also refreshes the summary
     * text right away, before any LiveData emits.
     */
    protected void setupInterestTerms() {
        this.updateInterestSummary();

        // The adapter starts empty; the getInterestListLive observer fills it through updateTerms.
        interestTermAdapter = new TransactionAdapter(new ArrayList<>(), this);
        interestTermList.setAdapter(interestTermAdapter);
        interestTermList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        // DecimalInputFilter limits the rate input using two integer resources: an overall maximum
        // length and a maximum number of digits after the decimal point.
        interestRateInput.setFilters(new InputFilter[]{new DecimalInputFilter(
                getResources().getInteger(R.integer.interest_max_length),
                getResources().getInteger(R.integer.interest_after_decimal_max_length))});
        interestRateInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Guards against a null Editable so the view model receives an empty string rather
                // than null.
                editable = editable != null ? editable : new SpannableStringBuilder("");
                // Any edit hides the shared error text and swaps the red outline back to the
                // normal background.
                errorText.setVisibility(View.GONE);
                interestRateInput.setBackground(ContextCompat.getDrawable(EditPartyActivity.this, R.drawable.bg_btn_light_blue_curved));
                viewModel.setNewInterestRate(editable.toString());
            }
        });

        afterChargeFactorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                editable = editable != null ? editable : new SpannableStringBuilder("");
                errorText.setVisibility(View.GONE);
                afterChargeFactorInput.setBackground(ContextCompat.getDrawable(EditPartyActivity.this, R.drawable.bg_btn_light_blue_curved));
                // The after-charge factor input feeds setNewInterestDuration.
                viewModel.setNewInterestDuration(editable.toString());
            }
        });

        // One adapter over option_period serves both spinners, so the index stored in the view
        // model always means the same period in both.
        ArrayAdapter periodAdapter = new ArrayAdapter<>(this, R.layout.customised_spinner_interest_item, getResources().getStringArray(R.array.option_period));
        periodAdapter.setDropDownViewResource(R.layout.customised_spinner_dropdown_item);

        interestPeriodSpinner.setAdapter(periodAdapter);
        // The spinner starts at the view model's stored period index, and every selection writes
        // the chosen index back.
        interestPeriodSpinner.setSelection(viewModel.getNewInterestPeriod(), false);
        interestPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                viewModel.setNewInterestPeriod(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        afterChargePeriodSpinner.setAdapter(periodAdapter);
        // The after-charge spinner stores its index through setNewInterestDurationUnit.
        afterChargePeriodSpinner.setSelection(viewModel.getNewInterestDurationUnit(), false);
        afterChargePeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                viewModel.setNewInterestDurationUnit(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * An empty or zero rate shows "none". Otherwise, for example, rate "12", period index 0,
     * duration "3" and unit index 1 format value_interest_term with 12.0, option_period[0], 3 and
     * option_period[1]. The rate must parse as a double and, when non-zero, the duration as an
     * int, or parsing throws NumberFormatException.
     */
    protected void updateInterestSummary() {
        String interest = viewModel.getInterestRate();
        if (TextUtils.isEmpty(interest) || Double.parseDouble(interest) == 0) {
            selectedInterestTermText.setText(getString(R.string.none));
        } else {
            String interestText = getString(R.string.value_interest_term,
                    Double.parseDouble(interest),
                    StringResources
                            .getStringArray(R.array.option_period)[viewModel.getInterestPeriod()],
                    Integer.parseInt(viewModel.getInterestDuration()),
                    StringResources
                            .getStringArray(R.array.option_period)[viewModel.getInterestDurationUnit()]);
            selectedInterestTermText.setText(interestText);
        }
    }

    @Override
    protected void readIntentExtras() {
        // Without the "_extra_party_id" extra no party is loaded.
        if (getIntent() != null && getIntent().hasExtra("_extra_party_id")) {
            int partyId = getIntent().getIntExtra("_extra_party_id", -1);
            viewModel.loadParty(partyId);
        }
    }

    @Override
    protected void initViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this activity, so it survives
        // configuration changes and its form state with it.
        viewModel = ViewModelProviders.of(this)
                .get(PartyEditViewModel.class);
    }

    protected boolean shouldShowProgress() {
        return false;
    }

    protected boolean isAutoRefreshEnabled() {
        return false;
    }

    // The screen draws its own toolbar (viewToolbar) and has no drawer
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void observeViewModel() {
        // When isDirty turns true the term layout is shown and the term picker collapses through
        // setInterestVisible(false). When it turns false the layout is hidden.
        viewModel.getIsDirty().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                interestTermLayout.setVisibility(aBoolean ? View.VISIBLE : View.GONE);
                if (aBoolean) {
                    viewModel.setInterestVisible(false);
                }
            }
        });

        // Each field-error observer enables and shows the error on its layout. InputErrorWatcher
        // clears it again on the next edit of that field.
        viewModel.getNameError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                partyNameLayout.setErrorEnabled(true);
                partyNameLayout.setError(statusCode.getMessage());
            }
        });

        // getAddressError lands on the phone-number layout, the same field whose input reads and
        // writes the address value.
        viewModel.getAddressError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                phoneNumberLayout.setErrorEnabled(true);
                phoneNumberLayout.setError(statusCode.getMessage());
            }
        });

        // City errors appear on the email layout, and phone errors (below) on the address layout,
        // matching the input pairing in initViews.
        viewModel.getCityError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                emailLayout.setErrorEnabled(true);
                emailLayout.setError(statusCode.getMessage());
            }
        });

        viewModel.getPhoneError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                addressLayout.setErrorEnabled(true);
                addressLayout.setError(statusCode.getMessage());
            }
        });

        viewModel.getDocumentError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                noteLayout.setErrorEnabled(true);
                noteLayout.setError(statusCode.getMessage());
            }
        });

        // SUCCESS clears the error state. Any other code shows its message in errorText, focuses
        // the rate input and gives it a red outline. The rate and duration errors share one
        // errorText, so the later message replaces the earlier one.
        viewModel.getNewInterestError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                // Skips rendering when the view is missing.
                if (interestRateInput != null) {
                    if (statusCode != StatusCode.SUCCESS) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(statusCode.getMessage());
                        interestRateInput.requestFocus();
                        interestRateInput.setBackground(ContextCompat.getDrawable(EditPartyActivity.this, R.drawable.bg_btn_light_blue_curved_outline_red));
                    } else {
                        errorText.setVisibility(View.GONE);
                        interestRateInput.setBackground(ContextCompat.getDrawable(EditPartyActivity.this, R.drawable.bg_btn_light_blue_curved));
                    }
                }
            }
        });

        viewModel.getNewInterestDurationError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode statusCode) {
                if (afterChargeFactorInput != null) {
                    if (statusCode != StatusCode.SUCCESS) {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(statusCode.getMessage());
                        afterChargeFactorInput.requestFocus();
                        afterChargeFactorInput.setBackground(ContextCompat.getDrawable(EditPartyActivity.this, R.drawable.bg_btn_light_blue_curved_outline_red));
                    } else {
                        errorText.setVisibility(View.GONE);
                        afterChargeFactorInput.setBackground(ContextCompat.getDrawable(EditPartyActivity.this, R.drawable.bg_btn_light_blue_curved));
                    }
                }
            }
        });

        // Builds an InterestTerm from the currently applied rate, period, duration and unit, and
        // passes it to updateTerms with the list. The period index goes into setChargeFactor and
        // the duration unit into setTimePeriod. The rate and duration strings must parse as
        // numbers whenever this list emits.
        viewModel.getInterestListLive().observe(this, new Observer<List<InterestTerm>>() {
            @Override
            public void onChanged(List<InterestTerm> interestTerms) {
                if (interestTermAdapter != null) {
                    InterestTerm term = new InterestTerm();
                    term.setInterestRate(Double.parseDouble(viewModel.getInterestRate()));
                    term.setChargeFactor(viewModel.getInterestPeriod());
                    term.setMinimumTerm(Integer.parseInt(viewModel.getInterestDuration()));
                    term.setTimePeriod(viewModel.getInterestDurationUnit());
                    interestTermAdapter.updateTerms(interestTerms, term);
                }
            }
        });

        // The summary text is refreshed on every change. False collapses the picker and shows a
        // down arrow; true shows the list, the "add new" link and an up arrow. The entry group is
        // hidden either way, so the new-term form appears only through tvAddNew.
        viewModel.getInterestVisibleLive().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                EditPartyActivity.this.updateInterestSummary();
                if (!aBoolean) {
                    interestTermList.setVisibility(View.GONE);
                    addInterestTermGroup.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    addNewTermText.setVisibility(View.GONE);
                    selectedInterestTermText.setTextColor(ContextCompat.getColor(EditPartyActivity.this, R.color.ftu_black));
                    selectedInterestTermText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_grey, 0);
                } else {
                    interestTermList.setVisibility(View.VISIBLE);
                    addInterestTermGroup.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    addNewTermText.setVisibility(View.VISIBLE);
                    selectedInterestTermText.setTextColor(ContextCompat.getColor(EditPartyActivity.this, R.color.grey_shade_two));
                    selectedInterestTermText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                }
            }
        });
    }

    /**
     * Used from the zoom dialog's secondary action. Its gallery branch requests only the two
     * storage permissions.
     */
    private DialogHelper.ItemSelectedListener imagePickerListener = new DialogHelper.ItemSelectedListener() {
        @Override
        public void onItemSelected(String item) {
            if (item.equalsIgnoreCase(getString(R.string.camera_image_picker))) {
                if (!PermissionHelper.requestPermissions(2,
                        EditPartyActivity.this,
                        android.Manifest.permission.CAMERA,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openCamera();
                }
            } else if (item.equalsIgnoreCase(getString(R.string.gallery_image_picker))) {
                getString(R.string.galleryPermissionRequestMessage);
                if (!PermissionHelper.requestPermissions(1004,
                        EditPartyActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openGallery();
                }
            }
        }
    };

    /**
     * Called with the picked image. It keeps the view model, the picture view and the label in
     * step, so a save includes the new bitmap.
     */
    @Override
    protected void setPartyPicture(Bitmap bitmap) {
        viewModel.setImage(bitmap);
        partyPicView.setImageBitmap(bitmap);
        addPartyImageText.setText(getString(R.string.change_party_pic));
    }

    /**
     * Applies the tapped row through setInterest. The summary and collapsed state are then
     * re-rendered by the observers, from whatever the view model publishes.
     */
    @Override
    public void onTermSelected(InterestTerm term) {
        viewModel.setInterest(term);
    }

    /**
     * One watcher is created per form field. It clears that field's error on each edit and stores
     * the trimmed text in the view model, picking the setter by the layout's id.
     */
    private class InputErrorWatcher implements TextWatcher {

        private TextInputLayout inputLayout;

        InputErrorWatcher(TextInputLayout layout) {
            inputLayout = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The text is trimmed before storing, so " 42 " becomes "42", and a null or empty
            // Editable becomes "".
            String value = !TextUtils.isEmpty(editable) ? editable.toString().trim() :"";
            // The error is cleared on any edit, before the value is stored, so a stale message
            // never stays under changed text.
            inputLayout.setErrorEnabled(false);
            inputLayout.setError("");

            // A layout whose id matches none of the cases only has its error cleared; nothing is
            // stored.
            switch (inputLayout.getId()) {
                case R.id.tilPartyName:
                    viewModel.setPartyName(value);
                    break;
                case R.id.tilPhoneNumber:
                    viewModel.setAddress(value);
                    break;
                case R.id.tilEmail:
                    viewModel.setCity(value);
                    break;
                case R.id.tilAddress:
                    viewModel.setPhone(value);
                    break;
                case R.id.tilNote:
                    viewModel.setDocumentNumber(value);
                    break;
            }
        }
    }
}
