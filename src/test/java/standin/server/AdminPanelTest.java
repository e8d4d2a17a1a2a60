/*
 * Drives the admin panel and related commands through an in-process server: main panel tiles and
 * paging, per-player tiles, the crash report summary, report handling, the model and testserver
 * commands, tab completion, filtered help, and policy, notice and reload. Each test types lines
 * through Rig and waits at most about a second for the expected output.
 */
package standin.server;

import com.google.gson.JsonParser;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 13, 18, 19 and 20 through the stand-in server. */
class AdminPanelTest {

    @Test
    void mainPageTilesAndPaging(@TempDir Path root) throws Exception {
        // Stream enabled in config before the server starts.
        Rig.config(root, "{\"stream\":{\"enabled\":true}}");
        try (Rig r = new Rig(root, false)) {
            // A mob at x 1, z 1 falls in chunk 0,0, because 1 >> 4 = 0.
            r.in("join Steve", "op Steve", "mob world 1 64 1", "cmd Steve /crux panel");
            r.waitFor("[panel Steve]   0: Steve", 1);
            // Clicks the bottom row buttons; 47 is clicked last, leaving maintenance on.
            r.in("slot Steve 45", "slot Steve 46", "slot Steve 48", "slot Steve 49", "slot Steve 50", "slot Steve 47");
            r.waitFor("[to Steve] world chunk 0,0: 1 mobs", 1);
            r.waitFor("[log] Saved the game", 1);
            r.waitFor("[to Steve] [Crux] p.89fd149a", 1);
            r.waitFor("[panel Steve]   49: p.e120c504p.ba2bf2c5", 1); // inspect now on
            r.waitFor("[panel Steve]   47: p.a5e39c14p.538020b5", 1); // maintenance now on
            assertFalse(r.saw("[panel Steve]   53:"), "one page");
            r.in("slot Steve 47"); // maintenance off again
            // These 45 players plus Steve make 46 heads, one more than the 45 slots of a page, so
            // slot 53 opens a second page whose slot 0 is P44.
            for (int i = 0; i < 45; i++) r.in("join P" + i);
            r.in("cmd Steve /crux panel", "slot Steve 53");
            r.waitFor("[panel Steve]   0: P44", 1);
            r.waitFor("[panel Steve]   52: p.8f2ec38d", 1);
        }
    }

    @Test
    void playerPageTiles(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // Alex holds a diamond and stands at 10, 70, -5.
            r.in("join Steve", "op Steve", "join Alex", "hand Alex minecraft:diamond", "tp Alex world 10 70 -5",
                    "cmd Steve /crux panel Alex");
            // Slots are clicked in this order; "20 right" is a right click.
            for (String s : new String[]{"3", "5", "4", "6", "15", "20", "20 right", "21", "23", "13", "16"}) r.in("slot Steve " + s);
            r.waitFor("[to Alex] p.fb971664p.c29fba5a p.2fa92e95 · 10p.0b877b72)", 1);
            r.waitFor("[to Steve] [Crux] Alex p.a1ba03cfp.47cd7c3c", 1);
            r.waitFor("[to Alex] p.fb971664p.c29fba5a p.2fa92e95 · 1p.6c35133c)", 1);
            r.waitFor("[to Alex] p.01120db6p.c29fba5a p.2fa92e95 p.2f05eb04", 1);
            r.waitFor("[inventory Steve] Alex: minecraft:diamond", 1);
            // The teleport lands on the block centre: 10 becomes 10.5 and -5 becomes -4.5.
            r.waitFor("[tp Steve] world 10.5 70.0 -4.5", 1);
            r.waitFor("[gamemode Alex] survival", 1);
            r.waitFor("[gamemode Alex] creative", 1);
            r.waitFor("[gamemode Alex] spectator", 1);
            r.waitFor("[team Alex] c989helper", 1); // default → helper
            assertFalse(r.saw("[kick Alex]"), "a left click on the permanent ban does nothing");
            // A right click on slot 13 bans Alex, which kicks him.
            r.in("cmd Steve /crux panel Alex", "slot Steve 13 right");
            r.waitFor("[kick Alex] p.f1517943p.c29fba5a p.2fa92e95", 1);
            r.in("cmd Steve /crux bans");
            r.waitFor("[to Steve]  Alex — p.c29fba5a p.2fa92e95", 1);
        }
    }

    @Test
    void serverInfoReportsModelTestserverCompletionAndHelp(@TempDir Path root) throws Exception {
        // The old report's modified time is set to 1000 ms, so crash-new.txt is the newest.
        Files.createDirectories(root.resolve("crash-reports"));
        Files.writeString(root.resolve("crash-reports/crash-old.txt"), "Description: old\n");
        // The summary is expected to count com.cool.mod and com.other.lib once each and to leave
        // out the modlauncher and java.base frames.
        Files.writeString(root.resolve("crash-reports/crash-new.txt"), String.join("\n",
                "Description: Ticking entity", "", "java.lang.NullPointerException: boom",
                "\tat TRANSFORMER/coolmod@1.0/com.cool.mod.Thing.tick(Thing.java:10)",
                "\tat MC-BOOTSTRAP/cpw.mods.modlauncher@10.0/cpw.mods.Launcher.run(Launcher.java:1)",
                "\tat com.other.lib.Helper.go(Helper.java:3)",
                "\tat java.base/java.lang.Thread.run(Thread.java:840)", ""));
        root.resolve("crash-reports/crash-old.txt").toFile().setLastModified(1000);
        // Report 7, still open, against Alex.
        Store.write(root.resolve("plugins/Crux/reports.json"), JsonParser.parseString(
                "{\"list\":[{\"id\":7,\"reporter\":\"Bob\",\"target\":\"Alex\",\"reason\":\"cheat\",\"status\":\"open\"}]}"));
        try (Rig r = new Rig(root, false)) {
            r.in("join Steve", "op Steve", "join Alex", "cmd Steve /crux crash", "cmd Steve /crux tps", "cmd Steve /crux save");
            r.waitFor("[to Steve] p.570ec8ffcrash-new.txt", 1);
            r.waitFor("[to Steve] p.757ad10aTicking entity", 1);
            r.waitFor("[to Steve] p.f3381058java.lang.NullPointerException: boom", 1);
            r.waitFor("[to Steve] p.a97e0a11com.cool.mod (1), com.other.lib (1)", 1);
            r.waitFor("[log] Saved the game", 1);

            // Report 9 does not exist, so Steve gets the usage line; Alex lacks permission.
            r.in("cmd Steve /crux report 7 kick", "cmd Steve /crux report 9 kick", "cmd Alex /crux report 7 ban");
            r.waitFor("[kick Alex] Report #7", 1);
            r.waitFor("[to Steve] [Crux] #7 Alex → kicked", 1);
            r.waitFor("[to Steve] [Crux] /crux report <id> <kick|ban|ignore>", 1); // unknown id
            // Alex rejoins after the kick and is still refused for lacking crux.kick.
            r.in("join Alex", "cmd Alex /crux report 7 ban");
            r.waitFor("[to Alex] p.f51cdc2dcrux.kick)", 1);
            assertTrue(Files.readString(r.data.resolve("reports.json")).contains("\"kicked\""));

            // my_sword becomes a console give command with item_model crux:my_sword; Bad;Id is
            // refused.
            r.in("cmd Steve /crux model give Alex my_sword", "cmd Steve /crux model give Alex Bad;Id",
                    "cmd Steve /crux testserver upload", "cmd Steve /crux testserver");
            r.waitFor("[log] console: give Alex minecraft:paper[minecraft:item_model=\"crux:my_sword\"] 1", 1);
            r.waitFor("[to Steve] [Crux] p.8e52f1f4", 1);
            r.waitFor("[log] @crux-launcher testserver upload", 1);
            r.waitFor("[to Steve] [Crux] /crux testserver create · upload", 1);

            r.in("tab Steve /crux ba", "tab Steve /crux kick A", "tab Steve /crux group Alex h", "tab Steve /titles s", "tab Steve /crux se", "tab Steve /crux rep");
            r.waitFor("[tab Steve] ban, bans, bal, backup, back, backpack", 1);
            r.waitFor("[tab Steve] Alex", 1);
            r.waitFor("[tab Steve] helper", 1);
            r.waitFor("[tab Steve] set", 1);
            r.waitFor("[tab Steve] sel, set, sethome, setwarp, setspawn", 1);
            r.waitFor("[tab Steve] replace, report", 1);

            r.in("cmd Alex /crux help");
            r.waitFor("[to Alex] p.a9f5f978", 1);
            assertFalse(r.saw("[to Alex]  p.5dc81b55"), "help shows only lines the sender may use");
            // Either the earlier output already has the line or a fresh help call from Steve adds
            // it; in returns the rig, so saw can be chained.
            assertTrue(r.saw("[to Steve]  p.5dc81b55") || r.in("cmd Steve /crux help").saw("[to Steve]  p.5dc81b55"));
        }
    }

    @Test
    void policyCommandsAndReload(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // The extra word on Alex's join gives him a Crux client brand, so he is 1 of the 3
            // players in users.
            r.in("join Steve", "op Steve", "join Alex crux", "join Bob", "cmd Bob /crux users", "cmd Bob /crux notice hi",
                    "cmd Steve /crux users", "cmd Steve /crux features", "cmd Steve /crux notice");
            r.waitFor("[to Bob] p.f51cdc2dcrux.users)", 1);
            r.waitFor("[to Bob] p.f51cdc2dcrux.notice)", 1);
            r.waitFor("[to Steve] [Crux] 1 of 3 online players use the Crux client.", 1);
            r.waitFor("[to Steve] [Crux] Alex fabric+crux/1.0.0", 1);
            r.waitFor("[to Steve] [Crux] No client features are blocked.", 1);
            r.waitFor("[to Steve] [Crux] Usage: /crux notice <text>", 1);
            r.in("cmd Steve /crux notice server restart soon");
            r.waitFor("[team crux_notice] {\"text\":\"server restart soon\"}", 1);
            // Both files change while the server runs; the reload publishes the block list as
            // crux_policy, applies the tab header and footer, and writes the defaults back into
            // config.json.
            Files.writeString(r.data.resolve("crux.properties"), "block=zoom,minimap\nfrom=Staff\n");
            Store.write(r.data.resolve("config.json"), JsonParser.parseString("{\"tab\":{\"enabled\":true,\"header\":\"H\",\"footer\":\"F\"}}"));
            r.in("cmd Steve /crux reload");
            r.waitFor("[team crux_policy] {\"block\":[\"zoom\",\"minimap\"],\"from\":\"Staff\"}", 1);
            r.waitFor("[to Steve] [Crux] p.89fd149a", 1);
            r.waitFor("[tab Steve] H | F", 5);
            assertTrue(Files.readString(r.data.resolve("config.json")).contains("\"maxBlocks\""), "defaults merged back");
        }
    }
}
