package com.ixritix.cbo.ad;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README, start.sh): MainActivity under Robolectric, fed plugin calls, one JSON object a line
 * ({"pluginId":…,"methodName":…,"options":{…}}), from the file -Dstart.input names; prints each reply the bridge
 * sends back. A quoted "@N" in a line stands for the data of the N-th reply. -Dstart.config names a folder whose
 * capacitor.config.json replaces the app's. Run only by name, not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        long timeout = Long.getLong("start.timeoutMillis", 60000);
        WebLayer web = new WebLayer(null, System.getProperty("start.config"));
        List<String> data = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.input")), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            for (int i = 0; i < data.size(); i++) {
                line = line.replace("\"@" + (i + 1) + "\"", data.get(i));
            }
            JSONObject reply = web.call(new JSONObject(line), timeout);
            data.add(reply == null ? "null" : String.valueOf(reply.opt("data")));
            System.out.println(reply == null ? "(no reply within " + timeout + " ms)" : reply.toString());
        }
    }
}
