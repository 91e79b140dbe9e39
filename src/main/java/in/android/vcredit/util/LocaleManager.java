/*
 * Applies the language stored in PermissionPrefs to a Context's resources. Both public entry
 * points fill in a missing context with the application context and a missing configuration with
 * the context's current one. applyLocale then sets the JVM default locale and updates that
 * configuration. Callers must use the Context it returns, which on API 24 and later is a new one.
 */
package in.android.vcredit.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.f.PermissionPrefs;

import java.util.Locale;

public class LocaleManager {

    public static Context wrapContext(Context context) {
        return wrapContextWithConfig(context, null);
    }

    private static Context applyLocale(Context context, Configuration configuration) {
        String lang = PermissionPrefs.getInstance().getAppLocale();
        Log.i("LocaleManager",lang);
        // The stored value is taken as a language code with no country part.
        Locale locale = new Locale(lang);
        // Changes the process-wide default, so formatting elsewhere that relies on the default
        // locale follows the app language.
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context = updateLocaleApi24(context, locale, configuration);
        } else {
            context = updateLocaleLegacy(context, locale, configuration);
        }
        return context;
    }

    public static Context wrapContextWithConfig(Context context, Configuration configuration) {
        if (context == null) {
            context = VCreditApp.getAppContext();
        }
        if (configuration == null) {
            configuration = context.getResources().getConfiguration();
        }
        return applyLocale(context, configuration);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateLocaleApi24(Context context, Locale locale, Configuration configuration) {
        Resources resources = context.getResources();

        // setLocale changes the passed configuration in place; updateConfiguration also moves the
        // original context's resources to the new locale, while the returned context is built from
        // that same configuration.
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context.createConfigurationContext(configuration);
    }

    private static Context updateLocaleLegacy(Context context, Locale locale, Configuration configuration) {
        Resources resources = context.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Configuration.setLocale exists only from API 17, so older versions assign the public
            // locale field instead.
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context;
    }
}
