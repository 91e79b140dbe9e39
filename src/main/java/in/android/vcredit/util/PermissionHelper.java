/*
 * Checks Android runtime permissions and either requests them from the system or, when a
 * permission was refused earlier, shows a dialog that leads to this app's settings page. The
 * static request methods act only on API levels above 22, using ActivityCompat together with
 * PermissionPrefs to choose between a system request and a settings prompt. requestPermissions
 * relies on collectPermissionToRequest to sort the missing permissions into those it can still ask
 * for and those the user must grant in settings. Instance methods use the Context given to the
 * constructor to build dialogs and open settings.
 */
package in.android.vcredit.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.f.PermissionPrefs;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static String[] permissionGroups = new String[] {Manifest.permission_group.CONTACTS, Manifest.permission_group.STORAGE, Manifest.permission_group.CAMERA, Manifest.permission_group.PHONE};
    private Context context;

    public PermissionHelper(Context context) {
        this.context = context;
    }

    public static void openAppSettings(Activity activity) {
        // The "package:" URI targets the details screen of the calling app, where the user can
        // switch permissions on by hand.
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(myAppSettings);
    }

    public void openAppSettingsForContext() {
        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        context.startActivity(myAppSettings);
    }

    /**
     * Read and write variants share one label, and any permission not listed returns an empty
     * string, so callers building messages can get a blank label.
     */
    public static String getPermissionLabel(final String permission) {
        String label = "";
        switch (permission) {
            case Manifest.permission.READ_CONTACTS:
            case Manifest.permission.WRITE_CONTACTS:
                label = "Contacts";
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                label = "Storage";
                break;
            case Manifest.permission.CAMERA:
                label = "Camera";
                break;
            case Manifest.permission.READ_PHONE_STATE:
                label = "Read Phone State";
                break;
            case Manifest.permission.SEND_SMS:
                label = "Send SMS";
                break;
            case Manifest.permission.CALL_PHONE:
                label = "Call";
                break;
        }
        return label;
    }

    public void showPermissionDialog(final String message)
    {
        // The dialog is not cancelable, so it closes only through one of its two buttons; the
        // positive button dismisses it before leaving for the settings screen.
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.app_permissions))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.provide_permissions),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openAppSettingsForContext();
                            }
                        })
                .setNegativeButton(VCreditApp.getInstance().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public void showSecurityErrorDialog() {
        final String message = context.getResources().getString(R.string.ERROR_GENERIC_SECURITY_EXCEPTION);
        showPermissionDialog(message);
    }

    /**
     * Stops at the first permission not granted; with no permissions passed the loop never runs
     * and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean requestPermission(final String permission, final String explanation, final int requestCode, final Activity activity) {
        // Below API 23 permissions are granted at install time, so nothing is requested and the
        // method falls through to false; the same happens when the permission is already held.
        if (Build.VERSION.SDK_INT > 22 && !hasPermissions(activity, permission)) {
            // No rationale is shown both before the first request and after the user chose not to
            // be asked again, so PermissionPrefs.consumeFirstTimePermission(permission, true) is
            // what separates those two cases here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                if (PermissionPrefs.getInstance().consumeFirstTimePermission(permission, true)) {
                    // First request for this permission: ask for it directly.
                    ActivityCompat.requestPermissions(activity,
                              new String[]{permission},
                              requestCode);
                } else {
                    // Permission has been denied before. At this point we should show a dialog to
                    // user and explain why this permission is needed and direct him to go to the Permissions settings
                    // for our app.
                    DialogHelper.showAlertDialog(activity, "",
                            !TextUtils.isEmpty(explanation) ? explanation : activity.getString(R.string.provide_permission_acces, getPermissionLabel(permission)),
                            activity.getString(R.string.alert_dialog_allow),
                            activity.getString(R.string.alert_dialog_cancel),
                            new DialogHelper.DialogActionListener() {
                                @Override
                                public void onPrimaryClick() {
                                    openAppSettings(activity);
                                }
                                @Override
                                public void onSecondaryClick() {}
                            }
                    );
                }
            } else {
                // We are re-asking the user to grant the permission.
                // In this case just proceed with requesting the permission.
                ActivityCompat.requestPermissions(activity,
                          new String[]{permission},
                          requestCode);
            }
            // True whenever the permission was missing, whether a system request or only the
            // settings dialog followed, so the caller cannot tell which of the two happened.
            return true;
        }

        return false;
    }

    /**
     * Returns true when at least one permission is missing on API 23 and above, false otherwise.
     * If any missing permission needs the settings screen, only the dialog is shown and none of
     * the others are requested in that call; e.g. CAMERA never asked plus CONTACTS refused for
     * good shows a "Contacts" dialog and leaves CAMERA unrequested.
     */
    public static boolean requestPermissions(final int requestCode, final Activity activity, final String... permissions) {
        if (Build.VERSION.SDK_INT > 22) {
            final List<String> notHavingPermissions = new ArrayList<>();
            final List<String> permissionsToRequest = new ArrayList<>();
            // collect permissions to request
            for (final String permission : permissions) {
                // Every missing permission goes into permissionsToRequest, but its label is added
                // only when the helper reports that it must be granted in settings.
                if (collectPermissionToRequest(permissionsToRequest, permission, activity))
                    notHavingPermissions.add(getPermissionLabel(permission));
            }

            if (permissionsToRequest.size() > 0) {
                // Permissions has not been granted by user.
                if (notHavingPermissions.size() > 0) {
                    // Labels are joined with a comma and space, so ["Contacts", "Camera"] becomes
                    // "Contacts, Camera".
                    String concatenatedLabels = notHavingPermissions.get(0);
                    for (int i=1; i<notHavingPermissions.size(); i++) {
                        concatenatedLabels += (", " + notHavingPermissions.get(i));
                    }


                    DialogHelper.showAlertDialog(activity, "",
                            activity.getString(R.string.provide_permission_acces, concatenatedLabels),
                            activity.getString(R.string.alert_dialog_allow),
                            activity.getString(R.string.alert_dialog_cancel),
                            new DialogHelper.DialogActionListener() {
                                @Override
                                public void onPrimaryClick() {
                                    openAppSettings(activity);
                                }
                                @Override
                                public void onSecondaryClick() {}
                            });
                } else {
                    // Each permission is marked as asked before the system request, so on a later
                    // call collectPermissionToRequest no longer treats it as a first-time request.
                    for (final String permission : permissionsToRequest) {
                        // Remember that this permission has been asked.
                        PermissionPrefs.getInstance().markPermissionAsked(permission);
                    }
                    ActivityCompat.requestPermissions(activity,
                              permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                              requestCode);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Collect permission to request.
     *
     * @param permissionsToDemand the permissions to request.
     * @param permission a permission
     * @param activity the current activity
     * @return true if the permission is missing and has to be granted in the app settings, false otherwise.
     */
    private static boolean collectPermissionToRequest(final List<String> permissionsToDemand, String permission, final Activity activity) {
        // Adds the permission to the list whenever it is not granted, whatever the return value,
        // so the list holds every missing permission. It returns true only when no rationale is to
        // be shown and consumeFirstTimePermission(permission, false) returns false.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsToDemand.add(permission);

            // if the permission was asked before and no rationale is to be shown,
            // e.g. the user has checked the never ask again button in previous requests,
            // then the user has to grant the permission in the app settings.

            return !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) && !PermissionPrefs.getInstance().consumeFirstTimePermission(permission, false);
        }
        // A granted permission is neither added nor reported as needing settings.
        return false;
    }
}
