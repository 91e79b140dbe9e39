/*
 * Shows a share sheet for a PDF report by reusing the reminder-message screen's layout, with its
 * SMS option relabelled as Gmail. readIntentExtras fills in the file path, display name and
 * WhatsApp receiver from the launching intent, and initViews puts the name into the heading.
 * onClick sends the file through WhatsApp, Gmail or ShareHelper's email-with-attachment path. Each
 * send option logs an analytics event with its channel name first and closes the sheet once the
 * send call returns.
 */
package in.android.vcredit.ui.report.sharePdf;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.ui.e.h.ReminderMessageActivity2;
import in.android.vcredit.util.ReportMessageBuilder;
import in.android.vcredit.util.WhatsAppShare;
import in.android.vcredit.i.t.ShareHelper;

import java.io.File;

public class SharePdfActivity extends ReminderMessageActivity2 {

    /**
     * All three fields stay null when their intent extra is absent.
     */
    private String pdfAddress = null;
    private String pdfReceiver;
    private String pdfName;


    /**
     * No view model is used here; all state comes from the intent extras.
     */
    @Override
    protected void initViewModel() {
    }

    @Override
    protected void initViews() {
        super.initViews();
        shareHeading.setText(getString(R.string.share_pdf_report_with_value, pdfName));
        smsIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_gmail));
        smsLabel.setText(getString(R.string.gmail));
    }

    @Override
    public void onClick(View view) {
        // Built before the switch, so the message is also computed for a viewGradeOut tap that
        // only closes the screen.
        String shareMessage = ReportMessageBuilder.getMessage(null);
        switch (view.getId()) {
            case R.id.ivWhatsApp:
            case R.id.tvWhatsApp:
                // If anything in this block throws, onBackPressed is skipped and the sheet stays
                // open with no message shown.
                try {
                    AnalyticsTracker.trackEventValue("PDF_PREVIEW_BUTTON_CLICKED_SHARE", "WHATSAPP");
                    File file = new File(pdfAddress);
                    WhatsAppShare.shareFileViaWhatsApp(this, pdfReceiver, file, shareMessage);
                    onBackPressed();
                } catch (Exception e) {
                }
                break;
            case R.id.ivSms:
            case R.id.tvSms:
                try {
                    AnalyticsTracker.trackEventValue("PDF_PREVIEW_BUTTON_CLICKED_SHARE", "GMAIL");
                    ShareHelper.sendViaGmail(pdfName, shareMessage, "", this, ShareHelper.TYPE_PDF, new File(pdfAddress));
                    onBackPressed();
                } catch (Exception e) {
                    // Reached for any exception from building the File or sending, and the sheet
                    // stays open behind the toast.
                    Toast.makeText(this, getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ivMore:
            case R.id.tvMore:
                AnalyticsTracker.trackEventValue("PDF_PREVIEW_BUTTON_CLICKED_SHARE", "MORE");
                ShareHelper.sendEmailWithAttachment(pdfAddress, pdfName, shareMessage, "", this, ShareHelper.TYPE_PDF);
                onBackPressed();
                break;
            // A tap on viewGradeOut only closes the screen, with no event logged.
            case R.id.viewGradeOut:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_pdf_address")) {
                pdfAddress = intent.getStringExtra("extra_pdf_address");
            }
            if (intent.hasExtra("extra_pdf_name")) {
                pdfName = intent.getStringExtra("extra_pdf_name");
            }
            if (intent.hasExtra("extra_pdf_receiver")) {
                pdfReceiver = intent.getStringExtra("extra_pdf_receiver");
            }
        }
    }
}
