/*
 * Lists outcome and validation codes, each bound to a string resource id, and turns a code into
 * display text. Every constant is built through the one-argument constructor, which delegates to
 * the two-argument one with an empty extra argument. withExtra stores a value on the constant and
 * returns it, so a chain such as withExtra(name).getMessage() formats the resource with that
 * value; otherwise getMessage returns the plain string. A failed lookup gives an empty string
 * rather than an exception.
 */
package in.android.vcredit.util;

import android.text.TextUtils;

import in.android.vcredit.R;

/**
 * Enum class for error codes
 */
public enum StatusCode {

    /**
     * Declaration order sets ordinal() and the order of values(), so inserting or moving constants
     * changes both.
     */
    SUCCESS(R.string.SUCCESS),
    FAILED(R.string.FAILED),
    ERROR_GENERIC(R.string.ERROR_GENERIC),
    ERROR_INTERNET_GENERIC(R.string.ERROR_INTERNET_GENERIC),
    ERROR_WHATS_APP_NOT_INSTALLED(R.string.ERROR_WHATS_APP_NOT_INSTALLED),

    ERROR_PARTY_SAVE_SUCCESS(R.string.ERROR_PARTY_SAVE_SUCCESS),
    ERROR_PARTY_SAVE_FAILED(R.string.ERROR_PARTY_SAVE_FAILED),
    ERROR_PARTY_UPDATE_SUCCESS(R.string.ERROR_PARTY_UPDATE_SUCCESS),
    ERROR_PARTY_UPDATE_FAILED(R.string.ERROR_PARTY_UPDATE_FAILED),
    ERROR_PARTY_DELETE_SUCCESS(R.string.ERROR_PARTY_DELETE_SUCCESS),
    ERROR_PARTY_DELETE_FAILED(R.string.ERROR_PARTY_DELETE_FAILED),
    ERROR_PARTY_IMPORT_FAILED(R.string.ERROR_PARTY_IMPORT_FAILED),
    ERROR_PARTY_IMPORT_SUCCESS(R.string.ERROR_PARTY_IMPORT_SUCCESS),
    ERROR_PARTY_REMINDER_SET_SUCCESS(R.string.ERROR_PARTY_REMINDER_SET_SUCCESS),
    ERROR_PARTY_REMINDER_SET_FAILED(R.string.ERROR_PARTY_REMINDER_SET_FAILED),
    ERROR_PARTY_REMINDER_DELETE_SUCCESS(R.string.ERROR_PARTY_REMINDER_DELETE_SUCCESS),
    ERROR_PARTY_REMINDER_DELETE_FAILED(R.string.ERROR_PARTY_REMINDER_DELETE_FAILED),

    ERROR_TXN_SAVE_SUCCESS(R.string.ERROR_TXN_SAVE_SUCCESS),
    ERROR_TXN_SAVE_FAILED(R.string.ERROR_TXN_SAVE_FAILED),
    ERROR_TXN_DELETE_SUCCESS(R.string.ERROR_TXN_DELETE_SUCCESS),
    ERROR_TXN_DELETE_FAILED(R.string.ERROR_TXN_DELETE_FAILED),
    ERROR_TXN_UPDATE_FAILED(R.string.ERROR_TXN_UPDATE_FAILED),
    ERROR_TXN_UPDATE_SUCCESS(R.string.ERROR_TXN_UPDATE_SUCCESS),

    ERROR_IMAGE_SAVE_FAILED(R.string.ERROR_IMAGE_SAVE_FAILED),
    ERROR_IMAGE_SAVE_SUCCESS(R.string.ERROR_IMAGE_SAVE_SUCCESS),
    ERROR_IMAGE_DELETE_SUCCESS(R.string.ERROR_IMAGE_DELETE_SUCCESS),
    ERROR_IMAGE_DELETE_FAILED(R.string.ERROR_IMAGE_DELETE_FAILED),


    ERROR_SETTING_SAVE_SUCCESS(R.string.ERROR_SETTING_SAVE_SUCCESS),
    ERROR_SETTING_SAVE_FAILED(R.string.ERROR_SETTING_SAVE_FAILED),

    ERROR_COMPANY_DETAILS_SAVE_FAILED(R.string.ERROR_COMPANY_DETAILS_SAVE_FAILED),
    ERROR_COMPANY_DETAILS_SAVE_SUCCESS(R.string.ERROR_COMPANY_DETAILS_SAVE_SUCCESS),

    ERROR_COUNTRY_EMPTY(R.string.ERROR_COUNTRY_EMPTY),


    ERROR_PARTY_NAME_EMPTY(R.string.ERROR_PARTY_NAME_EMPTY),
    ERROR_PARTY_NAME_DUPLICATE(R.string.ERROR_PARTY_NAME_DUPLICATE),
    /**
     * The constant name and its resource name differ here and on the next line, so search by
     * resource id when tracing a message.
     */
    ERROR_IMPORT_CONTACT_EMPTY_LIST(R.string.ERROR_PARTY_IMPORT_CONTACT_EMPTY_LIST),
    ERROR_PHONE_NUMBER_NAME_DUPLICATE(R.string.ERROR_PARTY_PHONE_NUMBER_NAME_DUPLICATE),
    ERROR_SMS_SELECTED_PARTY_EMPTY_LIST(R.string.ERROR_SMS_SELECTED_PARTY_EMPTY_LIST),
    ERROR_PHONE_NUMBER_EMPTY(R.string.ERROR_PHONE_NUMBER_EMPTY),
    ERROR_PHONE_NUMBER_INVALID(R.string.ERROR_PHONE_NUMBER_INVALID),
    ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER(R.string.ERROR_PHONE_NUMBER_INVALID_INDIAN_NUMBER),
    ERROR_BANK_ACCOUNT_EMPTY(R.string.ERROR_BANK_ACCOUNT_EMPTY),
    ERROR_BANK_ACCOUNT_INVALID(R.string.ERROR_BANK_ACCOUNT_INVALID),

    ERROR_IFSC_CODE_EMPTY(R.string.ERROR_IFSC_CODE_EMPTY),
    ERROR_IFSC_CODE_INVALID(R.string.ERROR_IFSC_CODE_INVALID),
    ERROR_UPI_VPA_EMPTY(R.string.ERROR_UPI_VPA_EMPTY),
    ERROR_UPI_VPA_INVALID(R.string.ERROR_UPI_VPA_INVALID),

    ERROR_ADDRESS_EMPTY(R.string.ERROR_ADDRESS_EMPTY),
    ERROR_EMAIL_EMPTY(R.string.ERROR_EMAIL_EMPTY),
    ERROR_EMAIL_INVALID(R.string.ERROR_EMAIL_INVALID),

    ERROR_BUSINESS_NAME_EMPTY(R.string.ERROR_BUSINESS_NAME_EMPTY),

    ERROR_TRANSACTION_AMOUNT_EMPTY(R.string.ERROR_TRANSACTION_AMOUNT_EMPTY),
    ERROR_TRANSACTION_AMOUNT_ZERO(R.string.ERROR_TRANSACTION_AMOUNT_ZERO),
    ERROR_TRANSACTION_AMOUNT_MAX_LIMIT(R.string.ERROR_TRANSACTION_AMOUNT_MAX_LIMIT),
    ERROR_TRANSACTION_DATE_EMPTY(R.string.ERROR_TRANSACTION_DATE_EMPTY),
    ERROR_TRANSACTION_AMOUNT_INVALID(R.string.ERROR_TRANSACTION_AMOUNT_INVALID),

    ERROR_PASSCODE_CHECK_SUCCESS(R.string.ERROR_PASSCODE_CHECK_SUCCESS),
    ERROR_PASSCODE_MASTER_MATCH(R.string.ERROR_PASSCODE_MASTER_MATCH),
    ERROR_PASSCODE_INVALID(R.string.ERROR_PASSCODE_INVALID),
    ERROR_PASSCODE_NOT_SET(R.string.ERROR_PASSCODE_NOT_SET),


    ERROR_OTP_EMPTY(R.string.ERROR_OTP_EMPTY),
    ERROR_COMPANY_NOT_FOUND(R.string.ERROR_COMPANY_NOT_FOUND),

    ERROR_AUTO_SYNC_DATA_CORRUPT(R.string.ERROR_AUTO_SYNC_DATA_CORRUPT),
    ERROR_AUTO_SYNC_CONNECTION_INTERRUPTED(R.string.ERROR_AUTO_SYNC_CONNECTION_INTERRUPTED),
    ERROR_AUTO_SYNC_UNAUTHORISED_ACCESS(R.string.ERROR_AUTO_SYNC_UNAUTHORISED_ACCESS),
    ERROR_AUTO_SYNC_ALREADY_IN_PROGRESS(R.string.ERROR_AUTO_SYNC_ALREADY_IN_PROGRESS),

    ERROR_COMPANY_ALREADY_SYNCED(R.string.ERROR_COMPANY_ALREADY_SYNCED),

    ERROR_PASSCODE_CREATION_SUCCESS(R.string.ERROR_PASSCODE_CREATION_SUCCESS),
    ERROR_PASSCODE_CREATION_FAILURE(R.string.ERROR_PASSCODE_CREATION_FAILURE),

    /**
     * These two point at lower-case resources whose names do not match the constant, unlike most
     * entries.
     */
    ERROR_EMPTY(R.string.empty),
    ERROR_ZERO(R.string.error_zero),

    ERROR_TXN_LINK_SAVE_FAILED(R.string.ERROR_TXN_LINK_SAVE_FAILED),
    ERROR_TXN_LINK_SAVE_SUCCESS(R.string.ERROR_TXN_LINK_SAVE_SUCCESS),
    ERROR_TXN_LINK_DELETE_FAILED(R.string.ERROR_TXN_LINK_DELETE_FAILED),
    ERROR_TXN_LINK_DELETE_SUCCESS(R.string.ERROR_TXN_LINK_DELETE_SUCCESS),

    ERROR_INTEREST_TERM_SAVE_SUCCESS(R.string.ERROR_INTEREST_TERM_SAVE_SUCCESS),
    ERROR_INTEREST_TERM_SAVE_FAILURE(R.string.ERROR_INTEREST_TERM_SAVE_FAILURE),
    ERROR_INTEREST_TERM_DELETE_SUCCESS(R.string.ERROR_INTEREST_TERM_DELETE_SUCCESS),
    ERROR_INTEREST_TERM_DELETE_FAILURE(R.string.ERROR_INTEREST_TERM_DELETE_FAILURE);



    /**
     * String resource id resolved through StringResources in getMessage; fixed for each constant.
     */
    private final int messageResId;
    /**
     * Enum constants are single instances, so this value is shared by every user of the constant
     * and keeps its last value until withExtra is called again.
     */
    private String extraArg;

    /**
     * Used by every constant above; the empty extra makes getMessage return the unformatted
     * string.
     */
    StatusCode(int messageResId) {
        this(messageResId, "");
    }

    /**
     * Changes the constant itself and returns it for chaining; passing null or an empty string
     * sends getMessage back to the plain lookup, since TextUtils.isEmpty treats both as empty.
     */
    public StatusCode withExtra(String extraArg){
        this.extraArg = extraArg;
        return this;
    }

    /**
     * Only reached from the one-argument constructor, always with an empty extra.
     */
    StatusCode(int messageResId, String extraArg) {
        this.messageResId = messageResId;
        this.extraArg = extraArg;
    }

    public String getMessage(){
        try {
            // With extraArg empty the resource text is returned as is; with extraArg set to a
            // name, that name is passed as the single element of the format argument array.
            if(TextUtils.isEmpty(extraArg))
                return StringResources.getString(messageResId);
            else
                return StringResources.getFormattedString(messageResId, new String[]{extraArg});
        } catch (Exception e) {
            // Any exception from the resource lookup is printed and turned into an empty string,
            // so callers never see it thrown but may show blank text.
            e.printStackTrace();
            return "";
        }
    }
}
