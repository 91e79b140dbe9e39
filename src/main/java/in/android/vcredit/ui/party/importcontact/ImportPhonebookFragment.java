/*
 * Lets the user pick phonebook contacts and import them. On every resume it checks READ_CONTACTS.
 * If it is granted and the activity-scoped view model holds no contacts, loadContacts reads the
 * phonebook inside a DelayedMessenger callback and hands the result to the view model, whose
 * to-import and duplicate lists fill the ContactAdapter. If it is not granted, it either asks for
 * the permission straight away or shows an empty layout whose button asks again or opens app
 * settings. A 2000 ms debounced search refilters both lists. The import button validates the
 * selection, imports it and goes back on success.
 */
package in.android.vcredit.ui.party.importcontact;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.e.ItemData;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.ContactLoader;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.PermissionHelper;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.service.DelayedMessenger;
import in.android.vcredit.ui.e.BaseFragment;
import in.android.vcredit.ui.party.AddPartyViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImportPhonebookFragment extends BaseFragment<AddPartyViewModel> implements View.OnClickListener {

    /**
     * Hands back one shared instance, so fields set earlier carry over each time this screen is
     * shown again until that instance is destroyed.
     */
    public static ImportPhonebookFragment getInstance() {
        // Created lazily on first call; onDestroy clears the field so the next call builds a fresh
        // fragment.
        if (instance == null) instance = new ImportPhonebookFragment();
        return instance;
    }

    private static ImportPhonebookFragment instance;
    private ConstraintLayout parentLayout, emptyLayout, listLayout;
    private TextView emptyMessage;
    private Button providePermissionButton;
    private EditText searchEditText;
    private RecyclerView contactList;
    private ContactAdapter adapter;
    private CheckBox selectAllCheckBox;
    private Button cancelButton, importButton;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the fragment; the search
     * timer posts back through it to touch the views.
     */
    protected Handler handler = new Handler();
    /**
     * Holds the latest search timer so onDestroy can cancel a pending filter.
     */
    private Timer searchTimer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a queued search from posting to the handler after the fragment is gone.
        if (searchTimer != null) searchTimer.cancel();
        // Clears the cache only when it points at this fragment, so a newer instance is not
        // dropped.
        if (instance == this) instance = null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_import_phonebook;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            // Skips reloading when the view model already holds contacts, for example when coming
            // back to this screen.
            if (viewModel.getContacts().isEmpty()) loadContacts();
        } else {
            // When this prefs call returns true, the system dialog is shown directly with request
            // code 1007, which onRequestPermissionsResult matches.
            if (PermissionPrefs.getInstance()
                    .consumeFirstTimePermission(PermissionHelper.getPermissionLabel(Manifest.permission.READ_CONTACTS),
                            false))
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                        1007);
            else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                // A rationale means the user denied before but can still be asked, so the button
                // requests again; otherwise the button leads to app settings.
                updatePermissionState(false);
            } else {
                updatePermissionState(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                getActivity().onBackPressed();
                break;
            case R.id.chkSelectAllContact:
                // The click has already toggled the box, so this reads the new state and applies
                // it to both lists.
                boolean isSelected = selectAllCheckBox.isChecked();
                adapter.selectAll(isSelected);
                break;
            case R.id.btnImportContact:
                AnalyticsTracker.trackSimpleEvent("PARTY_IMPORT_CONTACT_BUTTON_CLICKED_IMPORT");
                // Validation and import run in nextMessage, and the resulting StatusCode travels
                // in msg.obj to onMessage.
                DelayedMessenger.schedule(new DelayedMessenger.MessageCallback() {

                    @Override
                    public Message nextMessage() {
                        Message msg = new Message();

                        List<ItemData> selectedContacts = adapter.getSelectedContacts();
                        List<ItemData> selectedOtherContacts = adapter.getSelectedOtherContacts();
                        StatusCode status = viewModel.validateImportList(selectedContacts, selectedOtherContacts);
                        // msg.obj holds either the failing validation code or whatever
                        // importContacts returns. onMessage casts it to StatusCode, so both
                        // branches must yield one.
                        msg.obj = (status == StatusCode.SUCCESS) ?
                                viewModel.importContacts(selectedContacts, selectedOtherContacts) : status;

                        return msg;
                    }

                    @Override
                    public void onMessage(Message msg) {
                        StatusCode code = (StatusCode) msg.obj;
                        // Fills the customer label into the status message before it is shown.
                        code.withExtra(ShareHelper.getCustomerLabel(false));
                        showError(code);

                        // Only this code closes the screen; any other code is shown and the user
                        // stays to change the selection.
                        if (code == StatusCode.ERROR_PARTY_IMPORT_SUCCESS) {
                            getActivity().onBackPressed();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void initViews() {
        // Taken from the provider for getActivity() rather than this fragment, so the loaded contacts can be
        // read back by the isEmpty check above.
        viewModel = ViewModelProviders.of(getActivity()).get(AddPartyViewModel.class);
    }

    /**
     * Switches to the list layout at once, before the contacts arrive.
     */
    public void loadContacts() {
        emptyLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.VISIBLE);

        DelayedMessenger.schedule(new DelayedMessenger.MessageCallback() {

            @Override
            public Message nextMessage() {
                Message msg = new Message();
                // Any loading exception is recorded and msg.obj stays null, so onMessage leaves
                // the lists as they were.
                try {
                    msg.obj = ContactLoader.getPhoneContacts(getContext());
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
                return msg;
            }

            @Override
            public void onMessage(Message msg) {
                if (msg != null && msg.obj != null) {
                    // Unchecked cast; the only value placed in obj is the result of
                    // getPhoneContacts.
                    List<ItemData> mLoadedContacts = (List<ItemData>) msg.obj;
                    // The view model derives the to-import and duplicate lists from the loaded
                    // contacts, and the adapter is repointed at them.
                    viewModel.setContacts(mLoadedContacts);
                    adapter.updateLists(viewModel.getContactsToImport(), viewModel.getDuplicateContacts());
                }
            }
        });
    }

    /**
     * showSettings picks between asking again in the app and sending the user to the system
     * settings for this app.
     */
    private void updatePermissionState(boolean showSettings) {
        emptyLayout.setVisibility(View.VISIBLE);
        listLayout.setVisibility(View.GONE);

        if (!showSettings) {
            providePermissionButton.setText(getString(R.string.provide_permission));
            // Uses the same request code 1007, so the result goes through
            // onRequestPermissionsResult like the first request.
            providePermissionButton.setOnClickListener(view -> ActivityCompat
                    .requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                            1007));
        } else {
            providePermissionButton.setText(getString(R.string.open_setting));
            providePermissionButton.setOnClickListener(view -> {
                /* Open Settings of the application. */
                PermissionHelper.openAppSettings(getActivity());
            });

        }
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);

        ShareHelper.hideKeyboard(getActivity());

        parentLayout = view.findViewById(R.id.parentlyt);
        emptyLayout = view.findViewById(R.id.lytEmpty);
        listLayout = view.findViewById(R.id.lytList);
        providePermissionButton = view.findViewById(R.id.btnProvidePermission);

        emptyMessage = view.findViewById(R.id.tvEmptyMessage);
        // The customer label is passed as the format argument of the empty-state message.
        emptyMessage.setText(getString(R.string.message_provide_phone_book_access, ShareHelper.getCustomerLabel(true)));

        contactList = view.findViewById(R.id.rvContactList);
        selectAllCheckBox = view.findViewById(R.id.chkSelectAllContact);
        cancelButton = view.findViewById(R.id.btnCancel);
        importButton = view.findViewById(R.id.btnImportContact);

        searchEditText = view.findViewById(R.id.etSearchContact);

        // The adapter starts with whatever lists the view model already holds, which may be filled
        // when the view is rebuilt.
        adapter = new ContactAdapter(getActivity(), viewModel.getContactsToImport(), viewModel.getDuplicateContacts());
        contactList.setAdapter(adapter);
        contactList.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));

        selectAllCheckBox.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        importButton.setOnClickListener(this);

        // Walks the whole view tree from the root layout so a touch anywhere outside a text field
        // hides the keyboard.
        setupDismissKeyboard(parentLayout);

        if (Build.VERSION.SDK_INT <= 19) {
            selectAllCheckBox.setButtonDrawable(android.R.color.transparent);
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The close icon is set as the right drawable only while there is text; the touch
                // listener below depends on that.
                if (!TextUtils.isEmpty(editable)) {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close, 0);
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                }
            }
        });

        // Debounces the search input before filtering the contact lists
        searchEditText.addTextChangedListener(new TextWatcher() {
            // Each change replaces this timer, so only the most recent edit has a task scheduled.
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s != null) {
                    // A cancelled java.util.Timer cannot schedule again, so a new one is made. As
                    // a result, only an edit followed by 2000 ms of quiet runs the filter.
                    timer.cancel();
                    timer = new Timer();
                    searchTimer = timer;
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the timer's own thread, so the adapter
                                    // update is posted through the handler instead.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the current text; when it is empty, the full
                                            // view model lists are restored instead of filtered
                                            // ones.
                                            if (searchEditText != null
                                                    && !android.text.TextUtils.isEmpty(searchEditText.getText().toString())) {
                                                // Both lists are filtered with the same query; the
                                                // header row appears only if the filtered duplicates
                                                // are non-empty.
                                                ArrayList<ItemData> filteredContacts = viewModel.filterContacts(
                                                        s.toString(), viewModel.getContactsToImport());
                                                ArrayList<ItemData> duplicateContacts = viewModel.filterContacts(
                                                        s.toString(), viewModel.getDuplicateContacts());
                                                adapter.updateLists(filteredContacts, duplicateContacts);
                                            } else {
                                                adapter.updateLists(viewModel.getContactsToImport(),
                                                        viewModel.getDuplicateContacts());
                                            }
                                        }
                                    });
                                }
                            },
                            2000
                    );
                }
            }
        });

        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right drawable, which is non-null
                    // only while the close icon is shown.
                    if (searchEditText.getCompoundDrawables()[2] != null) {
                        // Counts a touch as a close tap when it lands within the icon width plus
                        // padding from the right edge: with width 600, icon 48 and padding 8, x
                        // must be at least 544.
                        if (event.getX() >= (searchEditText.getWidth() -
                                searchEditText.getCompoundDrawables()[2].getBounds().width()
                                -
                                searchEditText.getCompoundDrawablePadding())) {
                            searchEditText.setText("");
                            // Restores the full lists at once. The setText above also fires the
                            // watchers, which restore them again after the debounce.
                            adapter.updateLists(viewModel.getContactsToImport(), viewModel.getDuplicateContacts());
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });
    }

    /**
     * Because setOnTouchListener replaces any earlier listener, the search box's own listener, set
     * later in onViewCreated, is the one that stays on it.
     */
    @Override
    protected void setupDismissKeyboard(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on anything but a text field hide the keyboard.
                if (!(v instanceof EditText)) {
                    ShareHelper.hideKeyboard(getActivity());
                }
                if (v instanceof AutoCompleteTextView) {
                    ((AutoCompleteTextView) v).showDropDown();
                    v.requestFocus();
                }
                // Returning false leaves normal click and touch handling in place.
                return false;
            }
        });

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupDismissKeyboard(innerView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Both request sites use 1007, so this branch handles every READ_CONTACTS request made
        // here.
        if (requestCode == 1007) {
            // An empty grantResults array is treated as a denial, the same as a refused
            // permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                // Picks the same button state as onResume: ask again while a rationale is allowed,
                // otherwise offer settings.
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS))
                    updatePermissionState(false);
                else
                    updatePermissionState(true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
