/*
 * Shows a share sheet that invites others to the app. Each tap on a channel builds a referral
 * message around the stored app share link and logs the channel. The message then goes to a
 * generic share, SMS or WhatsApp helper, and the screen closes. Opening the screen logs where the
 * user came from. Layout and click wiring come from the parent reminder screen.
 */
package in.android.vcredit.ui.shareVcredit;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.ui.e.h.ReminderMessageActivity2;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.WhatsAppShare;

public class ShareVCreditActivity extends ReminderMessageActivity2 {
    /**
     * Left empty because this screen reads only resources and preferences and needs no view model.
     */
    @Override
    protected void initViewModel() {
    }

    @Override
    protected void initViews() {
        super.initViews();
        shareHeading.setText(getString(R.string.label_setting_share_vcredit));
    }

    @Override
    public void onClick(View v) {
        // Built once before the switch so every channel sends the same text with the current share
        // link.
        String msg = getString(R.string.vcredit_referral_message, AppPreferences.getInstance().getAppShareLink());
        switch (v.getId()) {
            case R.id.ivMore:
            case R.id.tvMore:
                AnalyticsTracker.trackEventValue("SHARE_VCREDIT_BUTTON_CLICKED_SHARE", "MORE");
                ShareHelper.shareReferralInvite(this, getString(R.string.invitation_to_vcredit), msg);
                onBackPressed();
                break;
            case R.id.ivSms:
            case R.id.tvSms:
                AnalyticsTracker.trackEventValue("SHARE_VCREDIT_BUTTON_CLICKED_SHARE", "SMS");
                SmsSender.sendSms(ShareVCreditActivity.this, "", msg, false);
                onBackPressed();
                break;
            case R.id.ivWhatsApp:
            case R.id.tvWhatsApp:
                AnalyticsTracker.trackEventValue("SHARE_VCREDIT_BUTTON_CLICKED_SHARE", "WHATSAPP");
                // If WhatsApp sharing throws, a generic error toast is shown and onBackPressed is
                // skipped, so the sheet stays open for another channel.
                try {
                    WhatsAppShare.shareFileViaWhatsApp(ShareVCreditActivity.this, "", null, msg);
                    onBackPressed();
                } catch (Exception e) {
                    Toast.makeText(ShareVCreditActivity.this, StatusCode.ERROR_GENERIC.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            // This view only closes the screen and logs no share event.
            case R.id.viewGradeOut:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        // The source is logged as an empty string when there is no intent or no CLICK_SOURCE
        // extra.
        AnalyticsTracker.trackEventValue("SHARE_VCREDIT_SCREEN_OPEN", intent != null && intent.hasExtra("CLICK_SOURCE") ? intent.getStringExtra("CLICK_SOURCE") : "");
    }
}
