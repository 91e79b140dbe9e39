/*
 * Holds the interest form state (rate, time period, charge-after factor and period, term flag)
 * that the UI fills through setters. It saves that state as Setting key/value records and
 * InterestTerm rows. Multi-key saves write one key at a time, stop at the first non-success status
 * and reset SettingsCache only when every write succeeded. Term saves run between
 * ConnectionCounter.acquire and release, may call saveInterestSettings so the stored settings
 * match the term, and request a sync on success. validateSettings reports field errors through two
 * LiveData objects.
 */
package in.android.vcredit.ui.setting;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.ui.e.TotalViewModel;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;

import java.util.List;

import static in.android.vcredit.util.StatusCode.ERROR_INTEREST_TERM_SAVE_FAILURE;
import static in.android.vcredit.util.StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS;
import static in.android.vcredit.util.StatusCode.ERROR_SETTING_SAVE_SUCCESS;
import static in.android.vcredit.util.StatusCode.SUCCESS;

public class SettingViewModel extends TotalViewModel {
    /**
     * Exposed through getTermFlagState, not tied to the termFlag field.
     */
    private MutableLiveData<Boolean> interestEnabled = new MutableLiveData<>();
    /**
     * Receive the validation statuses written by validateSettings, one per form field.
     */
    protected MutableLiveData<StatusCode> periodSaveResult, factorSaveResult;
    private String rate = "";
    private int timePeriod = 1;
    private String chargeAfterFactor = "";
    private int chargeAfterPeriod = 0;
    private MutableLiveData<List<InterestTerm>> termList = new MutableLiveData<>();
    /**
     * When true, saveInterestTerm clears existing terms first, marks the new term with end day 1
     * and copies its values into the settings.
     */
    private boolean termFlag = false;

    public SettingViewModel(Application application) {
        super(application);
        periodSaveResult = new MutableLiveData<>();
        factorSaveResult = new MutableLiveData<>();
    }

    public void refresh() {
        // LiveData.setValue must run on the main thread, so refresh and loadTerms must be called
        // there.
        interestEnabled.setValue(SettingsCache.getInstance().isInterestEnabled());
        reset();
        loadTerms();
    }

    public StatusCode saveInterestEnabled(boolean isEnabled) {
        Setting setting = new Setting();
        setting.setKey("VCREDIT_INTEREST_ENABLED");
        // The boolean is stored as "1" or "0".
        StatusCode result = setting.saveValue(isEnabled ? "1" : "0");
        AnalyticsTracker.trackProperty("VCREDIT_INTEREST_ENABLED", String.valueOf(isEnabled));
        if (result == ERROR_SETTING_SAVE_SUCCESS) {
            // Written only if the first key saved, and always as "1" whatever isEnabled is.
            setting.setKey("VCREDIT_LINK_PAYMENT_WITH_CREDIT");
            result = setting.saveValue("1");
            AnalyticsTracker.trackProperty("VCREDIT_LINK_PAYMENT_WITH_CREDIT", "1");
        }
        if (result == ERROR_SETTING_SAVE_SUCCESS) {
            interestEnabled.setValue(isEnabled);
            // Resetting the cache makes later SettingsCache reads pick up the new values.
            SettingsCache.getInstance().reset();
        }
        return result;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setTimePeriod(int timePeriod) {
        this.timePeriod = timePeriod;
    }

    public void reset() {
        rate = "";
        timePeriod = 1;
        chargeAfterFactor = "";
        chargeAfterPeriod = 0;
        termFlag = false;
    }

    public MutableLiveData<StatusCode> getFactorSaveResult() {
        return factorSaveResult;
    }

    public int getChargeAfterPeriod() {
        return chargeAfterPeriod;
    }

    public MutableLiveData<StatusCode> getPeriodSaveResult() {
        return periodSaveResult;
    }

    public LiveData<List<InterestTerm>> getTermList() {
        return termList;
    }

    public int getTimePeriod() {
        return timePeriod;
    }

    public MutableLiveData<Boolean> getTermFlagState() {
        return interestEnabled;
    }

    public StatusCode saveInterestSettings() {
        StatusCode result = ERROR_SETTING_SAVE_SUCCESS;
        try {
            Setting setting = new Setting();
            setting.setKey("VCREDIT_INTEREST_RATE");
            // Each later key is written only while every earlier one succeeded, so a failure
            // leaves the remaining keys unchanged.
            result = setting.saveValue(rate);
            if (result == ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_INTEREST_TIME_PERIOD");
                result = setting.saveValue(String.valueOf(timePeriod));
            }
            if (result == ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_INTEREST_CHARGE_AFTER_FACTOR");
                result = setting.saveValue(chargeAfterFactor);
            }
            if (result == ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_INTEREST_CHARGE_AFTER_PERIOD");
                result = setting.saveValue(String.valueOf(chargeAfterPeriod));
            }
            if (result == ERROR_SETTING_SAVE_SUCCESS) {
                SettingsCache.getInstance().reset();
            }
        } catch (Exception e) {
            // Any exception becomes a failed status, and the cache is not reset.
            result = StatusCode.ERROR_SETTING_SAVE_FAILED;
            CrashReporter.recordException(e);
        }
        return result;
    }

    public StatusCode saveInterestTerm() {
        StatusCode result = ERROR_INTEREST_TERM_SAVE_SUCCESS;
        try {
            ConnectionCounter.acquire();
            InterestTerm term = new InterestTerm();
            // Parsing throws on non-numeric text; an empty chargeAfterFactor (the reset value)
            // would fail here and be caught below as a save failure.
            term.setInterestRate(Double.parseDouble(rate));
            // The code maps timePeriod to chargeFactor, chargeAfterFactor to minimumTerm and
            // chargeAfterPeriod to timePeriod; saveTerm reverses this mapping.
            term.setChargeFactor(timePeriod);
            term.setMinimumTerm(Integer.parseInt(chargeAfterFactor));
            term.setTimePeriod(chargeAfterPeriod);
            term.setEndDay(termFlag ? 1 : 0);
            term.setStartDay(1);
            if (termFlag) {
                // The new term is saved only after the old ones are cleared.
                result = term.deleteAll();
            }
            if (result == ERROR_INTEREST_TERM_SAVE_SUCCESS) {
                result = term.save();
            }
            if (result == ERROR_INTEREST_TERM_SAVE_SUCCESS && termFlag) {
                // A settings failure turns the result into a term failure, even though the term
                // row was already saved.
                if (saveInterestSettings() == ERROR_SETTING_SAVE_SUCCESS) {
                    result = ERROR_INTEREST_TERM_SAVE_SUCCESS;
                } else {
                    result = ERROR_INTEREST_TERM_SAVE_FAILURE;
                }
            }
            if (result == ERROR_INTEREST_TERM_SAVE_SUCCESS)
                ConnectionCounter.syncIfSingleUser();
        } catch (Exception e) {
            CrashReporter.recordException(e);
            result = ERROR_INTEREST_TERM_SAVE_FAILURE;
        } finally {
            // Release runs in finally, so each acquire is paired with a release, even on a parse
            // or database exception.
            ConnectionCounter.release();
        }
        return result;
    }

    public StatusCode deleteTerm(long id) {
        InterestTerm term = new InterestTerm();
        term.setTermId(id);
        return term.delete();
    }

    public StatusCode saveTerm(InterestTerm term) {
        StatusCode result = ERROR_INTEREST_TERM_SAVE_SUCCESS;
        try {
            ConnectionCounter.acquire();
            // Unlike saveInterestTerm, this clears the terms and then updates the given existing
            // term, marking it end day 1.
            result = term.deleteAll();
            if (result == ERROR_INTEREST_TERM_SAVE_SUCCESS) {
                term.setEndDay(1);
                result = term.update();
            }
            if (result == ERROR_INTEREST_TERM_SAVE_SUCCESS) {
                // The term's values overwrite this model's form fields, using the reverse of
                // saveInterestTerm's mapping, so saveInterestSettings stores this term's values.
                rate = String.valueOf(term.getInterestRate());
                timePeriod = term.getChargeFactor();
                chargeAfterFactor = String.valueOf(term.getMinimumTerm());
                chargeAfterPeriod = term.getTimePeriod();
                result = saveInterestSettings() == ERROR_SETTING_SAVE_SUCCESS ? ERROR_INTEREST_TERM_SAVE_SUCCESS : ERROR_INTEREST_TERM_SAVE_FAILURE;
            }
            if (result == ERROR_INTEREST_TERM_SAVE_SUCCESS)
                ConnectionCounter.syncIfSingleUser();
        } catch (Exception e) {
            result = ERROR_INTEREST_TERM_SAVE_FAILURE;
        } finally {
            ConnectionCounter.release();
        }
        return result;
    }

    public void loadTerms() {
        List<InterestTerm> terms = InterestTerm.loadAll();
        termList.setValue(terms);
    }

    public boolean validateSettings() {
        boolean result = true;
        // Both checks always run, so both field errors can be posted in one call; the result is
        // true only if neither failed.
        StatusCode status = ValidationUtils.validateRequired(chargeAfterFactor, true);
        if (status != SUCCESS) {
            factorSaveResult.setValue(status);
            result = false;
        }
        status = ValidationUtils.validateNonZero(rate, true);
        if (status != SUCCESS) {
            periodSaveResult.setValue(status);
            result = false;
        }
        return result;
    }

    public void setChargeAfterPeriod(int chargeAfterPeriod) {
        this.chargeAfterPeriod = chargeAfterPeriod;
    }

    public void setTermFlag(boolean checked) {
        this.termFlag = checked;
    }

    public void setChargeAfterFactor(String chargeAfterFactor) {
        this.chargeAfterFactor = chargeAfterFactor;
    }
}
