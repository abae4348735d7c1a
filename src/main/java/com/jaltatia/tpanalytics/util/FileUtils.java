package com.jaltatia.tpanalytics.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the exporter and the uploader; paths are Strings.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * The app-private directory name under the files dir, the same for exporter and uploader.
     */
    public static String getDirPath(Context context, String name) {
        // Builds the path only; the directory is not created here.
        return new File(context.getFilesDir(), name).getPath();
    }

    /**
     * The regular files in dir whose name ends with "." + ext; empty when dir is missing.
     */
    public static List<File> listFiles(String dir, String ext) {
        return list(dir, ext, true);
    }

    /**
     * The regular files in dir whose name does not end with "." + ext; subdirectories are skipped.
     */
    public static List<File> listFilesExcluding(String dir, String ext) {
        return list(dir, ext, false);
    }

    private static List<File> list(String dir, String ext, boolean withExt) {
        List<File> result = new ArrayList<>();
        // listFiles returns null for a missing path or a plain file, which gives an empty list.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // withExt flips the test. Example: with ext "zip", a.zip is a match but "azip" is
                // not.
                if (file.isFile() && file.getName().endsWith("." + ext) == withExt) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        // Null for a plain file or a missing path, so only directories recurse; children go first
        // because File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getPath());
            }
        }
        // Reports only the top path; a child that stays behind makes its parent's delete fail.
        return file.delete();
    }

    /**
     * Leaves dir existing and empty.
     */
    public static void prepareDir(String dir) {
        delete(dir);
        // mkdirs also creates missing parents; it returns false if the directory is still there.
        createDir(dir);
    }

    public static boolean moveToDir(String src, String dir) {
        File file = new File(src);
        // A rename, not a copy; it returns false instead of throwing, for example across
        // filesystems.
        return file.renameTo(new File(dir, file.getName()));
    }

    /**
     * The name of the one file the exporter moved into dir, so each zip is named after its
     * export file.
     */
    public static String getArchiveName(String dir) {
        // Needs exactly one entry in dir: an empty directory throws, and with more than one, which
        // one comes first is unspecified.
        return new File(dir).list()[0];
    }

    /**
     * Zips the files of baseDir/subDir, by name, into baseDir/zipName.
     */
    public static void zip(String baseDir, String subDir, String zipName) {
        // The zip is written in baseDir, beside subDir, so it is never one of its own inputs.
        File[] files = new File(baseDir, subDir).listFiles();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(baseDir, zipName)))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            // Logged, not thrown; the zip may then be partial or missing.
            Logger.error(TAG, "zip " + zipName + " failed: " + e.getMessage());
        }
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Creates dir/name as a new empty file; null when it exists already or cannot be made.
     */
    public static File createFile(String dir, String name) {
        File file = new File(dir, name);
        try {
            // createNewFile checks and creates in one step, returning false when the file exists.
            return file.createNewFile() ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeToFile(File file, String content) {
        // Replaces any existing content.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Lowercase hex md5 of the content of the file at path; "" when it cannot be read.
     */
    public static String md5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads 8 KiB blocks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte; the 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
