/*
 * Represents a customer or supplier with its balance, transaction summary, reminder settings,
 * dates and credit limit, and wraps the DatabaseHelper calls that store, update and delete it.
 * save rejects a name already stored before inserting. On success it takes the generated id, which
 * the reminder, delete and transaction checks later read through getId. Two reminder methods turn
 * a chosen date into an alarm time on that day at a fixed hour and hand it, with the party id, to
 * AlarmCreator. filterAndSort sorts a caller's list in place by one of several criteria, then
 * returns a new list filtered by the sign of the balance.
 */
package in.android.vcredit.db.model;

import android.text.TextUtils;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.service.AlarmCreator;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Party {
    private int id;
    private String name;
    private String email;
    /**
     * The sign matters to filterAndSort: filter 0 keeps positive balances, filter 1 keeps negative
     * ones.
     */
    private double balance;
    private int txnCount;
    private Date lastTxnDate;
    private long lastModified;
    private boolean supplier;
    private String mobile;
    private String note;
    private int reminderOption;
    private int reminderDays;
    private Date dueDate;
    private Date startDate;
    private Date endDate;
    private double creditLimit;
    private double initialBalance;
    private String alias;

    public Party() {
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreditLimit(double creditLimit) {
        this.creditLimit = creditLimit;
    }

    public void setInitialBalance(double amount) {
        this.initialBalance = amount;
    }

    public double getInitialBalance() {
        return initialBalance;
    }

    public void setStartDate(Date dueDate) {
        this.startDate = dueDate;
    }

    public void setEndDate(Date dueDate) {
        this.endDate = dueDate;
    }

    public void setTxnCount(int txnCount) {
        this.txnCount = txnCount;
    }

    public void setLastTxnDate(Date lastTxnDate) {
        this.lastTxnDate = lastTxnDate;
    }

    public int getTxnCount() {
        return txnCount;
    }

    public Date getLastTxnDate() {
        return lastTxnDate;
    }

    public void setReminderDays(int reminderDays) {
        this.reminderDays = reminderDays;
    }

    public void setReminderOption(int reminderOption) {
        this.reminderOption = reminderOption;
    }

    public double getBalance() {
        return balance;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * A null or empty note comes back as the empty string, so callers need no null check.
     */
    public String getNote() {
        if (TextUtils.isEmpty(note))
            return "";
        return note;
    }

    public int getReminderOption() {
        return reminderOption;
    }

    public int getReminderDays() {
        return reminderDays;
    }

    public boolean isSupplier() {
        return supplier;
    }

    public String getMobile() {
        return mobile;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public double getCreditLimit() {
        return creditLimit;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSupplier(boolean supplier) {
        this.supplier = supplier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public StatusCode insert() {
        return DatabaseHelper.getInstance().updateParty(this);
    }

    public StatusCode update() {
        return DatabaseHelper.getInstance().updatePartyBalance(this);
    }

    public StatusCode updateReminders() {
        return DatabaseHelper.getInstance().updatePartyReminders(this);
    }

    public boolean hasTransactions() {
        return DatabaseHelper.getInstance().hasTransactions(getId());
    }

    /**
     * Only the calendar date of onDate is kept. The time of day is replaced by hour
     * AppConstants.maxCount, minute 0 and second 0 in the default time zone.
     */
    public void scheduleReminder(Date onDate) {
        Calendar scheduledReminderCal = Calendar.getInstance();
        scheduledReminderCal.setTime(onDate);
        int year = scheduledReminderCal.get(Calendar.YEAR);
        int month = scheduledReminderCal.get(Calendar.MONTH);
        int day = scheduledReminderCal.get(Calendar.DAY_OF_MONTH);

        // clear followed by setTimeInMillis loads every field from the current time. The set call
        // below leaves MILLISECOND alone, so the current time's milliseconds carry into the
        // trigger time.
        scheduledReminderCal.clear();
        scheduledReminderCal.setTimeInMillis(System.currentTimeMillis());
        scheduledReminderCal.set(year, month, day, AppConstants.maxCount, 0, 0);
        long triggerAtMillis = scheduledReminderCal.getTimeInMillis();
        // The alarm is keyed by this party's id, so it reads the id that save assigned.
        AlarmCreator.scheduleRemindOnAlarm(VCreditApp.getAppContext(), triggerAtMillis, getId());
    }

    public StatusCode deleteById() {
        return DatabaseHelper.getInstance().deleteParty(getId());
    }

    /**
     * The failure code is the default and is replaced only when the insert returns a positive id.
     */
    public StatusCode save() {
        StatusCode statusCode = StatusCode.ERROR_PARTY_SAVE_FAILED;
        // A name already stored stops the insert. The duplicate code carries the customer label
        // from ShareHelper as its extra.
        if (DatabaseHelper.getInstance().hasPartyNamed(name)) {
            StatusCode duplicateCode = StatusCode.ERROR_PARTY_NAME_DUPLICATE;
            duplicateCode.withExtra(ShareHelper.getCustomerLabel(false));
            return duplicateCode;
        }
        // newId is a boxed Long, so the comparison unboxes it; intValue narrows it to fit the int
        // id field.
        Long newId = DatabaseHelper.getInstance().insertParty(this);
        if (newId > 0L) {
            setId(newId.intValue());
            statusCode = StatusCode.ERROR_PARTY_SAVE_SUCCESS;
        }
        return statusCode;
    }

    /**
     * Same date-to-alarm steps as scheduleReminder, including the fixed hour and the carried
     * milliseconds, but the time goes to the send-SMS alarm.
     */
    public void scheduleDueReminder(Date requiredDate) {
        Calendar scheduledReminderCal = Calendar.getInstance();
        scheduledReminderCal.setTime(requiredDate);
        int year = scheduledReminderCal.get(Calendar.YEAR);
        int month = scheduledReminderCal.get(Calendar.MONTH);
        int day = scheduledReminderCal.get(Calendar.DAY_OF_MONTH);

        scheduledReminderCal.clear();
        scheduledReminderCal.setTimeInMillis(System.currentTimeMillis());
        scheduledReminderCal.set(year, month, day, AppConstants.maxCount, 0, 0);
        long triggerAtMillis = scheduledReminderCal.getTimeInMillis();
        AlarmCreator.scheduleSendSmsAlarm(VCreditApp.getAppContext(), triggerAtMillis, getId());
    }

    /**
     * The input list itself is reordered, and the returned list is always a new one, even for -1.
     * A filterCriteria other than -1, 0 or 1 matches no case and gives an empty list.
     */
    public List<Party> filterAndSort(List<Party> parties, int sortCriteria, int filterCriteria) {
        Collections.sort(parties, new Comparator<Party>() {
            @Override
            public int compare(Party o1, Party o2) {
                switch (sortCriteria) {
                    // Larger absolute balance first, so both -500 and 500 rank above 300. Equal
                    // magnitudes fall back to the newer last transaction date first.
                    case 1:
                        // sort by balance desc
                        if (Double.compare(Math.abs(o1.getBalance()), Math.abs(o2.getBalance())) == 0) {
                            // When either date is null, two nulls tie and the dated party goes
                            // first.
                            if (o1.getLastTxnDate() == null || o2.getLastTxnDate() == null) {
                                // parties without a transaction date come last
                                return o1.getLastTxnDate() == o2.getLastTxnDate() ? 0 : (o1.getLastTxnDate() == null ? 1 : -1);
                            }
                            return o2.getLastTxnDate().compareTo(o1.getLastTxnDate());
                        }
                        return Double.compare(Math.abs(o2.getBalance()), Math.abs(o1.getBalance()));
                    case 2:
                        // sort by name asc
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    // Criteria 0, 3 and any unlisted value land here. Only 3 turns the date order
                    // to oldest first.
                    case 0:
                    default:
                        if (o1.getLastTxnDate() != null && o2.getLastTxnDate() != null) {
                            if (sortCriteria == 3) {
                                // sort by date asc
                                return o1.getLastTxnDate().compareTo(o2.getLastTxnDate());
                            } else {
                                // sort by date desc
                                return o2.getLastTxnDate().compareTo(o1.getLastTxnDate());
                            }
                        } else if (o1.getLastTxnDate() == null && o2.getLastTxnDate() != null) {
                            // An undated party sorts after a dated one, whichever argument it is.
                            return 1;
                        } else if (o1.getLastTxnDate() != null && o2.getLastTxnDate() == null) {
                            return -1;
                        }
                        // Two undated parties fall back to case-insensitive name order.
                        return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        });
        List<Party> resultParties = new ArrayList<>();
        switch (filterCriteria) {
            // -1 keeps every party in sorted order.
            case -1:
                resultParties.addAll(parties);
                break;
            case 0:
                // show parties to receive
                for (Party party : parties) {
                    // A zero balance passes neither the receive nor the pay filter, so a settled
                    // party appears only under -1.
                    if (party.getBalance() > 0)
                        resultParties.add(party);
                }
                break;
            case 1:
                // show parties to pay
                for (Party party : parties) {
                    if (party.getBalance() < 0)
                        resultParties.add(party);
                }
                break;
        }
        return resultParties;
    }
}
