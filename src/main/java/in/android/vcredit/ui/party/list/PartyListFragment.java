/*
 * Shows the searchable list of parties. Each onResume starts PartyListLoader, which sorts the
 * cached parties in the background, and asks the view model for per-party totals. The loaded list
 * goes to the view model and its filter. The totals observer then pushes the current items and the
 * adjustment map into PartyAdapter. Sort choices are mirrored onto MainActivity's cards, and
 * EventBus string events, received only between onStart and onStop, select the matching sort
 * option.
 */
package in.android.vcredit.ui.party.list;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.e.g.SearchableListFragment;
import in.android.vcredit.ui.party.AddPartyTabActivity;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.reminder.reminderMessage.ReminderMessageActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PartyListFragment extends SearchableListFragment<Party, PartyListViewModel>
        implements PartyAdapter.PartyActionListener, PartyListLoader.ResultCallback {

    private static PartyListFragment instance;
    private ImageView emptyImage;
    private TextView emptyTitle, emptyDesc;

    /**
     * Each call creates a new fragment and replaces the static reference; onDestroy() clears it again.
     */
    public static PartyListFragment newInstance() {
        instance = new PartyListFragment();
        return instance;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_party_listing;
    }

    @Override
    protected int getSortLayoutId() {
        return R.layout.layout_party_filter_option;
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_party_lowercase;
    }

    private void loadParties() {
        // Every onResume() restarts the loader, cancelling any load still running; its result
        // arrives in onResult.
        PartyListLoader.startLoading(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The totals come back through the getTotalsLiveData observer, which also refreshes the
        // adapter's adjustments.
        viewModel.loadTotals();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadParties();
        // The empty-state title is reset on every resume, so a change to supplier mode shows up
        // when the user returns to this screen.
        if (SettingsCache.getInstance().isSupplierModeEnabled()) {
            emptyTitle.setText(getString(R.string.label_add_your_first_party));
        } else {
            emptyTitle.setText(getString(R.string.label_add_your_first_customer));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber is registered twice, hence the isRegistered
        // guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // The add button opens AddPartyTabActivity with a slide-up transition. Taps on any of the
        // three empty-state views go to MainActivity's add-transaction flow.
        switch (view.getId()) {
            case R.id.btnAddCustomer:
                Intent intent = new Intent(getActivity(), AddPartyTabActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                break;

            case R.id.ivEmptyImage:
            case R.id.tvEmptyTitle:
            case R.id.tvEmptyDesc:
                ((MainActivity) getActivity()).openAddTransaction(3);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        // A null or empty event clears the sort. Text that matches the To Pay or To Receive label,
        // ignoring case, checks that option, and any other text is ignored. Delivery on the main
        // thread lets this touch the radio group directly.
        if (!TextUtils.isEmpty(event)) {
            if (event.equalsIgnoreCase(getString(R.string.label_to_pay))) {
                sortRadioGroup.check(R.id.btnSortToPay);
            } else if (event.equalsIgnoreCase(getString(R.string.label_to_receive))) {
                sortRadioGroup.check(R.id.btnSortToReceive);
            }
        } else {
            sortRadioGroup.check(R.id.btnSortClear);
        }
    }

    @Override
    protected void onViewsReady() {
        super.onViewsReady();
        // Clear and By Name both deselect the two cards, while To Pay and To Receive each select
        // one card.
        viewModel.getSortLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                switch (integer) {
                    case R.id.btnSortClear:
                    case R.id.btnSortByName:
                        ((MainActivity) getActivity()).updateCardSelection(false, false);
                        break;

                    case R.id.btnSortToPay:
                        ((MainActivity) getActivity()).updateCardSelection(true, false);
                        break;

                    case R.id.btnSortToReceive:
                        ((MainActivity) getActivity()).updateCardSelection(false, true);
                        break;
                }
            }
        });

        viewModel.getTotalsLiveData().observe(this, new Observer<Map<Integer, Double>>() {
            @Override
            public void onChanged(Map<Integer, Double> adjustments) {
                // A null or empty map is replaced with a new empty map, so the adapter's putAll
                // always gets a map and stale adjustments are dropped.
                if (adjustments != null && adjustments.size() > 0) {
                    viewModel.setAdjustments(adjustments);
                    adapter.updateItems(viewModel.getItems().getValue(), "", adjustments);
                } else {
                    viewModel.setAdjustments(new HashMap<Integer, Double>());
                    adapter.updateItems(viewModel.getItems().getValue(), "", new HashMap<Integer, Double>());
                }
            }
        });
    }

    @Override
    protected void initViews() {
        // Scoped to this fragment, so the list state lasts only as long as this fragment does.
        viewModel = ViewModelProviders.of(this).get(PartyListViewModel.class);
    }

    @Override
    protected DividerItemDecoration createItemDecoration() {
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getActivity(), 1);
        itemDecorator.configure(ContextCompat.getColor(getActivity(), R.color.grey_shade_seven), 0, false);
        return itemDecorator;
    }

    @Override
    protected boolean isListVisible() {
        // The list counts as visible only with more than five cached parties: five gives false and
        // six gives true.
        if (NameCache.getInstance().getAll() != null) {
            return NameCache.getInstance().getAll().size() > 5;
        } else {
            return false;
        }
    }

    @Override
    protected void setupChildViews() {
        // Passing this fragment satisfies PartyAdapter's cast to PartyActionListener.
        adapter = new PartyAdapter(this, viewModel.getItems().getValue());
    }

    private void openReminder(int partyId) {
        Intent intent = new Intent(getActivity(), ReminderMessageActivity.class);
        intent.putExtra("CLICK_SOURCE", "PARTY_LIST_SCREEN");
        intent.putExtra("_extra_reminder_type", 0);
        intent.putExtra("_extra_party_id", partyId);
        // The reminder screen receives the balance that viewModel.getTotalAmount returns for this
        // party.
        intent.putExtra("_extra_party_balance", viewModel.getTotalAmount(partyId));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
    }

    @Override
    public void onPartyClick(int partyId) {
        Intent intent = new Intent(getActivity(), PartyTransactionDetailActivity.class);
        intent.putExtra("_extra_party_id", partyId);
        startActivity(intent);
    }

    @Override
    protected void onViewCreated(View v) {
        super.onViewCreated(v);
        // Only setupUI is guarded; the scroll listener and the other handlers here cast the
        // activity to MainActivity directly.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setupUI(v);
        }

        emptyImage = v.findViewById(R.id.ivEmptyImage);
        emptyTitle = v.findViewById(R.id.tvEmptyTitle);
        emptyDesc = v.findViewById(R.id.tvEmptyDesc);
        shimmerLayout = v.findViewById(R.id.shimmerViewContainer);
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();

        emptyImage.setOnClickListener(this);
        emptyTitle.setOnClickListener(this);
        emptyDesc.setOnClickListener(this);
        addCustomerButton.setVisibility(View.GONE);
        // Hide the action buttons while scrolling down, show them again otherwise
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also reports dy of 0 after layout changes, and that case shows the
                // buttons.
                if (dy > 0) {
                    ((MainActivity) getActivity()).updateActionButtons(false);
                } else {
                    ((MainActivity) getActivity()).updateActionButtons(true);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1013 is the request code checked here, and -1 is Activity.RESULT_OK; in that case
        // openReminder runs with viewModel.getSortOrder() as the party id.
        if (requestCode == 1013) {
            if (resultCode == -1) {
                openReminder(viewModel.getSortOrder());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResult(List<Party> parties) {
        // The sorted list is handed to the view model first, and then the current filter is
        // applied again.
        viewModel.postItems(parties);
        viewModel.applyFilter();
    }

    @Override
    public void onReminderClick(int partyId) {
        // The party id is stored through setSortOrder before the reminder screen opens.
        viewModel.setSortOrder(partyId);
        openReminder(partyId);
    }
}
