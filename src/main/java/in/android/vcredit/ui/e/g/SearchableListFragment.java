/*
 * Runs a searchable, sortable list inside a fragment, adding a shimmer placeholder and a
 * search/filter bar whose visibility follows isListVisible. onViewCreated binds the views, builds
 * the sort popup, runs setupChildViews and attaches adapter. It then wires a 500 ms search
 * debounce that posts to handler before setting the keyword. onViewsReady observes the view model.
 * Items switch between the empty layout and the list and load the adapter directly, while
 * filteredItems later replace that content with search and sort results. Both observers stop the
 * shimmer.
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import in.android.vcredit.R;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.e.BaseFragment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SearchableListFragment<Model,V extends ListViewModel> extends BaseFragment<V> implements View.OnClickListener {

    /**
     * Bound to the thread that creates the fragment, which is the main thread, so posted searches
     * can call setValue.
     */
    protected Handler handler = new Handler();
    protected PopupWindow sortPopup;
    protected ConstraintLayout emptyLayout;
    protected ConstraintLayout listLayout;
    protected EditText searchEdit;
    protected ToggleButton sortToggle;
    protected ImageView badgeImage;
    protected RecyclerView recyclerView;
    protected RadioGroup sortRadioGroup;
    protected ConstraintLayout searchFilterLayout;
    protected RadioButton creditReceivedButton;
    protected RadioButton paymentGivenButton;
    protected ShimmerFrameLayout shimmerLayout;
    protected Button addCustomerButton;

    protected ModelListAdapter adapter;

    /**
     * Null until the first edit. After that it holds the watcher's latest timer so that
     * onDestroyView can cancel it.
     */
    private Timer searchTimer;

    /**
     * Needs searchFilterLayout from onViewCreated, and runs on each resume so the bar follows
     * isListVisible.
     */
    private void updateListVisibility() {
        if (isListVisible()) {
            searchFilterLayout.setVisibility(View.VISIBLE);
        } else {
            searchFilterLayout.setVisibility(View.GONE);
        }
    }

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

    /**
     * Decides whether the search, filter and sort bar is shown, and is read again on every resume.
     */
    abstract protected boolean isListVisible();
    abstract protected int getEmptyMessageId();
    abstract protected DividerItemDecoration createItemDecoration();
    abstract protected int getSortLayoutId();
    abstract protected void setupChildViews();

    @Override
    public void onPause() {
        // Stopping the shimmer on pause hides the loading placeholder even if no data has arrived
        // yet.
        if (shimmerLayout != null) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateListVisibility();
        if (viewModel.isSortOptionsEnabled()) {
            updateFilterVisibility();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a pending search from running after the views are torn down.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    protected void onViewsReady() {
        // Both observers stop the shimmer, so whichever value arrives first ends the loading
        // state.
        viewModel.getFilteredItems().observe(this, new Observer<List<Model>>() {
            @Override
            public void onChanged(List<Model> modelList) {
                if (shimmerLayout != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }
                // Filtered results overwrite what the items observer put into the adapter. An
                // empty result shows ERROR_NOT_EXISTS filled with the subclass's message.
                adapter.updateItems(modelList, SearchableListFragment.this.getString(R.string.ERROR_NOT_EXISTS, getString(getEmptyMessageId())));
            }
        });

        viewModel.getItems().observe(this, new Observer<List<Model>>() {
            @Override
            public void onChanged(List<Model> modelList) {
                if (shimmerLayout != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }
                // A null or empty source shows the whole-screen empty layout instead of the
                // adapter's empty row. A non-empty source loads the adapter with the full list and
                // a blank message.
                if (modelList != null && modelList.size() > 0) {
                    emptyLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                    adapter.updateItems(modelList, "");
                } else {
                    emptyLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                }
            }
        });

        viewModel.getBadgeVisible().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                badgeImage.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        emptyLayout = view.findViewById(R.id.lytEmpty);
        listLayout = view.findViewById(R.id.lytList);
        searchEdit = view.findViewById(R.id.etSearchIcon);
        sortToggle = view.findViewById(R.id.btnSort);
        badgeImage = view.findViewById(R.id.ivBadge);
        recyclerView = view.findViewById(R.id.rvModelListing);
        addCustomerButton = view.findViewById(R.id.btnAddCustomer);
        searchFilterLayout = view.findViewById(R.id.lytSearchFilterSort);
        // The button is hidden before setupChildViews runs, so a subclass that wants it shown must
        // do so there or later.
        addCustomerButton.setVisibility(View.GONE);

        // Puts back the keyword held by the view model before the watchers are added, so this
        // setText starts no search timer.
        searchEdit.setText(viewModel.getSearchKeyword());
        if (!TextUtils.isEmpty(searchEdit.getText())) {
            searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close, 0);
        }
        // Reads the current badge value once; the observer in onViewsReady keeps it in step
        // afterwards.
        badgeImage.setVisibility(((Boolean) viewModel.getBadgeVisible().getValue()) ? View.VISIBLE : View.GONE);
        // The popup is built before setupChildViews, so subclasses can already use sortRadioGroup
        // and the filter buttons there.
        setupSortPopup();
        setupChildViews();
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(createItemDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Shows the close icon only while there is text, which is the icon the touch listener
        // tests for.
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

            // A cancelled Timer cannot schedule again, so each edit replaces it. Copying it to
            // searchTimer lets onDestroyView cancel the pending one.
            private Timer timer = new Timer();

            @Override
            public void afterTextChanged(final Editable s) {
                if (s != null) {
                    // Only the text present 500 ms after the last edit is applied. For example,
                    // edits at 0 ms and 300 ms give a single search at about 800 ms.
                    timer.cancel();
                    timer = new Timer();
                    searchTimer = timer;
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // Timer tasks run on a background thread, so the keyword is
                                    // set from the main thread through handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the field when the task fires, so the latest
                                            // text is used rather than the captured Editable.
                                            String search = "";
                                            if (searchEdit != null && searchEdit.getText() != null) {
                                                search = searchEdit.getText().toString();
                                            }
                                           viewModel.setSearchKeyword(search);
                                        }
                                    });
                                }
                            },
                            500
                    );
                }
            }
        });

        // Clears the search text and keyword when the trailing close icon is tapped
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchEdit.getCompoundDrawables()[2] != null) {
                        // The hit zone is the icon width plus the drawable padding, measured from
                        // the right edge. For example, width 720, icon 48 and padding 8 give x at
                        // 664 or more.
                        if (event.getX() >= (searchEdit.getWidth() - searchEdit.getCompoundDrawables()[2].getBounds().width()
                                - searchEdit.getCompoundDrawablePadding())) {
                            searchEdit.setText("");
                            // The keyword is also cleared at once, so the list resets without
                            // waiting for the debounce. The timer started by setText later sends
                            // the empty keyword again, which setSearchKeyword ignores as
                            // unchanged.
                            viewModel.setSearchKeyword("");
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
                ShareHelper.hideKeyboard(getActivity());
                if (sortToggle.isChecked()) {
                    // showAsDropDown with a gravity argument exists only from KitKat on, so older
                    // versions use the default alignment.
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

    protected void setupSortPopup() {
        // Inflated with no parent because this view becomes the root of the popup window.
        View popupView = LayoutInflater.from(getActivity()).inflate(getSortLayoutId(), null);
        sortRadioGroup = popupView.findViewById(R.id.rgSortOption);

        // Only the transaction filter layout turns on sort options in the view model and exposes
        // the supplier-mode buttons. onResume checks that flag.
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
                // Only a newly checked button updates the sort option, passing its view id, but
                // the popup closes on every check change.
                if (radioButton.isChecked()) {
                    viewModel.setSortOption(checkedId);
                }
                sortPopup.dismiss();
            }
        });

        // A click on the group outside any button also closes the popup.
        sortRadioGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortPopup.dismiss();
            }
        });

        // The popup is 210 dp wide, converted to pixels, and wraps its content in height. The
        // final true makes it focusable, so a back press or an outside tap dismisses it.
        sortPopup = new PopupWindow(popupView, ShareHelper.dpToPx(210, getActivity()), ConstraintLayout.LayoutParams.WRAP_CONTENT, true);
        if (Build.VERSION.SDK_INT >= 21) {
            sortPopup.setElevation(10);
        }
        sortPopup.setOutsideTouchable(true);
        // With clipping off, the popup may extend past the screen edges.
        sortPopup.setClippingEnabled(false);
        sortPopup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bg_curved_rect_white_filter));
        // Every touch delivered to the popup unchecks the toggle, so after the popup closes the
        // next toggle click opens it again. Returning false keeps the normal handling.
        sortPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sortToggle.setChecked(false);
                return false;
            }
        });
    }
}
