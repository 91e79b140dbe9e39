/*
 * Robolectric tests that start each case from a fresh install, sign in, reach the home screen and
 * tap its share, support, rating and link items, then check the Intents the app starts and the
 * dialogs or toasts it shows. The looper is paused, so `started()` and `dialog()` idle the main
 * looper before they read what a tap produced. `installApp` adds fake apps to the shadow package
 * manager, so that code which checks whether an app can handle an intent finds one. `SH1` and
 * `SH4` add their apps before calling `home()`.
 */
package in.android.vcredit;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import in.android.vcredit.ui.payment.SharePaymentDetailsActivity;
import in.android.vcredit.ui.profile.BusinessProfileActivity;
import in.android.vcredit.ui.shareVcredit.ShareVCreditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing and the remaining drawer items (jobs SH1–SH7), each from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShareJobsTest {

    /**
     * Every invite path in SH1 must put this link into the message text: the chooser's wrapped
     * intent, the SMS body and the WhatsApp text.
     */
    private static final String SHARE_LINK = "https://app.ledgerbook.example/udhar-bahi-khata";

    /**
     * `installApp` shadows this context's package manager, and SH3 and SH5 check its package name
     * in a content Uri authority and in a store URL.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        // Resets app state before every test, so sign-in, settings and files from one test cannot
        // change another.
        AppDriver.freshInstall();
    }

    /**
     * Signs in with the fixed number and then launches, so the activity returned is the home
     * screen rather than registration.
     */
    private Activity home() throws Exception {
        AppDriver.signIn("9876543210");
        return AppDriver.launch();
    }

    /** An app on the phone with one activity handling the given action (and scheme or type). */
    private void installApp(String pkg, String action, String scheme, String type) throws Exception {
        // Activities and filters added through the shadow are what the app's package manager
        // lookups resolve against during the test.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // The component name is built as the package plus ".Main", so each fake app has one
        // activity.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
        // would never match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A null scheme or type is skipped. SH1 registers a text/plain ACTION_SEND handler, and
        // SH4 registers an https ACTION_VIEW handler with no type.
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            filter.addDataType(type);
        }
        pm.addIntentFilterForActivity(main, filter);
    }

    private static Intent started(Activity activity) {
        // With the looper paused, work posted by a click runs only here. getNextStartedActivity
        // then removes and returns the oldest queued intent, or null when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Dialog dialog() {
        // getLatestDialog returns the most recently created dialog, so after each new tap on a
        // label this picks up that tap's dialog.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void SH1_inviteThroughMoreSmsAndWhatsApp() throws Exception {
        // Registers a text/plain share handler in the WhatsApp package so the WhatsApp option can
        // resolve. `inviteWithoutWhatsAppShowsAnError` covers the case without it.
        installApp("com.whatsapp", Intent.ACTION_SEND, null, "text/plain");
        Activity home = home();
        AppDriver.click(home, R.id.ivShareIcon);
        // The intent the home icon started is kept in `open` and reused below to build share
        // screens identical to the one the user reached.
        Intent open = started(home);
        assertEquals(ShareVCreditActivity.class.getName(), open.getComponent().getClassName());

        Activity share = Robolectric.buildActivity(ShareVCreditActivity.class, open).setup().get();
        AppDriver.click(share, R.id.tvMore);
        Intent chooser = started(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent under EXTRA_INTENT, so the text is read from
        // that inner intent.
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(SHARE_LINK));

        // A freshly built activity for each option means its started-activity queue holds only the
        // intent from that one tap.
        share = Robolectric.buildActivity(ShareVCreditActivity.class, open).setup().get();
        AppDriver.click(share, R.id.tvSms);
        Intent sms = started(share);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent's data has no recipient after the scheme, and the link travels in the
        // "sms_body" extra.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(SHARE_LINK));

        share = Robolectric.buildActivity(ShareVCreditActivity.class, open).setup().get();
        AppDriver.click(share, R.id.tvWhatsApp);
        Intent whatsApp = started(share);
        // This message is aimed straight at the WhatsApp package instead of going through a
        // chooser.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains(SHARE_LINK));
    }

    @Test
    public void SH2_sharePaymentLinkFromThePaymentScreen() throws Exception {
        Activity home = home();
        // The UPI id is saved as a setting before the payment screen opens. The shared text must
        // then contain it as a "pa=" parameter.
        AppDriver.saveSetting("VCREDIT_UPI_ID", "acme@upi");
        AppDriver.click(home, R.id.tvPaymentLabel);
        Activity payment = AppDriver.follow(home);
        AppDriver.click(payment, R.id.btnSharePaymentLink);
        Activity share = AppDriver.follow(payment);
        assertTrue(share instanceof SharePaymentDetailsActivity);

        AppDriver.click(share, R.id.tvMore);
        Intent chooser = started(share);
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = message.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The full text is passed as the assertion message, so a failure shows what was actually
        // shared.
        assertTrue(text, text.contains("pa=acme@upi"));
        assertTrue(text, text.contains("Acme Traders"));
    }

    @Test
    public void SH3_shareBusinessCardAsAnImage() throws Exception {
        Activity home = home();
        AppDriver.click(home, R.id.tvEditCompany);
        Activity profile = AppDriver.follow(home);
        assertTrue(profile instanceof BusinessProfileActivity);
        ((EditText) profile.findViewById(R.id.etPhoneNumber)).setText("9876543210");

        AppDriver.click(profile, R.id.fabShare);
        AppDriver.click(profile, R.id.tvMore);

        // The card image must already exist on disk with non-zero length by the time the chooser
        // is read.
        File card = new File(in.android.vcredit.i.t.StoragePaths.getDataPath(true), "Business_Card.png");
        assertTrue(card.exists() && card.length() > 0);
        Intent chooser = started(profile);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through a content Uri whose authority is the app's package name, not
        // through a file path, and the Uri path ends with the card's file name.
        assertEquals("content", uri.getScheme());
        assertEquals(context.getPackageName(), uri.getAuthority());
        assertTrue(uri.getPath().endsWith("Business_Card.png"));
    }

    @Test
    public void SH4_customerSupportByWhatsAppCallSmsAndEmail() throws Exception {
        // WhatsApp is registered as an https viewer and the Gmail package as a text/plain sender,
        // so both support options can resolve to a package.
        installApp("com.whatsapp", Intent.ACTION_VIEW, "https", null);
        installApp("com.google.android.gm", Intent.ACTION_SEND, null, "text/plain");
        Activity home = home();

        // The support label is tapped again before each option, and dialog() returns that new
        // dialog to click in.
        AppDriver.click(home, R.id.tvCustomerSupportLabel);
        dialog().findViewById(R.id.tvWhatsApp).performClick();
        Intent whatsApp = started(home);
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getDataString().startsWith("https://api.whatsapp.com/send?phone=915550000000"));

        AppDriver.click(home, R.id.tvCustomerSupportLabel);
        dialog().findViewById(R.id.tvCall).performClick();
        Intent call = started(home);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // ACTION_DIAL opens the dialer with the number filled in, without placing the call.
        assertEquals("tel:05550100000", call.getDataString());

        AppDriver.click(home, R.id.tvCustomerSupportLabel);
        dialog().findViewById(R.id.tvMessage).performClick();
        assertEquals("smsto:+915550100000", started(home).getDataString());

        AppDriver.click(home, R.id.tvCustomerSupportLabel);
        dialog().findViewById(R.id.tvEmail).performClick();
        Intent email = started(home);
        assertEquals("com.google.android.gm", email.getPackage());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void SH5_fiveStarsAreStoredAndOpenThePlayStore_twoStarsOnlyStored() throws Exception {
        Activity home = home();
        AppDriver.click(home, R.id.tvRateUsLabel);
        // A five-star tap alone both stores the rating and opens the store page, with no OK press
        // needed.
        dialog().findViewById(R.id.ivStar5).performClick();
        // `DataCoreTest.one` returns the single value the query yields. Here that is the rating
        // stored under VCREDIT_APP_RATING in kb_settings.
        assertEquals("5", DataCoreTest.one("select setting_value from kb_settings where setting_key=?", "VCREDIT_APP_RATING"));
        Intent store = started(home);
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + context.getPackageName(), store.getDataString());

        AppDriver.click(home, R.id.tvRateUsLabel);
        Dialog rating = dialog();
        // Two stars plus OK stores "2" but starts nothing, so `started()` returns null below.
        rating.findViewById(R.id.ivStar2).performClick();
        rating.findViewById(R.id.btnOkay).performClick();
        assertEquals("2", DataCoreTest.one("select setting_value from kb_settings where setting_key=?", "VCREDIT_APP_RATING"));
        assertNull(started(home));
    }

    @Test
    public void SH6_tutorialOpensTheYoutubeVideo() throws Exception {
        Activity home = home();
        AppDriver.click(home, R.id.tvYoutubeLabel);
        Intent video = started(home);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video is opened through the vnd.youtube scheme followed by the video id, not through
        // a web URL.
        assertEquals("vnd.youtube:sIlcCfNpX54", video.getDataString());
    }

    @Test
    public void SH7_sisterAppPageOpensInChrome() throws Exception {
        Activity home = home();
        AppDriver.click(home, R.id.btnGetVyapar);
        Intent page = started(home);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://mobile.billingapp.example/gst-billing", page.getDataString());
        // The page intent is pinned to the Chrome package rather than left to any browser.
        assertEquals("com.android.chrome", page.getPackage());
    }

    /** Without WhatsApp on the phone the invite says so and nothing is started. */
    @Test
    public void inviteWithoutWhatsAppShowsAnError() throws Exception {
        // No fake app is installed, so nothing can handle the WhatsApp intent.
        Activity home = home();
        // Here the share screen is reached through the drawer label rather than the home icon used
        // in SH1.
        AppDriver.click(home, R.id.tvShareVCreditLabel);
        Activity share = AppDriver.follow(home);
        AppDriver.click(share, R.id.tvWhatsApp);
        assertNull(started(share));
        // The toast text must equal the message of StatusCode.ERROR_WHATS_APP_NOT_INSTALLED.
        assertEquals(in.android.vcredit.util.StatusCode.ERROR_WHATS_APP_NOT_INSTALLED.getMessage(),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The card is not shared while the profile has neither a phone number nor an email. */
    @Test
    public void businessCardNeedsAPhoneOrEmail() throws Exception {
        Activity home = home();
        AppDriver.click(home, R.id.tvEditCompany);
        Activity profile = AppDriver.follow(home);
        // Both contact fields are cleared. The null check skips any id that this profile layout
        // does not contain.
        for (int id : new int[]{R.id.etPhoneNumber, R.id.etEmail}) {
            EditText field = profile.findViewById(id);
            if (field != null) {
                field.setText("");
            }
        }
        AppDriver.click(profile, R.id.fabShare);
        // The refusal shows as a toast with the resource string, and the test does not check for
        // any started intent.
        assertEquals(context.getString(R.string.ERROR_PLEASE_ENTER_EITHER_MOBILE_OR_EMAIL),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
