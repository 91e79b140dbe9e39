/*
 * Holds the state for a screen that lists parties for bulk SMS reminders. setNotificationSource
 * fills partyList from today's transactions or from the positive name-cache entries, then
 * recomputes hasValidParties and isIndia and loads totals. It must run before searchParties,
 * validateSelection or hasPartiesWithoutPhoneNumber give useful results, because they all read
 * partyList. The screen then passes its selection map (Integer keys, Double values) to
 * validateSelection and sendReminderSms. Send progress goes out through the inherited messages
 * LiveData and the result through sendSuccess.
 */
package in.android.vcredit.ui.reminder.reminderList;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.SmsSender;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.sync.changelog.remote.model.EmptyResponse;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;
import in.android.vcredit.ui.e.TotalViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReminderListViewModel extends TotalViewModel {

    /**
     * Stays false until setNotificationSource runs NameCache.hasSuccessfulEntry over the chosen
     * list.
     */
    private boolean hasValidParties = false;
    /**
     * Starts true and is only recomputed inside setNotificationSource.
     */
    private boolean isIndia = true;

    private MutableLiveData<List<Party>> partyList = new MutableLiveData<>();
    private MutableLiveData<String> searchKeyword = new MutableLiveData<>();
    private MutableLiveData<Boolean> selectAllChecked = new MutableLiveData<>();
    /**
     * Set to true on a SUCCESS result and false on any other result; a transport failure leaves it
     * unchanged.
     */
    private MutableLiveData<Boolean> sendSuccess = new MutableLiveData<>();

    public ReminderListViewModel(Application application) {
        super(application);
    }

    public LiveData<Boolean> getSelectAllChecked() {
        return selectAllChecked;
    }

    /**
     * Exposes sendSuccess under a different name, so observers of this value see the SMS outcome.
     */
    public MutableLiveData<Boolean> getShouldClose() {
        return sendSuccess;
    }

    public MutableLiveData<List<Party>> getPartyList() {
        return partyList;
    }

    public boolean getIsIndia() {
        return isIndia;
    }

    public boolean getHasValidParties() {
        return hasValidParties;
    }

    /**
     * True when any listed party lacks a valid phone number; the screen then explains why such
     * rows cannot be selected.
     */
    public boolean hasPartiesWithoutPhoneNumber() {
        // Before any source is set the list is null, and the method returns false.
        if (partyList.getValue() != null) {
            for (Party party : partyList.getValue()) {
                if (ValidationUtils.validatePhoneNumber(party.getMobile(), true) != StatusCode.SUCCESS) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setSelectAllChecked(Boolean flag) {
        selectAllChecked.setValue(flag);
    }

    /**
     * Resets the keyword and select-all flag, then picks the source list. A notification source
     * shows today's transactions. Any other source shows the positive entries from the name cache.
     */
    public void setNotificationSource(String reminderSource) {
        // Clearing the keyword and the select-all flag first stops state from an earlier source
        // carrying over to the new list.
        searchKeyword.setValue("");
        selectAllChecked.setValue(false);

        if (reminderSource.equalsIgnoreCase("NOTIFICATION_PAYMENT_REMINDER")) {
            partyList.setValue(RecordConverter.getTodayTransactions());
        } else {
            List<Party> primaryList = NameCache.getInstance().getPositiveEntries();
            List<Party> finalList = primaryList;

            // Lists of zero or one entry are used exactly as the cache returned them; only longer
            // lists go through filterAndSortByBalance.
            if (primaryList.size() > 1) {
                finalList = new Party().filterAndSortByBalance(primaryList);
            }
            partyList.setValue(finalList);
        }

        // Runs after partyList is set, so it checks whichever list was chosen above.
        hasValidParties = NameCache.getInstance().hasSuccessfulEntry(partyList.getValue());
        String country_code = SettingsCache.getInstance().getCompanyCountryCode();
        // True only when the code is non-empty and equals "91" ignoring case; an empty code gives
        // false.
        isIndia = TextUtils.isEmpty(country_code) || !country_code.equalsIgnoreCase("91") ? false : true;
        loadTotals();
    }

    public void setSearchKeyword(String s) {
        searchKeyword.setValue(s);
    }

    public List<Party> searchParties(String keyword) {
        List<Party> items = new ArrayList<>();
        // Every search re-filters the full current list rather than the previous result, and an
        // empty keyword returns that filtered list as is.
        List<Party> primaryList = new Party().filterAndSortByBalance(partyList.getValue());

        if (TextUtils.isEmpty(keyword)) {
            return primaryList;
        }

        for (Party p : primaryList) {
            // Names match case-insensitively, while mobiles match as a plain substring, so a
            // keyword of digits can hit any part of a number.
            if (p.getName().toLowerCase().contains(keyword.toLowerCase()) ||
                    (!TextUtils.isEmpty(p.getMobile()) && p.getMobile().contains(keyword))) {
                items.add(p);
            }
        }
        return items;
    }

    public boolean validateSelection(HashMap<Integer, Double> map) {
        // Any non-empty selection passes with no further check of its values.
        if (map.size() > 0) {
            return true;
        }

        // The error is posted only when there were parties to choose from; with an empty list the
        // method returns false silently.
        if (partyList.getValue().size() > 0) {
            StatusCode status = StatusCode.ERROR_SMS_SELECTED_PARTY_EMPTY_LIST;
            status.withExtra(ShareHelper.getCustomerLabel(false).toLowerCase());
            errors.setValue(status.getMessage());
        }
        return false;
    }

    public void sendReminderSms(HashMap<Integer, Double> parties, String wording) {
        SendSMSRequest smsRequest = new SendSMSRequest();
        // The wording is shown while the request runs, and both callbacks clear it again.
        messages.setValue(wording);

        SmsSender.sendSms(smsRequest.buildMessages(parties), true, new SmsSender.SmsCallback() {
            @Override
            public void onResult(SmsSender.SmsResult state, EmptyResponse response) {
                messages.setValue("");
                if (state ==  SmsSender.SmsResult.SUCCESS) {
                     sendSuccess.setValue(true);
                } else {
                    sendSuccess.setValue(false);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failure clears the progress text but does not touch sendSuccess, so observers
                // of getShouldClose get no new value.
                messages.setValue("");
            }
        });
    }
}
