package com.ixritix.cbo.ad;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.ralderel.server.CollaborationPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README, start.sh): MainActivity under Robolectric, fed plugin calls, one JSON object a line
 * ({"pluginId":…,"methodName":…,"options":{…}}), from the file -Dstart.input names; prints each reply the bridge
 * sends back. A quoted "@N" in a line stands for the data of the N-th reply. -Dstart.config names a folder whose
 * capacitor.config.json replaces the app's. Run only by name, not with the tests.
 * The collaboration page stand-in serves PAGE_URL for API key PAGE_API_KEY; when a line holds {PIN}, its agent side
 * opens a conversation, whose PIN is printed first and replaces {PIN}; once co-browsing has started, the tiles the
 * page received are printed last.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String PAGE_URL = "https://cobrowse.example.com";
    static final String PAGE_API_KEY = "demo-key";

    @Test
    public void run() throws Exception {
        long timeout = Long.getLong("start.timeoutMillis", 60000);
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("start.input")), StandardCharsets.UTF_8);
        WebLayer web = new WebLayer(null, System.getProperty("start.config"));
        CollaborationPage page = CollaborationPage.attach(PAGE_URL, PAGE_API_KEY);
        String pin = null;
        if (lines.stream().anyMatch(line -> line.contains("{PIN}"))) {
            pin = page.openConversation();
            System.out.println("collaboration page stand-in at " + PAGE_URL + " (API key " + PAGE_API_KEY + "): conversation "
                + page.byPin(pin).id + " opened, PIN " + pin);
        }
        List<String> data = new ArrayList<>();
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            for (int i = 0; i < data.size(); i++) {
                line = line.replace("\"@" + (i + 1) + "\"", data.get(i));
            }
            JSONObject reply = web.call(new JSONObject(pin == null ? line : line.replace("{PIN}", pin)), timeout);
            data.add(reply == null ? "null" : String.valueOf(reply.opt("data")));
            System.out.println(reply == null ? "(no reply within " + timeout + " ms)" : reply.toString());
        }
        if (page.capturing) {
            // a first set of tiles, then the same screen at high quality
            CollaborationPage.await(() -> page.tileSets >= 2, timeout);
            System.out.println("collaboration page received " + page.tileSets + " tile sets, " + page.tiles.size() + " tiles:");
            page.tiles.forEach(tile -> System.out.println("  " + tile));
        }
    }
}
