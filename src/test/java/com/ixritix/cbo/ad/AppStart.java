package com.ixritix.cbo.ad;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README, start.sh): MainActivity under Robolectric, fed plugin calls, one JSON object a line
 * ({"pluginId":…,"methodName":…,"options":{…}}), from the file -Dstart.input names; prints each reply the bridge
 * sends back. Run only by name, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        long timeout = Long.getLong("start.timeoutMillis", 60000);
        WebLayer web = new WebLayer();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject reply = web.call(new JSONObject(line), timeout);
            System.out.println(reply == null ? "(no reply within " + timeout + " ms)" : reply.toString());
        }
    }
}
