/*
 * Helpers for running external tools from the build: an OS check, and a runner that streams a
 * child process's output and turns a non-zero exit into a GradleException.
 */
package com.valnovel.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import org.gradle.api.GradleException;

public class ToolBox {
    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * Runs command, prints its output and fails when it exits non-zero.
     */
    public static void exec(String[] command) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one reader drain everything, and reading it all before
        // waitFor keeps the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            // The message names only the program, command[0], plus its exit code.
            throw new GradleException(command[0] + " exited with " + exitCode);
        }
    }
}
