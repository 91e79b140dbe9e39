/*
 * Holds a list screen's state in LiveData: the raw items pushed in through postItems, a derived
 * filtered list, and a badge flag. Subclasses supply loadItems, which returns the list for a sort
 * option, and matchesQuery, which tests one model against the search text. applyFilter rebuilds
 * the filtered list from loadItems and the current keyword. setSortOption and setSearchKeyword
 * store their value and rerun applyFilter only once items holds a non-empty list. Views observe
 * filteredItems for results and items for the unfiltered data.
 */
package in.android.vcredit.ui.e.g;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.ui.e.TotalViewModel;

import java.util.ArrayList;
import java.util.List;

public abstract class ListViewModel<Model> extends TotalViewModel {

    /**
     * An empty keyword means no text filter, so applyFilter keeps the whole loaded list without
     * calling matchesQuery.
     */
    protected String searchKeyword = "";
    /**
     * -1 means no option has been chosen yet, and subclasses receive that -1 in loadItems until
     * one is picked.
     */
    protected int selectedSortOption = -1;
    protected boolean sortOptionsEnabled = false;
    protected MutableLiveData<List<Model>> items;
    protected MutableLiveData<Boolean> badgeVisible;
    protected MutableLiveData<List<Model>> filteredItems;

    abstract protected List<Model> loadItems(int option);

    abstract protected boolean matchesQuery(Model model, String val);

    public ListViewModel(Application application) {
        super(application);
        items = new MutableLiveData<>();
        badgeVisible = new MutableLiveData<>();
        filteredItems = new MutableLiveData<>();
    }

    public void postItems(List<Model> modelList) {
        items.setValue(modelList);
    }

    /**
     * Once an option is set, picking the same one again returns early and does not reload. While
     * the value is -1, a call with -1 passes the check and stores it again.
     */
    public void setSortOption(int sortOption) {
        if (selectedSortOption != -1 && selectedSortOption == sortOption) {
            return;
        }
        selectedSortOption = sortOption;
        // applyFilter runs here only when items.getValue() is a non-empty list. Otherwise the option is
        // only stored until the next applyFilter.
        if (items != null && items.getValue() != null && items.getValue().size() > 0) {
            applyFilter();
        }
    }

    public MutableLiveData<List<Model>> getFilteredItems() {
        return filteredItems;
    }

    public LiveData<List<Model>> getItems() {
        return items;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public LiveData<Boolean> getBadgeVisible() {
        return badgeVisible;
    }

    public boolean isSortOptionsEnabled() {
        return sortOptionsEnabled;
    }

    /**
     * Sorting is left to loadItems, and filtering runs on its result, so the search applies to the
     * freshly sorted list. setValue must be called on the main thread.
     */
    public void applyFilter() {
        List<Model> modelList = loadItems(selectedSortOption);
        if (!TextUtils.isEmpty(searchKeyword)) {
            modelList = filterItems(searchKeyword,modelList);
        }
        filteredItems.setValue(modelList);
    }

    public void setSortOptionsEnabled(boolean sortOptionsEnabled) {
        this.sortOptionsEnabled = sortOptionsEnabled;
    }

    protected void setSearchKeyword(String value) {
        // The comparison ignores case, so changing only the case of the text (for example "abc" to
        // "ABC") neither stores the value nor refilters. A null value never equals a keyword, so
        // it is stored, and applyFilter then treats it as empty.
        if (searchKeyword == null || !searchKeyword.equalsIgnoreCase(value)) {
            searchKeyword = value;
            if (items != null && items.getValue() != null && items.getValue().size() > 0) {
                applyFilter();
            }
        }
    }

    /**
     * Keeps the models for which matchesQuery is true, in input order. An empty query returns the
     * input list itself rather than a new list.
     */
    private List<Model> filterItems(String val,List<Model> modelList) {
        List<Model> filteredItemsList = new ArrayList<>();
        if (TextUtils.isEmpty(val)) {
            return (ArrayList<Model>) modelList;
        } else {
            for (Model model : modelList) {
                if (matchesQuery(model, val)) {
                    filteredItemsList.add(model);
                }
            }
        }
        return filteredItemsList;
    }
}
