/*
 * Threshold and scheduling hook that EventStorage calls once enough events are counted.
 */
package com.jaltatia.tpanalytics.upload;

public interface UploadTrigger {

    long getThreshold();

    void scheduleUpload();
}
