package com.jaltatia.tpanalytics.upload;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.jaltatia.tpanalytics.util.Logger;

public class PeriodUploadStrategy extends UploadWorker {

    private static final String TAG = PeriodUploadStrategy.class.getSimpleName();

    private long period;

    public PeriodUploadStrategy(Context context, int stage, long period) {
        super(context, stage);
        this.period = period;
    }

    /**
     * Applies only once per instance. Schedules periodic job 321 every period on the network type
     * from getNetworkType(). It shares the id with the batch job, so scheduling either replaces the
     * other.
     */
    @Override
    public void execute() {
        if (!this.running) {
            Logger.info("EventUpload", "Apply PeriodUploadStrategy.");
            JobScheduler scheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.schedule(new JobInfo.Builder(321, new ComponentName(this.context, UploadJobService.class))
                        .setPeriodic(this.period)
                        .setRequiredNetworkType(this.getNetworkType())
                        .build());
            }
            this.running = true;
        }
    }

}
