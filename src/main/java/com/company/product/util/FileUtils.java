/*
 * File helpers that turn an IOException into the unchecked CommonException.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the file on disk in dir, with a random part between prefix and suffix; a directory
     * that does not exist fails.
     */
    public static File createTempFile(String prefix, String suffix, String dir) {
        try {
            return Files.createTempFile(new File(dir).toPath(), prefix, suffix).toFile();
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * A file that is already gone is no error.
     */
    public static void delete(File file) {
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
