/*
 * Robolectric tests for the reports. They open the report list from home, open each report from
 * its card, narrow a report by typing dates and picking drop-down entries, and read back the rows,
 * the totals and the HTML handed to the PDF preview. record() saves transactions through the app's
 * Transaction model, and rows() reads what the report's RecyclerView binds after a forced layout.
 * PDF writing and printing need system parts Robolectric lacks, so two shadow classes replace the
 * native PDF writer and the print manager in the tests that name them in @Config.
 * finishOffScreenPage() completes the helper's off-screen page load.
 */
package in.android.vcredit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.graphics.pdf.PdfDocument;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import in.android.vcredit.a.Transaction;
import in.android.vcredit.constants.ReportType;
import in.android.vcredit.e.SharedStringHolder;
import in.android.vcredit.ui.party.partyDetails.PartyTransactionDetailActivity;
import in.android.vcredit.ui.party.partyDetails.PdfPreviewActivity;
import in.android.vcredit.ui.report.allParties.AllPartiesReportActivity;
import in.android.vcredit.ui.report.allTransactions.AllTransactionsReportActivity;
import in.android.vcredit.ui.report.daybook.DayBookReportActivity;
import in.android.vcredit.ui.report.partyStatement.PartyStatementReportActivity;
import in.android.vcredit.ui.report.reportList.ReportListActivity;
import in.android.vcredit.ui.report.sharePdf.SharePdfActivity;
import in.android.vcredit.util.AmountFormatter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.StatusCode;
import in.android.vcredit.util.print.PdfPrintHelper;
import in.android.vcredit.util.report.ReportFileNamer;

import static in.android.vcredit.DataCoreTest.daysAgo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Reports (RP1–RP9): the report list, each report from the drawer, the PDF preview, share and print. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReportJobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a fresh install, signed in with the same number.
        AppDriver.freshInstall();
        AppDriver.signIn("9876543210");
    }

    @Test
    public void RP1_drawerOpensTheReportListAndEachReport() {
        Activity list = openReportList();
        RecyclerView reports = list.findViewById(R.id.rvReportList);
        // There are four report cards. Row i must open the screen for ReportType.values()[i],
        // whose id from 1 to 4, minus one, indexes the array below, so id 1 opens the day book and
        // id 4 the party statement.
        assertEquals(4, reports.getAdapter().getItemCount());
        Class<?>[] screens = {DayBookReportActivity.class, AllTransactionsReportActivity.class,
                AllPartiesReportActivity.class, PartyStatementReportActivity.class};
        for (int i = 0; i < 4; i++) {
            // clickRow lays the list out before each click, and follow() opens the started screen;
            // the list stays open, so the next row is clicked on the same list.
            clickRow(reports, i);
            Activity report = AppDriver.follow(list);
            assertEquals(screens[ReportType.values()[i].getId() - 1], report.getClass());
        }
    }

    @Test
    public void RP2_dayBookListsTodaysTransactionsWithTheirTotals() {
        // Two entries today and one from yesterday, so the day book shows only today's two rows.
        // The asserts expect the 300 under received and the 1000 under given.
        record("Ravi", 3, 1000, new Date());
        record("Meena", 0, 300, new Date());
        record("Ravi", 3, 500, daysAgo(1));

        Activity dayBook = openReport(1);
        assertEquals(2, rows(dayBook).size());
        assertEquals(AmountFormatter.formatAmount(300), text(dayBook, R.id.tvReceivedAmount));
        assertEquals(AmountFormatter.formatAmount(1000), text(dayBook, R.id.tvGivenAmount));
    }

    @Test
    public void RP3_allTransactionsNarrowByDatesPartyAndType() {
        record("Ravi", 3, 700, daysAgo(40));
        record("Ravi", 3, 1000, daysAgo(3));
        record("Meena", 0, 300, daysAgo(2));
        record("Ravi", 0, 200, daysAgo(1));

        Activity report = openReport(2);
        // The range runs from five days back to today. It leaves out the 40-day-old 700 and keeps
        // the other three rows. The received total, 500, is 300 + 200, the two rows saved with
        // type 0.
        setText(report, R.id.etFromDate, DateUtils.formatDate(daysAgo(5)));
        setText(report, R.id.etToDate, DateUtils.formatDate(new Date()));
        assertEquals(3, rows(report).size());
        assertEquals(AmountFormatter.formatAmount(500), text(report, R.id.tvReceivedAmount));

        // Picking the first party keeps its two rows in range, 1000 and 200, and its given total
        // is 1000.
        pick(report, R.id.etParty, "Ravi");
        assertEquals(2, rows(report).size());
        assertEquals(AmountFormatter.formatAmount(1000), text(report, R.id.tvGivenAmount));

        // The receive-payment type keeps only the 200 row, so received is 200 and given drops to
        // 0.
        pick(report, R.id.etTransactionType, report.getString(R.string.label_receive_payment));
        List<String> rows = rows(report);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Ravi"));
        assertEquals(AmountFormatter.formatAmount(200), text(report, R.id.tvReceivedAmount));
        assertEquals(AmountFormatter.formatAmount(0), text(report, R.id.tvGivenAmount));
    }

    @Test
    public void RP4_allPartiesShowTheirBalancesAsOfADate() {
        record("Ravi", 3, 1000, daysAgo(3));
        record("Meena", 1, 200, daysAgo(2));
        record("Ravi", 0, 400, new Date());

        Activity report = openReport(3);
        // Balances are taken as of yesterday. The entries from three and two days back count and
        // today's 400 does not, so the first party shows 1000 and the second -200, both formatted
        // by AmountFormatter.
        setText(report, R.id.etFromDate, DateUtils.formatDate(daysAgo(1)));
        AppDriver.settle();
        List<String> rows = rows(report);
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rowWith(rows, "Ravi").contains(AmountFormatter.formatAmount(1000)));
        assertTrue(rows.toString(), rowWith(rows, "Meena").contains(AmountFormatter.formatAmount(-200)));

        // The to-receive entry of the party drop-down keeps only the party with a positive
        // balance.
        pick(report, R.id.etParty, report.getString(R.string.label_to_receive));
        rows = rows(report);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).contains("Ravi"));

        // Its PDF: Ravi has no phone number, and nothing prints there.
        AppDriver.click(report, R.id.ivReminderIcon);
        // The HTML made by the PDF icon is read from SharedStringHolder. It must name the party
        // and must not contain the text "null" anywhere.
        String html = SharedStringHolder.getStoredValue();
        assertTrue(html.contains("Ravi"));
        assertFalse(html, html.contains("null"));
    }

    @Test
    public void RP5_partyStatementShowsTheRangeRowsBalanceAndHtml() {
        record("Ravi", 3, 500, daysAgo(10));
        record("Ravi", 3, 1000, daysAgo(3));
        record("Ravi", 3, 250, daysAgo(1));
        record("Meena", 3, 90, daysAgo(2));

        Activity report = openReport(4);
        // From five days back, the first party's rows at three days and one day count, 1000 + 250
        // = 1250. The 500 from ten days back and the other party's 90 are left out.
        setText(report, R.id.etFromDate, DateUtils.formatDate(daysAgo(5)));
        pick(report, R.id.etParty, "Ravi");
        AppDriver.settle();
        assertEquals(2, rows(report).size());
        assertEquals(AmountFormatter.formatAmount(1250), text(report, R.id.tvReceivableAmount));
        assertEquals(report.getString(R.string.label_to_receive), text(report, R.id.tvToReceiveLabel));

        AppDriver.click(report, R.id.ivReminderIcon);
        // peekNextStartedActivity() reads the preview intent without consuming it. The preview
        // gets report type 4, and the HTML in SharedStringHolder covers only the dates of the rows
        // in range.
        Intent preview = Shadows.shadowOf(report).peekNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(4, preview.getIntExtra("extra_report_type", 0));
        String html = SharedStringHolder.getStoredValue();
        assertTrue(html.contains("Party : Ravi"));
        assertTrue(html.contains(DateUtils.formatDate(daysAgo(3))));
        assertTrue(html.contains(DateUtils.formatDate(daysAgo(1))));
        assertFalse(html.contains(DateUtils.formatDate(daysAgo(10))));
        assertTrue(html.contains(AmountFormatter.formatAmount(1250)));
    }

    @Test
    public void RP6_sendPdfFromTheLedgerPreviewsTheStatement() {
        record("Ravi", 3, 1000, daysAgo(3));
        record("Ravi", 0, 400, daysAgo(1));

        Activity home = AppDriver.launch();
        AppDriver.settle();
        // The home party list is found by its adapter class rather than by an id, and its first
        // row is clicked; with one party recorded, that row is this party's.
        RecyclerView parties = findRecycler(home.getWindow().getDecorView(), in.android.vcredit.ui.party.list.PartyAdapter.class);
        clickRow(parties, 0);
        Activity ledger = AppDriver.follow(home);
        AppDriver.settle();
        assertEquals(PartyTransactionDetailActivity.class, ledger.getClass());

        // The send-PDF button asks for the party statement, type 4, for this party. The preview
        // then loads HTML whose balance is 1000 - 400 = 600.
        AppDriver.click(ledger, R.id.ivSendPdf);
        Intent sent = Shadows.shadowOf(ledger).peekNextStartedActivity();
        assertEquals(4, sent.getIntExtra("extra_report_type", 0));
        assertEquals(AppDriver.partyId("Ravi"), sent.getIntExtra("_extra_party_id", -1));
        Activity preview = AppDriver.follow(ledger);
        String html = loadedHtml(preview);
        assertTrue(html.contains("Party Statement Report"));
        assertTrue(html.contains("Party : Ravi"));
        assertTrue(html.contains(AmountFormatter.formatAmount(600)));
    }

    @Test
    public void RP7_reportPdfIconPreviewsTheReportHtml() {
        record("Ravi", 3, 1000, new Date());

        Activity dayBook = openReport(1);
        AppDriver.click(dayBook, R.id.ivReminderIcon);
        Activity preview = AppDriver.follow(dayBook);
        assertEquals(PdfPreviewActivity.class, preview.getClass());
        ShadowWebView.LoadDataWithBaseURL loaded = Shadows.shadowOf((WebView) preview.findViewById(R.id.webViewPdf))
                .getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/images/", loaded.baseUrl);
        assertTrue(loaded.data.contains("Day Book Report"));
        assertTrue(loaded.data.contains("Acme Traders"));
        assertTrue(loaded.data.contains(AmountFormatter.formatAmount(1000)));
    }

    @Test
    @Config(shadows = StandInPdfWriter.class)
    public void RP8_sharePdfWritesTheFileAndOpensTheShareScreen() {
        record("Ravi", 3, 1000, new Date());
        Activity preview = previewDayBook();

        // Sharing writes the PDF through the shadowed writer once the off-screen page is finished.
        // The share screen then gets the file name and its path under a Reports folder.
        AppDriver.click(preview, R.id.ivSharePdfIcon);
        finishOffScreenPage();
        Intent share = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(SharePdfActivity.class.getName(), share.getComponent().getClassName());
        // The expected name comes from ReportFileNamer for report type 1, today's formatted date
        // and an empty third argument.
        String name = ReportFileNamer.reportFileName(1, DateUtils.formatDate(new Date()), "");
        assertEquals(name, share.getStringExtra("extra_pdf_name"));
        String path = share.getStringExtra("extra_pdf_address");
        assertTrue(path, path.endsWith("/Reports/" + name + ".pdf"));
        assertTrue(new File(path).isFile());
        // One page was started before the write, so pagesWritten is 1.
        assertEquals(1, StandInPdfWriter.pagesWritten);
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void RP9_printHandsTheReportToThePrintFramework() {
        record("Ravi", 3, 1000, new Date());
        Activity preview = previewDayBook();
        // The print icon is visible on the day book preview.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ivPrintIcon).getVisibility());

        AppDriver.click(preview, R.id.ivPrintIcon);
        finishOffScreenPage();
        String name = ReportFileNamer.reportFileName(1, DateUtils.formatDate(new Date()), "");
        // The print job is named after the same report file name plus .pdf and asks for ISO A4
        // paper.
        assertEquals(name + ".pdf", RecordingPrintManager.jobName);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, RecordingPrintManager.attributes.getMediaSize());
    }

    @Test
    public void dayBookSearchMatchesNameAmountOrNote() throws InterruptedException {
        // Only the first entry has a note, "rice bags". Search must match the name whatever its
        // case, the amount and the note, and must match nothing for an unknown word.
        record("Ravi", 3, 1000, new Date(), "rice bags");
        record("Meena", 0, 300, new Date());

        Activity dayBook = openReport(1);
        assertEquals("[Meena]", namesFound(dayBook, "meena"));
        assertEquals("[Meena]", namesFound(dayBook, "300"));
        assertEquals("[Ravi]", namesFound(dayBook, "RICE"));
        assertEquals("[]", namesFound(dayBook, "nobody"));
    }

    @Test
    public void partyStatementWithoutAPartyAsksForOne() {
        record("Ravi", 3, 1000, daysAgo(1));

        Activity report = openReport(4);
        // With no party chosen, the party field shows its please-enter error, and the report lists
        // nothing with a zero balance.
        TextInputLayout party = report.findViewById(R.id.tilParty);
        assertEquals(report.getString(R.string.please_enter_party_name), String.valueOf(party.getError()));
        assertEquals(0, rows(report).size());
        assertEquals(AmountFormatter.formatAmount(0), text(report, R.id.tvReceivableAmount));
    }

    @Test
    public void allPartiesPdfForOneSideHoldsOnlyThatSide() {
        record("Ravi", 3, 1000, daysAgo(3));
        record("Meena", 1, 200, daysAgo(2));

        Activity report = openReport(3);
        // The to-pay entry keeps only the party with a negative balance, so the PDF HTML holds the
        // second party and not the first.
        pick(report, R.id.etParty, report.getString(R.string.label_to_pay));
        AppDriver.click(report, R.id.ivReminderIcon);
        String html = SharedStringHolder.getStoredValue();
        assertTrue(html.contains("All Parties Report"));
        assertTrue(html.contains("Meena"));
        assertFalse(html.contains("Ravi"));
    }

    @Test
    public void sharePdfThatCannotBeWrittenShowsAnErrorAndNoShareScreen() {
        // Robolectric's own PdfDocument cannot write (it is closed from the start): the app's
        // failure path runs.
        record("Ravi", 3, 1000, new Date());
        Activity preview = previewDayBook();

        AppDriver.click(preview, R.id.ivSharePdfIcon);
        finishOffScreenPage();
        assertEquals(preview.getString(R.string.ERROR_GENERIC), ShadowToast.getTextOfLatestToast());
        assertEquals(null, Shadows.shadowOf(preview).getNextStartedActivity());
    }

    /** Stands in for the system print service, which Robolectric does not provide: records the job. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so the test can read them after the app's call; they hold the last job's name
         * and attributes and are not reset between tests.
         */
        static String jobName;
        static PrintAttributes attributes;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
            jobName = printJobName;
            attributes = printAttributes;
            return null;
        }
    }

    /**
     * Stands in for the native PDF writer, which Robolectric lacks (its PdfDocument is closed from
     * the start): pages are counted, and the file holds a marker instead of rendered pages.
     */
    @Implements(PdfDocument.class)
    public static class StandInPdfWriter {
        /**
         * Static and not reset between tests: pagesStarted goes back to zero when a document is
         * created, and pagesWritten changes only on a write.
         */
        static int pagesStarted;
        static int pagesWritten;

        @Implementation
        protected long nativeCreateDocument() {
            // A new document restarts the page count, and 1 is returned as the document handle,
            // which the other methods ignore.
            pagesStarted = 0;
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long document, int width, int height,
                int left, int top, int right, int bottom) {
            // Counts each started page; the handle, sizes and margins are ignored.
            pagesStarted++;
            return 1;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // The page count at write time becomes pagesWritten, and only the marker bytes reach
            // the file, so the file exists and is non-empty but holds no rendered pages.
            pagesWritten = pagesStarted;
            out.write("%PDF-stand-in".getBytes("UTF-8"));
        }

        @Implementation
        protected void nativeClose(long document) {
        }
    }

    private static Activity previewDayBook() {
        // Opens the day book and taps its PDF icon, then returns the preview screen that starts.
        Activity dayBook = openReport(1);
        AppDriver.click(dayBook, R.id.ivReminderIcon);
        return AppDriver.follow(dayBook);
    }

    @Test
    public void partyStatementKeepsItsBalanceWhenTheScreenTurns() throws Exception {
        // The party gets a credit with an interest rate. The report-id-4 card is clicked, and the
        // started intent is built into a controller so the same screen can be recreated later.
        TransactionJobsTest.seedCreditWithInterest("Ravi", 10);
        Activity list = openReportList();
        clickRow(list.findViewById(R.id.rvReportList), Arrays.asList(ReportType.values()).indexOf(ReportType.fromId(4)));
        ActivityController<PartyStatementReportActivity> screen = Robolectric.buildActivity(
                PartyStatementReportActivity.class, Shadows.shadowOf(list).getNextStartedActivity()).setup();
        setText(screen.get(), R.id.etFromDate, DateUtils.formatDate(daysAgo(15)));
        pick(screen.get(), R.id.etParty, "Ravi");
        AppDriver.settle();
        // 1000 lent and 100 overdue interest (10 days at 1%)
        assertEquals(AmountFormatter.formatAmount(1100), text(screen.get(), R.id.tvReceivableAmount));
        // recreate() destroys the activity and creates it again with its saved state, as a
        // rotation does; the balance must come back unchanged.
        screen.recreate();
        AppDriver.settle();
        assertEquals(AmountFormatter.formatAmount(1100), text(screen.get(), R.id.tvReceivableAmount));
    }

    /**
     * Robolectric's WebView renders nothing and never finishes a page by itself: the helper's
     * off-screen WebView is told its page finished, as the engine would.
     */
    private static void finishOffScreenPage() {
        try {
            // pendingWebView is a private static field of PdfPrintHelper, read by reflection. If
            // the field is renamed, this throws an AssertionError rather than passing silently.
            Field held = PdfPrintHelper.class.getDeclaredField("pendingWebView");
            held.setAccessible(true);
            WebView page = (WebView) held.get(null);
            // onPageFinished() is called on the client the helper set, with the same base URL the
            // preview uses; settle() then runs the work it posts.
            Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/images/");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppDriver.settle();
    }

    private static String loadedHtml(Activity preview) {
        // Returns the HTML last passed to loadDataWithBaseURL on the preview's WebView.
        return Shadows.shadowOf((WebView) preview.findViewById(R.id.webViewPdf)).getLastLoadDataWithBaseURL().data;
    }

    /** Saves a transaction the way the transaction form does, its note empty unless given. */
    private static void record(String party, int type, double amount, Date date, String... note) {
        // Amount and balance are set to the same value. The save must report success, so a failing
        // save stops the test here.
        Transaction txn = new Transaction();
        txn.setPartyName(party);
        txn.setPartyType(type);
        txn.setAmount(amount);
        txn.setBalance(amount);
        txn.setDate(date);
        // Only the first vararg is used as the note; with none given, the note is an empty string.
        txn.setMemo(note.length > 0 ? note[0] : "");
        assertEquals(StatusCode.ERROR_TXN_SAVE_SUCCESS, txn.save());
    }

    private static Activity openReportList() {
        // Home's report label opens the report list, and the class check catches a click that
        // opened something else.
        Activity home = AppDriver.launch();
        AppDriver.click(home, R.id.tvReportLabel);
        Activity list = AppDriver.follow(home);
        assertEquals(ReportListActivity.class, list.getClass());
        return list;
    }

    /** Opens a report (1 day book, 2 all transactions, 3 all parties, 4 party statement) from its card. */
    private static Activity openReport(int reportId) {
        Activity list = openReportList();
        // The card's position is that type's index in ReportType.values(), which relies on the
        // list showing the types in enum order, as RP1 checks.
        clickRow(list.findViewById(R.id.rvReportList), Arrays.asList(ReportType.values()).indexOf(ReportType.fromId(reportId)));
        Activity report = AppDriver.follow(list);
        AppDriver.settle();
        return report;
    }

    private static void clickRow(RecyclerView recycler, int position) {
        // Lays the list out first: without a layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition() returns null.
        layout(recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void layout(View view) {
        // Measures to exactly 1080 by 4000 pixels, tall enough that every row of these small data
        // sets gets a child view.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The texts of each transaction or party row the report shows, joined per row with "|". */
    private static List<String> rows(Activity report) {
        // Settles pending work before the list is laid out and read.
        AppDriver.settle();
        RecyclerView recycler = report.findViewById(R.id.rvModelListing);
        layout(recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            int type = recycler.getAdapter().getItemViewType(recycler.getChildAdapterPosition(child));
            // Only children whose adapter view type is 1 count as rows; children of other view
            // types are skipped.
            if (type == 1) {
                StringBuilder texts = new StringBuilder();
                collectTexts(child, texts);
                rows.add(texts.toString());
            }
        }
        return rows;
    }

    private static String rowWith(List<String> rows, String name) {
        for (String row : rows) {
            // Returns the first row containing the name, or an empty string, so the caller's
            // contains() check fails instead of throwing.
            if (row.contains(name)) {
                return row;
            }
        }
        return "";
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Walks depth first. Only a TextView whose own visibility is VISIBLE adds its text, each
        // followed by '|'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static RecyclerView findRecycler(View view, Class<?> adapterType) {
        // Walks depth first and returns the first RecyclerView whose adapter is of the given type,
        // or null when none is found.
        if (view instanceof RecyclerView && adapterType.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i), adapterType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the search field, waits out its one-second pause and names the parties listed. */
    private static String namesFound(Activity activity, String keyword) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.etSearchIcon)).setText(keyword);
        // Sleeps 1200 ms, 200 ms past the field's one-second pause, and rows() then settles before
        // reading. Each row is reduced to the one of the two party names it contains, or kept
        // whole.
        Thread.sleep(1200);
        List<String> names = new ArrayList<>();
        for (String row : rows(activity)) {
            names.add(row.contains("Ravi") ? "Ravi" : row.contains("Meena") ? "Meena" : row);
        }
        return names.toString();
    }

    private static void setText(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        // settle() runs what the text change posts before the next read.
        AppDriver.settle();
    }

    /** Picks an entry of a drop-down field, as a tap on that entry of its list does. */
    private static void pick(Activity activity, int id, String entry) {
        AutoCompleteTextView field = activity.findViewById(id);
        ListAdapter entries = field.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItem(i))) {
                // The entry's position is passed as both position and id, with a null parent and
                // view, so the listener must work from the position alone. An entry that is not
                // offered fails the test below.
                field.getOnItemClickListener().onItemClick(null, null, i, i);
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError(entry + " is not offered");
    }

    private static String text(Activity activity, int id) {
        // Reads the displayed text of a TextView, such as a total formatted by AmountFormatter.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
