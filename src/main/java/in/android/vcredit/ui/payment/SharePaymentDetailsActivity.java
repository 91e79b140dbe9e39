/*
 * Lets the user share their payment link by SMS, WhatsApp or a generic share sheet. initViews
 * first takes the link from SettingsCache. If none is cached, it builds a UPI link with amount 0.0
 * and passes it to createReferralLink. onClick builds one message from the link and the business
 * name, then hands it to the chosen channel and closes the screen. A failed WhatsApp share shows a
 * toast and leaves the screen open.
 */
package in.android.vcredit.ui.payment;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.ui.e.h.ReminderMessageActivity2;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.WhatsAppShare;

public class SharePaymentDetailsActivity extends ReminderMessageActivity2 {

    private String paymentLink = "";

    @Override
    protected void initViewModel() {
        // Only records the open event; no view model is assigned here.
        AnalyticsTracker.trackSimpleEvent("SHARE_PAYMENT_DETAILS_OPEN");
    }

    @Override
    protected void initViews() {
        super.initViews();
        paymentLink = SettingsCache.getInstance().getPaymentLink();
        if (TextUtils.isEmpty(paymentLink)) {
            paymentLink = ShareHelper.buildUpiLink(0.0);
            ShareHelper.createReferralLink(this, paymentLink);
        }
        shareHeading.setText(getString(R.string.label_share_payment_link));
    }

    @Override
    public void onClick(View v) {
        // The message is built on every click, including a tap on viewGradeOut, which only closes
        // the screen.
        String message = getString(R.string.message_share_payment_link, paymentLink, ShareHelper.getBusinessName());
        switch (v.getId()) {
            case R.id.tvSms:
            case R.id.ivSms:
                AnalyticsTracker.trackEventValue("SHARE_PAYMENT_DETAILS_CLICKED_SHARE", "SMS");
                SmsSender.sendSms(this, "", message, false);
                onBackPressed();
                break;
            case R.id.tvWhatsApp:
            case R.id.ivWhatsApp:
                AnalyticsTracker.trackEventValue("SHARE_PAYMENT_DETAILS_CLICKED_SHARE", "WHATSAPP");
                try {
                    // onBackPressed sits inside the try, so the screen stays open when the
                    // WhatsApp share throws.
                    WhatsAppShare.shareFileViaWhatsApp(this, "", null, message);
                    onBackPressed();
                } catch (Exception e) {
                    Toast.makeText(this, StatusCode.ERROR_GENERIC.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tvMore:
            case R.id.ivMore:
                AnalyticsTracker.trackEventValue("SHARE_PAYMENT_DETAILS_CLICKED_SHARE", "MORE");
                ShareHelper.shareReferralInvite(this, getString(R.string.make_payment_via_upi), message);
                onBackPressed();
                break;

            case R.id.viewGradeOut:
                onBackPressed();
                break;
        }
    }
}
