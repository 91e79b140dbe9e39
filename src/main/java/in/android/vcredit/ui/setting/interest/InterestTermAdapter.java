/*
 * Lists interest terms in a RecyclerView. Each row has a checkbox whose text describes the term
 * and an optional delete icon. The adapter holds the activity only weakly and reaches the view
 * model through it. Checking a row saves that term with saveTerm and reloads the list on success.
 * Delete asks for confirmation through DialogHelper, then calls deleteTerm and removes the row
 * locally. The activity's term-list observer replaces the list through updateTerms.
 */
package in.android.vcredit.ui.setting.interest;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class InterestTermAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is replaced wholesale by the constructor and updateTerms, without copying. The
     * delete path removes items from whatever list instance was passed in.
     */
    List<InterestTerm> terms = new ArrayList<>();
    /**
     * A weak reference lets the activity be collected. Only the delete confirmation checks it for
     * null before use.
     */
    WeakReference<InterestSettingActivity> activityRef;


    public InterestTermAdapter(InterestSettingActivity activity, List<InterestTerm> terms) {
        this.terms = terms;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public int getItemCount() {
        return terms.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_interest_term, parent, false);
        return new TermViewHolder(view);
    }

    public void updateTerms(List<InterestTerm> newTerms) {
        this.terms = newTerms;
        // The whole list may have changed, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TermViewHolder termHolder = (TermViewHolder) holder;
        final InterestTerm interestTerm = terms.get(holder.getAdapterPosition());
        // The delete icon shows only when startDay is not 0 and endDay is not 1. For example, a
        // term with startDay 0 or endDay 1 has no delete icon.
        if(interestTerm.getStartDay()!= 0 && interestTerm.getEndDay()!=1){
            termHolder.deleteButton.setVisibility(View.VISIBLE);
        }else {
            termHolder.deleteButton.setVisibility(View.GONE);
        }

        // endDay 1 marks the row that is drawn checked and gets the default label appended.
        if(interestTerm.getEndDay()==1){
            termHolder.selectCheckBox.setChecked(true);
        }else{
            termHolder.selectCheckBox.setChecked(false);
        }
        // A rate of 0 shows the "none" text instead of the formatted term.
        if(interestTerm.getInterestRate() == 0){
            if(interestTerm.getEndDay()==1){
                setStyledText(termHolder.selectCheckBox,activityRef.get().getString(R.string.none), activityRef.get().getString(R.string.label_default_braces));
            } else{
                termHolder.selectCheckBox.setText(activityRef.get().getString(R.string.none));
            }
        }else {
            // The chargeFactor and timePeriod values are indexes into option_period, so each must
            // be a valid index in that array.
            final String interestTermMessage = activityRef.get().getString(R.string.value_interest_term,
                    interestTerm.getInterestRate(), StringResources.getStringArray(R.array.option_period)[interestTerm.getChargeFactor()],
                interestTerm.getMinimumTerm(), StringResources.getStringArray(R.array.option_period)[interestTerm.getTimePeriod()]);
            if(interestTerm.getEndDay()==1){
                setStyledText(termHolder.selectCheckBox, interestTermMessage, activityRef.get().getString(R.string.label_default_braces));
            } else {
                termHolder.selectCheckBox.setText(interestTermMessage);
            }
        }
        // Tapping an unchecked row leaves it checked, so the term is saved. Success reloads the
        // terms, and failure unchecks the row again. Tapping a checked row re-checks it at once,
        // so a row cannot be unchecked by tapping.
        termHolder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(termHolder.selectCheckBox.isChecked()) {
                StatusCode status = activityRef.get().getViewModel().saveTerm(interestTerm);
                Toast.makeText(activityRef.get(), status.getMessage(), Toast.LENGTH_SHORT).show();
                if(StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS == status){
                    activityRef.get().getViewModel().loadTerms();
                } else{
                    termHolder.selectCheckBox.setChecked(false);
                }
            }else {
                    termHolder.selectCheckBox.setChecked(true);
                }
            }
        });
        // A new listener is made on every bind, so it holds the term and holder currently shown in
        // this row.
        termHolder.deleteButton.setOnClickListener(new DeleteClickListener(this, interestTerm, holder));
    }

    class DeleteClickListener implements View.OnClickListener{

        final InterestTermAdapter adapter;
        final InterestTerm term;
        final RecyclerView.ViewHolder holder;

        DeleteClickListener(InterestTermAdapter adapter, InterestTerm term, RecyclerView.ViewHolder holder){
            this.adapter = adapter;
            this.term = term;
            this.holder = holder;
        }
        @Override
        public void onClick(View view) {
            // The delete happens only when the dialog's primary button is pressed.
            DialogHelper.DialogActionListener dialogActionListener = new DeleteConfirmListener(this);
            DialogHelper.showAlertDialog(adapter.activityRef.get(), adapter.activityRef.get().getString(R.string.label_warning), adapter.activityRef.get().getString(R.string.message_delete_interest_term),
                    adapter.activityRef.get().getString(R.string.text_btn_delete), adapter.activityRef.get().getString(R.string.text_btn_cancel),
                    dialogActionListener);
        }

        class DeleteConfirmListener implements DialogHelper.DialogActionListener {

            final DeleteClickListener clickListener;

             DeleteConfirmListener(DeleteClickListener clickListener){
                this.clickListener = clickListener;
            }
            @Override
            public void onPrimaryClick() {
                // Skips the delete if the activity has already been collected.
                if(clickListener.adapter.activityRef!=null && clickListener.adapter.activityRef.get()!=null){
                    StatusCode status = clickListener.adapter.activityRef.get().getViewModel().deleteTerm(term.getTermId());
                    Toast.makeText(clickListener.adapter.activityRef.get(), status.getMessage(), Toast.LENGTH_SHORT).show();
                    if (StatusCode.ERROR_INTEREST_TERM_DELETE_SUCCESS == status) {
                        // On success the row is removed from the local list and the removal is
                        // announced, instead of reloading all terms.
                        clickListener.adapter.terms.remove(holder.getAdapterPosition());
                        clickListener.adapter.notifyItemRemoved(holder.getAdapterPosition());
                    }
                }
            }

            @Override
            public void onSecondaryClick() {

            }
        }
    }

    private void setStyledText(TextView textView, String firstString, String secondString){
        // The two strings are joined with one space, and only the second part is styled. For
        // example, "abc" and "de" give "abc de" of length 6, so the styled range runs from 6 − 2 =
        // 4 to 6.
        SpannableString spannableString = new SpannableString(String.format("%s %s", firstString, secondString));
        // The second part is drawn at 75% size, in medium blue, with a normal typeface.
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.75f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(activityRef.get(), R.color.medium_blue));
        StyleSpan styleSpan = new StyleSpan(Typeface.NORMAL);
        int startIndex = spannableString.length() - secondString.length();
        int endIndex = spannableString.length();
        spannableString.setSpan(relativeSizeSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(styleSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);


    }

    /**
     * Holds the row's checkbox and delete icon, looked up once when the row view is created.
     */
    private class TermViewHolder extends RecyclerView.ViewHolder {
        private CheckBox selectCheckBox;
        private ImageView deleteButton;

        public TermViewHolder(View itemView) {
            super(itemView);
            selectCheckBox = itemView.findViewById(R.id.chkSelectInterestTerm);
            deleteButton = itemView.findViewById(R.id.ivDelete);
        }
    }


}
