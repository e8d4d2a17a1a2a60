/*
 * Drives the proxy's Discord bridge end to end: the proxy is paired with the web service by a link
 * code, discord is enabled in config, and a reload makes the bridge connect. The test then checks
 * that proxy events (join, server switch, chat, leave) reach the relay as JSON lines, and that
 * chat and commands sent from the relay come back as broadcasts, kicks, console output and
 * numbered replies. Proxy and web print into the same out list, so one wait can see lines from
 * either process.
 */
package standin.proxy;

import org.junit.jupiter.api.Test;
import standin.Rig;
import org.junit.jupiter.api.io.TempDir;
import standin.web.StandInWeb;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 32: the proxy's Discord bridge through the stand-in proxy and the relay end of the web service. */
class ProxyDiscordIT {

    @Test
    void eventsChatAndCommands(@TempDir Path root) throws Exception {
        Rig.config(root, "{\"discord\":{\"enabled\":true}}");
        List<String> out = Collections.synchronizedList(new ArrayList<>());
        StandInWeb web = Rig.web(out);
        // out is passed as the sink, so the proxy's lines are mirrored into the same list the web
        // service prints into.
        try (ProxyRun p = new ProxyRun(root, "", out)) {
            p.waitFor("Enabled plugin Crux", 20);
            web.input("code PD1");
            p.in("console crux link PD1");
            p.waitFor("p.link_okserver-1", 10);
            // Reload after linking; the bridge's connected line is only awaited after it.
            p.in("console crux reload");
            ProxyRun.waitFor(out, "[discord 1] connected", 10);
            // Steve gets crux.admin so his maintenance command takes effect; Bob joins afterwards
            // and is refused.
            p.in("join Steve", "perm Steve crux.admin", "join Alex", "connect Alex survival", "chat Alex hi all", "quit Alex",
                    "chat Steve /crux maintenance on", "join Bob");
            ProxyRun.waitFor(out, "[discord 1] {\"t\":\"event\",\"kind\":\"join\",\"player\":\"Alex\"}", 5);
            ProxyRun.waitFor(out, "{\"t\":\"event\",\"kind\":\"switch\",\"player\":\"Alex\",\"from\":\"lobby\",\"to\":\"survival\"}", 5);
            ProxyRun.waitFor(out, "{\"t\":\"chat\",\"name\":\"Alex\",\"text\":\"hi all\",\"server\":\"survival\"}", 5);
            ProxyRun.waitFor(out, "{\"t\":\"event\",\"kind\":\"leave\",\"player\":\"Alex\"}", 5);
            // Replies are numbered r1, r2 and so on in the order commands are sent, so the ban
            // below is r4 and the pardon r5. Alex has quit by then, so the players reply lists
            // only Steve.
            p.waitFor("[kick Bob]", 5);

            web.input("discord chat Mod hello proxy");
            p.waitFor("[broadcast] p.8ee3506bMod: hello proxy", 5);
            web.input("discord cmd {\"action\":\"players\"}");
            ProxyRun.waitFor(out, "{\"t\":\"reply\",\"req\":\"r1\",\"text\":\"1 — Steve@lobby\"}", 5);
            web.input("discord cmd {\"action\":\"say\",\"by\":\"Mod\",\"text\":\"hey\"}");
            p.waitFor("[broadcast] [Discord] Mod: hey", 5);
            web.input("discord cmd {\"action\":\"console\",\"line\":\"crux servers\"}");
            p.waitFor("[console] [Crux] p.d2d72cb9lobby", 5);
            web.input("discord cmd {\"action\":\"ban\",\"player\":\"Alex\",\"reason\":\"bot\"}");
            ProxyRun.waitFor(out, "{\"t\":\"reply\",\"req\":\"r4\"", 5);
            web.input("discord cmd {\"action\":\"pardon\",\"player\":\"Alex\"}");
            ProxyRun.waitFor(out, "{\"t\":\"reply\",\"req\":\"r5\"", 5);
            web.input("discord cmd {\"action\":\"kick\",\"player\":\"Steve\",\"reason\":\"bye now\"}");
            p.waitFor("[kick Steve]", 5);
            web.input("discord cmd {\"action\":\"weather\"}");
            // An action the proxy does not handle still gets a reply, r7, and it carries the
            // p.net_unsupported key.
            assertTrue(ProxyRun.waitFor(out, "{\"t\":\"reply\",\"req\":\"r7\"", 5).contains("p.net_unsupported"));
            assertFalse(out.stream().anyMatch(l -> l.contains("\"kind\":\"leave\",\"player\":\"Bob\"")),
                    "a player refused at post-login never joined, so never left");
        } finally {
            web.stop();
        }
    }
}
