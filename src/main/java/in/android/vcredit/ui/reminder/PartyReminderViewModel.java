/*
 * Holds the two reminder dates for one party loaded from NameCache and writes them back as a Party
 * record carrying only the id and those dates. loadParty must run first: it fills the record, name
 * and mobile flag and posts reminderSet, which the screen observes, and both deleteReminder and
 * saveReminder read that record. Deleting reuses the scheduling call with both dates null.
 */
package in.android.vcredit.ui.reminder;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.service.AlarmCreator;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.ui.e.TotalViewModel;

import java.util.Date;

public class PartyReminderViewModel extends TotalViewModel {

    private Date remindMeDate, remindPartyDate;
    /**
     * True when the loaded party has either date; it becomes false only after a successful delete,
     * and saveReminder does not change it.
     */
    private MutableLiveData<Boolean> reminderSet = new MutableLiveData<>();

    private Party reminderRecord;
    private int partyId;
    private String partyName;
    private Double partyBalance;
    private boolean mobileNumberPresent;

    public PartyReminderViewModel(Application application) {
        super(application);
    }

    public void loadParty(int partyId, double balance) {
        this.partyId = partyId;
        this.partyBalance = balance;

        // The party must be in NameCache. A non-empty mobile field is what counts as the party having
        // a mobile number.
        reminderRecord = NameCache.getInstance().getById(partyId);

        partyName = reminderRecord.getName();
        mobileNumberPresent = !TextUtils.isEmpty(reminderRecord.getMobile());

        remindMeDate = reminderRecord.getEndDate();
        remindPartyDate = reminderRecord.getReminderDate();

        // Example: an end date with no reminder date still counts as a reminder being set.
        if (remindMeDate == null && remindPartyDate == null)
            reminderSet.setValue(false);
        else
            reminderSet.setValue(true);
    }

    public void setRemindPartyDate(Date remindPartyDate) {
        this.remindPartyDate = remindPartyDate;
    }

    public StatusCode deleteReminder() {
        // With no reminder set, nothing is written and SUCCESS is returned, which the screen
        // treats like a deletion.
        StatusCode saveStatus = StatusCode.SUCCESS;

        // The LiveData value is unboxed here, so loadParty must have posted it first.
        if (reminderSet.getValue()) {
            Party partyRecord = new Party();
            partyRecord.setPartyId(reminderRecord.getPartyId());
            partyRecord.setEndDate(null);
            partyRecord.setReminderDate(null);
            // Clearing both dates through scheduleReminder is the delete; its set-success code
            // maps to delete-success and any other code to delete-failed.
            saveStatus = partyRecord.scheduleReminder();

            if (saveStatus == StatusCode.ERROR_PARTY_REMINDER_SET_SUCCESS)
                saveStatus = StatusCode.ERROR_PARTY_REMINDER_DELETE_SUCCESS;
            else
                saveStatus = StatusCode.ERROR_PARTY_REMINDER_DELETE_FAILED;

            if (saveStatus == StatusCode.ERROR_PARTY_REMINDER_DELETE_SUCCESS) {
                reminderSet.setValue(false);
                remindMeDate = null;
                remindPartyDate = null;
            }
        }
        return saveStatus;
    }

    public MutableLiveData<Boolean> getReminderSet() {
        return reminderSet;
    }

    public Double getBalance() {
        return partyBalance;
    }

    public int getPartyId() {
        return partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public Date getRemindMeDate() {
        return remindMeDate;
    }

    public Date getRemindPartyDate() {
        return remindPartyDate;
    }

    public boolean isMobileNumberPresent() {
        return mobileNumberPresent;
    }

    public StatusCode saveReminder() {
        // A fresh Party carries only the id and the two dates, either of which may be null.
        Party partyRecord = new Party();
        partyRecord.setPartyId(reminderRecord.getPartyId());
        partyRecord.setEndDate(remindMeDate);
        partyRecord.setReminderDate(remindPartyDate);
        StatusCode saveStatus = partyRecord.scheduleReminder();
        // Arms the alarms for the saved dates now rather than on the next start of the home screen.
        if (saveStatus == StatusCode.ERROR_PARTY_REMINDER_SET_SUCCESS) {
            AlarmCreator.rescheduleReminders(VCreditApp.getAppContext());
        }
        return saveStatus;
    }

    /**
     * Called by the screen after a mobile number is added, without reloading the party.
     */
    public void setMobileNumberPresent(boolean mobileNumberPresent) {
        this.mobileNumberPresent = mobileNumberPresent;
    }

    public void setRemindMeDate(Date remindMeDate) {
        this.remindMeDate = remindMeDate;
    }

}
