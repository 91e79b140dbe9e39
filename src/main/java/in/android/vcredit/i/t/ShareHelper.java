/*
 * Builds Android intents that view, email or share a local file, and renders a view into a PNG
 * file that can be shared. Every outgoing file goes through attachFileUri, which turns it into a
 * FileProvider content URI and adds read permission to the same intent. The TYPE_ constants choose
 * the MIME type: PDF maps to application/pdf, EXCEL to application/vnd.ms-excel and IMAGE to
 * image/png.
 */
package in.android.vcredit.i.t;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.ui.report.sharePdf.SharePdfActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareHelper {

    /**
     * Compared with == against each method's fileType argument; any other value leaves the MIME
     * type unset or empty.
     */
    public static int TYPE_PDF = 1;
    public static int TYPE_EXCEL = 2;
    public static int TYPE_IMAGE = 3;

    /**
     * Opens the file in an external viewer. The resolver query runs first, so when no app can show
     * the type a toast asks the user to install one instead of startActivity failing.
     */
    public static void openFile(String filename, Activity act, int fileType) {
        File pdfFile = new File(filename);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (fileType == TYPE_PDF) {
            intent.setDataAndType(attachFileUri(intent, pdfFile), "application/pdf");
        } else if (fileType == TYPE_EXCEL) {
            intent.setDataAndType(attachFileUri(intent, pdfFile), "application/vnd.ms-excel");
        }
        // Keeps the viewer activity out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        List<ResolveInfo> list = act.getPackageManager().queryIntentActivities(intent, 0);
        if (list.size() > 0) {
            act.startActivity(intent);
        } else {
            if (fileType == TYPE_PDF) {
                Toast toast = Toast.makeText(act.getApplicationContext(), VCreditApp.getAppContext().getString(R.string.install_pdf_viewer), Toast.LENGTH_LONG);
                toast.show();
            } else if (fileType == TYPE_EXCEL) {
                Toast toast = Toast.makeText(act.getApplicationContext(), VCreditApp.getAppContext().getString(R.string.install_excel_viewer), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Lets the user pick any app that handles ACTION_SEND with the file's MIME type. The recipient
     * is filled in only when emailId has non-blank text; otherwise the user enters it.
     */
    public static void sendEmailWithAttachment(String filename, String subject, String message, String emailId, Activity act, int fileType) {
        File pdfFile = new File(filename);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (emailId != null && !emailId.trim().isEmpty()) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (fileType == TYPE_PDF) {
            intent.setType("application/pdf");
        } else if (fileType == TYPE_EXCEL) {
            intent.setType("application/vnd.ms-excel");
        } else if (fileType == TYPE_IMAGE) {
            intent.setType("image/png");
        }
        // The type is set before attaching so that, on Lollipop and earlier, the per-package grant
        // in grantUriPermissions queries apps that accept this MIME type.
        Uri uri = attachFileUri(intent, pdfFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        act.startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Sends the file straight to the Gmail compose screen, so Gmail must be installed. Below
     * Lollipop the compose activity name is looked up from the apps that resolve the intent; from
     * Lollipop on, a fixed activity name is used.
     */
    public static void sendViaGmail(String subject, String message, String emailId, Activity act, int fileType, File imageFile) {
        // share image via Gmail
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.setType(getMimeType(fileType));
        if (emailId != null && !emailId.trim().isEmpty()) {
            sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        }

        String preferredAppPackage = "com.google.android.gm";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String preferredAppClass = null;
            List<ResolveInfo> resInfo = act.getPackageManager().queryIntentActivities(sharingIntent, 0);

            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.equals("com.google.android.gm")) {
                    preferredAppClass = info.activityInfo.name;
                    if (preferredAppClass != null && !preferredAppClass.isEmpty())
                        break;
                }
            }
            sharingIntent.setClassName(preferredAppPackage, preferredAppClass);
        } else {
            sharingIntent.setClassName(preferredAppPackage, "com.google.android.gm.ComposeActivityGmailExternal");
        }
        Uri uri = attachFileUri(sharingIntent, imageFile);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        act.startActivity(sharingIntent);
    }


    /**
     * Maps a TYPE_ constant to its MIME type; any other value yields an empty string.
     */
    private static String getMimeType(int fileType) {
        String mimeType = "";
        if (fileType == TYPE_PDF) {
            mimeType = "application/pdf";
        } else if (fileType == TYPE_EXCEL) {
            mimeType = "application/vnd.ms-excel";
        } else if (fileType == TYPE_IMAGE) {
            mimeType = "image/png";
        }
        return mimeType;
    }


    // -----------------share pdf via---------------------------//

    public static void openSharePdfScreen(String pdfAddress, String pdfName, String filename, String mobile, Activity act, int fileType) {
        // Only the address, name and receiver number travel as extras, under these keys, which
        // SharePdfActivity must read back.
        Intent intent = new Intent(act, SharePdfActivity.class);
        intent.putExtra("extra_pdf_address", pdfAddress);
        intent.putExtra("extra_pdf_name", pdfName);
        intent.putExtra("extra_pdf_receiver", mobile);
        act.startActivity(intent);
    }

    // -----------------to start other app and open the attachments of its own type---------------------------//
    public static Uri attachFileUri(final Intent shareIntentGeneric, File pdfFile) {
        // The authority is the app's package name. The FileProvider must therefore be registered
        // under that authority, and the file must sit inside one of its configured paths, or
        // getUriForFile throws IllegalArgumentException.
        Uri pdfUri = FileProvider.getUriForFile(VCreditApp.getAppContext(), VCreditApp.getAppContext().getPackageName(), pdfFile);

        // Call this on the intent that will carry the URI, after its action and type are set,
        // because the grant step resolves handlers from this intent.
        grantUriPermissions(shareIntentGeneric, pdfUri);
        shareIntentGeneric.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return pdfUri;
    }

    private static void grantUriPermissions(final Intent intent, Uri uri) {
        // Up to Lollipop, each package that resolves the intent is also granted read and write
        // access to the URI explicitly, on top of the read flag that attachFileUri adds. Later
        // versions rely on the flag alone.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            List<ResolveInfo> resInfoList = VCreditApp.getAppContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                final String packageName = resolveInfo.activityInfo.packageName;
                VCreditApp.getAppContext().grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    public static String sanitizeFileName(String filename) {
        // Trims first, then replaces every character other than letters, digits, dot, underscore
        // and hyphen with a space. For example, " Bill #12/A.pdf " trims to "Bill #12/A.pdf" and
        // becomes "Bill  12 A.pdf". A null name throws NullPointerException.
        return filename.trim().replaceAll("[^a-zA-Z0-9._-]", " ");
    }

    public static File captureViewToFile(final View view) {
        // Uses a fixed file name, so each call overwrites the previous capture in the data
        // directory.
        return captureViewToFile(view, "ReminderImage.png");
    }

    public static File captureViewToFile(final View view, final String fileName) {
        // The bitmap takes the view's current size, so the view must already be measured and laid
        // out; a zero width or height makes createBitmap throw.
        Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(viewBitmap);

        /** Now call draw() method of layout and this will get your view drawn **/
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(c);
        // getDataPath(true) creates the data directory if needed before the file is created in it.
        File imageFile = new File(StoragePaths.getDataPath(true), fileName);
        // Any existing file with the same name is removed first so the new image replaces it.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            imageFile.createNewFile();
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 is ignored.
            viewBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                fos.write(bitmapdata);
                fos.flush();
            } finally {
                fos.close();
            }

        } catch (IOException e) {
            // Any I/O failure is reported and turned into a null return, so callers must check for
            // null before sharing.
            CrashReporter.recordException(e);
            return null;
        }
        return imageFile;
    }
}
