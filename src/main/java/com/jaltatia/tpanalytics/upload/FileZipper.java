/*
 * Turns stored events into zip archives ready for upload. run first exports correct_time_table
 * rows, split by isDebugMode into the debug and normal directories, as text files holding one JSON
 * object per line. Each batch is deleted from the database only after its file is written. run
 * then zips every non-zip file in both directories and sends message 861 to the service's handler,
 * which starts the upload step.
 */
package com.jaltatia.tpanalytics.upload;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jaltatia.tpanalytics.db.EventDatabase;
import com.jaltatia.tpanalytics.util.FileUtils;
import com.jaltatia.tpanalytics.util.Logger;
import com.jaltatia.tpanalytics.model.EventModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class FileZipper implements Runnable {

    private static final String TAG = UploadWorker.class.getSimpleName();

    private Context context;

    private Handler handler;

    private EventDatabase database;

    /**
     * Set by cancel and read only after export and zip have both finished, so cancelling does not
     * stop the work; it only marks the final message with arg1 421.
     */
    private boolean cancelled = false;

    FileZipper(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.database = EventDatabase.getInstance(context);
    }

    /**
     * Zips each non-zip file separately: the file is moved into a temp subfolder, that folder is
     * zipped into dirPath under a name from getArchiveName, and the file path is deleted. A failed
     * move deletes the temp folder and stops the loop, leaving the remaining files for a later
     * run.
     */
    private void zipDirectory(String dirPath) {
        List<File> zipFiles = FileUtils.listFilesExcluding(dirPath, "zip");
        Logger.info("EventUpload", "Zip " + zipFiles.size() + " files under " + dirPath);

        if (zipFiles.isEmpty()) {
            return;
        }

        for (File file : zipFiles) {
            String tempDir = dirPath + File.separator + "temp";
            FileUtils.prepareDir(tempDir);
            if (FileUtils.moveToDir(file.getPath(), tempDir)) {
                String folderName = FileUtils.getArchiveName(tempDir);
                String zipName = folderName + ".zip";
                FileUtils.zip(dirPath, "temp", zipName);
                FileUtils.delete(file.getPath());
            } else {
                FileUtils.delete(tempDir);
                break;
            }
        }
    }

    /**
     * Exports up to batchSize rows with the given debug flag into one file; an empty result just
     * closes the cursor.
     */
    private void exportBatch(String tableName, long batchSize, boolean isDebugMode, int seqNum) {
        String selection = "isDebugMode=?";
        String[] selectionArgs = new String[]{isDebugMode ? "1" : "0"};
        Cursor cursor = this.database.queryBatch(tableName, batchSize, selection, selectionArgs);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        String dirPath = FileUtils.getDirPath(context, isDebugMode ? "debug" : "normal");
        if (!FileUtils.exists(dirPath)) {
            FileUtils.createDir(dirPath);
        }

        // The timestamp has one-second resolution, so the sequence suffix keeps batches written in
        // the same second apart, as in _0 and _1.
        String logFileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "_" + seqNum;
        File file = FileUtils.createFile(dirPath, logFileName);
        // Without a file nothing is written or deleted, so these rows stay in the table.
        if (file == null) {
            Log.d(TAG, "Create file failed!");
            cursor.close();
        } else {
            StringBuilder lines = new StringBuilder();
            // Each row goes through EventModelAdapter; serializeNulls keeps keys whose value is
            // null, such as a null content, instead of dropping them.
            com.google.gson.Gson gson = new com.google.gson.GsonBuilder().serializeNulls().create();
            do {
                EventModel event = EventModel.MODEL_CREATOR.create(cursor);
                String line = gson.toJson(event);
                lines.append(line).append("\n");
            } while (cursor.moveToNext());

            boolean exportStatus = FileUtils.writeToFile(file, lines.toString());
            // Rows are deleted only after the write succeeds, so a failed write keeps them for
            // another export.
            if (exportStatus) {
                this.database.delete(tableName, batchSize, selection, selectionArgs);
            }
            cursor.close();
        }
    }

    /**
     * Counts matching rows once, then exports them as full batches plus a tail. Example: 25000
     * rows give batches of 10000 (seq 0), 10000 (seq 1) and 5000 (seq 2); exactly 10000 rows give
     * one batch and no tail.
     */
    private void exportEvents(String tableName, boolean isDebugMode) {
        String selection = "isDebugMode=?";
        String[] selectionArgs = new String[]{isDebugMode ? "1" : "0"};
        int seqNum = 0;
        long eventCount = this.database.count(tableName, selection, selectionArgs);
        // export in batches of at most 10000 events per file
        while (eventCount - 10000L >= 0) {
            exportBatch(tableName, 10000L, isDebugMode, seqNum++);
            eventCount -= 10000L;
        }
        if (eventCount > 0) {
            exportBatch(tableName, eventCount, isDebugMode, seqNum);
        }
    }

    /**
     * Only correct_time_table is exported, debug rows before normal ones; rows in
     * incorrect_time_table wait until shiftUpdateTimes moves them.
     */
    private void loadAllEvents() {
        Logger.info("EventUpload", "Start load all event to file.");
        exportEvents("correct_time_table", true);
        exportEvents("correct_time_table", false);
    }

    private void zipAllFiles() {
        Logger.info("EventUpload", "Start zip all files.");
        String debugDir = FileUtils.getDirPath(context, "debug");
        zipDirectory(debugDir);
        String normalDir = FileUtils.getDirPath(context, "normal");
        zipDirectory(normalDir);
    }

    void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        loadAllEvents();
        zipAllFiles();
        Message message = Message.obtain(null, 861);
        if (cancelled) {
            message.arg1 = 421;
        }
        this.handler.sendMessage(message);
    }
}
