package in.android.vcredit.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import in.android.vcredit.e.ItemData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone book. Each contact with at least one phone number becomes one ItemData: the
 * title is the display name, the tags are its phone numbers (digits only, no duplicates) and the
 * items are its e-mail addresses. Needs READ_CONTACTS; callers run it off the main thread.
 */
public class ContactLoader {

    /**
     * Names and phone numbers only, for the name suggestions of the party and transaction forms.
     */
    public static List<ItemData> loadContacts(Context context) {
        return readContacts(context, false);
    }

    /**
     * Names, phone numbers and e-mail addresses, for importing contacts as parties.
     */
    public static List<ItemData> getPhoneContacts(Context context) {
        return readContacts(context, true);
    }

    private static List<ItemData> readContacts(Context context, boolean withEmails) {
        Map<Long, ItemData> contacts = new LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    // Keeps the digits only, so "+91 98765-43210" becomes "919876543210".
                    String number = cursor.getString(2) != null ? cursor.getString(2).replaceAll("[^0-9]", "") : "";
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()) || TextUtils.isEmpty(number)) {
                        continue;
                    }
                    ItemData contact = contacts.get(cursor.getLong(0));
                    if (contact == null) {
                        contact = new ItemData();
                        contact.setTitle(name.trim());
                        contact.setTags(new ArrayList<String>());
                        contact.setItems(new ArrayList<String>());
                        contacts.put(cursor.getLong(0), contact);
                    }
                    if (!contact.getTags().contains(number)) {
                        contact.getTags().add(number);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        if (withEmails && !contacts.isEmpty()) {
            cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Email.ADDRESS},
                    null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ItemData contact = contacts.get(cursor.getLong(0));
                        String email = cursor.getString(1);
                        if (contact != null && !TextUtils.isEmpty(email) && !contact.getItems().contains(email.trim())) {
                            contact.getItems().add(email.trim());
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return new ArrayList<>(contacts.values());
    }
}
