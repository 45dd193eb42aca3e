/*
 * STAND-IN for the job service of Google's data transport runtime, which no registry here serves.
 * It schedules nothing itself; BackgroundTask uses it only as a JobService.
 */
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
  @Override
  public boolean onStartJob(JobParameters parameters) {
    // This stub starts no work and returns false, whereas the real service runs its upload job and
    // returns true.
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    return false;
  }
}
