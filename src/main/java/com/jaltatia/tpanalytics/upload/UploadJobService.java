/*
 * Runs the export, zip and upload pipeline as a chain of messages on a Handler. onStartJob creates
 * a fresh FileZipper and FileUploader wired to that handler, then posts the status stored in the
 * job extras, defaulting to 199. Each step posts the next message, and the last messages call
 * jobFinished with or without a reschedule request. onStopJob marks both workers cancelled, which
 * makes their completion message carry 421.
 */
package com.jaltatia.tpanalytics.upload;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Message;

import com.jaltatia.tpanalytics.EventTracker;
import com.jaltatia.tpanalytics.util.Logger;

public final class UploadJobService extends JobService {

    private static final String TAG = UploadJobService.class.getSimpleName();

    private Handler handler;

    private FileZipper zipper;

    private FileUploader uploader;

    /**
     * Kept so later messages can write the status into this job's extras and call jobFinished for
     * it.
     */
    private JobParameters jobParameters;

    private void finishJob(JobParameters params, boolean shouldReSchedule) {
        Logger.info("EventUpload", "UploadJobService is finished. Want reschedule ? " + shouldReSchedule);
        jobFinished(params, shouldReSchedule);
    }

    @Override
    public void onCreate() {
        // Built on the looper from EventTracker.getLooper(); every step below, zipper.run
        // included, runs on that looper's thread.
        this.handler = new Handler(EventTracker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 199: export and zip events, 861: upload zipped files, 426: upload finished
                switch (msg.what) {
                    case 199:
                        zipper.run();
                        break;
                    case 426:
                        // Records 199 under upload_status, the key onStartJob reads to pick its
                        // first message, then finishes without a reschedule.
                        jobParameters.getExtras().putInt("upload_status", 199);
                        finishJob(jobParameters, false);
                        break;
                    case 861:
                        // Records 861 under upload_status, the value that makes onStartJob begin
                        // with the upload step.
                        jobParameters.getExtras().putInt("upload_status", 861);
                        // 421: the job was stopped, so it is rescheduled
                        if (msg.arg1 == 421) {
                            finishJob(jobParameters, true);
                        } else {
                            uploader.run();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.info("EventUpload", "UploadJobService is starting.");
        // New workers on every start, both reporting to the same handler.
        this.zipper = new FileZipper(getApplicationContext(), handler);
        this.uploader = new FileUploader(getApplicationContext(), handler);
        this.jobParameters = params;

        // Starts with export and zip (199) unless the extras already hold another status.
        int status = params.getExtras().getInt("upload_status", 199);
        this.handler.sendMessage(Message.obtain(null, status));
        // Returning true keeps the job running after this method returns, until finishJob calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.info("EventUpload", "UploadJobService is stopping.");
        // The uploader also cancels its in-flight calls, so both workers end the chain through
        // message 861 with arg1 421.
        this.zipper.cancel();
        this.uploader.cancel();
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

}
