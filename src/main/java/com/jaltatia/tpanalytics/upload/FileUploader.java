/*
 * Uploads every zip archive under the debug and normal directories as multipart POST requests, and
 * tells UploadJobService's handler when all of them are settled. run resets state and calls
 * uploadAll, which raises pendingCount by the file total and enqueues one Retrofit call per file.
 * Each callback deletes the file on success, retries it, or gives up, and every settled file
 * lowers pendingCount by one. At zero, updatePending sends a finish message whose kind depends on
 * whether cancel was called.
 */
package com.jaltatia.tpanalytics.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaltatia.tpanalytics.Analytics;
import com.jaltatia.tpanalytics.util.FileUtils;
import com.jaltatia.tpanalytics.util.Logger;
import com.jaltatia.tpanalytics.util.MediaTypes;
import com.jaltatia.tpanalytics.model.DeviceInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.Response;
import retrofit2.Retrofit;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

final class FileUploader implements Runnable {

    private static final String TAG = UploadWorker.class.getSimpleName();

    private Context context;

    private Handler handler;

    /**
     * Set by cancel; read when pendingCount reaches zero to pick the finish message.
     */
    private boolean cancelled = false;

    /**
     * Files not yet settled. uploadAll adds the total up front, and each success, exhausted retry
     * or failure subtracts one.
     */
    private int pendingCount = 0;

    /**
     * Maps each in-flight call to its file; a retry removes the old call and maps its clone
     * instead.
     */
    private Map<Call<UploadResponse>, File> callFiles = new ConcurrentHashMap<>();

    /**
     * Retries used per file, starting at 0 in enqueue.
     */
    private Map<File, Integer> retryCounts = new ConcurrentHashMap<>();

    /**
     * One shared callback for every call, forwarding to the outer methods.
     */
    private Callback<UploadResponse> callback = new Callback<UploadResponse>() {
        @Override
        public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
            FileUploader.this.onResponse(call, response);
        }

        @Override
        public void onFailure(Call<UploadResponse> call, Throwable t) {
            FileUploader.this.onFailure(call, t);
        }
    };

    FileUploader(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Synchronized so that decrements from concurrent callbacks are not lost. Only reaching zero
     * or below sends a message: with two files the count is 2, the first settled file leaves 1 and
     * sends nothing, and the second leaves 0 and ends the run.
     */
    private synchronized void updatePending(int count) {
        this.pendingCount += count;
        if (pendingCount <= 0) {
            if (cancelled) {
                // Message 861 with arg1 421 makes UploadJobService finish the job and ask for a
                // reschedule.
                Message message = Message.obtain(null, 861, 421, 0);
                this.handler.sendMessage(message);
            } else {
                // Message 426 makes UploadJobService finish without a reschedule.
                this.handler.sendMessage(Message.obtain(null, 426));
            }
        }
    }

    /**
     * A file gets at most four requests. The counter goes 0, 1, 2, 3 across three retries, and the
     * fourth unsuccessful response finds it at 3, drops the file's entry and settles it without
     * deleting the file.
     */
    private void retry(Call<UploadResponse> call) {
        File file = callFiles.remove(call);
        if (canRetry(file)) {
            // A Retrofit Call can run only once, so the same request is sent again through a
            // clone.
            Call<UploadResponse> newCall = call.clone();
            callFiles.put(newCall, file);
            incrementRetry(file);
            newCall.enqueue(callback);
        } else {
            retryCounts.remove(file);
            updatePending(-1);
        }
    }

    private void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
        UploadResponse uploadResponse = response.body();
        // Success needs an HTTP success status, a parsed body and body code "0"; only then is the
        // uploaded zip deleted.
        if (response.isSuccessful() && uploadResponse != null && "0".equals(uploadResponse.code)) {
            Logger.info("EventUpload", "Upload success! File: " + callFiles.get(call).getPath());
            File file = callFiles.remove(call);
            if (file != null) {
                retryCounts.remove(file);
                FileUtils.delete(file.getPath());
            }
            updatePending(-1);
        } else if (response.isSuccessful() && uploadResponse != null && "101".equals(uploadResponse.code)) {
            Log.d(TAG, "md5 error with " + callFiles.get(call).getPath() + ", msg: " + uploadResponse.msg);
            retry(call);
        } else {
            Log.d(TAG, "file upload error. Response code: " + response.code());
            retry(call);
        }
    }

    /**
     * Transport failures, including calls stopped by cancel, are settled at once without a retry,
     * and the zip stays on disk for a later run.
     */
    private void onFailure(Call<UploadResponse> call, Throwable t) {
        Logger.error("EventUpload", "do onFailure with " + callFiles.get(call).getPath() + ", msg: " + t.getMessage());
        updatePending(-1);
    }

    private void incrementRetry(File file) {
        // Relies on the 0 stored by enqueue for this file.
        retryCounts.put(file, retryCounts.get(file) + 1);
    }

    /**
     * The call is mapped to its file before it is enqueued, so its callback can look the file up.
     */
    private void enqueue(File file, boolean isDebugMode, UploadApi uploadApi) {
        Call<UploadResponse> call = createCall(file, isDebugMode, uploadApi);
        callFiles.put(call, file);
        retryCounts.put(file, 0);
        call.enqueue(callback);
    }

    /**
     * Builds the multipart request: the zip as the file part, its MD5, the debug flag as "1" or
     * "0", the device model fields from Analytics, and protocolVersion "1".
     */
    private Call<UploadResponse> createCall(File file, boolean isDebugMode, UploadApi uploadApi) {
        RequestBody requestFile = RequestBody.create(MediaTypes.FILE, file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // The fileMD5 part is computed from the file content at the path passed to FileUtils.md5.
        String md5 = FileUtils.md5(file.getPath());
        RequestBody md5PlainText = RequestBody.create(MediaTypes.TEXT, md5);
        RequestBody debugMode = RequestBody.create(MediaTypes.TEXT, isDebugMode ? "1" : "0");

        Analytics analytics = Analytics.getOrCreateInstance(context);
        DeviceInfo deviceInfo = analytics.getDeviceInfo();
        RequestBody model = RequestBody.create(MediaTypes.TEXT, deviceInfo.model);
        RequestBody modelDetail = RequestBody.create(MediaTypes.TEXT, deviceInfo.modelDetail);
        RequestBody protocolVersion = RequestBody.create(MediaTypes.TEXT, "1");

        return uploadApi.uploadFile(body, md5PlainText, debugMode, model, modelDetail, protocolVersion);
    }

    private boolean canRetry(File file) {
        // True while fewer than three retries have been used.
        return retryCounts.get(file) < 3;
    }

    /**
     * Debug zips are sent with isDebugMode "1" and normal zips with "0". pendingCount is raised by
     * the full total before any call is enqueued, so an early response cannot reach zero while
     * other files are still unsent. With no files, that same call ends the run at once.
     */
    private void uploadAll() {
        String debugDir = FileUtils.getDirPath(this.context, "debug");
        String normalDir = FileUtils.getDirPath(this.context, "normal");

        List<File> debugFiles = FileUtils.listFiles(debugDir, "zip");
        List<File> normalFiles = FileUtils.listFiles(normalDir, "zip");
        Logger.info("EventUpload", "Upload " + debugFiles.size() + " files under " + debugDir);
        Logger.info("EventUpload", "Upload " + normalFiles.size() + " files under " + normalDir);

        int totalCount = debugFiles.size() + normalFiles.size();
        updatePending(totalCount);
        if (totalCount != 0) {
            // The base URL comes from the analytics.upload.url system property when it is set, and
            // the Gson converter parses each response body into UploadResponse.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("analytics.upload.url", "https://api.analytics.example/"))
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .build();
            UploadApi uploadApi = retrofit.create(UploadApi.class);
            for (File file : debugFiles) {
                enqueue(file, true, uploadApi);
            }
            for (File file : normalFiles) {
                enqueue(file, false, uploadApi);
            }
        }
    }

    /**
     * Cancels every call still mapped; their failures then bring pendingCount to zero with
     * cancelled set.
     */
    void cancel() {
        this.cancelled = true;
        for (Call<UploadResponse> call : callFiles.keySet()) {
            if (call != null) {
                call.cancel();
            }
        }
    }

    @Override
    public void run() {
        Logger.info("EventUpload", "Start upload all zip files.");
        this.callFiles.clear();
        this.retryCounts.clear();
        this.cancelled = false;
        this.pendingCount = 0;
        uploadAll();
    }

    /**
     * Filled from the JSON response by the Gson converter; code decides between success, retry and
     * giving up.
     */
    private class UploadResponse {
        String code;
        String msg;
    }

    private interface UploadApi {
        @retrofit2.http.Multipart
        @POST(value = "app-usage-phone/uploadFile")
        Call<UploadResponse> uploadFile(
                @Part MultipartBody.Part file,
                @Part(value = "fileMD5") RequestBody md5,
                @Part(value = "isDebugMode") RequestBody debugMode,
                @Part(value = "model") RequestBody model,
                @Part(value = "modelDetail") RequestBody modelDetail,
                @Part(value = "protocolVersion") RequestBody protocolVersion
        );
    }
}
