/*
 * Runs a searchable, sortable list screen inside an activity, backed by a ListViewModel. initViews
 * binds the shared layout and builds the sort popup before calling setupChildViews. It then
 * attaches adapter, which only subclasses assign, and wires the search field and the sort toggle.
 * Typing is debounced through a Timer whose task posts back to the main thread through handler
 * before it sets the view model's keyword. Radio buttons in the popup feed setSortOption.
 * observeViewModel passes raw items to onItemsLoaded and pushes filtered items into the adapter
 * together with an empty-state message.
 */
package in.android.vcredit.ui.e.g;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.e.BaseActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SearchableListActivity<Model, V extends ListViewModel> extends BaseActivity<V> {

    /**
     * The no-argument Handler binds to the thread that creates the activity, which is the main
     * thread. Timer callbacks posted here therefore run where LiveData.setValue is allowed.
     */
    protected Handler handler = new Handler();
    private PopupWindow sortPopup;
    protected ConstraintLayout emptyLayout;
    protected CoordinatorLayout listLayout;
    protected EditText searchEdit;
    protected ToggleButton sortToggle;
    protected ImageView badgeImage;
    protected RecyclerView recyclerView;
    protected RadioGroup sortRadioGroup;
    protected CardView searchCard;
    protected RadioButton creditReceivedButton;
    protected RadioButton paymentGivenButton;
    protected Button addCustomerButton;

    protected ModelListAdapter adapter;

    /**
     * A new timer replaces this one on every edit, because a cancelled Timer cannot schedule
     * again. onDestroy cancels whichever timer is current.
     */
    private Timer searchTimer = new Timer();

    /**
     * Does nothing unless setupSortPopup found both buttons in the transaction filter layout. When
     * found, they are shown only while supplier mode is on.
     */
    private void updateFilterVisibility() {
        if (creditReceivedButton != null && paymentGivenButton != null) {
            if (SettingsCache.getInstance().isSupplierModeEnabled()) {
                creditReceivedButton.setVisibility(View.VISIBLE);
                paymentGivenButton.setVisibility(View.VISIBLE);
            } else {
                creditReceivedButton.setVisibility(View.GONE);
                paymentGivenButton.setVisibility(View.GONE);
            }
        }
    }

    abstract protected void setupChildViews();

    abstract protected int getSortLayoutId();

    /**
     * Called with every new value of the unfiltered items, including null if one is posted.
     */
    abstract protected void onItemsLoaded(List<Model> items);

    /**
     * String resource inserted into ERROR_NOT_EXISTS to form the text of the adapter's empty row.
     */
    abstract protected int getEmptyMessageId();

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initViews() {
        super.initViews();
        emptyLayout = findViewById(R.id.lytEmpty);
        listLayout = findViewById(R.id.lytList);
        searchEdit = findViewById(R.id.etSearchIcon);
        sortToggle = findViewById(R.id.btnSort);
        badgeImage = findViewById(R.id.ivBadge);
        recyclerView = findViewById(R.id.rvModelListing);
        searchCard = findViewById(R.id.cvSort);
        addCustomerButton = findViewById(R.id.btnAddCustomer);
        // The button is hidden before setupChildViews runs, so a subclass that wants it shown must
        // do so there or later.
        addCustomerButton.setVisibility(View.GONE);

        // Puts back the keyword held by the view model and shows the clear icon if it is
        // non-empty. This setText runs before the watchers are added, so it does not start a
        // search timer.
        searchEdit.setText(viewModel.getSearchKeyword());
        if (!TextUtils.isEmpty(searchEdit.getText())) {
            searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close, 0);
        }
        // Reads the current badge value once; the observer in observeViewModel keeps it in step
        // afterwards.
        badgeImage.setVisibility(((Boolean) viewModel.getBadgeVisible().getValue()) ? View.VISIBLE : View.GONE);
        // The popup is built before setupChildViews, so subclasses can already use sortRadioGroup
        // and the filter buttons there.
        setupSortPopup();
        setupChildViews();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Shows the close icon only while there is text, which is the icon the touch listener
        // below tests for.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!TextUtils.isEmpty(editable)) {
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close, 0);
                } else {
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                }
            }
        });

        // Debounces typing before the search keyword is applied
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s != null) {
                    // Cancelling and replacing the timer drops the pending search, so only the
                    // text present 1000 ms after the last edit is applied. For example, edits at 0
                    // ms and 600 ms give a single search at about 1600 ms.
                    searchTimer.cancel();
                    searchTimer = new Timer();
                    searchTimer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer tasks run on a background thread, so the work is
                                    // posted to handler to reach the main thread that
                                    // applyFilter's setValue needs.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the field when the task fires rather than
                                            // using the captured Editable, so the latest text is
                                            // used.
                                            String search = "";
                                            if (searchEdit != null && searchEdit.getText() != null) {
                                                search = searchEdit.getText().toString();
                                            }
                                            viewModel.setSearchKeyword(search);
                                        }
                                    });
                                }
                            },
                            1000
                    );
                }
            }
        });

        // Clears the search text when the trailing close icon is tapped
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as the close icon when its x lies within the icon width plus
                    // the drawable padding from the right edge. For example, width 1000, icon 48
                    // and padding 16 give x at 936 or more.
                    if (searchEdit.getCompoundDrawables()[2] != null) {
                        if (event.getX() >= (searchEdit.getWidth() - searchEdit.getCompoundDrawables()[2].getBounds().width()
                                - searchEdit.getCompoundDrawablePadding())) {
                            // Clearing the text only restarts the debounce watcher, which applies
                            // the empty keyword about a second later.
                            searchEdit.setText("");
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        sortToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle's checked state, already flipped by this click, decides whether the
                // popup opens or closes.
                ShareHelper.hideKeyboard(SearchableListActivity.this);
                if (sortToggle.isChecked()) {
                    // showAsDropDown with a gravity argument exists only from KitKat on, so older
                    // versions fall back to the default alignment.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        sortPopup.showAsDropDown(view, 10, 10, Gravity.END);
                    } else {
                        sortPopup.showAsDropDown(view, 10, 10);
                    }
                } else {
                    sortPopup.dismiss();
                }
            }
        });
    }

    protected DividerItemDecoration createItemDecoration() {
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this, 1);
        mDividerItemDecoration.setColor(ContextCompat.getColor(this, R.color.grey_shade_seven));
        return mDividerItemDecoration;
    }

    protected void setupSortPopup() {
        // Inflated with no parent because this view becomes the root of the popup window.
        View popupView = LayoutInflater.from(this).inflate(getSortLayoutId(), null);
        sortRadioGroup = popupView.findViewById(R.id.rgSortOption);

        // Only the transaction filter layout turns on sort options in the view model and exposes
        // the supplier-mode buttons. onResume relies on that flag to refresh their visibility.
        if (getSortLayoutId() == R.layout.layout_transaction_filter_option) {
            if (sortRadioGroup != null) {
                viewModel.setSortOptionsEnabled(true);
                creditReceivedButton = sortRadioGroup.findViewById(R.id.btnCreditReceived);
                paymentGivenButton = sortRadioGroup.findViewById(R.id.btnPaymentGiven);
                updateFilterVisibility();
            }
        }

        // Every sort layout must contain rgSortOption, since it is used here whatever the layout.
        sortRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                RadioButton radioButton = radioGroup.findViewById(checkedId);
                // Only a newly checked button sets the option and closes the popup. The option
                // passed to setSortOption is that button's view id.
                if (radioButton.isChecked()) {
                    viewModel.setSortOption(checkedId);
                    sortPopup.dismiss();
                }
            }
        });
        // The popup is 200 dp wide, converted to pixels, and wraps its content in height. The
        // final true makes it focusable, so a back press or an outside tap can dismiss it.
        sortPopup = new PopupWindow(popupView, ShareHelper.dpToPx(200, SearchableListActivity.this), ConstraintLayout.LayoutParams.WRAP_CONTENT, true);
        if (Build.VERSION.SDK_INT >= 21) {
            sortPopup.setElevation(10);
        }
        sortPopup.setOutsideTouchable(true);
        // With clipping off, the popup may extend past the screen edges.
        sortPopup.setClippingEnabled(false);
        sortPopup.setBackgroundDrawable(ContextCompat.getDrawable(SearchableListActivity.this, R.drawable.bg_curved_rect_white_filter));
        // Every touch delivered to the popup unchecks the toggle, keeping it in step with a
        // closing popup so the next click opens it again. Returning false keeps the normal touch
        // handling.
        sortPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortToggle.setChecked(false);
                return false;
            }

        });
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending search from posting work to a destroyed activity.
        searchTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Supplier mode is read again on each resume, so the filter buttons follow the current
        // setting.
        if (viewModel.isSortOptionsEnabled()) {
            updateFilterVisibility();
        }
    }

    @Override
    protected void observeViewModel() {
        // Each observer is bound to this activity's lifecycle and is removed when the activity is
        // destroyed.
        viewModel.getItems().observe(this, new Observer<List<Model>>() {
            @Override
            public void onChanged(List<Model> items) {
                onItemsLoaded(items);
            }
        });

        viewModel.getFilteredItems().observe(this, new Observer<List<Model>>() {
            @Override
            public void onChanged(List<Model> items) {
                // The empty-state text is built by inserting the subclass's message into
                // ERROR_NOT_EXISTS.
                adapter.updateItems(items, getString(R.string.ERROR_NOT_EXISTS, getString(getEmptyMessageId())));
            }
        });

        viewModel.getBadgeVisible().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                badgeImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

}
