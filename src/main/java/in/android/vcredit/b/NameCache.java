/*
 * Keeps an in-memory map of parties keyed by party id, filled from
 * RecordConverter.getTransactionsMap() and shared through one lazily created static instance.
 * getInstance() creates and loads the instance on first use, and loads the map again when
 * clearInstance() or reload() has left it null. Every other method reads or edits that map. Name
 * lookups and balance summaries scan all values, so their results follow the map's iteration
 * order.
 */
package in.android.vcredit.b;

import android.text.TextUtils;
import android.util.Log;

import in.android.vcredit.a.Party;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NameCache {

    private Map<Integer, Party> entries=null;
    private static NameCache instance= null;

    /**
     * Drops both the map and the static instance, so the next getInstance() builds a new cache and
     * reads the records again.
     */
    public static void clearInstance() {
        if(instance!=null){
            if(instance.entries!=null){
                instance.entries.clear();
                instance.entries =null ;
            }
            instance = null;
        }
    }

    public static NameCache getInstance() {
        if (instance==null) {
            instance = new NameCache();
            instance.loadEntries();
        }else  if(instance.entries==null){
            instance.loadEntries();
        }
        return instance;
    }

    private void loadEntries() {
        entries = RecordConverter.getTransactionsMap() ;
    }

   /**
    * Trims the argument and compares it to each stored name without regard to case, returning the
    * first match; " shop one " matches "Shop One". A null or empty name returns null without
    * scanning.
    */
   public Party findByName(String name) {
        if(!TextUtils.isEmpty(name)) {
            name = name.trim();
            for (Party nameItem : entries.values()) {
                if (name.equalsIgnoreCase(nameItem.getName()))
                  return nameItem;
            }
        }
            return null;
   }

   public boolean containsName(String name) {

       return findByName(name) != null;
   }

    public List<String> getNames() {

        List<String> names = new ArrayList<>();
        for(Party nameItem:entries.values()){
            names.add(nameItem.getName());
        }
        return names;
    }


    public List<Party> getPositiveEntries(){
            List<Party> items = new ArrayList<>();
            for (Party nameItem : entries.values()) {
                // small epsilon so rounding leftovers are not treated as positive
                if(nameItem.getBalance()>1e-06)
                items.add(nameItem);
            }
            return items;
    }


    /**
     * Only balances below zero are added, so the result is zero or negative; balances 50, -20, 0
     * and -5 give -25.
     */
    public double getNegativeTotal(){
        double total = 0;
        for (Party nameItem : entries.values()) {
            if(nameItem.getBalance()<0)
                total+=nameItem.getBalance();
        }
        return total;
    }

    /**
     * Zero balances pass the check but add nothing, and there is no epsilon as in
     * getPositiveEntries(); the same balances 50, -20, 0 and -5 give 50.
     */
    public double getPositiveTotal(){
        double total = 0;
        for (Party nameItem : entries.values()) {
            if(nameItem.getBalance()>=0)
                total+=nameItem.getBalance();
        }
        return total;
    }


    public void reload() {

        if(instance.entries!=null){
            instance.entries.clear();
            instance.entries =null ;
        }
        instance.loadEntries();
    }


    public List<Party> getAll() {
        List<Party> items = new ArrayList<> ();
        for (Party nameItem : entries.values()) {
            items.add(nameItem);
        }
        return items;
    }


    public Party getById(int customerId) {

        return entries.get(customerId);

    }

    /**
     * A party whose id is already present replaces the earlier entry; any exception, such as from
     * a null party, is logged at info level and not rethrown.
     */
    public void put(Party nameItem) {
        try {
            entries.put(nameItem.getPartyId(), nameItem);
        }catch (Exception e){
        Log.i("NameCache",e.toString());}
    }

    /**
     * The argument is used as the party id key; an unknown id gives an empty string rather than
     * null.
     */
    public String getNameById(int partyType) {

        Party party = entries.get(partyType);
        if (party != null)
        return party.getName();
        return "";
    }

    public void removeById(int partyId) {
        try {
            entries.remove(partyId);
        }catch (Exception e){
            Log.i("NameCache",e.toString());}
    }

    /**
     * Stops at the first customer whose mobile validates to SUCCESS. A null or empty list gives
     * false.
     */
    public boolean hasSuccessfulEntry(List<Party> customers) {
        boolean hasSuccessfulCustomer = false;
        if (customers != null && !customers.isEmpty()) {
            for (Party customer : customers) {
                StatusCode status = ValidationUtils.validatePhoneNumber(customer.getMobile(), true);
                if (status == StatusCode.SUCCESS) {
                    hasSuccessfulCustomer = true;
                    break;
                }
            }
        }
        return hasSuccessfulCustomer;
    }

    /**
     * The running maximum starts at zero, so only a strictly positive balance can be chosen and
     * null comes back when none exists. On equal balances the first one met is kept; balances -10,
     * 0 and 30 give the party with 30.
     */
    public Party getLargestEntry() {
        Party largest = null;
        double largestBalance = 0;

        for (Party party :entries.values()) {
            double balance = party.getBalance();
            if (balance > largestBalance) {
                largest = party;
                largestBalance = balance;
            }
        }
        return largest;
    }
}
