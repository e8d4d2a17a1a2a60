/*
 * Runs the proxy's commands and events through the child proxy process. commandsAndPermissions
 * sends one long batch of joins, permissions and chat commands, then checks for the expected
 * replies, kicks, connects and broadcasts, and finally tab completion.
 * antibotMotdQueueWelcomeAndQuit writes a config first and checks the welcome message, the
 * rotating and maintenance MOTDs, the survival queue, the per-IP cap and the join-burst lock.
 */
package standin.proxy;

import com.google.gson.JsonParser;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 30 and 31: the proxy's commands and events through the stand-in proxy. */
class ProxyJobsIT {

    /**
     * Counts exactly equal lines under the list's lock; ProxyRun itself has no count method.
     */
    static long count(ProxyRun p, String line) { synchronized (p.out) { return p.out.stream().filter(line::equals).count(); } }

    @Test
    void commandsAndPermissions(@TempDir Path root) throws Exception {
        // A null sink means output goes only to p.out.
        try (ProxyRun p = new ProxyRun(root, "", null)) {
            p.waitFor("Enabled plugin Crux", 20);
            // The whole batch is sent at once. Because waitFor searches all output so far, the
            // checks below do not depend on when each line appeared, and a repeated text matches
            // its first occurrence.
            p.in("join Steve", "perm Steve crux.admin", "join Alex", "join Mod", "perm Mod crux.reload",
                    "chat Alex /crux find Steve", "chat Steve /crux", "chat Steve /crux find Alex", "chat Steve /crux servers",
                    "chat Steve /crux send all survival", "chat Steve /crux alert &cRestart soon",
                    "chat Steve /crux toast Alex Hello | there", "chat Steve /crux toast * Hi | all",
                    "chat Alex /crux lobby", "chat Steve /crux sc hello staff", "chat Alex /sc hi",
                    "chat Mod /crux reload", "chat Alex /crux reload", "chat Steve /crux features", "chat Steve /crux users",
                    "chat Steve /crux notice patch tonight", "chat Steve /crux queue", "chat Steve /crux antibot",
                    "chat Steve /crux kick Alex bye", "chat Steve /crux ban Bob", "chat Steve /crux ban Mod 1h spam", "join Mod",
                    "chat Steve /crux unban Mod", "join Mod", "chat Steve /crux maintenance survival on", "connect Mod survival",
                    "chat Steve /crux maintenance", "join Alex", "perm Mod crux.maintenance.bypass", "quit Mod", "join Mod");
            // Alex has no permission, so his /crux find is refused.
            p.waitFor("[to Alex] p.d0c08e18", 5);
            p.waitFor("[to Steve] p.61b9631c", 5); // help
            p.waitFor("[to Steve] [Crux] Alex → lobby", 5);
            p.waitFor("[to Steve] [Crux] 3p.858a2688survivalp.02f2168b", 5);
            p.waitFor("[connect Mod] survival", 5);
            p.waitFor("[broadcast] p.853c0a89Restart soon", 5);
            p.waitFor("[to Steve] p.net_toast_notcrux", 5);
            p.waitFor("[to Alex] Hi all", 5); // a vanilla player: the chat fallback
            p.waitFor("[to Steve] p.net_toast_all", 5);
            p.waitFor("[connect Alex] lobby", 5);
            p.waitFor("[to Steve] p.eb3170aa", 5); // staff chat reaches its sender, an admin without crux.staffchat
            p.waitFor("[to Alex] p.d0c08e18", 5);
            p.waitFor("[to Mod] [Crux] crux.properties reloaded.", 5);
            // Mod holds only crux.reload, and no refusal reached Mod.
            assertEquals(0, count(p, "[to Mod] p.d0c08e18"), "crux.reload is enough");
            p.waitFor("[to Steve] p.7b5e4484", 5);
            p.waitFor("[to Steve] [Crux] 0 of 3 online players use the Crux client.", 5);
            p.waitFor("[server survival crux:main] {\"t\":\"notice\",\"text\":\"patch tonight\"}", 5);
            p.waitFor("[to Steve] p.f890b7e5", 5); // not queued
            p.waitFor("[kick Alex] p.acb64dc3bye", 5);
            p.waitFor("[to Steve] p.8ce2e12f", 5); // a name never seen
            p.waitFor("[kick Mod] p.f1517943spam", 5);
            p.waitFor("[to Steve] [Crux] p.b11e7f50", 5);
            p.waitFor("[to Mod] survivalp.4feb3575", 5); // the server lock
            p.waitFor("[kick Alex] p.331fa916", 5); // maintenance at post-login
            assertTrue(p.waitFor("[connect Mod] lobby", 5) != null);
            // An earlier join already printed that connect line, so wait for the third join itself.
            for (long end = System.currentTimeMillis() + 5000;
                 count(p, "[log] Mod joined the proxy") < 3 && System.currentTimeMillis() < end; ) Thread.sleep(50);
            assertTrue(count(p, "[log] Mod joined the proxy") >= 3, "the bypass lets Mod in");

            // Each tab reply lists the matches joined by ", ".
            p.in("tab Steve /crux se", "tab Steve /crux send St", "tab Steve /crux t");
            p.waitFor("[tab Steve] send, servers", 5);
            p.waitFor("[tab Steve] Steve", 5);
            p.waitFor("[tab Steve] toast", 5);
        }
    }

    @Test
    void antibotMotdQueueWelcomeAndQuit(@TempDir Path root) throws Exception {
        Path data = root.resolve("plugins/Crux");
        // Two joins per second, a 60-second lock and two connections per IP for antibot; a MOTD
        // that changes every 2 seconds; a survival queue with a cap of 1.
        Store.write(data.resolve("config.json"), JsonParser.parseString("{"
                + "\"antibot\":{\"joinsPerSecond\":2,\"lockSeconds\":60,\"maxPerIp\":2,\"reconnectCheck\":false},"
                + "\"motd\":{\"enabled\":true,\"seconds\":2,\"lines\":[\"Line A {online}\",\"Line B\"]},"
                + "\"maintenance\":{\"motd\":\"&cDown for work\"},"
                + "\"queue\":{\"enabled\":true,\"servers\":{\"survival\":1}}}"));
        Files.createDirectories(data);
        // The welcome text goes only to a client whose brand contains crux: Cruxer gets it,
        // vanilla Steve does not.
        Files.writeString(data.resolve("crux.properties"), "welcome=&aHi from Crux\n");
        try (ProxyRun p = new ProxyRun(root, "", null)) {
            p.waitFor("Enabled plugin Crux", 20);
            // The 2.1-second wait is longer than the 2-second MOTD period, so the second ping
            // shows Line B. {online} became 2, the number of players joined.
            p.in("join Steve 10.0.0.1", "perm Steve crux.admin", "brand Steve vanilla", "join Cruxer 10.0.0.2",
                    "brand Cruxer fabric+crux/1.2", "ping", "wait 2.1", "ping");
            p.waitFor("[to Cruxer] [Crux] Hi from Crux", 5);
            synchronized (p.out) { assertFalse(p.out.stream().anyMatch(l -> l.startsWith("[to Steve] [Crux] Hi"))); }
            p.waitFor("[ping] 2/100 Line A 2", 5);
            p.waitFor("[ping] 2/100 Line B", 5);
            p.in("chat Steve /crux maintenance on", "ping", "chat Steve /crux maintenance off");
            p.waitFor("[ping] 2/100 Down for work", 5);

            // Survival takes one player: Steve fills it, Cruxer waits in line, and Steve's quit
            // frees the slot for Cruxer.
            p.in("connect Steve survival", "connect Cruxer survival", "chat Cruxer /crux queue", "quit Steve", "wait 2");
            p.waitFor("[connect Steve] survival", 5);
            p.waitFor("[to Cruxer] [Crux] p.f28f0be3", 5); // in line for survival
            p.waitFor("[connect Cruxer] survival", 5); // drained into the freed slot

            p.in("join A 10.0.0.9", "join B 10.0.0.9", "join C 10.0.0.9");
            p.waitFor("[kick C] p.cbf4f045", 5); // per-IP cap
            // Four quick joins from new addresses exceed joinsPerSecond 2 and trigger the lock.
            p.in("join D 10.0.0.3", "join E 10.0.0.4", "join F 10.0.0.5", "join G 10.0.0.6");
            p.waitFor("p.f6411c14", 5); // the join burst locks out new names
            p.in("chat Cruxer hello", "chat Steve /crux antibot unlock");
        }
    }
}
