/*
 * Backs the party edit form. loadParty copies a cached Party into plain fields, the setters store
 * trimmed user input, validateParty posts one error per failing field to that field's LiveData,
 * and buildParty writes the fields into a new Party and updates it. A second flow handles interest
 * terms: the new-interest fields hold draft input, saveInterest stores a term and makes it the
 * current interest, and interestVisible toggles the draft form, clearing the drafts whenever it is
 * hidden. Most methods read party, so loadParty must come first.
 */
package in.android.vcredit.ui.party.editParty;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.InterestTerm;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.ui.e.TotalViewModel;

import java.util.ArrayList;
import java.util.List;

public class PartyEditViewModel extends TotalViewModel {
    private String address;
    private String city;
    private String partyName;
    private int partyId;
    private String phone;
    private String documentNumber;
    private long imageId;

    private Bitmap image = null;
    private Party party;
    private String originalName;

    private MutableLiveData<StatusCode> nameError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> addressError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> cityError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> phoneError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> documentError = new MutableLiveData<>();
    /**
     * Holds the party's enabled flag, which loadFormState reads and buildParty writes back.
     */
    private MutableLiveData<Boolean> isDirty = new MutableLiveData<>();
    private MutableLiveData<Boolean> interestVisible = new MutableLiveData<>();
    private String interestRate = "0";
    private int interestPeriod = 1;
    private String interestDuration = "0";
    private int interestDurationUnit = 0;
    protected List<InterestTerm> interestList = new ArrayList<>();
    protected MutableLiveData<List<InterestTerm>> interestListLive = new MutableLiveData<>();
    protected MutableLiveData<StatusCode> newInterestError = new MutableLiveData<>();
    /**
     * Draft values for a new interest term; the empty texts, period 1 and unit 0 are the reset
     * values that clearNewInterest restores and hasInterestInput compares against.
     */
    private String newInterestRate = "";
    private int newInterestPeriod = 1;
    private String newInterestDuration = "";
    private int newInterestDurationUnit = 0;
    protected MutableLiveData<StatusCode> newInterestDurationError = new MutableLiveData<>();

    public PartyEditViewModel(Application application) {
        super(application);

        // This also gives interestVisible a non-null value before any toggle, which
        // refreshInterestVisibility needs because it unboxes the current value.
        setInterestVisible(false);
    }

    private void loadFormState() {
        isDirty.setValue(party.isEnabled());

        loadInterests();

        // The party's interest settings live in its amount, status, payment type and sync state
        // fields, the same ones buildParty writes them back to.
        double amount = party.getAmount();
        int statusPeriod = party.getStatus();
        int timeDuration = party.getPaymentType();
        int timePeriod = party.getSyncState();


        Pair<String, String> interestRateDetail = SettingsCache.getInstance().getInterestRate();
        Pair<String, String> interestChargeDetail = SettingsCache.getInstance()
                .getInterestChargeAfter();
        // Fall back to the default interest settings when the party has no interest rate.
        if(amount == 0) {
            if(interestRateDetail != null) {
                // Example: with amount 0 and the settings rate pair ("12", "1"), interestRate
                // becomes "12.0", because String.valueOf on a double adds the decimal part, and
                // interestPeriod becomes 1. Settings values are parsed directly, so a non-numeric
                // one throws here.
                amount = Double.parseDouble(interestRateDetail.first);
                statusPeriod = Integer.parseInt(interestRateDetail.second);
            }

            if(interestChargeDetail != null) {
                timeDuration = Integer.parseInt(interestChargeDetail.first);
                timePeriod = Integer.parseInt(interestChargeDetail.second);
            }
        }
        interestRate = amount != 0 ? String.valueOf(amount) : "0";
        interestPeriod = statusPeriod;
        interestDuration = timeDuration != 0 ? String.valueOf(timeDuration) : "0";
        interestDurationUnit = timePeriod;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getAddress() {
        return address;
    }

    public boolean hasInterestInput() {
        // Returns true as soon as any draft differs from its reset value; for example, a chosen
        // period of 2 with both texts empty still counts as input.
        if(!TextUtils.isEmpty(newInterestRate) || newInterestPeriod != 1
                || !TextUtils.isEmpty(newInterestDuration)
                || newInterestDurationUnit != 0) {
            return true;
        }
        return false;
    }

    public boolean hasInterest() {
        // Only the charge-after setting is checked; the interest rate setting is not consulted.
        Pair<String, String> interestDetail = SettingsCache.getInstance()
                .getInterestChargeAfter();
        if(interestDetail == null) {
            return false;
        }
        return true;
    }

    public LiveData<Boolean> getInterestVisibleLive() {
        return interestVisible;
    }

    public StatusCode saveInterest()  {
        StatusCode status;
        try {
            // acquire is paired with release in the finally block, so the counter is released
            // after a success, a failed save or a thrown exception alike.
            ConnectionCounter.acquire();

            InterestTerm interestTerm = new InterestTerm();
            // Empty or non-numeric draft text makes these parses throw, and the catch turns that
            // into ERROR_INTEREST_TERM_SAVE_FAILURE. validateInterest checks the same two texts.
            // Every term created here gets start day 1 and end day 0.
            interestTerm.setInterestRate(Double.parseDouble(newInterestRate));
            interestTerm.setChargeFactor(newInterestPeriod);
            interestTerm.setMinimumTerm(Integer.parseInt(newInterestDuration));
            interestTerm.setTimePeriod(newInterestDurationUnit);
            interestTerm.setEndDay(0);
            interestTerm.setStartDay(1);

            status = interestTerm.save();
            if(status ==  StatusCode.ERROR_INTEREST_TERM_SAVE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
                // The same list instance is appended to and posted again. The new term then
                // becomes the current interest, and the visibility toggle hides the draft form and
                // clears the drafts if the form was open.
                interestList.add(interestTerm);
                interestListLive.setValue(interestList);
                interestRate = newInterestRate;
                interestPeriod = newInterestPeriod;
                interestDuration = newInterestDuration;
                interestDurationUnit = newInterestDurationUnit;
                refreshInterestVisibility();
            }
        } catch (Exception e) {
            status = StatusCode.ERROR_INTEREST_TERM_SAVE_FAILURE;
            CrashReporter.recordException(e);
        } finally {
            ConnectionCounter.release();
        }
        return status;
    }

    public void refreshInterestVisibility() {
        // Flips the form's visibility rather than hiding it, so calling this while the form is
        // hidden shows it.
        boolean isVisible = this.interestVisible.getValue();
        setInterestVisible(!isVisible);
    }

    public void loadInterests() {
        // Replaces interestList with the loaded list object instead of merging into the old one.
        interestList = InterestTerm.loadAll();
        interestListLive.setValue(interestList);
    }

    public StatusCode buildParty() {
        // Starts from a new Party, so only the fields set here go to update. Balance and start
        // date are copied from the loaded party, and the image is set only when one is held.
        Party updateParty = new Party();
        updateParty.setPartyId(partyId);
        if(image != null) {
            updateParty.setImage(image);
        }
        updateParty.setName(partyName);
        // The fields are stored crosswise: address goes to mobile, city to email, phone to display
        // name and documentNumber to description, matching the reads in loadParty.
        updateParty.setMobile(address);
        updateParty.setDescription(documentNumber);
        updateParty.setEmail(city);
        updateParty.setBalance(party.getBalance());
        updateParty.setStartDate(party.getStartDate());
        updateParty.setDisplayName(phone);
        updateParty.setEnabled(isDirty.getValue());
        // Empty interest text becomes 0; non-numeric text throws.
        updateParty.setAmount(!TextUtils.isEmpty(interestRate) ?
                Double.parseDouble(interestRate) : 0);
        updateParty.setStatus(interestPeriod);
        updateParty.setPaymentType(!TextUtils.isEmpty(interestDuration) ?
                Integer.parseInt(interestDuration) : 0);
        updateParty.setSyncState(interestDurationUnit);

        return updateParty.update();
    }

    public boolean validateParty() {
        boolean isValid = true;


        // Every check runs even after an earlier one fails, so each bad field gets its own error
        // in a single pass. A field that passes keeps whatever error was posted for it before.
        StatusCode result = ValidationUtils.validatePartyName(partyName);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            nameError.setValue(result);
        } else if(!partyName.equalsIgnoreCase(originalName)) {
            if(NameCache.getInstance().containsName(partyName)) {
                isValid = false;
                result = StatusCode.ERROR_PARTY_NAME_DUPLICATE;
                result.withExtra(ShareHelper.getCustomerLabel(false));
                nameError.setValue(result);

            }
        }

        // Each field is checked by the validator for the party field it is stored in: address as a
        // phone number, city as an email, phone as an address and documentNumber as remarks.
        result = ValidationUtils.validatePhoneNumber(address);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            addressError.setValue(result);
        }


        result = ValidationUtils.validateEmail(city);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            cityError.setValue(result);
        }

        result = ValidationUtils.validateAddress(phone);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            phoneError.setValue(result);
        }

        result = ValidationUtils.validateRemarks(documentNumber);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            documentError.setValue(result);
        }

        return isValid;
    }

    public boolean validateInterest() {
        boolean isValid = true;
        // Both checks always run, so the duration and rate errors can show at the same time.
        StatusCode result  = ValidationUtils.validateRequired(newInterestDuration, true);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            newInterestDurationError.setValue(result);
        }

        result = ValidationUtils.validateNonZero(newInterestRate, true);
        if(result != StatusCode.SUCCESS) {
            isValid = false;
            newInterestError.setValue(result);
        }

        return isValid;
    }

    public void setDirty(boolean isDirty) {
        this.isDirty.setValue(isDirty);
    }

    void loadParty(int partyId) {
        this.partyId = partyId;
        party = NameCache.getInstance().getById(partyId);
        // originalName keeps the name as loaded, so validateParty can tell a real rename from an
        // unchanged name.
        originalName = party.getName();
        partyName = party.getName();
        address = party.getMobile();
        city = party.getEmail();
        phone = party.getDisplayName();
        documentNumber = party.getDescription();
        imageId = party.getImageId();
        // A bitmap is loaded only for a positive image id; otherwise image keeps its current
        // value, which is null in a fresh view model.
        if(imageId > 0) {
            image = RecordConverter.getBitmap(imageId);
        }

        // loadFormState runs last because it reads the party fetched above.
        loadFormState();
    }

    public void setNewInterestDuration(String duration) {
        newInterestDuration = duration;
    }

    public void setNewInterestRate(String rate) {
        newInterestRate = rate;
    }

    public void setDocumentNumber(String documentNumber) {
        // The text setters trim their input, so a null argument throws, and validation sees the
        // trimmed value.
        this.documentNumber = documentNumber.trim();
    }

    void setPartyName(String partyName) {
        this.partyName = partyName.trim();
    }

    public void setAddress(String address) {
        this.address = address.trim();
    }

    public void clearNewInterest() {
        newInterestRate = "";
        newInterestPeriod = 1;
        newInterestDuration = "";
        newInterestDurationUnit = 0;
    }

    /**
     * Only the id and a positive image id are set on the Party to delete.
     */
    public StatusCode deleteParty() {
        Party party = new Party();
        party.setPartyId(partyId);
        if(imageId > 0) {
            party.setImageId(imageId);
        }
        return party.delete();
    }

    public String getPhone() {
        return phone;
    }

    public String getCity() {
        return city;
    }

    public String getInterestDuration() {
        return interestDuration;
    }

    public int getInterestDurationUnit() {
        return interestDurationUnit;
    }

    public MutableLiveData<StatusCode> getNewInterestDurationError() {
        return newInterestDurationError;
    }

    public String getInterestRate() {
        return interestRate;
    }

    public LiveData<List<InterestTerm>> getInterestListLive() {
        return interestListLive;
    }

    public int getInterestPeriod() {
        return interestPeriod;
    }

    public LiveData<StatusCode> getPhoneError() {
        return phoneError;
    }

    public LiveData<StatusCode> getCityError() {
        return cityError;
    }

    public MutableLiveData<Boolean> getIsDirty() {
        return isDirty;
    }

    public MutableLiveData<StatusCode> getNewInterestError() {
        return newInterestError;
    }

    public LiveData<StatusCode> getDocumentError() {
        return documentError;
    }

    public LiveData<StatusCode> getNameError() {
        return nameError;
    }

    public LiveData<StatusCode> getAddressError() {
        return addressError;
    }

    public int getNewInterestDurationUnit() {
        return newInterestDurationUnit;
    }

    public int getNewInterestPeriod() {
        return newInterestPeriod;
    }

    public void setPhone(String phone) {
        this.phone = phone.trim();
    }

    public void setNewInterestDurationUnit(int newInterestDurationUnit) {
        this.newInterestDurationUnit = newInterestDurationUnit;
    }

    public void setNewInterestPeriod(int newInterestPeriod) {
        this.newInterestPeriod = newInterestPeriod;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setInterest(InterestTerm item) {
        // The chosen term becomes the current interest, and the visibility toggle then closes the
        // draft form if it was open or opens it if it was closed.
        interestRate = String.valueOf(item.getInterestRate());
        interestDuration = String.valueOf(item.getMinimumTerm());
        interestPeriod = item.getChargeFactor();
        interestDurationUnit = item.getTimePeriod();

        refreshInterestVisibility();
    }

    public void setCity(String city) {
        this.city = city.trim();
    }

    public void setInterestVisible(boolean interestVisible) {
        this.interestVisible.setValue(interestVisible);
        // Hiding the form always discards the drafts; showing it keeps them.
        if(!interestVisible) {
            clearNewInterest();
        }
    }
}
