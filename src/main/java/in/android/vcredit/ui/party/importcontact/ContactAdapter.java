/*
 * Shows two lists of selectable contacts in one RecyclerView. The first list fills positions from
 * zero. When the second list is non-empty, a single header row sits at position contacts.size()
 * and the second list follows it. Tapping a row or its checkbox flips the item's active flag in
 * place, so getSelectedContacts and getSelectedOtherContacts read the selection straight from the
 * ItemData objects. selectAll and updateLists change state and then redraw every row with
 * notifyDataSetChanged.
 */
package in.android.vcredit.ui.party.importcontact;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.e.ItemData;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StringResources;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ItemData> contacts = new ArrayList<>();
    private List<ItemData> otherContacts = new ArrayList<>();

    public ContactAdapter(Context context, List<ItemData> contacts, List<ItemData> otherContacts) {
        this.context = context;
        this.contacts = contacts;
        this.otherContacts = otherContacts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 2 is the header; types 0 and 1 share the same contact row layout and holder.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_import_contact, parent, false);
            return new ContactViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemData itemData = null;
        if (getItemViewType(position) == 0) {
            itemData = contacts.get(position);
        } else if (getItemViewType(position) == 1) {
            // Skips the first list and the one header row: with 3 contacts, position 4 maps to
            // index 0 of otherContacts.
            int otherPos = position - contacts.size() - 1;
            itemData = otherContacts.get(otherPos);
        } else if (getItemViewType(position) == 2) {
            ((HeaderViewHolder)holder).headerText.setText(StringResources.getString(R.string.below_listed_contact_exist_with_different_number));
            return;
        }

        // The header case has already returned, so the holder here is always a ContactViewHolder
        // and itemData has been set.
        ContactViewHolder viewHolder = (ContactViewHolder) holder;
        viewHolder.nameView.setText(itemData.getTitle());
        // Only the first tag is shown as the number. The text is cleared when there is none,
        // because a recycled row would otherwise keep the previous contact's number.
        if (itemData.getTags() == null || itemData.getTags().size() == 0) {
            viewHolder.numberView.setText("");
        } else {
            viewHolder.numberView.setText(itemData.getTags().get(0));
        }
        // The checkbox is rebuilt from the model on every bind, so the selection lives in ItemData
        // and survives row recycling.
        viewHolder.checkBox.setChecked(itemData.isActive());

        // An effectively final copy is needed because itemData is reassigned above and the
        // anonymous listeners capture it.
        ItemData finalItemData = itemData;
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.hideKeyboard(context);

                // The model is flipped first and the checkbox then mirrors it, so the view and
                // isActive stay equal.
                boolean oldState = finalItemData.isActive();
                finalItemData.setActive(!oldState);
                viewHolder.checkBox.setChecked(!oldState);
            }
        });

        // A checkbox click has already toggled the box itself; setting it to !oldState leaves it
        // matching the flipped model.
        viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShareHelper.hideKeyboard(context);

                boolean oldState = finalItemData.isActive();
                finalItemData.setActive(!oldState);
                viewHolder.checkBox.setChecked(!oldState);
            }
        });
    }

    // One extra row for the header when there are contacts of the second list
    @Override
    public int getItemCount() {
        // For example, 3 and 2 contacts give 6 rows, while 3 and 0 give 3 rows with no header.
        return (otherContacts.size() > 0) ? (contacts.size() + otherContacts.size() + 1) : (contacts.size() + otherContacts.size());
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to contacts.size() is only reached when getItemCount added the header
        // row.
        if (position < contacts.size()) {
            return 0;
        } else if (position == contacts.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Marks every item in the lists the adapter currently holds. After a search these may be the
     * filtered lists rather than the full ones.
     */
    public void selectAll(boolean selectAll) {
        for (ItemData itemData : contacts) {
            itemData.setActive(selectAll);
        }

        for (ItemData itemData : otherContacts) {
            itemData.setActive(selectAll);
        }

        notifyDataSetChanged();
    }

    /**
     * Keeps the given list references rather than copies; selection state stays in the items
     * themselves.
     */
    public void updateLists(List<ItemData> contacts, List<ItemData> otherContacts) {
        this.otherContacts = otherContacts;
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    /**
     * Returns the same item objects from the first list whose flag is set, without copying them.
     */
    public List<ItemData> getSelectedContacts() {
        List<ItemData> itemDatas = new ArrayList<>();

        for (ItemData itemData : contacts) {
            if (itemData.isActive()) itemDatas.add(itemData);
        }

        return itemDatas;
    }

    public List<ItemData> getSelectedOtherContacts() {
        List<ItemData> itemDatas = new ArrayList<>();

        for (ItemData itemData : otherContacts) {
            if (itemData.isActive()) itemDatas.add(itemData);
        }

        return itemDatas;
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout itemLayout;
        private CheckBox checkBox;
        private TextView nameView, numberView;

        public ContactViewHolder(View itemView) {
            super(itemView);

            itemLayout = itemView.findViewById(R.id.lytContactItem);
            checkBox = itemView.findViewById(R.id.chkSelectContact);
            nameView = itemView.findViewById(R.id.tvContactName);
            numberView = itemView.findViewById(R.id.tvContactNumber);

            // On API 19 and lower the checkbox's button drawable is replaced with a transparent
            // color.
            if (Build.VERSION.SDK_INT <= 19) {
                checkBox.setButtonDrawable(android.R.color.transparent);
            }
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.tvHeadertext);

        }
    }
}
