/*
 * Shows interest terms as text rows in a RecyclerView and highlights the row that matches the
 * current selection in blue with a tick. Clicking a row makes that term the selection, redraws
 * every row and passes the term to the hosting activity through OnTermSelectedListener. The
 * activity is held only through weak references. updateTerms and selectTerm replace the list or
 * the selection from outside and redraw in the same way.
 */
package in.android.vcredit.ui.h;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.ui.e.BaseActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept by reference, so its size at bind time drives getItemCount.
     */
    private List<InterestTerm> terms = new ArrayList<>();
    private WeakReference<BaseActivity> weakRef;
    /**
     * Points to the same activity object as weakRef, cast to the listener interface.
     */
    private WeakReference<OnTermSelectedListener> fragRef;
    /**
     * Rows are compared with this field by value, not by identity, so a term reloaded from storage
     * still shows as selected. Null highlights no row.
     */
    private InterestTerm selected;

    public TransactionAdapter(List<InterestTerm> terms, BaseActivity BaseActivity) {
        this.terms = terms;
        this.weakRef = new WeakReference<>(BaseActivity);
        // The activity passed in must implement OnTermSelectedListener, or this cast throws
        // ClassCastException.
        this.fragRef = new WeakReference<>((OnTermSelectedListener) BaseActivity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_interest_term_txn,
                parent, false);
        return new TermViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TermViewHolder termHolder = (TermViewHolder) holder;
        final InterestTerm term = terms.get(holder.getAdapterPosition());
        // A zero rate shows the "none" string instead of the formatted term.
        if (term.getInterestRate() == 0) {
            termHolder.termText.setText(weakRef.get().getString(R.string.none));
        } else {
            // The period words are looked up in the option_period array by the term's charge
            // factor and time period, so both must be valid indexes into that array.
            String text = weakRef.get().getString(R.string.value_interest_term,
                    term.getInterestRate(), StringResources.getStringArray(R.array.option_period)[term.getChargeFactor()],
                    term.getMinimumTerm(), StringResources.getStringArray(R.array.option_period)[term.getTimePeriod()]);
            termHolder.termText.setText(text);
        }

        // All four fields must match for a row to count as selected; any other row is reset to
        // black with no tick, because recycled views keep their old styling.
        if (selected != null && selected.getInterestRate() == term.getInterestRate()
                && selected.getChargeFactor() == term.getChargeFactor()
                && selected.getMinimumTerm() == term.getMinimumTerm()
                && selected.getTimePeriod() == term.getTimePeriod()) {
            termHolder.termText.setTextColor(ContextCompat.getColor(weakRef.get(), R.color.medium_blue));
            // The tick goes on the end side, so it follows the layout direction.
            termHolder.termText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_tick, 0);
        } else {
            termHolder.termText.setTextColor(ContextCompat.getColor(weakRef.get(), R.color.black));
            termHolder.termText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }

        termHolder.termText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is set before the redraw so that the clicked row is highlighted,
                // and the listener is called afterwards.
                selected = term;
                notifyDataSetChanged();
                fragRef.get().onTermSelected(term);
            }
        });
    }

    /**
     * The list and the selection are swapped together so that one redraw shows both changes.
     */
    public void updateTerms(List<InterestTerm> terms, InterestTerm selected) {
        this.terms = terms;
        this.selected = selected;
        notifyDataSetChanged();
    }

    public void selectTerm(InterestTerm selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    private class TermViewHolder extends RecyclerView.ViewHolder {
        private TextView termText;

        public TermViewHolder(View itemView) {
            super(itemView);
            termText = itemView.findViewById(R.id.tvInterestTerm);
        }
    }

    public interface OnTermSelectedListener {
        void onTermSelected(InterestTerm term);
    }
}
