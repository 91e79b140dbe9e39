/*
 * Describes one interest rule: a rate, a start and end day range, a minimum term, a time period
 * and a charge factor, keyed by a long termId. The static loadAll and the instance save, update,
 * delete and deleteAll calls each pass through to the DatabaseHelper singleton. save is the one
 * method that changes the object from a database result: it copies the new row id into termId,
 * which delete then uses to find the row.
 */
package in.android.vcredit.db.model;

import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.util.StatusCode;

import java.util.List;

public class InterestTerm {
    int chargeFactor;
    double interestRate;
    long termId;
    int startDay;
    int endDay;
    int minimumTerm;
    int timePeriod;

    public InterestTerm() {
    }

    public static List<InterestTerm> loadAll() {
        return DatabaseHelper.getInstance().getAllInterestTerms();
    }

    public int getChargeFactor() {
        return chargeFactor;
    }

    public double getInterestRate() {
        return interestRate;
    }

    public long getTermId() {
        return termId;
    }

    public int getEndDay() {
        return endDay;
    }

    public int getStartDay() {
        return startDay;
    }


    /**
     * A row id above zero means the insert worked and becomes termId. Zero or a negative id, for
     * example -1, leaves termId unchanged and returns the failure code.
     */
    public StatusCode save() {
        long newId = DatabaseHelper.getInstance().insertInterestTerm(this);
        if (newId > 0){
            setTermId(newId);
            return StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS;
        } else
            return StatusCode.ERROR_INTEREST_TERM_SAVE_FAILURE;
    }

    /**
     * Acts on the stored terms through the helper rather than on this term; no field of the
     * instance is passed.
     */
    public StatusCode deleteAll() {
        return DatabaseHelper.getInstance().resetDefaultInterestTerm();
    }


    public void setInterestRate(double interestRate) {
        this.interestRate = interestRate;
    }

    public int getMinimumTerm() {
        return minimumTerm;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    public void setChargeFactor(int chargeFactor) {
        this.chargeFactor = chargeFactor;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public void setTermId(long id){
        this.termId = id;
    }

    /**
     * Deletes by termId, so a term that was never saved still carries the default id 0 and passes
     * 0.
     */
    public StatusCode  delete() {
        return DatabaseHelper.getInstance().deleteInterestTerm(getTermId());
    }

    public void setMinimumTerm(int minimumTerm) {
        this.minimumTerm = minimumTerm;
    }

    public StatusCode update() {
        return DatabaseHelper.getInstance().updateInterestTerm(this);
    }
}
