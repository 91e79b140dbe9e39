/*
 * Hosts the add-party flow as a tabbed pager and closes it with an OK result. The import-only flag
 * is copied from the launching intent into the view model. The pager adapter reads that flag once
 * when it is built in initViews, and page changes are reported back to the view model. Back
 * presses and toolbar taps both end in finishWithResult.
 */
package in.android.vcredit.ui.party;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import in.android.vcredit.R;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.e.BaseActivity;

public class AddPartyTabActivity extends BaseActivity<AddPartyViewModel> {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private AddPartyPagerAdapter pagerAdapter;
    private View toolbarView;

    @Override
    protected void initViewModel() {
        viewModel = ViewModelProviders.of(this).get(AddPartyViewModel.class);
    }

    /**
     * set up all the views
     */
    @Override
    protected void initViews() {

        super.initViews();
        toolbarView = findViewById(R.id.viewToolbar);
        tabLayout = findViewById(R.id.tabLayoutAddParty);
        viewPager = findViewById(R.id.viewpagerAddParty);

        // The page count is fixed here from the view model, so the import-only flag has to be set
        // before this runs for the single-page layout to appear.
        pagerAdapter = new AddPartyPagerAdapter(
                getSupportFragmentManager(), viewModel.isImportContactsOnly());

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ShareHelper.hideKeyboard(AddPartyTabActivity.this);

                // Reports true only for position 0 of the two-page layout; position 1, and the
                // single page of the import-only layout, report false.
                if (!viewModel.isImportContactsOnly()) {
                    if (position == 0) {
                        viewModel.onImportFlagChanged(true);
                    } else
                        viewModel.onImportFlagChanged(false);
                } else
                    viewModel.onImportFlagChanged(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // Opens on the first page: the add-party form, or the import page when it is the only one.
        viewPager.setCurrentItem(0);
        toolbarView.setOnClickListener(this);
    }

    public void finishWithResult() {
        ShareHelper.hideKeyboard(this);
        // The result is OK on every exit path, including the back button, and the empty intent
        // carries no data.
        setResult(RESULT_OK, new Intent());
        finish();
        // Called after finish so the close uses a slide-down animation instead of the default.
        overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
    }


    // method call when the back button of the phone is pressed
    @Override
    public void onBackPressed() {
        ShareHelper.hideKeyboard(this);
        finishWithResult();
    }

    /**
     * Called whenever a view is clicked
     *
     * @param view: view that is clicked
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.viewToolbar:
                // Tapping the toolbar view acts as the back button, so it also finishes with
                // RESULT_OK.
                onBackPressed();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        // Without the extra, the view model keeps its current flag and the soft input mode is left
        // unchanged.
        if (intent == null || !intent.hasExtra("extra_show_only_import_contacts"))
            return;

        boolean isImportOnly = intent.getBooleanExtra("extra_show_only_import_contacts", false);
        viewModel.setImportContactsOnly(isImportOnly);

        // The keyboard starts hidden when only import is shown and visible when the add form is
        // present.
        if (viewModel.isImportContactsOnly())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        else
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean useBackButton() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_party_tab;
    }
}
