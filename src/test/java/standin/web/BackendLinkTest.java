package standin.web;

import com.google.gson.JsonObject;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import static org.junit.jupiter.api.Assertions.*;

/** Job 17: the backend's web-panel link through the stand-in server and the stand-in web service. */
class BackendLinkTest {

    @Test
    void pairPollPanelCommandsActionsPolicyMotdSchedulesWordListFriendsAndBadges(@TempDir Path root) throws Exception {
        Rig.config(root, "{\"extras\":{\"filter\":{\"crux\":true}}}");
        // The pack URL and the 40-character sha1 written here come back in the rp line that is
        // reported.
        Files.writeString(root.resolve("server.properties"), "resource-pack=https://example.com/pack.zip\nresource-pack-sha1=" + "a".repeat(40) + "\n");
        try (Rig r = new Rig(root, true)) {
            r.web.input("code ABC123");
            // The code is registered as ABC123 and typed as abc-123, and the link still succeeds.
            r.in("join Steve", "op Steve", "cmd Steve /crux link abc-123");
            r.waitFor("p.link_okserver-1", 10);
            JsonObject link = Store.read(r.data.resolve("link.json"));
            // Id 1 is the one every later web input and result line uses.
            assertEquals("1", Store.str(link, "id", null));
            r.waitFor("[status 1] standin players [Steve]", 10);
            r.waitFor(" rp {\"url\":\"https://example.com/pack.zip\",\"sha1\":\"" + "a".repeat(40) + "\"}", 1);

            // a bad schedule entry after a good one: the good one runs, polling goes on
            String hm = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(35).toLocalTime().toString().substring(0, 5);
            r.web.input("schedules 1 [{\"at\":\"" + hm + "\",\"action\":\"notice\",\"text\":\"sched\"},{\"at\":\"00:00\",\"tz\":5000}]");
            r.web.input("policy 1 tok123");
            r.web.input("motd 1 X7");
            r.web.input("plan 1 2");
            // Each send gets the next result number, so the results are #1 to #11 in this order.
            for (String c : new String[]{
                    "{\"type\":\"crux\",\"line\":\"crux group list\"}",
                    "{\"type\":\"console\",\"line\":\"say hello\"}",
                    "{\"type\":\"notice\",\"text\":\"&aheads up\"}",
                    "{\"type\":\"config_get\"}",
                    "{\"type\":\"status\"}",
                    "{\"type\":\"action\",\"action\":\"player\",\"player\":\"Steve\"}",
                    "{\"type\":\"action\",\"action\":\"ban\",\"player\":\"Alex\",\"reason\":\"grief\"}",
                    "{\"type\":\"action\",\"action\":\"bans\"}",
                    "{\"type\":\"action\",\"action\":\"gamemode\",\"player\":\"Steve\",\"mode\":\"flying\"}",
                    "{\"type\":\"action\",\"action\":\"plugins\"}",
                    "{\"type\":\"nope\"}"}) r.web.input("send 1 " + c);
            // Waiting first for #11, the last command, gives the earlier results time to arrive,
            // so the waits after it allow only one second each.
            r.waitFor("[result 1 #11]", 15);
            r.waitFor("[result 1 #1] ok: ", 1);
            r.waitFor("[broadcast] [Server] hello", 1);
            r.waitFor("[team crux_notice] {\"text\":\"&aheads up\"}", 1);
            assertTrue(r.waitFor("[result 1 #4] ok: ", 1).contains("\"moderation\""));
            assertTrue(r.waitFor("[result 1 #6] ok: ", 1).contains("\"online\":true"));
            r.in("join Alex");
            // This kick shows the ban from #7 took effect.
            r.waitFor("[kick Alex] You are banned", 1);
            assertTrue(r.waitFor("[result 1 #8] ok: ", 1).contains("\"reason\":\"grief\""));
            // #9 fails because flying is not a valid game mode.
            r.waitFor("[result 1 #9] failed: ", 1);
            r.waitFor("[result 1 #11] failed: ?", 1);
            r.waitFor("[team crux_cosmetics] {\"t\":\"tok123\"}", 1);
            r.waitFor("[motd] A Minecraft Server X7", 1);
            r.in("cmd Steve /crux link");
            r.waitFor("[to Steve] p.plan_line", 5);

            // friends and badges through the public API, while linked
            java.util.UUID steve = standin.server.StandInServer.uuidOf("Steve"), alex = standin.server.StandInServer.uuidOf("Bob");
            r.in("join Bob");
            var api = crux.api.CruxApi.get();
            assertFalse(api.areFriends(steve, alex).get());
            r.web.input("friends " + steve + " " + alex);
            // The friends input alone turns areFriends from false to true.
            assertTrue(api.areFriends(steve, alex).get());
            r.web.input("badge " + steve + " founder");
            assertEquals(java.util.List.of("founder"), api.badges(steve).get());

            // the word list is fetched 30 s after start and feeds the chat filter
            r.waitFor("[web] GET /v1/filter", 40);
            // The pause lets the fetched list reach the filter before Bob chats.
            Thread.sleep(500);
            r.in("chat Bob what the frack");
            r.waitFor("[to Bob] p.cf_blocked", 1);
            assertTrue(Files.readString(r.data.resolve("filter-cache.json")).contains("frack"));
            r.in("join Carl", "chat Carl you $meg");   // a whole-word entry written with a leet symbol
            r.waitFor("[to Carl] p.cf_blocked", 1);

            r.waitFor("[broadcast] [Crux] sched", 70);
            r.waitFor("[log] [Crux] schedule: ", 5);
            // Only the lines printed after this index count toward the still-polling check.
            int seen = r.out.size();
            Thread.sleep(3000);
            assertTrue(r.out.subList(seen, r.out.size()).stream().anyMatch(l -> l.startsWith("[status 1]")), "still polling");

            // a poll that fails keeps the results it carried for the next one
            r.web.input("send 1 {\"type\":\"console\",\"line\":\"say once\"}");
            r.waitFor("[broadcast] [Server] once", 10);
            // Stopping the web service makes the next poll fail. Command #12 has already run by
            // then, so its result has not yet been delivered.
            r.web.stop();
            r.waitFor("p.link_poll_fail", 10);
            // The new web service prints into the same r.out. After relinking, #12's result is
            // still delivered, which shows that the failed poll kept it.
            r.web = Rig.web(r.out);
            r.web.input("code DEF456");
            r.in("cmd Steve /crux link DEF456");
            r.waitFor("[result 1 #12] ok", 10);

            r.in("cmd Steve /crux link off");
            assertFalse(Files.exists(r.data.resolve("link.json")));
            // Unlinking also clears the cosmetics team to an empty object.
            r.waitFor("[team crux_cosmetics] {}", 5);
        }
    }
}
