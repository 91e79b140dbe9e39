/*
 * Keeps one editable credit transaction, writes it to its stored record, its party and an optional
 * image, and keeps Installment rows that tie payments to the amounts they settle. save, update and
 * delete follow one pattern: acquire ConnectionCounter, run a chain of steps where each runs only
 * while the previous ones reported success, sync on full success and release in finally. The link
 * steps go through saveLinks or unlinkPayments, and saveAllocations picks allocatePayments or
 * allocateDues by type to decide what each record receives, then writes the installments. The
 * accountId field is shared state: those steps list installments and the party's transactions by
 * it, so save and update set it to the party id first. The static helpers derive the due date,
 * days past due, interest and display status from a stored record.
 */
package in.android.vcredit.a;

import android.graphics.Bitmap;
import android.util.Pair;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Installment;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StatusCode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Transaction {
    /**
     * Becomes the stored record's id in toEntry; delete and saveAllocations address the row
     * through it.
     */
    private int categoryId;
    /**
     * Party id; save and update overwrite it with the cached party's id before any link step reads
     * it.
     */
    private int accountId;
    private String partyName;
    private String note;
    /**
     * Written as the stored record's linkedId; delete removes that image when it is above 0.
     */
    private long imageId;
    private Date date;
    private String memo;
    private double amount;
    /**
     * Type code: 0 and 1 take the payment path in saveAllocations, 2 and 3 the dues path, and
     * isOverdue only considers 3.
     */
    private int partyType;
    /**
     * Stored as a JPEG on save or update; when null the written record's linkedId is cleared.
     */
    private Bitmap image;
    private boolean flagged;
    /**
     * Written as principalDue by toEntry, and read back by saveAllocations as the amount still
     * unallocated.
     */
    private double balance;
    /**
     * Written as outstanding by toEntry.
     */
    private double totalAmount;
    /**
     * Written as status, which computeInterest reads as days of interest already charged.
     */
    private int status;
    /**
     * Written as interestAccrued by toEntry.
     */
    private double paidInterest;
    /**
     * Written as fee, not as principalDue, by toEntry.
     */
    private double principalDue;
    /**
     * Written as interestRate, and copied to the party's amount and enabled flag in save.
     */
    private double interestDue;
    /**
     * Written as interestTimePeriod, which picks the rate divisor in computeInterest.
     */
    private int dueDay;
    /**
     * Written as interestChargeAfterFactor, the count of units added to the date in
     * computeDueDate.
     */
    private int startDay;
    /**
     * Written as interestChargeAfterPeriod, the unit id used by computeDueDate.
     */
    private int interval;

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getPaidInterest() {
        return paidInterest;
    }

    public double getPrincipalDue() {
        return principalDue;
    }

    public double getInterestDue() {
        return interestDue;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public int getStartDay() {
        return startDay;
    }

    public int getInterval() {
        return interval;
    }

    public int getDueDay() {
        return dueDay;
    }

    public int getStatus() {
        return status;
    }

    public Date getDate() {
        return date;
    }

    public int getAccountId() {
        return accountId;
    }

    public double getBalance() {
        return balance;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public double getAmount() {
        return amount;
    }

    public String getMemo() {
        return memo;
    }

    public String getNote() {
        return note;
    }

    public long getImageId() {
        return imageId;
    }

    public String getPartyName() {
        return partyName;
    }

    public int getPartyType() {
        return partyType;
    }

    public StatusCode save() {
        // Every later step runs only while error still holds the success code, so the first
        // failing step skips the rest and decides the result.
        StatusCode error = StatusCode.ERROR_TXN_SAVE_SUCCESS;
        try {
            // Paired with release in the finally block, which runs on every exit, thrown
            // exceptions included.
            ConnectionCounter.acquire();
            // Only a party missing from the cache takes its name and mobile from this
            // transaction. An existing party keeps them; only its amount, day and interval
            // settings are overwritten.
            if (!NameCache.getInstance().containsName(getPartyName())) {
                Party party = new Party();
                party.setName(getPartyName());
                party.setMobile(getNote());
                // The same rate, day and interval settings go to the party in both branches;
                // enabled is true only for a non-zero rate.
                party.setEnabled(getInterestDue() != 0);
                party.setAmount(getInterestDue());
                party.setStatus(getDueDay());
                party.setPaymentType(getStartDay());
                party.setSyncState(getInterval());
                StatusCode result = party.save();
                error = result == StatusCode.ERROR_PARTY_SAVE_SUCCESS
                    ? StatusCode.ERROR_TXN_SAVE_SUCCESS
                    : StatusCode.ERROR_TXN_SAVE_FAILED;
            } else {
                Party party = NameCache.getInstance().findByName(getPartyName());
                party.setEnabled(getInterestDue() != 0);
                party.setAmount(getInterestDue());
                party.setStatus(getDueDay());
                party.setPaymentType(getStartDay());
                party.setSyncState(getInterval());
                StatusCode result = party.update();
                error = result == StatusCode.ERROR_PARTY_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_SAVE_SUCCESS
                    : StatusCode.ERROR_TXN_SAVE_FAILED;
            }
            // Built while accountId may still be stale, which is why the party id is also set
            // directly on this record below.
            final in.android.vcredit.db.model.Transaction record = toEntry();
            if (error == StatusCode.ERROR_TXN_SAVE_SUCCESS) {
                // The party is looked up again after the save or update above. The id written to
                // both the record and accountId is that party's getPartyId() value.
                int partyId = NameCache.getInstance().findByName(getPartyName()).getPartyId();
                // Must precede saveLinks, since unlinkPayments and RecordConverter.getItems look
                // up by accountId.
                setAccountId(partyId);
                record.setPartyId(partyId);
                if (image != null) {
                    // Quality 99 JPEG; an id of 0 or below is a failure and stops the insert.
                    long id = saveImage(image, 99);
                    if (id > 0) {
                        setImageId(id);
                        record.setLinkedId(id);
                    }
                    else {
                        error = StatusCode.ERROR_TXN_SAVE_FAILED;
                    }
                } else {
                    // With no bitmap the record links to no image, whatever imageId held.
                    record.setLinkedId((Long) null);
                }
            }
            long catId = 0;
            if (error == StatusCode.ERROR_TXN_SAVE_SUCCESS) {
                // The new row id is passed on to saveLinks.
                catId = record.insert();
                error = catId > 0
                    ? StatusCode.ERROR_TXN_SAVE_SUCCESS
                    : StatusCode.ERROR_TXN_SAVE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_SAVE_SUCCESS) {
                // Reverts the party's installments for this date and then reallocates every
                // transaction of the party.
                StatusCode result = saveLinks(getDate(), catId);
                error = result == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS
                    ? StatusCode.ERROR_TXN_SAVE_SUCCESS
                    : StatusCode.ERROR_TXN_SAVE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_SAVE_SUCCESS) {
                // Passes false and no previous record, where delete passes true and update passes
                // the old values.
                StatusCode result = NameCache.getInstance().findByName(partyName).updateStartDate(this, false, null);
                error = result == StatusCode.ERROR_PARTY_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_SAVE_SUCCESS
                    : StatusCode.ERROR_TXN_SAVE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_SAVE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
            }
        } catch (Exception ex) {
            // Any exception becomes a failure; steps already written are not undone by this
            // method.
            CrashReporter.recordException(ex);
            error = StatusCode.ERROR_TXN_SAVE_FAILED;
        } finally {
            ConnectionCounter.release();
        }
        return error;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public void setInterestDue(double interestDue) {
        this.interestDue = interestDue;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }
    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setDueDay(int dueDay) {
        this.dueDay = dueDay;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setPartyType(int partyType) {
        this.partyType = partyType;
    }

    public void setPaidInterest(double paidInterest) {
        this.paidInterest = paidInterest;
    }

    public void setPrincipalDue(double principalDue) {
        this.principalDue = principalDue;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    /** Due date of txn: its date at midnight plus its interval in the configured unit. */
    private static Calendar computeDueDate(final in.android.vcredit.db.model.Transaction txn) {
        Calendar dueDate = Calendar.getInstance();
        dueDate.setTime(txn.getDate());
        // Truncating to midnight lets daysBetween count whole days.
        dueDate.set(Calendar.HOUR_OF_DAY, 0);
        dueDate.clear(Calendar.MINUTE);
        dueDate.clear(Calendar.SECOND);
        dueDate.clear(Calendar.MILLISECOND);
        // Example: 10 Jan 15:30 with the Month unit and a count of 1 gives 10 Feb 00:00; a unit
        // matching none of the three branches leaves midnight of the transaction date.
        int dueUnit = txn.getInterestChargeAfterPeriod();
        int fromNow = txn.getInterestChargeAfterFactor();
        if (AppConstants.DurationUnit.Day.getId() == dueUnit) {
            dueDate.add(Calendar.DATE, fromNow);
        } else if (AppConstants.DurationUnit.Month.getId() == dueUnit) {
            dueDate.add(Calendar.MONTH, fromNow);
        } else if (AppConstants.DurationUnit.Year.getId() == dueUnit) {
            dueDate.add(Calendar.YEAR, fromNow);
        }
        return dueDate;
    }

    /**
     * Days from the due date of txn to now: positive once it has passed, zero on the day, negative
     * before.
     */
    public static long daysOverdue(final in.android.vcredit.db.model.Transaction txn) {
        Date asOf = Calendar.getInstance().getTime();
        return daysBetween(txn, asOf);
    }

    /**
     * Only a type 3 record with principal still due and a positive rate can be overdue, and only
     * from one day after its due date.
     */
    public static boolean isOverdue(final in.android.vcredit.db.model.Transaction txn) {
        boolean overdue = false;
        int type = txn.getType();
        if ((type == 3) && (txn.getPrincipalDue() > 0) && (txn.getInterestRate() > 0) && (daysOverdue(txn) > 0)) {
            overdue = true;
        }
        return overdue;
    }

    /**
     * Derives the status from principalDue, amount, interestAccrued and fee using exact double
     * equality, so values that differ only by rounding fall through to the PARTIAL branch.
     */
    public static AppConstants.TxnStatus computeStatus(final in.android.vcredit.db.model.Transaction txn) {
        AppConstants.TxnStatus result;
        double payment = txn.getPrincipalDue();
        double posted = txn.getAmount();
        double outstanding = txn.getInterestAccrued();
        double discount = txn.getFee();
        // Nothing due and no unpaid fee means settled: types 3 and 1 report PAID, all others USED.
        if (payment == 0 && discount == 0) {
            int type = txn.getType();
            if ((type == 3) || (type == 1)) {
                result = AppConstants.TxnStatus.PAID;
            } else {
                result = AppConstants.TxnStatus.USED;
            }
        } else if (payment == posted && outstanding == 0) {
            if (isOverdue(txn)) {
                result = AppConstants.TxnStatus.OVERDUE;
            } else {
                int type = txn.getType();
                if (type == 3 || type == 1) {
                    result = AppConstants.TxnStatus.UNPAID;
                } else {
                    result = AppConstants.TxnStatus.UNUSED;
                }
            }
        } else {
            if (isOverdue(txn)) {
                result = AppConstants.TxnStatus.OVERDUE;
            } else {
                result = AppConstants.TxnStatus.PARTIAL;
            }
        }
        return result;
    }

    public StatusCode delete() {
        StatusCode error = StatusCode.ERROR_TXN_DELETE_SUCCESS;
        try {
            ConnectionCounter.acquire();
            // Id, image link, date and type are all this record needs for the delete and the image
            // removal.
            final in.android.vcredit.db.model.Transaction record = new in.android.vcredit.db.model.Transaction();
            record.setId(getCategoryId());
            record.setLinkedId(getImageId());
            record.setDate(getDate());
            record.setType(getPartyType());

            if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                // The installments at this date are reverted before the row itself is removed.
                StatusCode result = unlinkPayments(getDate());
                error = result == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS
                    ? StatusCode.ERROR_TXN_DELETE_SUCCESS
                    : StatusCode.ERROR_TXN_DELETE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                error = record.delete();
            }
            if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                // Every remaining transaction of the party is then reallocated, so amounts the
                // deleted record took or gave are spread again.
                for (final Transaction txn : RecordConverter.getItems(accountId)) {
                    if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                        StatusCode result = txn.saveAllocations(txn, getCategoryId());
                        error = result == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS
                            ? StatusCode.ERROR_TXN_DELETE_SUCCESS
                            : StatusCode.ERROR_TXN_DELETE_FAILED;
                    } else {
                        break;
                    }
                }
            }
            if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                // The party is found by accountId here, not by name; true is passed where save and
                // update pass false.
                StatusCode result = NameCache.getInstance().getById(getAccountId()).updateStartDate(this, true, null);
                error = result == StatusCode.ERROR_PARTY_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_DELETE_SUCCESS
                    : StatusCode.ERROR_TXN_DELETE_FAILED;
            }
            // The image goes last, only after all database steps succeeded; a linkedId of 0 or
            // below means there is none.
            if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS && record.getLinkedId() > 0) {
                StatusCode result = deleteImage(record.getLinkedId());
                error = result == StatusCode.ERROR_IMAGE_DELETE_SUCCESS
                    ? StatusCode.ERROR_TXN_DELETE_SUCCESS
                    : StatusCode.ERROR_TXN_DELETE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
            }
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
            error = StatusCode.ERROR_TXN_DELETE_FAILED;
        } finally {
            ConnectionCounter.release();
        }
        return error;
    }

    /**
     * Returns -1 for a null bitmap, otherwise the id DatabaseHelper gives the JPEG stored at this
     * quality; callers treat an id above 0 as success.
     */
    public Long saveImage(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return -1L;
        }
        return DatabaseHelper.getInstance().saveImage(null, bitmap, quality, Bitmap.CompressFormat.JPEG);
    }

    /**
     * An id below 1 means there is no image and is reported as a successful delete, so callers
     * need not check first.
     */
    public StatusCode deleteImage(long imageId) {
        if (imageId < 1) {
            return StatusCode.ERROR_IMAGE_DELETE_SUCCESS;
        }
        return DatabaseHelper.getInstance().deleteImage(imageId);
    }

    /**
     * account is the stored record before the edit, while this object holds the new values; its
     * party id, id, type, amount and date are kept in oldAccount for the reallocation check and
     * updateStartDate.
     */
    public StatusCode update(final in.android.vcredit.db.model.Transaction account) {
        StatusCode error = StatusCode.ERROR_TXN_UPDATE_SUCCESS;
        try {
            ConnectionCounter.acquire();
            Transaction oldAccount = new Transaction();
            oldAccount.setAccountId(account.getPartyId());
            oldAccount.setCategoryId(account.getId());
            oldAccount.setPartyType(account.getType());
            oldAccount.setAmount(account.getAmount());
            oldAccount.setDate(account.getDate());

            // Unlike save, a new party gets only its name and mobile, and an existing party's
            // interest settings are left unchanged.
            if (!NameCache.getInstance().containsName(getPartyName())) {
                Party party = new Party();
                party.setName(getPartyName());
                party.setMobile(getNote());
                StatusCode result = party.save();
                error = result == StatusCode.ERROR_PARTY_SAVE_SUCCESS
                    ? StatusCode.ERROR_TXN_UPDATE_SUCCESS
                    : StatusCode.ERROR_TXN_UPDATE_FAILED;
            }

            final in.android.vcredit.db.model.Transaction record = toEntry();

            if (error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                int partyId = NameCache.getInstance().findByName(getPartyName()).getPartyId();
                record.setPartyId(partyId);
                setAccountId(partyId);
                if (image != null) {
                    long id = saveImage(image, 99);
                    if (id > 0) {
                        setImageId(id);
                        record.setLinkedId(id);
                    }
                    else {
                        error = StatusCode.ERROR_TXN_UPDATE_FAILED;
                    }
                } else {
                    record.setLinkedId((Long) null);
                }
            }
            if (error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                // The earlier of the old and new dates is passed on. Example: moving a record from
                // 5 Mar to 1 Mar unlinks from 1 Mar.
                Date asOfDate = oldAccount.getDate().after(date)
                    ? date
                    : oldAccount.getDate();
                StatusCode result = unlinkPayments(asOfDate);
                error = result == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS
                    ? StatusCode.ERROR_TXN_UPDATE_SUCCESS
                    : StatusCode.ERROR_TXN_UPDATE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                // save() here, where the save method of this class uses insert().
                error = record.save();
            }
            // Reallocation runs only if the amount or the formatted date-time changed; editing
            // only the memo skips it, and a date change the formatted text does not show counts as
            // no change.
            if (((oldAccount.getAmount() != getAmount()) ||
                (!DateUtils.formatDateTime(oldAccount.getDate()).equalsIgnoreCase(DateUtils.formatDateTime(date))))
                && error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                for (final Transaction txn : RecordConverter.getItems(accountId)) {
                    if (error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                        StatusCode result = txn.saveAllocations(txn, getCategoryId());
                        error = result == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS
                            ? StatusCode.ERROR_TXN_UPDATE_SUCCESS
                            : StatusCode.ERROR_TXN_UPDATE_FAILED;
                    } else {
                        break;
                    }
                }
            }
            if (error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                // oldAccount is passed so updateStartDate gets the values from before the edit.
                StatusCode result = NameCache.getInstance().findByName(partyName).updateStartDate(this, false, oldAccount);
                error = result == StatusCode.ERROR_PARTY_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_UPDATE_SUCCESS
                    : StatusCode.ERROR_TXN_UPDATE_FAILED;
            }
            if (error == StatusCode.ERROR_TXN_UPDATE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
            }
        } catch (Exception ex) {
            CrashReporter.recordException(ex);
            error = StatusCode.ERROR_TXN_UPDATE_FAILED;
        } finally {
            ConnectionCounter.release();
        }
        return error;
    }

    /** Reverts the installments of this party for the given date and deletes them. */
    private StatusCode unlinkPayments(final Date asOfDate) {
        StatusCode error = StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS;
        // sequenceNo and status hold the two record ids written by saveAllocations; for payment
        // types 0 and 1 sequenceNo is the payment, for types 2 and 3 it is the record the amount
        // went to.
        for (Installment item : Installment.listByPartyAndDate(accountId, asOfDate)) {
            double paidNow = item.getPrincipal();
            double paidInt = item.getInterest();

            final in.android.vcredit.db.model.Transaction credit = in.android.vcredit.db.model.Transaction.findById(item.getSequenceNo());
            // The record at sequenceNo gets principal and interest back on principalDue and loses
            // them from outstanding. Example: principalDue 100, outstanding 400, principal 50,
            // interest 5 give 155 and 345.
            double newDue = AmountFormatter.round(AmountFormatter.round(credit.getPrincipalDue() + paidNow)
                + AmountFormatter.round(paidInt));
            double newOutstanding = AmountFormatter.round(AmountFormatter.round(credit.getOutstanding() - paidNow)
                - AmountFormatter.round(paidInt));
            credit.setPrincipalDue(newDue);
            credit.setOutstanding(newOutstanding);
            if (error == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                StatusCode result = credit.save();
                // A failing save hands its own code upward unchanged, not a link failure code.
                error = result == StatusCode.ERROR_TXN_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS
                    : result;
            }

            final in.android.vcredit.db.model.Transaction account = in.android.vcredit.db.model.Transaction.findById(item.getStatus());
            // daysLate holds the type of the record at status, so 3 means a type 3 record: its
            // principal comes back and fee, interestAccrued and status return to 0, so
            // computeInterest charges from the due date again.
            if (item.getDaysLate() == 3) {
                newDue = AmountFormatter.round(account.getPrincipalDue() + paidNow);
                newOutstanding = AmountFormatter.round(account.getOutstanding() - paidNow);
                double fee = AmountFormatter.round(account.getFee() + paidInt);
                double interest = AmountFormatter.round(account.getInterestAccrued() - paidInt);
                account.setPrincipalDue(newDue);
                account.setOutstanding(newOutstanding);
                account.setFee(0);
                account.setInterestAccrued(0);
                account.setStatus(0);
            } else {
                // Records of other types only get the principal back.
                newDue = AmountFormatter.round(account.getPrincipalDue() + paidNow);
                newOutstanding = AmountFormatter.round(account.getOutstanding() - paidNow);
                account.setPrincipalDue(newDue);
                account.setOutstanding(newOutstanding);
            }

            if (error == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                StatusCode result = account.save();
                error = result == StatusCode.ERROR_TXN_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS
                    : result;
            }

            if (error == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                // The installment is deleted only after both records were saved.
                error = item.deleteById(item.getInstallmentId());
            }
            // The first failure ends the loop, leaving later installments as they are.
            if (error != StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                break;
            }
        }
        return error;
    }

    /**
     * Copies this object into a new stored record, with most fields going to differently named
     * columns: balance to principalDue, totalAmount to outstanding, principalDue to fee,
     * paidInterest to interestAccrued, interestDue to interestRate, dueDay to interestTimePeriod,
     * interval to interestChargeAfterPeriod and startDay to interestChargeAfterFactor.
     */
    public in.android.vcredit.db.model.Transaction toEntry() {
        final in.android.vcredit.db.model.Transaction dbRecord = new in.android.vcredit.db.model.Transaction();

        dbRecord.setId(getCategoryId());
        dbRecord.setPartyId(getAccountId());
        dbRecord.setLinkedId(getImageId());
        dbRecord.setAmount(getAmount());
        dbRecord.setType(getPartyType());
        dbRecord.setDate(getDate());
        dbRecord.setDescription(getMemo());
        dbRecord.setSettleFully(isFlagged());

        dbRecord.setInterestRate(getInterestDue());
        dbRecord.setInterestTimePeriod(getDueDay());
        dbRecord.setInterestChargeAfterPeriod(getInterval());
        dbRecord.setInterestChargeAfterFactor(getStartDay());
        dbRecord.setPrincipalDue(getBalance());
        dbRecord.setOutstanding(getTotalAmount());
        dbRecord.setStatus(getStatus());
        dbRecord.setInterestAccrued(getPaidInterest());
        dbRecord.setFee(getPrincipalDue());
        return dbRecord;
    }

    /**
     * Allocates the amount of savTxn against the outstanding principal of the party's earlier
     * transactions of types 1 and 0.
     */
    private static HashMap<Integer, in.android.vcredit.db.model.Transaction> allocateDues(final Transaction savTxn) {
        HashMap<Integer, in.android.vcredit.db.model.Transaction> updates = new HashMap<Integer, in.android.vcredit.db.model.Transaction>();
        final double bill = savTxn.getAmount();
        int partyId = savTxn.getAccountId();
        double remaining = bill;

        Date txnDate = savTxn.getDate();
        final DatabaseHelper dbLocal = DatabaseHelper.getInstance();
        // Only types 1 and 0 dated before txnDate are candidates, taken in the order
        // DatabaseHelper returns them.
        List<in.android.vcredit.db.model.Transaction> records = dbLocal.getTransactionsByTypesBefore(partyId, Arrays.asList(1, 0), txnDate);
        for (in.android.vcredit.db.model.Transaction entry : records) {
            if (remaining > 0.0) {
                // A record met twice reuses the copy already in the map, so its earlier changes
                // stand.
                if (updates.containsKey(entry.getId())) {
                    entry = updates.get(entry.getId());
                } else {
                    updates.put(entry.getId(), entry);
                }
                double accrued = 0.0;
                double due = entry.getPrincipalDue();
                double outstanding = entry.getOutstanding();

                // Example: amount 300 against dues of 200 and 150 clears the first (outstanding
                // +200), leaves 50 on the second (outstanding +100) and then stops.
                if (due > 0) {
                    if (remaining >= due) {
                        accrued += due;
                        remaining -= due;
                        double newDue = 0.0;
                        entry.setPrincipalDue(newDue);
                        double newAmount = AmountFormatter.round(outstanding + accrued);
                        entry.setOutstanding(newAmount);
                    } else {
                        accrued += remaining;
                        double newDue = AmountFormatter.round(due - remaining);
                        entry.setPrincipalDue(newDue);
                        double newAmount = AmountFormatter.round(outstanding + remaining);
                        entry.setOutstanding(newAmount);
                        remaining = 0.0;
                    }
                }
                // interestDue carries the amount allocated to this record, which saveAllocations
                // reads back as the installment's principal; a record with nothing due is kept
                // with 0.
                entry.setInterestDue(accrued);
            } else {
                break;
            }
        }
        return updates;
    }

    /**
     * Reverts the party's installments for date and then rebuilds the allocations of each of the
     * party's transactions in turn, stopping at the first failure and returning its code.
     */
    private StatusCode saveLinks(final Date date, final long catId) {
        StatusCode error = unlinkPayments(date);
        error = error == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS
                ? StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS
                : StatusCode.ERROR_TXN_LINK_SAVE_FAILED;

        for (final Transaction txn : RecordConverter.getItems(accountId)) {
            if (error == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
                error = txn.saveAllocations(txn, catId);
            } else {
                break;
            }
        }
        return error;
    }

    /** Records an installment for every transaction the amount of txn was allocated to. */
    private StatusCode saveAllocations(final Transaction txn, final long catId) {
        StatusCode error = StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS;
        HashMap<Integer, in.android.vcredit.db.model.Transaction> updates = new HashMap<>();
        int paymentType = txn.getPartyType();
        final int rcptId = Long.valueOf(catId).intValue();
        final int payId = txn.getCategoryId();

        // Payments (types 0 and 1) go to interest and principal of types 3 and 2, while types 3
        // and 2 take principal from types 1 and 0; any other type allocates nothing and succeeds.
        if (paymentType == 0 || paymentType == 1) {
            updates = allocatePayments(txn);
        } else if (paymentType == 3 || paymentType == 2) {
            updates = allocateDues(txn);
        } else {
            return error;
        }

        double allocPrincipal = 0.0;
        double allocInterest = 0.0;
        Date txnDate = txn.getDate();

        for (in.android.vcredit.db.model.Transaction account : updates.values()) {
            final Installment item = new Installment();
            // Both branches store the same pair of ids with the sides swapped, and daysLate always
            // ends up holding the type of the record at status, which unlinkPayments relies on.
            if (paymentType == 0 || paymentType == 1) {
                item.setSequenceNo(payId);
                item.setStatus(account.getId());
                item.setPaidCount(paymentType);
                item.setDaysLate(account.getType());
            } else if (paymentType == 3 || paymentType == 2) {
                item.setSequenceNo(account.getId());
                item.setStatus(payId);
                item.setPaidCount(account.getType());
                item.setDaysLate(paymentType);
            }
            item.setPartyId(account.getPartyId());
            // interestDue and penaltyDue carry the principal and interest the allocation step
            // assigned to this record.
            item.setPrincipal(AmountFormatter.round(account.getInterestDue()));
            item.setInterest(AmountFormatter.round(account.getPenaltyDue()));
            // The later of the record's date and the allocating date becomes the due date.
            Date dueDate = account.getDate().after(txnDate) ? account.getDate() : txnDate;
            item.setDueDate(dueDate);
            allocPrincipal += account.getInterestDue();
            allocInterest += account.getPenaltyDue();

            error = item.save();

            if (error == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
                StatusCode result = account.save();
                error = result == StatusCode.ERROR_TXN_UPDATE_SUCCESS
                    ? StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS
                    : result;
            }
            if (error != StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
                break;
            }
        }
        if (error == StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS) {
            // The allocating transaction is rewritten from toEntry of the receiver, which every
            // shown caller also passes as txn.
            final in.android.vcredit.db.model.Transaction partialTxn = toEntry();
            partialTxn.setId(payId);
            if ((paymentType != 3) && (paymentType != 2)) {
                double balance = txn.getBalance();
                // For payments, principalDue falls and outstanding rises by the principal and
                // interest allocated. Example: balance 1000, 600 principal and 50 interest give
                // principalDue 350 and outstanding totalAmount plus 650.
                double newAmount = AmountFormatter.round(AmountFormatter.round(balance - allocPrincipal) - AmountFormatter.round(allocInterest));
                partialTxn.setPrincipalDue(newAmount);
                double due = txn.getTotalAmount();
                newAmount = AmountFormatter.round(AmountFormatter.round(due + allocPrincipal) + AmountFormatter.round(allocInterest));
                partialTxn.setOutstanding(newAmount);
            } else {
                // For types 3 and 2 only the principal counts.
                double balance = txn.getBalance();
                double newAmount = AmountFormatter.round(balance - allocPrincipal);
                partialTxn.setPrincipalDue(newAmount);
                double due = txn.getTotalAmount();
                newAmount = AmountFormatter.round(due + allocPrincipal);
                partialTxn.setOutstanding(newAmount);
            }
            StatusCode result = partialTxn.save();
            error = result == StatusCode.ERROR_TXN_UPDATE_SUCCESS
                ? StatusCode.ERROR_TXN_LINK_SAVE_SUCCESS
                : result;
        }
        return error;
    }

    /**
     * Days from the due date of txn to dateNow, both at midnight. The result is negative before
     * the due date, and the millisecond difference is rounded to whole days.
     */
    public static long daysBetween(final in.android.vcredit.db.model.Transaction txn, Date dateNow) {
        Calendar gcNow = Calendar.getInstance();
        gcNow.setTime(dateNow);
        gcNow.set(Calendar.HOUR_OF_DAY, 0);
        gcNow.clear(Calendar.MINUTE);
        gcNow.clear(Calendar.SECOND);
        gcNow.clear(Calendar.MILLISECOND);

        Calendar dueDate = computeDueDate(txn);
        // Rounding absorbs a day of 23 or 25 hours across a clock change. Example: due 10 Feb,
        // dateNow 13 Feb gives 3.
        return Math.round((double) (gcNow.getTimeInMillis() - dueDate.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Interest and days past as of today at midnight, through computeInterest.
     */
    public static Pair<Double, Long> computeInterestNow(final in.android.vcredit.db.model.Transaction txn) {
        Calendar gcNow = Calendar.getInstance();
        gcNow.set(Calendar.HOUR_OF_DAY, 0);
        gcNow.clear(Calendar.MINUTE);
        gcNow.clear(Calendar.SECOND);
        gcNow.clear(Calendar.MILLISECOND);
        return computeInterest(txn, gcNow.getTime());
    }

    /**
     * Spreads the payment first over interest of overdue type 3 records, then over principal of
     * type 3 and 2 records dated before it, returning changed records by id with interest paid in
     * penaltyDue and principal in interestDue.
     */
    public static HashMap<Integer, in.android.vcredit.db.model.Transaction> allocatePayments(final Transaction savTxn) {
        HashMap<Integer, in.android.vcredit.db.model.Transaction> updates = new HashMap<Integer, in.android.vcredit.db.model.Transaction>();
        double received = savTxn.getAmount();
        double unadjusted = received;
        int partyId = savTxn.getAccountId();
        Date paidDate = savTxn.getDate();
        final DatabaseHelper dbLocal = DatabaseHelper.getInstance();
        List<in.android.vcredit.db.model.Transaction> records = dbLocal.getPartyOutstandingTransactions(partyId, Arrays.asList(new Integer[]{3}), true, paidDate);
        for (in.android.vcredit.db.model.Transaction entry : records) {
            if (unadjusted > 0) {
                // Records not yet past due at the payment date are skipped and never enter the
                // map.
                if (daysBetween(entry, savTxn.getDate()) > 0) {
                    if (updates.containsKey(entry.getId())) {
                        entry = updates.get(entry.getId());
                    } else {
                        updates.put(entry.getId(), entry);
                    }
                    Pair<Double, Long> result = computeInterest(entry, savTxn.getDate());
                    double interest = result.first;
                    int daysDue = result.second.intValue();
                    double adjPaid = 0.0;
                    double outstanding = entry.getInterestAccrued();
                    double fee = entry.getFee();
                    // fee holds interest left unpaid by an earlier partial payment and is settled
                    // first. Example: payment 100, fee 20, interest 50: fee cleared, interest
                    // paid, 30 left for principal, penaltyDue 70.
                    if (fee > 0) {
                        if (unadjusted >= fee) {
                            adjPaid += fee;
                            double newAmount = AmountFormatter.round(fee + outstanding);
                            entry.setInterestAccrued(newAmount);
                            entry.setFee(0.0);
                            unadjusted -= fee;
                        } else {
                            double newAmount = AmountFormatter.round(outstanding + unadjusted);
                            entry.setInterestAccrued(newAmount);
                            fee = AmountFormatter.round(fee - unadjusted);
                            entry.setFee(fee);
                            adjPaid += unadjusted;
                            unadjusted = 0.0;
                        }
                    }
                    if (unadjusted > 0 && interest > 0) {
                        if (unadjusted >= interest) {
                            adjPaid += interest;
                            double newAmount = AmountFormatter.round(entry.getInterestAccrued() + interest);
                            entry.setInterestAccrued(newAmount);
                            entry.setFee(0.0);
                            // status records the days charged so far; computeInterest subtracts it
                            // next time so those days are not charged again.
                            entry.setStatus(daysDue);
                            unadjusted -= interest;
                        } else {
                            double newAmount = AmountFormatter.round(entry.getInterestAccrued() + unadjusted);
                            entry.setInterestAccrued(newAmount);
                            // The unpaid rest of the interest moves into fee for the next payment
                            // to settle.
                            interest = AmountFormatter.round(interest - unadjusted);
                            entry.setFee(interest);
                            entry.setStatus(daysDue);
                            adjPaid += unadjusted;
                            unadjusted = 0.0;
                        }
                    }
                    entry.setPenaltyDue(adjPaid);
                }
            } else {
                break;
            }
        }
        // Second pass, over principal; a record already touched in the first pass is the same
        // object from the map, so its interest changes are kept.
        records = DatabaseHelper.getInstance().getTransactionsByTypesBefore(partyId, Arrays.asList(new Integer[]{3, 2}), paidDate);
        for (in.android.vcredit.db.model.Transaction account : records) {
            if (unadjusted > 0.0) {
                if (updates.containsKey(account.getId())) {
                    account = updates.get(account.getId());
                } else {
                    updates.put(account.getId(), account);
                }
                double remaining = 0.0;
                double balance = account.getPrincipalDue();
                double payments = account.getOutstanding();
                if (balance > 0) {
                    if (unadjusted >= balance) {
                        remaining += balance;
                        unadjusted -= balance;
                        double newAmount = 0.0;
                        account.setPrincipalDue(newAmount);
                        newAmount = AmountFormatter.round(payments + remaining);
                        account.setOutstanding(newAmount);
                    } else {
                        remaining += unadjusted;
                        double newAmount = AmountFormatter.round(balance - unadjusted);
                        account.setPrincipalDue(newAmount);
                        newAmount = AmountFormatter.round(payments + unadjusted);
                        account.setOutstanding(newAmount);
                        unadjusted = 0.0;
                    }
                }
                // interestDue carries the principal allocated to this record, as in allocateDues.
                account.setInterestDue(remaining);
            } else {
                break;
            }
        }
        return updates;
    }

    /**
     * Simple interest on principalDue for the days past the due date minus status, the days
     * already charged.
     */
    public static Pair<Double, Long> computeInterest(final in.android.vcredit.db.model.Transaction account, final java.util.Date dateNow) {
        double rate = account.getInterestRate();
        int freq = account.getInterestTimePeriod();
        int grace = account.getStatus();
        double principalDue = account.getPrincipalDue();
        long daysPast = daysBetween(account, dateNow);
        // The rate is per unit of interestTimePeriod and becomes a daily rate; any other unit uses
        // it as given.
        if (AppConstants.DurationUnit.Month.getId() == freq) {
            rate /= 30.0;
        } else if (AppConstants.DurationUnit.Year.getId() == freq) {
            rate /= 365.0;
        }
        double interestDue = 0.0;
        if (principalDue > 0.0) {
            // Example: principalDue 1000, rate 12 per Year, 40 days past, status 10: 1000 × 30 ×
            // (12/365) / 100 ≈ 9.863 before rounding; daysPast below status gives a negative
            // amount, which the interest > 0 check in allocatePayments skips.
            interestDue = principalDue * (daysPast - grace) * rate / 100.0;
        }
        interestDue = AmountFormatter.round(interestDue);
        // Days past are returned too, so allocatePayments can store them as the new status.
        return Pair.create(interestDue, daysPast);
    }
}
