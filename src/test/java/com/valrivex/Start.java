package com.valrivex;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the replacement server and the app's launcher activity under Robolectric, printing
 * each screen the app reaches and the texts it shows, until the app waits for input.
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.valrivex.Start
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            AppDriver driver = new AppDriver(true);
            driver.launch();
            driver.stop();
        }
    }
}
