package com.jaltatia.tpanalytics.util;

import okhttp3.MediaType;

/**
 * Content types of the upload parts: the zipped event file and the plain-text fields.
 */
public final class MediaTypes {

    /**
     * MediaType.parse gives null for a malformed string; both strings here are well formed.
     */
    public static final MediaType FILE = MediaType.parse("application/zip");

    public static final MediaType TEXT = MediaType.parse("text/plain");

    private MediaTypes() {
    }
}
