/*
 * Schedules and cancels alarm broadcasts to AlarmReceiver for per-party payment reminders and SMS
 * sends, using AlarmManager. Each party gets two PendingIntents, told apart by action and by a
 * request code built from the party id plus a fixed suffix. A cancel matches only a PendingIntent
 * built with the same action and request code, so each cancel helper mirrors its scheduler
 * exactly. scheduleAllAlarms cancels three fixed report alarms and the per-party alarms of parties
 * due from today. rescheduleReminders and resetAlarmsAfterReboot set the party alarms again
 * through Party when payment reminders are enabled.
 */
package in.android.vcredit.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import in.android.vcredit.VCreditApp;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.d.DatabaseHelper;
import in.android.vcredit.db.model.Party;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.util.CrashReporter;

import java.util.Calendar;
import java.util.List;

public class AlarmCreator {

    public static void scheduleRemindOnAlarm(Context context, long millis, int partyId) {
        try {
            Log.d("AlarmCreator", "createRemindOnAlarm");
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            notificationIntent.setAction(AppConstants.remindOnReminderAction);
            // The request code is the party id with "5000" appended, so party 12 gives "125000",
            // which becomes 125000. Parsing as a long lets strings beyond the int range parse, and
            // intValue then keeps only the low 32 bits.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, Long.valueOf(String.valueOf(partyId) + "5000").intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) (VCreditApp.getAppContext().getSystemService(Context.ALARM_SERVICE));
            // Removes any earlier alarm for this party and action, so only the new time remains.
            alarmManager.cancel(broadcast);
            // From API 23, setExactAndAllowWhileIdle fires at the exact time even in Doze; older
            // versions use the plain set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, broadcast);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, broadcast);
            }
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method, so the report names where the failure
            // happened; nothing is rethrown.
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    public static void scheduleSendSmsAlarm(Context context, long millis, int partyId) {
        try {
            Log.d("AlarmCreator", "createSendSMSOnAlarm");
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            notificationIntent.setAction(AppConstants.sendSmsOnReminderAction);
            // Same scheme as the reminder alarm but with suffix "7000", so party 12 gives 127000
            // and never collides with that party's reminder code 125000.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, Long.valueOf(String.valueOf(partyId) + "7000").intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) (VCreditApp.getAppContext().getSystemService(Context.ALARM_SERVICE));
            alarmManager.cancel(broadcast);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, broadcast);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, millis, broadcast);
            }
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    public static void scheduleAllAlarms(Context context) {
        // The fixed request codes 124, 125 and 123 must equal the ones the alarms were created
        // with, or the cancels match nothing.
        cancelAlarm(context, AppConstants.highestCreditorAction, 124);
        cancelAlarm(context, AppConstants.totalPendingUdhaarAction, 125);
        cancelAlarm(context, AppConstants.dayBookReportAction, 123);

        scheduleUpcomingAlarms(context);
    }

    public static void scheduleUpcomingAlarms(Context context) {
        // Midnight of today is formatted and parsed back, and it is the date passed to the query.
        List<Party> parties = DatabaseHelper.getInstance().getPartiesDueReminderOrSms(in.android.vcredit.util.DateUtils.parseDateTime(in.android.vcredit.util.DateUtils.formatStartOfDay(Calendar.getInstance().getTime())));
        for (Party party : parties) {
            // Only parties with a start date have a reminder alarm to cancel, and only those with
            // an end date have an SMS alarm.
            if (party.getStartDate() != null) {
                cancelRemindAlarm(context, party.getId());
            }
            if (party.getEndDate() != null) {
                cancelSendSmsAlarm(context, party.getId());
            }
        }
    }

    /**
     * Uses the same action and "5000" code as scheduleRemindOnAlarm, so this cancel matches that
     * alarm.
     */
    private static void cancelRemindAlarm(Context context, int partyId) {
        try {
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            notificationIntent.setAction(AppConstants.remindOnReminderAction);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Long.valueOf(String.valueOf(partyId) + "5000").intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) (VCreditApp.getAppContext().getSystemService(Context.ALARM_SERVICE));
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }

    }

    /**
     * Uses the same action and "7000" code as scheduleSendSmsAlarm, so this cancel matches that
     * alarm.
     */
    private static void cancelSendSmsAlarm(Context context, int partyId) {
        try {
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            notificationIntent.setAction(AppConstants.sendSmsOnReminderAction);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Long.valueOf(String.valueOf(partyId) + "7000").intValue(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) (VCreditApp.getAppContext().getSystemService(Context.ALARM_SERVICE));
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }

    /**
     * Generic cancel for alarms whose request code is a fixed number rather than one built from a
     * party id.
     */
    private static void cancelAlarm(Context context, String action, int requestCode) {
        try {
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            notificationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            notificationIntent.setAction(action);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) (VCreditApp.getAppContext().getSystemService(Context.ALARM_SERVICE));
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            CrashReporter.recordElementException(new Throwable().getStackTrace()[0], e);
        }
    }


    public static void rescheduleReminders(Context context) {
        // Nothing is scheduled while payment reminders are turned off in settings.
        if(SettingsCache.getInstance().isPaymentReminderEnabled()) {
            List<Party> parties = DatabaseHelper.getInstance().getPartiesDueReminderOrSms(in.android.vcredit.util.DateUtils.parseDateTime(in.android.vcredit.util.DateUtils.formatStartOfDay(Calendar.getInstance().getTime())));
            for (Party party : parties) {
                if (party.getStartDate() != null) {
                    // The start date drives the reminder alarm and the end date the due (SMS)
                    // alarm, each set through Party.
                    party.scheduleReminder(party.getStartDate());
                }

                if (party.getEndDate() != null) {
                    party.scheduleDueReminder(party.getEndDate());
                }
            }
        }
    }


    public static void resetAlarmsAfterReboot(Context context) {
        // After a reboot the database may not exist yet, and without it there are no parties to
        // schedule.
        if (DatabaseHelper.isDatabaseCreated()) {
            Log.i("AlarmCreator", "reset alarms after reboot");
            rescheduleReminders(context);
        }
    }
}
