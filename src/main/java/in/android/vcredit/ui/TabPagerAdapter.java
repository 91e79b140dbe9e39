/*
 * Supplies a two-page pager: position 0 is the party list titled with the customer label, and
 * every other position gives the transaction list with the transaction label.
 */
package in.android.vcredit.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.ui.txn.list.TransactionListFragment;
import in.android.vcredit.ui.party.list.PartyListFragment;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the transaction title, which keeps titles paired with
        // getItem's pages.
        switch (position) {
            case 0:
                return ShareHelper.getCustomerLabel(true);
            default:
                return ShareHelper.getTransactionLabel();
        }
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return PartyListFragment.newInstance();
            default:
                return TransactionListFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // Matches the two cases that getItem and getPageTitle tell apart; a larger count would
        // repeat the transaction page.
        return 2;
    }

}
