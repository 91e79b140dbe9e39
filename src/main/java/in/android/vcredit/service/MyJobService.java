/*
 * Lets the job-queue library's framework JobScheduler service run queued jobs through the app-wide
 * JobManager held by VCreditApp.
 */
package in.android.vcredit.service;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.scheduling.FrameworkJobSchedulerService;

import in.android.vcredit.VCreditApp;

public class MyJobService extends FrameworkJobSchedulerService {
  @Override
  protected JobManager getJobManager() {
    return VCreditApp.getInstance().getJobManager();
  }
}
