/*
 * Builds a text tag from a stack frame and an exception, then passes the exception to Crashlytics
 * and the tag to logMessage. recordException picks its caller's frame from a fresh Throwable.
 * recordElementException does the formatting, using getStackTraceString to join the exception's
 * frames, and catches every failure so reporting never throws back to the caller.
 */
package in.android.vcredit.util;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

/**
 * Reports exceptions to Crashlytics.
 */
public final class CrashReporter {

    /**
     * Records the exception against the caller's stack frame.
     */
    public static void recordException(Exception exception) {

        // Index 0 is recordException itself, so index 1 is the method that called it; with a
        // single frame that one is used, and an empty trace records nothing.
        StackTraceElement[] stackTraceElementArrayy = new Throwable().getStackTrace();
        if (stackTraceElementArrayy.length > 1) {
            recordElementException(stackTraceElementArrayy[1], exception);
        } else if (stackTraceElementArrayy.length == 1) {
            recordElementException(stackTraceElementArrayy[0], exception);
        }
    }

    /**
     * Concatenated stack trace, cut off once it exceeds 2000 characters.
     */
    private static String getStackTraceString(Exception exception) {
        String sRet = "";
        try {
            if (exception != null) {
                StackTraceElement elements[] = exception.getStackTrace();
                for (StackTraceElement element : elements) {
                    // The length test runs before each append, so the result can pass 2000: at
                    // 1990 characters a 60-character frame is still added, giving 2050, and the
                    // loop stops on the next pass. Frames are joined with no separator.
                    if (sRet.length() > 2000)
                        break;
                    sRet += element.toString();
                }
            }
        } catch (Exception ex2) {
        }

        return sRet;
    }

    /**
     * Sends the exception to Crashlytics.
     */
    private static void reportToCrashlytics(Exception exception) {
        Crashlytics.logException(exception);
    }

    /**
     * Records the exception together with the given stack frame.
     */
    public static void recordElementException(StackTraceElement element, Exception exception) {
        String sTag = "";
        try {
            // Tag shape, e.g. Foo.java::save::42, then ::exception text and ::StackTrace = frames
            // when the trace is non-empty.
            sTag += element.getFileName() + "::" + element.getMethodName() + "::" + element.getLineNumber();
            if (exception != null) {
                sTag += "::" + exception.toString();
                String sStackTrace = getStackTraceString(exception);
                if (!TextUtils.isEmpty(sStackTrace))
                    sTag += "::StackTrace = " + sStackTrace;
            }
            // Crashlytics gets only the exception object; the tag goes solely to logMessage.
            reportToCrashlytics(exception);
            logMessage(sTag);
        } catch (Exception exception3) {
            // Fallback after a formatting failure: the tag keeps just the frame, and a second
            // failure is dropped silently.
            try {
                sTag = element.getFileName() + "::" + element.getMethodName() + "::" + element.getLineNumber();
                reportToCrashlytics(exception);
                logMessage(sTag);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Records the given stack frame without an exception.
     */
    @Deprecated
    public static void recordElement(StackTraceElement stackTraceElement) {
        recordElementException(stackTraceElement, null);
    }

    /**
     * Log sink; currently does nothing.
     */
    public static void logMessage(String msg) {
    }
}
