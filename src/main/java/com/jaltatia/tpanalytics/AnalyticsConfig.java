/*
 * Immutable settings for the analytics SDK, filled from a builder whose defaults cover every
 * field. Only mode, batch size and channel have builder setters, so the other fields always keep
 * their defaults. The private constructor copies each builder field, so build() can be called more
 * than once on one builder.
 */
package com.jaltatia.tpanalytics;

import java.util.Properties;

/**
 * Config for analytics SDK
 *
 */
public class AnalyticsConfig {
    private static final String TAG = AnalyticsConfig.class.getSimpleName();

    private final int mode;
    private final int retryCount;
    private final boolean debug;
    private final long uploadInterval;
    private final long batchSize;
    private final long maxCacheSize;
    private final Properties properties;
    private final String appId;
    private final String channel;
    private final String deviceId;

    private AnalyticsConfig(AnalyticsConfigBuilder builder) {
        this.mode = builder.mode;
        this.retryCount = builder.retryCount;
        this.uploadInterval = builder.uploadInterval;
        this.batchSize = builder.batchSize;
        this.maxCacheSize = builder.maxCacheSize;
        this.properties = builder.properties;
        this.deviceId = builder.deviceId;
        this.debug = builder.debug;
        this.appId = builder.appId;
        this.channel = builder.channel;
    }

    public int getMode() {
        return mode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getUploadInterval() {
        return uploadInterval;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public long getMaxCacheSize() {
        return maxCacheSize;
    }

    public boolean isDebug() {
        return debug;
    }

    public Properties getProperties() {
        return properties;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public static final class AnalyticsConfigBuilder {
        private int mode = 0;
        private int retryCount = 0;
        private boolean debug = false;
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, one hour.
         */
        private long uploadInterval = 60 * 60 * 1000;
        private long batchSize = 30;
        private long maxCacheSize = 100000;
        /**
         * getProperties hands out this same Properties object, so changes made through it are seen
         * by every config built from this builder.
         */
        private Properties properties = new Properties();
        /**
         * Null here makes EventTracker.configure fall back to the app's package name.
         */
        private String appId = null;
        private String channel = "";
        private String deviceId = "";

        public AnalyticsConfigBuilder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public AnalyticsConfigBuilder setBatchSize(long batchSize) {
            // Rejects zero and negatives, e.g. setBatchSize(0) throws and leaves the current value
            // in place.
            if (batchSize <= 0)
                throw new IllegalArgumentException("Batch upload size should be greater than 0");
            this.batchSize = batchSize;
            return this;
        }

        public AnalyticsConfigBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public AnalyticsConfig build() {
            return new AnalyticsConfig(this);
        }
    }
}
