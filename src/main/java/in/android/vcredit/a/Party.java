/*
 * Party model that Android can pass between components as a Parcel and that also runs the database
 * work for a party. Every write returns a StatusCode, and only the matching success code lets the
 * shared NameCache be filled, reloaded or trimmed. The multi-step writes in update, importParties
 * and delete run between ConnectionCounter.acquire and a release in finally, and call
 * syncIfSingleUser only after they succeed. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them, with dates sent as strings through DateUtils. Helper methods
 * filter lists of parties and sort them by mobile, balance, name or start date.
 */
package in.android.vcredit.a;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import in.android.vcredit.b.NameCache;
import in.android.vcredit.e.ItemData;
import in.android.vcredit.d.ConnectionCounter;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Installment;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Parcelable model for a party. Each database call copies its fields into a new
 * in.android.vcredit.db.model.Party through toEntity() or a hand-built entity.
 */
public class Party implements Parcelable {
    /**
     * Starts at 0 unless set; save replaces it with the new entity id on success, and
     * scheduleReminder, delete, updateStartDate and toEntity all key their work on it.
     */
    private int partyId;

    /**
     * Id of the stored image; update overwrites it with the result of saveImage, toEntity passes
     * it as lastModified, and delete removes an image only when this is above 0.
     */
    private long imageId;

    @Nullable
    private String name;

    @Nullable
    private String mobile;

    @Nullable
    private String email;

    /**
     * Its sign drives the sort helpers: filterAndSortByBalance keeps only values above 0, and
     * sortByDate groups parties by whether their balances share a sign.
     */
    private double balance;

    @Nullable
    private String displayName;

    @Nullable
    private String description;

    /**
     * Pending bitmap that is not written to the Parcel; update stores it only when it is non-null.
     */
    private Bitmap image;

    /**
     * Read by both date sorts, recomputed by updateStartDate, and sent by toEntity as lastTxnDate.
     */
    @Nullable
    private Date startDate;

    @Nullable
    private Date endDate;

    @Nullable
    private Date reminderDate;

    @Nullable
    private Date dueDate;

    private boolean enabled;

    private double amount;

    private int status;

    private int paymentType;

    private int syncState;

    public Party() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; adding or moving a field on
     * only one side shifts every later value. The image is not read, so a rebuilt Party has none,
     * and each date string goes through DateUtils.parseDate.
     */
    protected Party(Parcel in) {
        partyId = in.readInt();
        imageId = in.readLong();
        name = in.readString();
        mobile = in.readString();
        email = in.readString();
        balance = in.readDouble();
        displayName = in.readString();
        description = in.readString();
        startDate = DateUtils.parseDate(in.readString());
        endDate = DateUtils.parseDate(in.readString());
        reminderDate = DateUtils.parseDate(in.readString());
        dueDate = DateUtils.parseDate(in.readString());
        enabled = in.readInt() == 1;
        amount = in.readDouble();
        status = in.readInt();
        paymentType = in.readInt();
        syncState = in.readInt();
    }

    /**
     * Static factory that Android's Parcelable mechanism uses to rebuild a Party from a Parcel or
     * to allocate a typed array.
     */
    public static final Creator<Party> CREATOR = new Creator<Party>() {
        @Override
        public Party createFromParcel(Parcel in) {
            return new Party(in);
        }

        @Override
        public Party[] newArray(int size) {
            return new Party[size];
        }
    };

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPartyId(int partyId) {
        this.partyId = partyId;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Like getEmail and getDescription, returns "" for a null or empty value, so toEntity passes
     * "" rather than null for alias, email and note.
     */
    public String getDisplayName() {
        return !TextUtils.isEmpty(displayName) ? displayName : "";
    }

    public double getBalance() {
        return balance;
    }

    public String getEmail() {
        return !TextUtils.isEmpty(email) ? email : "";
    }

    /**
     * Can return null, unlike the display name; the sort helpers call compareToIgnoreCase on it,
     * so names must be non-null wherever a comparison reaches them.
     */
    public String getName() {
        return name;
    }

    public int getPartyId() {
        return partyId;
    }

    public long getImageId() {
        return imageId;
    }

    public String getDescription() {
        return !TextUtils.isEmpty(description) ? description : "";
    }

    public String getMobile() {
        return mobile;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getReminderDate() {
        return reminderDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Only on ERROR_PARTY_SAVE_SUCCESS does the new entity id replace partyId and the party
     * enter NameCache. Any other code leaves this object unchanged.
     */
    public StatusCode save() {
        in.android.vcredit.db.model.Party party = toEntity();

        StatusCode statusCode = party.save();

        if (statusCode == StatusCode.ERROR_PARTY_SAVE_SUCCESS) {
            setPartyId(party.getId());

            // cache name
            NameCache.getInstance().put(this);
        }

        return statusCode;
    }

    /**
     * Stores a pending image first, then writes the entity with insert(), then reloads NameCache
     * and syncs. Each step runs only while status is still ERROR_PARTY_UPDATE_SUCCESS, so a failed
     * image save stops the write. Any exception becomes ERROR_PARTY_UPDATE_FAILED, and release
     * runs in every case.
     */
    public StatusCode update() {
        in.android.vcredit.db.model.Party party = toEntity();
        StatusCode status = StatusCode.ERROR_PARTY_UPDATE_SUCCESS;

        try {
            ConnectionCounter.acquire();

            // save image to db
            if (image != null) {
                // The returned id is kept in imageId even when it is 0 or below, but it reaches
                // the entity's lastModified only when it is positive; otherwise the update is
                // marked failed.
                imageId = saveImage(image, 99);
                if (imageId > 0) {
                    party.setLastModified(imageId);
                } else {
                    status = StatusCode.ERROR_PARTY_UPDATE_FAILED;
                }
            }

            if (status == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                status = party.insert();
                if (status == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                    NameCache.getInstance().reload();
                }
            }

            if (status == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();
            }
        } catch (Exception e) {
            status = StatusCode.ERROR_PARTY_UPDATE_FAILED;
        } finally {
            ConnectionCounter.release();
        }

        return status;
    }

    /**
     * Builds an entity holding only the id, reminderDate and endDate, then calls its updateReminders(). The
     * cache reloads only on ERROR_PARTY_REMINDER_SET_SUCCESS.
     */
    public StatusCode scheduleReminder() {
        in.android.vcredit.db.model.Party party = new in.android.vcredit.db.model.Party();
        party.setId(getPartyId());
        // Uses the positional mapping of toEntity: reminderDate goes into the entity's endDate and
        // endDate into its startDate.
        party.setEndDate(getReminderDate());
        party.setStartDate(getEndDate());
        StatusCode statusCode = party.updateReminders();
        if (statusCode == StatusCode.ERROR_PARTY_REMINDER_SET_SUCCESS) {
            NameCache.getInstance().reload();
        }
        return statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format the Parcel constructor reads back, field by field. The
        // bitmap is not written, and dates go out as strings through DateUtils.formatDate.
        dest.writeInt(partyId);
        dest.writeLong(imageId);
        dest.writeString(name);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeDouble(balance);
        dest.writeString(displayName);
        dest.writeString(description);
        dest.writeString(DateUtils.formatDate(startDate));
        dest.writeString(DateUtils.formatDate(endDate));
        dest.writeString(DateUtils.formatDate(reminderDate));
        dest.writeString(DateUtils.formatDate(dueDate));
        // The boolean is written as 1 or 0 to match readInt() == 1 in the constructor.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeDouble(amount);
        dest.writeInt(status);
        dest.writeInt(paymentType);
        dest.writeInt(syncState);
    }

    /**
     * Fields map by position, not by name: imageId to lastModified, startDate to lastTxnDate,
     * endDate to startDate, reminderDate to endDate, amount to initialBalance, enabled to supplier,
     * status to txnCount, syncState to reminderOption, paymentType to reminderDays.
     */
    private in.android.vcredit.db.model.Party toEntity() {
        in.android.vcredit.db.model.Party party = new in.android.vcredit.db.model.Party();

        party.setLastModified(getImageId());
        party.setId(getPartyId());
        party.setName(getName());
        party.setMobile(getMobile());
        // getEmail, getDisplayName and getDescription turn null into "", while getName and
        // getMobile pass null through unchanged.
        party.setEmail(getEmail());
        party.setAlias(getDisplayName());
        party.setNote(getDescription());
        party.setBalance(getBalance());
        party.setLastTxnDate(getStartDate());
        party.setStartDate(getEndDate());
        party.setEndDate(getReminderDate());
        party.setDueDate(getDueDate());
        party.setInitialBalance(getAmount());
        party.setSupplier(isEnabled());
        party.setTxnCount(getStatus());
        party.setReminderOption(getSyncState());
        party.setReminderDays(getPaymentType());

        return party;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReminderDate(Date reminderDate) {
        this.reminderDate = reminderDate;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    @Nullable
    public Date getDueDate() {
        return dueDate;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public int getSyncState() {
        return syncState;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    /**
     * Copies into a new list only the parties whose balance is above 0, so zero and negative
     * balances are dropped and the input list keeps its order. The copy is then sorted: a party
     * with any non-empty mobile ranks before one without, and valid versus invalid Indian numbers
     * decide the order only when both parties have a mobile.
     */
    public List<Party> filterAndSortByBalance(List<Party> parties) {
        List<Party> list = new ArrayList<>();

        for (Party party : parties) {
            if (party.getBalance() > 0) {
                list.add(party);
            }
        }

        // parties with a valid mobile first, then by absolute balance descending, then by name
        Collections.sort(list, new Comparator<Party>() {
            @Override
            public int compare(Party o1, Party o2) {
                // Both mobiles are non-empty: a valid Indian number ranks first, and if both are
                // valid or both invalid, balance and then name decide.
                if (!TextUtils.isEmpty(o1.getMobile()) && !TextUtils.isEmpty(o2.getMobile())) {
                    if (ShareHelper.isValidIndianMobile(o1.getMobile()) && !ShareHelper.isValidIndianMobile(o2.getMobile())) {
                        return -1;
                    } else if (!ShareHelper.isValidIndianMobile(o1.getMobile()) && ShareHelper.isValidIndianMobile(o2.getMobile())) {
                        return 1;
                    } else {
                        // Equal balances fall back to name; otherwise the larger absolute balance
                        // comes first. For example, o1 = 500 and o2 = 200 gives
                        // Double.compare(200, 500) = -1, so 500 sorts first.
                        if (o1.getBalance() == o2.getBalance()) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                        return Double.compare(Math.abs(o2.getBalance()), Math.abs(o1.getBalance()));
                    }
                } else if (TextUtils.isEmpty(o1.getMobile()) && !TextUtils.isEmpty(o2.getMobile())) {
                    return 1;
                } else if (!TextUtils.isEmpty(o1.getMobile()) && TextUtils.isEmpty(o2.getMobile())) {
                    return -1;
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            }
        });

        return list;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    // sort by name ascending, ignoring case
    public List<Party> sortByName(List<Party> parties) {
        // Sorts the passed list in place and returns that same list.
        Collections.sort(parties, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return parties;
    }

    /**
     * Returns -1 for a null bitmap without touching the database; otherwise it stores a JPEG at
     * the given quality through DatabaseHelper, with null as the first argument, and returns the
     * id it gets back.
     */
    public Long saveImage(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return -1L;
        }

        return DatabaseHelper.getInstance().saveImage(null, bitmap, quality, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Recomputes startDate from DatabaseHelper.getLatestTxnDate and writes the whole entity with
     * update(), reloading NameCache only on ERROR_PARTY_UPDATE_SUCCESS. When isLast is false, the
     * value kept is the lookup by txn's category and date; when it is true, the same category is
     * looked up with a null date. txn must be non-null in both branches.
     */
    public StatusCode updateStartDate(Transaction txn, boolean isLast, Transaction lastTxn) {
        if (!isLast) {
            if (lastTxn != null) {
                startDate = DatabaseHelper.getInstance().getLatestTxnDate(partyId, lastTxn.getCategoryId(), lastTxn.getDate());
            }
            startDate = DatabaseHelper.getInstance().getLatestTxnDate(partyId, txn.getCategoryId(), txn.getDate());
        } else {
            startDate = DatabaseHelper.getInstance().getLatestTxnDate(partyId, txn.getCategoryId(), null);
        }

        StatusCode statusCode = toEntity().update();

        if (statusCode == StatusCode.ERROR_PARTY_UPDATE_SUCCESS) {
            NameCache.getInstance().reload();
        }

        return statusCode;
    }

    /**
     * The first pass builds entities only for titles NameCache does not already hold, taking the
     * mobile from the first tag and the email from the first item when there is one, so each item
     * needs at least one tag. After a successful import, each updateParties entry gets its id from
     * NameCache.findByName and has its mobile and email rewritten through updatePartyContacts.
     * Sync and the cache reload happen only if the final status equals ERROR_PARTY_IMPORT_SUCCESS.
     */
    public StatusCode importParties(List<ItemData> parties, @Nullable List<ItemData> updateParties) {
        List<in.android.vcredit.db.model.Party> list = new ArrayList<>();
        for (ItemData item : parties) {
            // Titles already cached are skipped, but the cache is not updated inside this loop, so
            // two equal titles in the same list both pass the check.
            if (!NameCache.getInstance().containsName(item.getTitle())) {
                in.android.vcredit.db.model.Party party = new in.android.vcredit.db.model.Party();
                party.setName(item.getTitle());
                party.setMobile(item.getTags().get(0));
                if (item.getItems() != null && item.getItems().size() > 0) {
                    party.setEmail(item.getItems().get(0));
                }
                list.add(party);
            }
        }

        StatusCode statusCode;

        try {
            ConnectionCounter.acquire();

            // import parties into db
            statusCode = DatabaseHelper.getInstance().importParties(list);

            if (statusCode == StatusCode.ERROR_PARTY_IMPORT_SUCCESS) {
                if (updateParties != null && !updateParties.isEmpty()) {
                    // The same list is reused for the contact updates, so the entities already
                    // imported are cleared first.
                    list.clear();
                    for (ItemData item : updateParties) {
                        in.android.vcredit.db.model.Party party = new in.android.vcredit.db.model.Party();
                        // Any exception in this lookup chain or in the database calls is caught
                        // below and reported as ERROR_PARTY_IMPORT_FAILED.
                        party.setId(NameCache.getInstance().findByName(item.getTitle()).getPartyId());
                        party.setName(item.getTitle());
                        party.setMobile(item.getTags().get(0));
                        if (item.getItems() != null && item.getItems().size() > 0) {
                            party.setEmail(item.getItems().get(0));
                        }
                        list.add(party);
                    }

                    statusCode = DatabaseHelper.getInstance().updatePartyContacts(list);
                }
            }

            if (statusCode == StatusCode.ERROR_PARTY_IMPORT_SUCCESS) {
                ConnectionCounter.syncIfSingleUser();

                // reload name cache
                NameCache.getInstance().reload();
            }
        } catch (Exception e) {
            statusCode = StatusCode.ERROR_PARTY_IMPORT_FAILED;
        } finally {
            ConnectionCounter.release();
        }

        return statusCode;
    }

    /**
     * Removes, in order, installment links when isPaid reports them, the party's transactions, the
     * party row and its image, then drops the id from NameCache and syncs. Each step runs only
     * while statusCode equals ERROR_PARTY_DELETE_SUCCESS, with step-specific success codes mapped
     * back to it. The first failing step's own code is returned, except for transaction deletion,
     * which reports ERROR_PARTY_DELETE_FAILED.
     */
    public StatusCode delete() {
        StatusCode statusCode = StatusCode.ERROR_PARTY_DELETE_SUCCESS;

        try {
            // acquire connection
            ConnectionCounter.acquire();

            in.android.vcredit.db.model.Party party = new in.android.vcredit.db.model.Party();
            party.setId(getPartyId());

            // check if any transaction associations exists
            if (party.hasTransactions()) {
                // check and delete installment links
                Installment installment = new Installment();
                // If isPaid returns false, the status stays at ERROR_PARTY_DELETE_SUCCESS and
                // transaction deletion follows.
                if (installment.isPaid(getPartyId())) {
                    // Only ERROR_TXN_LINK_DELETE_SUCCESS counts as success here; any other code
                    // skips every later step and is returned unchanged.
                    statusCode = installment.loadById(getPartyId());
                    if (statusCode == StatusCode.ERROR_TXN_LINK_DELETE_SUCCESS) {
                        statusCode = StatusCode.ERROR_PARTY_DELETE_SUCCESS;
                    }
                }

                // delete transactions data
                if (statusCode == StatusCode.ERROR_PARTY_DELETE_SUCCESS) {
                    statusCode = new in.android.vcredit.db.model.Transaction().deleteById(getPartyId());
                    if (statusCode == StatusCode.ERROR_TXN_DELETE_SUCCESS) {
                        statusCode = StatusCode.ERROR_PARTY_DELETE_SUCCESS;
                    } else {
                        statusCode = StatusCode.ERROR_PARTY_DELETE_FAILED;
                    }
                }
            }

            // proceed only if no error occurred
            if (statusCode == StatusCode.ERROR_PARTY_DELETE_SUCCESS) {
                // delete party
                statusCode = party.deleteById();
            }

            // delete party image
            if (statusCode == StatusCode.ERROR_PARTY_DELETE_SUCCESS) {
                // An imageId of 0 or below means there is no stored image, so this step is skipped
                // and the status stays success.
                if (imageId > 0) {
                    statusCode = DatabaseHelper.getInstance().deleteImage(imageId);
                    if (statusCode == StatusCode.ERROR_IMAGE_DELETE_SUCCESS) {
                        statusCode = StatusCode.ERROR_PARTY_DELETE_SUCCESS;
                    }
                }
            }

            if (statusCode == StatusCode.ERROR_PARTY_DELETE_SUCCESS) {
                // remove party name from cache
                NameCache.getInstance().removeById(getPartyId());

                ConnectionCounter.syncIfSingleUser();
            }
        } catch (Exception e) {
            // Any exception in the sequence is reported as ERROR_PARTY_DELETE_FAILED, and release
            // still runs in finally.
            statusCode = StatusCode.ERROR_PARTY_DELETE_FAILED;
        } finally {
            ConnectionCounter.release();
        }

        return statusCode;
    }

    /**
     * Sorts in place and returns the same list. When both start dates exist and the balances share
     * a sign, the larger absolute balance comes first. When the signs differ, the ascending flag
     * decides which balance leads. Parties with a start date come before those without, and two
     * undated parties sort by name.
     */
    public List<Party> sortByDate(List<Party> list, boolean ascending) {

        Collections.sort(list, new Comparator<Party>() {
            @Override
            public int compare(Party o1, Party o2) {
                Date date1 = o1.getStartDate();
                Date date2 = o2.getStartDate();

                if (date1 != null && date2 != null) {
                    // handle same type of parties ascending/descending
                    if ((o1.getBalance() >= 0 && o2.getBalance() >= 0) ||
                            (o1.getBalance() <= 0 && o2.getBalance() <= 0)) {

                        // Equal balances fall back to the older start date first, so 200 dated the
                        // 1st sorts before 200 dated the 5th.
                        if (o1.getBalance() == o2.getBalance()) {
                            return o1.getStartDate().compareTo(o2.getStartDate());
                        }

                        return Double.compare(Math.abs(o2.getBalance()), Math.abs(o1.getBalance()));
                    } else if (ascending) {  // handle reverse check ascending/descending
                        // Higher balance first: o1 = 100 and o2 = -50 gives Double.compare(-50,
                        // 100) = -1, so 100 leads.
                        return Double.compare(o2.getBalance(), o1.getBalance());
                    }
                    // Lower balance first: o1 = 100 and o2 = -50 gives Double.compare(-50, 100) =
                    // -1, which is not above 0, so this returns 1 and -50 leads.
                    return Double.compare(o2.getBalance(), o1.getBalance()) > 0 ? -1 : 1;
                }

                if (o1.getStartDate() == null && o2.getStartDate() != null) {
                    return 1;
                }

                if (o1.getStartDate() != null && o2.getStartDate() == null) {
                    return -1;
                }

                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        return list;
    }

    // sort by date descending always
    public List<Party> sortByDateDescending(List<Party> parties) {
        // A null list is returned as null. Otherwise the list is sorted in place, dated parties
        // come before undated ones, and undated pairs sort by name.
        if (parties != null) {
            Collections.sort(parties, (o1, o2) -> {
                if (o1.getStartDate() != null && o2.getStartDate() != null) {
                    return o2.getStartDate().compareTo(o1.getStartDate());
                } else if (o1.getStartDate() == null && o2.getStartDate() != null) {
                    return 1;
                } else if (o1.getStartDate() != null && o2.getStartDate() == null) {
                    return -1;
                } else {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }

        return parties;
    }
}
