/*
 * Abstract base for the app's screens that fixes the setup order in onCreate: locale wrapping, the
 * subclass's view model, observers for its messages and errors, intent extras, the layout, then
 * view lookup. Toolbar and side-drawer views are looked up only when the subclass hooks ask for
 * them, and a single onClick switch routes all their clicks. Images from the gallery or camera are
 * scaled into an 800x800 box and handed to setPartyPicture; for the camera, gallery ids are
 * snapshotted before capture so new copies can be deleted afterwards. Each instance stays
 * registered on the default EventBus from onStart until onDestroy. A String event refreshes the
 * backup label, and an Integer 401 shows the unauthorized dialog, which clears the session and
 * restarts at registration.
 */
package in.android.vcredit.ui.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.constants.SettingType;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.d.RecordConverter;
import in.android.vcredit.db.model.Setting;
import in.android.vcredit.g.SyncManager;
import in.android.vcredit.g.ChangeLogRepository;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.service.AlarmCreator;
import in.android.vcredit.service.DelayedMessenger;
import in.android.vcredit.sync.changelog.remote.model.EmptyResponse;
import in.android.vcredit.sync.changelog.remote.model.SendSMSRequest;
import in.android.vcredit.ui.backup.BackupActivity;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;
import in.android.vcredit.ui.payment.PaymentActivity;
import in.android.vcredit.ui.profile.BusinessProfileActivity;
import in.android.vcredit.ui.reminder.reminderList.BulkReminderListActivity;
import in.android.vcredit.ui.report.reportList.ReportListActivity;
import in.android.vcredit.ui.setting.SettingActivity;
import in.android.vcredit.ui.shareVcredit.ShareVCreditActivity;
import in.android.vcredit.util.BitmapScaler;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.DialogHelper;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.util.ShareHelper;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.i.t.StoragePaths;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base activity for common functionality.
 */

public abstract class BaseActivity<V extends TotalViewModel> extends AppCompatActivity implements View
        .OnClickListener {

    /**
     * Layout passed to setContentView in onCreate, which runs only after the view model and intent
     * extras are set up.
     */
    protected abstract int getLayoutId();

    /**
     * When true, initViews looks up and wires the drawer views and onResume refreshes the drawer
     * header; when false the drawer fields stay null, yet onClick's side-panel cases and
     * setToolbarTitle's menu button use drawerLayout.
     */
    protected abstract boolean hasNavigationDrawer();

    /**
     * When true, initViews looks up the toolbar views; setReminderIcon, setShareIcon and
     * setToolbarTitle do nothing otherwise, while setLanguageSelectorVisible uses these fields
     * without checking this flag.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Runs in onCreate after initViewModel and observeViewModel but before setContentView, so
     * implementations cannot reach views yet.
     */
    protected abstract void readIntentExtras();

    /**
     * Request codes told apart in onActivityResult; the in-app update code only produces a success
     * toast on RESULT_OK there.
     */
    private static final int CODE_PICK_IMAGE_REQUEST = 1;
    private static final int CODE_CAPTURE_IMAGE_REQUEST = 2;
    private static final int CODE_IN_APP_UPDATE = 1016;

    /**
     * Drawer header; clicking it opens the business profile, the same as the edit-company label.
     */
    private ConstraintLayout navHeaderLayout;

    /**
     * Used as a plain title: setToolbarTitle turns off its focusability so it cannot be edited.
     */
    public EditText toolbarText;

    protected ImageView toolbarImage;
    protected ImageView redDotIndicator;
    protected FrameLayout contentFrame;
    protected ImageView reminderIcon;
    protected ImageView shareIcon;

    protected Spinner languageSpinner;
    protected ImageView dropDownIcon;

    protected DrawerLayout drawerLayout;
    protected ConstraintLayout drawerNavigationLayout;
    protected ImageView profilePic;
    protected TextView profileName;
    protected TextView mobileNumber;

    protected TextView editCompanyLabel;
    protected TextView reportLabel;
    protected TextView settingLabel;
    protected Button getVyaparButton;
    protected ConstraintLayout getVyaparLayout;

    protected TextView paymentLabel;
    protected TextView backUpLabel;
    protected TextView customerSupportLabel;
    protected TextView shareVCreditLabel;
    protected TextView rateUsLabel;
    protected Button updateButton;
    protected TextView youtubeLabel;
    protected TextView vyaparMessage;
    protected Button saveCompanyButton;

    protected ImageView capturedImage;

    /**
     * Unwrapped context received in attachBaseContext before locale wrapping; returned by
     * getAttachedContext.
     */
    private Context baseContext;

    /**
     * Assigned by subclasses in initViewModel; observeViewModel attaches nothing while it is still
     * null.
     */
    protected V viewModel;

    /**
     * Ids of gallery images taken just before the camera is launched; null means there is no
     * snapshot, in which case deleteNewImages deletes nothing.
     */
    protected Set<Integer> imageIdsSnapshot = null;

    /**
     * Reads the temp.jpg that openCamera named as the camera's output, found by scanning the data
     * directory by name; if listFiles returns null the loop throws and the generic error toast is
     * shown.
     */
    private void loadCapturedImage() {
        try {
            // Bounding box for the picture: the decode step aims at it, and the check below scales
            // again whenever the decoded bitmap still exceeds 800 on either side.
            int width = 800;
            int height = 800;

            File f = new File(StoragePaths.getDataPath(true));

            File tempFile = null;
            for (File temp : f.listFiles()) {
                if (temp.getName().equals("temp.jpg")) {
                    tempFile = temp;
                    break;
                }
            }

            if (tempFile != null) {
                Bitmap bitmap = BitmapScaler.decodeScaledBitmap(tempFile.getAbsolutePath(), width,
                        height, BitmapScaler.ScaleMode.FIT);
                if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
                    bitmap = BitmapScaler.scaleBitmap(bitmap, width, height, BitmapScaler
                            .ScaleMode.FIT);
                }

                // Orientation correction is best effort; if it throws, the unrotated bitmap is
                // still passed on.
                try {
                    bitmap = ShareHelper.fixImageOrientation(this, bitmap);
                } catch (Exception ignored) {

                }

                setPartyPicture(bitmap);

                // Removing temp.jpg keeps a later capture from reading a stale file;
                // deleteNewImages then deletes gallery entries that appeared since the snapshot.
                tempFile.delete();
                deleteNewImages();
            } else {
                // No temp.jpg was found, so the camera produced nothing usable.
                Toast.makeText(this, getString(R.string.transaction_image_load_failed), Toast
                        .LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records the ids of the images currently in the gallery, so that images added
     * later by the camera app can be found and deleted.
     */
    public void captureImageIds() {
        // Reuses the existing set or creates one, then fills it with every external image id; on
        // an exception the failure is reported and the set may be only partly filled.
        try {
            if (imageIdsSnapshot == null)
                imageIdsSnapshot = new HashSet<>();
            else
                imageIdsSnapshot.clear();
            String[] proj = {MediaStore.Images.ImageColumns._ID};
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    imageIdsSnapshot.add(id);
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    /**
     * Deletes only when 1 to 4 more images exist than in the snapshot. It walks ids newest first
     * and deletes each one not in the snapshot until the count falls back to the snapshot size.
     * Example: snapshot of 100 and 102 now, so the first two unknown ids are deleted and the loop
     * stops; with 105 or more, nothing is deleted.
     */
    public void deleteNewImages() {
        try {
            String[] proj = {MediaStore.Images.ImageColumns._ID};
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
            if (cursor != null && imageIdsSnapshot != null) {
                int count = cursor.getCount();
                int snapshotSize = imageIdsSnapshot.size();
                if (count > snapshotSize) {
                    // A gap of 5 or more images is left alone entirely.
                    if ((count - snapshotSize) < 5) {
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                            if (!imageIdsSnapshot.contains(id)) {
                                try {
                                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.Images.ImageColumns._ID + "=?",
                                            new String[]{Long.toString(id)});
                                    // Count drops only after a delete succeeds, so a failed delete
                                    // does not end the loop early.
                                    if (--count == snapshotSize)
                                        break;
                                } catch (Exception e) {
                                    CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                                }
                            }
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }

        // The snapshot is discarded whatever happened above, so each snapshot serves a single
        // capture.
        if (imageIdsSnapshot != null) {
            imageIdsSnapshot.clear();
            imageIdsSnapshot = null;
        }
    }

    /**
     * Receives the scaled bitmap from both the camera and gallery paths.
     */
    protected void setPartyPicture(Bitmap bitmap) {
        // does nothing by default; subclasses override to receive the picked image
    }

    /**
     * Points the camera's output at temp.jpg through the Uri from attachFileUri and takes the
     * gallery snapshot before launching, so images saved by this capture count as new. Any
     * exception is reported and shown as the camera-permission toast.
     */
    public void openCamera() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(StoragePaths.getDataPath(true), "temp.jpg");
            Uri uri = in.android.vcredit.i.t.ShareHelper.attachFileUri(intent, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            captureImageIds();
            startActivityForResult(intent, CODE_CAPTURE_IMAGE_REQUEST);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
            Toast.makeText(getApplicationContext(), getString(R.string
                    .ERROR_CAMERA_PERMISSION_NOT_GIVEN), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The picked image's Uri comes back in onActivityResult and goes to handleGalleryImage.
     */
    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, CODE_PICK_IMAGE_REQUEST);
    }

    /**
     * Opens the store listing for this app's own package name.
     */
    protected void openPlayStorePage() {
        ShareHelper.openPlayStore(this, "https://play.google.com/store/apps/details?id=" + getPackageName());
    }

    /**
     * A gallery pick needs both RESULT_OK and a data Intent, but a capture needs only RESULT_OK
     * because its image is read from temp.jpg rather than from the Intent; other request codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CODE_PICK_IMAGE_REQUEST:
                if (resultCode == RESULT_OK && data != null) {
                    handleGalleryImage(data);
                } else {
                    Toast.makeText(this, getString(R.string.transaction_image_not_picked), Toast.LENGTH_SHORT).show();
                }
                break;

            case CODE_CAPTURE_IMAGE_REQUEST:
                if (resultCode == RESULT_OK) {
                    loadCapturedImage();
                } else {
                    Toast.makeText(this, getString(R.string.transaction_image_not_picked), Toast.LENGTH_SHORT).show();
                }
                break;

            case CODE_IN_APP_UPDATE:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, getString(R.string.app_update_successfully), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * Resolves the picked content Uri to a file path through the DATA column of the first row; a
     * null cursor or missing row throws and shows the generic error toast.
     */
    private void handleGalleryImage(Intent data) {
        try {
            // Get the uri from data
            Uri selectedImageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImageUri
                    , filePathColumn, null, null, null);

            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            loadPartyProfilePic(picturePath);

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same 800x800 scaling as the camera path but without orientation correction and without its
     * own try, so decoding errors reach handleGalleryImage's catch.
     */
    private void loadPartyProfilePic(String path) {
        int width = 800;
        int height = 800;

        Bitmap bitmap = BitmapScaler.decodeScaledBitmap(path, width, height, BitmapScaler.ScaleMode.FIT);
        if (bitmap.getWidth() > width || bitmap.getHeight() > height) {
            bitmap = BitmapScaler.scaleBitmap(bitmap, width, height, BitmapScaler
                    .ScaleMode.FIT);
        }

        setPartyPicture(bitmap);
    }

    /**
     * An open drawer closes first. At the task root, leaving takes two presses within 2000 ms: the
     * first sets exitPending and shows a toast, and a Handler clears the flag after 2 s. Example:
     * presses at 0 s and 1.5 s exit, but a second press at 2.5 s shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerNavigationLayout)) {
            drawerLayout.closeDrawer(drawerNavigationLayout);
        } else if (isTaskRoot()) {
            if (exitPending) super.onBackPressed();
            else {
                exitPending = true;
                Toast.makeText(this, getString(R.string.message_close_app), Toast
                        .LENGTH_SHORT).show();
                new Handler().postDelayed(() -> exitPending = false, 2000);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Here, need to initialize view model, perform observers and needs to read bundles
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wrap context
        LocaleManager.wrapContext(this);

        // initViewModel must run before observeViewModel, which skips observing while viewModel is
        // null.
        initViewModel();
        observeViewModel();
        readIntentExtras();

        // Exclude this window's views from autofill on Android O and above
        try {
            // Excludes the whole decor view and all its descendants from autofill, an option that
            // exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getWindow().getDecorView()
                        .setImportantForAutofill(
                                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        } catch (Exception ignored) {

        }

        // Layout must be set before initViews, since every lookup there uses findViewById.
        setContentView(getLayoutId());
        initViews();
    }

    /**
     * Initialise views here. Called after content view is set.
     */
    protected void initViews() {

        // hide the keyboard when any view other than an EditText is touched
        contentFrame = findViewById(android.R.id.content);
        setupHideKeyboardOnTouch(contentFrame);

        if (isToolbarEnabled()) {
            toolbarImage = findViewById(R.id.ivToolbarImage);
            capturedImage = findViewById(R.id.ivImage);
            toolbarText = findViewById(R.id.tvToolbarText);
            redDotIndicator = findViewById(R.id.ivRedDotIndicator);
            reminderIcon = findViewById(R.id.ivReminderIcon);
            shareIcon = findViewById(R.id.ivShareIcon);
            dropDownIcon = findViewById(R.id.ivDropDown);
            saveCompanyButton = findViewById(R.id.btnSaveCompany);
            languageSpinner = findViewById(R.id.spinnerLanguageOption);

            // Only these two toolbar icons route through onClick; toolbarImage gets its own
            // listener in setToolbarTitle.
            reminderIcon.setOnClickListener(this);
            shareIcon.setOnClickListener(this);
        }

        if (hasNavigationDrawer()) {
            navHeaderLayout = findViewById(R.id.lytNavHeader);

            drawerLayout = findViewById(R.id.drawerLayout);
            drawerNavigationLayout = findViewById(R.id.drawerNavigationLayout);

            profilePic = findViewById(R.id.ivProfilePic);
            profileName = findViewById(R.id.tvProfileName);
            mobileNumber = findViewById(R.id.tvMobileNumber);
            editCompanyLabel = findViewById(R.id.tvEditCompany);
            reportLabel = findViewById(R.id.tvReportLabel);
            settingLabel = findViewById(R.id.tvSettingLabel);

            getVyaparLayout = findViewById(R.id.lytGetVyapar);
            paymentLabel = findViewById(R.id.tvPaymentLabel);
            backUpLabel = findViewById(R.id.tvBackUpLabel);
            customerSupportLabel = findViewById(R.id.tvCustomerSupportLabel);
            shareVCreditLabel = findViewById(R.id.tvShareVCreditLabel);
            rateUsLabel = findViewById(R.id.tvRateUsLabel);
            updateButton = findViewById(R.id.btnUpdate);
            youtubeLabel = findViewById(R.id.tvYoutubeLabel);
            vyaparMessage = findViewById(R.id.tvVyaparMessage);

            navHeaderLayout.setOnClickListener(this);
            editCompanyLabel.setOnClickListener(this);
            // Looked up here, between other listener calls, and must stay before its
            // setOnClickListener below.
            getVyaparButton = findViewById(R.id.btnGetVyapar);
            reportLabel.setOnClickListener(this);
            settingLabel.setOnClickListener(this);
            getVyaparLayout.setOnClickListener(this);
            paymentLabel.setOnClickListener(this);
            backUpLabel.setOnClickListener(this);
            customerSupportLabel.setOnClickListener(this);
            shareVCreditLabel.setOnClickListener(this);
            rateUsLabel.setOnClickListener(this);
            updateButton.setOnClickListener(this);
            youtubeLabel.setOnClickListener(this);
            getVyaparButton.setOnClickListener(this);
            vyaparMessage.setOnClickListener(this);

            // The payment entry is shown only when ShareHelper.isIndianUser returns true.
            paymentLabel.setVisibility(ShareHelper.isIndianUser() ? View.VISIBLE : View.GONE);
            // Filled now and again on every onResume.
            refreshNavHeader();
        }

    }

    /**
     * Hides the keyboard before any routing. Side-panel cases close the drawer through
     * drawerLayout, so they need the drawer fields; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        ShareHelper.hideKeyboard(this);
        switch (v.getId()) {
            case R.id.ivReminderIcon:
                startActivity(new Intent(this, BulkReminderListActivity.class));
                overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                break;
            case R.id.ivShareIcon:
                Intent intent = new Intent(this, ShareVCreditActivity.class);
                // CLICK_SOURCE tells the share screen whether it was opened from the toolbar or,
                // below, from the side panel.
                intent.putExtra("CLICK_SOURCE", "TOOLBAR");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                break;
            // Header and edit label share one path to the business profile.
            case R.id.lytNavHeader:
            case R.id.tvEditCompany:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_BUSINESS_PROFILE");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                startActivity(new Intent(this, BusinessProfileActivity.class));
                break;
            case R.id.tvReportLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_REPORT");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                startActivity(new Intent(this, ReportListActivity.class));
                break;
            case R.id.btnGetVyapar:
            case R.id.tvVyaparMessage:
            // All three views open the referral link from preferences.
            case R.id.lytGetVyapar:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_GET_VYAPAR");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                openVyaparWebpage();
                break;
            case R.id.tvSettingLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_SETTING");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.tvPaymentLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_PAYMENT");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                startActivity(new Intent(this, PaymentActivity.class));
                break;
            case R.id.tvBackUpLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_BACKUP");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                startActivity(new Intent(this, BackupActivity.class));
                break;
            case R.id.tvCustomerSupportLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_CUSTOMER_SUPPORT");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                DialogHelper.showShareOptions(this);
                break;
            case R.id.tvRateUsLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_RATE_VCREDIT");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                DialogHelper.showRatingDialog(this, "SIDE_PANEL");
                break;
            case R.id.tvShareVCreditLabel:
                drawerLayout.closeDrawer(drawerNavigationLayout);
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_SHARE_VCREDIT");
                Intent shareIntent = new Intent(this, ShareVCreditActivity.class);
                shareIntent.putExtra("CLICK_SOURCE", "SIDE_PANEL");
                startActivity(shareIntent);
                overridePendingTransition(R.anim.activity_slide_up, R.anim.stay_right_there);
                break;
            case R.id.tvYoutubeLabel:
                AnalyticsTracker.trackSimpleEvent("SIDE_PANEL_CLICKED_YOUTUBE_VIDEO");
                drawerLayout.closeDrawer(drawerNavigationLayout);
                ShareHelper.openYoutubeVideo(this);
                break;
        }
    }

    /**
     * Initialise and setup view model here.
     */
    protected abstract void initViewModel();

    /**
     * After initialising view model, it needs to observe and handle messages, errors and data
     * changes via live data. Handle errors in base activity itself, just override if needed anywhere.
     * Messages to show/hide progress while background execution.
     */
    protected void observeViewModel() {
        // A non-empty message shows the progress dialog with that text and an empty or null one
        // dismisses it, skipped once the activity is finishing. An error always dismisses the
        // progress dialog first, then toasts only if non-empty.
        if (viewModel != null) {
            viewModel.getMessages().observe(this, message -> {
                if (!isFinishing()) {
                    if (!TextUtils.isEmpty(message)) {
                        DialogHelper.showProgressDialog(this, message);
                    } else {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            });
            viewModel.getErrors().observe(this, error -> {
                DialogHelper.dismissProgressDialog();
                showToast(error);
            });
        }
    }

    /**
     * Show a error message in toast
     */
    protected void showToast(String error) {
        // Null or empty errors show nothing.
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Set by the first back press at the task root and cleared by the delayed Handler 2000 ms
     * later.
     */
    boolean exitPending = false;


    /**
     * Returns null until attachBaseContext has run.
     */
    public Context getAttachedContext() {
        return this.baseContext;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onStart; since nothing unregisters in onStop, events still
        // arrive while the activity is in the background.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Any String posted to the default bus triggers this, whatever its content; it rewrites the
     * backup label with the latest backup time, but only on screens whose drawer set backUpLabel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String s) {
        if (backUpLabel != null) {
            Date lastBackupDate = SettingsCache.getInstance().getLastBackupTime();
            Locale locale = new Locale(PermissionPrefs.getInstance().getAppLocale());
            setTitleWithSubtitle(backUpLabel,
                    getString(R.string.label_setting_backup),
                    getString(R.string.label_last_backup_at,
                            DateUtils.formatDate(lastBackupDate, locale)));
        }
    }

    public V getViewModel() {
        return viewModel;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again after each onStop without onDestroy, so the check prevents
        // registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Uses the company's verified contact, or falls back to the mobile number in preferences and
     * marks the fallback. It sends the resend-SMS request with the access token. A 401 response is
     * posted as an Integer on the bus, which reaches onEvent(Integer).
     */
    protected void verifyContact() {
        String mobileNumber = SettingsCache.getInstance().getCompanyVerifiedContact();
        String token = AppPreferences.getInstance().getAccessToken();
        boolean isDefault = false;
        if (TextUtils.isEmpty(mobileNumber)) {
            mobileNumber = AppPreferences.getInstance().getMobileNumber();
            isDefault = true;
        }
        // Copy for use inside the anonymous callback, which needs an effectively final value.
        boolean finalIsDefault = isDefault;
        ((ChangeLogRepository) SyncManager.Companion
                .getInstance(getApplicationContext()))
                .resendSms(new SendSMSRequest(), "application/json", token, mobileNumber)
                .enqueue(new Callback<EmptyResponse>() {
                    @Override
                    public void onResponse(Call<EmptyResponse> call, Response<EmptyResponse>
                            response) {
                        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            EventBus.getDefault()
                                    .post(HttpURLConnection.HTTP_UNAUTHORIZED);
                        } else {
                            // Any non-401 response code reaches here; only when the fallback
                            // number was used is it saved under the verified-contact setting key.
                            if (finalIsDefault) {
                                Setting contact = new Setting();
                                contact.setKey("VCREDIT_COMPANY_VERIFIED_CONTACT");
                                contact.saveValue(AppPreferences.getInstance().getMobileNumber());

                            }
                        }
                    }

                    // Network failures are ignored, and nothing is saved.
                    @Override
                    public void onFailure(Call<EmptyResponse> call, Throwable t) {

                    }
                });
    }

    /**
     * Does nothing without a toolbar; the drawable changes only when the icon is made visible.
     */
    public void setReminderIcon(boolean isVisible, int resId) {
        if (isToolbarEnabled()) {
            reminderIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible)
                reminderIcon.setImageDrawable(ContextCompat.getDrawable(this, resId));
        }
    }

    public void setReminderVisible(boolean isVisible) {
        setReminderIcon(isVisible, R.drawable.ic_reminder);
    }

    /**
     * Same rules as setReminderIcon, applied to the share icon.
     */
    protected void setShareIcon(boolean isVisible, int resId) {
        if (isToolbarEnabled()) {
            shareIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible)
                shareIcon.setImageDrawable(ContextCompat.getDrawable(this, resId));
        }
    }

    protected void setShareVisible(boolean isVisible) {
        setShareIcon(isVisible, R.drawable.ic_share_red);
    }

    /**
     * Sets the toolbar title and its back or menu icon.
     */
    protected void setToolbarTitle(String drawable) {
        // The String argument is the title text; an empty one leaves the toolbar unchanged,
        // including the icon listener. Without a drawer the icon becomes a back arrow that
        // finishes the activity; with one it becomes a menu icon that opens the drawer from the
        // left.
        if (isToolbarEnabled() && !TextUtils.isEmpty(drawable)) {
            toolbarText.setText(drawable);
            toolbarText.setFocusableInTouchMode(false);
            toolbarText.setFocusable(false);
            if (!hasNavigationDrawer()) {
                toolbarImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_back));
                toolbarImage.setOnClickListener(view -> {
                    ShareHelper.hideKeyboard(this);
                    finish();
                });
            } else {
                toolbarImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_menu));
                toolbarImage.setOnClickListener(view -> drawerLayout.openDrawer(Gravity.LEFT));
            }
        }
    }

    /**
     * Show error toast from status code.
     */
    protected void showError(StatusCode statusCode) {
        // Shows the status code's message; an empty message shows no toast.
        showToast(statusCode.getMessage());
    }

    /**
     * Non-cancelable dialog for an unauthorised user; verifying clears the session and
     * opens the registration screen.
     *
     * @param mActivity An activity context
     */
    public static void showUnauthorizedDialog(Activity mActivity) {

        // Static so any Activity can show it. Verify swaps the button for a progress view and
        // schedules a 2000 ms delayed callback. Its nextMessage clears the session, and onMessage
        // dismisses the dialog, starts registration in a fresh task and finishes every activity in
        // the affinity.
        AnalyticsTracker.trackSimpleEvent("DIALOG_UNAUTHORISED_ACCESS");

        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();

        View layout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_unauthorized_user,
                null);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView dummyIcon = layout.findViewById(R.id.ivDummyCompanyLogo);
        // The placeholder logo is hidden on KitKat (API 19) and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            dummyIcon.setVisibility(View.GONE);
        } else {
            dummyIcon.setVisibility(View.VISIBLE);
        }

        ProgressBar progressBar = layout.findViewById(R.id.progressView);
        TextView progressMessage = layout.findViewById(R.id.tvProgress);

        Button btnVerify = layout.findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(view -> {

            btnVerify.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressMessage.setVisibility(View.VISIBLE);

            // Show progress for 2 seconds and redirect to registration screen
            DelayedMessenger.scheduleWithDelay(new DelayedMessenger.MessageCallback() {
                @Override
                public Message nextMessage() {
                    BaseActivity.clearSession(mActivity);
                    return null;
                }

                @Override
                public void onMessage(Message message) {
                    // Redirect to new login
                    if (!mActivity.isFinishing()) {
                        // The redirect is skipped entirely if the activity is already finishing.
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();

                        Intent mainIntent = new Intent(mActivity,
                                RegistrationActivity.class);
                        mainIntent.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(mainIntent);
                        androidx.core.app.ActivityCompat.finishAffinity(mActivity);
                    }
                }
            }, 2000L);

        });

        // Not cancelable, so the only way out is the verify button.
        dialog.setCancelable(false);
        dialog.setView(layout);
        // Showing a dialog on a finishing activity is avoided.
        if (!mActivity.isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Only 401 is handled: it sets the unauthorized flag, reschedules alarms and shows the dialog.
     * Every BaseActivity still registered receives the event, because registration lasts until
     * onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Integer status) {
        if (status.intValue() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppPreferences.getInstance().setUnauthorizedUser(true);

            AlarmCreator.scheduleAllAlarms(VCreditApp.getAppContext());
            showUnauthorizedDialog(this);
        }
    }

    /**
     * Walks the view tree recursively, replacing each view's touch listener. Touching anything
     * that is not an EditText hides the keyboard, and an AutoCompleteTextView also opens its
     * drop-down and takes focus. Returning false lets each view still handle the touch normally.
     */
    protected void setupHideKeyboardOnTouch(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(v instanceof EditText)) {
                    ShareHelper.hideKeyboard(BaseActivity.this);
                }
                if (v instanceof AutoCompleteTextView) {
                    ((AutoCompleteTextView) v).showDropDown();
                    v.requestFocus();
                }
                return false;
            }

        });

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView);
            }
        }
    }


    /**
     * For login type 2 it starts a Google sign-out whose result is ignored. It then reschedules
     * alarms, clears preferences, stops the sync service, clears its database and deletes the app
     * database file if DatabaseHelper reports it was created.
     */
    public static void clearSession(Activity mActivity) {
        // if logged in using google
        if(AppPreferences.getInstance().getLoginType() == 2){
            // Sign out of google sign in
            GoogleSignInOptions gso = new GoogleSignInOptions.
                    Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();

            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);

            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                        }
                    });
        }

        AlarmCreator.scheduleAllAlarms(VCreditApp.getAppContext());
        AppPreferences.getInstance().clearAll();

        SyncManager.Companion
                .getInstance(mActivity.getApplicationContext())
                .stopService();

        SyncManager.Companion
        .getInstance(mActivity.getApplicationContext())
        .clearDatabase();

        if (DatabaseHelper.isDatabaseCreated()) {
            VCreditApp.getAppContext().deleteDatabase("vcredit.vyc");
        }
    }

    /**
     * language spinner to toolbar
     */
    private void setupLanguageSpinner() {
        // Adapter items are the APP_LANGUAGE options; the current locale's index is preselected
        // before the listener is attached.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.customised_language_spinner_item, SettingType.APP_LANGUAGE.getOptions());
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.customised_spinner_language_dropdown_item);
        languageSpinner.setAdapter(adapter);
        AppConstants.Language mLanguage = AppConstants.Language.findByName(PermissionPrefs.getInstance().getAppLocale());
        languageSpinner.setSelection(mLanguage.getIndex(), false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedLanguageItem = SettingType.getLanguageName(parent.getSelectedItem().toString());
                // Because the current locale is compared first, a selection callback for the
                // language already in use does nothing.
                if (!PermissionPrefs.getInstance().getAppLocale().equals(selectedLanguageItem)) {
                    AnalyticsTracker.trackSimpleEvent("HOME_BUTTON_CLICKED_LANGUAGE_CHANGE");
                    // The default reminder message is rewritten while getAppLocale still returns
                    // the old locale, so this must come before setAppLocale.
                    if (SettingsCache.getInstance().getPaymentReminderOption().equalsIgnoreCase("1")) {
                        DatabaseHelper.setDefaultReminderMessage(
                                DatabaseHelper.getInstance().getWritableDatabase(),
                                PermissionPrefs.getInstance().getAppLocale(),
                                selectedLanguageItem);
                    }

                    PermissionPrefs.getInstance().setAppLocale(selectedLanguageItem);
                    AnalyticsTracker.trackProperty("VCREDIT_APP_LANGUAGE", PermissionPrefs.getInstance().getAppLocale());
                    LocaleManager.wrapContext(BaseActivity.this);
                    // Recreate reloads the screen's resources in the new language.
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Nothing to do
            }
        });
    }

    public void setLanguageSelectorVisible(boolean isLanguageSelectorVisible) {
        // Shown only when NameCache.getAll is null or holds at most 5 entries; e.g. 6 entries hide
        // it. Showing it hides the reminder and share icons, and hiding it leaves their visibility
        // unchanged.
        if (isLanguageSelectorVisible && (NameCache.getInstance().getAll() == null || NameCache.getInstance().getAll().size() <= 5)) {
            languageSpinner.setVisibility(View.VISIBLE);
            dropDownIcon.setVisibility(View.VISIBLE);
            reminderIcon.setVisibility(View.GONE);
            shareIcon.setVisibility(View.GONE);
            setupLanguageSpinner();

            // The drop-down arrow opens the spinner as if it were tapped.
            dropDownIcon.setOnClickListener(v -> languageSpinner.performClick());

        } else {
            languageSpinner.setVisibility(View.GONE);
            dropDownIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate; the raw context is kept, while both the activity and the app-wide
        // context get the locale-wrapped one.
        baseContext = newBase;
        Context context = LocaleManager.wrapContext(newBase);
        super.attachBaseContext(context);
        VCreditApp.setAppContext(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume shows changes made in other screens, such as a new logo, name
        // or backup time.
        if (hasNavigationDrawer()) {
            refreshNavHeader();
        }
    }

    /**
     * Loads the logo on an AsyncTask only when its id is positive and sets it unless the activity
     * is finishing; name, contact, version and backup text are set synchronously. Only the logo
     * part is wrapped in a try.
     */
    protected void refreshNavHeader() {

        // Set company logo if exists
        try {
            int companyLogoId = SettingsCache.getInstance().getCompanyLogoId();
            if (companyLogoId > 0) {
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return RecordConverter.getBitmap(companyLogoId);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (profilePic != null) {
                            if (!isFinishing()) {
                                profilePic.setImageBitmap(bitmap);
                            }
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            // Ignore
        }

        // Set profile details
        String name = SettingsCache.getInstance().getCompanyName();
        // An empty company name falls back to the business-name hint.
        profileName.setText(TextUtils.isEmpty(name) ? getString(R.string.hint_business_name) : name);

        // The same variable is reused for the contact and then the version name.
        name = SettingsCache.getInstance().getCompanyVerifiedContact();
        if (!TextUtils.isEmpty(name)) {
            mobileNumber.setVisibility(View.VISIBLE);
            mobileNumber.setText(name);
        } else {
            mobileNumber.setVisibility(View.GONE);
        }

        // Set app version name
        name = ShareHelper.getVersionName();
        if (!TextUtils.isEmpty(name)) {
            setTitleWithSubtitle(rateUsLabel,
                    getString(R.string.label_setting_rate_us),
                    "" + getString(R.string.version, name));
        } else {
            rateUsLabel.setText(getString(R.string.label_setting_rate_us));
        }

        // Set last backup label
        Date lastBackUpDate = SettingsCache.getInstance().getLastBackupTime();
        // Both branches set the same icon; only the subtitle differs.
        if (lastBackUpDate != null) {
            Locale locale = new Locale(PermissionPrefs.getInstance().getAppLocale());
            backUpLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_backup, 0, 0, 0);
            setTitleWithSubtitle(backUpLabel, getString(R.string.label_setting_backup),
                    getString(R.string.label_last_backup_at, DateUtils.formatDate(lastBackUpDate, locale)));
        } else {
            backUpLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_backup, 0, 0, 0);
            setTitleWithSubtitle(backUpLabel, getString(R.string.label_setting_backup),
                    getString(R.string.no_data_backup_yet));
        }
    }

    /**
     * Builds "title\nsubtitle" and styles the last subtitle.length() characters smaller (0.75),
     * grey and normal weight. Example: "Backup" and "Never" give a 12-character text with spans
     * over 7 to 12. An empty subtitle leaves only the title and an empty span range.
     */
    private void setTitleWithSubtitle(TextView textView, String title, String subtitle) {

        SpannableString spannable;
        if (!TextUtils.isEmpty(subtitle))
            spannable = new SpannableString(String.format("%s\n%s", title, subtitle));
        else
            spannable = new SpannableString(String.format("%s", title));

        int end = spannable.length();
        int start = end - subtitle.length();
        spannable.setSpan(new RelativeSizeSpan(0.75f), start, end, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this,
                R.color.grey_shade_three)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    private void openVyaparWebpage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(AppPreferences.getInstance().getVyaparReferralLink()));
        // Restricts the link to the browser package named here first; if no activity handles it,
        // the package is cleared so the system picks any handler.
        i.setPackage("com.android.chrome");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            i.setPackage(null);
            startActivity(i);
        }
    }

}
