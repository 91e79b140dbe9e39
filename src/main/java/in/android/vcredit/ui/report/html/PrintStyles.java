package in.android.vcredit.ui.report.html;

/**
 * The style block every report page puts inside its head. The cards used by SummaryHtml and the
 * tables of the report builders read these classes and element rules.
 */
public class PrintStyles {

    public static String getStyleSheet() {
        return "<style>"
                + "body { font-family: sans-serif; font-size: 12px; color: #231F20; margin: 16px; }"
                + "h2, h3 { margin: 4px 0; }"
                + "p { margin: 4px 0; }"
                + "table { border-collapse: collapse; }"
                + "th { background-color: #EFEFEF; padding: 6px 4px; border-bottom: 1px solid #000000; }"
                + "td { padding: 4px; border-bottom: 1px solid #DDDDDD; vertical-align: top; }"
                + ".header { text-align: center; margin-bottom: 12px; }"
                + ".header .company { font-size: 20px; font-weight: bold; }"
                + ".card { flex: 1; margin: 0 8px; padding: 12px 16px; border-radius: 6px; color: #FFFFFF; }"
                + ".card .amount { font-size: 20px; font-weight: 500; }"
                + ".card .label { font-size: 14px; }"
                + ".card .detail { font-size: 11px; }"
                + ".receive { background-color: #1FAF6E; }"
                + ".pay { background-color: #E3434A; }"
                + ".neutral { background-color: #4A4A4A; }"
                + ".footer { margin-top: 24px; text-align: center; font-size: 10px; color: #828282; }"
                + "</style>";
    }
}
