/*
 * Holds the search screen's state: the search type, the full currency list, the current lowercase
 * query and the selection subtitle. init stores the type and loads currencies for type 1.
 * updateQuery then filters that list into the results LiveData that the activity observes.
 * logCurrencySymbol saves the symbol from a picked currency row.
 */
package in.android.vcredit.ui.search;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.Country;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.ui.e.TotalViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchViewModel extends TotalViewModel {
    private int searchType;
    private List<String> currencies;
    private MutableLiveData<List<String>> results = new MutableLiveData<>();
    private String query;
    private String subtitle;

    public SearchViewModel(Application application) {
        super(application);
    }

    /**
     * This posts an empty list unless currencies are loaded, which happens only for search type 1.
     */
    private void filterResults() {
        List<String> filtered = new ArrayList<>();
        if (currencies == null) {
            results.setValue(filtered);
            return;
        }
        // Matching ignores case because both the label and the query are lowercased; for example,
        // the query 'eu' keeps 'Euro (EUR)'. An empty query posts the whole currency list
        // unfiltered.
        if (!TextUtils.isEmpty(query)) {
            for (String currency : currencies) {
                if (currency.toLowerCase().contains(query)) filtered.add(currency);
            }
            results.setValue(filtered);
        } else {
            results.setValue(currencies);
        }
    }

    private void loadCurrencies() {
        if (searchType == 1) {
            currencies = Country.getCurrencyLabels();
            String symbol = SettingsCache.getInstance().getCurrencySymbol();
            // For type 1, this replaces the subtitle passed to init with the name and symbol of
            // the currently saved currency, and the adapter uses that text to highlight the
            // matching row.
            subtitle = String.format("%s (%s)", Country.findNameBySymbol(symbol), symbol);
        }
    }

    public void init(int type, String subtitle) {
        this.searchType = type;
        this.subtitle = subtitle;
        loadCurrencies();
    }

    public LiveData<List<String>> getResults() {
        return results;
    }

    public List<String> getCurrencies() {
        return currencies;
    }

    public int getSearchType() {
        return searchType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void updateQuery(String query) {
        // Lowercased once here so filterResults compares it against lowercased labels; the
        // activity passes an empty string rather than null.
        this.query = query.toLowerCase();
        filterResults();
    }

    public void logCurrencySymbol(String currency, int pos) {
        if (searchType == 1) {
            // The symbol is the text inside the parentheses, e.g. "Name (SYM)"
            Pattern pattern = Pattern.compile("(\\(.+\\))");
            Matcher matcher = pattern.matcher(currency);
            if (matcher.find()) {
                // Group 1 runs from the first '(' to the last ')' and every parenthesis is then
                // stripped, so 'A (B) (C)' yields 'B C'; a label with no parentheses saves
                // nothing.
                String symbol = matcher.group(1).replace("(", "").replace(")", "");
                Setting setting = new Setting();
                setting.setKey("VCREDIT_CURRENCY_SYMBOL");
                // The same key is used for the saved setting and for the analytics property.
                setting.save(symbol, true);
                AnalyticsTracker.trackProperty("VCREDIT_CURRENCY_SYMBOL", symbol);
            }
        }
    }
}
