package com.jaltatia.tpanalytics.upload;

import android.app.job.JobInfo;
import android.content.Context;

/**
 * Base class for upload workers; subclasses implement {@link #execute()}.
 *
 * @see Context
 */

public abstract class UploadWorker {
    /**
     * Available to subclasses so they can reach Android services during execute().
     */
    protected Context context;
    /**
     * Subclasses own this flag. This base class never reads or writes it after construction.
     */
    protected boolean running = false;
    private int stage;

    /**
     * @param context
     * @param stage   selects the network type the upload jobs require
     * @see Context
     */
    protected UploadWorker(Context context, int stage) {
        this.context = context;
        this.stage = stage;
    }

    /**
     * execute upload work
     */
    public abstract void execute();

    /**
     * @return the job network type derived from the stage:
     * stage 1 gives unmetered, stage 2 not roaming, any other stage any network.
     */
    protected int getNetworkType() {
        // Only stages 1 and 2 are special. Any other value, including 0 or negative numbers, falls
        // back to any network.
        if (stage == 1) {
            return JobInfo.NETWORK_TYPE_UNMETERED;
        } else if (stage == 2) {
            return JobInfo.NETWORK_TYPE_NOT_ROAMING;
        } else {
            return JobInfo.NETWORK_TYPE_ANY;
        }
    }
}
