/*
 * Binds plain strings into the search list rows and highlights the current selection with blue
 * text and a tick. A row tap stores that string as the new selection and hands it, with its
 * position, to the owning SearchActivity. It then rebinds every row so the highlight moves to the
 * tapped row.
 */
package in.android.vcredit.ui.search;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.ui.e.g.ModelListAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchAdapter extends ModelListAdapter<String, SearchAdapter.SearchViewHolder> {

    /**
     * Held weakly so the adapter does not keep a finished activity reachable; clicks are dropped
     * once the activity has been collected.
     */
    private WeakReference<SearchActivity> activityRef;
    private String currentSelection;

    public SearchAdapter(SearchActivity activity, List<String> items, String selected) {
        super(items);
        this.activityRef = new WeakReference<>(activity);
        this.currentSelection = selected;
    }

    @Override
    protected SearchViewHolder createViewHolder(View v) {
        return new SearchViewHolder(v);
    }

    @Override
    protected void bindItem(SearchViewHolder holder, final int pos) {
        final String result = items.get(pos);
        holder.nameText.setText(result);
        // Substring test: a row is highlighted when the selection contains its text, so a
        // selection of 'Euro (EUR)' matches the row 'Euro (EUR)' and also any shorter label
        // contained in it.
        if (!TextUtils.isEmpty(currentSelection) && currentSelection.contains(result)) {
            holder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.medium_blue));
            holder.tickIcon.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.black));
            holder.tickIcon.setVisibility(View.GONE);
        }
        holder.rowLayout.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View view) {
                    // pos is the position captured at bind time, and items is read again when the
                    // click happens.
                    currentSelection = items.get(pos);
                    if (activityRef != null && activityRef.get() != null) activityRef.get().selectItem(currentSelection, pos);
                    // Rebinds all rows so the old tick clears; by this point selectItem has
                    // already asked the activity to finish.
                    notifyDataSetChanged();
                }});
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.viewholder_search;
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout rowLayout;
        TextView nameText;
        ImageView tickIcon;

        public SearchViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.lytRow);
            nameText = itemView.findViewById(R.id.tvName);
            tickIcon = itemView.findViewById(R.id.ivTickIcon);
        }
    }
}
