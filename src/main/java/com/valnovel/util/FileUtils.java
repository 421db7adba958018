package com.valnovel.util;

import java.io.File;
import org.gradle.api.GradleException;

public class FileUtils {
    /**
     * Fails the task with message when file does not exist.
     */
    public static void checkFile(File file, String message) {
        if (!file.exists()) {
            throw new GradleException(message);
        }
    }
}
