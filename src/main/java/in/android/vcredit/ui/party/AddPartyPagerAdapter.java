/*
 * Supplies the add-party pager with its pages and tab titles, driven by one flag fixed at
 * construction. With the flag off there are two pages: the add-party form at position 0 and
 * phonebook import at position 1. With it on, the import page is the only one.
 */
package in.android.vcredit.ui.party;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import in.android.vcredit.R;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.ui.party.importcontact.ImportPhonebookFragment;
import in.android.vcredit.ui.party.d.AddPartyFragment;

/**
 * hold fragments to be across the adapter pages to retain their state
 */
public class AddPartyPagerAdapter extends FragmentPagerAdapter {

    /**
     * When true, every method maps any position to the import page, which keeps titles and
     * fragments in step with the count of 1.
     */
    boolean onlyImport = false;

    public AddPartyPagerAdapter(FragmentManager fm, boolean onlyImport) {
        super(fm);
        this.onlyImport = onlyImport;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (!onlyImport) {
            switch (position) {
                case 0:
                    return StringResources.getFormattedString(R.string.label_add_value, new String[]{ShareHelper.getCustomerLabel(false)});
                default:
                    return StringResources.getString(R.string.label_import_from_phonebook);
            }
        } else
            return StringResources.getString(R.string.label_import_from_phonebook);
    }

    @Override
    public Fragment getItem(int position) {
        if (!onlyImport) {
            switch (position) {
                case 0:
                    return AddPartyFragment.getInstance();
                default:
                    return ImportPhonebookFragment.getInstance();
            }
        } else
            return ImportPhonebookFragment.getInstance();
    }

    @Override
    public int getCount() {
        // Example: with onlyImport false the count is 2, so position 1 falls to the default
        // branches above.
        return onlyImport ? 1 : 2;
    }
}
