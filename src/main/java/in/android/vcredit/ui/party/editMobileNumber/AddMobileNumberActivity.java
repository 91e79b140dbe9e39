/*
 * Shows a dialog-like screen that asks for one party's phone number, saves it through
 * MobileNumberViewModel and tells the caller whether it was saved. readIntentExtras loads the
 * party by id, initViews binds the form and pushes every edit into the view model, and onClick
 * either cancels or saves. A save reports back in two ways: savePhoneNumber's return value decides
 * whether the screen closes, and validation failures arrive through the saveResult LiveData that
 * observeViewModel shows in errorText. Every close goes through onBackPressed, which fades the
 * backdrop out before finishing.
 */
package in.android.vcredit.ui.party.editMobileNumber;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.ui.e.BaseActivity;

public class AddMobileNumberActivity extends BaseActivity<MobileNumberViewModel> {

    private TextView messageText;
    private View backgroundView;
    private TextView titleText;
    private EditText phoneEditText;
    private Button okayButton;
    private Button cancelButton;
    private TextView errorText;

    @Override
    protected void initViews() {
        super.initViews();

        messageText = findViewById(R.id.tvMessage);
        backgroundView = findViewById(R.id.viewBackground);
        ConstraintLayout lytAddMobileNumber = findViewById(R.id.lytAddMobileNumber);
        titleText = findViewById(R.id.tvPhoneTitle);
        phoneEditText = findViewById(R.id.etPhoneNumber);
        okayButton = findViewById(R.id.btnOkay);
        cancelButton = findViewById(R.id.btnCancel);
        errorText = findViewById(R.id.tvError);

        messageText.setText(getString(R.string.phone_number_of_contact_does_not_exist,
                ShareHelper.getCustomerLabel(false)));


        // The translucent backdrop is set and faded in only after a 200 ms delay, not during setup
        // itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backgroundView.setBackground(ContextCompat.getDrawable(AddMobileNumberActivity.this, R.color.translucent_color));
                Animation animation = AnimationUtils.loadAnimation(AddMobileNumberActivity.this, R.anim.anim_fade_in);
                backgroundView.startAnimation(animation);
            }
        }, 200);

        // getPartyName stays null until loadParty has run from readIntentExtras, so the title
        // relies on the party id extra being present.
        titleText.setText(getString(R.string.enter_phone_number_of_party, viewModel.getPartyName()));
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable becomes an empty string, so the view model never holds null
                // after an edit; any edit also hides the previous error.
                String phoneNumber = editable != null ? editable.toString() : "";
                viewModel.setPhoneNumber(phoneNumber);
                errorText.setVisibility(View.INVISIBLE);

            }
        });

        backgroundView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okayButton.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_add_mobile_number;
    }

    @Override
    public void onBackPressed() {
        // The fade-out starts at once, and the 190 ms delay below lets it play before the backdrop
        // is cleared and the activity finishes with the slide-down transition.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_fade_out);
        backgroundView.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backgroundView.setBackground(ContextCompat.getDrawable(AddMobileNumberActivity.this, android.R.color.transparent));
                finish();
                overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
            }
        }, 190);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and background taps close the dialog without saving.
            case R.id.btnCancel:
            case R.id.viewBackground:
                // The cancel paths also report RESULT_OK, so callers must read
                // extra_is_phone_number_saved, not the result code, to tell a cancel from a save.
                Intent intent = new Intent();
                intent.putExtra("extra_is_phone_number_saved", false);
                setResult(RESULT_OK, intent);
                onBackPressed();
                break;
            case R.id.btnOkay:
                AnalyticsTracker.trackSimpleEvent("MOBILE_DIALOG_BUTTON_CLICKED_SAVE");
                // When validation fails, savePhoneNumber returns SUCCESS and posts the real code
                // to saveResult, so the check below fails and the dialog stays open. Only a
                // database update that reports ERROR_PARTY_UPDATE_SUCCESS closes it with the saved
                // flag true.
                StatusCode status = viewModel.savePhoneNumber();
                status.withExtra(ShareHelper.getCustomerLabel(false));
                showError(status);
                if(status == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                    Intent data = new Intent();
                    data.putExtra("extra_is_phone_number_saved", true);
                    setResult(RESULT_OK, data);
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void readIntentExtras() {
        Intent extras = getIntent();
        // Without the _extra_party_id extra no party is loaded; if the extra holds no int, the id
        // falls back to -1 and is still passed to loadParty.
        if(extras != null && extras.hasExtra("_extra_party_id")) {
            int partyId = extras.getIntExtra("_extra_party_id", -1);
            viewModel.loadParty(partyId);
        }
    }

    protected boolean isKeyboardAutoShown() {
        return false;
    }

    // A dialog-style screen: no toolbar and no drawer
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected void initViewModel() {
        AnalyticsTracker.trackSimpleEvent("MOBILE_DIALOG_SCREEN_OPEN");
        viewModel = ViewModelProviders.of(this).get(MobileNumberViewModel.class);
    }

    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();

        viewModel.getSaveResult().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode status) {
                // Runs for each value posted to saveResult; the message stays visible until the
                // next edit hides it.
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(status.getMessage());
            }
        });

    }

    @Override
    protected void setupHideKeyboardOnTouch(View view) {
        // The recursion below gives every view in the tree its own listener. Touches on anything
        // other than an EditText or Button hide the keyboard, and returning false leaves the touch
        // to the view's normal handling.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(v instanceof EditText) && !(v instanceof Button)) {
                    ShareHelper.hideKeyboard(AddMobileNumberActivity.this);
                }
                return false;
            }
        });

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupHideKeyboardOnTouch(innerView);
            }
        }
    }
}
