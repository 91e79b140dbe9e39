/*
 * Lists transactions in a RecyclerView: a header row at position 0 and one row per transaction
 * after it, or a single empty-message row when the list is null or empty. Each transaction row
 * shows a title and date, a direction arrow, and the amount, placed in the left column for
 * GIVE_CREDIT and GIVE_PAYMENT or the right column otherwise. It also shows a coloured status
 * strip worked out from the due principal, fee and accrued interest. mode switches between
 * party-name titles with side labels (mode 1) and credit/payment titles. Unless readOnly is set,
 * rows forward share taps to the OnTransactionActionListener and open EditTransactionActivity when
 * tapped; items and emptyMessage are inherited from ModelListAdapter.
 */
package in.android.vcredit.ui.txn.list;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.constants.TransactionType;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.ui.e.g.ModelListAdapter;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.transaction.editTransaction.EditTransactionActivity;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;

import java.util.List;

public class TransactionAdapter extends ModelListAdapter<Transaction, TransactionAdapter.TransactionHolder> {
    /**
     * Used for strings, drawables and colours and to start EditTransactionActivity. The row tap
     * handler casts it to AppCompatActivity, so it has to be one whenever rows are not read-only.
     */
    private Context context;
    /**
     * 1 shows the party name and side labels; any other value shows a credit or payment title. The
     * value is also passed to EditTransactionActivity as CLICK_SOURCE.
     */
    private int mode;

    /**
     * Stays null with the Context constructors, in which case share taps do nothing.
     */
    private OnTransactionActionListener listener;


    /**
     * Receives the transaction id and its party id when a row's share button is tapped.
     */
    public interface OnTransactionActionListener {
        void onShareClick(int txnId, int customerId);
    }

    /**
     * When true, rows show no share button and get no tap handler, and the header's share icon is
     * GONE.
     */
    private boolean readOnly;

    /**
     * Together with the payment-link setting, decides whether the status strip is shown;
     * updateItems can change it.
     */
    private boolean showPaymentStatus;

    /**
     * Constructor for {@link PartyTransactionDetailActivity}, which also receives share clicks
     */
    public TransactionAdapter(PartyTransactionDetailActivity listener, List<Transaction> transactions, boolean showPaymentStatus, int mode) {
        // The activity serves as both the Context and the listener; rows stay editable.
        this(listener, transactions, showPaymentStatus, mode, false);
        this.listener = listener;
    }

    /**
     * Constructor for {@link TransactionListFragment}, which also receives share clicks
     */
    public TransactionAdapter(TransactionListFragment listener, List<Transaction> transactions, int mode) {
        // The fragment's activity is the Context; payment status starts off and rows stay
        // editable.
        this(listener.getActivity(), transactions, false, mode, false);
        this.listener = listener;

    }

    public TransactionAdapter(Context context, List<Transaction> transactions, boolean showPaymentStatus, int mode, boolean readOnly) {

        super(transactions);
        this.context = context;
        this.mode = mode;
        this.readOnly = readOnly;
        this.showPaymentStatus = showPaymentStatus;
    }

    public TransactionAdapter(Context context, List<Transaction> transactions, int mode, boolean readOnly) {
        this(context, transactions, false, mode, readOnly);
    }

    /**
     * 0 is the empty-message row, 2 the header at position 0, and 1 a transaction row. With no
     * items, position 0 is the empty row instead of the header.
     */
    @Override
    public int getItemViewType(int position) {
        if (items == null || items.size() == 0) return 0;
        if (position == 0) return 2;
        return 1;
    }

    /**
     * Adds one row for the header, or gives a single empty row: 3 transactions give 4 rows, and
     * none give 1.
     */
    @Override
    public int getItemCount() {
        return items == null || items.size() == 0 ? 1 : items.size() + 1;
    }

    /**
     * Type 1 is inflated from getItemLayoutId through createViewHolder; type 2 gets the header
     * layout, and any other type gets the empty-message layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            return createViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(getItemLayoutId(), viewGroup, false));
        } else if (i == 2) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_txn_item_header, viewGroup, false);
            return new HeaderHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_empty_message, viewGroup, false);
            return new EmptyHolder(view);
        }


    }

    @Override
    protected TransactionHolder createViewHolder(View view) {
        return new TransactionHolder(view);
    }

    /**
     * Binds one transaction row. The index comes from the holder's adapter position, not from the
     * position i passed in.
     */
    @Override
    public void bindItem(TransactionHolder holder, int i) {

        // Subtracting one skips the header: position 1 maps to the first item.
        final Transaction transaction = items.get(holder.getAdapterPosition() - 1);


        // Set Title and Description Text

        if (mode == 1) {
            // The party name is looked up in NameCache by the transaction's party id.
            holder.titleText.setText(NameCache.getInstance().getNameById(transaction.getPartyId()));
            holder.descText.setText(DateUtils.formatDate(transaction.getDate()));
        } else {
            // Both credit types show the credit label; every other type, both payment types
            // included, shows the payment label.
            if (transaction.getType() == TransactionType.GIVE_CREDIT.getValue()
                    || transaction.getType() == TransactionType.RECEIVE_CREDIT.getValue()) {
                holder.titleText.setText(context.getString(R.string.credit));
            } else {
                holder.titleText.setText(context.getString(R.string.payment));
            }
            holder.descText.setText(DateUtils.formatDate(transaction.getDate()));
        }

        // Set Transaction Type Image
        if (transaction.getType() == TransactionType.GIVE_CREDIT.getValue()
                || transaction.getType() == TransactionType.GIVE_PAYMENT.getValue()) {
            // Both GIVE types get the to-pay arrow; every other type gets the to-receive arrow.
            holder.typeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_to_pay_arrow_small));
        } else {
            holder.typeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_to_receive_arrow_small));
        }


        // Amount description labels, shown only in mode 1
        if (mode == 1) {
            // Both labels are made visible first, then the one on the other side is hidden: GIVE
            // types fill amountDesc (left) and RECEIVE types fill amountDesc2 (right), matching
            // the column that shows the amount.
            holder.amountDesc.setVisibility(View.VISIBLE);
            holder.amountDesc2.setVisibility(View.VISIBLE);
            if (transaction.getType() == TransactionType.GIVE_CREDIT.getValue()) {
                holder.amountDesc.setText(context.getString(R.string.label_udhar));
                holder.amountDesc2.setVisibility(View.GONE);
            } else if (transaction.getType() == TransactionType.GIVE_PAYMENT.getValue()) {
                holder.amountDesc.setText(context.getString(R.string.label_payment));
                holder.amountDesc2.setVisibility(View.GONE);
            } else if (transaction.getType() == TransactionType.RECEIVE_CREDIT.getValue()) {
                holder.amountDesc2.setText(context.getString(R.string.label_udhar));
                holder.amountDesc.setVisibility(View.GONE);
            } else if (transaction.getType() == TransactionType.RECEIVE_PAYMENT.getValue()) {
                holder.amountDesc2.setText(context.getString(R.string.label_payment));
                holder.amountDesc.setVisibility(View.GONE);
            }

        } else {
            holder.amountDesc.setVisibility(View.GONE);
            holder.amountDesc2.setVisibility(View.GONE);
        }

        // Inputs for the status strip: principalPaid holds the value of getPrincipalDue and
        // ProcessingFeePaid holds that of getFee.
        double principalAmount = transaction.getAmount();
        double principalPaid = transaction.getPrincipalDue();
        double ProcessingFeePaid = transaction.getFee();
        double interestAmount = transaction.getInterestAccrued();


        // Set Transaction Amount in the left or right column
        if (transaction.getType() == TransactionType.GIVE_PAYMENT.getValue() ||
                transaction.getType() == TransactionType.GIVE_CREDIT.getValue()) {
            // The hidden column's text is also cleared, so a recycled holder cannot carry an
            // amount from a previous binding.
            holder.amountText.setVisibility(View.VISIBLE);
            holder.amountText.setText(AmountFormatter.formatAmount(principalAmount));
            holder.amount2Text.setVisibility(View.GONE);
            holder.amount2Text.setText("");

        } else {
            holder.amountText.setVisibility(View.GONE);
            holder.amountText.setText("");
            holder.amount2Text.setVisibility(View.VISIBLE);
            holder.amount2Text.setText(AmountFormatter.formatAmount(principalAmount));
        }



        // Set status colour on basis of Transaction Status
        if (!SettingsCache.getInstance().isPaymentLinkWithCredit() && !showPaymentStatus) {
            // The strip is hidden, with the plain ripple background, only when both the
            // payment-link setting and showPaymentStatus are off.
            holder.paymentStatusView.setVisibility(View.GONE);
            holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_ripple));
        } else {
            holder.paymentStatusView.setVisibility(View.VISIBLE);

            // Strip colour: due principal and accrued interest both zero gives PAID with a grey
            // background. Otherwise, due principal equal to the full amount with zero fee gives
            // OVERDUE or UNPAID, and any other mix gives OVERDUE or PARTIAL, with overdue decided
            // by isOverdue. Example: amount 1000 with due 1000 and fee 0 is UNPAID unless overdue;
            // with due 400 it is PARTIAL unless overdue.
            if (principalPaid == 0.0 && interestAmount == 0.0) {
                holder.paymentStatusView.setBackgroundColor(ContextCompat.getColor(context, AppConstants.TxnStatus.PAID.getColorResId()));
                holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_ripple_grey));
            } else {
                if (principalPaid == principalAmount && ProcessingFeePaid == 0.0) {
                    holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_ripple));
                    if (in.android.vcredit.a.Transaction.isOverdue(transaction)) {
                        holder.paymentStatusView.setBackgroundColor(ContextCompat.getColor(context, AppConstants.TxnStatus.OVERDUE.getColorResId()));
                    } else {
                        holder.paymentStatusView.setBackgroundColor(ContextCompat.getColor(context, AppConstants.TxnStatus.UNPAID.getColorResId()));
                    }
                } else {
                    holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_ripple));
                    if (in.android.vcredit.a.Transaction.isOverdue(transaction)) {
                        holder.paymentStatusView.setBackgroundColor(ContextCompat.getColor(context, AppConstants.TxnStatus.OVERDUE.getColorResId()));
                    } else {
                        holder.paymentStatusView.setBackgroundColor(ContextCompat.getColor(context, AppConstants.TxnStatus.PARTIAL.getColorResId()));
                    }
                }
            }

        }

        // Hide Share and Settle Button when read-only
        if (!readOnly) {
            // Editable rows show the share button; the settled label is hidden in both branches.
            holder.shareButton.setVisibility(View.VISIBLE);
            holder.settledText.setVisibility(View.GONE);
            // Forwards the ids captured at bind time; nothing happens when no listener was given.
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onShareClick(transaction.getId(), transaction.getPartyId());
                    }
                }
            });


            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read again at tap time because the holder may have moved
                    // since binding. Values below 1, meaning the header or
                    // RecyclerView.NO_POSITION (-1), are ignored.
                    if (holder.getAdapterPosition() >= 1) {
                        AnalyticsTracker.trackSimpleEvent("TRANSACTION_LISTING_BUTTON_CLICKED_TXN");

                        Intent intent = new Intent(context, EditTransactionActivity.class);
                        // CLICK_SOURCE carries mode, and _extra_txn_id carries the id of the item
                        // at the current position.
                        intent.putExtra("CLICK_SOURCE", mode);
                        intent.putExtra("_extra_txn_id", items.get(holder.getAdapterPosition() - 1).getId());
                        context.startActivity(intent);
                        ((AppCompatActivity) context).overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                    }
                }
            });
        } else {
            // Read-only rows hide both the share button and the settled label, and no tap handler
            // is set here.
            holder.settledText.setVisibility(View.GONE);
            holder.shareButton.setVisibility(View.GONE);
        }

    }

    /**
     * Dispatches on the holder's view type. The empty row shows emptyMessage, or hides its text
     * when the message is empty; transaction rows go to bindItem; the header is set up here.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            if (!TextUtils.isEmpty(emptyMessage)) {
                ((EmptyHolder) holder).emptyText.setVisibility(View.VISIBLE);
                ((EmptyHolder) holder).emptyText.setText(emptyMessage);
            } else {
                ((EmptyHolder) holder).emptyText.setVisibility(View.GONE);

            }
        } else if (holder.getItemViewType() == 1) {
            bindItem(((TransactionHolder) holder), position);
        } else if (holder.getItemViewType() == 2) {
            // INVISIBLE keeps the icon's space in the header, as rows with a visible share button
            // do; GONE removes it, as read-only rows do.
            if (readOnly) {
                ((HeaderHolder) holder).shareIcon.setVisibility(View.GONE);
            } else ((HeaderHolder) holder).shareIcon.setVisibility(View.INVISIBLE);

            // Header title: the customer label from ShareHelper in mode 1, otherwise the date
            // hint, matching what the row titles show.
            if (mode == 1)
                ((HeaderHolder) holder).title.setText(ShareHelper.getCustomerLabel(false));
            else ((HeaderHolder) holder).title.setText(context.getString(R.string.hint_date));
        }
    }

    /**
     * Layout inflated for transaction rows in onCreateViewHolder.
     */
    @Override
    protected int getItemLayoutId() {
        return R.layout.view_txn_item_new;
    }


    /**
     * Stores the flag before delegating, so rows bound after this call use the new payment-status
     * choice.
     */
    @Override
    public void updateItems(List<Transaction> items, String emptyMessage, boolean showPaymentStatus) {
        this.showPaymentStatus = showPaymentStatus;
        super.updateItems(items, emptyMessage, showPaymentStatus);
    }

    /**
     * Looks up each view a transaction row binds once, by id, when the holder is created.
     */
    public class TransactionHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout container;
        private View paymentStatusView;
        private ImageView typeImage;
        private TextView titleText;
        private TextView descText;
        private TextView amountDesc;
        private TextView amountDesc2;
        private TextView amountText;
        private ImageView shareButton;
        private TextView amount2Text;
        private TextView settledText;

        public TransactionHolder(View itemView) {
            super(itemView);
            container = (ConstraintLayout) itemView.findViewById(R.id.lytTransaction);
            paymentStatusView = itemView.findViewById(R.id.viewPaymentStatus);
            typeImage = (ImageView) itemView.findViewById(R.id.ivTxnTypeImage);
            titleText = (TextView) itemView.findViewById(R.id.tvTxnTitle);
            descText = (TextView) itemView.findViewById(R.id.tvTxnDesc);
            amountText = (TextView) itemView.findViewById(R.id.tvTxnAmount);
            shareButton = (ImageView) itemView.findViewById(R.id.ivTxnShare);
            amount2Text = (TextView) itemView.findViewById(R.id.tvTxnAmount2);
            amountDesc = (TextView) itemView.findViewById(R.id.tvAmountDesc);
            amountDesc2 = (TextView) itemView.findViewById(R.id.tvAmountDesc2);
            settledText = (TextView) itemView.findViewById(R.id.tvSettled);


        }
    }

    /**
     * The header reuses the row layout's title and share ids, so it can be aligned with the row
     * columns.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private ImageView shareIcon;

        public HeaderHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvTxnTitle);
            shareIcon = (ImageView) itemView.findViewById(R.id.ivTxnShare);
        }
    }

}
