/*
 * Turns the non-blank command-line arguments into absolute paths and passes them to ExampleRun
 * through a system property, joined with File.pathSeparator. It runs ExampleRun with JUnit and
 * exits with 2 when there are no images, 1 on failure and 0 on success.
 */
package com.syledex.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Starts ScanActivity under Robolectric (ExampleRun) with the image files named on the command line. */
public final class ExampleMain {

    public static void main(String[] args) {
        List<String> paths = new ArrayList<>();
        for (String arg : args) {
            if (!arg.isBlank()) paths.add(new File(arg).getAbsolutePath());
        }
        if (paths.isEmpty()) {
            System.err.println("usage: mvn -B -q test-compile exec:exec@example -Dimages=\"a.png b.png\"");
            System.exit(2);
        }
        System.setProperty(ExampleRun.IMAGES, String.join(File.pathSeparator, paths));
        Result result = JUnitCore.runClasses(ExampleRun.class);
        // The traces are printed before exiting, because System.exit ends the process.
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
