package com.jaltatia.tpanalytics.model;

/**
 * Device and app identity written into every exported event line; model and modelDetail are also
 * sent with each upload.
 */
public class DeviceInfo {

    public final String appId;

    public final String model;

    public final String modelDetail;

    public final String module;

    public final String source;

    /**
     * The product name is the model, the app version the model detail, the package name the
     * module and the channel the source.
     */
    public DeviceInfo(String product, String channel, String appId, String packageName, String appVersion) {
        // The constructor's parameter order differs from the field order; swapped String arguments
        // still compile.
        this.model = product;
        this.source = channel;
        this.appId = appId;
        this.module = packageName;
        this.modelDetail = appVersion;
    }
}
