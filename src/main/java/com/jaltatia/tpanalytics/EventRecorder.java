package com.jaltatia.tpanalytics;

/**
 * Inteface of event recorder
 *
 */
public interface EventRecorder {
    /**
     * Record event
     * @param eventName
     *
     */
    void recordEvent(String eventName);
}
