/*
 * Runs a searchable pick list that returns the chosen string to its caller. readIntentExtras hands
 * the search type and the current selection to SearchViewModel. initViews then builds the list
 * with SearchAdapter and, for type 1, fills it with currency labels. Typing is debounced and
 * passed to the view model, whose results LiveData refreshes the adapter through observeViewModel.
 * A row tap comes back through selectItem, which records the choice and finishes with RESULT_OK
 * and the string under EXTRA_RESULT.
 */
package in.android.vcredit.ui.search;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.android.vcredit.R;
import in.android.vcredit.ui.e.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseActivity<SearchViewModel> {
    private EditText searchEditText;
    private TextView labelView;
    private RecyclerView resultList;
    private SearchAdapter searchAdapter;
    /**
     * Created on the thread that builds the activity, so runnables posted from the Timer thread
     * run there; LiveData.setValue in the view model must be called on the main thread.
     */
    protected Handler handler = new Handler();

    @Override
    protected void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setLanguageSelectorVisible(false);
        setReminderVisible(false);
        // The toolbar's share slot shows a close icon, and onClick treats a tap on it as cancel.
        setShareIcon(true, R.drawable.ic_close);
        searchEditText = findViewById(R.id.etSearch);
        labelView = findViewById(R.id.tvLabel);
        resultList = findViewById(R.id.rvList);
        // Needs viewModel.init to have run already, since the subtitle is read here as the
        // highlighted selection; the list starts empty until setupCurrencySearch or the first
        // results fill it.
        searchAdapter = new SearchAdapter(this, new ArrayList<>(), viewModel.getSubtitle());
        resultList.setAdapter(searchAdapter);
        resultList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        setupCurrencySearch();
        setupListeners();
    }

    private void setupCurrencySearch() {

        // Only type 1 sets the titles and contents; for any other type the list stays empty, and
        // every query posts an empty list because no currencies were loaded.
        if (viewModel.getSearchType() == 1) {
            setToolbarTitle(getString(R.string.choose_currency));
            searchEditText.setHint(getString(R.string.hint_search_country));
            labelView.setText(getString(R.string.hint_currency));
            searchAdapter.updateItems(viewModel.getCurrencies(), getString(R.string.ERROR_NOT_EXISTS_WITH_KEYWORD, getString(R.string.hint_currency)));
        }
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_srach_type")) {
                int searchType = intent.getIntExtra("extra_srach_type", 0);
                // A missing selection becomes an empty string, which the adapter treats as no
                // selection.
                String selected = intent.hasExtra("EXTRA_SELECTED_STRING") ? intent.getStringExtra("EXTRA_SELECTED_STRING") : "";
                viewModel.init(searchType, selected);
            } else {
                // Without a search type there is nothing to show, so the screen closes at once.
                finish();
            }
        }
    }

    public void setupListeners() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trailing clear icon is shown only while the field has text, and the touch
                // listener below checks for that icon, so an empty field has no clear target.
                if (!TextUtils.isEmpty(s)) {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close, 0);
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0);
                }
            }
        });

        // Debounce: filter the list 200 ms after the last keystroke
        searchEditText.addTextChangedListener(new TextWatcher() {
            private Timer searchTimer;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                if (editable != null) {
                    // Each keystroke cancels the previous pending timer, so typing 'e' then 'u'
                    // 100 ms apart runs a single filter, for 'eu', 200 ms after the 'u'.
                    if (searchTimer != null) searchTimer.cancel();
                    final Timer timer = new Timer();
                    searchTimer = timer;
                    searchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the field's text when the task fires rather than the
                                    // captured editable, so the query matches what is on screen at
                                    // that moment; a missing text falls back to an empty query,
                                    // which restores the unfiltered list.
                                    viewModel.updateQuery(searchEditText != null && searchEditText.getText() != null ? searchEditText.getText().toString() : "");
                                }
                            });
                            // The task runs once, so its Timer thread can end here.
                            timer.cancel();
                        }
                    }, 200);
                }
            }
        });

        // A tap on the trailing clear icon empties the search field
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (searchEditText.getCompoundDrawables()[2] != null) {
                        // The hit area is the icon width plus padding, measured back from the
                        // field's right edge. For example, with width 1080, icon 48 and padding
                        // 16, taps at x ≥ 1016 clear the field.
                        if (event.getX() >= (searchEditText.getWidth() - searchEditText.getCompoundDrawables()[2].getBounds().width() - searchEditText.getCompoundDrawablePadding())) {
                            searchEditText.setText("");
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });
    }

    public void returnResult(String selected) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_RESULT", selected);
        setResult(RESULT_OK, intent);
        // Calls the base class finish right after setResult, so the caller receives RESULT_OK with
        // the selection.
        super.finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.ivShareIcon) {
            super.onClick(view);
        } else {
            // The close icon finishes without setResult, so the caller gets RESULT_CANCELED and no
            // extra.
            finish();
        }
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void observeViewModel() {
        super.observeViewModel();
        viewModel.getResults().observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> result) {
                // Each posted list replaces the adapter's items, and the no-result text is passed
                // for the empty case.
                searchAdapter.updateItems(result, getString(R.string.no_result_found));
            }
        });
    }

    public void selectItem(final String result, int pos) {
        // The choice is recorded before returnResult finishes the activity.
        viewModel.logCurrencySymbol(result, pos);
        returnResult(result);
    }
}
