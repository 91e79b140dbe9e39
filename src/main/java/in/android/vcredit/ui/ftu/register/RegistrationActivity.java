/*
 * Runs the sign-up screen, which lets a user register by phone number and OTP, by Google sign-in
 * or through the Truecaller SDK, with the Android phone-number hint picker as a fallback. onCreate
 * binds the views, subscribes to RegisterViewModel's LiveData, sets the starting country and then
 * tries Truecaller first. Results of launched flows come back through onActivityResult, keyed by
 * request code, and the Truecaller callbacks below, and end in view-model calls such as
 * verifyGmail or verifyTruecaller. The view model reports progress, errors and login success back
 * through the observers, and login success routes the user onward and closes this task's
 * activities.
 */
package in.android.vcredit.ui.ftu.register;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rilixtech.CountryCodePicker;
import com.truecaller.android.sdk.ITrueCallback;
import com.truecaller.android.sdk.TrueError;
import com.truecaller.android.sdk.TrueProfile;
import com.truecaller.android.sdk.TrueSDK;
import com.truecaller.android.sdk.TrueSdkScope;
import com.uxcam.UXCam;

import in.android.vcredit.R;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.constants.SettingType;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.ftu.BaseActivity;
import in.android.vcredit.ui.businessName.AddBusinessNameActivity;
import in.android.vcredit.ui.businessName.BusinessNameViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistrationActivity extends BaseActivity implements ITrueCallback, CountryCodePicker.OnCountryChangeListener {

    /**
     * Static, so it outlives a single activity instance (for example across recreate()). It is set
     * once the hint picker is launched and cleared when its result returns, which keeps
     * requestPhoneHint from stacking a second picker while one is pending.
     */
    private static boolean hintShown;
    private Button getOtpButton;
    private TextInputLayout mobileNumberLayout;
    private Button googleSignUpButton;
    private TextInputLayout countryPickerLayout;
    private CountryCodePicker countryCodePicker;
    private GoogleSignInClient googleSignInClient;
    private TextView termsTextView;
    /**
     * Holds the phone number and country code the screen edits and performs the verifications;
     * created in onCreate before the observers and click listeners that use it.
     */
    private RegisterViewModel viewModel;
    private Spinner languageSpinner;
    /**
     * Shown only while the selected country code is "91", together with the mobile-number field;
     * see onCountrySelected.
     */
    private Group otpGroup;
    private ImageView dropDownIcon;


    /**
     * Shows a progress dialog and launches Google's sign-in intent with request code 1002, handled
     * in onActivityResult. When offline, it offers a retry dialog instead. The progress dialog is
     * dismissed in handleSignInResult only on failure.
     */
    private void startGoogleSignIn() {
        if (ShareHelper.isNetworkAvailable(RegistrationActivity.this)) {
            DialogHelper.showProgressDialog(RegistrationActivity.this, StringResources.getString(R.string.message_logging_in_please_wait));
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 1002);
        } else {
            DialogHelper.showAlertDialog(RegistrationActivity.this, getString(R.string.label_warning),
                    getString(R.string.message_no_internet_connectiivty),
                    getString(R.string.text_btn_retry), getString(R.string.text_btn_cancel), new DialogHelper.DialogActionListener() {
                // Retry simply re-enters this method, so the network check runs again and may show
                // the same dialog again; cancel does nothing.
                @Override
                public void onPrimaryClick() {
                    startGoogleSignIn();
                }

                @Override
                public void onSecondaryClick() {

                }
            });
        }
    }

    /**
     * Launches the system phone-number hint picker only when the mobile field is blank and no
     * picker is pending. Its result arrives as request code 1012.
     */
    private void requestPhoneHint() {
        if (TextUtils.isEmpty(mobileNumberLayout.getEditText().getText().toString().trim()) && !hintShown) {

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this.getBaseContext());
            builder.addApi(Auth.CREDENTIALS_API);
            GoogleApiClient apiClient = builder.build();

            HintRequest.Builder hintBuilder = new HintRequest.Builder();
            hintBuilder.setPhoneNumberIdentifierSupported(true);
            HintRequest hintRequest1 = hintBuilder.build();

            // The hint request asks for phone-number identifiers, so the returned credential's id
            // is a phone number.
            PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest1);
            try {
                // Start a new Intent to get Phone Hint from Android
                startIntentSenderForResult(intent.getIntentSender(), 1012, null, 0, 0, 0, new Bundle());
                // Set only after the launch succeeds; if startIntentSenderForResult throws, the
                // flag stays false and a later call can try again.
                hintShown = true;
            } catch (Exception e) {
                //ignore
            }
        }
    }


    /**
     * Truecaller is tried only when its SDK reports itself usable and the network is up; otherwise
     * the screen falls back straight to the phone hint picker. Its outcome arrives through
     * onSuccessProfileShared, onFailureProfileShared or onVerificationRequired.
     */
    private void startTrueCallerLogin() {
        if (TrueSDK.getInstance().isUsable() && ShareHelper.isNetworkAvailable(this)) {

            //locale
            String locale = PermissionPrefs.getInstance().getAppLocale();

            // When the stored app locale equals the Hinglish code (compared ignoring case), no
            // locale is passed to the SDK and it keeps its own default.
            if (!AppConstants.Language.Hinglish.getCode().equalsIgnoreCase(locale))
                TrueSDK.getInstance().setLocale(new Locale(locale));

            TrueSDK.getInstance().getUserProfile(this);
        } else {
            requestPhoneHint();
        }

    }

    /**
     * Builds a chooser over every app that can view the terms URL, excluding one package by name.
     * If, say, three apps resolve and one is excluded, the first remaining intent becomes the
     * chooser's target and the other one is offered through EXTRA_INITIAL_INTENTS.
     */
    private void openTermsPage() {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setData(Uri.parse("https://app.example/terms"));

        PackageManager pm = getPackageManager();
        List<ResolveInfo> appsList = pm.queryIntentActivities(target, 0);
        List<Intent> targetShareIntents = new ArrayList<>();
        for (ResolveInfo resInfo : appsList) {
            String packageName = resInfo.activityInfo.packageName;
            // Apps with this package name are left out of the chooser list.
            if ("in.android.vyapar".equals(packageName))
                continue;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app.example/terms"));
            intent.setPackage(packageName);
            targetShareIntents.add(intent);
        }
        // An empty list (no viewer app, or only the excluded one) ends in a toast instead of a
        // chooser.
        if (targetShareIntents.size() > 0) {
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Open file with");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
            startActivity(chooserIntent);
        } else {
            Toast.makeText(this, "No app found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Subscribes to the view model's LiveData with this activity as lifecycle owner, so the
     * callbacks stop when the activity is destroyed. It is called before bindViews, which is fine
     * because LiveData delivers only once the activity is started, after all the views are bound.
     */
    private void observeViewModel() {
        // A non-empty value from this stream is written into the mobile-number field and the
        // cursor moved to its end; that edit also runs the text watcher, which copies it back into
        // the view model.
        viewModel.getEmailError().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String value) {
                if (!TextUtils.isEmpty(value)) {
                    mobileNumberLayout.getEditText().setText(value);
                    mobileNumberLayout.getEditText().setSelection(value.length());
                }
            }
        });

        // The value is parsed as a numeric dialling code, e.g. "91" selects the country with code
        // 91.
        viewModel.getPhoneError().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String value) {
                if (!TextUtils.isEmpty(value))
                    countryCodePicker.setCountryForPhoneCode(Integer.parseInt(value));
            }
        });

        // Any validation status is shown as the mobile field's error text; the text watcher clears
        // it on the next edit.
        viewModel.getPhoneValidation().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode value) {
                mobileNumberLayout.setErrorEnabled(true);
                mobileNumberLayout.setError(value.getMessage());
            }
        });

        viewModel.getLoadingMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String value) {
                // Dialogs are shown or dismissed only while the activity is resumed; values
                // arriving in any other state are ignored here. An empty message means loading has
                // finished.
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    if (!TextUtils.isEmpty(value)) {
                        DialogHelper.showProgressDialog(RegistrationActivity.this, value);
                    } else {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            }
        });

        viewModel.getToastMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String value) {
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    Toast.makeText(RegistrationActivity.this, value, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Only a true value acts. Both branches start a new, cleared task and then finishAffinity
        // closes this activity and the others below it in the same affinity, so Back cannot return
        // to registration.
        viewModel.getLoginSuccess().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean value) {
                if (value) {
                    // For a new user, company settings are persisted, sync is disabled and
                    // settings are reported before MainActivity opens.
                    if (AppPreferences.getInstance().isNewUser()) {
                        BusinessNameViewModel.persistCompanySettings();
                        ShareHelper.disableSync();
                        AnalyticsTracker.sendSettings();

                        Intent intent = new Intent(RegistrationActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        // A returning user's company is downloaded and put in place of the local database.
                        in.android.vcredit.g.SyncManager.Companion.getInstance(getApplicationContext()).setProgressHandler(
                                new android.os.Handler(android.os.Looper.getMainLooper()), new in.android.vcredit.e.StateParcel());
                        Intent intent = new Intent(RegistrationActivity.this, AddBusinessNameActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    androidx.core.app.ActivityCompat.finishAffinity(RegistrationActivity.this);
                }
            }
        });
    }

    /**
     * Fills the language spinner from the app-language options and switches the app locale when
     * the user picks a different language.
     */
    private void setupLanguageSpinner() {
        ArrayAdapter languageAdapter = new ArrayAdapter<>(this, R.layout.customised_language_spinner_item
                , SettingType.APP_LANGUAGE.getOptions());
        languageAdapter.setDropDownViewResource(R.layout.customised_spinner_language_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // The initial selection uses the stored locale's index and passes animate=false; the
        // listener is attached only afterwards.
        languageSpinner.setSelection(AppConstants.Language.findByName(PermissionPrefs.getInstance().getAppLocale()).getIndex(), false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String newLocale = SettingType.getLanguageName(parent.getSelectedItem().toString());
                // Comparing with the stored locale means a selection of the current language does
                // nothing. Without it, the selection the spinner reports after recreate() would
                // recreate the activity again and again.
                if (!PermissionPrefs.getInstance().getAppLocale().equals(newLocale)) {
                    AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_LANGUAGE_CHANGE");
                    PermissionPrefs.getInstance().setAppLocale(newLocale);
                    AnalyticsTracker.trackProperty("VCREDIT_APP_LANGUAGE", PermissionPrefs.getInstance().getAppLocale());
                    // The context is re-wrapped with the new locale before recreate(), so the
                    // rebuilt screen reads its strings in the chosen language.
                    LocaleManager.wrapContext(RegistrationActivity.this);
                    RegistrationActivity.this.recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Configures the Truecaller SDK with this activity as both context and ITrueCallback receiver;
     * it must run before startTrueCallerLogin uses TrueSDK.getInstance().
     */
    private void initTrueSdk() {
        TrueSdkScope trueSdkScope = new TrueSdkScope.Builder(this, this)
                .consentMode(4)
                .consentTitleOption(3)
                .footerType(1)
                .build();

        TrueSDK.init(trueSdkScope);
    }

    /**
     * Looks up every view and wires the click and text listeners. It must run before anything
     * touches these fields, in particular the country setup in onCreate.
     */
    private void bindViews() {
        otpGroup = findViewById(R.id.groupGetOtp);
        getOtpButton = findViewById(R.id.btnGetOtp);
        mobileNumberLayout = findViewById(R.id.tilMobileNumber);
        googleSignUpButton = findViewById(R.id.btnGoogleSignUp);
        countryPickerLayout = findViewById(R.id.tilCountryPicker);
        countryCodePicker = findViewById(R.id.ccpCountryPicker);
        termsTextView = findViewById(R.id.tvTermsAndConditions);
        languageSpinner = findViewById(R.id.spinnerLanguageOption);
        dropDownIcon = findViewById(R.id.ivDropDown);

        // Called after languageSpinner is assigned, since the setup uses it straight away.
        setupLanguageSpinner();

        dropDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                languageSpinner.performClick();
            }
        });

        getOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OTP verification starts only when the view model accepts the phone number; the
                // number and the country code are passed on as extras.
                if (viewModel.validatePhone()) {
                    AnalyticsTracker.trackSimpleEvent("REGISTRATION_BUTTON_CLICKED_GET_OTP");

                    Intent intent = new Intent(RegistrationActivity.this, OTPVerificationActivity.class);
                    intent.putExtra("_extra_mobile_number_key", viewModel.getPhoneNumber());
                    intent.putExtra("_extra_country_code_key", viewModel.getCountryCode());
                    startActivity(intent);
                }
            }
        });

        googleSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.trackSimpleEvent("REGISTRATION_BUTTON_CLICKED_GMAIL");
                startGoogleSignIn();
            }
        });

        // This activity receives country changes in onCountrySelected.
        countryCodePicker.setOnCountryChangeListener(this);
        countryPickerLayout.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards a tap on the country text field to the first view inside the picker's
                // first child, but only when the picker's view tree has that RelativeLayout shape;
                // otherwise the tap does nothing.
                if (countryCodePicker.getChildCount() > 0 && countryCodePicker.getChildAt(0) instanceof RelativeLayout) {
                    if (((RelativeLayout) countryCodePicker.getChildAt(0)).getChildCount() > 0)
                        ((RelativeLayout) countryCodePicker.getChildAt(0)).getChildAt(0).performClick();
                }
            }
        });

        mobileNumberLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit copies the full text into the view model and clears any shown error.
                viewModel.setPhoneNumber(editable.toString());
                mobileNumberLayout.setErrorEnabled(false);
                mobileNumberLayout.setError("");
            }
        });

        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermsPage();
            }
        });
    }

    // starts UXCam when the stored preferences allow it for this session
    private void initUxCam() {
        try {
            // UXCam starts only when this preference check returns true, using the key held in
            // Firebase Remote Config. Any exception is reported to the crash reporter instead of
            // interrupting onCreate.
            boolean initUxCam = AppPreferences.getInstance().checkAndCountSession();
            if (initUxCam) {
                UXCam.startWithKey(FirebaseRemoteConfig.getInstance().getString("uxcam_api_key"));
            }
        } catch (Exception exception) {
            CrashReporter.recordException(exception);
        }
    }

    /**
     * Handles three request codes: 1002 from startGoogleSignIn, 1012 from requestPhoneHint, and
     * 100, which is forwarded to the Truecaller SDK. Other codes only reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == 1002) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else if (requestCode == 1012) {
            // Cleared for any result, including cancel, so the picker may be offered again later.
            hintShown = false;
            if (resultCode == RESULT_OK) {
                // Obtain the phone number from the result

                try {
                    Credential credentials = data.getParcelableExtra("com.google.android.gms.credentials.Credential");
                    if (credentials != null) {
                        String mobileNumber = credentials.getId();

                        if (!TextUtils.isEmpty(mobileNumber)) {
                            // Keeps only the digits, e.g. "+91 98765-43210" becomes
                            // "919876543210", before it is split into a dialling code and a local
                            // number.
                            mobileNumber = mobileNumber.replaceAll("[^0-9]", "");

                            // If the split gives, for example, (91, "9876543210"), the picker
                            // switches to country 91 and the local number goes into the field. A
                            // null part leaves its default of 0 or "", and 0 leaves the country
                            // unchanged.
                            Pair<Integer, String> pair = in.android.vcredit.util.PhoneNumberSplitter.split(mobileNumber);
                            if (pair != null) {
                                int countryCode = 0;
                                String phoneNumber = "";
                                if (pair.first != null)
                                    countryCode = pair.first;
                                if (pair.second != null)
                                    phoneNumber = pair.second;

                                if (countryCode > 0 && countryCodePicker != null)
                                    countryCodePicker.setCountryForPhoneCode(countryCode);

                                // When the selected country is "91" and a number was found, the
                                // field is filled and the OTP button is clicked on the user's
                                // behalf; in every other case the field just gets focus so the
                                // user can type.
                                if (!TextUtils.isEmpty(phoneNumber) && mobileNumberLayout != null && countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("91")) {
                                    mobileNumberLayout.getEditText().setText(phoneNumber);
                                    mobileNumberLayout.getEditText().setSelection(mobileNumberLayout.getEditText().getText().length());
                                    getOtpButton.performClick();
                                }else{
                                    mobileNumberLayout.getEditText().requestFocus();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    //ignore
                }
            } else
                mobileNumberLayout.getEditText().requestFocus();

        } else if (requestCode == 100) {
            // A progress dialog is shown before the result is handed to the SDK; the Truecaller
            // callbacks below are where it is dismissed or kept up for verification.
            DialogHelper.showProgressDialog(this, StringResources.getString(R.string.message_logging_in_please_wait));
            TrueSDK.getInstance().onActivityResultObtained(this, resultCode, data);
        }
    }

    /**
     * The steps run in order: locale wrapping and UXCam, layout inflation, autofill opt-out, view
     * model, Google client, observers, views, starting country, and finally the Truecaller
     * attempt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.wrapContext(this);
        initUxCam();
        setContentView(R.layout.activity_registration);

        try {
            // On API 26 and above, the whole window and its descendants are excluded from
            // autofill; any failure here is swallowed so onCreate continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        } catch (Exception e) {
            //ignore
        }

        AnalyticsTracker.trackSimpleEvent("REGISTRATION_SCREEN_OPEN");

        viewModel = ViewModelProviders.of(this).get(RegisterViewModel.class);

        // The ID token and the email requested here are what handleSignInResult later passes to
        // verifyGmail.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // The view model must exist before observeViewModel, and bindViews must run before the
        // country setup below dereferences countryCodePicker.
        observeViewModel();
        bindViews();

        // A stored code such as "91" is parsed and used; an empty one falls back to the picker's
        // default country code. Setting the country here can also drive onCountrySelected, which
        // needs the views bound above.
        countryCodePicker.setCountryForPhoneCode(!TextUtils.isEmpty(viewModel.getCountryCode()) ?
                Integer.parseInt(viewModel.getCountryCode()) : countryCodePicker.getDefaultCountryCodeAsInt());

        // The SDK has to be initialised before startTrueCallerLogin queries and uses it.
        initTrueSdk();
        startTrueCallerLogin();
    }

    @Override
    public void onFailureProfileShared(TrueError trueError) {
        Log.d("RegistrationActivity", "onFailureProfileShared: ");
        DialogHelper.dismissProgressDialog();

        AnalyticsTracker.trackEventValue("TRUECALLER_FAILURE", null != trueError ? String.valueOf(trueError.getErrorType()) : "");
        requestPhoneHint();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onSuccessProfileShared(TrueProfile trueProfile) {
        AnalyticsTracker.trackSimpleEvent("REGISTRATION_BUTTON_CLICKED_TRUECALLER");

        if (null != trueProfile && !TextUtils.isEmpty(trueProfile.phoneNumber))
            viewModel.verifyTruecaller(trueProfile.phoneNumber, trueProfile.payload, trueProfile.signature);
        else
            DialogHelper.dismissProgressDialog();
    }

    @Override
    public void onVerificationRequired() {
        Log.d("RegistrationActivity", "onVerificationRequired: ");
        DialogHelper.dismissProgressDialog();
        requestPhoneHint();
    }

    /**
     * getResult throws ApiException when sign-in did not succeed; otherwise the account's email
     * and ID token go to verifyGmail. On success the progress dialog from startGoogleSignIn stays
     * open here.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String countryCode = "";
            // The country code is sent only when the picker shows "91"; any other country sends an
            // empty string.
            if (!TextUtils.isEmpty(countryCodePicker.getSelectedCountryCode()) && countryCodePicker.getSelectedCountryCode().equalsIgnoreCase("91"))
                countryCode = countryCodePicker.getSelectedCountryCode();

            viewModel.verifyGmail(account.getEmail(), account.getIdToken(), countryCode);
        } catch (ApiException e) {
            Log.d("RegistrationActivity", "signInResult:failed code=" + e.getStatusCode());
            AnalyticsTracker.trackEventValue("GMAIL_FAILURE", "");
            DialogHelper.dismissProgressDialog();
            // Status 12501 gets the please-log-in toast; every other failure code gets the generic
            // error message.
            if (e.getStatusCode() == 12501) {
                Toast.makeText(RegistrationActivity.this, getString(R.string.please_login_to_continue), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(RegistrationActivity.this, StatusCode.ERROR_GENERIC.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCountrySelected(com.rilixtech.Country selectedCountry) {
        if (selectedCountry.getPhoneCode().equalsIgnoreCase("91")) {
            otpGroup.setVisibility(View.VISIBLE);
            mobileNumberLayout.setVisibility(View.VISIBLE);

            googleSignUpButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_btn_light_blue_curved));
            googleSignUpButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.grey_shade_three));
            googleSignUpButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_google_logo, 0, 0, 0);

            ViewGroup.LayoutParams params = countryCodePicker.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            countryCodePicker.setLayoutParams(params);

            // The listener is detached while the picker's display is changed and reattached
            // afterwards, so any country-change event those calls raise is not handled here a
            // second time.
            countryCodePicker.setOnCountryChangeListener(null);
            countryCodePicker.hideNameCode(true);
            countryCodePicker.showFullName(false);
            countryCodePicker.setOnCountryChangeListener(this);
        } else {
            otpGroup.setVisibility(View.GONE);
            mobileNumberLayout.setVisibility(View.GONE);

            googleSignUpButton.setBackground(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.bg_btn_blue));
            googleSignUpButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
            googleSignUpButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_google_logo_white, 0, 0, 0);

            ViewGroup.LayoutParams params = countryCodePicker.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            countryCodePicker.setLayoutParams(params);

            countryCodePicker.setOnCountryChangeListener(null);
            countryCodePicker.hideNameCode(false);
            countryCodePicker.showFullName(true);
            countryCodePicker.setOnCountryChangeListener(this);
        }
        // Stored for every selection, so OTP extras and the starting country after recreate()
        // follow the latest choice.
        viewModel.setCountryCode(selectedCountry.getPhoneCode());
    }
}
