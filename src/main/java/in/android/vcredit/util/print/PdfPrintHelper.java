package in.android.vcredit.util.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import in.android.vcredit.R;
import in.android.vcredit.i.t.ShareHelper;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.StringResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns report HTML into a PDF. The HTML is loaded into an off-screen WebView. Sharing draws it
 * page by page into an A4 PDF file and opens the share screen; printing hands the WebView's own
 * print adapter to the system print dialog.
 */
public class PdfPrintHelper {

    // Image references in the reports resolve against this folder, as in the preview.
    private static final String BASE_URL = "file:///android_asset/images/";

    // Width in pixels the HTML is laid out at; pages are scaled from it to the A4 width.
    private static final int PAGE_WIDTH_PX = 1024;

    /**
     * Nothing else refers to an off-screen WebView while it loads, so it is held here until the
     * next job replaces it.
     */
    private static WebView pendingWebView;

    private final Activity activity;

    public PdfPrintHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Adds the footer line after a report body; the result goes inside the body element.
     */
    public static String wrapHtmlWithFooter(String body) {
        return body + "<div class=\"footer\">Generated with "
                + StringResources.getString(R.string.app_name) + "</div>";
    }

    /**
     * Writes the HTML as a PDF to pdfPath, then opens the share screen for that file. shareText
     * is the phone number of the party the report is about, or empty.
     */
    public void shareHtml(String html, final String pdfPath, final String fileName, final String shareText) {
        loadHtml(html, new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                // Posted so the loaded page has been laid out before it is drawn. The view is never
                // attached to a window, so its own post() would never run: the main looper is used.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (writePdf(view, pdfPath)) {
                            ShareHelper.openSharePdfScreen(pdfPath, fileName, fileName, shareText, activity, ShareHelper.TYPE_PDF);
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.ERROR_GENERIC), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the system print dialog for the HTML. The job is named after the PDF file.
     */
    public void printHtml(String html, String pdfPath) {
        final String jobName = new File(pdfPath).getName();
        loadHtml(html, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager != null) {
                    PrintAttributes attributes = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                            .build();
                    printManager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
                }
            }
        });
    }

    private void loadHtml(String html, WebViewClient client) {
        // Lets a WebView draw the parts of a page outside its visible area. It takes effect only
        // when called before the first WebView of the process is created.
        WebView.enableSlowWholeDocumentDraw();
        // The application context keeps the held WebView from holding on to the activity.
        WebView webView = new WebView(activity.getApplicationContext());
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(client);
        // Laid out at the page width before loading, so the text wraps as it will on paper.
        webView.layout(0, 0, PAGE_WIDTH_PX, PAGE_WIDTH_PX * 297 / 210);
        pendingWebView = webView;
        webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null);
    }

    /**
     * Draws the whole page onto as many A4 pages as its height needs. Returns false when the file
     * could not be written.
     */
    private boolean writePdf(WebView view, String pdfPath) {
        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PrintedPdfDocument document = new PrintedPdfDocument(activity, attributes);
        // Page sizes are in points, so a layout pixel is drawn at this scale.
        float scale = (float) document.getPageWidth() / PAGE_WIDTH_PX;
        int pageHeightPx = (int) (document.getPageHeight() / scale);
        // An unspecified height makes the WebView measure to the full height of its content.
        view.measure(View.MeasureSpec.makeMeasureSpec(PAGE_WIDTH_PX, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int contentHeight = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, PAGE_WIDTH_PX, contentHeight);
        int pageCount = (contentHeight + pageHeightPx - 1) / pageHeightPx;
        FileOutputStream out = null;
        try {
            for (int i = 0; i < pageCount; i++) {
                PdfDocument.Page page = document.startPage(i);
                Canvas canvas = page.getCanvas();
                canvas.scale(scale, scale);
                canvas.translate(0, -i * pageHeightPx);
                canvas.clipRect(0, i * pageHeightPx, PAGE_WIDTH_PX, (i + 1) * pageHeightPx);
                view.draw(canvas);
                document.finishPage(page);
            }
            File file = new File(pdfPath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            out = new FileOutputStream(file);
            document.writeTo(out);
            return true;
        } catch (Exception e) {
            CrashReporter.recordException(e);
            return false;
        } finally {
            document.close();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
