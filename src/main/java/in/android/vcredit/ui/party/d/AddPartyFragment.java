/*
 * Runs a form for adding a party. The name, phone and note fields push each edit into an
 * AddPartyViewModel that belongs to the host activity. That view model validates and saves the
 * party, and it reports field errors back through the LiveData observed in onViewsReady. On resume
 * the fragment may request the contacts permission; otherwise it loads device contacts through
 * DelayedMessenger into the view model, whose name list feeds the auto-complete adapter. Picking a
 * suggested name fills the phone field from that contact's numbers, and a chooser opens when there
 * are several. The two save buttons either reset the form for another entry or finish the host
 * activity.
 */
package in.android.vcredit.ui.party.d;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;

import in.android.vcredit.R;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.ContactLoader;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.PermissionHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.service.DelayedMessenger;
import in.android.vcredit.ui.e.BaseFragment;
import in.android.vcredit.ui.party.AddPartyTabActivity;
import in.android.vcredit.ui.party.AddPartyViewModel;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AddPartyFragment extends BaseFragment<AddPartyViewModel> implements View.OnClickListener {

    /**
     * A single static instance is shared; getInstance creates it on the first call and returns
     * that same object on every later call until that fragment is destroyed.
     */
    private static AddPartyFragment instance;
    /**
     * Root layout handed to setupDismissKeyboard, so taps on the background go through that
     * helper.
     */
    private ConstraintLayout parentLayout;
    private TextInputLayout partyNameLayout, phoneLayout, noteLayout;
    private AutoCompleteTextView partyNameInput;
    private EditText phoneInput, noteInput;
    private Button saveAndNewButton, saveButton;
    /**
     * Stays null until setupAutoComplete runs, which is why the phone-name observer checks it
     * before touching the adapter.
     */
    private ArrayAdapter<String> categoryAdapter;

    public static AddPartyFragment getInstance() {
        if (instance == null) {
            instance = new AddPartyFragment();
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared reference is cleared only when it points at this fragment, so destroying an
        // older instance does not drop a newer one that getInstance has already handed out.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.READ_CONTACTS;
            // When PermissionPrefs reports a first-time request, the method returns here and
            // loading waits for onRequestPermissionsResult. On any later visit without the
            // permission it falls through and tries to load anyway, and loadParties catches any
            // exception ContactLoader throws.
            if (PermissionPrefs.getInstance().consumeFirstTimePermission(PermissionHelper.getPermissionLabel(permission), false)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 1007);
                return;
            }
        }
        // Contacts load only while the view model holds none. The view model belongs to the
        // activity, so resuming this fragment again does not reload them.
        if (viewModel.getContacts().isEmpty()) {
            loadParties();
        }
    }

    private void loadParties() {
        // If loading throws, the exception is recorded and a message with a null obj is returned,
        // and onMessage ignores messages like that.
        DelayedMessenger.schedule(new DelayedMessenger.MessageCallback() {
            @Override
            public Message nextMessage() {
                Message message = new Message();
                try {
                    message.obj = ContactLoader.loadContacts(getContext());
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
                return message;
            }

            @Override
            public void onMessage(Message message) {
                if (message != null && message.obj != null) {
                    // The list goes on as a raw List, so its element type is whatever
                    // ContactLoader returns.
                    List contacts = (List) message.obj;
                    viewModel.updatePhoneNames(contacts);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both buttons share one path; they differ only in what happens after a successful save.
        switch (v.getId()) {
            case R.id.btnSaveAndNew:
            case R.id.btnSave:
                if (viewModel.validate()) {
                    StatusCode code = viewModel.buildParty();
                    // The customer label is attached to the code before display, and showError
                    // runs for every outcome, success included.
                    code.withExtra(ShareHelper.getCustomerLabel(false));
                    showError(code);
                    // Only the success code ends the entry. Save and New clears the view model for
                    // another party, while Save finishes the host, which must be an
                    // AddPartyTabActivity for the cast to hold.
                    if (code == StatusCode.ERROR_PARTY_SAVE_SUCCESS) {
                        if (v.getId() == R.id.btnSaveAndNew) {
                            viewModel.reset();
                        } else {
                            AddPartyTabActivity parentActivity = ((AddPartyTabActivity) getActivity());
                            parentActivity.finishWithResult();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Ties one input layout to a view model setter: after every edit it clears that layout's error
     * and forwards the text. The setter is picked by the layout's id, not by the edited view's id.
     */
    private class FieldWatcher implements TextWatcher {
        private TextInputLayout inputLayout;

        FieldWatcher(TextInputLayout inputLayout) {
            this.inputLayout = inputLayout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A null or empty Editable becomes the empty string, so the setters never receive
            // null.
            String text = !TextUtils.isEmpty(s) ? s.toString() : "";
            inputLayout.setErrorEnabled(false);
            inputLayout.setError("");
            // A layout id with no matching case only has its error cleared.
            switch (inputLayout.getId()) {
                case R.id.tilPartyName:
                    viewModel.setName(text);
                    break;

                case R.id.tilPhoneNumber:
                    viewModel.setPhone(text);
                    break;

                case R.id.tilNote:
                    viewModel.setEmail(text);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1007) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadParties();
            } else {
                showToast(getString(R.string.permission_denied));
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onViewCreated(View v) {
        parentLayout = v.findViewById(R.id.parentlyt);
        partyNameLayout = v.findViewById(R.id.tilPartyName);
        phoneLayout = v.findViewById(R.id.tilPhoneNumber);
        noteLayout = v.findViewById(R.id.tilNote);
        partyNameInput = v.findViewById(R.id.etPartyName);
        phoneInput = v.findViewById(R.id.etPhoneNumber);
        noteInput = v.findViewById(R.id.etNote);
        saveAndNewButton = v.findViewById(R.id.btnSaveAndNew);
        saveButton = v.findViewById(R.id.btnSave);
        // The hint is formatted with the current customer label, so it reads with that label
        // rather than a fixed word.
        partyNameLayout.setHint(getString(R.string.hint_party_name, ShareHelper.getCustomerLabel(false)));
        setupDismissKeyboard(parentLayout);
        // setupAutoComplete reads partyNameInput and viewModel, so it must come after the views
        // are found.
        setupAutoComplete();
        // Each watcher is bound to its layout, so the error it clears is the one shown around the
        // field being edited.
        partyNameInput.addTextChangedListener(new FieldWatcher(partyNameLayout));
        phoneInput.addTextChangedListener(new FieldWatcher(phoneLayout));
        noteInput.addTextChangedListener(new FieldWatcher(noteLayout));
        saveAndNewButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void setupAutoComplete() {
        // AutoCompleteTextView raises a threshold below 1 to 1, so the click listener below calls
        // showDropDown to list names before anything is typed.
        partyNameInput.setThreshold(0);
        // The adapter starts from the view model's current name list; later changes arrive through
        // the getPhoneNames observer.
        categoryAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_auto_complete_adapter, viewModel.getPhoneNames().getValue());
        partyNameInput.setAdapter(categoryAdapter);
        partyNameInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                partyNameInput.showDropDown();
            }
        });
        partyNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is read from the view's own adapter at this position, which matches the
                // filtered list the user actually saw.
                String mobileName = parent.getAdapter().getItem(position).toString();
                List<String> phoneNumbers = viewModel.getPhonesForName(mobileName);
                // Zero numbers clear the phone field and focus it. One number fills the field and
                // puts the cursor at its end, for example at 10 for a ten-digit number. Several
                // numbers clear the field and open a chooser whose pick is trimmed.
                if (phoneNumbers.size() == 0) {
                    phoneInput.requestFocus();
                    phoneInput.setText("");
                } else if (phoneNumbers.size() == 1) {
                    phoneInput.setText(phoneNumbers.get(0));
                    phoneInput.setSelection(phoneNumbers.get(0).length());
                    phoneInput.requestFocus();
                } else {
                    // Several numbers for this contact: let the user pick one
                    phoneInput.setText("");
                    DialogHelper.showListChooser(getContext(), phoneNumbers, new DialogHelper.ItemSelectedListener() {
                        @Override
                        public void onItemSelected(String item) {
                            phoneInput.setText(item.trim());
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onViewsReady() {
        // Each error observer enables the error on its layout before setting the message.
        // FieldWatcher disables it again on the next edit to that field.
        viewModel.getNameError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode code) {
                partyNameLayout.setErrorEnabled(true);
                partyNameLayout.setError(code.getMessage());
            }
        });
        viewModel.getPhoneError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode code) {
                phoneLayout.setErrorEnabled(true);
                phoneLayout.setError(code.getMessage());
            }
        });
        viewModel.getEmailError().observe(this, new Observer<StatusCode>() {
            @Override
            public void onChanged(StatusCode code) {
                noteLayout.setErrorEnabled(true);
                noteLayout.setError(code.getMessage());
            }
        });
        viewModel.getPhoneNames().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> contacts) {
                if (categoryAdapter != null) {
                    // ArrayAdapter works on the list it was given, so clearing it could also empty
                    // the list that is about to be re-added. Copying first keeps the names.
                    List<String> names = new ArrayList<>(contacts);
                    categoryAdapter.clear();
                    categoryAdapter.addAll(names);
                    categoryAdapter.notifyDataSetChanged();
                }
            }
        });
        // The Boolean value is ignored: any change clears all three fields. Those edits fire the
        // FieldWatchers, which push empty strings into the view model and clear the errors.
        viewModel.getSaveEnabled().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                partyNameInput.setText("");
                phoneInput.setText("");
                noteInput.setText("");
                partyNameInput.requestFocus();
            }
        });
    }

    /**
     * setupAutoComplete and onResume both read viewModel, so this assignment must already have run
     * when they are called.
     */
    @Override
    protected void initViews() {
        // The view model comes from getActivity() rather than this fragment, so its lifetime and contents
        // follow that owner.
        viewModel = ViewModelProviders.of(getActivity()).get(AddPartyViewModel.class);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_add_party;
    }
}
