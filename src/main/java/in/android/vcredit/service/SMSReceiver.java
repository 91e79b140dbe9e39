/*
 * Receives SMS Retriever broadcasts, takes the first standalone four-digit number from a
 * successfully retrieved message and passes it to the registered OtpListener.
 */
package in.android.vcredit.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import in.android.vcredit.util.CrashReporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Static, so a listener set through either setter is seen by every receiver instance,
     * including ones the system creates.
     */
    static OtpListener otpListener;

    public void setOtpListener(OtpListener listener) {
        this.otpListener = listener;
    }

    public void registerOtpListener(OtpListener listener) {
        otpListener = listener;
    }

    public interface OtpListener {
        void onOtpReceived(String otp);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // Any status other than SUCCESS, such as a timeout, is ignored.
            if (extras != null && ((Status) extras.get(SmsRetriever.EXTRA_STATUS)).getStatusCode() == CommonStatusCodes.SUCCESS) {
                try {
                    Object object = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    if (object instanceof String) {
                        String otpMessage = (String) object;
                        if (!TextUtils.isEmpty(otpMessage) && !TextUtils.isEmpty(otpMessage)) {
                            // \b[0-9]{4}\b matches exactly four digits set off by word boundaries:
                            // "Your code is 4821." gives "4821", while "123456" gives no match.
                            Pattern pattern = Pattern.compile("\\b[0-9]{4}\\b");
                            Matcher matcher = pattern.matcher(otpMessage);
                            if (matcher.find()) {
                                // With no listener registered, this call throws and the exception
                                // is recorded by the catch below.
                                otpListener.onOtpReceived(matcher.group());
                            }
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.recordException(e);
                }
            }
        }
    }
}
