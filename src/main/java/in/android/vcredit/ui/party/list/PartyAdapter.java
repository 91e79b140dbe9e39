/*
 * Binds Party rows in a RecyclerView. Each row shows the name and, when the party has a start
 * date, the formatted date and a balance colored by its sign. The reminder icon is clickable only
 * for a positive balance. The shown balance is the stored balance plus any adjustment from the
 * balances map, which updateItems replaces as a whole before handing the list to ModelListAdapter.
 * Row and reminder taps go back to the owning fragment as party ids through PartyActionListener.
 */
package in.android.vcredit.ui.party.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.ui.e.g.ModelListAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyAdapter extends ModelListAdapter<Party, PartyAdapter.PartyViewHolder> {

    /**
     * Taken from the fragment's activity and used for every color and drawable lookup while
     * binding.
     */
    private Context context;
    private PartyActionListener listener;
    /**
     * Adjustments are keyed by getPartyId and added on top of the stored balance at bind time.
     */
    private Map<Integer, Double> balances = new HashMap<>();

    public PartyAdapter(Fragment fragment, List<Party> parties) {
        super(parties);
        context = fragment.getActivity();
        // The fragment must implement PartyActionListener, or this cast throws.
        listener = (PartyActionListener) fragment;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_party_item;
    }

    @Override
    public void bindItem(final PartyViewHolder holder, int position) {
        // Items are read through holder.getAdapterPosition(), and the click handlers read it again at click time;
        // the >= 0 checks skip stale holders.
        Party party = items.get(holder.getAdapterPosition());
        // For example, a stored balance of 500.0 with an adjustment of -200.0 shows 300.0 in
        // green; with no entry for the party, 500.0 is shown.
        double balance = party.getBalance();
        // Add any pending adjustment recorded for this party
        if (balances != null && balances.size() > 0 && balances.containsKey(party.getPartyId())) {
            balance += balances.get(party.getPartyId());
        }
        Date transDate = party.getStartDate();

        holder.nameText.setText(party.getName());
        // Without a start date the row hides the date and the balance. The share icon becomes
        // INVISIBLE, so it still keeps its space in the layout.
        if (transDate != null) {
            holder.lastTxnText.setVisibility(View.VISIBLE);
            holder.lastTxnText.setText(DateUtils.formatDate(party.getStartDate()));
            holder.balanceText.setVisibility(View.VISIBLE);
            holder.balanceText.setText(AmountFormatter.formatAmount(balance));
            holder.shareIcon.setVisibility(View.VISIBLE);
            // Holders are recycled, so every branch sets the text color, the icon drawable and the
            // click listener, and nothing carries over from a previously bound party.
            if (balance < 0) {
                holder.balanceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                holder.shareIcon.setOnClickListener(null);
                holder.shareIcon.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_reminder_within_circle_disabled));
            } else if (balance > 0) {
                holder.balanceText.setTextColor(ContextCompat.getColor(context, R.color.green_receivable));
                // A new user who has not yet sent a first payment reminder, according to that
                // preference flag, gets the dark icon.
                if (AppPreferences.getInstance().isNewUser() && !AppPreferences.getInstance().getBoolean("SP_FIRST_PAYMENT_REMINDER_SENT", false)) {
                    holder.shareIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reminder_within_dark_circle));
                } else {
                    holder.shareIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reminder_within_circle));
                }
                holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.getAdapterPosition() >= 0) {
                            listener.onReminderClick(items.get(holder.getAdapterPosition()).getPartyId());
                        }
                    }
                });
            } else  {
                holder.shareIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reminder_within_circle_disabled));
                holder.shareIcon.setOnClickListener(null);
                holder.balanceText.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
        } else {
            holder.lastTxnText.setVisibility(View.GONE);
            holder.balanceText.setVisibility(View.GONE);
            holder.balanceText.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.shareIcon.setVisibility(View.INVISIBLE);
            holder.shareIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_reminder_within_circle_disabled));
            holder.shareIcon.setOnClickListener(null);
        }

        // The card listener looks up the party at click time rather than capturing it, so taps
        // follow the holder's current position.
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() >= 0) {
                    listener.onPartyClick(items.get(holder.getAdapterPosition()).getPartyId());
                }
            }
        });
    }

    @Override
    protected PartyViewHolder createViewHolder(View view) {
        return new PartyViewHolder(view);
    }

    @Override
    public void updateItems(List<Party> parties, String label, Map<Integer, Double> balances) {
        // Clearing before copying drops adjustments missing from the new map. Callers pass an
        // empty map rather than null, because putAll needs a map.
        this.balances.clear();
        this.balances.putAll(balances);
        super.updateItems(parties, label);
    }

    public class PartyViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout cardLayout;
        private TextView nameText;
        private TextView lastTxnText;
        private TextView balanceText;
        private ImageView icon, shareIcon;

        public PartyViewHolder(View view) {
            super(view);
            cardLayout = view.findViewById(R.id.clPartyCard);
            icon = view.findViewById(R.id.ivIcon);
            nameText = view.findViewById(R.id.tvPartyName);
            lastTxnText = view.findViewById(R.id.tvPartyLastTxnTime);
            balanceText = view.findViewById(R.id.tvPartyBalanceAmount);
            shareIcon = view.findViewById(R.id.ivShareIcon);
            // The leading icon is hidden for every row when the holder is created, and binding
            // never shows it.
            icon.setVisibility(View.GONE);
        }
    }

    public interface PartyActionListener {

        void onPartyClick(int partyId);

        void onReminderClick(int partyId);
    }
}
