package standin.web;

import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 16: the backend's Discord bridge through the stand-in server and the relay end of the web service. */
class BackendDiscordTest {


    /**
     * Steve is made op before he runs the link and reload commands, and the web side is given D1
     * first so that the link can succeed. The bridge's connected line only appears after the
     * reload.
     */
    static Rig linked(Path root) throws Exception {
        Rig r = new Rig(root, true);
        r.web.input("code D1");
        r.in("join Steve", "op Steve", "cmd Steve /crux link D1");
        r.waitFor("p.link_okserver-1", 10);
        r.in("cmd Steve /crux reload");
        r.waitFor("[discord 1] connected", 10);
        return r;
    }

    @Test
    void eventsChatCommandsStatusLinksAndRoles(@TempDir Path root) throws Exception {
        // The r-admin role maps to the admin group, which the link step expects later. The crux
        // filter is the part that holds back the profane chat line.
        Rig.config(root, "{\"discord\":{\"enabled\":true,\"roles\":{\"r-admin\":\"admin\"}},\"extras\":{\"filter\":{\"crux\":true}}}");
        try (Rig r = linked(root)) {
            // Alex joins, quits and joins again, so the expected events are first, then leave,
            // then join.
            r.in("chat Steve hello there", "chat Steve fuck", "join Alex", "quit Alex", "join Alex",
                    "die Alex", "advancement Alex Stone Age", "cmd Steve /crux warn Alex spam");
            r.waitFor("[discord 1] {\"t\":\"chat\",\"name\":\"Steve\",\"text\":\"hello there\"}", 5);
            r.waitFor("{\"t\":\"event\",\"kind\":\"first\",\"player\":\"Alex\"}", 5);
            r.waitFor("{\"t\":\"event\",\"kind\":\"leave\",\"player\":\"Alex\"}", 5);
            r.waitFor("{\"t\":\"event\",\"kind\":\"join\",\"player\":\"Alex\"}", 5);
            r.waitFor("{\"t\":\"event\",\"kind\":\"death\",\"player\":\"Alex\",\"message\":\"Alex died\"}", 5);
            r.waitFor("\"kind\":\"advancement\",\"player\":\"Alex\",\"advancement\":\"Stone Age\"", 5);
            r.waitFor("\"kind\":\"punish\",\"player\":\"Alex\"", 5);
            assertFalse(r.saw("\"text\":\"fuck\""), "refused chat stays in game");

            r.web.input("discord chat Mod hi fuck you");
            // Profane Discord chat still reaches the game, but with the word masked as ***.
            r.waitFor("[broadcast] p.8ee3506bMod: ***", 5);
            r.web.input("discord cmd {\"action\":\"say\",\"by\":\"Mod\",\"text\":\"hello all\"}");
            r.waitFor("[broadcast] [Discord] Mod: hello all", 5);
            // Every cmd or status input takes the next request id in order, from r1 to r6. Adding
            // or moving one of these inputs shifts the ids the later waits expect.
            r.waitFor("{\"t\":\"reply\",\"req\":\"r1\",\"text\":\"OK\"}", 5);
            r.web.input("discord cmd {\"action\":\"players\"}");
            // The reply gives the online count over the maximum, then the names in join order.
            r.waitFor("{\"t\":\"reply\",\"req\":\"r2\",\"text\":\"2/20 — Steve, Alex\"}", 5);
            r.web.input("discord cmd {\"action\":\"reports\"}");
            r.waitFor("{\"t\":\"reply\",\"req\":\"r3\",\"text\":\"-\"}", 5);
            r.web.input("discord cmd {\"action\":\"player\",\"player\":\"Alex\"}");
            // waitFor returns the matching line, so its text can be checked.
            assertTrue(r.waitFor("{\"t\":\"reply\",\"req\":\"r4\"", 5).contains("online"));
            r.web.input("discord cmd {\"action\":\"nope\"}");
            assertTrue(r.waitFor("{\"t\":\"reply\",\"req\":\"r5\"", 5).contains("\"error\""));
            r.web.input("discord status");
            assertTrue(r.waitFor("{\"t\":\"status\",\"req\":\"r6\",\"status\":", 5).contains("\"online\":2"));

            // link codes: Discord sends the code back, once
            r.in("cmd Alex /crux discord link");
            // The regex keeps the six word characters after the prefix. For example, a line ending
            // in p.9f22229fAB12CD gives AB12CD.
            String code = r.waitFor("[to Alex] [Crux] p.9f22229f", 5).replaceAll(".*p\\.9f22229f(\\w{6}).*", "$1");
            // The roles are sent before the link so that the link can apply r-admin as admin. The
            // unmapped role r-none adds nothing.
            r.web.input("discord roles 999 r-none,r-admin");
            // The code is sent in lower case, and the link still succeeds.
            r.web.input("discord link 999 " + code.toLowerCase());
            r.waitFor("[to Alex] [Crux] p.ffc2d09b", 5);
            r.waitFor("[to Alex] [Crux] p.5bfdc9ddadmin", 15);
            assertEquals("999", Store.str(Store.read(r.data.resolve("discord-links.json")), standin.server.StandInServer.uuidOf("Alex").toString(), null));
            // A second Discord id tries the same code. The pause gives a second success line time
            // to show up if one were going to.
            r.web.input("discord link 888 " + code);
            Thread.sleep(500);
            assertEquals(1, r.out.stream().filter(l -> l.contains("p.ffc2d09b")).count(), "a code is single-use");

            r.in("cmd Alex /crux discord");
            r.waitFor("[to Alex] [Crux] Discord: enabled", 5);
            r.in("cmd Steve /crux maintenance on");
            r.waitFor("\"kind\":\"maintenance\"", 5);
            r.waitFor("{\"t\":\"presence\",\"online\":", 30);
            r.in("stop");
            // On stop the bridge sends offline presence before the stop event.
            r.waitFor("{\"t\":\"presence\",\"offline\":true}", 5);
            r.waitFor("{\"t\":\"event\",\"kind\":\"stop\"}", 5);
        }
    }

    @Test
    void configSwitchesSilenceTheirPart(@TempDir Path root) throws Exception {
        Rig.config(root, "{\"discord\":{\"enabled\":true,\"chatToDiscord\":false,\"discordToChat\":false,"
                + "\"joinLeave\":false,\"status\":false}}");
        try (Rig r = linked(root)) {
            r.in("join Alex", "quit Alex", "join Alex", "chat Alex hello");
            r.web.input("discord chat Mod from discord");
            r.in("die Alex", "stop");
            r.waitFor("{\"t\":\"event\",\"kind\":\"stop\"}", 5);
            // The first-join event is still sent even though joinLeave is false.
            assertTrue(r.saw("\"kind\":\"first\""));
            assertFalse(r.saw("\"kind\":\"join\"") || r.saw("\"kind\":\"leave\""));
            assertFalse(r.saw("{\"t\":\"chat\",\"name\":\"Alex\""));
            assertFalse(r.saw("[broadcast] p.8ee3506bMod"));
            // With status off, no presence update is ever sent, including at stop.
            assertFalse(r.saw("\"t\":\"presence\""));
        }
    }
}
