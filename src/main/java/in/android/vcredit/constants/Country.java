/*
 * Holds a fixed table of countries and regions, each with a display name and zero or more currency
 * symbols, and answers two lookups over it. getCurrencyLabels walks every constant in declaration
 * order and turns each symbol into a "Name (symbol)" label. findNameBySymbol walks the same order
 * and returns the name of the first entry that lists an exactly equal symbol. Both read the table
 * only through getName and getSymbols. Both send any exception to CrashReporter and return what
 * they have (a partial list or an empty string) instead of throwing.
 */
package in.android.vcredit.constants;

import android.text.TextUtils;

import in.android.vcredit.util.CrashReporter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Declaration order matters here because values() returns constants in that order. It fixes the
 * order of the labels, and it decides which country wins when several share a symbol. For example,
 * "$" resolves to "United State of America [USA]", "£" to "Cyprus", "€" to "Aland Islands" and
 * "AED" to "Abu Dhabi". Reordering or inserting constants can therefore change lookup results for
 * shared symbols.
 */
public enum Country {

    /**
     * These first six entries come before the alphabetical run, so their labels lead the list and
     * they win ties for a shared symbol. For example, "₨" resolves to "Pakistan" rather than
     * "Mauritius" or "Seychelles", and "₹" resolves to "India" rather than "Bhutan".
     */
    INDIA("IN", "India", new String[]{"₹"}),
    /**
     * This entry goes through the five-argument constructor with type 1 and an alternate name. The
     * only label it produces is "United State of America [USA] ($)", and it is the first entry
     * that findNameBySymbol finds for "$".
     */
    UNITED_STATE_OF_AMERICA_USA("US", "United State of America [USA]", 1, new String[]{"$"}, new String[]{"United States"}),
    PAKISTAN("PK", "Pakistan", new String[]{"₨"}),
    NEPAL("NP", "Nepal", new String[]{"रु"}),
    BANGLADESH("BD", "Bangladesh", new String[]{"৳"}),
    SRI_LANKA("LK", "Sri Lanka", new String[]{"රු"}),
    /**
     * With null symbols this entry adds no label in getCurrencyLabels, and findNameBySymbol skips
     * it, so no symbol lookup can return "Not Specified".
     */
    NOT_SPECIFIED("XX", "Not Specified", null),
    ABU_DHABI("AE-AZ", "Abu Dhabi", new String[]{"AED"}),
    AFGHANISTAN("AF", "Afghanistan", new String[]{"؋"}),
    AJMAN("AE-AJ", "Ajman", new String[]{"AED"}),
    ALAND_ISLANDS("AX", "Aland Islands", new String[]{"€"}),
    ALBANIA("AL", "Albania", new String[]{"L"}),
    ALGERIA("DZ", "Algeria", new String[]{"د.ج"}),
    AMERICAN_SAMOA("AS", "American Samoa", new String[]{"$"}),
    ANDORRA("AD", "Andorra", new String[]{"€"}),
    ANGOLA("AO", "Angola", new String[]{"Kz"}),
    ANGUILLA("AI", "Anguilla", new String[]{"$"}),
    ANTARCTICA("AQ", "Antarctica", new String[]{"A$"}),
    ANTIGUA_AND_BARBUDA("AG", "Antigua and Barbuda", new String[]{"$"}),
    ARGENTINA("AR", "Argentina", new String[]{"$"}),
    ARMENIA("AM", "Armenia", new String[]{"֏"}),
    ARUBA("AW", "Aruba", new String[]{"\u0192"}),
    AUSTRALIA("AU", "Australia", new String[]{"$"}),
    AUSTRIA("AT", "Austria", new String[]{"€"}),
    AZERBAIJAN("AZ", "Azerbaijan", new String[]{"\u043c\u0430\u043d"}),
    BAHAMAS("BS", "Bahamas", new String[]{"$"}),
    /**
     * Each symbol in the array becomes its own label, so this entry yields two labels: one for the
     * first symbol and "Bahrain (BD)". Lookups compare symbols only, never the two-letter code, so
     * findNameBySymbol("BD") returns "Bahrain", not "Bangladesh".
     */
    BAHRAIN("BH", "Bahrain", new String[]{".د.ب", "BD"}),
    BARBADOS("BB", "Barbados", new String[]{"$"}),
    BELARUS("BY", "Belarus", new String[]{"p."}),
    BELGIUM("BE", "Belgium", new String[]{"€"}),
    BELIZE("BZ", "Belize", 1, new String[]{"BZ$"}),
    BENIN("BJ", "Benin", new String[]{"CFA"}),
    BERMUDA("BM", "Bermuda", new String[]{"$"}),
    BHUTAN("BT", "Bhutan", new String[]{"₹"}),
    BOLIVIA_PLURINATIONAL_STATE_OF("BO", "Bolivia, Plurinational State of", new String[]{"$b"}),
    BONAIRE_SINT_EUSTATIUS_AND_SABA("BQ", "Bonaire, Sint Eustatius and Saba", new String[]{"$"}),
    BOSNIA_AND_HERZEGOVINA("BA", "Bosnia and Herzegovina", new String[]{"KM"}),
    BOTSWANA("BW", "Botswana", new String[]{"\u0050"}),
    BOUVET_ISLAND("BV", "Bouvet Island", new String[]{"kr"}),
    BRAZIL("BR", "Brazil", new String[]{"R$"}),
    BRUNEI_DARUSSALAM("BN", "Brunei Darussalam", new String[]{"$"}),
    BULGARIA("BG", "Bulgaria", new String[]{"лв"}),
    BURKINA_FASO("BF", "Burkina Faso", new String[]{"CFA"}),
    BURUNDI("BI", "Burundi", new String[]{"FBu"}),
    CAMBODIA("KH", "Cambodia", new String[]{"៛"}),
    CAMEROON("CM", "Cameroon", new String[]{"CFA"}),
    CANADA("CA", "Canada", new String[]{"$"}),
    CAPE_VERDE("CV", "Cape Verde", new String[]{"Esc"}),
    CAYMAN_ISLANDS("KY", "Cayman Islands", new String[]{"$"}),
    CENTRAL_AFRICAN_REPUBLIC("CF", "Central African Republic", new String[]{"CFA"}),
    CHAD("TD", "Chad", new String[]{"CFA"}),
    CHILE("CL", "Chile", new String[]{"$"}),
    CHINA("CN", "China", new String[]{"\u00a5"}),
    CHRISTMAS_ISLAND("CX", "Christmas Island", new String[]{"$"}),
    COCOS_KEELING_ISLANDS("CC", "Cocos [Keeling] Islands", new String[]{"$"}),
    COLOMBIA("CO", "Colombia", new String[]{"$", "COL$"}),
    COMOROS("KM", "Comoros", new String[]{"CF"}),
    CONGO("CG", "Congo", new String[]{"FC"}),
    CONGO_THE_DEMOCRATIC_REPUBLIC_OF_THE("CD", "Congo, the Democratic Republic of the", new String[]{"Fr."}),
    COOK_ISLANDS("CK", "Cook Islands", new String[]{"$"}),
    COSTA_RICA("CR", "Costa Rica", new String[]{"₡"}),
    COTE_D_IVOIRE("CI", "Côte d\'Ivoire", new String[]{"CFA"}),
    CROATIA("HR", "Croatia", new String[]{"kn"}),
    CUBA("CU", "Cuba", new String[]{"₱"}),
    CURACAO("CW", "Curaçao", new String[]{"$"}),
    CYPRUS("CY", "Cyprus", new String[]{"£"}),
    CZECH_REPUBLIC("CZ", "Czech Republic", new String[]{"Kč"}),
    DENMARK("DK", "Denmark", new String[]{"kr"}),
    DJIBOUTI("DJ", "Djibouti", new String[]{"Fdj"}),
    DOMINICA("DM", "Dominica", new String[]{"$"}),
    DOMINICAN_REPUBLIC("DO", "Dominican Republic", new String[]{"RD$"}),
    DUBAI("AE-DU", "Dubai", new String[]{"AED"}),
    ECUADOR("EC", "Ecuador", new String[]{"$"}),
    EGYPT("EG", "Egypt", new String[]{"£"}),
    EL_SALVADOR("SV", "El Salvador", new String[]{"$"}),
    EQUATORIAL_GUINEA("GQ", "Equatorial Guinea", new String[]{"CFA"}),
    ERITREA("ER", "Eritrea", new String[]{"Br."}),
    ESTONIA("EE", "Estonia", new String[]{"kr"}),
    ETHIOPIA("ET", "Ethiopia", new String[]{"Br."}),
    FALKLAND_ISLANDS_MALVINAS("FK", "Falkland Islands [Malvinas]", new String[]{"£"}),
    FAROE_ISLANDS("FO", "Faroe Islands", new String[]{"kr"}),
    FIJI("FJ", "Fiji", new String[]{"$"}),
    FINLAND("FI", "Finland", new String[]{"€"}),
    FRANCE("FR", "France", new String[]{"\u20A3"}),
    FRENCH_GUIANA("GF", "French Guiana", new String[]{"€"}),
    FRENCH_POLYNESIA("PF", "French Polynesia", new String[]{"CFP"}),
    FRENCH_SOUTHERN_TERRITORIES("TF", "French Southern Territories", new String[]{"€"}),
    FUJAIRAH("AE-FU", "Fujairah", new String[]{"AED"}),
    GABON("GA", "Gabon", new String[]{"CFA"}),
    GAMBIA("GM", "Gambia", new String[]{"D"}),
    GEORGIA("GE", "Georgia", new String[]{"ლ"}),
    GERMANY("DE", "Germany", new String[]{"€"}),
    GHANA("GH", "Ghana", new String[]{"₵", "GH¢"}),
    GIBRALTAR("GI", "Gibraltar", new String[]{"£"}),
    GREECE("GR", "Greece", new String[]{"€"}),
    GREENLAND("GL", "Greenland", new String[]{"kr"}),
    GRENADA("GD", "Grenada", new String[]{"$"}),
    GUADELOUPE("GP", "Guadeloupe", new String[]{"€"}),
    GUAM("GU", "Guam", new String[]{"$"}),
    GUATEMALA("GT", "Guatemala", new String[]{"Q"}),
    GUERNSEY("GG", "Guernsey", new String[]{"£"}),
    GUINEA("GN", "Guinea", new String[]{"GFr"}),
    GUINEA_BISSAU("GW", "Guinea-Bissau", new String[]{"CFA"}),
    GUYANA("GY", "Guyana", new String[]{"$"}),
    HAITI("HT", "Haiti", new String[]{"G"}),
    HEARD_ISLAND_AND_MCDONALD_ISLANDS("HM", "Heard Island and McDonald Islands", new String[]{"$"}),
    HOLY_SEE_VATICAN_CITY_STATE("VA", "Holy See [Vatican City State]", new String[]{"€"}),
    HONDURAS("HN", "Honduras", new String[]{"L"}),
    HONG_KONG("HK", "Hong Kong", new String[]{"$"}),
    HUNGARY("HU", "Hungary", new String[]{"Ft"}),
    ICELAND("IS", "Iceland", new String[]{"kr"}),
    INDONESIA("ID", "Indonesia", new String[]{"Rp"}),
    IRAN_ISLAMIC_REPUBLIC_OF("IR", "Iran, Islamic Republic of", new String[]{"﷼"}),
    IRAQ("IQ", "Iraq", new String[]{"ع.د"}),
    IRELAND("IE", "Ireland", new String[]{"€"}),
    ISLE_OF_MAN("IM", "Isle of Man", new String[]{"£"}),
    ISRAEL("IL", "Israel", new String[]{"₪"}),
    ITALY("IT", "Italy", new String[]{"\u20A4"}),
    JAMAICA("JM", "Jamaica", new String[]{"J$"}),
    JAPAN("JP", "Japan", new String[]{"\u00a5"}),
    JERSEY("JE", "Jersey", new String[]{"£"}),
    JORDAN("JO", "Jordan", new String[]{"JD"}),
    KAZAKHSTAN("KZ", "Kazakhstan", new String[]{"лв"}),
    KENYA("KE", "Kenya", new String[]{"KSh"}),
    KIRIBATI("KI", "Kiribati", new String[]{"$"}),
    KOREA_DEMOCRATIC_PEOPLES_REPUBLIC_OF("KP", "Korea, Democratic People's Republic of", new String[]{"₩"}),
    KOREA_REPUBLIC_OF("KR", "Korea, Republic of", new String[]{"₩"}),
    KUWAIT("KW", "Kuwait", new String[]{"د.ك", "KWD"}),
    KYRGYZSTAN("KG", "Kyrgyzstan", new String[]{"лв"}),
    LAO_PEOPLES_DEMOCRATIC_REPUBLIC("LA", "Lao People's Democratic Republic", new String[]{"₭"}),
    LATVIA("LV", "Latvia", new String[]{"Ls"}),
    LEBANON("LB", "Lebanon", new String[]{"ل.ل"}),
    LESOTHO("LS", "Lesotho", new String[]{"L"}),
    LIBERIA("LR", "Liberia", new String[]{"$"}),
    LIBYA("LY", "Libya", new String[]{"ل.د"}),
    LIECHTENSTEIN("LI", "Liechtenstein", new String[]{"CHF"}),
    LITHUANIA("LT", "Lithuania", new String[]{"Lt"}),
    LUXEMBOURG("LU", "Luxembourg", new String[]{"€"}),
    MACAO("MO", "Macao", new String[]{"P"}),
    MACEDONIA_THE_FORMER_YUGOSLAV_REPUBLIC_OF("MK", "Macedonia, the Former Yugoslav Republic of", new String[]{"ден"}),
    MADAGASCAR("MG", "Madagascar", new String[]{"Ar"}),
    MALAWI("MW", "Malawi", new String[]{"MK"}),
    MALAYSIA("MY", "Malaysia", new String[]{"RM"}),
    /**
     * Four symbols give four separate labels for "Maldives", in array order, and any one of the
     * four resolves back to this name.
     */
    MALDIVES("MV", "Maldives", new String[]{".ރ", "/-", "Rf", "MVR"}),
    MALI("ML", "Mali", new String[]{"CFA"}),
    MALTA("MT", "Malta", new String[]{"\u20A4"}),
    MARSHALL_ISLANDS("MH", "Marshall Islands", new String[]{"$"}),
    MARTINIQUE("MQ", "Martinique", new String[]{"€"}),
    MAURITANIA("MR", "Mauritania", new String[]{"UM"}),
    MAURITIUS("MU", "Mauritius", new String[]{"₨"}),
    MAYOTTE("YT", "Mayotte", new String[]{"€"}),
    MEXICO("MX", "Mexico", new String[]{"$"}),
    MICRONESIA_FEDERATED_STATES_OF("FM", "Micronesia, Federated States of", 1, new String[]{"$"}),
    MOLDOVA_REPUBLIC_OF("MD", "Moldova, Republic of", new String[]{"L"}),
    MONACO("MC", "Monaco", new String[]{"€"}),
    MONGOLIA("MN", "Mongolia", new String[]{"₮"}),
    MONTENEGRO("ME", "Montenegro", new String[]{"€"}),
    MONTSERRAT("MS", "Montserrat", new String[]{"$"}),
    MOROCCO("MA", "Morocco", new String[]{"د.م."}),
    MOZAMBIQUE("MZ", "Mozambique", new String[]{"MT"}),
    MYANMAR("MM", "Myanmar", new String[]{"Ks"}),
    NAMIBIA("NA", "Namibia", new String[]{"$"}),
    NAURU("NR", "Nauru", new String[]{"$"}),
    NETHERLANDS("NL", "Netherlands", new String[]{"ƒ"}),
    NEW_CALEDONIA("NC", "New Caledonia", new String[]{"CFP"}),
    NEW_ZEALAND("NZ", "New Zealand", new String[]{"$"}),
    NICARAGUA("NI", "Nicaragua", new String[]{"C$"}),
    NIGER("NE", "Niger", new String[]{"CFA"}),
    NIGERIA("NG", "Nigeria", new String[]{"₦"}),
    NIUE("NU", "Niue", new String[]{"$"}),
    NORFOLK_ISLAND("NF", "Norfolk Island", new String[]{"$"}),
    NORTHERN_MARIANA_ISLANDS("MP", "Northern Mariana Islands", new String[]{"$"}),
    NORWAY("NO", "Norway", new String[]{"kr"}),
    OMAN("OM", "Oman", new String[]{"ر.ع."}),
    PALAU("PW", "Palau", 1, new String[]{"$"}),
    PALESTINE_STATE_OF("PS", "Palestine, State of", new String[]{"د.ا"}),
    PANAMA("PA", "Panama", new String[]{"B/."}),
    PAPUA_NEW_GUINEA("PG", "Papua New Guinea", new String[]{"K"}),
    PARAGUAY("PY", "Paraguay", new String[]{"₲"}),
    PERU("PE", "Peru", new String[]{"S/."}),
    PHILIPPINES("PH", "Philippines", new String[]{"₱"}),
    PITCAIRN("PN", "Pitcairn", new String[]{"$"}),
    POLAND("PL", "Poland", new String[]{"zł"}),
    PORTUGAL("PT", "Portugal", new String[]{"€"}),
    PUERTO_RICO("PR", "Puerto Rico", new String[]{"$"}),
    QATAR("QA", "Qatar", new String[]{"ر.ق"}),
    RAS_AL_KHAIMAH("AE-RK", "Ras al-Khaimah", new String[]{"AED"}),
    REUNION("RE", "Réunion", new String[]{"€"}),
    ROMANIA("RO", "Romania", new String[]{"lei"}),
    RUSSIAN_FEDERATION("RU", "Russian Federation", new String[]{"₽", "руб"}),
    RWANDA("RW", "Rwanda", new String[]{"R₣"}),
    SAINT_BARTHELEMY("BL", "Saint Barthélemy", new String[]{"€"}),
    SAINT_HELENA_ASCENSION_AND_TRISTAN_DA_CUNHA("SH", "Saint Helena, Ascension and Tristan da Cunha", new String[]{"£"}),
    SAINT_KITTS_AND_NEVIS("KN", "Saint Kitts and Nevis", new String[]{"$"}),
    SAINT_LUCIA("LC", "Saint Lucia", new String[]{"$"}),
    SAINT_MARTIN_FRENCH_PART("MF", "Saint Martin [French part]", new String[]{"\u0192"}),
    SAINT_PIERRE_AND_MIQUELON("PM", "Saint Pierre and Miquelon", new String[]{"€"}),
    SAINT_VINCENT_AND_THE_GRENADINES("VC", "Saint Vincent and the Grenadines", new String[]{"$"}),
    SAMOA("WS", "Samoa", new String[]{"€"}),
    SAN_MARINO("SM", "San Marino", new String[]{"€"}),
    SAO_TOME_AND_PRINCIPE("ST", "Sao Tome and Principe", new String[]{"Db"}),
    SHARJAH("AE-SH", "Sharjah", new String[]{"AED"}),
    SAUDI_ARABIA("SA", "Saudi Arabia", new String[]{"ر.س", "SAR"}),
    SENEGAL("SN", "Senegal", new String[]{"CFA"}),
    SERBIA("RS", "Serbia", new String[]{"РСД"}),
    SEYCHELLES("SC", "Seychelles", new String[]{"₨"}),
    SIERRA_LEONE("SL", "Sierra Leone", new String[]{"Le"}),
    SINGAPORE("SG", "Singapore", new String[]{"$"}),
    SINT_MAARTEN_DUTCH_PART("SX", "Sint Maarten [Dutch part]", new String[]{"ƒ"}),
    SLOVAKIA("SK", "Slovakia", new String[]{"\u200eSk"}),
    SLOVENIA("SI", "Slovenia", new String[]{"€"}),
    SOLOMON_ISLANDS("SB", "Solomon Islands", new String[]{"$"}),
    SOMALIA("SO", "Somalia", new String[]{"Sh"}),
    SOUTH_AFRICA("ZA", "South Africa", new String[]{"R"}),
    SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS("GS", "South Georgia and the South Sandwich Islands", new String[]{"£"}),
    SOUTH_SUDAN("SS", "South Sudan", new String[]{"SSP"}),
    SPAIN("ES", "Spain", new String[]{"€"}),
    SUDAN("SD", "Sudan", new String[]{"£"}),
    SURINAME("SR", "Suriname", new String[]{"$"}),
    SVALBARD_AND_JAN_MAYEN("SJ", "Svalbard and Jan Mayen", new String[]{"kr"}),
    SWAZILAND("SZ", "Swaziland", new String[]{"L"}),
    SWEDEN("SE", "Sweden", new String[]{"kr"}),
    SWITZERLAND("CH", "Switzerland", new String[]{"CHF"}),
    SYRIAN_ARAB_REPUBLIC("SY", "Syrian Arab Republic", new String[]{"ل.س"}),
    TAIWAN_PROVINCE_OF_CHINA("TW", "Taiwan, Province of China", new String[]{"NT$"}),
    TAJIKISTAN("TJ", "Tajikistan", new String[]{"SM"}),
    TANZANIA_UNITED_REPUBLIC_OF("TZ", "Tanzania, United Republic of", new String[]{"Sh"}),
    THAILAND("TH", "Thailand", new String[]{"฿"}),
    TIMOR_LESTE("TL", "Timor-Leste", new String[]{"$"}),
    TOGO("TG", "Togo", new String[]{"CFA"}),
    TOKELAU("TK", "Tokelau", new String[]{"$"}),
    TONGA("TO", "Tonga", new String[]{"T$"}),
    TRINIDAD_AND_TOBAGO("TT", "Trinidad and Tobago", new String[]{"TT$"}),
    TUNISIA("TN", "Tunisia", new String[]{"د.ت"}),
    TURKEY("TR", "Turkey", new String[]{"₺"}),
    TURKMENISTAN("TM", "Turkmenistan", new String[]{"m"}),
    TURKS_AND_CAICOS_ISLANDS("TC", "Turks and Caicos Islands", new String[]{"$"}),
    TUVALU("TV", "Tuvalu", new String[]{"$"}),
    UGANDA("UG", "Uganda", new String[]{"Sh"}),
    UKRAINE("UA", "Ukraine", new String[]{"₴"}),
    UMM_AL_QUWAIN("AE-UQ", "Umm al-Quwain", new String[]{"AED"}),
    /**
     * "AED" is also listed by the emirate entries declared earlier (the first is ABU_DHABI), so a
     * lookup of "AED" never reaches this entry. Only "Dh" resolves to "United Arab Emirates
     * [UAE]".
     */
    UNITED_ARAB_EMIRATES_UAE("AE", "United Arab Emirates [UAE]", new String[]{"AED", "Dh"}, new String[]{"United Arab Emirates"}),
    UNITED_KINGDOM("GB", "United Kingdom", new String[]{"£"}),
    UNITED_STATES_MINOR_OUTLYING_ISLANDS("UM", "United States Minor Outlying Islands", new String[]{"$"}),
    URUGUAY("UY", "Uruguay", new String[]{"$U"}),
    UZBEKISTAN("UZ", "Uzbekistan", new String[]{"\u043b\u0432"}),
    VANUATU("VU", "Vanuatu", new String[]{"Vt"}),
    VENEZUELA_BOLIVARIAN_REPUBLIC_OF("VE", "Venezuela, Bolivarian Republic of", new String[]{"Bs"}),
    VIET_NAM("VN", "Viet Nam", new String[]{"₫"}),
    VIRGIN_ISLANDS_BRITISH("VG", "Virgin Islands, British", new String[]{"$"}),
    VIRGIN_ISLANDS_US("VI", "Virgin Islands, U.S.", new String[]{"$"}),
    WALLIS_AND_FUTUNA("WF", "Wallis and Futuna", new String[]{"CFP"}),
    WESTERN_SAHARA("EH", "Western Sahara", new String[]{"د.م."}),
    YEMEN("YE", "Yemen", new String[]{"﷼"}),
    ZAMBIA("ZM", "Zambia", new String[]{"ZK"}),
    ZIMBABWE("ZW", "Zimbabwe", new String[]{"Z$"});

    /**
     * Display name used both in labels and as the result of findNameBySymbol; set once in the
     * constructor.
     */
    private String name;
    /**
     * Currency symbols in the order they appear in labels. The array may be null (NOT_SPECIFIED),
     * so every reader must check for null before iterating.
     */
    private String[] symbols;

    /**
     * The three short constructors all delegate to the five-argument one. The missing type
     * defaults to 0 and missing alternate names to null, so each constant ends up with just a name
     * and a symbol array.
     */
    Country(String code, String countryName, String[] s) {
        this(code, countryName, 0, s, null);
    }

    Country(String code, String countryName, String[] s, String[] alternateNames) {
        this(code, countryName, 0, s, alternateNames);
    }

    Country(String code, String countryName, int type, String[] s) {
        this(code, countryName, type, s, null);
    }

    // Only the display name and the currency symbols are kept.
    Country(String code, String countryName, int type, String[] s, String[] alternateNames) {
        name = countryName;
        symbols = s;
    }

    /**
     * Builds one label per symbol with the pattern "%s (%s)", for example "India (₹)" or "Bahrain
     * (BD)". The outer loop follows constant declaration order and the inner loop follows each
     * symbol array. An entry with a null or empty array contributes nothing. Duplicate labels
     * cannot arise from shared symbols alone, because each label pairs the symbol with its own
     * country name.
     */
    public static List<String> getCurrencyLabels() {
        List<String> currencies = new ArrayList<>();
        // If anything in the loop throws, the labels collected up to that point are still returned
        // after the exception is reported, so callers may receive a shorter list rather than an
        // error.
        try {
            for (Country country : Country.values()) {
                String[] s = country.getSymbols();
                if (s != null && s.length > 0) {
                    for (String symbol : s) {
                        currencies.add(String.format("%s (%s)", country.getName(), symbol));
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        }
        // Returns a new ArrayList built from the collected labels. Callers get their own list
        // object and can add to it or remove from it without touching anything held by this enum.
        return new ArrayList<>(currencies);
    }

    // Returns the name of the first country using the given currency symbol, or "" if none does.
    public static String findNameBySymbol(String symbol) {
        // The empty string is the result both when no symbol matches and when the search is
        // skipped or fails, so callers cannot tell these cases apart by the return value.
        String name = "";
        try {
            // A null or empty argument skips the scan and yields "" straight away.
            if (!TextUtils.isEmpty(symbol)) {
                for (Country country : Country.values()) {
                    String[] s = country.getSymbols();
                    // Entries without symbols are passed over. Without this check the inner loop
                    // would throw on NOT_SPECIFIED, and the catch would end the whole search with
                    // "".
                    if (s == null) {
                        continue;
                    }
                    for (String mSymbol : s) {
                        // Pattern.quote turns the stored symbol into a literal pattern, so
                        // characters such as "$" or "." carry no regex meaning. matches() must
                        // consume the whole input, so this acts as exact, case-sensitive equality.
                        // "$" matches "$", but "US$" or " $" do not, and "aed" does not match
                        // "AED".
                        if (symbol.matches(Pattern.quote(mSymbol))) {
                            // Returning on the first hit makes the earliest declared country win
                            // for a shared symbol, for example "kr" yields "Bouvet Island" because
                            // it is declared before Denmark, Norway and Sweden.
                            return country.getName();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during the scan is reported, and the method falls through to return
            // "".
            CrashReporter.recordException(e);
        }
        return name;
    }

    /**
     * Returns the display name given to the constructor, which is also the text before the
     * parentheses in each currency label.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself, not a copy, so a change a caller makes to its elements
     * would alter this constant's labels and lookups for every later caller. The result is null
     * for NOT_SPECIFIED.
     */
    public String[] getSymbols() {
        return symbols;
    }
}
