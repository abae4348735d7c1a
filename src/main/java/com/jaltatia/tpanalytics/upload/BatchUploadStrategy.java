/*
 * Uploads by count. Once execute runs, it registers itself as the UploadTrigger of an
 * EventStorage, which calls scheduleUpload whenever the stored correct-time events reach
 * threshold. scheduleUpload does not upload directly; it hands the work to UploadJobService
 * through JobScheduler. The running flag and context come from UploadWorker.
 */
package com.jaltatia.tpanalytics.upload;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.jaltatia.tpanalytics.util.Logger;
import com.jaltatia.tpanalytics.model.EventStorage;

public class BatchUploadStrategy extends UploadWorker implements UploadTrigger {

    private static final String TAG = BatchUploadStrategy.class.getSimpleName();

    /**
     * Events to accumulate before an upload is scheduled; UploadStrategyFactory passes the
     * configured batch size, or 1 for per-event uploads.
     */
    private long threshold;

    private EventStorage eventStorage;

    public BatchUploadStrategy(Context context, int stage, long threshold, EventStorage eventStorage) {
        super(context, stage);
        this.threshold = threshold;
        this.eventStorage = eventStorage;
    }

    @Override
    public long getThreshold() {
        return this.threshold;
    }

    /**
     * One-off job 321 runs no sooner than 5000 ms, on the getNetworkType() network. Scheduling
     * the same id replaces any pending job with that id, so bursts collapse into one upload.
     */
    @Override
    public void scheduleUpload() {
        JobScheduler scheduler = (JobScheduler) this.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If no JobScheduler is returned, nothing is scheduled for this call.
        if (scheduler != null) {
            scheduler.schedule(new JobInfo.Builder(321,
                    new ComponentName(this.context, UploadJobService.class))
                    .setRequiredNetworkType(getNetworkType())
                    .setMinimumLatency(5000L)
                    .build());
        }
    }

    @Override
    public void execute() {
        // Guarded by running so repeated calls register only once; registering also schedules a
        // first upload immediately.
        if (!this.running) {
            Logger.info("EventUpload", "Apply BatchUploadStrategy.");
            this.eventStorage.setUploadTrigger(this);
            this.running = true;
        }
    }
}
