/*
 * Holds the state behind a sign-up screen and runs three ways of logging in: a phone OTP,
 * verifyGmail with an account token, and verifyTruecaller with a phone number and request id. Each
 * entry point records verifyMethod as 1, 2 or 3, builds a VerifyRequest and hands it to
 * submitVerification, which sends it asynchronously through the repository from SyncManager. The
 * callback reads the verifyMethod, countryCode, phoneNumber and gmailAddress fields when the
 * response arrives, not when the call is made, to choose analytics events and what gets persisted.
 * Results reach the UI only through LiveData: loadingMessage is cleared, then loginSuccess or
 * toastMessage is set. sendOtp is a separate request that reports through otpSent and
 * toastMessage.
 */
package in.android.vcredit.ui.ftu.register;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import in.android.vcredit.util.PhoneNumberSplitter;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.g.ChangeLogRepository;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.util.DeviceUtils;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.StringResources;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.sync.changelog.remote.model.ErrorResponse;
import in.android.vcredit.sync.changelog.remote.model.LoginResponse;
import in.android.vcredit.sync.changelog.remote.model.VerifyRequest;
import in.android.vcredit.sync.changelog.remote.retrofit.ApiClient;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterViewModel extends ViewModel {

    private String phoneNumber = "";
    private MutableLiveData<String> loadingMessage = new MutableLiveData<>();

    /**
     * Defaults to "91". It is replaced by setPhoneWithCountry, setCountryCode, verifyGmail and a
     * successful split in verifyTruecaller, and may be rewritten again inside the success callback
     * before it is stored.
     */
    private String countryCode = "91";
    private MutableLiveData<StatusCode> emailValidation = new MutableLiveData<>();
    private MutableLiveData<Boolean> loginSuccess = new MutableLiveData<>();
    private MutableLiveData<String> toastMessage = new MutableLiveData<>();

    private String emailAddress = "";
    private String gmailAddress = "";
    private MutableLiveData<String> emailError = new MutableLiveData<>();
    private MutableLiveData<String> phoneError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> phoneValidation = new MutableLiveData<>();
    /**
     * 1 means OTP, 2 means verifyGmail and 3 means verifyTruecaller. It stays 0 until one of these
     * runs, and both logFailure and the response callback branch on it.
     */
    private int verifyMethod;
    /**
     * Copied from getIsNewUser on each successful verification.
     */
    private int loginStatus;
    private String loggedInIdentity = "";

    private MutableLiveData<Boolean> otpSent = new MutableLiveData<>();

    public MutableLiveData<String> getPhoneError() {
        return phoneError;
    }

    public MutableLiveData<String> getEmailError() {
        return emailError;
    }

    public MutableLiveData<String> getToastMessage() {
        return toastMessage;
    }

    public LiveData<String> getLoadingMessage() {
        return loadingMessage;
    }

    /**
     * Returns true only when ValidationUtils reports SUCCESS. On failure the status is posted to
     * phoneValidation, but on success nothing is posted, so observers keep seeing any earlier
     * error value.
     */
    public boolean validatePhone() {
        StatusCode statusCode = ValidationUtils.validatePhoneNumber(phoneNumber, true);
        boolean isValid = true;
        if (statusCode != StatusCode.SUCCESS) {
            phoneValidation.setValue(statusCode);
            isValid = false;
        }
        return isValid;
    }

    /**
     * Follows the same pattern as validatePhone, running emailAddress through
     * ValidationUtils.validateOtp and posting any non-SUCCESS status to emailValidation.
     */
    public boolean validateEmail() {
        StatusCode statusCode = ValidationUtils.validateOtp(emailAddress);
        boolean isValid = true;
        if (statusCode != StatusCode.SUCCESS) {
            emailValidation.setValue(statusCode);
            isValid = false;
        }
        return isValid;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public LiveData<StatusCode> getPhoneValidation() {
        return phoneValidation;
    }

    public MutableLiveData<Boolean> getOtpSent() {
        return otpSent;
    }

    public MutableLiveData<StatusCode> getEmailValidation() {
        return emailValidation;
    }

    public MutableLiveData<Boolean> getLoginSuccess() {
        return loginSuccess;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * The analytics event name is picked from verifyMethod. Any other value, such as 0 before any
     * verification has started, falls through the switch and logs nothing.
     */
    private void logFailure(String message) {
        switch (verifyMethod) {
            case 1:
                AnalyticsTracker.trackEventValue("OTP_VERIFICATION_FAILURE", message);
                break;
            case 2:
                AnalyticsTracker.trackEventValue("GMAIL_FAILURE", message);
                break;
            case 3:
                AnalyticsTracker.trackEventValue("TRUECALLER_FAILURE", message);
                break;
        }
    }

    public void setPhoneWithCountry(String phone, String countryCode) {
        this.phoneNumber = phone;
        this.countryCode = countryCode;
    }

    public void setEmail(String email) {
        this.emailAddress = email;
    }


    public void setCountryCode(String code) {
        this.countryCode = code;
    }

    /**
     * The loading text is posted before the request is built. verifyMethod is set to 1 before
     * submitVerification so that the callback picks the OTP events and builds the identity from
     * countryCode plus phoneNumber.
     */
    public void submitOtpVerification() {
        loadingMessage.setValue(StringResources.getString(R.string.message_logging_in_please_wait));
        VerifyRequest request = new VerifyRequest(1,
                DeviceUtils.getDeviceId2(),
                DeviceUtils.getDeviceName(),
                phoneNumber,
                emailAddress,
                countryCode);
        verifyMethod = 1;
        submitVerification(request);
    }

    /**
     * The account is kept in gmailAddress because the success callback uses it as the logged-in
     * identity for method 2. The passed code replaces countryCode, and that callback may then
     * change it to "" (see the country id check).
     */
    public void verifyGmail(String account, String idToken, String code) {
        gmailAddress = account;
        verifyMethod = 2;
        countryCode = code;
        VerifyRequest request = new VerifyRequest(DeviceUtils.getDeviceId2(),
                DeviceUtils.getDeviceName(),
                account,
                idToken,
                2);
        submitVerification(request);
    }

    public void setPhoneNumber(String phone) {
        this.phoneNumber = phone;
    }


    public void verifyTruecaller(String phone, String name, String requestId) {

        // All non-digits are stripped before splitting, so "+91 98765-43210" becomes
        // "919876543210".
        String cleanedNumber = phone.replaceAll("[^0-9]", "");
        verifyMethod = 3;

        Pair<Integer, String> codeAndPhone = PhoneNumberSplitter.split(cleanedNumber);
        // If split returns null, the method does nothing more: no request is sent and
        // loadingMessage is left as it was.
        if (codeAndPhone != null) {
            if (codeAndPhone.first != null &&
                    codeAndPhone.first != 0) {
                // The country code and the national number from the split overwrite the fields, so
                // the callback later stores them and joins them into the identity.
                countryCode = codeAndPhone.first.toString();
                phoneNumber = codeAndPhone.second;
                VerifyRequest verifyRequest = new VerifyRequest(
                        DeviceUtils.getDeviceId2(),
                        DeviceUtils.getDeviceName(),
                        phoneNumber,
                        countryCode,
                        name,
                        requestId,
                        3);
                submitVerification(verifyRequest);
            } else {
                // No usable country code could be read from the number
                phoneNumber = codeAndPhone.second;
                // No request is sent in this branch. Clearing the loading text lets the UI drop
                // its waiting state.
                loadingMessage.setValue("");
            }
        }
    }

    /**
     * Also public, so a caller can send a prebuilt request. In that case verifyMethod keeps
     * whatever value was last set. All LiveData updates in the callbacks use setValue, which has
     * to run on the main thread.
     */
    public void submitVerification(VerifyRequest verifyRequest) {
        ChangeLogRepository changeLogRepository = (ChangeLogRepository) SyncManager.Companion.getInstance(VCreditApp.getAppContext());
        changeLogRepository.resendOtp(verifyRequest, "application/json").enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // For a non-2xx response the body is null. It is only dereferenced inside the HTTP
                // 200 branch; any other status, including other 2xx codes, is treated as a
                // failure.
                LoginResponse loginResponse = response.body();
                loadingMessage.setValue("");
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    if (verifyMethod == 2) {
                        loggedInIdentity = gmailAddress;
                        AnalyticsTracker.trackEventValue("GMAIL_SUCCESS", String.valueOf(response.code()));
                        // Applies only to method 2 and only when countryCode equals "91" (ignoring
                        // case). It stays "91" only if the response country id is 98, otherwise it
                        // becomes "". Any other code is kept unchanged.
                        if ("91".equalsIgnoreCase(countryCode)) {
                            if (loginResponse.getCountryId() == (98)) {
                                countryCode = "91";
                            } else {
                                countryCode = "";
                            }
                        }
                    } else {
                        if (verifyMethod == 1) {
                            AnalyticsTracker.trackEventValue("OTP_VERIFICATION_SUCCESS", String.valueOf(response.code()));
                        } else {
                            AnalyticsTracker.trackEventValue("TRUECALLER_SUCCESS", String.valueOf(response.code()));
                        }
                        // The identity is the country code joined directly to the number, for
                        // example "91" + "9876543210" gives "919876543210".
                        loggedInIdentity = countryCode + phoneNumber;
                    }
                    loginStatus = loginResponse.getIsNewUser();
                    AnalyticsTracker.identifyUser(loggedInIdentity, countryCode);
                    // Every preference is written before loginSuccess is set, so an observer that
                    // moves on after login can already read the token, the login type and the
                    // identity.
                    AppPreferences.getInstance().setCountryCode(countryCode);
                    AppPreferences.getInstance().setAccessToken(loginResponse.getVToken());
                    AppPreferences.getInstance().setLoginType(verifyMethod);
                    AppPreferences.getInstance().setNewUser(loginResponse.getIsNewUser() == 1);
                    AppPreferences.getInstance().setMobileNumber(loggedInIdentity);
                    AppPreferences.getInstance().setString("sp_company_id", loginResponse.getCompanyId());
                    AppPreferences.getInstance().setDeviceId(loginResponse.getDeviceId());
                    AppPreferences.getInstance().setDeviceName(loginResponse.getDeviceName());
                    loginSuccess.setValue(true);
                } else {
                    // The HTTP status is logged as text, for example "401", under the event chosen
                    // by verifyMethod.
                    logFailure(String.valueOf(response.code()));
                    try {
                        // The error body is parsed with the shared Retrofit converter. Any
                        // exception, including a null result, falls back to the generic error
                        // message.
                        ErrorResponse error = (ErrorResponse) ApiClient.getInstance().getRetrofit()
                                .responseBodyConverter(ErrorResponse.class, ErrorResponse.class.getAnnotations())
                                .convert(response.errorBody());
                        toastMessage.setValue(error.getErrorMessage());
                    } catch (Exception e) {
                        toastMessage.setValue(StringResources.getString(R.string.ERROR_GENERIC));
                    }
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                loadingMessage.setValue("");
                // A null throwable is logged as an empty message.
                logFailure(t != null ? t.getMessage() : "");
                // A timeout shows the internet error message, and every other failure shows the
                // generic one.
                if (t instanceof SocketTimeoutException) {
                    toastMessage.setValue(StringResources.getString(R.string.ERROR_INTERNET_GENERIC));

                } else {
                    toastMessage.setValue(StringResources.getString(R.string.ERROR_GENERIC));
                }
            }
        });
    }

    /**
     * Leaves verifyMethod and loadingMessage untouched. otpSent becomes true only on exactly HTTP
     * 200; every other status and every network failure set it to false together with a toast.
     */
    public void sendOtp(String phone, String country) {
        ChangeLogRepository changeLogRepository = (ChangeLogRepository) SyncManager.Companion.getInstance(VCreditApp.getAppContext());
        changeLogRepository.requestOtp(country, phone).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    otpSent.setValue(true);
                    toastMessage.setValue(StringResources.getString(R.string.otp_sent_success));
                } else {
                    otpSent.setValue(false);
                    toastMessage.setValue(StringResources.getString(R.string.otp_couldnt_send));
                }
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                otpSent.setValue(false);
                if (t instanceof SocketTimeoutException) {
                    toastMessage.setValue(StringResources.getString(R.string.ERROR_INTERNET_GENERIC));
                } else {
                    toastMessage.setValue(StringResources.getString(R.string.ERROR_GENERIC));
                }
            }
        });

    }
}
