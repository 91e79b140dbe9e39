/*
 * Fills a transaction-history list whose first row is a header and whose other rows each show one
 * installment next to the transaction it links to. setItems takes the installments and also builds
 * an id-to-transaction map through RecordConverter. onBindViewHolder then reads the installment at
 * the row's position minus one and looks up its transaction in that map. Which installment fields
 * serve as the lookup key and as the title's type code depends on txnType, which is fixed at
 * construction.
 */
package in.android.vcredit.ui.f;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.a.Transaction;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Installment;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class TxnHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private int txnType;
    /**
     * Filled only by setItems; the constructor leaves it empty even when it is given items.
     */
    private Map<Integer, Transaction> detailsById = new HashMap<>();
    private List<Installment> items = new ArrayList<>();

    public TxnHistoryAdapter(int txnType, List<Installment> items) {
        this.txnType = txnType;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // Only row 0 is the header (type 0); every other row is type 1.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_txn_history_header, parent, false);
            return new HeaderViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_txn_history_row, parent, false);
            return new TxnViewHolder(itemView);
        }
    }

    public void setItems(List<Installment> items) {
        this.items = items;
        // The map is rebuilt from the new list on each call, keyed as RecordConverter decides for
        // this txnType.
        this.detailsById = RecordConverter.getItemsMap(txnType, items);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header rows bind nothing. For data rows the installment index is one less than the
        // adapter position, e.g. position 3 reads items.get(2).
        if (getItemViewType(position) > 0) {
            TxnViewHolder viewHolder = (TxnViewHolder) holder;
            Transaction item = null;

            // Position 0 is the header, so rows are shifted by one
            Installment linkedEntity = items.get(viewHolder.getAdapterPosition() - 1);

            Transaction transaction = new Transaction();
            // For types 2 and 3 the transaction is keyed by the installment's sequence number and
            // the title comes from its paid count. Any other type uses status and days late
            // instead. The value passed to TransactionType.fromValue picks which description
            // resource is shown.
            if(txnType == 3 || txnType == 2){
                item = detailsById.get(linkedEntity.getSequenceNo());
                viewHolder.title.setText(TransactionType.fromValue(linkedEntity.getPaidCount()).getDescRes());

            }else {
                item = detailsById.get(linkedEntity.getStatus());
                viewHolder.title.setText(TransactionType.fromValue(linkedEntity.getDaysLate()).getDescRes());
            }

            viewHolder.linkedAmount.setText(AmountFormatter.formatAmount(linkedEntity.getPrincipal()));
            viewHolder.linkedInterest.setText(AmountFormatter.formatAmount(linkedEntity.getInterest()));
            // Amount and date come from the linked transaction, so each installment's key must be
            // present in detailsById.
            viewHolder.amount.setText(AmountFormatter.formatAmount(item.getAmount()));
            viewHolder.time.setText(DateUtils.formatDate(item.getDate()));

        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header; an empty list still gives a count of 1, which shows just
        // the header.
        return items.size() + 1;
    }


    /**
     * Holds the five text fields of a data row, looked up once when the row view is created.
     */
    public class TxnViewHolder extends RecyclerView.ViewHolder {
        private TextView title, amount, time, linkedAmount, linkedInterest;

        public TxnViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvTxnTitle);
            amount = itemView.findViewById(R.id.tvTxnAmount);
            time = itemView.findViewById(R.id.tvTxnTime);
            linkedAmount = itemView.findViewById(R.id.tvTxnLinkedAmount);
            linkedInterest = itemView.findViewById(R.id.tvTxnLinkedInterest);
        }
    }


    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
            TextView textView = itemView.findViewById(R.id.tvTxnLinkedInterest);
        }
    }
}
