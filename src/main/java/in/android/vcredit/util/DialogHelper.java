/*
 * Builds and shows the app's modal dialogs through static helpers: one shared progress spinner,
 * support contact options, a generic two-button alert, a list chooser, an image source chooser, a
 * full-screen image preview, an update prompt, a star rating prompt and a payment prompt. Each
 * helper inflates a layout, wires click listeners that report to a caller-supplied listener or
 * hand off to ShareHelper and AnalyticsTracker, and shows the dialog at once, so calls belong on
 * the UI thread with a live Context. The only state kept between calls is the static progress
 * dialog, which showProgressDialog creates lazily and dismissProgressDialog clears, so callers
 * pair the two. No helper returns its dialog, so only its own buttons or back and outside touches
 * close it.
 */
package in.android.vcredit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.ui.custom.ZoomableImageView;

import java.util.Date;
import java.util.List;

public class DialogHelper {

    /**
     * Support number that the share options dialog passes to WhatsAppShare.
     */
    private static final String CONTACT_SUPPORT_NUMBER = "+915550000000";
    /**
     * Store listing prefix; the update and rating dialogs append the running package name to it to
     * open this app's own listing.
     */
    private static final String APP_STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Held across calls so only one progress dialog exists at a time; it keeps the Activity it was
     * built with until dismissProgressDialog sets it back to null.
     */
    private static ProgressDialog progressDialog;

    /**
     * Can be called when no dialog exists or it is already hidden; any exception from dismissing,
     * for example when the owning window is gone, is swallowed, so callers need no guard of their
     * own.
     */
    public static void dismissProgressDialog() {
        try {
            // The reference is cleared whether or not the dialog was showing, so a dialog that was
            // created but never shown, because its Activity was finishing, is not reused by the
            // next call.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * An existing dialog is reused as is, so the Activity and message from the first call stay
     * until dismissProgressDialog runs: showProgressDialog(a, "Saving") followed by
     * showProgressDialog(b, "Loading") shows the dialog tied to a, still reading "Saving". It is
     * not cancelable, so the user cannot close it; only dismissProgressDialog does.
     */
    public static void showProgressDialog(Activity context, String message) {
        try {
            if (progressDialog == null) {
                // API 20 and above gets ProgressBarStyle; API 19 and below gets
                // ProgressBarStyle19.
                progressDialog = new ProgressDialog(context, Build.VERSION.SDK_INT > 19
                        ? R.style.ProgressBarStyle
                        : R.style.ProgressBarStyle19);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
            }

            // Showing a dialog on a finishing Activity can fail, so it is skipped; the dialog
            // stays held until dismissProgressDialog clears it.
            if (!context.isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Offers four support channels; each click hands off to the matching helper and then
     * dismisses. Back and outside touches also close it without any action.
     */
    public static void showShareOptions(Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share_option, null);
        final TextView whatsAppShare = view.findViewById(R.id.tvWhatsApp);
        final TextView callSupport = view.findViewById(R.id.tvCall);
        final TextView smsSupport = view.findViewById(R.id.tvMessage);
        final TextView emailSupport = view.findViewById(R.id.tvEmail);

        whatsAppShare.setOnClickListener(v -> {
            WhatsAppShare.shareViaWhatsApp(context, CONTACT_SUPPORT_NUMBER);
            dialog.dismiss();
        });

        emailSupport.setOnClickListener(v -> {
            ShareHelper.emailSupport(context);
            dialog.dismiss();
        });

        callSupport.setOnClickListener(v -> {
            ShareHelper.callSupport(context);
            dialog.dismiss();
        });
        smsSupport.setOnClickListener(v -> {
            ShareHelper.openSupportSms(context);
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Two-button callbacks whose meaning depends on the dialog: showZoomImage fires primary for
     * delete and secondary for change, and the update dialog fires primary only on its optional
     * later path.
     */
    public interface DialogActionListener {
        void onPrimaryClick();
        void onSecondaryClick();
    }

    /**
     * A null or empty title hides the title view, and a null or empty secondaryCtaText hides the
     * secondary button so only the primary one remains. The dialog is not cancelable, so the user
     * must press a button; the listener is called before dismissing and cannot be null, because
     * both buttons call it.
     */
    public static void showAlertDialog(final Context context, final String title, final String message, final String primaryCtaText, final String secondaryCtaText, final DialogActionListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        TextView btnSetDefault = view.findViewById(R.id.btnSetDefault);

        if (TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
        tvMessage.setText(message);

        if (TextUtils.isEmpty(secondaryCtaText)) {
            btnCancel.setVisibility(View.GONE);
        } else {
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(secondaryCtaText);
        }

        btnSetDefault.setText(primaryCtaText);

        btnCancel.setOnClickListener(v -> {
            listener.onSecondaryClick();
            dialog.dismiss();
        });
        btnSetDefault.setOnClickListener(v -> {
            listener.onPrimaryClick();
            dialog.dismiss();
        });

        dialog.setCancelable(false);

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Callback carrying one chosen string, used by the list chooser and the image source chooser.
     */
    public interface ItemSelectedListener {
        void  onItemSelected(String selectedItem);
    }

    /**
     * The list is copied to an array so the tapped row index maps straight to its string: with
     * three items, tapping the third gives which = 2 and itemList[2]. Tapping a row also closes
     * the dialog, as setItems lists do by default.
     */
    public static void showListChooser(final Context context, final List<String> items, final ItemSelectedListener listener) {
        final String[] itemList = items.toArray(new String[0]);
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        dialog.setItems(itemList, (dialog1, which) -> {
            // An exception from the listener is reported and turned into a generic toast, so a
            // failing selection does not crash the app.
            try {
                listener.onItemSelected(itemList[which]);
            } catch (Exception e) {
                // The first frame of a fresh Throwable's stack trace names this handler as the
                // place the error is reported from.
                CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                Toast.makeText(context, StatusCode.ERROR_GENERIC.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }).setTitle(context.getString(R.string.choose_party_number_from_multiple_numbers, ShareHelper.getCustomerLabel(false)));
        dialog.show();
    }

    /**
     * The choice is reported as the localized gallery or camera string, so the listener has to
     * compare it against those same string resources and not fixed text.
     */
    public static void showImageUploadChooser(final Context context, final ItemSelectedListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_image_upload_chooser, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView imageFromGallery = view.findViewById(R.id.tvGallery);
        TextView imageFromCamera = view.findViewById(R.id.tvCamera);

        imageFromGallery.setOnClickListener(v -> {
            listener.onItemSelected(context.getString(R.string.gallery_image_picker));
            dialog.dismiss();
        });

        imageFromCamera.setOnClickListener(v -> {
            listener.onItemSelected(context.getString(R.string.camera_image_picker));
            dialog.dismiss();
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Sizes the view to at least the display's size so the image fills the screen. Close only
     * cancels; Change cancels and then calls onSecondaryClick; Delete calls onPrimaryClick and is
     * closed by the default button handling of AlertDialog.
     */
    public static void showZoomImage(AppCompatActivity activity, Bitmap attachmentBitmap, final DialogActionListener listener) {
        View promptsView = LayoutInflater.from(activity).inflate(R.layout.dialog_zoom_image, null);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Fills size with the default display's width and height in pixels.
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        promptsView.setMinimumWidth(width);
        promptsView.setMinimumHeight(height);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setView(promptsView);

        final ZoomableImageView zoomableImageView = promptsView.findViewById(R.id.transaction_image_zoom);
        zoomableImageView.setImageBitmap(attachmentBitmap);
        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.alert_dialog_close), (dialog, id) -> dialog.cancel())
                .setNegativeButton(activity.getString(R.string.alert_dialog_change), (dialog, id) -> {
                    dialog.cancel();
                    listener.onSecondaryClick();
                })
                .setNeutralButton(activity.getString(R.string.alert_dialog_delete), (dialog, id) -> listener.onPrimaryClick());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The check time is stored before anything is built, so the last-checked timestamp moves
     * forward whenever this dialog opens, even if no button is pressed.
     */
    public static void showAppUpdateDialog(final Activity activity, DialogHelper.DialogActionListener listener) {
        AppPreferences.getInstance().setLastCheckedTime(new Date().getTime());

        AnalyticsTracker.trackEventValue("APP_UPDATE_DIALOG_OPEN", String.valueOf(ShareHelper.getVersionCode()));
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(view);
        dialog.setCancelable(false);
        TextView versionName = view.findViewById(R.id.tv_version_name);
        TextView updateMessage = view.findViewById(R.id.tv_update_version_message);
        TextView blockMessage = view.findViewById(R.id.tv_blocking_message);
        TextView changeLog = view.findViewById(R.id.tv_whats_new);
        Button buttonUpdate = view.findViewById(R.id.btn_update);
        Button buttonLater = view.findViewById(R.id.btn_later_or_close);
        TextView textView = view.findViewById(R.id.contact_us_text);
        // Opens the support options on top of this dialog, which stays open underneath.
        textView.setOnClickListener(view1 -> DialogHelper.showShareOptions(activity));

        versionName.setText(activity.getString(R.string.label_version_with_value, String.valueOf(AppPreferences.getInstance().getLatestVersionName())));
        updateMessage.setText(AppPreferences.getInstance().getUpdateMessage());
        // Update opens the store listing but does not dismiss; because the dialog is not
        // cancelable it is still there when the user comes back.
        buttonUpdate.setOnClickListener(v -> {
            AnalyticsTracker.trackEventValue("APP_UPDATE_DIALOG_BUTTON_CLICKED", "UPDATE");
            ShareHelper.openPlayStore(activity, APP_STORE_URL + activity.getPackageName());
        });

        // Above the blocking version the update is optional; otherwise the app can only be closed
        if (ShareHelper.getVersionCode() > AppPreferences.getInstance().getBlockingVersion()) {
            buttonLater.setText(activity.getString(R.string.label_later));
            blockMessage.setText("");
            blockMessage.setVisibility(View.GONE);
        } else {
            buttonLater.setText(activity.getString(R.string.label_close));
            blockMessage.setText(AppPreferences.getInstance().getBlockMessage());
            changeLog.setVisibility(View.GONE);
            updateMessage.setVisibility(View.GONE);
        }
        // The version test runs again at click time, so it matches the setup branch unless the
        // stored blocking version changed while the dialog was open. With version code 40 and
        // blocking version 35, Later logs, dismisses and calls onPrimaryClick; with 35 and 35,
        // equality counts as blocked, so Close logs and ends the process.
        buttonLater.setOnClickListener(v -> {
            if (ShareHelper.getVersionCode() > AppPreferences.getInstance().getBlockingVersion()) {
                AnalyticsTracker.trackEventValue("APP_UPDATE_DIALOG_BUTTON_CLICKED", "LATER");
                dialog.dismiss();
                listener.onPrimaryClick();
            } else {
                AnalyticsTracker.trackEventValue("APP_UPDATE_DIALOG_BUTTON_CLICKED", "CLOSE");
                // Kills this app's own process outright and does not just finish the Activity, so
                // the blocked version cannot be used past this dialog.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialog.show();
    }

    /**
     * Ratings of one to four fill stars up to the tapped one, show a thank-you message and reveal
     * OK, which saves the rating when pressed; five stars saves at once and opens the store
     * listing. Later only logs and dismisses, and back also closes without saving anything.
     */
    public static void showRatingDialog(final Activity activity, final String phoneNumber) {
        AnalyticsTracker.trackClick("APP_RATING_DIALOG_OPEN", String.valueOf(ShareHelper.getVersionCode()), phoneNumber);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_rate_us, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        Button btnOk = view.findViewById(R.id.btnOkay);
        TextView btnLater = view.findViewById(R.id.btnCancel);
        ImageView star1 = view.findViewById(R.id.ivStar1);
        ImageView star2 = view.findViewById(R.id.ivStar2);
        ImageView star3 = view.findViewById(R.id.ivStar3);
        ImageView star4 = view.findViewById(R.id.ivStar4);
        ImageView star5 = view.findViewById(R.id.ivStar5);
        // A one-element array holds the rating because lambdas can only capture effectively final
        // locals; it starts at 0.
        final int[] rating = {0};

        // The first four star handlers differ only in how many stars they fill; tapping again
        // before OK overwrites the rating, so the last tap wins.
        star1.setOnClickListener(v -> {
            rating[0] = 1;
            star1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));
            star3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));
            star4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));
            star5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));

            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(activity.getString(R.string.thanks_for_your_valuable_feedback));
            btnLater.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
        });
        star2.setOnClickListener(v -> {
            rating[0] = 2;
            star1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));
            star4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));
            star5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));

            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(activity.getString(R.string.thanks_for_your_valuable_feedback));
            btnLater.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
        });
        star3.setOnClickListener(v -> {
            rating[0] = 3;
            star1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));
            star5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));

            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(activity.getString(R.string.thanks_for_your_valuable_feedback));
            btnLater.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
        });
        star4.setOnClickListener(v -> {
            rating[0] = 4;
            star1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star_border));

            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(activity.getString(R.string.thanks_for_your_valuable_feedback));
            btnLater.setVisibility(View.GONE);
            btnOk.setVisibility(View.VISIBLE);
        });
        // Five stars skip the OK step: the message and buttons are hidden, the rating is logged
        // and saved, and the user goes straight to the store listing.
        star5.setOnClickListener(v -> {
            rating[0] = 5;
            star1.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star2.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star3.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star4.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            star5.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_baseline_star));
            tvMessage.setVisibility(View.GONE);
            btnLater.setVisibility(View.GONE);
            btnOk.setVisibility(View.GONE);
            AnalyticsTracker.trackClick("APP_RATING_DIALOG_BUTTON_CLICKED", "OPEN_PLAY_STORE", String.valueOf(rating[0]));

            // The key is the same one the OK path writes, so either path stores the latest rating
            // under one setting.
            Setting setting = new Setting();
            setting.setKey("VCREDIT_APP_RATING");
            setting.saveValue(String.valueOf(rating[0]));

            dialog.dismiss();
            ShareHelper.openPlayStore(activity, APP_STORE_URL + activity.getPackageName());
        });

        // Saves whatever rating[0] holds at the moment of the press, so pressing it before any
        // star is tapped saves 0.
        btnOk.setOnClickListener(v -> {
            AnalyticsTracker.trackClick("APP_RATING_DIALOG_BUTTON_CLICKED", "GIVE_FEEDBACK", String.valueOf(rating[0]));
            Setting setting = new Setting();
            setting.setKey("VCREDIT_APP_RATING");
            setting.saveValue(String.valueOf(rating[0]));
            dialog.dismiss();
        });

        // Records only the event and saves no rating.
        btnLater.setOnClickListener(v -> {
            AnalyticsTracker.trackEventValue("APP_RATING_DIALOG_BUTTON_CLICKED", "LATER");
            dialog.dismiss();
        });

        dialog.setCancelable(true);

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Not cancelable, so it closes only through Proceed or Dismiss; each calls the listener first
     * and then dismisses, and the listener cannot be null.
     */
    public static void showCollectPaymentDialog(final Context context, final DialogActionListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_collect_payment_new, null);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button btnProceed = view.findViewById(R.id.btnProceed);
        TextView tvDismiss = view.findViewById(R.id.tvDismiss);

        btnProceed.setOnClickListener(v -> {
            listener.onPrimaryClick();
            dialog.dismiss();
        });

        tvDismiss.setOnClickListener(v -> {
            listener.onSecondaryClick();
            dialog.dismiss();
        });

        dialog.setCancelable(false);
        dialog.setView(view);
        dialog.show();
    }

}
