/*
 * A persisted, network-requiring job that loads the parties due for an SMS from today's date and
 * adds overdue interest and fees to each party's due amount. It then builds a reminder message,
 * clears the party's send-SMS date and hands the message to SmsSender, one party at a time.
 */
package in.android.vcredit.service;

import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SendSmsReminderJob extends Job {

    protected SendSmsReminderJob() {
        super(createParams());
    }

    private static Params createParams() {
        // Priority 2.
        Params params = new Params(2);
        params.requireNetwork();
        // Persisted, so the queued job survives an app restart.
        params.persist();
        // Only one queued instance with this id can exist.
        params.singleInstanceBy("SendSMSReminderJob");
        params.addTags(new String[]{"SendSMSReminderJob"});

        return params;
    }

    public void sendPaymentReminder(int partyId, String partyName, double dueAmount, String partyPhone) {

        // Fetches the party's transactions of the listed types; only overdue ones change the
        // amount below.
        List<Transaction> transactions = DatabaseHelper.getInstance().getTransactionsByTypesAndRate(partyId, Arrays.asList(3), true);
        ArrayList<Transaction> interestTxns = new ArrayList<>(transactions);

        for (Transaction txn : interestTxns) {
            // Example: due 1000 with an overdue transaction whose interest is 50 and fee 10 gives
            // 1000 + 60 = 1060.
            if (in.android.vcredit.a.Transaction.isOverdue(txn)) {
                // computeInterestNow returns a pair whose first element is the interest amount,
                // unboxed from Double.
                double computedAmount = (Double) in.android.vcredit.a.Transaction.computeInterestNow(txn).first;
                double feesAmount = txn.getFee();
                double totalAmount = computedAmount + feesAmount;
                dueAmount += totalAmount;
            }
        }

        List<SendSMSRequest.MessageModel> smsRequest = new ArrayList<>();

        // The message is built after the loop, so it carries the amount with interest and fees
        // included.
        String message = ShareHelper.buildReminderMessage(partyName, dueAmount, "");

        SendSMSRequest.MessageModel partyMessageModel = new SendSMSRequest.MessageModel(partyId, "Payment Reminder", message, dueAmount);
        smsRequest.add(partyMessageModel);

        try {
            // The party's send-SMS date is cleared before sending; a failure here is only
            // recorded, so it does not fail the job or stop the other parties.
            DatabaseHelper.getInstance().setPartyReminderDate(partyId, null, "date_send_sms_on");

            SmsSender.sendSms(smsRequest, false, null);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    @Override
    public void onAdded() {
        Log.d("SendSMSReminderJob", "Job added to queue. Single Instance ID: " + getSingleInstanceId());
    }

    @Override
    public void onRun() throws Throwable {
        try {
            Log.d("SendSMSReminderJob", "Job running. Single Instance ID: " + getSingleInstanceId());

            // Each value list holds the phone number, due amount and full name by position. A
            // different layout throws a cast error that the catch below records and rethrows, which
            // fails the run so the remaining parties are retried.
            Map<Integer, List> partyMap = DatabaseHelper.getInstance().getPartiesDueSms(in.android.vcredit.util.DateUtils.parseDateTime(in.android.vcredit.util.DateUtils.formatStartOfDay(Calendar.getInstance().getTime())));
            for (int partyId : partyMap.keySet()) {
                List partyDataList = partyMap.get(partyId);
                String partyName = (String) partyDataList.get(2);
                double dueAmount = (double) partyDataList.get(1);
                String partyPhone = (String) partyDataList.get(0);
                sendPaymentReminder(partyId, partyName, dueAmount, partyPhone);
            }

        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            // Rethrowing makes the job library treat this run as failed.
            throw e;
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        return null;
    }

    @Override
    protected void onCancel(int cancelReason, Throwable throwable) {
        // Logs the cancel reason code supplied by the job library.
        Log.d("SendSMSReminderJob", "Job cancelled to queue. Single Instance ID: " + getSingleInstanceId() + " cancel id: " + cancelReason);
    }
}
