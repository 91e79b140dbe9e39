/*
 * Validates user input fields and returns a StatusCode, either SUCCESS or a field-specific error,
 * instead of throwing. String validators trim first, so null, empty and whitespace-only input are
 * treated alike. Where a mandatory flag exists, blank input fails only when it is true, and any
 * format check runs only on non-blank input. Patterns are matched against the whole trimmed value.
 */
package in.android.vcredit.util;

import android.text.TextUtils;

import in.android.vcredit.f.AppPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ValidationUtils {
    /**
     * Always required; any non-blank text passes, as for business name and OTP below.
     */
    public static StatusCode validateCountry(String country) {
        String value = !TextUtils.isEmpty(country) ? country.trim() : "";
        if(TextUtils.isEmpty(value)){
            return StatusCode.ERROR_COUNTRY_EMPTY;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validatePhoneNumber(String phoneNumber) {
        return validatePhoneNumber(phoneNumber, false);
    }

    /**
     * The rule depends on the country code saved in AppPreferences at call time. For "91" the
     * value must be exactly 10 digits, optionally preceded by 91: "9876543210" and "919876543210"
     * pass, but "+919876543210" fails. For any other code, a run of 7 or more digits passes, with
     * no spaces or symbols allowed.
     */
    public static StatusCode validatePhoneNumber(String phoneNumber, boolean mandatory) {
        String value = !TextUtils.isEmpty(phoneNumber) ? phoneNumber.trim() : "";
        if(TextUtils.isEmpty(value)){
            if (mandatory) {
                return StatusCode.ERROR_PHONE_NUMBER_EMPTY;
            }
            return StatusCode.SUCCESS;
        }
        if ("91".equalsIgnoreCase(AppPreferences.getInstance().getCountryCode())){
            if (!value.matches("(91){0,1}[0-9]{10}")) {
                return StatusCode.ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER;
            }
        } else {
            if (!value.matches("[0-9]{7,}")) {
                return StatusCode.ERROR_PHONE_NUMBER_INVALID;
            }
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateEmail(String email) {
        return validateEmail(email, false);
    }

    public static StatusCode validateEmail(String email, boolean mandatory) {
        String value = !TextUtils.isEmpty(email) ? email.trim() : "";
        if (TextUtils.isEmpty(value)) {
            if (mandatory) {
                return StatusCode.ERROR_EMAIL_EMPTY;
            }
            return StatusCode.SUCCESS;
        }

        String regex="^[^@]+@[^@]+\\.[^@]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        if (!m.matches()){
            return StatusCode.ERROR_EMAIL_INVALID;
        }

        return StatusCode.SUCCESS;
    }

    public static StatusCode validateAddress(String address) {
        return validateAddress(address, false);
    }

    /**
     * Checks presence only when mandatory; any non-blank text passes.
     */
    public static StatusCode validateAddress(String address, boolean mandatory) {
        String value = !TextUtils.isEmpty(address) ? address.trim() : "";
        if(TextUtils.isEmpty(value) && mandatory){
            return StatusCode.ERROR_ADDRESS_EMPTY;
        }
        return StatusCode.SUCCESS;
    }

    /**
     * A presence-only check; blank input returns ERROR_EMPTY only when mandatory.
     */
    public static StatusCode validateRequired(String s, boolean mandatory) {
        String value = !TextUtils.isEmpty(s) ? s.trim() : "";
        if(TextUtils.isEmpty(value)){
            if (mandatory) {
                return StatusCode.ERROR_EMPTY;
            }
            return StatusCode.SUCCESS;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateIfscCode(String ifscCode, boolean mandatory) {
        String value = !TextUtils.isEmpty(ifscCode) ? ifscCode.trim() : "";
        if(TextUtils.isEmpty(value)){
            if (mandatory) {
                return StatusCode.ERROR_IFSC_CODE_EMPTY;
            }
            return StatusCode.SUCCESS;
        }

        // regural expression for ifsc code
        String regex="^[A-Za-z0-9]{11}$";
        // Exactly 11 letters or digits in any case, with no rules about position.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        if (!m.matches()){
            return StatusCode.ERROR_IFSC_CODE_INVALID;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateBankAccount(String accountNumber, boolean mandatory) {
        String value = !TextUtils.isEmpty(accountNumber) ? accountNumber.trim() : "";
        if(TextUtils.isEmpty(value)){
            if (mandatory) {
                return StatusCode.ERROR_BANK_ACCOUNT_EMPTY;
            }
            return StatusCode.SUCCESS;
        }

        // regural expression for bank account number
        String regex="^[0-9]{9,18}$";
        // Accepts 9 to 18 digits: "123456789" passes, while "12345678" and "12-3456789" fail.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        if (!m.matches()){
            return StatusCode.ERROR_BANK_ACCOUNT_INVALID;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateUpiVpa(String upiVpa, boolean mandatory) {
        String value = !TextUtils.isEmpty(upiVpa) ? upiVpa.trim() : "";
        if(TextUtils.isEmpty(value)){
            if (mandatory) {
                return StatusCode.ERROR_UPI_VPA_EMPTY;
            }
            return StatusCode.SUCCESS;
        }

        // regural expression for upi vpa
        String regex="^(.+@.+)$";
        // Needs some text, an @ and more text: "name@bank" passes, while "@bank" and "name@" fail.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        if (!m.matches()){
            return StatusCode.ERROR_UPI_VPA_INVALID;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateNonZero(String s, boolean mandatory) {
        String value = !TextUtils.isEmpty(s) ? s.trim() : "";
        if(TextUtils.isEmpty(value)){
            if (mandatory) {
                return StatusCode.ERROR_EMPTY;
            }
            return StatusCode.SUCCESS;
        }

        // ERROR_ZERO covers strings made only of zeros ("0", "000") and zeros around a single dot
        // ("0.0", ".00", even "."). "0.01" and "-0" do not match, so they pass.
        if(value.matches("[0]+") || Pattern.matches("^(0)*(\\.){1}(0)*$", value)){
            return StatusCode.ERROR_ZERO;
        }

        return StatusCode.SUCCESS;
    }

    public static StatusCode validateBusinessName(String businessName) {
        String value = !TextUtils.isEmpty(businessName) ? businessName.trim() : "";
        if(TextUtils.isEmpty(value)){
            return StatusCode.ERROR_BUSINESS_NAME_EMPTY;
        }

        return StatusCode.SUCCESS;
    }

    public static StatusCode validatePartyName(String partyName) {
        String value = !TextUtils.isEmpty(partyName) ? partyName.trim() : "";
        if(TextUtils.isEmpty(value)){
            StatusCode statusCode = StatusCode.ERROR_PARTY_NAME_EMPTY;
            statusCode.withExtra(ShareHelper.getCustomerLabel(false));
            return statusCode;
        }
        return StatusCode.SUCCESS;
    }

    /**
     * Checks run in order. A zero amount fails only when mandatory, then negatives fail, then
     * anything above 1,000,000,000 fails. Exactly 1,000,000,000 passes, and so does a
     * non-mandatory 0.
     */
    public static StatusCode validateTransactionAmount(double transactionAmount, boolean isMandatory) {
        if(isMandatory && transactionAmount == 0){
            return StatusCode.ERROR_TRANSACTION_AMOUNT_ZERO;
        } else if(transactionAmount < 0){
            return StatusCode.ERROR_TRANSACTION_AMOUNT_INVALID;
        } else if(transactionAmount > 1000000000){
            return StatusCode.ERROR_TRANSACTION_AMOUNT_MAX_LIMIT;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateRemarks(String remarks) {
        String value = !TextUtils.isEmpty(remarks) ? remarks.trim() : "";
        if(!TextUtils.isEmpty(value) && (value).length() > 500){
            return StatusCode.SUCCESS;
        }
        return StatusCode.SUCCESS;
    }

    public static StatusCode validateOtp(String otp) {
        String value = !TextUtils.isEmpty(otp) ? otp.trim() : "";
        if(TextUtils.isEmpty(value)){
            return StatusCode.ERROR_OTP_EMPTY;
        }
        return StatusCode.SUCCESS;
    }
}
