/*
 * Reads the device advertising id in the background, strips it to letters and digits, and attaches
 * it with a "__g" prefix to Branch requests. It then sets a preference flag and tracks an event
 * listing installed business apps.
 */
package in.android.vcredit.service;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.util.DeviceUtils;

import io.branch.referral.Branch;

import java.io.IOException;

public class SendClevertapIdToBranchWorker extends Worker {


    public SendClevertapIdToBranchWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        try {
            AdvertisingIdClient.Info adInfo = null;

            // The advertising id lookup blocks, which is acceptable because Worker.doWork runs on
            // a background thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            if (adInfo != null) {
                String aaid = adInfo.getId();

                Branch branch = Branch.getInstance();
                // Every non-alphanumeric character is removed, so an id "ab-12-cd" becomes
                // "__gab12cd".
                branch.setRequestMetadata("$clevertap_attribution_id", "__g" + aaid.replaceAll("[^a-zA-Z0-9]", ""));
                // The flag is set only after Branch has the metadata, so a failed lookup leaves it
                // unset.
                AppPreferences.getInstance().setBoolean("IS_CLEVERTAP_ID_UPDATED_FOR_BRANCH", true);
                AnalyticsTracker.trackEventMap("USER_ANALYTICS_INITIALISED", DeviceUtils.getBusinessAppsInstalled());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (Exception e){

        }
        // Returns success even after a caught failure, so WorkManager does not retry this work.
        return ListenableWorker.Result.success();
    }
}
