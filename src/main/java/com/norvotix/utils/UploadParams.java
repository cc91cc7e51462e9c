package com.norvotix.utils;

import android.content.Context;

import app.util.AppUtils;

/**
 * What an offline-data upload is sent with: the current course, the native language and the time
 * the upload was prepared.
 */
public class UploadParams {
    public int courseId, nativeLanguageId;
    public long timestamp;

    /**
     * Fills the values from the current settings and returns this object.
     */
    public UploadParams create(Context context) {
        courseId = AppUtils.getCurrentCourseId(context);
        nativeLanguageId = AppUtils.getNativeLanguageId(context);
        timestamp = AppUtils.currentTimeMillis();
        return this;
    }
}
