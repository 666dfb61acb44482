/*
 * Builds absolute file paths and overwrites small text files in UTF-8, logging a failed write
 * instead of throwing it.
 */
package com.vipmateplayer.app.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static final String TAG = FileUtils.class.getSimpleName();

    public static String getFilePath(String directory, String fileName) {
        // A relative directory is resolved against the process's working directory.
        return new File(directory, fileName).getAbsolutePath();
    }

    /**
     * Replaces the file's content with the text. The directory must exist: the callers pass
     * PlaylistManager.getTempDirectory(), which creates it.
     */
    public static void writeFile(String directory, String fileName, String text) {
        // FileOutputStream truncates an existing file, and try-with-resources closes and flushes
        // the writer even when write() throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, fileName)), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch (IOException e) {
            // The caller gets no sign of the failure, so a missing directory just leaves the file
            // unwritten.
            Logger.debug(TAG, "Failed to write " + fileName + ": " + e);
        }
    }
}
