package in.android.vcredit.ui.party;

import android.app.Application;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.e.ItemData;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.ValidationUtils;
import in.android.vcredit.ui.e.TotalViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the add-party form (name, phone, email) with per-field error LiveData, plus phone-book
 * contacts split into duplicates and importable ones.
 */
public class AddPartyViewModel extends TotalViewModel {

    private List<ItemData> contacts = new ArrayList<>();
    private String name = "", phone = "", email = "";
    private boolean importContactsOnly = false;
    private MutableLiveData<List<String>> phoneNames = new MutableLiveData<>();
    private MutableLiveData<StatusCode> nameError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> phoneError = new MutableLiveData<>();
    private MutableLiveData<StatusCode> emailError = new MutableLiveData<>();
    private MutableLiveData<Boolean> saveEnabled = new MutableLiveData<>();
    List<ItemData> duplicateContacts = new ArrayList<>();
    List<ItemData> contactsToImport = new ArrayList<>();

    public AddPartyViewModel(Application application) {
        super(application);
        phoneNames.setValue(new ArrayList<String>());
        saveEnabled.setValue(false);
    }

    /**
     * set list of all the contacts in the phone book
     *
     * @param contacts: list of all the contacts in the phone book
     */
    public void setContacts(List<ItemData> contacts) {
        // A null list leaves the previous contacts and both derived lists untouched.
        if (contacts != null) {
            this.contacts = contacts;
            contactsToImport.clear();
            duplicateContacts.clear();
            // Sorts the caller's list in place by title, ignoring case, so the list passed in is
            // reordered as well.
            Collections.sort(contacts, new Comparator<ItemData>() {
                @Override
                public int compare(ItemData lhs, ItemData rhs) {
                    return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });
            for (ItemData contact : contacts) {
                // A contact titled like an existing party counts as a duplicate only when it has
                // more than one tag and one tag equals that party's mobile. An empty or missing
                // mobile is treated as "". That tag is removed from the contact itself.
                if (NameCache.getInstance().containsName(contact.getTitle())) {
                    String mobile = NameCache.getInstance().findByName(contact.getTitle()).getMobile();
                    if (TextUtils.isEmpty(mobile))
                        mobile = "";
                    if (contact.getTags() != null && contact.getTags().size() > 1) {
                        if (contact.getTags().contains(mobile)) {
                            contact.getTags().remove(mobile);
                            duplicateContacts.add(contact);
                        }
                    }
                } else {
                    // Other contacts are importable only with at least one tag. Tagless ones go in
                    // neither list.
                    if (contact.getTags() != null && !contact.getTags().isEmpty()) {
                        contactsToImport.add(contact);
                    }
                }

            }
        }
    }

    /**
     * set whether only the contact import is shown
     *
     * @param importContactsOnly: check if contacts are to be set as import only
     */
    public void setImportContactsOnly(boolean importContactsOnly) {
        this.importContactsOnly = importContactsOnly;
    }

    /**
     * set up the party name
     *
     * @param name: name of the party
     */
    public void setName(String name) {
        // Stored trimmed. A null name throws.
        this.name = name.trim();
    }

    /**
     * set up the phone number
     *
     * @param phone: phone number of the party
     */
    public void setPhone(String phone) {
        this.phone = phone.trim();
    }

    public List<ItemData> getContacts() {
        return contacts;
    }

    public LiveData<StatusCode> getEmailError() {
        return emailError;
    }

    public LiveData<StatusCode> getNameError() {
        return nameError;
    }

    public LiveData<StatusCode> getPhoneError() {
        return phoneError;
    }

    /**
     * get list of contacts(from phone) for which party already exists in the app
     *
     * @return list of ItemData: list of duplicate contacts
     */
    public List<ItemData> getDuplicateContacts() {
        return duplicateContacts;
    }

    /**
     * get list of contacts that can be imported in the app
     *
     * @return list of ItemData: all contacts that can be imported
     */
    public List<ItemData> getContactsToImport() {
        return contactsToImport;
    }

    /**
     * get all the phone names possible
     *
     * @return list of strings: phone names
     */
    public LiveData<List<String>> getPhoneNames() {
        return phoneNames;
    }

    public LiveData<Boolean> getSaveEnabled() {
        return saveEnabled;
    }

    /**
     * check whether only the contact import is shown
     *
     * @return boolean value: true if only the contact import is shown
     */
    public boolean isImportContactsOnly() {
        return importContactsOnly;
    }

    /**
     * reset name, phone number and email id
     */
    public void reset() {
        name = "";
        phone = "";
        email = "";
        // Clearing the form enables saving.
        saveEnabled.setValue(true);
    }

    /**
     * save party
     */

    public StatusCode buildParty() {
        // The phone is stored as the party's mobile and the email as its description.
        Party party = new Party();
        party.setName(name);
        party.setMobile(phone);
        party.setDescription(email);
        return party.save();
    }

    /**
     * All three checks run, so several errors can post at once. Error LiveData are only set on
     * failure, and a field that passes keeps its last posted error.
     */
    public boolean validate() {
        boolean valid = true;

        StatusCode nameStatusCode = ValidationUtils.validatePartyName(name);
        if (nameStatusCode != StatusCode.SUCCESS) {
            nameError.setValue(nameStatusCode);
            valid = false;
        } else if (NameCache.getInstance().containsName(name)) {
            nameStatusCode = StatusCode.ERROR_PARTY_NAME_DUPLICATE;
            nameStatusCode.withExtra(ShareHelper.getCustomerLabel(false));
            nameError.setValue(nameStatusCode);
            valid = false;
        }
        StatusCode phoneStatusCode = ValidationUtils.validatePhoneNumber(phone);
        if (phoneStatusCode != StatusCode.SUCCESS) {
            phoneError.setValue(phoneStatusCode);
            valid = false;
        }
        StatusCode emailStatusCode = ValidationUtils.validateRemarks(email);
        if (emailStatusCode != StatusCode.SUCCESS) {
            emailError.setValue(emailStatusCode);
            valid = false;
        }
        return valid;
    }

    public void setEmail(String email) {
        this.email = email.trim();
    }

    public void updatePhoneNames(List<ItemData> list) {
        if (list != null) {
            ArrayList<String> names = new ArrayList<>();
            // setContacts runs first and reorders list in place. The collected names are then
            // sorted case-sensitively.
            setContacts(list);
            for (ItemData item : list) {
                // Offers only non-empty titles that are not yet parties and have at least one tag.
                if (!TextUtils.isEmpty(item.getTitle()) && !NameCache.getInstance().containsName(item.getTitle()))
                    if (item.getTags() != null && !item.getTags().isEmpty())
                        names.add(item.getTitle());
            }

            Collections.sort(names);
            phoneNames.setValue(names);
        }
    }

    public void onImportFlagChanged(boolean enabled) {
    }

    public StatusCode validateImportList(List<ItemData> partyList, List<ItemData> phoneList) {
        // SUCCESS when either list has an entry. Both null or empty gives the empty-list error.
        if ((partyList != null && !partyList.isEmpty()) ||
                (phoneList != null && !phoneList.isEmpty())) {
            return StatusCode.SUCCESS;
        }
        return StatusCode.ERROR_IMPORT_CONTACT_EMPTY_LIST;
    }

    /**
     * Collects trimmed tags of contacts titled exactly name, skipping empty tags and repeats after
     * trimming. For example, "98 " and " 98" yield one entry.
     */
    public List<String> getPhonesForName(String name) {
        List<String> phoneList = new ArrayList<>();
        if (contacts != null) {
            for (ItemData item : contacts) {

                if (!TextUtils.isEmpty(item.getTitle()) && item.getTitle().equals(name)) {
                    if (item.getTags() != null && !item.getTags().isEmpty())
                        for (String phone : item.getTags()) {
                            if (!TextUtils.isEmpty(phone) && !phoneList.contains(phone.trim()))
                                phoneList.add(phone.trim());
                        }
                }

            }
        }
        return phoneList;
    }

    public StatusCode importContacts(List<ItemData> partyList, List<ItemData> phoneList) {
        return new Party().importParties(partyList, phoneList);
    }

    public ArrayList<ItemData> filterContacts(String query, List<ItemData> contactsToImport) {
        ArrayList<ItemData> contacts = new ArrayList<>();
        if (contactsToImport != null) {
            if (TextUtils.isEmpty(query)) {
                // An empty query returns the given list itself, not a copy. The cast throws unless
                // it is an ArrayList.
                return (ArrayList<ItemData>) contactsToImport;
            } else {
                // Matches when the title contains the query ignoring case, or when the first tag
                // contains the query exactly as typed.
                for (ItemData item : contactsToImport) {
                    if (item.getTitle().toLowerCase().contains(query.toLowerCase())
                            || (!item.getTags().isEmpty() && item.getTags().get(0).contains(query)))
                        contacts.add(item);
                }
                return contacts;
            }
        }
        return contacts;
    }
}
