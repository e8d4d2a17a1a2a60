/*
 * Exercises feature modules through scripted players: AFK, back, random teleport, admin toggles,
 * vanish, nicknames, backpacks, mail, daily rewards, titles, the menu, ranks, MOTD rotation,
 * holograms, lag cleanup, analytics, reload and the join-time client features. Tests seed
 * config.json, daily.json or holograms.json before the Rig opens and read the saved JSON files
 * afterwards. Waits such as waitFor timeouts and sleeps are sized to each module's timer.
 */
package standin.server;

import com.google.gson.JsonParser;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

/** Job 22: the feature modules through the stand-in server. */
class ModulesTest {



    @Test
    void afkBackRtpAdminVanishAndNick(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // Three /afk calls toggle on, off and on, and chatting ends the last one, so each
            // broadcast appears twice.
            r.in("join Steve", "op Steve", "join Alex", "cmd Alex /afk", "cmd Alex /afk", "cmd Alex /afk", "chat Alex back");
            assertEquals(2, r.count("[broadcast] p.b328c43eAlexp.9edb3e7d"));
            assertEquals(2, r.count("[broadcast] Alexp.94b30cee"));

            // /back after the second teleport returns to 100 64 100. After death, /back returns to
            // the death spot at 7 64 7.
            r.in("tp Alex world 100 64 100", "tp Alex world 5 64 5", "cmd Alex /back", "tp Alex world 7 64 7", "die Alex", "cmd Alex /back");
            r.waitFor("[tp Alex] world 100.5 64.0 100.5", 1);
            r.waitFor("[tp Alex] world 7.5 64.0 7.5", 1);

            // The first /rtp lands on grass at a block centre at y 64. The second is refused by
            // the cooldown.
            r.in("cmd Alex /rtp", "cmd Alex /rtp");
            String land = r.waitFor("[to Alex] [Crux] ", 1);
            assertTrue(r.out.stream().anyMatch(l -> l.matches("\\[tp Alex\\] world -?\\d+\\.5 64\\.0 -?\\d+\\.5")), "lands on the grass");
            r.waitFor("[to Alex] p.45cbd3ae", 1); // cooldown

            // Alex lacks crux.fly. Steve can fly Alex, heal himself, feed Alex and toggle god
            // mode.
            r.in("cmd Alex /fly", "cmd Steve /fly Alex", "cmd Steve /heal", "cmd Steve /feed Alex", "cmd Steve /god");
            r.waitFor("[to Alex] p.f51cdc2dcrux.fly)", 1);
            r.waitFor("[fly Alex] true", 1);
            r.waitFor("[heal Steve]", 1);
            r.waitFor("[feed Alex]", 1);
            r.waitFor("[god Steve] true", 1);

            // Vanishing broadcasts a fake quit, and Bob's join hides Steve again. The second
            // /vanish broadcasts a fake join.
            r.in("cmd Steve /vanish", "join Bob", "cmd Steve /vanish");
            r.waitFor("[broadcast] Stevep.16cb14ef", 1); // the fake quit
            assertEquals(2, r.count("[vanish] Steve hidden")); // hidden again from Bob
            r.waitFor("[broadcast] Stevep.99de7c97", 1);

            // Alex lacks crux.nick, and "&aSteveo" shows as Steveo. The nick Al that Steve gives
            // Alex is applied again when Alex rejoins, and "off" resets Steve's nick.
            r.in("cmd Alex /nick Bobby", "cmd Steve /nick &aSteveo", "cmd Steve /nick Al Alex", "quit Alex", "join Alex",
                    "cmd Steve /nick off");
            r.waitFor("[to Alex] p.f51cdc2dcrux.nick)", 1);
            r.waitFor("[nick Steve] Steveo", 1);
            assertEquals(2, r.count("[nick Alex] Al")); // again on join
            r.waitFor("[nick Steve] reset", 1);
            r.in("stop");
            // The file is read after stop; the stored nick ends with "§r".
            assertTrue(Files.readString(r.data.resolve("nicks.json")).contains("\"Al§r\""));
        }
    }

    @Test
    void backpackMailDailyTitlesMenuAndRank(@TempDir Path root) throws Exception {
        // Four buttons: a message: line, a console: command, a plain command, and one behind
        // crux.staff.
        Rig.config(root, "{\"menu\":{\"buttons\":["
                + "{\"slot\":1,\"name\":\"Rules\",\"command\":\"message:&aBe nice {player}\"},"
                + "{\"slot\":2,\"name\":\"Gift\",\"command\":\"console:give {player} minecraft:cake 1\"},"
                + "{\"slot\":3,\"name\":\"Homes\",\"command\":\"homes\"},"
                + "{\"slot\":4,\"name\":\"Staff\",\"command\":\"say hi\",\"permission\":\"crux.staff\"}]}}");
        // Alex's last claim was yesterday with a streak of 6, so today's claim continues the
        // streak to 7.
        String yesterday = LocalDate.now().minusDays(1).toString();
        Store.write(root.resolve("plugins/Crux/daily.json"), JsonParser.parseString("{\""
                + StandInServer.uuidOf("Alex") + "\":{\"last\":\"" + yesterday + "\",\"streak\":6,\"total\":6}}"));
        try (Rig r = new Rig(root, false)) {
            // Alex gets both permissions. A diamond placed in slot 0 is saved when the backpack
            // closes.
            r.in("join Steve", "op Steve", "join Alex", "join Bob", "cmd Steve /crux perm Alex crux.backpack",
                    "cmd Steve /crux perm Alex crux.mail", "cmd Alex /backpack", "hand Alex minecraft:diamond",
                    "slot Alex 0", "close Alex", "cmd Alex /backpack");
            r.waitFor("[storage Alex] minecraft:diamond", 1);
            r.waitFor("[storage Alex] closed", 1);
            // Gives the save time to reach the file before it is read.
            Thread.sleep(300);
            assertTrue(Files.readString(r.data.resolve("backpacks/" + StandInServer.uuidOf("Alex") + ".json")).contains("diamond"));
            r.waitFor("(3 rows): minecraft:diamond", 1); // opened again with what was saved

            // Bob gets a letter, an item, a broadcast to all, and a letter while offline. The
            // notice on his rejoin counts the letters.
            r.in("close Alex", "cmd Alex /mail send Bob hello there", "hand Alex minecraft:emerald", "cmd Alex /mail item Bob",
                    "cmd Bob /mail", "cmd Bob /mail claim", "cmd Steve /mail all news", "quit Bob", "cmd Steve /mail send Bob later", "join Bob",
                    "cmd Bob /mail clear");
            r.waitFor("[panel Bob]   0: ", 1);
            r.waitFor("[give Bob] minecraft:emerald", 1);
            r.waitFor("[to Bob] [Crux] p.be4d13f83p.ece2d08c", 5); // the unread notice on join: 3 letters

            // The second claim is refused the same day. At streak 7 the claim pays 1000 money and
            // 3 diamonds, which /money then shows.
            r.in("cmd Alex /daily", "cmd Alex /daily claim", "cmd Alex /daily claim", "cmd Alex /daily", "cmd Alex /money");
            r.waitFor("[panel Alex]   16: 7p.ebd56889 - p.81f773b41000 / give Alex minecraft:diamond 3 / p.6444c8c0", 1);
            r.waitFor("[to Alex] [Crux] p.f0f69d9a7p.b93491e7p.b32392a71000 p.a3485ab0", 1);
            r.waitFor("[log] console: give Alex minecraft:diamond 3", 1);
            r.waitFor("[to Alex] [Crux] p.575fdc017p.0943d98a", 1);
            r.waitFor("[panel Alex]   16: 7p.ebd56889 - p.81f773b41000 / give Alex minecraft:diamond 3 / p.19af1fe8", 1); // week 1 claimed
            r.waitFor("[to Alex] [Crux] p.1d94a38a1000", 1);

            // Alex cannot give himself a title. Once Steve takes the title away, setting it again
            // is refused.
            r.in("cmd Alex /titles give Alex newbie", "cmd Steve /titles give Alex newbie", "cmd Alex /titles set newbie",
                    "cmd Alex /titles off", "cmd Steve /titles take Alex newbie", "cmd Alex /titles set newbie");
            r.waitFor("[to Alex] p.f51cdc2dcrux.title.admin)", 1);
            r.waitFor("[team Alex] c9t", 1);
            r.waitFor("[to Alex] [Crux] p.b18b8f8d", 1); // taken away: cannot be set

            // Alex lacks crux.staff, so slot 4 is never listed. Slots 1 to 3 show the message, run
            // the console give, and run homes.
            r.in("cmd Alex /menu", "slot Alex 1", "cmd Alex /menu", "slot Alex 2", "cmd Alex /menu", "slot Alex 3");
            assertFalse(r.saw("[panel Alex]   4: Staff"));
            r.waitFor("[to Alex] Be nice Alex", 1);
            r.waitFor("[log] console: give Alex minecraft:cake 1", 1);
            r.waitFor("[to Alex] [Crux] p.fcc460dd", 1);

            // Alex is first in both lists, with 1000 money and a daily streak of 7.
            r.in("wait 2.5", "cmd Alex /top money", "cmd Alex /rank daily");
            r.waitFor("[to Alex]  1. Alex 1000", 1);
            r.waitFor("[to Alex]  1. Alex 7p.0a65e7b2", 1);
        }
    }

    @Test
    void motdHologramsLagAnalyticsAndReload(@TempDir Path root) throws Exception {
        // The MOTD rotates every 2 s with {online} filled in. Lag cleanup runs every 10 s with 5
        // mobs per chunk allowed.
        Rig.config(root, "{\"motd\":{\"enabled\":true,\"seconds\":2,\"lines\":[\"One {online}\",\"Two\"]},"
                + "\"lag\":{\"enabled\":true,\"mobsPerChunk\":5,\"intervalSeconds\":10}}");
        Store.write(root.resolve("plugins/Crux/holograms.json"), JsonParser.parseString(
                "{\"hub\":{\"world\":\"world\",\"x\":1,\"y\":70,\"z\":2,\"lines\":[\"&aWelcome\"]}}"));
        try (Rig r = new Rig(root, false)) {
            // One mob far off at 40 64 40 and seven in one chunk at x 0 to 6, z 1, so the cleanup
            // removes 2 to leave 5.
            r.in("join Steve", "op Steve", "mob world 40 64 40");
            for (int i = 0; i < 7; i++) r.in("mob world " + i + " 64 1");
            r.waitFor("[motd] One 1", 5);
            r.waitFor("[motd] Two", 5);
            r.waitFor("[holo hub] world 1.0 70.0 2.0: Welcome", 5);
            r.waitFor("[log] Crux lag cleanup: removed 2 mobs over 5 per chunk", 12);
            r.in("cmd Steve /crux maintenance on");
            r.waitFor("[motd] p.afb52a78", 1);
            r.in("cmd Steve /crux maintenance off");
            // Only output after maintenance is turned off is searched for the rotating lines.
            int seen = r.out.size();
            Thread.sleep(2500);
            assertTrue(r.out.subList(seen, r.out.size()).stream().anyMatch(l -> l.startsWith("[motd] One") || l.equals("[motd] Two")),
                    "the rotation comes back after maintenance");

            // The reload turns holograms off, and their clearing is looked for only in output
            // after the reload.
            Rig.config(root, "{\"holo\":{\"enabled\":false},\"pregen\":{\"radius\":20000}}");
            r.in("cmd Steve /crux reload");
            seen = r.out.size();
            Thread.sleep(2500);
            assertTrue(r.out.subList(seen, r.out.size()).contains("[holo] cleared"), "turned off: its holograms go");
            assertTrue(Files.readString(r.data.resolve("analytics.json")).contains("\"sessions\""));
        }
    }

    @Test
    void apiFeaturesUiAndIdleAfk(@TempDir Path root) throws Exception {
        // AFK after 1 minute, kick after 1 more. On join the client gets a toast, a sound, a
        // notice with a console button, a key, a waypoint, world music and the dark UI preset,
        // while reports are turned off.
        Rig.config(root, "{\"afk\":{\"minutes\":1,\"kickMinutes\":1},\"api\":{"
                + "\"joinToast\":{\"enabled\":true,\"title\":\"Hi {player}\",\"text\":\"welcome\"},"
                + "\"joinSound\":\"minecraft:ui.toast.in\","
                + "\"joinNotice\":{\"enabled\":true,\"title\":\"Rules\",\"text\":\"Read\",\"buttons\":[{\"label\":\"OK\",\"command\":\"console:say ok {player}\"}]},"
                + "\"keys\":[{\"id\":\"menu\",\"key\":\"M\",\"label\":\"Menu\",\"command\":\"console:say key {player}\"}],"
                + "\"waypoints\":[{\"id\":\"spawn\",\"world\":\"world\",\"x\":0,\"y\":64,\"z\":0}],"
                + "\"worldMusic\":[{\"world\":\"world\",\"sound\":\"music.calm\"}],"
                + "\"reports\":{\"enabled\":false}},\"ui\":{\"preset\":\"dark\"}}");
        try (Rig r = new Rig(root, false)) {
            // Steve holds crux.afk.bypass, so only Bob, left idle, is marked AFK and kicked.
            r.in("join Steve", "op Steve", "perm Steve crux.afk.bypass", "join Alex crux", "join Bob");
            r.waitFor("\"t\":\"ui_style\",\"preset\":\"dark\"", 5);
            r.waitFor("\"t\":\"toast\",\"title\":\"Hi Alex\"", 6);
            r.waitFor("\"music.calm\"", 1);
            r.waitFor("\"cfg.spawn\"", 1);
            r.waitFor("\"minecraft:ui.toast.in\"", 1);
            r.in("cmd Alex /stats");
            r.waitFor("[to Alex] p.rpg_nostats", 1); // no plugin provides the window yet
            // Rpg.statsWindow is a static hook. It is set so /stats can open a window and reset to
            // null afterwards.
            crux.server.core.Rpg.statsWindow = id -> new crux.api.CruxWindow("stats", "Stats", 2, java.util.List.of(), java.util.List.of(), java.util.List.of(), false);
            r.in("cmd Alex /stats");
            r.waitFor("[api Alex] {\"v\":1,\"t\":\"window\",\"id\":\"stats\"", 2);
            crux.server.core.Rpg.statsWindow = null;
            // The configured key runs its console command. The join notice's button b0 is pressed
            // twice but answers once, and the report is refused because reports are off.
            r.in("api Alex k cfg.menu", "api Alex m crux_join b0", "api Alex m crux_join b0", "api Alex rp Bob cheat x");
            r.waitFor("[broadcast] [Server] key Alex", 2);
            r.waitFor("[broadcast] [Server] ok Alex", 2);
            assertEquals(1, r.count("[broadcast] [Server] ok Alex"), "a menu answers once");
            r.waitFor("[to Alex] p.449e6476", 1); // reports are off
            // Up to 65 s, enough for the one-minute idle limit to pass.
            r.waitFor("[broadcast] p.b328c43eBobp.9edb3e7d", 65); // idle for a minute
            r.waitFor("[kick Bob] p.077a8610", 5);
            assertFalse(r.saw("[kick Steve]"));
        }
    }
}
