/*
 * Holds the business name and country code typed on the form and writes them as company settings.
 * saveCompany validates the name, then saves the name, the country code, "0" under the auto
 * transaction SMS key for codes other than 91, and an empty payment link. It writes them one key
 * at a time through a single reused Setting, between ConnectionCounter.acquire and release.
 * persistCompanySettings writes the same settings except the name, using the country code already
 * in AppPreferences. Validation failures are posted to errorData.
 */
package in.android.vcredit.ui.businessName;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.ui.e.TotalViewModel;

@Deprecated
public class BusinessNameViewModel extends TotalViewModel {

    private MutableLiveData<StatusCode> errorData;
    private String businessName, countryCode;

    public BusinessNameViewModel(Application application) {
        super(application);
        errorData = new MutableLiveData<>();
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public LiveData<StatusCode> getErrorData() {
        return errorData;
    }

    public boolean hasBusinessName() {
        // True whenever a company country code is stored, whatever the stored name.
        return !TextUtils.isEmpty(SettingsCache.getInstance().getCompanyCountryCode());
    }

    public StatusCode saveCompany() {
        StatusCode code = ValidationUtils.validateBusinessName(businessName);
        if (code == StatusCode.SUCCESS) {
            try {
                ConnectionCounter.acquire();
                Setting setting = new Setting();
                setting.setKey("VCREDIT_COMPANY_NAME");
                // Each saveValue writes under the key set just before it; the same Setting object
                // is re-keyed for the next write.
                StatusCode statusCode = setting.saveValue(businessName);
                // If the name save fails, nothing else is written and that failure status is
                // returned.
                if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                    setting.setKey("VCREDIT_COMPANY_COUNTRY_CODE");
                    statusCode = setting.saveValue(countryCode);
                    AppPreferences.getInstance().setCountryCode(countryCode);
                    // Example: "91" leaves the SMS setting alone, while "1" stores "0". A null
                    // countryCode throws here at the latest and ends in
                    // ERROR_COMPANY_DETAILS_SAVE_FAILED.
                    if (!countryCode.equalsIgnoreCase("91")) {
                        setting.setKey("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED");
                        statusCode = setting.saveValue("0");
                    }
                    // The payment link is written only when the preceding save (the SMS flag, or
                    // else the country code) reported ERROR_SETTING_SAVE_SUCCESS.
                    if (statusCode == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                        setting.setKey("VCREDIT_PAYMENT_LINK");
                        statusCode = setting.saveValue("");
                    }
                    ConnectionCounter.syncIfSingleUser();
                    // Once the name has saved, the result is this success code whatever the later
                    // saves returned.
                    statusCode = StatusCode.ERROR_COMPANY_DETAILS_SAVE_SUCCESS;
                    AnalyticsTracker.trackProperty("VCREDIT_COMPANY_COUNTRY_CODE", countryCode);
                    AnalyticsTracker.trackProperty("VCREDIT_COMPANY_NAME", businessName);
                }
                return statusCode;
            } catch (Exception e) {
                return StatusCode.ERROR_COMPANY_DETAILS_SAVE_FAILED;
            } finally {
                // Runs on every path, including the return inside try and the catch.
                ConnectionCounter.release();
            }
        } else {
            // The caller then receives SUCCESS below, so it learns of the failure only through
            // errorData.
            errorData.setValue(code);
        }
        return StatusCode.SUCCESS;
    }

    /**
     * For a new user after sign-in: the same company settings as saveCompany, without a name,
     * with the country code stored at sign-in.
     */
    public static void persistCompanySettings() {
        String countryCode = AppPreferences.getInstance().getCountryCode();
        try {
            ConnectionCounter.acquire();
            Setting setting = new Setting();
            setting.setKey("VCREDIT_COMPANY_COUNTRY_CODE");
            setting.saveValue(countryCode);
            // Putting the constant first treats a null code as not 91, so the SMS flag is stored
            // as "0".
            if (!"91".equalsIgnoreCase(countryCode)) {
                setting.setKey("VCREDIT_AUTO_TRANSACTION_SMS_ENABLED");
                setting.saveValue("0");
            }
            setting.setKey("VCREDIT_PAYMENT_LINK");
            setting.saveValue("");
            ConnectionCounter.syncIfSingleUser();
            AnalyticsTracker.trackProperty("VCREDIT_COMPANY_COUNTRY_CODE", countryCode);
        } catch (Exception e) {
            // Failures are recorded, not thrown, so the caller continues even if some settings
            // were not written.
            CrashReporter.recordException(e);
        } finally {
            ConnectionCounter.release();
        }
    }

}
