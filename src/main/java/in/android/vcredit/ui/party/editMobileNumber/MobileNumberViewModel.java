/*
 * Holds the phone number typed for one party and saves it: it validates the number, writes it to
 * the database and, on success, updates the cached Party so that it carries the new mobile.
 * loadParty must run before savePhoneNumber, because the save reuses the party object it fetched.
 */
package in.android.vcredit.ui.party.editMobileNumber;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.ui.e.TotalViewModel;

public class MobileNumberViewModel extends TotalViewModel {

    private String phoneNumber;
    private int partyId;
    private String partyName;
    private Party party;
    private MutableLiveData<StatusCode> saveResult = new MutableLiveData<>();

    public MobileNumberViewModel(Application application) {
        super(application);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void loadParty(int partyId) {
        this.partyId = partyId;
        // Assumes the cache holds a party for this id, since its name is read straight away.
        party = NameCache.getInstance().getById(this.partyId);
        partyName = party.getName();
    }

    public MutableLiveData<StatusCode> getSaveResult() {
        return saveResult;
    }

    public String getPartyName(){
        return partyName;
    }

    public StatusCode savePhoneNumber() {
        StatusCode status = ValidationUtils.validatePhoneNumber(phoneNumber, true);
        if(status == StatusCode.SUCCESS) {
            status = DatabaseHelper.getInstance().updatePartyPhone(partyId, phoneNumber);

            // Only this success code updates the in-memory party and puts it back into NameCache;
            // any other database result is returned unchanged.
            if(status == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                party.setMobile(phoneNumber);
                NameCache.getInstance().put(party);
            }
            return status;
        } else
            // Validation errors are reported through saveResult.
            saveResult.setValue(status);
        return StatusCode.SUCCESS;
    }

}
