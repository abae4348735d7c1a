package com.jaltatia.tpanalytics.upload;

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
    private int mode;

    /**
     * @param context
     * @param mode    current upload mode
     * @see Context
     */
    protected UploadWorker(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * execute upload work
     */
    public abstract void execute();

    /**
     * @return pretreatment stage derived from the upload mode:
     * mode 1 gives 2, mode 2 gives 3, any other mode gives 1.
     */
    protected int getStage() {
        // Only modes 1 and 2 are special. Any other value, including 0 or negative numbers, falls
        // back to stage 1.
        if (mode == 1) {
            return 2;
        } else if (mode == 2) {
            return 3;
        } else {
            return 1;
        }
    }
}
