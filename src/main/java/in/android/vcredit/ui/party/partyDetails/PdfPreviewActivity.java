/*
 * Shows report HTML held in SharedStringHolder in a WebView and lets the user share or print it as
 * a PDF. readIntentExtras reads the party id, date range and report type, and these feed the PDF
 * file name and the share text. onStart loads the HTML again every time the activity starts, and
 * the WebView client shows a progress bar while the page loads. Every click first computes the PDF
 * path, which cleans the reports directory, and print or share clicks then hand the same HTML and
 * path to PdfPrintHelper.
 */
package in.android.vcredit.ui.party.partyDetails;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.android.vcredit.R;
import in.android.vcredit.a.Party;
import in.android.vcredit.b.NameCache;
import in.android.vcredit.e.SharedStringHolder;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.DeviceUtils;
import in.android.vcredit.i.t.FileCleaner;
import in.android.vcredit.i.t.StoragePaths;
import in.android.vcredit.util.print.PdfPrintHelper;
import in.android.vcredit.util.report.ReportFileNamer;
import in.android.vcredit.ui.e.BaseActivity;

import java.util.Calendar;

public class PdfPreviewActivity extends BaseActivity {

    protected WebView webView;
    protected ImageView printIcon;
    protected ImageView shareIcon2;
    protected ProgressBar progressBar;
    protected View separatorView;
    protected TextView printLabel, shareLabel;
    private Party party = null;
    /**
     * Both stay 0 when their extras are absent. partyId is only used to look up party.
     */
    private int reportType, partyId;
    /**
     * fromDate and toDate hold the raw extras. pdfPath caches the reports directory after the
     * first getPdfPath call.
     */
    private String fromDate, toDate, pdfPath;

    /**
     * An empty or null fromDate becomes today's date formatted by DateUtils, and an empty toDate
     * becomes "". The report type and the two dates then go to ReportFileNamer.
     */
    private String buildFileName() {
        String fromDateFormatted = !TextUtils.isEmpty(fromDate) ? fromDate : DateUtils.formatDate(Calendar.getInstance().getTime()), toDateFormatted =
                !TextUtils.isEmpty(toDate) ? toDate : "";
        return ReportFileNamer.reportFileName(reportType, fromDateFormatted, toDateFormatted);
    }

    /**
     * Runs FileCleaner.deletePdfFiles on the reports path on every call, before building the name.
     * Because onClick calls this first for any click, the directory is processed even for clicks
     * that neither print nor share.
     */
    public String getPdfPath() {
        if (TextUtils.isEmpty(pdfPath)) {
            pdfPath = StoragePaths.getReportsPath();
        }
        FileCleaner.getReportsDirectory();
        FileCleaner.deletePdfFiles(pdfPath);
        // The name is joined straight onto pdfPath, so the stored path must already end with a
        // separator.
        return pdfPath + buildFileName() + ".pdf";
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    protected boolean hasActionButton() {
        return true;
    }

    // Uses the base toolbar for its title and back icon
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf_preview;
    }

    @Override
    protected void initViewModel() {
        // Records an analytics event only; this screen creates no view model.
        AnalyticsTracker.trackSimpleEvent("PDF_PREVIEW_SCREEN_OPEN");
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView = (WebView) findViewById(R.id.webViewPdf);
        separatorView = findViewById(R.id.viewSeparator);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        printIcon = (ImageView) findViewById(R.id.ivPrintIcon);
        printLabel = (TextView) findViewById(R.id.tvPrintIcon);
        shareIcon2 = (ImageView) findViewById(R.id.ivSharePdfIcon);
        shareLabel = (TextView) findViewById(R.id.tvSharePdf);

        printIcon.setOnClickListener(this);
        printLabel.setOnClickListener(this);
        shareIcon2.setOnClickListener(this);
        shareLabel.setOnClickListener(this);
        WebSettings webSettings = webView.getSettings();
        // Fits the page to the screen width and allows pinch zoom while hiding the on-screen zoom
        // buttons.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDisplayZoomControls(false);

        // Shows the progress bar when a page starts loading and hides it when loading finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // The print icon, its label and the separator are shown or hidden together, based on
        // DeviceUtils.isPrintSupported.
        if (DeviceUtils.isPrintSupported()) {
            printIcon.setVisibility(View.VISIBLE);
            printLabel.setVisibility(View.VISIBLE);
            separatorView.setVisibility(View.VISIBLE);
        } else {
            printIcon.setVisibility(View.GONE);
            printLabel.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, without the base class's back handling.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Computed for every click before the switch, including clicks on views that are handled
        // only by super.onClick.
        String pdfName = getPdfPath();
        PdfPrintHelper printHelper;
        String shareTextContent = "";
        switch (view.getId()) {
            case R.id.ivSharePdfIcon:
            case R.id.tvSharePdf:
                AnalyticsTracker.trackSimpleEvent("PDF_PREVIEW_BUTTON_CLICKED_SHARE");
                // The share text is the party's mobile, or empty when no party was resolved.
                shareTextContent = party != null ? party.getMobile() : shareTextContent;
                printHelper = new PdfPrintHelper(this);
                // Passes the stored HTML, the full PDF path, the bare file name and the share
                // text.
                printHelper.shareHtml(SharedStringHolder.getStoredValue(), pdfName, buildFileName(), shareTextContent);
                break;

            case R.id.ivPrintIcon:
            case R.id.tvPrintIcon:
                AnalyticsTracker.trackSimpleEvent("PDF_PREVIEW_BUTTON_CLICKED_PRINT");
                printHelper = new PdfPrintHelper(this);
                printHelper.printHtml(SharedStringHolder.getStoredValue(), pdfName);
                break;
            default:
                break;

        }
        // Runs after the switch so the base activity can still handle its own views.
        super.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLanguageSelectorVisible(false);
        setShareVisible(false);
        setReminderVisible(false);
        setToolbarTitle(getString(R.string.title_activity_pdf_preview));
    }

    @Override
    protected void onStart() {
        // Relative image paths in the HTML resolve under the asset images folder given as the base
        // URL. The HTML is reloaded each time the activity becomes visible again.
        webView.loadDataWithBaseURL("file:///android_asset/images/", SharedStringHolder.getStoredValue(), "text/HTML", "UTF-8", null);
        super.onStart();
    }

    @Override
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // The party is looked up only for a positive id; otherwise it stays null and sharing
            // uses empty text.
            if (intent.hasExtra("_extra_party_id")) {
                partyId = intent.getIntExtra("_extra_party_id", -1);
                if (partyId > 0)
                    party = NameCache.getInstance().getById(partyId);
            }
            if (intent.hasExtra("extra_from_date")) {
                fromDate = intent.getStringExtra("extra_from_date");
            }
            if (intent.hasExtra("extra_to_date")) {
                toDate = intent.getStringExtra("extra_to_date");
            }
            if (intent.hasExtra("extra_report_type")) {
                reportType = intent.getIntExtra("extra_report_type", -1);
            }
        }
    }
}
