/*
 * Bottom sheet that lists the installment history of one transaction. newInstance packs the
 * transaction id and type into the fragment arguments, and onCreate unpacks them. onCreateView,
 * which Android calls after onCreate, uses the type to build the adapter and the id to load the
 * installments it hands to that adapter. Tapping the drawable at the title's right edge dismisses
 * the sheet.
 */
package in.android.vcredit.ui.f;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.android.vcredit.R;
import in.android.vcredit.db.model.Installment;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class TxnHistoryBottomSheet extends BottomSheetDialogFragment {

    private static final String EXTRA_TXN_ID = "_extra_txn_id";
    private static final String EXTRA_TXN_TYPE = "_extra_txn_type";


    private TextView titleView;
    private RecyclerView partyList;
    /**
     * Both stay 0 when the arguments lack the matching key.
     */
    private int txnId, txnType;

    private TxnHistoryAdapter adapter;

    /**
     * Android recreates fragments through this no-argument constructor, so state must travel in
     * the arguments set by newInstance.
     */
    public TxnHistoryBottomSheet() {
    }

    public static TxnHistoryBottomSheet newInstance(int txnId, int txnType) {
        TxnHistoryBottomSheet fragment = new TxnHistoryBottomSheet();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TXN_ID, txnId);
        args.putInt(EXTRA_TXN_TYPE, txnType);
        fragment.setArguments(args);
        return fragment;
    }

    private void loadHistory() {
        // The list is returned directly, so it is read on the calling thread, here during
        // onCreateView.
        List<Installment> items = Installment.listByTransaction(txnId);
        adapter.setItems(items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_history, container, false);
        titleView = rootView.findViewById(R.id.tvTitle);
        partyList = rootView.findViewById(R.id.rvPartyList);

        // Starts empty; loadHistory below replaces the list and builds the lookup map.
        adapter = new TxnHistoryAdapter(txnType, new ArrayList<Installment>());
        partyList.setAdapter(adapter);
        partyList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));


        // Dismiss when the drawable at the end of the title is tapped
        titleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable; without one,
                    // taps do nothing.
                    if (titleView.getCompoundDrawables()[2] != null) {
                        // A tap counts when its x lies within the drawable or its padding at the
                        // right edge, e.g. width 400, drawable 48 and padding 8 give x >= 344.
                        boolean tappedX = event.getX() >= (titleView.getWidth() - titleView.getCompoundDrawables()[2].getBounds().width() - titleView.getCompoundDrawablePadding());
                        if (tappedX) {
                           dismiss();
                        }
                    }
                }
                // Returning true consumes every touch on the title, including touches outside the
                // drawable.
                return true;
            }
        });
        loadHistory();
        return rootView;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(EXTRA_TXN_ID)) {
                txnId = bundle.getInt(EXTRA_TXN_ID);
            }
            if (bundle.containsKey(EXTRA_TXN_TYPE)) {
                txnType = bundle.getInt(EXTRA_TXN_TYPE);
            }
        }
    }
}
