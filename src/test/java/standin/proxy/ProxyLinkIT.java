/*
 * Pairs the proxy with the web service, then checks status polls, a batch of panel commands
 * answered as numbered results, recovery after the web service goes down and comes back, scheduled
 * notices and announcements, and a stop action that ends the proxy. Proxy and web print into one
 * shared list, and results are matched by their send order number.
 */
package standin.proxy;

import org.junit.jupiter.api.Test;
import standin.Rig;
import org.junit.jupiter.api.io.TempDir;
import standin.web.StandInWeb;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Job 32: the proxy's web-panel link (pair, poll, actions, schedules) against the stand-in web service. */
class ProxyLinkIT {

    @Test
    void pairPollActionsSchedulesAndStop(@TempDir Path root) throws Exception {
        // Announces "&eVote today" every minute; the wait for it further down allows 70 seconds.
        Rig.config(root, "{\"schedule\":{\"announceMinutes\":1,\"announce\":[\"&eVote today\"]}}");
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        StandInWeb web = Rig.web(out);
        try (ProxyRun p = new ProxyRun(root, "", out)) {
            p.waitFor("Enabled plugin Crux", 20);
            web.input("code PX1");
            // The proxy is given px-1 while the web service was given PX1, and pairing still
            // succeeds.
            p.in("join Steve", "join Alex", "console crux link px-1");
            p.waitFor("p.link_okserver-1", 10);
            assertTrue(Files.exists(root.resolve("plugins/Crux/link.json")));
            ProxyRun.waitFor(out, "[status 1] bungeecord players [Steve@lobby, Alex@lobby]", 10);
            // Two schedules for link 1: a repeating notice with text psched, and an "at" entry
            // with no action.
            web.input("schedules 1 [{\"every\":1,\"action\":\"notice\",\"text\":\"psched\"},{\"at\":\"00:00\",\"tz\":5000}]");
            // Sent in order, so their results are #1 to #11: #3 looks up Steve, #5 finds Alex, #9
            // lists servers, #10 kicks an invalid name and fails, #11 reads the config.
            for (String c : new String[]{
                    "{\"type\":\"notice\",\"text\":\"&ahello\"}",
                    "{\"type\":\"crux\",\"line\":\"crux servers\"}",
                    "{\"type\":\"action\",\"action\":\"player\",\"player\":\"Steve\"}",
                    "{\"type\":\"action\",\"action\":\"send\",\"player\":\"Alex\",\"server\":\"survival\"}",
                    "{\"type\":\"action\",\"action\":\"find\",\"player\":\"Alex\"}",
                    "{\"type\":\"action\",\"action\":\"ban\",\"player\":\"Alex\",\"reason\":\"spam bot\"}",
                    "{\"type\":\"action\",\"action\":\"pardon\",\"player\":\"Alex\"}",
                    "{\"type\":\"action\",\"action\":\"maintenance\",\"op\":\"on\"}",
                    "{\"type\":\"action\",\"action\":\"servers\"}",
                    "{\"type\":\"action\",\"action\":\"kick\",\"player\":\"bad name!\"}",
                    "{\"type\":\"config_get\"}"}) web.input("send 1 " + c);
            // Waits for the last result first; the earlier ones then need only 1 second each.
            ProxyRun.waitFor(out, "[result 1 #11]", 15);
            p.waitFor("[broadcast] [Crux] hello", 1);
            assertTrue(ProxyRun.waitFor(out, "[result 1 #3] ok: ", 1).contains("\"server\":\"lobby\""));
            p.waitFor("[connect Alex] survival", 1);
            ProxyRun.waitFor(out, "[result 1 #5] ok: ", 1);
            p.waitFor("[kick Alex]", 1);
            ProxyRun.waitFor(out, "[result 1 #9] ok: lobby: 1", 1);
            ProxyRun.waitFor(out, "[result 1 #10] failed: ", 1);
            assertTrue(ProxyRun.waitFor(out, "[result 1 #11] ok: ", 1).contains("antibot"));
            p.in("join Alex");
            p.waitFor("[kick Alex] p.331fa916", 5); // maintenance keeps Alex out, the ban is gone

            // a poll that fails keeps the results it carried for the next one
            web.input("send 1 {\"type\":\"notice\",\"text\":\"once\"}");
            p.waitFor("[broadcast] [Crux] once", 10);
            // With the web service down, the next poll fails.
            web.stop();
            p.waitFor("p.link_poll_fail", 10);
            // A new web service on the same port; after relinking, the next result is #12.
            web = Rig.web(out);
            web.input("code PX2");
            p.in("console crux link px-2");
            ProxyRun.waitFor(out, "[result 1 #12] ok", 10);

            p.waitFor("[broadcast] [Crux] psched", 70);
            // Remembers the output size, so only status lines printed after this point count as
            // proof that polling goes on.
            int seen = out.size();
            Thread.sleep(4000);
            assertTrue(out.subList(seen, out.size()).stream().anyMatch(l -> l.startsWith("[status 1]")), "still polling");

            p.waitFor("[broadcast] Vote today", 70); // the every-second tick's announcements

            web.input("send 1 {\"type\":\"action\",\"action\":\"stop\"}");
            // The stop action ends the proxy process itself within 20 seconds; close then finds it
            // already gone.
            assertTrue(p.process.waitFor(20, TimeUnit.SECONDS), "the proxy stops");
        } finally {
            web.stop();
        }
    }
}
