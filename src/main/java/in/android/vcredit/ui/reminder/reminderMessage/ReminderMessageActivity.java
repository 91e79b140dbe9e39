/*
 * Shows one reminder card and shares it by SMS, by email with an image of the card, or by
 * WhatsApp. The card is either a payment reminder for a party's balance (type 0) or a single
 * transaction (type 1). readIntentExtras reads the type, balance and party or transaction from the
 * intent. initViews relies on those fields to fill the card and to set the party's email and
 * phone. onClick builds the text through prepareMessage before each share. The SMS path can detour
 * through AddMobileNumberActivity, and onActivityResult then reads the saved number and clicks
 * smsLabel again.
 */
package in.android.vcredit.ui.reminder.reminderMessage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.WhatsAppShare;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;
import in.android.vcredit.ui.e.h.ReminderMessageActivity2;
import in.android.vcredit.ui.party.editMobileNumber.AddMobileNumberActivity;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class ReminderMessageActivity extends ReminderMessageActivity2 implements View.OnClickListener {

    private ImageView reminderIcon2;
    private TextView partyNameView, partyNumberView, reminderTextView, reminderAmountView, reminderDateView;

    /**
     * Set to "PARTY" or "TRANSACTION" and sent with every analytics click as the source.
     */
    private String reminderSource = "";
    private String messageText = "";
    private String partyEmail = "";
    /**
     * Empty until initViews copies the party's mobile; an empty value can start the add-number
     * flow on SMS.
     */
    private String phoneNumber = "";

    /**
     * Stays 0 when the intent has no type extra, so such intents are handled as party payment
     * reminders.
     */
    private int reminderType;
    private int partyId;

    /**
     * Falls back to 0.00 when the balance extra is missing; it feeds both the card amount and the
     * message text.
     */
    private double partyBalance;
    private Transaction transactionReminder;

    private Party party;

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("_extra_reminder_type")) {
                reminderType = intent.getIntExtra("_extra_reminder_type", 0);
            }

            if (intent.hasExtra("_extra_party_balance")) {
                partyBalance = intent.getDoubleExtra("_extra_party_balance", 0.00);
            }

            // A type other than 0 or 1 sets neither party nor transactionReminder, and initViews
            // then skips the card-specific setup.
            if (reminderType == 0) {
                reminderSource = "PARTY";

                String clickSource = "";
                if (intent.hasExtra("CLICK_SOURCE")) {
                    clickSource = intent.getStringExtra("CLICK_SOURCE");
                }
                AnalyticsTracker.trackClick("REMINDER_SCREEN_OPEN", reminderSource, clickSource);

                // partyId is -1 when the extra is absent, and the party is looked up by that id at
                // once.
                partyId = intent.getIntExtra("_extra_party_id", -1);
                party = NameCache.getInstance().getById(partyId);

            } else if (reminderType == 1) {
                reminderSource = "TRANSACTION";

                String clickSource = "";
                if (intent.hasExtra("CLICK_SOURCE")) {
                    clickSource = intent.getStringExtra("CLICK_SOURCE");
                }
                AnalyticsTracker.trackClick("REMINDER_SCREEN_OPEN", reminderSource, clickSource);

                // Only the party id is taken here; the Party itself is fetched from NameCache in
                // initViews.
                transactionReminder = intent.getParcelableExtra("_extra_transaction_reminder_model");
                partyId = transactionReminder.getPartyId();
            }
        }
    }

    /**
     * Left empty, so this screen creates no view model.
     */
    @Override
    protected void initViewModel() {
    }

    @Override
    protected void initViews() {
        super.initViews();

        reminderIcon2 = findViewById(R.id.ivReminderIcon);
        partyNameView = findViewById(R.id.tvPartyName);
        partyNumberView = findViewById(R.id.tvPartyNumber);
        reminderTextView = findViewById(R.id.tvReminderText);
        reminderAmountView = findViewById(R.id.tvReminderAmount);
        reminderDateView = findViewById(R.id.tvReminderDate);

        String company_name = SettingsCache.getInstance().getCompanyName();
        // When no business name is set, a hint string is shown in its place.
        company_name = TextUtils.isEmpty(company_name) ? getString(R.string.hint_business_name_without_translation) : company_name;

        String company_number = SettingsCache.getInstance().getCompanyVerifiedContact();
        int icon = SettingsCache.getInstance().getCompanyLogoId();

        partyNameView.setText(company_name);
        partyNumberView.setText(company_number);

        // A logo id of -1 is treated as no logo, and the icon keeps whatever image the layout
        // gives it.
        if (icon != -1) {
            Bitmap bmp = RecordConverter.getBitmap(icon);
            reminderIcon2.setImageBitmap(bmp);
        }

        if (reminderType == 1) {
            shareHeading.setText(getString(R.string.share_transaction));

            // The party is resolved here because readIntentExtras stored only the transaction's
            // party id for this type.
            party = NameCache.getInstance().getById(transactionReminder.getPartyId());
            partyEmail = party.getEmail();
            phoneNumber = party.getMobile();

            reminderAmountView.setText(AmountFormatter.formatAmount(transactionReminder.getAmount()));
            reminderDateView.setText(getString(R.string.label_on_date, DateUtils.formatDate(transactionReminder.getDate(), Locale.ENGLISH)));

            String reminderTextLabel = "";
            // Each known transaction type picks a label; any other type leaves the label empty.
            switch (transactionReminder.getType()) {
                case 3: {
                    reminderTextLabel = getString(R.string.you_received_credit);
                    break;
                }

                case 0: {
                    reminderTextLabel = getString(R.string.you_paid);
                    break;
                }

                case 2: {
                    reminderTextLabel = getString(R.string.you_received_payment);
                    break;
                }

                case 1: {
                    reminderTextLabel = getString(R.string.you_gave_credit);
                    break;
                }
            }

            reminderTextView.setText(reminderTextLabel);

        } else if (reminderType == 0) {
            shareHeading.setText(getString(R.string.share_payment_reminder));

            // For party reminders the Party object was already loaded in readIntentExtras.
            partyEmail = party.getEmail();
            phoneNumber = party.getMobile();

            reminderAmountView.setText(AmountFormatter.formatAmount(partyBalance));
            // The date shown is the current time at screen creation, so the balance reads as "as
            // of" today.
            reminderDateView.setText(getString(R.string.label_as_of_date, DateUtils.formatCalendar(Calendar.getInstance())));
            reminderTextView.setText(getString(R.string.label_payment_reminder));
        }
    }


    @Override
    public void onClick(View v) {
        // An exception anywhere in a share path shows a generic toast and skips onBackPressed, so
        // the screen stays open.
        try {
            switch (v.getId()) {

                case R.id.ivSms:
                case R.id.tvSms: {

                    AnalyticsTracker.trackClick("REMINDER_BUTTON_CLICKED_SHARE", "SMS", reminderSource);

                    // The phone check runs only when a business name is set. With state 0 the
                    // preference becomes 2 and the check is skipped, so that send goes ahead even
                    // with no number. Later sends with no number open the add-number screen
                    // instead.
                    int reminder_state = AppPreferences.getInstance().getInt("SP_REMINDER_MESSAGE_STATE", 0);
                    if (!TextUtils.isEmpty(SettingsCache.getInstance().getCompanyName())) {
                        if (reminder_state != 0) {

                            if(TextUtils.isEmpty(phoneNumber)) {
                                Intent addNumberIntent = new Intent(ReminderMessageActivity.this, AddMobileNumberActivity.class);
                                addNumberIntent.putExtra("_extra_party_id", partyId);
                                // Request code 1010 is the one onActivityResult waits for; the
                                // return skips both the send and the close.
                                startActivityForResult(addNumberIntent, 1010);
                                overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                                return;
                            }

                        } else {

                            AppPreferences.getInstance().setInt("SP_REMINDER_MESSAGE_STATE", 2);

                        }
                    }

                    // All three share paths set this flag before building the message.
                    AppPreferences.getInstance().setBoolean("SP_FIRST_PAYMENT_REMINDER_SENT", true);

                    prepareMessage(false);
                    SmsSender.sendSms(ReminderMessageActivity.this, phoneNumber, messageText, true);

                    onBackPressed();
                    break;
                }

                case R.id.ivMore:
                case R.id.tvMore: {

                    AppPreferences.getInstance().setBoolean("SP_FIRST_PAYMENT_REMINDER_SENT", true);

                    AnalyticsTracker.trackClick("REMINDER_BUTTON_CLICKED_SHARE", "MORE", reminderSource);

                    prepareMessage(false);
                    String captureTillDate = "Reminder";
                    // The card layout is captured to a file, and its canonical path, the subject,
                    // the message and partyEmail go to the email share. An IOException here falls
                    // to the catch block.
                    in.android.vcredit.i.t.ShareHelper.sendEmailWithAttachment(in.android.vcredit.i.t.ShareHelper.captureViewToFile(reminderLayout).getCanonicalPath(), captureTillDate, messageText, partyEmail, ReminderMessageActivity.this,
                            in.android.vcredit.i.t.ShareHelper.TYPE_IMAGE);

                    onBackPressed();
                    break;
                }

                case R.id.ivWhatsApp:
                case R.id.tvWhatsApp: {

                    AppPreferences.getInstance().setBoolean("SP_FIRST_PAYMENT_REMINDER_SENT", true);

                    AnalyticsTracker.trackClick("REMINDER_BUTTON_CLICKED_SHARE", "WHATSAPP", reminderSource);

                    prepareMessage(false);
                    // The image is captured after prepareMessage, and WhatsApp gets the file
                    // together with the party's number and the text.
                    File share_file = in.android.vcredit.i.t.ShareHelper.captureViewToFile(reminderLayout);
                    WhatsAppShare.shareFileViaWhatsApp(ReminderMessageActivity.this, phoneNumber, share_file, messageText);

                    onBackPressed();
                    break;
                }

                // Tapping the greyed-out area closes the screen without sharing.
                case R.id.viewGradeOut: {
                    onBackPressed();
                    break;
                }
            }
        }
        catch (Exception e) {
            Toast.makeText(this, getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The model reaches SmsSender only when ShareHelper reports a network; offline, nothing is
     * sent and no error is shown.
     */
    private void shareMessage(SendSMSRequest.MessageModel message, boolean share) {
        if (ShareHelper.isNetworkAvailable(this)) {
            SmsSender.sendSms(this, message, false, false);
        }
    }

    // Builds the reminder text; a referral link is added only when generate_referral is false.
    private void prepareMessage(boolean generate_referral) {
        String link = "";
        String referral = "";

        // Every call in this class passes false, so a referral code is always generated and added
        // to the party reminder text.
        if (!generate_referral) {
            referral = ShareHelper.generateReferralCode();
            link = "https://ledger.example/udhaar-khata/" + referral;
        }

        String title = "";
        // Type 1 uses the transaction text; every other type, including 0, uses the party reminder
        // with the link.
        if (reminderType == 1) {
            messageText = ShareHelper.buildTransactionMessage(transactionReminder, partyBalance);
            title = "Transaction Share";
        } else {
            messageText = ShareHelper.buildReminderMessage(party.getName(), partyBalance, link);
            title = "Payment Reminder";
        }

        // This model also carries the referral code and balance, and it is sent through
        // shareMessage separately from the share the user picked.
        SendSMSRequest.MessageModel message = new SendSMSRequest.MessageModel(party , title, messageText, referral, partyBalance);
        shareMessage(message, generate_referral);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result goes straight to the superclass.
        if (requestCode == 1010 && resultCode == RESULT_OK) {
            Intent result = new Intent();
            if (data.hasExtra("extra_is_phone_number_saved")) {
                boolean isNumberSaved = data.getBooleanExtra("extra_is_phone_number_saved", false);
                // When a number was saved, RESULT_OK is set, the new mobile is reread from
                // NameCache, and smsLabel is clicked programmatically.
                if (isNumberSaved) {
                    setResult(RESULT_OK, result);
                    phoneNumber = NameCache.getInstance().getById(partyId).getMobile();
                    smsLabel.performClick();
                } else {
                    // When no number was saved, the SMS goes out with whatever phoneNumber holds,
                    // and the screen closes.
                    prepareMessage(false);
                    SmsSender.sendSms(ReminderMessageActivity.this, phoneNumber, messageText, true);
                    onBackPressed();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
