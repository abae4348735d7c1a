/*
 * Builds the UploadWorker for the upload mode set in AnalyticsConfig. Mode 1 gives a
 * BatchUploadStrategy with the configured batch size, mode 0 gives a PeriodUploadStrategy with the
 * configured interval, and mode 2 gives a BatchUploadStrategy with threshold 1. The config's retry
 * count is passed as the worker's stage. Any other mode throws IllegalArgumentException.
 */
package com.jaltatia.tpanalytics.upload;

import android.content.Context;

import com.jaltatia.tpanalytics.AnalyticsConfig;
import com.jaltatia.tpanalytics.model.EventStorage;

public class UploadStrategyFactory {

    public static UploadWorker create(Context context, EventStorage eventStorage, AnalyticsConfig config) {
        int stage = config.getRetryCount();
        int mode = config.getMode();
        UploadWorker worker;
        switch (mode) {
            case 1:
                long batchSize = config.getBatchSize();
                worker = new BatchUploadStrategy(context, stage, batchSize, eventStorage);
                break;
            case 0:
                long uploadInterval = config.getUploadInterval();
                worker = new PeriodUploadStrategy(context, stage, uploadInterval);
                break;
            case 2:
                // upload after every single event
                worker = new BatchUploadStrategy(context, stage, 1L, eventStorage);
                break;
            default:
                throw new IllegalArgumentException("Upload strategy is not defined! Current strategy id: " + mode);
        }
        return worker;
    }

}
