/*
 * Edits the company profile held in SettingsCache: the constructor copies the cached name, phone,
 * email, address and logo into fields, the screen changes them through setters, and
 * saveCompanyDetails writes them back as separate Setting rows. validateFields posts one error
 * code per failing field to LiveData the screen observes. hasUnsavedChanges compares the edited
 * fields against the cache and the logoChanged flag. The cache is reset only after every write
 * succeeds.
 */
package in.android.vcredit.ui.profile;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.ui.e.TotalViewModel;

public class CompanyDetailsViewModel extends TotalViewModel {

    /**
     * Edited copies of the cached company fields; hasUnsavedChanges compares them back against
     * SettingsCache.
     */
    private String companyName, companyPhone, companyEmail, companyAddress;

    private Bitmap logo = null;
    /**
     * Set by setLogo and cleared only after a fully successful save; bitmaps are never compared,
     * so this flag is the only logo input to hasUnsavedChanges.
     */
    private boolean logoChanged = false;

    private boolean editing = false;

    /**
     * Each error LiveData is set only when validateFields finds a problem and is never cleared
     * here, so an observer keeps the last failure code until a new one replaces it.
     */
    private MutableLiveData<StatusCode> nameError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> phoneError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> emailError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> addressError = new MutableLiveData<>();

    public CompanyDetailsViewModel(Application application) {
        super(application);

        companyName = SettingsCache.getInstance().getCompanyName();
        companyEmail = SettingsCache.getInstance().getCompanyEmail();
        companyPhone = SettingsCache.getInstance().getCompanyMobile();
        companyAddress = SettingsCache.getInstance().getCompanyAddress();

        // An id of -1 means no stored logo and leaves logo null; any other id is widened to long
        // for the bitmap lookup.
        int logoId = SettingsCache.getInstance().getCompanyLogoId();
        if (logoId != -1)
            logo = RecordConverter.getBitmap((long) logoId);
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public void setEmail(String email) {
        companyEmail = email;
    }

    public void setPhone(String phone) {
        companyPhone = phone;
    }

    public void setName(String name) {
        companyName = name;
    }

    public String getAddress() {
        return companyAddress;
    }

    public String getEmail() {
        return companyEmail;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public String getPhone() {
        return companyPhone;
    }

    public String getName() {
        return companyName;
    }

    public LiveData<StatusCode> getAddressError() {
        return addressError;
    }

    public LiveData<StatusCode> getNameError() {
        return nameError;
    }

    public LiveData<StatusCode> getEmailError() {
        return emailError;
    }

    public LiveData<StatusCode> getPhoneError() {
        return phoneError;
    }

    public boolean isEditing() {
        return editing;
    }

    public boolean hasValidContact() {
        // Worked example: a non-empty but invalid phone with an empty email gives a phone code
        // other than the empty code, so the second clause holds and the method returns true.
        StatusCode phVal = ValidationUtils.validatePhoneNumber(companyPhone, true);
        StatusCode emVal = ValidationUtils.validateEmail(companyEmail, true);
        // Only both phone and email being empty counts as missing contact details.
        if ((phVal == StatusCode.SUCCESS || emVal == StatusCode.SUCCESS) ||
                (phVal != StatusCode.ERROR_PHONE_NUMBER_EMPTY || emVal != StatusCode.ERROR_EMAIL_EMPTY))
            return true;
        else
            return false;
    }

    public boolean hasUnsavedChanges() {
        // equalsIgnoreCase means a change only in letter case, such as "acme" to "ACME", is not
        // counted as unsaved; each cached value is dereferenced, so it must be non-null.
        return !(SettingsCache.getInstance().getCompanyName().equalsIgnoreCase(companyName) &&
                SettingsCache.getInstance().getCompanyMobile().equalsIgnoreCase(companyPhone) &&
                SettingsCache.getInstance().getCompanyEmail().equalsIgnoreCase(companyEmail) &&
                SettingsCache.getInstance().getCompanyAddress().equalsIgnoreCase(companyAddress) &&
                !logoChanged);
    }

    public StatusCode saveCompanyDetails() {
        // The status starts at success so the steps run in order until one returns anything else;
        // every later step is then skipped, while settings already written stay written.
        StatusCode setStatus = StatusCode.ERROR_SETTING_SAVE_SUCCESS;
        try {
            ConnectionCounter.acquire();

            // Runs whenever a logo is held, not only after setLogo, so each save stores the image
            // again and points the logo setting at the new id; a null or non-positive id fails the
            // whole save.
            if (logo != null) {
                Long logoId = DatabaseHelper.getInstance().saveImage(null, logo, 99, Bitmap.CompressFormat.JPEG);

                if (logoId != null && logoId > 0) {
                    Setting setting = new Setting();
                    setting.setKey("VCREDIT_COMPANY_LOGO_ID");
                    setStatus = setting.saveValue(String.valueOf(logoId));

                    AnalyticsTracker.trackProperty("VCREDIT_COMPANY_LOGO_ID", String.valueOf(logoId));
                } else setStatus = StatusCode.ERROR_SETTING_SAVE_FAILED;
            }

            // An empty name skips this step without failing it, so the stored name stays as it was
            // and the later steps still run.
            if (setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS &&
                    !TextUtils.isEmpty(companyName)) {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_COMPANY_NAME");
                setStatus = setting.saveValue(companyName);

                AnalyticsTracker.trackProperty("VCREDIT_COMPANY_NAME", companyName);
                AnalyticsTracker.trackProperty("Name", companyName);

                if (setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                    // Reset the payment link.
                    setting.setKey("VCREDIT_PAYMENT_LINK");
                    // The status of this reset is not checked, so it cannot fail the save.
                    setting.saveValue("");
                }
            }

            if (setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_COMPANY_MOBILE");
                setStatus = setting.saveValue(companyPhone);

                AnalyticsTracker.trackProperty("VCREDIT_COMPANY_MOBILE", companyPhone);
                AnalyticsTracker.trackProperty("Phone", companyPhone);
            }

            if (setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_COMPANY_EMAIL");
                setStatus = setting.saveValue(companyEmail);

                AnalyticsTracker.trackProperty("VCREDIT_COMPANY_EMAIL", companyEmail);
                AnalyticsTracker.trackProperty("Email", companyEmail);
            }

            if (setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                Setting setting = new Setting();
                setting.setKey("VCREDIT_COMPANY_ADDRESS");
                setStatus = setting.saveValue(companyAddress);

                AnalyticsTracker.trackProperty("VCREDIT_COMPANY_ADDRESS", companyAddress);
            }

            // Only here, after every step succeeded, is the cache reset and logoChanged cleared;
            // on any failure logoChanged stays true, so hasUnsavedChanges keeps reporting the
            // logo.
            if (setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
                SettingsCache.getInstance().reset();
                logoChanged = false;
            }
        } catch (Exception e) {
            setStatus = StatusCode.ERROR_SETTING_SAVE_FAILED;
        } finally {
            ConnectionCounter.release();
        }

        // Setting-level codes are translated into company-details codes for the caller.
        return setStatus == StatusCode.ERROR_SETTING_SAVE_SUCCESS ?
                StatusCode.ERROR_COMPANY_DETAILS_SAVE_SUCCESS : StatusCode.ERROR_COMPANY_DETAILS_SAVE_FAILED;
    }

    public boolean validateFields() {
        // Every validator runs even after one fails, so all invalid fields get their error posted
        // in one pass; LiveData.setValue has to be called on the main thread.
        boolean valid = true;

        StatusCode isNameValid = ValidationUtils.validateBusinessName(companyName);
        if (isNameValid != StatusCode.SUCCESS) {
            valid = false;
            nameError.setValue(isNameValid);
        }

        StatusCode isPhoneValid = ValidationUtils.validatePhoneNumber(companyPhone);
        if (isPhoneValid != StatusCode.SUCCESS) {
            valid = false;
            phoneError.setValue(isPhoneValid);
        }

        StatusCode isEmailValid = ValidationUtils.validateEmail(companyEmail);
        if (isEmailValid != StatusCode.SUCCESS) {
            valid = false;
            emailError.setValue(isEmailValid);
        }

        StatusCode isAddressValid = ValidationUtils.validateAddress(companyAddress, false);
        if (isAddressValid != StatusCode.SUCCESS) {
            valid = false;
            addressError.setValue(isAddressValid);
        }

        return valid;
    }

    public void setAddress(String address) {
        this.companyAddress = address;
    }

    public void setLogo(Bitmap logo) {
        // The flag is raised even when the same bitmap is passed again.
        logoChanged = true;
        this.logo = logo;
    }

}
