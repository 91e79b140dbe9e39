/*
 * Lets the job-queue library's GCM-based scheduler service run queued jobs through the app-wide
 * JobManager held by VCreditApp.
 */
package in.android.vcredit.service;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.GcmJobSchedulerService;

import in.android.vcredit.VCreditApp;

public class MyGcmJobService extends GcmJobSchedulerService {
  @Override
  protected JobManager getJobManager() {
    return VCreditApp.getInstance().getJobManager();
  }
}
