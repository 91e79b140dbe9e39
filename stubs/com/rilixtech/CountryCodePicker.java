// Stand-in for the com.rilixtech CountryCodePicker (not served by the registry): a view showing the
// selected country's dialling code; a tap on it opens a list of all countries to pick from. The
// countries and their codes come from libphonenumber. As in the library, the tappable view is the
// first child of a RelativeLayout that is the picker's first child, and the default country is the
// layout's ccp_defaultNameCode attribute (when the app declares that attr) or else the device's.
package com.rilixtech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private static List<Country> countries;

    private final Country defaultCountry;
    private final TextView selectedView;
    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;
    private boolean hideNameCode;
    private boolean showFullName;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Country country = findByIso(defaultNameCode(context, attrs));
        defaultCountry = country != null ? country : findByIso(Locale.US.getCountry());
        selectedCountry = defaultCountry;

        RelativeLayout clickConsumer = new RelativeLayout(context);
        selectedView = new TextView(context);
        selectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryList();
            }
        });
        clickConsumer.addView(selectedView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(clickConsumer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showSelected();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }

    /** Selects the country with this dialling code (the default country if it has it, else the
     * code's main country), or the default country for an unknown code. */
    public void setCountryForPhoneCode(int phoneCode) {
        Country country = defaultCountry.phoneCode.equals(String.valueOf(phoneCode)) ? defaultCountry
                : findByIso(PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(phoneCode));
        setSelectedCountry(country != null ? country : defaultCountry);
    }

    public String getSelectedCountryCode() {
        return selectedCountry.phoneCode;
    }

    public String getDefaultCountryCode() {
        return defaultCountry.phoneCode;
    }

    public int getDefaultCountryCodeAsInt() {
        return Integer.parseInt(defaultCountry.phoneCode);
    }

    public void hideNameCode(boolean hide) {
        hideNameCode = hide;
        showSelected();
    }

    public void showFullName(boolean show) {
        showFullName = show;
        showSelected();
    }

    private void setSelectedCountry(Country country) {
        selectedCountry = country;
        showSelected();
        if (onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected(country);
        }
    }

    private void showSelected() {
        StringBuilder text = new StringBuilder();
        if (showFullName) {
            text.append(selectedCountry.name).append(' ');
        }
        if (!hideNameCode) {
            text.append('(').append(selectedCountry.iso).append(") ");
        }
        text.append('+').append(selectedCountry.phoneCode);
        selectedView.setText(text);
    }

    /**
     * The library opens its own picker dialog. This stub shows a plain AlertDialog list instead,
     * with one "name (+code)" label per country in allCountries order. Tapping a label selects
     * that country through setSelectedCountry, which also notifies the listener.
     */
    private void showCountryList() {
        final List<Country> all = allCountries();
        String[] labels = new String[all.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = all.get(i).name + " (+" + all.get(i).phoneCode + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedCountry(all.get(which));
                    }
                })
                .show();
    }

    private static String defaultNameCode(Context context, AttributeSet attrs) {
        int attr = context.getResources().getIdentifier("ccp_defaultNameCode", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray values = context.obtainStyledAttributes(attrs, new int[]{attr});
            String nameCode = values.getString(0);
            values.recycle();
            if (!TextUtils.isEmpty(nameCode)) {
                return nameCode.toUpperCase(Locale.ROOT);
            }
        }
        return Locale.getDefault().getCountry();
    }

    private static Country findByIso(String iso) {
        for (Country country : allCountries()) {
            if (country.iso.equals(iso)) {
                return country;
            }
        }
        return null;
    }

    /** Every region libphonenumber knows, sorted by name. */
    private static synchronized List<Country> allCountries() {
        if (countries == null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            List<Country> list = new ArrayList<>();
            for (String iso : util.getSupportedRegions()) {
                list.add(new Country(iso, String.valueOf(util.getCountryCodeForRegion(iso)),
                        new Locale("", iso).getDisplayCountry()));
            }
            Collections.sort(list, new Comparator<Country>() {
                @Override
                public int compare(Country a, Country b) {
                    return a.name.compareTo(b.name);
                }
            });
            countries = Collections.unmodifiableList(list);
        }
        return countries;
    }
}
