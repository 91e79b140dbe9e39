/*
 * An abstract screen for entering or editing a transaction: initViews binds the views and attaches
 * listeners that push each edit into the TransactionViewModel, and observeViewModel pushes
 * view-model changes (amount expression, validation results, interest terms, panel visibility)
 * back into the views. initViews reads viewModel, so initViewModel must have run before it, and
 * its last steps must keep their order: labels, then interest inputs (which create
 * interestTermAdapter), then populateFields. Phonebook contacts are loaded on resume, or after the
 * contacts permission (request code 1007) is granted. Photos come from camera or gallery through
 * request codes 2 and 1004, and a picked photo is stored as the view model's receipt.
 */
package in.android.vcredit.ui.h;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.e.ItemData;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.DecimalInputFilter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.PermissionHelper;
import in.android.vcredit.util.ContactLoader;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.service.DelayedMessenger;
import in.android.vcredit.ui.custom.DatePickers;
import in.android.vcredit.ui.custom.NameAutoCompleteAdapter;
import in.android.vcredit.ui.e.BaseActivity;
import in.android.vcredit.ui.txn.calculator.CalculatorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for the transaction form screens. It is the term-selection listener for
 * TransactionAdapter and the one focus listener shared by six inputs; its onClick handles the
 * form's own view ids and then always passes the view on to the base activity.
 */
public abstract class TransactionFormActivity extends BaseActivity<TransactionViewModel> implements TransactionAdapter.OnTermSelectedListener, View.OnFocusChangeListener {

    protected View toolbar; // The container view for toolbar elements
    protected ImageView backButton; // Button to navigate back
    protected TextView titleText; // Title of the activity
    protected ImageView addPhotoButton; // Button to open the attach photo dialog
    protected ImageView txnImage; // Attached photo of the transaction

    protected TextInputLayout partyNameLayout; // Input layout for party's name
    protected AutoCompleteTextView partyNameInput; // Input field for party's contact name
    /**
     * Shown while the party name has text; hidden again when it is tapped or when the name field
     * loses focus.
     */
    protected ImageView addPartyButton;
    protected TextView paymentStatusText;
    protected TextView balanceText;
    protected TextView receivedAmountText;
    protected TextView receivedInterestText;
    protected TextView pendingInterestText;
    protected TextView overdueText;
    protected TextView showHistoryText;

    protected TextInputLayout expressionLayout;
    protected EditText expressionInput; // Input field for amount
    protected TextView amountText; // Result of the entered expression

    protected TextInputLayout phoneLayout; // Input layout for mobile number
    protected EditText phoneInput; // Input field for phone number

    protected TextInputLayout noteLayout; // Input layout for note
    protected EditText noteInput; // Input field for note
    protected TextView addNoteText; // Label that reveals the note input

    protected ConstraintLayout interestTermLayout; // Container layout for interest input
    /**
     * Tapping either drop-down arrow opens its matching spinner through performClick.
     */
    protected ImageView dropDownButton;
    protected ImageView dropDown2Button;
    /**
     * Resets the interest inputs and swaps the term list for the add-term inputs.
     */
    protected TextView addNewText;
    protected RecyclerView calculatorRecycler; // The recycler for calculator keys
    protected TextView selectedInterestTermText; // Label for selected interest term
    /**
     * Lists the saved interest terms; its adapter is filled by the getInterestTermsData observer.
     */
    protected RecyclerView interestTermRecycler;
    /**
     * The rate, period and charge inputs plus the confirm button used to add a new term.
     */
    protected Group addInterestTermGroup;
    protected EditText interestRateInput;
    protected Spinner interestPeriodSpinner;
    protected EditText interestAfterChargeInput;
    protected Spinner interestAfterChargeSpinner;
    /**
     * Shared by the rate and charge-factor inputs, so an edit in either one hides an error raised
     * by the other.
     */
    protected TextView errorText;
    protected Button confirmButton;

    /**
     * A TextView, not an EditText; its text watcher sends every change, including an empty string,
     * to setTransactionDate.
     */
    protected TextView dateInput;
    protected Button saveAndNewButton;
    protected Button saveButton;

    /**
     * Primary items are the sorted account names; the observer in observeViewModel later adds the
     * phonebook names as a secondary group.
     */
    protected NameAutoCompleteAdapter partyAdapter;

    /**
     * Stays null until setupInterestInputs runs; both term observers return early while it is
     * null.
     */
    protected TransactionAdapter interestTermAdapter;
    protected CalculatorAdapter calculatorAdapter; // The adapter for displaying calculator options

    /**
     * Matches the chosen label against the camera and gallery strings, ignoring case. When
     * requestPermissions returns false the camera or gallery opens at once; otherwise opening
     * waits for onRequestPermissionsResult with the same request code, 2 or 1004.
     */
    private DialogHelper.ItemSelectedListener imagePickerListener = new DialogHelper.ItemSelectedListener() {

        @Override
        public void onItemSelected(String item) {
            if (item.equalsIgnoreCase(getString(R.string.camera_image_picker))) {
                if (!PermissionHelper.requestPermissions(2, TransactionFormActivity.this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openCamera();
                }
            } else if (item.equalsIgnoreCase(getString(R.string.gallery_image_picker))) {
                getString(R.string.galleryPermissionRequestMessage);
                if (!PermissionHelper.requestPermissions(1004, TransactionFormActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openGallery();
                }
            }
        }
    };

    // Load the phonebook contacts and pass them to the view model
    private void loadPhonebookContacts() {
        // DelayedMessenger gets a callback pair: nextMessage builds a Message holding the loaded
        // contacts, and onMessage passes them to viewModel.setItems. Called from onResume and
        // after the contacts permission is granted.
        DelayedMessenger.schedule(new DelayedMessenger.MessageCallback() {
            @Override
            public Message nextMessage() {
                // If loading throws, the exception is reported and this message goes out with obj
                // still null, which onMessage then ignores.
                Message message = new Message();

                try {
                    // Fetch the phonebook contents using the loader
                    message.obj = ContactLoader.loadContacts(TransactionFormActivity.this);
                } catch (Exception exception) {
                    CrashReporter.recordException(exception);
                }

                return message;
            }

            @Override
            public void onMessage(Message msg) {
                // A null message, or a message whose obj is null, leaves the view model's items
                // unchanged.
                if (msg == null) return;

                // The cast only checks that obj is a List; the element type is not checked here.
                List<ItemData> numbers = (List<ItemData>) msg.obj;

                if (numbers != null) {
                    // Hand the contacts to the view model
                    viewModel.setItems(numbers);
                }
            }
        });
    }

    protected void setupCalculator() {
        // Runs only once: a second call keeps the existing adapter and grid.
        if (calculatorAdapter == null) {
            calculatorAdapter = new CalculatorAdapter(this);
            calculatorRecycler.setAdapter(calculatorAdapter);
            // Lays out the calculator keys in rows of four.
            calculatorRecycler.setLayoutManager(new GridLayoutManager(this, 4));
        }
    }

    protected void setupInterestInputs() {

        // The whole interest block is hidden unless viewModel.isEnabled() is true.
        interestTermLayout.setVisibility(viewModel.isEnabled() ? View.VISIBLE : View.GONE);

        // The label is filled before the adapter exists because it reads only view-model values.
        updateInterestTermLabel();
        // Starts with an empty list; the getInterestTermsData observer supplies the terms.
        interestTermAdapter = new TransactionAdapter(new ArrayList<>(), this);
        interestTermRecycler.setAdapter(interestTermAdapter);
        interestTermRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        int maxBeforeDecimal = getResources().getInteger(R.integer.interest_max_length);
        int maxAfterDecimal = getResources().getInteger(R.integer.interest_after_decimal_max_length);

        // Replaces any filters set in the layout; the two limits come from integer resources and
        // are named as digit counts before and after the decimal point.
        interestRateInput.setFilters(new InputFilter[]{new DecimalInputFilter(maxBeforeDecimal, maxAfterDecimal)});
        interestRateInput.addTextChangedListener((new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is forwarded as an empty string.
                String amount = "";

                if (editable != null) {
                    amount = editable.toString();
                }

                // Any edit clears the shared error and restores the normal background before the
                // new value reaches the view model.
                errorText.setVisibility(View.GONE);
                interestRateInput.setBackground(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_btn_light_blue_curved));

                viewModel.setInterestInput(amount);
            }
        }));

        interestAfterChargeInput.addTextChangedListener((new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same flow as the rate watcher, but the value goes to setTermInput.
                String amount = "";

                if (editable != null) {
                    amount = editable.toString();
                }

                errorText.setVisibility(View.GONE);
                // Only this input's red outline is reset; the rate input keeps its own background.
                interestAfterChargeInput.setBackground(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_btn_light_blue_curved));

                viewModel.setTermInput(amount);
            }
        }));

        // One adapter serves both period spinners
        ArrayAdapter<String> interestPeriodSpinnerAdapter = new ArrayAdapter<>(this, R.layout.customised_spinner_interest_item, getResources().getStringArray(R.array.option_period));
        interestPeriodSpinnerAdapter.setDropDownViewResource(R.layout.customised_spinner_dropdown_item);
        interestPeriodSpinner.setAdapter(interestPeriodSpinnerAdapter);
        // Restores the stored period index without animation; the listener attached next writes
        // each later choice back with setPeriodInput.
        interestPeriodSpinner.setSelection(viewModel.getPeriodInput(), false);
        interestPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                viewModel.setPeriodInput(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Reuses the same adapter, so both spinners index into the same option_period array that
        // updateInterestTermLabel reads.
        interestAfterChargeSpinner.setAdapter(interestPeriodSpinnerAdapter);
        // The charge-factor spinner's index is kept as the view model's unit input.
        interestAfterChargeSpinner.setSelection(viewModel.getUnitInput(), false);
        interestAfterChargeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                viewModel.setUnitInput(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    protected void updateInterestTermLabel() {
        // Shows "none" when the interest amount is empty or parses to zero, such as "0" or "0.0".
        // Otherwise the amount must parse as a double and the term count as an int, or parsing
        // throws. Both period indices must also fall inside option_period.
        String amount = viewModel.getInterestAmount();
        String summary;

        if (TextUtils.isEmpty(amount) || Double.parseDouble(amount) == 0) {
            summary = getString(R.string.none);
        } else {
            // For example, amount "2", interest period 0, term count "3" and term period 1 format
            // as 2.0, option_period[0], 3 and option_period[1].
            summary = getString(R.string.value_interest_term,
                    Double.parseDouble(amount),
                    StringResources.getStringArray(R.array.option_period)[viewModel.getInterestPeriod()],
                    Integer.parseInt(viewModel.getTermCount()),
                    StringResources.getStringArray(R.array.option_period)[viewModel.getTermPeriod()]);
        }

        selectedInterestTermText.setText(summary);
    }

    protected void populateFields() {
        // Read the contents of the UI fields from the view model
        String name = viewModel.getAccountName().getValue();
        // The formatted amount feeds both the expression field and the result label below.
        String amount = viewModel.getFormattedAmount();

        if (!TextUtils.isEmpty(name)) {
            // If a contact is available, populate the name field
            partyNameInput.setText(name);
            // setText on an AutoCompleteTextView runs filtering, which with threshold 0 can open
            // the suggestion list, so the list is closed right after.
            partyNameInput.dismissDropDown();

            // Set the focus to amount field if amount is not entered yet
            if (TextUtils.isEmpty(amount) || amount.matches("[0+]")) {
                // The pattern "[0+]" matches exactly one character, so only "0" or "+" count as no
                // amount; "00" or "50" leave the focus where it is.
                expressionInput.requestFocus();
            }
        } else {
            // No name yet: clear the field and focus it
            partyNameInput.setText("");
            partyNameInput.requestFocus();
        }

        // The phone field shows the view model's description value, and the phone
        // InputErrorWatcher writes edits back through setDescription.
        phoneInput.setText(viewModel.getDescription().getValue());
        expressionInput.setText(amount);
        // The result label starts with the plain amount; the getExpressionResult observer later
        // replaces it with " = result" or hides it.
        amountText.setText(amount);
        // Setting this text also runs the date watcher, so the formatted date is written back to
        // the view model.
        dateInput.setText(DateUtils.formatDate(viewModel.getTransactionDate()));
        noteInput.setText(viewModel.getNote().getValue());
    }

    protected void updateFormLabels() {
        // A selected term gives a customer-labelled title and the first-credit hint. Otherwise the
        // title follows status 0 to 3, and any other status leaves the title text unchanged.
        if (viewModel.isTermSelected()) {
            titleText.setText(getString(R.string.label_add_value, ShareHelper.getCustomerLabel(false)));
            expressionLayout.setHint(getString(R.string.hint_first_credit_udhaar));
        } else {
            expressionLayout.setHint(getString(R.string.hint_amount));
            switch (viewModel.getStatus()) {
                case 0:
                    titleText.setText(getString(R.string.label_receive_payment));
                    break;

                case 1:
                    titleText.setText(getString(R.string.label_receive_credit));
                    break;

                case 2:
                    titleText.setText(getString(R.string.label_give_payment));
                    break;

                case 3:
                    titleText.setText(getString(R.string.label_give_credit));
                    break;
            }
        }
    }

    // Handle click events on views
    @Override
    public void onClick(View view) {

        // Handle click events on different views
        switch (view.getId()) {

            // Each case is matched on the clicked view's id; ids not listed here, such as back,
            // save and toolbar, reach only the super.onClick call at the end.
            case R.id.ivDropDown:
                // Open the spinner
                interestPeriodSpinner.performClick();
                break;

            case R.id.ivDropDown2:
                // Open the spinner
                interestAfterChargeSpinner.performClick();
                break;

            // Closes the suggestions and hides the add button; moving focus also runs the name
            // field's focus-lost branch in onFocusChange.
            case R.id.ivAddParty:
                // Set focus to the expression field for input
                expressionInput.requestFocus();
                partyNameInput.dismissDropDown();
                addPartyButton.setVisibility(View.GONE);
                break;

            case R.id.ivTxnImage:

                // The local array shadows the txnImage field, so the field is reached through
                // TransactionFormActivity.this. The one-element array lets the dialog callback set
                // the bitmap to null.
                final Bitmap[] txnImage = {viewModel.getReceipt()};

                // With no receipt stored, a tap on the image does nothing.
                if (txnImage[0] != null) {
                    DialogHelper.showZoomImage(this, txnImage[0], new DialogHelper.DialogActionListener() {

                        @Override
                        public void onPrimaryClick() {
                            // The primary action removes the photo: the receipt becomes null, the
                            // image is cleared and hidden, and the add-photo button returns, which
                            // reverses setPartyPicture.
                            txnImage[0] = null;
                            viewModel.setReceipt(txnImage[0]);
                            TransactionFormActivity.this.txnImage.setImageBitmap(txnImage[0]);
                            TransactionFormActivity.this.txnImage.setVisibility(View.GONE);
                            addPhotoButton.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onSecondaryClick() {
                            // The secondary action reopens the camera/gallery chooser, whose
                            // choice replaces the current photo through the same picker listener.
                            DialogHelper.showImageUploadChooser(TransactionFormActivity.this, imagePickerListener);
                        }
                    });
                }

                break;

            case R.id.ivAddPhoto:
                // Show the image source chooser

                if(viewModel.getLoanId()>0){
                    // A loan id above zero sends the EDIT event name; zero or below sends the ADD
                    // one.
                    AnalyticsTracker.trackSimpleEvent("TRANSACTION_EDIT_BUTTON_CLICKED_ADD_PHOTO");
                }else {
                    AnalyticsTracker.trackSimpleEvent("TRANSACTION_ADD_BUTTON_CLICKED_ADD_PHOTO");
                }

                DialogHelper.showImageUploadChooser(this, imagePickerListener);
                break;

            case R.id.etDate:
                if(viewModel.getLoanId()>0){
                    AnalyticsTracker.trackSimpleEvent("TRANSACTION_EDIT_BUTTON_CLICKED_DATE");
                }else {
                    AnalyticsTracker.trackSimpleEvent("TRANSACTION_ADD_BUTTON_CLICKED_DATE");
                }

                // The picker is handed dateInput; any text it sets there reaches the view model
                // through the date watcher.
                DatePickers.showDatePicker(this, dateInput);
                break;

            case R.id.tvAddNew:
                // The view model is reset first so the spinner selections below read the reset
                // indices. Clearing the two inputs also runs their watchers, which send empty
                // strings to setInterestInput and setTermInput and hide errorText.
                viewModel.resetInterestFields();
                interestRateInput.setText("");
                interestAfterChargeInput.setText("");
                interestPeriodSpinner.setSelection(viewModel.getPeriodInput(), false);
                interestAfterChargeSpinner.setSelection(viewModel.getUnitInput(), false);

                interestTermRecycler.setVisibility(View.GONE);
                selectedInterestTermText.setVisibility(View.GONE);
                addInterestTermGroup.setVisibility(View.VISIBLE);
                addNewText.setVisibility(View.GONE);
                break;

            case R.id.tvSelectedInterestTerm:
                // Only the view-model flag changes here; the getPanelVisible observer redraws the
                // panel.
                viewModel.togglePanel();
                break;

            case R.id.btnConfirm:
                // Validate and save interest term
                if (viewModel.validateInterestTerm()) {
                    // A term is saved only after validation passes, and showError receives
                    // whatever status saveInterestTerm returns.
                    showError(viewModel.saveInterestTerm());
                }
                break;

            default:
                break;
        }
        // Called for every click, including the ones handled above.
        super.onClick(view);
    }

    // Handle change in focus events on edit texts

    @Override
    public void onFocusChange(View view, boolean isFocused) {

        // Handle focus gained / lost on views
        switch (view.getId()) {

            case R.id.etPartyName:
                // When focus leaves the name field, the phone field is hidden if the name is a
                // known account, or if no term is selected and the amount is empty. The three-part
                // condition reduces to that. For example, with a term selected and an unknown name
                // the phone shows whatever the amount; with no term selected, an unknown name and
                // amount "" it hides; with amount "500" it shows.
                if (!isFocused) {
                    String name = partyNameInput.getText().toString();
                    String item = expressionInput.getText().toString();

                    if(viewModel.isTermSelected() && viewModel.isKnownAccount(name)
                            || !viewModel.isTermSelected() && TextUtils.isEmpty(item)
                            || viewModel.isKnownAccount(name)){
                        phoneLayout.setVisibility(View.GONE);
                    } else {
                        phoneLayout.setVisibility(View.VISIBLE);
                    }

                    addPartyButton.setVisibility(View.GONE);
                } else {
                    // Gaining focus on the name hides the calculator pad so it does not sit over
                    // the suggestion list.
                    calculatorRecycler.setVisibility(View.GONE);
                }

                break;

            case R.id.etMathematicalExpression:
                // The soft keyboard is dismissed and the calculator appears 200 ms later; the soft
                // keyboard never opens for this field because of setShowSoftInputOnFocus(false) in
                // initViews.
                if (isFocused) {
                    // Hide the keyboard
                    ShareHelper.hideKeyboard(this);
                    // Show the calculator key pad
                    final Handler handler = new Handler();
                    // new Handler() binds to the current thread's looper, so the delayed run also
                    // happens on this thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            calculatorRecycler.setVisibility(View.VISIBLE);
                        }
                    }, 200);

                } else {
                    // Losing focus hides the pad at once.
                    calculatorRecycler.setVisibility(View.GONE);
                }

                break;

            case R.id.etPhoneNumber:
            case R.id.etNote:
            case R.id.etInterestRate:
            case R.id.etInterestAfterChargeFactor:
                // Focus on any of these text inputs hides the calculator so the normal keyboard
                // can be used.
                if (isFocused) {
                    calculatorRecycler.setVisibility(View.GONE);
                }
                break;
        }
    }

    // Respond to permission request responses
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // An empty result array, as on a cancelled request, is ignored.
        if (grantResults.length > 0) {

            if (requestCode == 2) {
                // Only the first result is checked; for code 2 that is CAMERA, the first
                // permission requested.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }

            } else if (requestCode == 1004) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }

            } else if (requestCode == 1007) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPhonebookContacts();
                } else {
                    // Only the contacts request reports a denial; camera and gallery denials are
                    // silent.
                    showToast(getString(R.string.permission_denied));
                }
            }
        }

        // Always forwards the result to the base activity, whatever the code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for contacts permission only when it is missing and PermissionPrefs'
        // consumeFirstTimePermission returns true for its label; the answer comes back to
        // onRequestPermissionsResult as code 1007.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                && PermissionPrefs.getInstance().consumeFirstTimePermission(PermissionHelper.getPermissionLabel(Manifest.permission.READ_CONTACTS), false)) {
            // The permission is not granted yet and may still be asked for
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1007);
        } else if (viewModel.getAccountItems().isEmpty()) {
            // Runs on each resume while the view model's account items are empty, so an empty list
            // triggers a new load.
            loadPhonebookContacts();
        }
    }

    @Override
    protected void initViewModel() {
        // ViewModelProviders scopes the view model to this activity, so the same instance survives
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(TransactionViewModel.class);
    }

    // Find views and register event listeners
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initViews() {
        // The base views are bound first; the rest of this method uses only views from this form's
        // layout.
        super.initViews();
        toolbar = findViewById(R.id.viewToolbar);
        backButton = findViewById(R.id.ivBack);
        titleText = findViewById(R.id.tvTitle);
        addPhotoButton = findViewById(R.id.ivAddPhoto);
        txnImage = findViewById(R.id.ivTxnImage);
        ConstraintLayout formContainer = findViewById(R.id.lytForm);
        partyNameLayout = findViewById(R.id.tilPartyName);
        partyNameInput = findViewById(R.id.etPartyName);
        addPartyButton = findViewById(R.id.ivAddParty);

        expressionLayout = findViewById(R.id.tilMathematicalExpression);
        expressionInput = findViewById(R.id.etMathematicalExpression);
        amountText = findViewById(R.id.tvAmount);

        phoneLayout = findViewById(R.id.tilPhoneNumber);
        phoneInput = findViewById(R.id.etPhoneNumber);

        noteLayout = findViewById(R.id.tilNote);
        noteInput = findViewById(R.id.etNote);
        saveAndNewButton = findViewById(R.id.btnSaveAndNew);
        saveButton = findViewById(R.id.btnSave);

        dateInput = findViewById(R.id.etDate);
        addNoteText = findViewById(R.id.tvAddNote);
        calculatorRecycler = findViewById(R.id.rvCalculator);
        paymentStatusText = findViewById(R.id.tvPaymentStatus);
        balanceText = findViewById(R.id.tvBalanceAmount);
        receivedAmountText = findViewById(R.id.tvReceivedAmount);
        receivedInterestText = findViewById(R.id.tvReceivedInterest);
        pendingInterestText = findViewById(R.id.tvPendingInterest);
        overdueText = findViewById(R.id.tvOverdueBy);
        showHistoryText = findViewById(R.id.tvShowHistory);

        interestTermLayout = findViewById(R.id.lytInterestTerm);
        dropDownButton = findViewById(R.id.ivDropDown);
        dropDown2Button = findViewById(R.id.ivDropDown2);
        addNewText = findViewById(R.id.tvAddNew);
        selectedInterestTermText = findViewById(R.id.tvSelectedInterestTerm);
        interestTermRecycler = findViewById(R.id.rvInterestTerm);
        addInterestTermGroup = findViewById(R.id.groupAddInterestTerm);
        interestRateInput = findViewById(R.id.etInterestRate);
        interestPeriodSpinner = findViewById(R.id.spinnerInterestPeriod);
        interestAfterChargeInput = findViewById(R.id.etInterestAfterChargeFactor);
        interestAfterChargeSpinner = findViewById(R.id.spinnerInterestAfterChargePeriod);
        errorText = findViewById(R.id.tvError);
        confirmButton = findViewById(R.id.btnConfirm);

        // The amount field takes input only from the calculator pad, never the soft keyboard.
        expressionInput.setShowSoftInputOnFocus(false);

        // Load the custom number pad
        setupCalculator();
        // The hint is formatted with the customer label from ShareHelper.
        partyNameLayout.setHint(getString(R.string.hint_party_name,ShareHelper.getCustomerLabel(false)));
        // The fourth argument is null; the phonebook group starts empty until its observer
        // supplies names.
        partyAdapter = new NameAutoCompleteAdapter(this,
                R.layout.view_auto_complete_party,
                viewModel.getSortedAccountNames(),
                getString(R.string.label_from_party_list,ShareHelper.getCustomerLabel(false)),
                null,
                getString(R.string.label_from_phonebook));


        // Attach auto complete adapter for name input
        partyNameInput.setThreshold(0);
        // With threshold 0 set just above, suggestions can show before any character is typed.
        partyNameInput.setAdapter(partyAdapter);
        partyNameInput.setDropDownBackgroundDrawable(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_rect_transparent));
        partyNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // The chosen suggestion's text becomes the account name and the focus moves to the
                // amount field.
                String name = adapterView.getAdapter().getItem(position).toString();
                viewModel.selectAccountByName(name);
                expressionInput.requestFocus();
                String amountInput = expressionInput.getText().toString();
                // Same visibility rule as the name field's focus-lost branch: hidden for a known
                // account, or with no term selected and an empty amount.
                if (viewModel.isTermSelected() && viewModel.isKnownAccount(name)
                        || !viewModel.isTermSelected() && TextUtils.isEmpty(amountInput)
                        || viewModel.isKnownAccount(name)) {
                    phoneLayout.setVisibility(View.GONE);
                } else {

                    phoneLayout.setVisibility(View.VISIBLE);

                    String selection = adapterView.getAdapter().getItem(position).toString();

                    // For the other cases the phone field is filled from getItemNames: none clears
                    // it; one fills it with the cursor at the end; several clear it and open a
                    // chooser whose pick is trimmed before use.
                    List<String> numbers = viewModel.getItemNames(selection);

                    if (numbers.size() == 0) {
                        phoneInput.setText("");
                    } else if (numbers.size() == 1) {
                        phoneInput.setText(numbers.get(0));
                        phoneInput.setSelection(numbers.get(0).length());
                    } else {
                        phoneInput.setText("");
                        DialogHelper.showListChooser(TransactionFormActivity.this, numbers, new DialogHelper.ItemSelectedListener() {
                            @Override
                            public void onItemSelected(String item) {
                                phoneInput.setText(item.trim());
                            }
                        });
                    }
                }
            }
        });

        partyNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The add button tracks whether the name has text, so clearing the name hides it.
                if (!TextUtils.isEmpty(s)) {
                    addPartyButton.setVisibility(View.VISIBLE);
                } else {
                    addPartyButton.setVisibility(View.GONE);
                }
            }
        });

        // Handle focus changes of the input fields
        partyNameInput.setOnFocusChangeListener(this);
        // All six inputs share onFocusChange, which decides from each view's id whether the
        // calculator shows.
        expressionInput.setOnFocusChangeListener(this);
        noteInput.setOnFocusChangeListener(this);
        phoneInput.setOnFocusChangeListener(this);
        interestRateInput.setOnFocusChangeListener(this);
        interestAfterChargeInput.setOnFocusChangeListener(this);

        dateInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A null or empty text is sent as an empty date string.
                String date = "";
                if (!TextUtils.isEmpty(s)) {
                    date = s.toString();
                }

                viewModel.setTransactionDate(date);
            }
        });

        // A second watcher on the name: each change, including setText from populateFields, calls
        // selectAccountByName and clears the layout's error.
        partyNameInput.addTextChangedListener(new InputErrorWatcher(partyNameLayout));
        phoneInput.addTextChangedListener(new InputErrorWatcher(phoneLayout));
        noteInput.addTextChangedListener(new InputErrorWatcher(noteLayout));
        // Keep the scroll view from intercepting touches on the note input
        noteInput.setOnTouchListener(new View.OnTouchListener() {
            // Returning false in both paths leaves the touch to the note input itself. If
            // lytScroll is missing, findViewById returns null and the call throws; the catch
            // absorbs it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    ScrollView scrollView = findViewById(R.id.lytScroll);
                    scrollView.requestDisallowInterceptTouchEvent(true);
                } catch (Exception e) {
                    return false;
                }

                return false;
            }
        });

        // Add click listeners
        toolbar.setOnClickListener(this);
        // These views are handled by onClick, which ends with the base activity's handler.
        backButton.setOnClickListener(this);
        saveAndNewButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        addPartyButton.setOnClickListener(this);
        addNewText.setOnClickListener(this);
        selectedInterestTermText.setOnClickListener(this);
        dateInput.setOnClickListener(this);

        // Image click listeners

        addPhotoButton.setOnClickListener(this);
        txnImage.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        dropDownButton.setOnClickListener(this);
        dropDown2Button.setOnClickListener(this);
        addNoteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The note label sends the EDIT event for a positive loan id and the ADD event
                // otherwise.
                if(viewModel.getLoanId()>0){
                    AnalyticsTracker.trackSimpleEvent("TRANSACTION_EDIT_BUTTON_CLICKED_ADD_NOTE");
                }else {
                    AnalyticsTracker.trackSimpleEvent("TRANSACTION_ADD_BUTTON_CLICKED_ADD_NOTE");
                }

                // The label hides itself, and the note field opens with focus and an explicit
                // soft-keyboard request.
                addNoteText.setVisibility(View.GONE);
                noteLayout.setVisibility(View.VISIBLE);
                noteInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(noteInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Labels come first, then setupInterestInputs creates interestTermAdapter. populateFields
        // runs last, after every watcher is attached, so its setText calls also write the values
        // back to the view model.
        updateFormLabels();

        setupInterestInputs();

        populateFields();
    }

    /**
     * A tap on a saved term in the list is applied straight to the view model.
     */
    @Override
    public void onTermSelected(InterestTerm term) {
        viewModel.applyInterestTerm(term);
    }

    // Apply a calculator key to the amount expression
    public void onCalculatorKey(String text) {

        // getAmountText must already hold a value, or length() throws. "C" and "=" are applied
        // only when the expression has text. Any other key is applied only while the length is
        // below mathematical_expression_max_length, so at the limit a digit is dropped but "C"
        // still works.
        int length = viewModel.getAmountText().getValue().length();

        if (text.equalsIgnoreCase("C") || text.equalsIgnoreCase("=")) {
            if (length > 0) {
                viewModel.updateAmount(text);
            }
        } else {
            if (length < getResources().getInteger(R.integer.mathematical_expression_max_length)) {
                viewModel.updateAmount(text);
            }
        }
    }

    // Observe the view model for required data
    @Override
    protected void observeViewModel() {
        // The base observers are registered before this form's observers.
        super.observeViewModel();

        viewModel.getPhonebookContacts().observe(this, new Observer<List<String>>() {

            @Override
            public void onChanged(@Nullable List<String> names) {
                // Phonebook names go into the adapter's secondary group, under the phonebook
                // label.
                partyAdapter.setSecondaryItems(getString(R.string.label_from_phonebook), names);
            }

        });

        // Show status message on invalid name
        viewModel.getAccountError().observe(this, new Observer<StatusCode>() {

            @Override
            public void onChanged(@Nullable StatusCode status) {
                // Each status posted here is shown as an error, so the observer expects a non-null
                // status.
                partyNameLayout.setErrorEnabled(true);
                partyNameLayout.setError(status.getMessage());
            }
        });

        // Show status message on invalid expression
        viewModel.getAmountError().observe(this, new Observer<StatusCode>() {

            @Override
            public void onChanged(@Nullable StatusCode status) {
                // Any non-SUCCESS status shows its message and hides the result label; SUCCESS
                // clears the error.
                if (status != StatusCode.SUCCESS) {
                    expressionLayout.setErrorEnabled(true);
                    expressionLayout.setError(status.getMessage());
                    amountText.setVisibility(View.GONE);
                } else {
                    expressionLayout.setErrorEnabled(false);
                    expressionLayout.setError("");
                }
            }
        });

        // Observe the amount string
        viewModel.getAmountText().observe(this, new Observer<String>() {

            @Override
            public void onChanged(@Nullable String expression) {
                // The shown code adds no text watcher to expressionInput, so this setText does not
                // write back into the view model.
                expressionInput.setText(expression);
                // The cursor moves to the end only when the expression fits the max length; a
                // longer one leaves the cursor where setText put it.
                if (expression.length() <= getResources().getInteger(R.integer.mathematical_expression_max_length)) {
                    expressionInput.setSelection(expression.length());
                }
            }
        });

        //Show a summary of the entered expression
        viewModel.getExpressionResult().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String result) {
                // A non-empty result greys the expression and shows it below; for example, a
                // result of "150" shows as " = 150". An empty result restores black text and hides
                // the label.
                if (!TextUtils.isEmpty(result)) {
                    expressionInput.setTextColor(ContextCompat.getColor(TransactionFormActivity.this, R.color.grey_shade_four));
                    amountText.setVisibility(View.VISIBLE);
                    amountText.setText(String.format(" = %s", result));
                } else {
                    expressionInput.setTextColor(ContextCompat.getColor(TransactionFormActivity.this, R.color.black));
                    amountText.setVisibility(View.GONE);
                }
            }
        });

        // Show status message on invalid phone number
        viewModel.getDescriptionError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(@Nullable StatusCode status) {
                // Shows the phone field's error; as with the name, a null status would throw here.
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(status.getMessage());
            }
        });

        //checks if interest input is valid
        viewModel.getInterestResult().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(@Nullable StatusCode status) {
                // The rate and charge-factor results share errorText. A failure shows the message,
                // moves focus to the failing input and outlines it in red; SUCCESS reverses both.
                if (interestRateInput == null) return;

                if (status == StatusCode.SUCCESS) {
                    errorText.setVisibility(View.GONE);
                    interestRateInput.setBackground(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_btn_light_blue_curved));
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(status.getMessage());
                    interestRateInput.requestFocus();
                    interestRateInput.setBackground(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_btn_light_blue_curved_outline_red));
                }
            }
        });

        //checks if term input is valid
        viewModel.getTermResult().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(@Nullable StatusCode status) {
                if (interestAfterChargeInput == null) return;

                if (status == StatusCode.SUCCESS) {
                    errorText.setVisibility(View.GONE);
                    interestAfterChargeInput.setBackground(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_btn_light_blue_curved));
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(status.getMessage());
                    interestAfterChargeInput.requestFocus();
                    interestAfterChargeInput.setBackground(ContextCompat.getDrawable(TransactionFormActivity.this, R.drawable.bg_btn_light_blue_curved_outline_red));
                }
            }
        });

        viewModel.getInterestTermsData().observe(this, new Observer<List<InterestTerm>>() {
            @Override
            public void onChanged(List<InterestTerm> interestTerms) {

                // The terms can arrive before setupInterestInputs has created the adapter; such an
                // update is dropped.
                if (interestTermAdapter == null) {
                    return;
                }

                // Rebuilds the current term from the view model's strings so the adapter can mark
                // it. An empty interest amount or term count is left unset; otherwise they must
                // parse as a double and an int, or parsing throws.
                InterestTerm currentTerm = new InterestTerm();
                if (!TextUtils.isEmpty(viewModel.getInterestAmount())) {
                    currentTerm.setInterestRate(Double.parseDouble(viewModel.getInterestAmount()));
                }
                // Both period indices are copied even when the rate or term count is empty.
                currentTerm.setChargeFactor(viewModel.getInterestPeriod());
                if (!TextUtils.isEmpty(viewModel.getTermCount())) {
                    currentTerm.setMinimumTerm(Integer.parseInt(viewModel.getTermCount()));
                }
                currentTerm.setTimePeriod(viewModel.getTermPeriod());

                // The adapter gets the new list together with the current term to mark.
                interestTermAdapter.updateTerms(interestTerms, currentTerm);
            }
        });

        viewModel.getPanelVisible().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isPanelVisible) {
                // The label is rebuilt on every change, so a newly applied term shows at once.
                updateInterestTermLabel();

                // Hidden panel: only the selected-term label remains, in black with a down arrow.
                if (!isPanelVisible) {
                    // The panel is hidden: show only the selected term
                    interestTermRecycler.setVisibility(View.GONE);
                    addInterestTermGroup.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    addNewText.setVisibility(View.GONE);
                    selectedInterestTermText.setVisibility(View.VISIBLE);
                    selectedInterestTermText.setTextColor(ContextCompat.getColor(TransactionFormActivity.this, R.color.ftu_black));
                    selectedInterestTermText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_grey, 0);
                } else {
                    interestTermRecycler.setVisibility(View.VISIBLE);
                    // Same rebuild as in the terms observer, with the same rule that non-empty
                    // strings must parse.
                    InterestTerm currentTerm = new InterestTerm();
                    if (!TextUtils.isEmpty(viewModel.getInterestAmount())) {
                        currentTerm.setInterestRate(Double.parseDouble(viewModel.getInterestAmount()));
                    }
                    currentTerm.setChargeFactor(viewModel.getInterestPeriod());
                    if (!TextUtils.isEmpty(viewModel.getTermCount())) {
                        currentTerm.setMinimumTerm(Integer.parseInt(viewModel.getTermCount()));
                    }
                    currentTerm.setTimePeriod(viewModel.getTermPeriod());
                    // Open panel: the list is shown with the current term marked, "add new" is
                    // offered, and the label turns grey with an up arrow.
                    interestTermAdapter.selectTerm(currentTerm);
                    addInterestTermGroup.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    addNewText.setVisibility(View.VISIBLE);
                    selectedInterestTermText.setVisibility(View.VISIBLE);
                    selectedInterestTermText.setTextColor(ContextCompat.getColor(TransactionFormActivity.this, R.color.grey_shade_two));
                    selectedInterestTermText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                }
            }
        });
    }

    // Show the picked photo and store it in the view model
    @Override
    protected void setPartyPicture(Bitmap photo) {
        // Stores the photo as the receipt, shows it, and hides the add-photo button; the image's
        // primary dialog action reverses these steps.
        viewModel.setReceipt(photo);
        txnImage.setImageBitmap(photo);
        txnImage.setVisibility(View.VISIBLE);
        addPhotoButton.setVisibility(View.GONE);
    }

    // Register a touch listener on the view and its children
    // to hide the keyboard on touch from anywhere
    @Override
    protected void setupHideKeyboardOnTouch(View view) {
        // A touch on any view other than an EditText or the add-note label hides the keyboard.
        // Views that are not RecyclerView, TextView, Button, Spinner or ImageView also close the
        // interest panel. Returning false lets each touch continue to the view itself.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (!(view instanceof EditText)) {
                    if (!(view instanceof TextView && view.getId() == R.id.tvAddNote)) {
                        ShareHelper.hideKeyboard(TransactionFormActivity.this);

                        if (!(view instanceof RecyclerView)
                                && !(view instanceof TextView)
                                && !(view instanceof Button)
                                && !(view instanceof Spinner)
                                && !(view instanceof ImageView)) {
                            viewModel.setPanel(false);
                        }
                    }
                }

                // AutoCompleteTextView is an EditText, so it skips the keyboard step but still
                // takes focus on touch.
                if (view instanceof AutoCompleteTextView) {
                    view.requestFocus();
                }

                return false;
            }
        });

        // Recurses into every child. setOnTouchListener replaces a view's earlier touch listener,
        // so whether this runs before or after initViews decides which listener the note input
        // keeps.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView);
            }
        }
    }

    protected boolean isKeyboardAdjusted() {
        return false;
    }

    protected boolean shouldShowBackButton() {
        return false;
    }

    protected void onEmptyHook() {
    }

    // The form draws its own toolbar (viewToolbar) and has no drawer
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    // Clears a layout's error and forwards its text to the view model
    private class InputErrorWatcher implements TextWatcher {

        // The field for which the listener is being used
        private TextInputLayout layout;

        // Create listener for some text input field
        InputErrorWatcher(TextInputLayout layout) {
            // The layout's id later selects which view-model setter receives the text.
            this.layout = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Null or empty text is forwarded as an empty string.
            String text = "";

            if (!TextUtils.isEmpty(s)) {
                text = s.toString();
            }

            // Clear the error message and state inside the view layout
            layout.setErrorEnabled(false);
            layout.setError("");

            // Update the corresponding property in view model
            switch (layout.getId()) {

                case R.id.tilPartyName:
                    viewModel.selectAccountByName(text);
                    break;

                case R.id.tilNote:
                    viewModel.setNote(text);
                    break;

                case R.id.etDate:
                    viewModel.setTransactionDate(text);
                    break;

                case R.id.tilPhoneNumber:
                    viewModel.setDescription(text);
                    break;

            }
        }
    }
}
