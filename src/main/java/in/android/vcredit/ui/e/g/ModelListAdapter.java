/*
 * Adapts a list of models to a RecyclerView, or shows one placeholder row carrying emptyMessage
 * when the list is null or empty. getItemCount and getItemViewType use the same test. View type 1
 * marks real rows, built by createViewHolder from getItemLayoutId and filled by bindItem. Type 0
 * inflates the empty-message layout into an EmptyHolder. updateItems replaces the list and the
 * message together and redraws every row.
 */
package in.android.vcredit.ui.e.g;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;

import java.util.List;
import java.util.Map;

public abstract class ModelListAdapter<Model,VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<Model> items;

    protected String emptyMessage;

    public ModelListAdapter(List<Model> items) {
        this.items = items;
    }

    protected abstract VH createViewHolder(View view);

    @Override
    public int getItemCount() {
        // A single empty-message row is shown when there are no items
        return items != null && items.size() != 0 ? items.size() : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
                return createViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty_message, parent, false);
                return new EmptyHolder(view);
        }
    }

    public void updateItems(List<Model> items, String message, Map<Integer, Double> totalVisibilityMap) {
        this.updateItems(items, message);
    }

    public void updateItems(List<Model> items, String message) {
        this.items = items;
        this.emptyMessage=message;
        // A full refresh is needed because switching between an empty and a non-empty list changes
        // both the row count and the view type of row 0.
        notifyDataSetChanged();
    }

    public void updateItems(List<Model> items, String message,boolean showBar) {
        this.updateItems(items, message);
    }

    @Override
    public int getItemViewType(int position) {
        return items != null && items.size() != 0 ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // With an empty or null message the placeholder row still exists, but its text is hidden.
        if (holder.getItemViewType() == 0) {
            if(!TextUtils.isEmpty(emptyMessage)){
                ((EmptyHolder) holder).emptyText.setVisibility(View.VISIBLE);
                ((EmptyHolder) holder).emptyText.setText(emptyMessage);
            }else{
                ((EmptyHolder) holder).emptyText.setVisibility(View.GONE);
            }
        }else{
            // The cast holds because type 1 holders come only from createViewHolder, which returns
            // VH.
            bindItem((VH)holder,position);
        }

    }

    protected abstract void bindItem(VH viewHolder, int position);

    protected abstract int getItemLayoutId();

    /**
     * The empty-message layout must contain a view with id text, which this holder looks up once.
     */
    public final class EmptyHolder extends RecyclerView.ViewHolder {
        public TextView emptyText;

        public EmptyHolder(View v) {
            super(v);
            emptyText =  v.findViewById(R.id.text);
        }
    }
}
