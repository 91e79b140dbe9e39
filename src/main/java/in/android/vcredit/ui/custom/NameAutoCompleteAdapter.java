/*
 * Backs a filterable drop-down of names in which row 0 is a title that can't be picked and the
 * rows after it are the names in currentList. The constructor, setItems and setSecondaryItems
 * choose which list and title are shown. NameFilter, handed out by getFilter, matches the query
 * against cached copies of the primary list, falls back to the secondary list when nothing
 * matches, and passes the result to setItems. bindView styles the title row and the last row
 * differently and uses highlightMatch to colour the query (filterText, stored by the filter)
 * inside each name.
 */
package in.android.vcredit.ui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import in.android.vcredit.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for an auto-complete field that shows a title row followed by the matching names.
 * Filtering uses the primary list and falls back to the secondary list when nothing matches.
 */

public class NameAutoCompleteAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private int itemLayoutRes, dropDownLayoutRes;
    private List<String> primaryList;
    private List<String> secondaryList;
    private String primaryTitle;
    private String secondaryTitle;
    /**
     * Names shown after the title row; this may be the caller's primary or secondary list itself
     * until a filter result replaces it.
     */
    private List<String> currentList;
    /**
     * Copies of the primary and secondary lists, taken on the first filtering pass and reused by
     * every later pass.
     */
    private ArrayList<String> cachedPrimary;
    private ArrayList<String> cachedSecondary;

    /**
     * Guards the building of the caches and the copies taken from them inside performFiltering.
     */
    private final Object lock = new Object();
    private NameFilter filter;
    private String currentTitle;
    /**
     * Last query seen by the filter, which bindView reads to colour matches; it starts empty, so
     * nothing is highlighted before the first filtering pass.
     */
    private String filterText = "";

    /**
     * Both layouts use layoutRes. The primary list is shown when it has items, otherwise the
     * secondary list; if neither has items, an empty list and an empty title are shown, which
     * makes getCount return 0.
     */
    public NameAutoCompleteAdapter(Context context, int layoutRes, List<String> primaryList, String primaryTitle, List<String> secondaryList, String secondaryTitle) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dropDownLayoutRes = layoutRes;
        itemLayoutRes = layoutRes;
        this.primaryList = primaryList;
        this.primaryTitle = primaryTitle;
        this.secondaryList = secondaryList;
        this.secondaryTitle = secondaryTitle;

        if (this.primaryList != null && this.primaryList.size() > 0) {
            currentList = this.primaryList;
            currentTitle = primaryTitle;

        } else if (this.secondaryList != null && this.secondaryList.size() > 0) {
            currentList = this.secondaryList;
            currentTitle = secondaryTitle;

        } else {
            currentList = new ArrayList<>();
            currentTitle = "";

        }

    }

    @Override
    public int getCount() {
        // Adds one row for the title, so 3 names give a count of 4; an empty or null list gives 0,
        // so even the title is hidden.
        return (currentList != null && currentList.size() > 0) ? currentList.size() + 1 : 0;
    }

    @Override
    public String getItem(int position) {
        // Position 0 is the title, and position p reads currentList index p - 1; with 3 names,
        // position 3 reads index 2.
        if (position == 0) {
            return currentTitle;

        } else {
            return currentList.get(position - 1);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // The title row can't be picked.
        return position != 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, itemLayoutRes);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent, dropDownLayoutRes);
    }

    /**
     * Replaces the secondary list and title, and shows them only when the primary list is null or
     * empty; no notifyDataSetChanged is sent here. The filter works on its own copy, taken once,
     * so a new list reaches filtering only if cachedSecondary was still null at the first pass.
     */
    public void setSecondaryItems(String title, List<String> list) {
        secondaryTitle = title;
        secondaryList = list;

        if (primaryList == null || primaryList.isEmpty()) {
            currentList = secondaryList;
            currentTitle = secondaryTitle;
        }
    }

    /**
     * Called by publishResults after every filtering pass as well as by callers;
     * notifyDataSetChanged makes the drop-down rebind its rows.
     */
    public void setItems(String currentTitle, List<String> currentList) {
        this.currentTitle = currentTitle;
        this.currentList = currentList;

        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NameFilter();
        }
        return filter;
    }

    /**
     * performFiltering runs on the Filter's worker thread and publishResults on the main thread;
     * the title field carries the heading chosen in the first over to the second.
     */
    private class NameFilter extends Filter {

        private String title;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null constraint keeps the previous filterText, so highlighting goes on using the
            // last query.
            if (constraint != null) {
                filterText = constraint.toString();
            }

            //Check if the Original List and Content List are initialized
            //Mostly done only once
            if (cachedPrimary == null) {
                synchronized (lock) {
                    cachedPrimary = primaryList != null ? new ArrayList<>(primaryList) : new ArrayList<String>();
                }
            }

            // Stays null when there is no secondary list, which is why each later use checks it
            // for null.
            if (cachedSecondary == null) {
                synchronized (lock) {
                    if (secondaryList != null)
                        cachedSecondary = new ArrayList<>(secondaryList);
                }
            }

            // With an empty query, all of the primary list is shown if it has names, otherwise all
            // of the secondary list, each with its own title.
            if (constraint == null || constraint.length() == 0) {

                ArrayList<String> list = null;
                synchronized (lock) {
                    if (cachedPrimary.size() > 0) {
                        list = new ArrayList<>(cachedPrimary);
                        title = primaryTitle;
                    } else {
                        list = cachedSecondary != null ? new ArrayList<>(cachedSecondary) : new ArrayList<String>();
                        title = secondaryTitle;
                    }
                }
                results.values = list;
                // The count includes the title row, the same way getCount does.
                results.count = list.size() > 0 ? list.size() + 1 : 0;
            } else {
                // Lower-cased with the default locale, whereas highlightMatch lower-cases with
                // English rules and strips accents.
                String searchStrLowerCase = constraint.toString().toLowerCase();

                ArrayList<String> list = null;
                synchronized (lock) {
                    // With a non-empty query the primary list is searched first.
                    list = new ArrayList<>(cachedPrimary);
                    title = primaryTitle;
                }

                int count = list.size();
                ArrayList<String> newValues = new ArrayList<>();

                // A name matches if it contains the query anywhere, or else if one of its
                // space-separated words starts with it; for example, the query "gr" matches "Big
                // Grand".
                for (int i = 0; i < count; i++) {
                    String value = list.get(i);
                    String valueLowerCase = value.toString().toLowerCase();

                    //Check if the contains either encounters whole query or any separate word
                    if (valueLowerCase.contains(searchStrLowerCase)) {
                        newValues.add(value);

                    } else {
                        final String[] words = valueLowerCase.split(" ");
                        for (String word : words) {
                            if (word.startsWith(searchStrLowerCase)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }

                }

                // The secondary list is searched by the same rule only when the primary list gave
                // no matches, and the title switches to secondaryTitle. If that search also finds
                // nothing, the result is empty with a count of 0.
                if (newValues.size() == 0 && cachedSecondary != null && cachedSecondary.size() > 0) {

                    list = null;
                    synchronized (lock) {
                        list = new ArrayList<>(cachedSecondary);
                        title = secondaryTitle;
                    }

                    count = list.size();
                    newValues.clear();

                    for (int i = 0; i < count; i++) {
                        String value = list.get(i);
                        String valueLowerCase = value.toString().toLowerCase();

                        //Check if the contains either encounters whole query or any separate word
                        if (valueLowerCase.contains(searchStrLowerCase)) {
                            newValues.add(value);

                        } else {
                            final String[] words = valueLowerCase.split(" ");
                            for (String word : words) {
                                if (word.startsWith(searchStrLowerCase)) {
                                    newValues.add(value);
                                    break;
                                }
                            }
                        }

                    }
                }

                //Sorting the List as per relevance from search
                newValues = (ArrayList<String>) sortByMatch(newValues, searchStrLowerCase);

                results.values = newValues;
                results.count = newValues.size() > 0 ? newValues.size() + 1 : 0;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Both branches of performFiltering store an ArrayList in results.values, so this cast
            // holds; setItems then stores the list and notifies.
            currentList = (List<String>) results.values;
            setItems(title, currentList);

        }
    }

    /**
     * Shared by getView and getDropDownView. Background, typeface, colour, size and enabled state
     * are set in both branches, so a recycled view carries no title styling into a name row, or
     * the reverse.
     */
    private View bindView(int position, View convertView, ViewGroup parent, int itemLayoutRes) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayoutRes, parent, false);
        }

        TextView text1;

        try {
            // The ClassCastException comes from the generic findViewById result being assigned to
            // a TextView when the text1 view is some other type.
            text1 = convertView.findViewById(android.R.id.text1);

        } catch (ClassCastException e) {
            Log.e("NameAutoCompleteAdapter", "Layout XML file is not a text");
            throw new IllegalStateException("Layout XML file is not a text field", e);
        }

        // Disabling the title view here, together with isEnabled returning false, keeps the title
        // row from being picked.
        if (position == 0) {
            convertView.setBackground(ContextCompat.getDrawable(text1.getContext(), R.drawable.bg_top_half_curved_rect_grey));
            text1.setTypeface(null, Typeface.BOLD);
            text1.setTextColor(text1.getContext().getResources().getColor(R.color.grey_shade_four));
            text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            convertView.setOnTouchListener(null);
            convertView.setOnClickListener(null);
            convertView.setEnabled(false);

            text1.setText(getItem(position));

        } else {

            // Marks the last name row, which is position 3 when there are 3 names; it gets the
            // outline with curved corners that closes the list.
            if (position == currentList.size()) {
                convertView.setBackground(ContextCompat.getDrawable(text1.getContext(), R.drawable.bg_rect_white_curved_outline_grey));

            } else {
                convertView.setBackground(ContextCompat.getDrawable(text1.getContext(), R.drawable.bg_rect_white_outline_grey));
            }

            text1.setTextColor(text1.getContext().getResources().getColor(R.color.black));
            text1.setText(highlightMatch(filterText, getItem(position), ContextCompat.getColor(text1.getContext(), R.color.medium_blue)));
            text1.setTypeface(null, Typeface.NORMAL);
            text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            convertView.setEnabled(true);
        }

        return convertView;
    }

    /**
     * Returns the text unchanged when findText is empty or not found; otherwise each
     * non-overlapping occurrence is coloured. For "an" in "Anand", spans cover 0-2 and 2-4, then
     * the search from index 4 finds nothing and the loop ends.
     */
    public static CharSequence highlightMatch(String findText, String textToHighlight, int color) {

        if (TextUtils.isEmpty(findText)) {
            return textToHighlight;
        } else {
            // Matches are searched in a lowercase copy with the accents removed
            String searchText = Normalizer.normalize(textToHighlight, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.ENGLISH);

            int i = searchText.indexOf(findText.toLowerCase(Locale.ENGLISH));
            if (i < 0)
                return textToHighlight;
            Spannable spannable = new SpannableString(textToHighlight);
            int len = findText.length();

            // Each span is clamped to the length of textToHighlight, because the indexes come from
            // the normalized searchText and are applied to the original string.
            for (; i >= 0; ) {
                spannable.setSpan(new ForegroundColorSpan(color),
                        Math.min(i, textToHighlight.length()),
                        Math.min(i + len, textToHighlight.length()),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The next search starts after the current match, so matches never overlap and the
                // loop always moves forward.
                i = searchText.indexOf(findText.toLowerCase(Locale.ENGLISH),
                        Math.min(i + len, textToHighlight.length()));
            }
            return spannable;
        }

    }


    //Sorts the passed list by how early the given text appears in each item
    public List<String> sortByMatch(List<String> list, final String match) {

        // The list is sorted in place, and the same list is returned. An earlier first match sorts
        // first; for the query "an", "Antique" (index 0) comes before "Grand" (index 2). Names
        // with the same index keep their order.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // A name that lacks the query gets an index of -1 and would sort ahead of every
                // name that contains it.
                return Integer.compare(lhs.toLowerCase().indexOf(match.toLowerCase()), rhs.toLowerCase().indexOf(match.toLowerCase()));
            }

        });

        // The list passed in is the one returned, which is why performFiltering can cast the
        // result back to ArrayList.
        return list;
    }
}
