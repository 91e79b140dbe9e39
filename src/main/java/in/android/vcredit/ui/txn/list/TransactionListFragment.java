package in.android.vcredit.ui.txn.list;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.MainActivity;
import in.android.vcredit.ui.custom.DividerItemDecoration;
import in.android.vcredit.ui.e.g.SearchableListFragment;
import in.android.vcredit.ui.reminder.reminderMessage.ReminderMessageActivity;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p>
 */
public class TransactionListFragment extends SearchableListFragment<Transaction, TransactionListViewModel> implements TransactionAdapter.OnTransactionActionListener {


    private ImageView emptyImageView;
    private TextView emptyTitleView;
    private TextView emptyDescView;

    /**
     * Set only by newInstance and replaced on each call, so it holds the most recently
     * created instance.
     */
    private static TransactionListFragment sInstance;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TransactionListFragment() {
    }

    /**
     * Builds a new fragment and stores it in sInstance.
     */
    @SuppressWarnings("unused")
    public static TransactionListFragment newInstance()
    {
        sInstance = new TransactionListFragment();
        return sInstance;
    }


    /**
     * On top of the base behaviour, starts a fresh background load of every transaction through
     * the view model.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.refreshTransactions();
    }


    /**
     * initialize UI
     *
     * @param view layout's root view
     */
    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // setupUI exists only on MainActivity, so other hosts skip this step.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setupUI(view);

        emptyImageView = view.findViewById(R.id.ivEmptyImage);
        emptyTitleView = view.findViewById(R.id.tvEmptyTitle);
        emptyDescView = view.findViewById(R.id.tvEmptyDesc);

        // The shimmer is made visible and started as soon as the view exists.
        shimmerLayout = view.findViewById(R.id.shimmerViewContainer);
        shimmerLayout.setVisibility(View.VISIBLE);
        shimmerLayout.startShimmer();

        // All three empty-state views route to onClick, which opens the add-transaction flow.
        emptyImageView.setOnClickListener(this);
        emptyTitleView.setOnClickListener(this);
        emptyDescView.setOnClickListener(this);

        searchEdit.setHint(getString(R.string.label_search_name_amount_or_txn_note));

        //set selection for filter toggle button
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and above get the regular selector. Older releases get the api_19 variant.
            sortToggle.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.selector_btn_filter_toggle));
        } else {
            sortToggle.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.selector_btn_filter_toggle_api_19));
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A dy of 0 falls into the else branch. Any scroll that is not downward calls
                // updateActionButtons(true).
                if (dy > 0) {
                    //scrolls down
                    ((MainActivity) getActivity()).updateActionButtons(false);
                } else {
                    //scrolls up
                    ((MainActivity) getActivity()).updateActionButtons(true);
                }
            }
        });
    }

    /**
     * calls when a view item is clicked
     *
     * @param view, view that was clicked by the user
     */
    @Override
    public void onClick(View view) {
        // The empty-state image, title and description all open add transaction with the argument
        // 3.
        switch (view.getId()) {
            case R.id.ivEmptyImage:
            case R.id.tvEmptyDesc:
            case R.id.tvEmptyTitle:
                ((MainActivity) getActivity()).openAddTransaction(3);
                break;
        }
    }

    @Override
    protected void onViewsReady() {
        super.onViewsReady();
        // Each new amount opens the reminder screen. The stored sort field is passed as the
        // transaction id.
        // A total loaded before this view existed is not treated as a new amount.
        final boolean[] skipLoaded = {viewModel.getSumLiveData().getValue() != null};
        viewModel.getSumLiveData().removeObservers(this);
        viewModel.getSumLiveData().observe(this, new Observer<Double>() {
            @Override
            public void onChanged(Double amount) {
                if (skipLoaded[0]) {
                    skipLoaded[0] = false;
                    return;
                }
                openReminder(viewModel.getSortField(), amount);
            }
        });
    }

    @Override
    protected void initViews() {
        // Get the ViewModel.
        viewModel = ViewModelProviders.of(this).get(TransactionListViewModel.class);
    }

    /*
     * returns divider to be used for list items
     * */
    @Override
    protected DividerItemDecoration createItemDecoration() {
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), 1);
        itemDecoration.configure(ContextCompat.getColor(getActivity(), R.color.grey_shade_seven), 0, true);
        return itemDecoration;
    }

    @Override
    protected boolean isListVisible() {
        // Visible only with more than five stored transactions. A count of five or fewer returns
        // false.
        return DatabaseHelper.getInstance().getTransactionCount() > 5;
    }

    /*
     * setup child views i.e. adapter
     * */
    @Override
    protected void setupChildViews() {
        // The adapter starts with an empty list.
        adapter = new TransactionAdapter(this, new ArrayList<>(), 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_transaction_listing;
    }

    @Override
    protected int getEmptyMessageId() {
        return R.string.label_transaction_lowercase;
    }

    @Override
    protected int getSortLayoutId() {
        return R.layout.layout_transaction_filter_option;
    }

    @Override
    public void onShareClick(int filterType, int id) {
        // openReminder reads both values back: sortField as the transaction id and sortOrder as
        // the NameCache id used for the balance.
        viewModel.setSort(filterType, id);
        viewModel.loadTotal(id);
    }

    /**
     * Does nothing when no transaction matches id. The balance passed on is the cached balance
     * plus amount, e.g. 500.0 + 250.0 gives 750.0.
     */
    private void openReminder(int id, Double amount) {
        Transaction transaction = DatabaseHelper.getInstance().getTransaction(id);
        if (transaction != null) {
            Intent intent = new Intent(getActivity(), ReminderMessageActivity.class);
            intent.putExtra("CLICK_SOURCE", "TRANSACTION_LIST_SCREEN");
            intent.putExtra("_extra_reminder_type", 1);
            intent.putExtra("_extra_transaction_reminder_model", transaction);
            // amount is a boxed Double. A null value throws on unboxing in this addition.
            intent.putExtra("_extra_party_balance", NameCache.getInstance().getById(viewModel.getSortOrder()).getBalance() + amount);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
        }
    }
}
