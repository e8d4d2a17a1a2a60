/*
 * Checks CruxServerCore against a Platform that records team data in a sorted map and log lines in
 * a list, and runs later tasks at once. The tests cover brand tracking by name, the brand VarInt
 * decoder and the JSON helpers, and the properties file round trip together with each command.
 */
package crux.server;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.*;

class CruxServerCoreTest {
    /**
     * Team name to the last JSON handed over; the tests read it to see what publish and notice
     * sent.
     */
    final Map<String, String> teams = new TreeMap<>();
    final List<String> logs = new ArrayList<>();
    final CruxServerCore.Platform platform = new CruxServerCore.Platform() {
        public void log(String m) { logs.add(m); }
        public void later(int s, Runnable r) { r.run(); }
        public void setTeam(String team, String json) { teams.put(team, json); }
    };

    @Test
    void brandsMarkProjectClientsCaseInsensitivelyUntilQuit() {
        // The path is never read, since this test does not call load.
        var core = new CruxServerCore(platform, Path.of("unused"), false);
        assertTrue(core.brand("Steve", "fabric+crux/1.2"));
        assertFalse(core.brand("Alex", "vanilla"));
        // A null brand records nothing, so Bob stays unknown.
        assertFalse(core.brand("Bob", null));
        assertTrue(core.isCruxPlayer("steve"));
        assertFalse(core.isCruxPlayer("Alex"));
        // A non-project brand is still stored and found under any case.
        assertEquals("vanilla", core.brandOf("ALEX"));
        core.quit("STEVE");
        assertFalse(core.isCruxPlayer("Steve"));
        assertNull(core.brandOf("Steve"));
    }

    @Test
    void brandMessagesAreVarIntPrefixedUtf8() {
        byte[] text = "x".repeat(200).getBytes(StandardCharsets.UTF_8);
        byte[] msg = new byte[text.length + 2];
        // 200 as a VarInt: the low seven bits, 72, with the continuation bit give 0xC8, then 200
        // >> 7 = 1.
        msg[0] = (byte) (200 & 0x7F | 0x80);
        msg[1] = (byte) (200 >> 7);
        System.arraycopy(text, 0, msg, 2, text.length);
        assertEquals("x".repeat(200), CruxServerCore.readBrand(msg));
        // The first byte claims five bytes but only one follows.
        assertNull(CruxServerCore.readBrand(new byte[]{5, 'a'}), "length past the end");
        assertNull(CruxServerCore.readBrand(new byte[]{(byte) 0x80}), "unfinished VarInt");
        // The literal parses back to the original text, so quoting and escaping agree.
        assertEquals("a\"b\\", JsonParser.parseString(CruxServerCore.quote("a\"b\\")).getAsString());
        assertEquals("{\"t\":\"notice\",\"text\":\"hi\"}",
                new String(CruxServerCore.proxyNotice("hi"), StandardCharsets.UTF_8));
    }

    @Test
    void propertiesAreWrittenWithDefaultsAndCommandsAnswer(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("crux.properties");
        var core = new CruxServerCore(platform, f, false);
        // No file exists yet, so load writes the defaults and every flag reads true.
        core.load();
        assertTrue(Files.exists(f));
        assertTrue(core.chunkCache() && core.seedTerrain() && core.terrainGen());
        assertEquals("", core.welcome());
        assertTrue(core.command(new String[]{"features"}, List.of()).get(0).contains("No client features"));

        // Rewritten outside core; nothing changes until reload.
        Files.writeString(f, "welcome=&aHi\nblock=zoom, minimap\nfrom=Net\nseedTerrain=false\n");
        core.brand("Steve", "fabric+crux/1.0");
        List<String> r = core.command(new String[]{"reload"}, List.of());
        assertEquals(1, r.size());
        // publish ran inside reload: block split and trimmed, from copied.
        assertEquals("{\"block\":[\"zoom\",\"minimap\"],\"from\":\"Net\"}", teams.get("crux_policy"));
        assertEquals("§aHi", core.welcome());
        assertFalse(core.seedTerrain());
        assertTrue(String.join("\n", core.command(new String[]{"features"}, List.of())).contains("zoom, minimap"));

        List<String> users = core.command(new String[]{"users"}, List.of("Steve", "Alex"));
        // Only Steve has the project brand, so the header counts one of two.
        assertTrue(users.get(0).contains("1"));
        assertTrue(users.get(1).contains("Steve") && users.get(1).contains("fabric+crux/1.0"));

        // Missing text gives the usage line and hands nothing to setTeam.
        assertTrue(core.command(new String[]{"notice"}, List.of()).get(0).contains("Usage"));
        assertNull(teams.get("crux_notice"));
        core.command(new String[]{"notice", "server", "restart"}, List.of("Steve"));
        assertEquals("{\"text\":\"server restart\"}", teams.get("crux_notice"));
        // Unknown and empty subcommands both get the usage line.
        assertTrue(core.command(new String[]{"what"}, List.of()).get(0).contains("users"));
        assertTrue(core.command(new String[0], List.of()).get(0).contains("notice"));
    }
}
