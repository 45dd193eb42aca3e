/*
 * STAND-IN for the job service of Google's data transport runtime, which no registry here serves.
 * It schedules nothing itself; it holds only what BackgroundTask uses: a JobService and the
 * static int e.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
  public static int e;

  @Override
  public boolean onStartJob(JobParameters parameters) {
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    return false;
  }
}
