/*
 * Holds the payment details that the user edits: a bank account number with its IFSC code, or a
 * UPI id. It exposes the payment mode, per-field errors and save and availability flags as
 * LiveData. loadSavedDetails fills the fields and mode from SettingsCache. The setters keep
 * saveEnabled current, validateDetails checks only the selected mode, and isDetailsChanged
 * compares the input with the cache. saveSelectedDetails or saveDetails then write four settings
 * in a chain, holding ConnectionCounter between acquire and release. Mode 1 means bank account and
 * mode 2 means UPI; paymentMode holds null until loadSavedDetails runs, and most methods unbox it
 * to int.
 */
package in.android.vcredit.ui.payment;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.ui.e.TotalViewModel;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;

public class PaymentDetailsViewModel extends TotalViewModel {

    /**
     * Current user input, not necessarily what is stored; these start as empty strings so the
     * TextUtils checks below work before any setter runs.
     */
    protected String accountNumber = "", ifscCode = "", upiId = "";
    protected MutableLiveData<Integer> paymentMode = new MutableLiveData<>();

    protected MutableLiveData<Boolean> detailsAvailable = new MutableLiveData<>();
    protected MutableLiveData<StatusCode> upiError = new MutableLiveData<>(),
            accountNumberError = new MutableLiveData<>(),
            ifscError = new MutableLiveData<>();

    protected MutableLiveData<Boolean> saveEnabled = new MutableLiveData<>();

    public PaymentDetailsViewModel(@NonNull Application application) {
        super(application);
    }

    /** Basically to check if there is something to save */
    private void updateSaveEnabled() {
        // Bank details count only as a pair, while a UPI id counts alone; for example account
        // "123" with an empty IFSC and an empty UPI id gives false, and adding UPI "a@b" gives
        // true.
        if ( (!TextUtils.isEmpty(accountNumber) && !TextUtils.isEmpty(ifscCode)) || !TextUtils.isEmpty(upiId) )
            saveEnabled.setValue(true);
        else saveEnabled.setValue(false);
    }

    public void setDetailsAvailable(boolean detailsAvailable) {
        this.detailsAvailable.setValue(detailsAvailable);
    }

    public void setIfscCode(String ifscCode) {
        this.ifscCode = ifscCode;
        updateSaveEnabled();
    }

    public void setUpiId(String upiId) {
        this.upiId = upiId;
        updateSaveEnabled();
    }

    /**
     * Clears all four stored payment settings. Each write runs only if the previous one returned
     * ERROR_SETTING_SAVE_SUCCESS, so the first failure stops the chain and later keys stay as they
     * were. An exception returns ERROR_IMAGE_SAVE_FAILED.
     */
    public StatusCode saveDetails() {
        StatusCode statusCode = StatusCode.ERROR_IMAGE_SAVE_FAILED;
        try {
            ConnectionCounter.acquire();
            Setting setting = new Setting();

            setting.setKey("VCREDIT_BANK_ACCOUNT_NUMBER");
            // One Setting object is reused for every key by calling setKey before each saveValue.
            statusCode = setting.saveValue("");
            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_IFSC_CODE");
                statusCode = setting.saveValue("");
            }

            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_UPI_ID");
                statusCode = setting.saveValue("");
            }

            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_PAYMENT_LINK");
                statusCode = setting.saveValue("");
            }

            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
                SettingsCache.getInstance().reset();
                AnalyticsTracker.trackProperty("VCREDIT_BANK_ACCOUNT_NUMBER", "");
                AnalyticsTracker.trackProperty("VCREDIT_IFSC_CODE", "");
                AnalyticsTracker.trackProperty("VCREDIT_UPI_ID", "");
                AnalyticsTracker.trackProperty("VCREDIT_PAYMENT_LINK", "");
                accountNumber = "";
                ifscCode = "";
                upiId = "";
            }
        } catch (Exception e) {
            statusCode = StatusCode.ERROR_IMAGE_SAVE_FAILED;
        } finally {
            ConnectionCounter.release();
        }
        return  statusCode;
    }

    public LiveData<Boolean> getSaveEnabled() {
        return saveEnabled;
    }

    public LiveData<Boolean> getDetailsAvailable() {
        return detailsAvailable;
    }

    public LiveData<StatusCode> getUpiError() {
        return upiError;
    }

    public LiveData<Integer> getPaymentMode() {
        return paymentMode;
    }

    public MutableLiveData<StatusCode> getAccountNumberError() {
        return accountNumberError;
    }

    public MutableLiveData<StatusCode> getIfscError() {
        return ifscError;
    }

    /*
    If saved default to bank account mode. Else if saved upi, use UPI mode, else bank account
     */
    public void loadSavedDetails() {
        Pair<String, String> bank = SettingsCache.getInstance().getBankAccount();
        upiId = SettingsCache.getInstance().getUpiId();

        // Mode is set to 1 first and may then change to 2, so an observer of paymentMode can see
        // both values in turn. When both bank and UPI details are stored, the bank details win,
        // but upiId is still loaded into its field.
        paymentMode.setValue(1);         // Default to bank account mode
        if (bank != null) {
            accountNumber = bank.first;
            ifscCode = bank.second;
            detailsAvailable.setValue(true);
            saveEnabled.setValue(true);
        } else  if (!TextUtils.isEmpty(upiId)) {
            detailsAvailable.setValue(true);
            paymentMode.setValue(2);
            saveEnabled.setValue(true);
        } else {                                                // Bank account mode, nothing saved
            detailsAvailable.setValue(false);
            saveEnabled.setValue(false);
        }
    }

    public boolean isDetailsChanged() {
        // Bank mode returns false only when both fields are non-empty and equal the cached pair.
        // For example, cached ("123", "X1") against entered ("123", "X1") returns false, and
        // entered ("124", "X1") returns true.
        if (getPaymentMode().getValue() == 1) {
            Pair<String, String> bank = SettingsCache.getInstance().getBankAccount();
            // From here on, bank.first and bank.second are assumed non-null, because equals is
            // called on them.
            if (bank == null) return true;              // If null, there is nothing saved i.e. user entered a fresh set of details
            String currentAccountNumber = bank.first;
            String currentIfscCode = bank.second;
            if (!TextUtils.isEmpty(accountNumber) && !TextUtils.isEmpty(ifscCode) &&
                    currentAccountNumber.equals(accountNumber) && currentIfscCode.equals(ifscCode)) return false;
        }
         else {
            String currentUpiId = SettingsCache.getInstance().getUpiId();
            // UPI mode returns false only when both the cached and the entered id are non-empty
            // and equal; an empty entry always counts as changed.
            if (!TextUtils.isEmpty(currentUpiId) && !TextUtils.isEmpty(upiId) && currentUpiId.equals(upiId)) return false;
        }
        return true;
    }

    public StatusCode saveSelectedDetails() {
        StatusCode statusCode = StatusCode.ERROR_IMAGE_SAVE_FAILED;
        // Read outside the try block, so a null paymentMode throws here instead of being turned
        // into a status code.
        int selectedPaymentMode = paymentMode.getValue();
        try {
            ConnectionCounter.acquire();
            Setting setting = new Setting();

            setting.setKey("VCREDIT_BANK_ACCOUNT_NUMBER");
            // Each key for the mode that is not selected is written as an empty string. This
            // leaves at most one mode stored, and the payment link is always cleared.
            statusCode = setting.saveValue(selectedPaymentMode == 1 ? accountNumber : "");
            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_IFSC_CODE");
                statusCode = setting.saveValue(selectedPaymentMode == 1 ? ifscCode : "");
            }

            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_UPI_ID");
                statusCode = setting.saveValue(selectedPaymentMode == 2 ? upiId : "");
            }

            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                setting.setKey("VCREDIT_PAYMENT_LINK");
                statusCode = setting.saveValue("");
            }

            // Runs only when all four writes succeed; if a write fails partway, the cache reset
            // and analytics are skipped, and keys before the failure already hold new values.
            if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
                SettingsCache.getInstance().reset();

                AnalyticsTracker.trackProperty("VCREDIT_BANK_ACCOUNT_NUMBER", selectedPaymentMode == 1 ? accountNumber : "");
                AnalyticsTracker.trackProperty("VCREDIT_IFSC_CODE", selectedPaymentMode == 1 ? ifscCode : "");
                AnalyticsTracker.trackProperty("VCREDIT_UPI_ID", selectedPaymentMode == 2 ? upiId : "");
                AnalyticsTracker.trackProperty("VCREDIT_PAYMENT_LINK", "");
            }
        } catch (Exception e) {
            statusCode = StatusCode.ERROR_IMAGE_SAVE_FAILED;
        } finally {
            ConnectionCounter.release();
        }
        return  statusCode;
    }

    public void togglePaymentMode() {
        // Any value other than 1 switches to 1, so the toggle alternates between 1 and 2.
        int newPaymentMode = (paymentMode.getValue() == 1 ? 2 : 1);
        paymentMode.setValue(newPaymentMode);
    }

    /** Validate users inputs for the selected payment mode - bank account or UPI
     * @return true if valid
     */
    public boolean validateDetails() {
        boolean validated = false;
        int selectedPaymentMode = getPaymentMode().getValue();

        // In bank mode both validators always run, so the account and IFSC errors can both be
        // posted in a single call; in UPI mode only upiError is touched.
        if (selectedPaymentMode == 1) {
            validated = true;
            StatusCode statusCode = ValidationUtils.validateBankAccount(accountNumber, true);
            if (statusCode != StatusCode.SUCCESS) {
                accountNumberError.setValue(statusCode);
                validated = false;
            }
            statusCode = ValidationUtils.validateIfscCode(ifscCode, true);
            if (statusCode != StatusCode.SUCCESS) {
                ifscError.setValue(statusCode);
                validated = false;
            }
        } else {
            StatusCode statusCode = ValidationUtils.validateUpiVpa(upiId, true);
            if (statusCode != StatusCode.SUCCESS)  upiError.setValue(statusCode);
            else validated = true;
        }
        return validated;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
        updateSaveEnabled();
    }
}
