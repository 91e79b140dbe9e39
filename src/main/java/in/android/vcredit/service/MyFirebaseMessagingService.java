/*
 * Handles incoming FCM messages and token refreshes. The message's data map is copied into a
 * Bundle, and CleverTap's helper decides which key names carry the title, body, click action and
 * image. A CleverTap message with a notification_type is handed to AlarmReceiver's display methods
 * and handling stops there. Every other message becomes one generic notification that opens
 * SplashActivity, and a valid image URL adds a custom expanded view using a bitmap downloaded
 * while the handler waits. A refreshed token is passed to both Facebook app events and CleverTap.
 */
package in.android.vcredit.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.NotificationInfo;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import in.android.vcredit.R;
import in.android.vcredit.VCreditApp;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.ui.ftu.SplashActivity;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Any exception anywhere below ends handling with nothing shown; the exception is logged.
        try {
            String title, body, click_action;
            // Fallbacks used when neither the data map nor the notification part supplies a title
            // or body.
            String fallbackTitle = getString(R.string.app_name);
            String fallbackBody = getString(R.string.vcredit_referral_message);
            String imageUrl = null;
            String notificationType = null;
            String dynamic_string_list = null;

            Context context = getApplicationContext();

            Intent intent = new Intent(context, SplashActivity.class);
            intent.setAction(Intent.ACTION_VIEW);

            // Create CleverTap Bundle.
            Bundle extras = new Bundle();

            // Iterate the data body of the message and put all values into the Bundle
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                extras.putString(entry.getKey(), entry.getValue());
            }
            // The CleverTap check reads the copied extras, so it sees every data key of the
            // message.
            NotificationInfo payload = CleverTapAPI.getNotificationInfo(extras);
            if (payload.fromCleverTap) {
                // CleverTap payloads use the keys nt, nm and wzrk_dl, with wzrk_bp for the image.
                title = remoteMessage.getData().get("nt");
                body = remoteMessage.getData().get("nm");
                click_action = remoteMessage.getData().get("wzrk_dl");

                imageUrl = remoteMessage.getData().containsKey("wzrk_bp") ? remoteMessage.getData().get("wzrk_bp") : null;
                notificationType = remoteMessage.getData().containsKey("notification_type") ? remoteMessage.getData().get("notification_type") : null;
                dynamic_string_list = remoteMessage.getData().containsKey("dynamic_string_list") ? remoteMessage.getData().get("dynamic_string_list") : null;
            } else {
                // Other senders use title, body, clickAction and image_url; notification_type
                // stays null, so these never take the CleverTap branch below.
                title = remoteMessage.getData().get("title");
                body = remoteMessage.getData().get("body");
                click_action = remoteMessage.getData().get("clickAction");

                imageUrl = remoteMessage.getData().containsKey("image_url") ? remoteMessage.getData().get("image_url") : null;
            }


            // A title or body missing from the data map is taken from getNotification() instead,
            // when the message has one.
            if (title == null && remoteMessage.getNotification() != null) {
                title = remoteMessage.getNotification().getTitle();
            }
            if (body == null && remoteMessage.getNotification() != null) {
                body = remoteMessage.getNotification().getBody();
            }

            // clickAction goes into the same extras before they are attached, so SplashActivity
            // finds it inside the "push" bundle.
            if (click_action != null && !click_action.isEmpty()) {
                extras.putString("clickAction", click_action
                );
            }
            intent.putExtra("push", extras);
            // A CleverTap message without notification_type skips this branch and is shown as a
            // generic notification below.
            if (payload.fromCleverTap && notificationType != null) {
                // The viewed event is sent before the switch, so it is recorded even for an
                // unknown type that shows nothing.
                CleverTapAPI.getDefaultInstance(this).pushNotificationViewedEvent(extras);
                switch (notificationType) {
                    case "day_book":
                        AlarmReceiver.showDayBookNotification(this, title, body, dynamic_string_list);
                        break;
                    case "total_pending_udhaar":
                        AlarmReceiver.showPendingUdhaarNotification(this);
                        break;
                    case "highest_creditor":
                        AlarmReceiver.showCreditorNotification(this);
                        break;
                    case "payment_reminder":
                        // A payment reminder is shown only when today's summary text is non-empty,
                        // with notification id 99999.
                        String txt = AlarmReceiver.getTodaySummary();
                        if (!TextUtils.isEmpty(txt)) {
                            AnalyticsTracker.trackEventValue("NOTIFICATION_VIEW", "NOTIFICATION_PAYMENT_REMINDER");
                            AlarmReceiver.showPaymentReminder(context, context.getString(R.string.title_activity_payment_reminder), txt, 99999, "NOTIFICATION_PAYMENT_REMINDER");
                        }
                        break;
                    default:
                        break;
                }
                // Returning here keeps typed CleverTap messages from also producing the generic
                // notification.
                return;
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getString(R.string.default_notification_channel_id));

            notificationBuilder.setContentTitle(title == null ? fallbackTitle : title);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentText(body == null ? fallbackBody : body);
            // Request code 0 with FLAG_UPDATE_CURRENT means each new message overwrites the extras
            // of the previous generic notification's intent.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            // bigText gets the raw body, not the fallback, so a null body leaves the expanded text
            // empty.
            style.bigText(body);
            notificationBuilder.setStyle(style);

            // Customizing the notification in case of large view notification
            if (imageUrl != null && !TextUtils.isEmpty(imageUrl) && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                //don't load image with imageurl length less than 4 or not a valid url
                Bitmap bitmap = downloadBitmap(imageUrl);
                // downloadBitmap returns null on any failure, and then the notification keeps the
                // plain big-text layout.
                if (bitmap != null) {
                    RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.view_notification);
                    notificationView.setImageViewBitmap(R.id.image, bitmap);
                    String text = "";
                    if (body != null) {
                        text = body;
                    } else {
                        text = fallbackBody;
                    }
                    // The custom view applies the same fallbacks as the collapsed text.
                    notificationView.setTextViewText(R.id.tv_body_text, text);
                    text = "";
                    if (title != null) {
                        text = title;
                    } else {
                        text = fallbackTitle;
                    }
                    notificationView.setTextViewText(R.id.tv_title_text, text);

                    notificationBuilder.setSmallIcon(R.drawable.notification_small_app);
                    notificationBuilder.setCustomBigContentView(notificationView);

                    notificationBuilder.setAutoCancel(true);
                    Bitmap picture = BitmapFactory.decodeResource(getResources(), R.drawable.app);
                    notificationBuilder.setLargeIcon(picture);
                    // Priority 2 is NotificationCompat.PRIORITY_MAX.
                    notificationBuilder.setPriority(2);
                    // Replaces the BigTextStyle set earlier; the expanded content comes from the
                    // custom view instead.
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle());
                }

            }


            // Before Lollipop the full app icon serves as the small icon; from Lollipop on, a
            // dedicated small icon is used and tinted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.app);
            } else {
                notificationBuilder.setColor(VCreditApp.getAppContext().getResources().getColor(R.color.medium_blue));
                notificationBuilder.setSmallIcon(
                        R.drawable.notification_small_app);
            }

            Bitmap largeIn = BitmapFactory.decodeResource(VCreditApp.getAppContext().getResources(), R.drawable.app);
            notificationBuilder.setLargeIcon(largeIn);
            // 3 is DEFAULT_SOUND | DEFAULT_VIBRATE (1 | 2).
            notificationBuilder.setDefaults(3);
            // A fixed id means each generic push replaces the previous one instead of stacking.
            int id = 99997;
            NotificationManagerCompat.from(this).notify(id, notificationBuilder.build());
        } catch (Exception e){
            Log.e("MessagingService", "Failed to handle message", e);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        try {
            Log.i("MessagingService", "Token refreshed");
            // Exceptions from registration are logged, so a failed token refresh never reaches the
            // messaging framework.
            registerPushToken(refreshedToken);
        } catch (Exception e) {
            Log.e("MessagingService", "Failed to complete token refresh", e);
        }
    }

    /**
     * execute().get() blocks the caller until the background task finishes, so this returns the
     * decoded bitmap or null.
     */
    public Bitmap downloadBitmap(final String url) {
        try {
            return new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {

                    HttpURLConnection connection = null;
                    InputStream input = null;
                    try {

                        // Any URL the caller passes is fetched over a plain URLConnection with
                        // default timeouts.
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        input = connection.getInputStream();
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);

                        return myBitmap;

                    } catch (UnknownHostException | EOFException | SocketException | SSLHandshakeException e) {
                        // something went wrong connecting, and the bitmap will not display


                    } catch (Exception e) {
                        // Connection failures above are dropped silently; any other exception is
                        // recorded, and both end in the null return.
                        CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
                    } catch (Error e) {

                    } finally {
                        // The stream and connection are released whether decoding succeeded or
                        // failed.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (Exception ignored) {
                            }
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    return null;
                }
            }.execute().get();
        } catch (Exception e) {
            // Interruption or an execution failure while waiting also yields null.
            return null;
        }
    }

    public void registerPushToken(String token) {
        try {
            // Locking on the service instance keeps concurrent calls from interleaving the two
            // registrations.
            synchronized (this) {
                AppEventsLogger.setPushNotificationsRegistrationId(token);
                CleverTapAPI.getDefaultInstance(this).pushFcmRegistrationId(token, true);
            }
        } catch (Exception e) {
            Log.e("MessagingService", "Failed to complete token refresh", e);
        }
    }
}
