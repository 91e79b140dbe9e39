/*
 * Binds each party to a row that shows its cached name, the balance taken from the map passed to
 * updateItems, and its last transaction date. The balance is coloured by sign, and parties with no
 * last transaction date show neither the date nor the balance. updateItems copies the balances
 * into the adapter's own map before handing everything to the base adapter.
 */
package in.android.vcredit.ui.report.allParties;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.db.model.Party;
import in.android.vcredit.ui.e.g.ModelListAdapter;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartyAdapter extends ModelListAdapter<Party, PartyAdapter.PartyViewHolder> {
    private Context context;

    /**
     * Balance per party id, replaced as a whole on each updateItems; an id missing from the map
     * shows 0.
     */
    private Map<Integer, Double> balanceByParty = new HashMap<>();

    public PartyAdapter(AppCompatActivity context, List<Party> items) {
        super(items);
        this.context = context;
    }

    @Override
    protected void bindItem(PartyViewHolder holder, int position) {
        // Reads by the holder's adapter position, not by the position argument.
        Party party = this.items.get(holder.getAdapterPosition());
        double balance = 0;
        if (balanceByParty != null && balanceByParty.size() > 0
                && balanceByParty.containsKey(party.getId())) {
            balance = 0.0D + balanceByParty.get(party.getId());
        }

        in.android.vcredit.a.Party nameRecord = NameCache.getInstance().getById(party.getId());
        holder.partyName.setText(nameRecord.getName());
        holder.balanceAmount.setVisibility(View.VISIBLE);
        holder.balanceAmount.setText(AmountFormatter.formatAmount(balance));

        // Parties with no last transaction date hide the date and the balance and get the grey
        // person icon; the colour is set only when a date is present.
        if (party.getLastTxnDate() != null) {
            holder.lastTxnTime.setVisibility(View.VISIBLE);
            holder.lastTxnTime.setText(DateUtils.formatDateForDisplay(party.getLastTxnDate()));
            // Negative is red, positive green and zero black; for example, -40 is shown in red.
            if (balance < 0) {
                holder.balanceAmount.setTextColor(ContextCompat.getColor(context, R.color.red));
            } else if (balance > 0) {
                holder.balanceAmount.setTextColor(ContextCompat.getColor(context, R.color.green_receivable));
            } else {
                holder.balanceAmount.setTextColor(ContextCompat.getColor(context, R.color.black));
            }
        } else {
            holder.lastTxnTime.setVisibility(View.GONE);
            holder.balanceAmount.setVisibility(View.GONE);
            holder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_person_grey));
        }
        // Hidden for every row.
        holder.shareIcon.setVisibility(View.GONE);
    }

    @Override
    protected PartyAdapter.PartyViewHolder createViewHolder(View view) {
        return new PartyViewHolder(view);
    }

    @Override
    public void updateItems(List<Party> items, String emptyMessage, Map<Integer, Double> balances) {
        // Clearing first stops ids from an older load from keeping stale balances; putAll throws
        // on a null map, and the activity passes an empty map instead of null.
        balanceByParty.clear();
        balanceByParty.putAll(balances);
        super.updateItems(items, emptyMessage, balances);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_party_item;
    }


    public class PartyViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView partyName;
        private TextView lastTxnTime;
        private TextView balanceAmount;
        private ImageView shareIcon;

        public PartyViewHolder(View itemView) {
            super(itemView);
            ConstraintLayout clPartyCard = itemView.findViewById(R.id.clPartyCard);
            icon = itemView.findViewById(R.id.ivIcon);
            partyName = itemView.findViewById(R.id.tvPartyName);
            lastTxnTime = itemView.findViewById(R.id.tvPartyLastTxnTime);
            balanceAmount = itemView.findViewById(R.id.tvPartyBalanceAmount);
            shareIcon = itemView.findViewById(R.id.ivShareIcon);
            // Hidden when the holder is created; bindItem may change its drawable but never makes
            // it visible.
            icon.setVisibility(View.GONE);
        }
    }
}
