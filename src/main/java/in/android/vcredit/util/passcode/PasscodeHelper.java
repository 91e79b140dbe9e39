package in.android.vcredit.util.passcode;

import android.text.TextUtils;

import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.util.StatusCode;

/**
 * Keeps the app passcode in the app preferences. Whether the lock is on is the separate setting
 * VCREDIT_PASSCODE_ENABLED.
 */
public class PasscodeHelper {

    private static final String PASSCODE_KEY = "sp_passcode";
    private static final String PASSCODE_NOT_FOUND = "passcode_not_found";

    private static PasscodeHelper instance;

    public static PasscodeHelper getInstance() {
        if (instance == null) {
            instance = new PasscodeHelper();
        }
        return instance;
    }

    /**
     * Returns "passcode_not_found" when no passcode is stored.
     */
    public String getPasscode() {
        return AppPreferences.getInstance().getString(PASSCODE_KEY, PASSCODE_NOT_FOUND);
    }

    /**
     * Only a four-digit passcode is stored. Returns whether it was stored.
     */
    public boolean savePasscode(String passcode) {
        if (TextUtils.isEmpty(passcode) || !passcode.matches("[0-9]{4}")) {
            return false;
        }
        AppPreferences.getInstance().setString(PASSCODE_KEY, passcode);
        return passcode.equals(getPasscode());
    }

    public StatusCode checkPasscode(String passcode) {
        String savedPasscode = getPasscode();
        if (TextUtils.isEmpty(savedPasscode) || savedPasscode.equalsIgnoreCase(PASSCODE_NOT_FOUND)) {
            return StatusCode.ERROR_PASSCODE_NOT_SET;
        }
        if (savedPasscode.equals(passcode)) {
            return StatusCode.ERROR_PASSCODE_CHECK_SUCCESS;
        }
        // No master passcode is defined anywhere in the app, so ERROR_PASSCODE_MASTER_MATCH is
        // never returned here.
        return StatusCode.ERROR_PASSCODE_INVALID;
    }
}
