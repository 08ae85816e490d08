/*
 * Runs each plugin call named in the calls property through one Page and prints its answer.
 */
package com.quanorio.alarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches MainActivity under Robolectric, then plays the web page's part. The
 * system property "calls" holds plugin calls separated by ';', each "Plugin.method {json}"; each is
 * made through the activity's bridge, in order, and what it resolved or rejected is printed. The
 * test command does not run this class (README: mvn test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Page page = Page.start();
        System.out.println("MainActivity started; its bridge serves " + page.activity.getBridge().getLocalUrl());
        // An absent property gives one empty string and blank pieces are skipped, so then no call
        // is made.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (call.isBlank()) continue;
            // Splitting once at the first whitespace keeps spaces inside the JSON; a missing JSON
            // part sends {}, and the name splits once at the first dot.
            String[] parts = call.trim().split("\\s+", 2);
            String[] name = parts[0].split("\\.", 2);
            page.call(name[0], name[1], parts.length > 1 ? parts[1] : "{}");
            System.out.println(parts[0] + ": " + page.answer);
        }
    }
}
