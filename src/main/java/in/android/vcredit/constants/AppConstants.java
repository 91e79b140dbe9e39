/*
 * Holds app-wide constants: a language display list, action strings, a digit table, and enums for
 * duration units, languages and transaction statuses. Language turns a code or alias back into a
 * constant through findByName and falls back to English when nothing matches. TxnStatus pairs each
 * status with a fixed English label, a string resource and a colour resource.
 */
package in.android.vcredit.constants;

import in.android.vcredit.R;

import java.util.ArrayList;
import java.util.List;

public class AppConstants {

    /**
     * Lists the display names of all Language constants in index order. Keep both in step when
     * reordering.
     */
    public final static String[] languageNames = {"English", "हिंदी", "Hinglish",
            "తెలుగు", "ಕನ್ನಡ", "മലയാളം", "বাংলা", "\u0627\u0631\u062f\u06cc", "தமிழ்", "मराठी", "ગુજરાતી"};

    static {
        // Local only; the symbols are not stored anywhere
        String[] currencySymbols = {"₹", "$", "Rs", "रू", "৳", "රු"};
    }

    /**
     * All five action strings differ from one another, so plain string equality tells them apart.
     */
    public static String remindOnReminderAction = "ACTION_VCREDIT_REMIND_ON_REMINDER";
    public static String sendSmsOnReminderAction = "ACTION_VCREDIT_SEND_SMS_ON_REMINDER";

    public static String dayBookReportAction = "ACTION_VCREDIT_DAY_BOOK_REPORT_NOTIFICATION";
    public static String totalPendingUdhaarAction = "ACTION_VCREDIT_TOTAL_PENDING_UDHAAR_NOTIFICATION";
    public static String highestCreditorAction = "ACTION_VCREDIT_HIGHEST_CREDITOR_NOTIFICATION";

    public final static String[] digits = new String[]{"0", "1", "2", "3", "4", "5"};
    public static int maxCount = 18;

    /**
     * Each unit's id equals its declaration position, from 0 for Day to 2 for Year.
     */
    public enum DurationUnit {
        Day(0, R.string.day),
        Month(1, R.string.month),
        Year(2, R.string.year);
        private final int id;

        DurationUnit(int id, int labelRes) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum Language {
        English(0, "English", "en", "en_US"),
        Hindi(1, "हिंदी", "hi"),
        Hinglish(2, "Hinglish", "afh"),
        Telgu(3, "తెలుగు", "te"),
        Kannada(4, "ಕನ್ನಡ", "kn"),
        Malayalam(5, "മലയാളം", "ml"),
        Bangla(6, "বাংলা", "bn"),
        Urdu(7, "\u0627\u0631\u062f\u06cc", "ur"),
        Tamil(8, "தமிழ்", "ta"),
        Marathi(9, "मराठी", "mr"),
        Gujarati(10, "ગુજરાતી", "gu");

        private final String name;
        private final String code;
        /**
         * Each value equals the constant's declaration position, from 0 to 10, matching its place
         * in languageNames.
         */
        private final int index;
        private final List<String> aliases = new ArrayList<>();

        /**
         * Only English passes an alias, so its list holds "en_US" and every other constant's list
         * stays empty.
         */
        Language(int index, String name, String code, String... aliases) {
            this.index = index;
            this.name = name;
            this.code = code;

            if (aliases.length > 0) {
                for (String alias : aliases) {
                    this.aliases.add(alias);
                }
            }
        }

        /**
         * Compares the argument case-insensitively with each constant's code and then its aliases,
         * in declaration order, and returns the first match. Display names are never compared. For
         * example, "EN_US" matches English through its alias. "fr" or null matches nothing,
         * because equalsIgnoreCase returns false for null, so the method returns English.
         */
        public static Language findByName(String name) {
            for (Language language :
                    Language.values()) {
                if (language.getCode().equalsIgnoreCase(name))
                    return language;
                else {
                    if (language.getAliases().size() > 0) {
                        for (String alias :
                                language.getAliases()) {
                            if(alias.equalsIgnoreCase(name)){
                                return language;
                            }
                        }
                    }
                }
            }

            return English;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        public int getIndex() {
            return index;
        }

        public List<String> getAliases() {
            return aliases;
        }
    }

    public enum TxnStatus {
        /**
         * Carries -1 in place of a colour resource, so callers of getColorResId must check for it
         * before resolving a colour.
         */
        ALL_STATUSES(0, "All Statuses", R.string.all_statues, -1),
        /**
         * PAID and USED share the green colour, as UNPAID and UNUSED share orange, so colour alone
         * does not identify a status.
         */
        UNPAID(3, "Unpaid", R.string.unpaid_status_text, R.color.txn_status_orange_status),
        PARTIAL(2, "Partial", R.string.partial_status_text, R.color.txn_status_blue_status),
        PAID(1, "Paid", R.string.paid_status_text, R.color.txn_status_green_color),
        OVERDUE(4, "Overdue", R.string.overdue_status_text, R.color.txn_status_red_color),
        USED(1, "Used", R.string.used_status_text, R.color.txn_status_green_color),
        UNUSED(3, "Unused", R.string.unused_status_text, R.color.txn_status_orange_status);
        private String label;
        private int textResId;
        private int colorResId;

        TxnStatus(int id, String label, int textResId, int colorResId) {
            this.label = label;
            this.textResId = textResId;
            this.colorResId = colorResId;
        }

        public int getColorResId() {
            return colorResId;
        }

        /**
         * Returns the fixed English label. Use getTextResId for text that follows the app's string
         * resources.
         */
        public String getLabel() {
            return label;
        }

        public int getTextResId() {
            return textResId;
        }
    }
}
