package in.android.vcredit.util;

import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

import in.android.vcredit.R;

public class DialogThemeHelper {

    public static Context wrapContextForDialog(final Context context) {
        // Samsung devices on API 21 or 22 get the Holo dialog theme, all others the date picker style.
        if (needsLegacyDialogTheme()) {
            return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            return new ContextThemeWrapper(context, R.style.DatePickerStyle);
        }
    }

    private static boolean needsLegacyDialogTheme() {
        // The manufacturer match ignores case, and only API levels 21 and 22 are affected.
        return (Build.MANUFACTURER.equalsIgnoreCase("Samsung") && (Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22));
    }
}
