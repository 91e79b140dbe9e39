/*
 * Builds the JSON body for sending payment reminders: one company block plus a list of per-party
 * messages, each written by Gson under the snake_case keys on its fields. The company block is
 * filled from settings when the object is constructed. The message list either comes in through
 * the constructor or is rebuilt by buildMessages from a map of party id to outstanding amount.
 * Each message takes the party's name, contact and amount, normalizes the phone, and attaches a
 * recent-transaction summary from buildTransactionDetails. That summary also adds a balancing line
 * for whatever the listed transactions don't explain.
 */
package in.android.vcredit.sync.changelog.remote.model;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Transaction;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.a.Party;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SendSMSRequest {

    /**
     * Captured once at construction, so later settings changes do not reach an existing request.
     */
    @SerializedName("company_details")
    @Keep
    private CompanyDetails companyDetails;

    @SerializedName("msg_list")
    @Keep
    private List<MessageModel> messageList;

    /**
     * Leaves messageList null until buildMessages fills it.
     */
    public SendSMSRequest() {
        companyDetails = buildCompanyDetails();
    }

    /**
     * Strips every non-digit; null or empty input comes back unchanged, and input with no digits
     * at all comes back as an empty string. In India, the last ten digits get a 91 prefix: "+91
     * 98765-43210" gives digits 919876543210, last ten 9876543210, result 919876543210, while a
     * short 12345 keeps all its digits and becomes 9112345. Other countries get the bare digits.
     */
    private static String normalizePhone(String rawPhone) {
        if (TextUtils.isEmpty(rawPhone)) return rawPhone;
        String digits = rawPhone.replaceAll("[^0-9]", "");
        if (TextUtils.isEmpty(digits)) return digits;
        if (SettingsCache.getInstance().isIndiaCountry()) {
            // keep the last ten digits behind the "91" prefix
            digits = "91" + digits.substring(Math.max(0, digits.length() - 10));
        }
        return digits;
    }

    /**
     * Replaces messageList with a fresh list holding one message per map key and returns that same
     * list; message order follows the HashMap's key iteration, which is not fixed. Each party is
     * looked up by id in NameCache.
     */
    public List<MessageModel> buildMessages(HashMap<Integer, Double> outstandingMap) {
        messageList = new ArrayList<>();
        Set<Integer> partyIds = outstandingMap.keySet();
        for (int partyId : partyIds) {
            Party party = NameCache.getInstance().getById(partyId);
            // The mapped amount, not the party's stored balance, sets the due total, the UPI link
            // and the message text.
            double outstanding = outstandingMap.get(partyId);
            MessageModel messageModel = new MessageModel();
            messageModel.setPartyId(party.getPartyId());
            messageModel.setPartyName(party.getName());
            String partyPhone = party.getMobile();
            messageModel.setPartyPhone(normalizePhone(partyPhone));
            messageModel.setPartyEmail(party.getEmail());
            messageModel.setTotalAmountDue(AmountFormatter.formatAmount(outstanding));
            // Stamped with the current time, not with any transaction date.
            messageModel.setDate(DateUtils.formatCalendar(Calendar.getInstance()));
            // The 0.0001 threshold treats zero, negative and rounding-sized amounts as nothing
            // owed and leaves the link empty; 250.0 gets a link, 0.00005 does not.
            String upiLink = outstanding > 0.0001 ? ShareHelper.buildUpiLink(outstanding) : "";
            messageModel.setUpiLink(upiLink);
            String messageType = "Payment Reminder";
            messageModel.setReminderType(messageType);
            messageModel.setPartyMessage(ShareHelper.buildReminderMessage(party.getName(), outstanding, ""));
            // The summary starts from the party's stored balance, which can differ from the mapped
            // amount used above.
            messageModel.setTransactionDetails(buildTransactionDetails(party));
            messageList.add(messageModel);
        }
        return messageList;
    }

    /**
     * Stores the caller's list reference directly and builds the company block the same way as the
     * no-argument constructor.
     */
    public SendSMSRequest(List<MessageModel> messageList) {
        this.messageList = messageList;
        companyDetails = buildCompanyDetails();
    }

    /**
     * Resolves the party by id and delegates to buildTransactionDetails.
     */
    public static List<TransactionDetails> fetchTransactionDetails(int partyId) {
        Party party = NameCache.getInstance().getById(partyId);
        return buildTransactionDetails(party);
    }

    /**
     * Contact details follow a priority: the stored mobile (with whatever email is stored), else
     * the stored email with an empty mobile, else the verified login contact placed by login type.
     * Payment details work the same way: a bank account wins over a UPI id, and only the chosen
     * kind is filled, with the others set to empty strings. Every field of the returned object
     * ends up set.
     */
    public CompanyDetails buildCompanyDetails() {
        CompanyDetails companyObject = new CompanyDetails();
        companyObject.setCompanyName(ShareHelper.getBusinessName());
        int loginType = AppPreferences.getInstance().getLoginType();
        String verifiedContact = SettingsCache.getInstance().getCompanyVerifiedContact();
        String companyMobile = SettingsCache.getInstance().getCompanyMobile();
        String companyEmail = SettingsCache.getInstance().getCompanyEmail();
        if (!TextUtils.isEmpty(companyMobile)) {
            companyObject.setCompanyMobile(companyMobile);
            companyObject.setCompanyEmail(companyEmail);
        } else if (!TextUtils.isEmpty(companyEmail)) {
            companyObject.setCompanyMobile("");
            companyObject.setCompanyEmail(companyEmail);
        } else {
            // login type 2 means the verified contact is an e-mail address
            companyObject.setCompanyMobile(loginType != 2 ? verifiedContact : "");
            companyObject.setCompanyEmail(loginType != 2 ? "" : verifiedContact);
        }
        // The logo bitmap loaded by the stored logo id is sent inline as a data URI string.
        companyObject.setCompanyLogo(ShareHelper.bitmapToDataUri(RecordConverter.getBitmap(SettingsCache.getInstance().getCompanyLogoId())));

        // Raw Pair read as account number first and IFSC code second, both cast to String.
        Pair bankAccount = SettingsCache.getInstance().getBankAccount();
        String upiId = SettingsCache.getInstance().getUpiId();
        if (bankAccount != null) {
            companyObject.setBankAccountNumber((String) bankAccount.first);
            companyObject.setIfscCode((String) bankAccount.second);
            companyObject.setUpiVpa("");
        } else if (!TextUtils.isEmpty(upiId)) {
            companyObject.setBankAccountNumber("");
            companyObject.setIfscCode("");
            companyObject.setUpiVpa(upiId);
        } else {
            companyObject.setBankAccountNumber("");
            companyObject.setIfscCode("");
            companyObject.setUpiVpa("");
        }
        return companyObject;
    }

    /**
     * Lists the party's latest transactions, limited by the reminder transaction count setting,
     * and walks the balance back through them to find what was owed before them. From a balance of
     * 500, a type 2 entry of 300 leaves 200, which is then added as a type 5 line; a type 1 entry
     * of 100 would instead raise it to 600.
     */
    public static List<TransactionDetails> buildTransactionDetails(Party party) {
        double outstanding = party.getBalance();
        List<TransactionDetails> transactionDetails = new ArrayList<>();
        int latestDueTxnCount = SettingsCache.getInstance().getPaymentReminderTxnCount();
        List<Transaction> txns = DatabaseHelper.getInstance().getTransactionsForPartyLimited(DatabaseHelper.getInstance().getReadableDatabase(), party.getPartyId(), latestDueTxnCount);
        // Each transaction becomes one entry, in the order the database call returns them, with
        // amount, date, note and numeric type all turned into strings.
        for (Transaction txn : txns) {
            TransactionDetails transaction = new TransactionDetails();
            double amount = txn.getAmount();
            transaction.setAmount(AmountFormatter.formatAmount(amount));
            transaction.setDate(DateUtils.formatDate(txn.getDate()));
            transaction.setNote(txn.getDescription());
            transaction.setType(String.valueOf(txn.getType()));
            transactionDetails.add(transaction);
            int txnType = txn.getType();
            // types 2 and 3 raise the balance, all others lower it, so backing them out reverses that
            if (txnType == 3 || txnType == 2) {
                outstanding -= amount;
            } else {
                outstanding += amount;
            }
        }
        // remaining balance not covered by the listed transactions: type 5 if positive, else 4
        if (outstanding != 0) {
            TransactionDetails transaction = new TransactionDetails();
            // This line's amount goes through formatCurrency, while the listed transactions use
            // formatAmount.
            transaction.setAmount(AmountFormatter.formatCurrency(outstanding).toString());
            transaction.setNote("");
            transaction.setDate("");
            if (outstanding > 0) {
                transaction.setType(String.valueOf(5));
            } else {
                transaction.setType(String.valueOf(4));
            }
            transactionDetails.add(transaction);
        }
        return transactionDetails;
    }

    /**
     * One reminder entry in msg_list; its fields are filled either through setters, as
     * buildMessages does, or all at once by the constructors.
     */
    public static class MessageModel {

        public MessageModel() {
        }

        /**
         * Resolves the party through NameCache before delegating.
         */
        public MessageModel(int partyId, String reminderType, String partyMessage, double outstanding) {
            this(NameCache.getInstance().getById(partyId), reminderType, partyMessage, outstanding);
        }

        /**
         * Delegates with an empty urlId.
         */
        public MessageModel(Party party, String messageType, String partyMessage, double outstanding) {
            this(party, messageType, partyMessage, "", outstanding);
        }

        /**
         * Fills every serialized field from the party and the given amount: the formatted due
         * total, the current date, a UPI link only above 0.0001, and the party's recent
         * transactions, for which fetchTransactionDetails looks the party up again by id.
         */
        public MessageModel(Party party, String messageType, String partyMessage, String urlId, double outstanding) {
            partyId = party.getPartyId();
            partyName = party.getName();
            String partyPhone = party.getMobile();
            this.partyPhone = partyPhone;
            partyEmail = party.getEmail();
            totalAmountDue = AmountFormatter.formatAmount(outstanding);
            date = DateUtils.formatCalendar(Calendar.getInstance());
            upiLink = outstanding > 0.0001 ? ShareHelper.buildUpiLink(outstanding) : "";
            reminderType = messageType;
            this.urlId = urlId;
            // Normalized once here, the same way buildMessages does it.
            this.partyPhone = normalizePhone(this.partyPhone);
            this.partyMessage = partyMessage;
            transactionDetails = fetchTransactionDetails(partyId);
        }

        @SerializedName("id")
        @Keep
        private int partyId;

        @SerializedName("party_name")
        @Keep
        private String partyName;

        @SerializedName("phone")
        @Keep
        private String partyPhone;

        @SerializedName("party_email")
        @Keep
        private String partyEmail;

        @SerializedName("total_amount_due")
        @Keep
        private String totalAmountDue;

        @SerializedName("date")
        @Keep
        private String date;

        @SerializedName("upi_link")
        @Keep
        private String upiLink;

        @SerializedName("type")
        @Keep
        private String reminderType;

        @SerializedName("url_id")
        @Keep
        private String urlId;

        @SerializedName("msg")
        @Keep
        private String partyMessage;

        @SerializedName("transaction_details")
        @Keep
        private List<TransactionDetails> transactionDetails;

        /**
         * Set only through setIndex and read back through getTxnType; it has no SerializedName of
         * its own.
         */
        private int index;

        /**
         * Returns the date stamped when the message was built, not a transaction date.
         */
        public String getTxnDate() {
            return date;
        }

        public void setPartyEmail(String partyEmail) {
            this.partyEmail = partyEmail;
        }


        public String getPartyName() {
            return partyName;
        }

        public void setPartyName(String partyName) {
            this.partyName = partyName;
        }

        /**
         * Returns the formatted due total as text, not a number.
         */
        public String getPartyBalance() {
            return totalAmountDue;
        }

        public List<TransactionDetails> getTxnDetailsList() {
            return transactionDetails;
        }

        public void setTotalAmountDue(String totalAmountDue) {
            this.totalAmountDue = totalAmountDue;
        }


        public void setUpiLink(String upiLink) {
            this.upiLink = upiLink;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getMessage() {
            return partyMessage;
        }

        public void setPartyMessage(String partyMessage) {
            this.partyMessage = partyMessage;
        }

        public String getPhoneNumber() {
            return partyPhone;
        }

        public void setPartyPhone(String partyPhone) {
            this.partyPhone = partyPhone;
        }

        public void setReminderType(String reminderType) {
            this.reminderType = reminderType;
        }

        /**
         * Returns index, whatever setIndex last stored, or zero if it was never called.
         */
        public int getTxnType() {
            return index;
        }

        public void setPartyId(int partyId) {
            this.partyId = partyId;
        }

        public void setTransactionDetails(List<TransactionDetails> transactionDetails) {
            this.transactionDetails = transactionDetails;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Business identity and payment details sent once per request, all seven fields set by
     * buildCompanyDetails.
     */
    public static class CompanyDetails {

        @SerializedName("company_name")
        @Keep
        private String companyName;

        @SerializedName("company_mobile")
        @Keep
        private String companyMobile;

        @SerializedName("company_email")
        @Keep
        private String companyEmail;

        @SerializedName("company_logo")
        @Keep
        private String companyLogo;

        @SerializedName("bank_account_number")
        @Keep
        private String bankAccountNumber;

        @SerializedName("ifsc_code")
        @Keep
        private String ifscCode;

        @SerializedName("upi_vpa")
        @Keep
        private String upiVpa;

        public void setBankAccountNumber(String bankAccountNumber) {
            this.bankAccountNumber = bankAccountNumber;
        }

        public void setCompanyEmail(String companyEmail) {
            this.companyEmail = companyEmail;
        }

        public void setCompanyLogo(String companyLogo) {
            this.companyLogo = companyLogo;
        }

        public void setCompanyMobile(String companyMobile) {
            this.companyMobile = companyMobile;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public void setIfscCode(String ifscCode) {
            this.ifscCode = ifscCode;
        }

        public void setUpiVpa(String upiVpa) {
            this.upiVpa = upiVpa;
        }
    }
}
