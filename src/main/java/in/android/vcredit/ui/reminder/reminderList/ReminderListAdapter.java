/*
 * Binds party rows for the bulk reminder screen and records which parties are selected, along with
 * the amount for each. In selection mode each row has a checkbox that works only when the party's
 * mobile number passes ValidationUtils, plus an inline editor that saves a new number to the
 * database. Otherwise each row has a share icon that opens ReminderMessageActivity for that party.
 * The selection lives in selectedAmounts and is rebuilt in bindItem from the selectAll flag and
 * the existing entries, so setSelectAll and updateItems only change state and leave the rebinding
 * to fill the map. Row checkboxes report back to the activity's view model to keep the select-all
 * box in step.
 */
package in.android.vcredit.ui.reminder.reminderList;

import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.a.Party;
import in.android.vcredit.ui.e.g.ModelListAdapter;
import in.android.vcredit.ui.reminder.reminderMessage.ReminderMessageActivity;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.ValidationUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReminderListAdapter extends ModelListAdapter<Party, ReminderListAdapter.PartyViewHolder> {

    private BulkReminderListActivity activity;
    /**
     * Maps getPartyId() to the amount shown for that row. It is rebuilt during binding, so with
     * select-all on, a party enters the map only once its row has been bound.
     */
    private HashMap<Integer, Double> selectedAmounts = new HashMap<>();
    /**
     * Holds the ids of parties whose rows show the phone editor. Adding or removing an id is
     * followed by notifyItemChanged so the row redraws in the other state.
     */
    private Set<Integer> expandedPartyIds = new HashSet<>();
    /**
     * When true, every bound row with a valid phone is checked and added, whatever the map held
     * before.
     */
    private boolean selectAll = false;
    /**
     * True gives checkbox and phone-edit rows, and false gives share-icon rows. It is set only in
     * the constructor.
     */
    private boolean selectionMode = true;
    /**
     * Extra amounts keyed by getPartyId() and added to each party's balance.
     */
    private Map<Integer, Double> partyBalances = new HashMap<>();

    public ReminderListAdapter(List<Party> items, BulkReminderListActivity context, boolean selectionMode) {
        super(items);
        this.activity = context;
        this.selectionMode = selectionMode;
    }


    /**
     * Returns the field itself rather than a copy, so the caller sees the entries later binds and
     * clicks make.
     */
    public HashMap<Integer, Double> getSelectedAmounts() {
        return selectedAmounts;
    }

    @Override
    protected PartyViewHolder createViewHolder(View itemView) {
        return new PartyViewHolder(itemView);
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_reminder_list_item;
    }

    @Override
    protected void bindItem(PartyViewHolder holder, int position) {

        Party party = items.get(position);
        // The shown amount is the party's balance plus any extra from partyBalances. For example,
        // a balance of 500 with an extra of 200 gives 700, and that 700 is both displayed and
        // stored as the party's selected amount.
        double balance = party.getBalance();

        if (partyBalances != null && partyBalances.size() > 0 && partyBalances.containsKey(party.getPartyId())) {
            balance += partyBalances.get(party.getPartyId());
        }

        double amount = balance;
        if (!selectionMode) {
            holder.nameView.setText(party.getName());
            holder.asteriskView.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.lastTxnDateView.setText(DateUtils.formatDate(party.getStartDate()));
            holder.lastTxnDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.lastTxnDateView.setTextColor(ContextCompat.getColor(activity, R.color.grey_shade_two));
            holder.amountView.setText(AmountFormatter.formatAmount(amount));
            holder.shareIcon.setVisibility(View.VISIBLE);

            holder.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ReminderMessageActivity.class);
                    intent.putExtra("CLICK_SOURCE", "BULK_REMINDER_SCREEEN");
                    intent.putExtra("_extra_reminder_type", 0);
                    // The intent carries the amount worked out above, so the message screen
                    // receives the balance plus any extra.
                    intent.putExtra("_extra_party_balance", amount);
                    intent.putExtra("_extra_party_id", party.getPartyId());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                }
            });
            // The checkbox is hidden and disabled, and its listener is dropped, so a recycled
            // holder keeps no click handling from an earlier bind.
            holder.selectContactCheckBox.setVisibility(View.GONE);
            holder.selectContactCheckBox.setEnabled(false);
            holder.selectContactCheckBox.setOnClickListener(null);

        } else {
            holder.shareIcon.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.amountView.setText(AmountFormatter.formatAmount(amount));

            // Alpha and enabled state are reset because a recycled holder may come from a row with
            // an invalid phone, which dims and disables the box.
            holder.selectContactCheckBox.setAlpha(1f);
            holder.selectContactCheckBox.setEnabled(true);

            // Selection is worked out again on every bind. A row is checked only if selectAll is
            // on or the party is already in the map, and its phone still validates; otherwise the
            // party is removed. The put also refreshes the stored amount when the balances have
            // changed.
            if (selectAll || selectedAmounts.containsKey(party.getPartyId())) {
                if (ValidationUtils.validatePhoneNumber(party.getMobile(), true) == StatusCode.SUCCESS) {
                    holder.selectContactCheckBox.setChecked(true);
                    selectedAmounts.put(party.getPartyId(), amount);
                } else {
                    selectedAmounts.remove(party.getPartyId());
                    holder.selectContactCheckBox.setChecked(false);
                }
            } else {
                selectedAmounts.remove(party.getPartyId());
                holder.selectContactCheckBox.setChecked(false);
            }


            holder.nameView.setText(party.getName());
            holder.phoneEditText.setText(party.getMobile());
            holder.lastTxnDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_small, 0);

            holder.phoneLabelView.setText(activity.getString(R.string.enter_phone_number_of_party, party.getName()));

            // Detaches the watcher from this holder's previous bind, since holders are reused.
            // Without this, watchers would pile up on the same EditText. The new watcher hides the
            // error text as soon as the user edits the number.
            if (holder.phoneWatcher != null) {
                holder.phoneEditText.removeTextChangedListener(holder.phoneWatcher);
            }
            holder.phoneWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    holder.errorView.setVisibility(View.GONE);
                    holder.errorView.setText("");
                }
            };
            holder.phoneEditText.addTextChangedListener(holder.phoneWatcher);
            holder.lastTxnDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the phone line, which shows an edit icon, opens the editor. A row
                    // that is already open is left as it is.
                    if (!expandedPartyIds.contains(party.getPartyId())) {
                        expandedPartyIds.add(party.getPartyId());
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                }
            });
            holder.closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expandedPartyIds.contains(party.getPartyId())) {
                        expandedPartyIds.remove(party.getPartyId());
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                }
            });
            holder.saveIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only ERROR_PARTY_UPDATE_SUCCESS closes the editor. updatePhoneNumber returns
                    // SUCCESS for every other outcome, so the row stays open with its error or
                    // toast shown.
                    if (updatePhoneNumber(holder.phoneEditText, holder.errorView, items.get(position))
                            == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                        if (expandedPartyIds.contains(party.getPartyId())) {
                            expandedPartyIds.remove(party.getPartyId());
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    }
                }
            });

            // In edit mode, focus moves to the phone field with the cursor after the last
            // character, or at 0 when the mobile is empty, and the keyboard is toggled. Every
            // rebind of an open row repeats this.
            if (expandedPartyIds.contains(party.getPartyId())) {
                holder.editStateGroup.setVisibility(View.VISIBLE);
                holder.contactItemLayout.clearFocus();
                holder.phoneEditText.requestFocus();
                holder.phoneEditText.setSelection(!TextUtils.isEmpty(party.getMobile()) ? party.getMobile().length() : 0);
                ShareHelper.toggleKeyboard(activity);
                holder.stateGroup.setVisibility(View.GONE);
            } else {
                holder.editStateGroup.setVisibility(View.GONE);
                holder.stateGroup.setVisibility(View.VISIBLE);
            }

            if (ValidationUtils.validatePhoneNumber(party.getMobile(), true) == StatusCode.SUCCESS) {
                holder.asteriskView.setVisibility(View.INVISIBLE);
                holder.lastTxnDateView.setText(party.getMobile());
                holder.lastTxnDateView.setTextColor(ContextCompat.getColor(activity, R.color.grey_shade_two));
                // Only rows with a valid phone get a checkbox listener. Checking stores the amount
                // computed for this bind, and unchecking removes the party.
                holder.selectContactCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.selectContactCheckBox.isChecked()) {
                            selectedAmounts.put(party.getPartyId(), amount);
                        } else {
                            selectedAmounts.remove(party.getPartyId());
                        }
                        // The select-all state follows a count comparison after each click. For
                        // example, 4 entries against 4 items turns it on, while 3 against 4 turns
                        // it off.
                        if (selectedAmounts.size() == items.size()) {
                            ((ReminderListViewModel) activity.getViewModel()).setSelectAllChecked(true);
                        } else {
                            ((ReminderListViewModel) activity.getViewModel()).setSelectAllChecked(false);
                        }
                    }
                });

            } else {
                holder.asteriskView.setVisibility(View.VISIBLE);
                StatusCode validationResult = ValidationUtils.validatePhoneNumber(party.getMobile(), true);
                // For these two invalid-format codes the raw number stays visible, and the error
                // text is set but kept hidden. Any other failing code shows a blue prompt to enter
                // a number instead.
                if (validationResult == StatusCode.ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER
                        || validationResult == StatusCode.ERROR_PHONE_NUMBER_INVALID) {
                    holder.lastTxnDateView.setText(party.getMobile());
                    holder.lastTxnDateView.setTextColor(ContextCompat.getColor(activity, R.color.grey_shade_two));
                    holder.errorView.setVisibility(View.GONE);
                    holder.errorView.setText(activity.getString(R.string.ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER));
                } else {
                    holder.lastTxnDateView.setText(StringResources.getString(R.string.enter_phone_number));
                    holder.lastTxnDateView.setTextColor(ContextCompat.getColor(activity, R.color.medium_blue));
                    holder.errorView.setVisibility(View.GONE);
                    holder.errorView.setText("");
                }
                // The box is disabled, dimmed and left without a listener, so the party cannot be
                // selected until its number validates.
                holder.selectContactCheckBox.setEnabled(false);
                holder.selectContactCheckBox.setAlpha(.3f);
                holder.selectContactCheckBox.setOnClickListener(null);
            }
        }
    }

    /**
     * Clearing before the rebind means that turning select-all off unchecks every row. Turning it
     * on lets bindItem add back each valid row as that row binds.
     */
    public void setSelectAll(boolean selectAll) {
        selectedAmounts.clear();
        this.selectAll = selectAll;
        notifyDataSetChanged();
    }

    /**
     * Validates the typed text first; a failure shows its message in errorView and writes nothing.
     * On success it hides the keyboard, writes the number through DatabaseHelper and shows the
     * returned status as a toast with the customer label added. Only ERROR_PARTY_UPDATE_SUCCESS
     * updates the in-memory party and NameCache, and only that status is passed back.
     */
    private StatusCode updatePhoneNumber(EditText phoneEditText, TextView errorView, Party party) {
        String phoneNumber = phoneEditText.getText().toString();
        StatusCode status = ValidationUtils.validatePhoneNumber(phoneNumber, true);
        if (status == StatusCode.SUCCESS) {
            ShareHelper.hideKeyboard(activity);
            status = DatabaseHelper.getInstance().updatePartyPhone(party.getPartyId(),
                    phoneNumber);
            status.withExtra(ShareHelper.getCustomerLabel(false));
            Toast.makeText(activity, status.getMessage(), Toast.LENGTH_SHORT).show();
            if (status == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                // Updating the Party in items lets the next bind see the new number and enable
                // that row's checkbox.
                party.setMobile(phoneNumber);
                NameCache.getInstance().put(party);
                return status;
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(status.getMessage());
        }
        return StatusCode.SUCCESS;
    }

    @Override
    public void updateItems(List<Party> items, String errorMessage, Map<Integer, Double> balances) {
        // The balances are copied in before super.updateItems, so rows bound from then on use the
        // new totals. The argument must not be null because putAll is called on it, which is why
        // the activity passes an empty map instead.
        partyBalances.clear();
        partyBalances.putAll(balances);
        super.updateItems(items, errorMessage);
    }

    /**
     * Holds one row's views. phoneWatcher keeps the watcher bindItem attached so the next bind can
     * detach it.
     */
    public class PartyViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView nameView;
        private TextView amountView;
        private TextView lastTxnDateView;
        private CheckBox selectContactCheckBox;
        private ImageView shareIcon;
        private TextView asteriskView;
        private ConstraintLayout contactItemLayout;
        private EditText phoneEditText;
        private ImageView saveIcon;
        private TextView phoneLabelView;
        private TextView errorView;
        private ImageView closeIcon;
        private Group editStateGroup, stateGroup;
        private TextWatcher phoneWatcher;


        public PartyViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.ivIcon);
            contactItemLayout = itemView.findViewById(R.id.lytContactItem);
            selectContactCheckBox = itemView.findViewById(R.id.chkSelectContact);
            asteriskView = itemView.findViewById(R.id.tvAsterick);
            nameView = itemView.findViewById(R.id.tvPartyName);
            lastTxnDateView = itemView.findViewById(R.id.tvLastTxnDate);
            amountView = itemView.findViewById(R.id.tvAmount);
            shareIcon = itemView.findViewById(R.id.ivShareIcon);
            phoneLabelView = itemView.findViewById(R.id.tvPhoneNumberLabel);
            phoneEditText = itemView.findViewById(R.id.etPhoneNumber);
            errorView = itemView.findViewById(R.id.tvErrorMessage);
            saveIcon = itemView.findViewById(R.id.ivSave);
            closeIcon = itemView.findViewById(R.id.ivClose);
            stateGroup = itemView.findViewById(R.id.groupState);
            editStateGroup = itemView.findViewById(R.id.groupEditState);

            // Makes the same change to the checkbox's button drawable on KitKat and earlier as the
            // activity makes for its select-all box.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                selectContactCheckBox.setButtonDrawable(android.R.color.transparent);
            }
        }
    }
}
