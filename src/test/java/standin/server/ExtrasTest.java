/*
 * Exercises homes, warps, spawn, tpa, money, the shop, kits, clear, forceloaded chunks, backups,
 * the chat filter, automation and the crux-only gate. Each test writes its config with Rig.config
 * before opening the Rig. Messages arrive as key strings, so the checks rest on counts, teleport
 * coordinates and the names or numbers attached to those keys. Teleports land on block centres, so
 * 10 64 10 prints as 10.5 64.0 10.5.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 5 and 21: the extras through the stand-in server. */
class ExtrasTest {


    @Test
    void homesWarpsSpawnAndTpa(@TempDir Path root) throws Exception {
        // maxHomes is 2, so the third /sethome c is refused until Alex gets crux.home.unlimited
        // further down.
        Rig.config(root, "{\"extras\":{\"maxHomes\":2}}");
        try (Rig r = new Rig(root, false)) {
            r.in("join Steve", "op Steve", "join Alex", "tp Alex world 10 64 10", "cmd Alex /sethome a", "cmd Alex /sethome b",
                    "cmd Alex /sethome c", "cmd Alex /homes", "tp Alex world 50 64 50", "cmd Alex /home a", "cmd Alex /back",
                    "cmd Alex /delhome nope", "cmd Alex /delhome a", "cmd Alex /home a");
            r.waitFor("[to Alex] p.d57accbb2p.9adfa532", 1);
            r.waitFor("[to Alex] [Crux] p.fcc460dda, b", 1);
            // Home a was set at 10 64 10, and /home a lands on its block centre.
            r.waitFor("[tp Alex] world 10.5 64.0 10.5", 1);
            r.waitFor("[tp Alex] world 50.5 64.0 50.5", 1); // /back after the home teleport
            r.waitFor("[to Alex] p.28bfc122nopep.aac23c76nope", 1);
            r.waitFor("[to Alex] [Crux] p.68582d6aap.9a80fbdb", 1);
            r.waitFor("[to Alex] p.28bfc122ap.aac23c76a", 1);
            // With the permission, the same /sethome c that was refused before now succeeds.
            r.in("cmd Steve /crux perm Alex crux.home.unlimited", "cmd Alex /sethome c");
            r.waitFor("[to Alex] [Crux] p.68582d6acp.6d9e56ab", 1);

            // Alex lands at Steve's -7 70 3 after /warp arena, so the warp Steve named "Arena" is
            // found by the lower-case name.
            r.in("cmd Alex /setwarp arena", "tp Steve world -7 70 3", "cmd Steve /setwarp Arena", "cmd Alex /warps",
                    "cmd Alex /warp arena", "cmd Alex /warp nope", "cmd Steve /crux delwarp nope", "cmd Steve /delwarp arena");
            r.waitFor("[to Alex] p.d0c08e18", 1);
            r.waitFor("[to Alex] [Crux] p.2e0c6b0carena", 1);
            r.waitFor("[tp Alex] world -6.5 70.0 3.5", 1);
            // One such message comes from /warp nope and one from /crux delwarp nope, in all
            // across both players.
            assertEquals(2, r.count("[to Steve] p.20ee4de5") + r.count("[to Alex] p.20ee4de5"));
            r.waitFor("[to Steve] [Crux] p.d8b8bce7", 1);

            r.in("cmd Alex /spawn", "cmd Steve /setspawn", "cmd Alex /spawn");
            r.waitFor("[to Alex] p.0fdc93b8", 1);
            // The first /spawn comes before any spawn is set. After Steve sets it at his -7 70 3
            // position, Alex's second /spawn is the second teleport to those coordinates.
            assertEquals(2, r.count("[tp Alex] world -6.5 70.0 3.5"));

            // A tpa to oneself is refused, and the second tpaccept finds nothing to accept. The
            // last request is denied, so Alex is not moved again.
            r.in("cmd Alex /tpa Alex", "cmd Alex /tpa Steve", "cmd Steve /tpaccept", "cmd Steve /tpaccept",
                    "tp Alex world 0 64 0", "cmd Alex /tpa Steve", "cmd Steve /tpdeny");
            r.waitFor("[to Alex] p.15c0619f", 1);
            // The accepted tpa brings Alex to Steve, a third teleport to that position.
            assertEquals(3, r.count("[tp Alex] world -6.5 70.0 3.5"));
            r.waitFor("[to Steve] p.502539f6", 1); // nothing left to accept
            r.waitFor("[to Alex] [Crux] Stevep.072e4182", 1);
        }
    }

    @Test
    void moneyShopKitsChunksClearAndBackups(@TempDir Path root) throws Exception {
        // The Diamond runs a give command with {player} filled in, while the Stone Pack gives 16
        // stone through its amount field.
        Rig.config(root, "{\"extras\":{\"shop\":["
                + "{\"name\":\"Diamond\",\"price\":50,\"item\":\"minecraft:diamond\",\"command\":\"/give {player} minecraft:diamond 1\"},"
                + "{\"name\":\"Stone Pack\",\"price\":5,\"item\":\"minecraft:stone\",\"amount\":16}]}}");
        try (Rig r = new Rig(root, false)) {
            // Alex is not op, so his /eco give fails and Steve's gives him 100. Paying 150 and
            // paying -5 both fail, while 40 goes through and leaves Alex 60. Taking 100 from Bob,
            // who holds 40, leaves Bob at 0.
            r.in("join Steve", "op Steve", "join Alex", "join Bob", "cmd Alex /eco give Alex 100", "cmd Steve /eco give Alex 100",
                    "cmd Alex /pay Bob 150", "cmd Alex /pay Bob -5", "cmd Alex /pay Bob 40", "cmd Alex /bal",
                    "cmd Steve /eco take Bob 100", "cmd Steve /crux money");
            r.waitFor("[to Alex] p.d0c08e18", 1);
            r.waitFor("[to Alex] p.a6a8d934100)", 1);
            r.waitFor("[to Alex] p.79ef6429", 1);
            r.waitFor("[to Bob] [Crux] Alexp.7ff6204a40p.f5b3db85", 1);
            r.waitFor("[to Alex] [Crux] p.1d94a38a60", 1);
            r.waitFor("[to Steve] [Crux] Bob = 0", 1);

            // Two clicks on slot 0 buy diamonds: 60 − 50 leaves 10, so the second is refused.
            // "stone pack" matches "Stone Pack" and costs 5. "nothing" matches no item.
            r.in("cmd Alex /shop", "slot Alex 0", "slot Alex 0", "cmd Alex /buy stone pack", "cmd Alex /buy nothing");
            r.waitFor("[panel Alex]   0: Diamond", 1);
            r.waitFor("[log] console: give Alex minecraft:diamond 1", 1);
            r.waitFor("[to Alex] p.71e6a926", 1); // 10 left: the second diamond is refused
            r.waitFor("[log] console: give Alex minecraft:stone 16", 1);
            r.waitFor("[to Alex] p.0b350fc7", 1);

            r.in("cmd Alex /kit", "cmd Alex /kit starter", "cmd Alex /kit starter", "cmd Steve /kit starter", "cmd Steve /kit starter");
            r.waitFor("[to Alex] [Crux] p.1b5b25c7starter", 1);
            assertEquals(1, r.count("[log] console: give Alex minecraft:stone_sword 1"));
            r.waitFor("[to Alex] p.9371177e", 1);
            assertEquals(2, r.count("[log] console: give Steve minecraft:stone_sword 1")); // crux.kit.unlimited

            r.in("item world 0 64 0", "cmd Alex /crux clear", "cmd Steve /crux clear", "forceload world 3 -2", "forceload world 3 -2", "cmd Steve /chunks");
            r.waitFor("[to Alex] p.d0c08e18", 1);
            r.waitFor("[to Steve] [Crux] p.e9bd45af1p.aee281d1", 1);
            r.waitFor("[to Steve] [Crux] p.c38ebb9a1p.11600c9ap.20241d28", 1);
            r.waitFor("[to Steve] - world 3,-2", 1);

            r.in("cmd Steve /backup now");
            r.waitFor("[to Steve] p.06e211f6", 5); // no world folder: an error, not a backup
            // A minimal world folder. level.dat must reach the zip and session.lock must be left
            // out.
            Files.createDirectories(root.resolve("world/region"));
            Files.writeString(root.resolve("world/level.dat"), "level");
            Files.writeString(root.resolve("world/session.lock"), "lock");
            r.in("cmd Steve /backup now");
            // The backup name follows the message key and names crux-backups/<name>.zip.
            String made = r.waitFor("[to Steve] [Crux] p.471240e4", 5).substring("[to Steve] [Crux] p.471240e4".length());
            try (var zip = new java.util.zip.ZipFile(root.resolve("crux-backups/" + made + ".zip").toFile())) {
                assertNotNull(zip.getEntry("world/level.dat"));
                assertNull(zip.getEntry("world/session.lock"));
            }
            // "../x" is refused as a restore name. The real restore writes the name to
            // crux-restore.txt, broadcasts, and stops the server.
            r.in("cmd Steve /backup list", "cmd Steve /backup restore ../x", "cmd Steve /backup restore " + made);
            r.waitFor("[to Steve] [Crux] p.0979058a" + made, 1);
            r.waitFor("[to Steve] p.050c38db", 1);
            r.waitFor("[broadcast] [Crux] p.f11f5ed5", 1);
            assertEquals(made, Files.readString(root.resolve("crux-restore.txt")));
            r.waitFor("[log] server stopped", 6);
        }
    }

    @Test
    void chatFilterStrikesSpamAndAutomation(@TempDir Path root) throws Exception {
        // The filter words are "bad word" and "x-y", with 2 strikes and a 3-minute mute. Chat
        // containing "help" runs a console tell, and a quit runs /say.
        Rig.config(root, "{\"extras\":{"
                + "\"filter\":{\"words\":[\"bad word\",\"x-y\"],\"crux\":true,\"strikes\":2,\"muteMinutes\":3},"
                + "\"automation\":[{\"event\":\"chat\",\"contains\":\"help\",\"command\":\"tell {player} asked: {message}\"},"
                + "{\"event\":\"quit\",\"command\":\"/say bye {player}\"}]}}");
        try (Rig r = new Rig(root, false)) {
            // "b.a.d w-o-r-d" and "xy" both match the list, so the dots, dashes and spaces between
            // letters do not hide a word. Bob's three lines meet the built-in list instead.
            r.in("join Alex", "join Bob", "chat Alex such a b.a.d w-o-r-d", "chat Alex xy",
                    "chat Bob rotoRl", "chat Bob fuuuck", "chat Bob hi");
            assertEquals(2, r.count("[to Alex] p.00d744b1"));
            r.waitFor("[to Bob] p.cf_blocked", 1); // the built-in list, typed on an English layout
            r.waitFor("[to Bob] p.cf_muted", 1); // second strike: a timed mute
            r.waitFor("[to Bob] p.cf_muted_left", 1);

            r.in("chat Alex please help me; now", "quit Alex");
            // The ";" from the chat line is gone from {message} in the console command.
            r.waitFor("[log] console: tell Alex asked: please help me now", 5);
            r.waitFor("[broadcast] [Server] bye Alex", 1);

            r.in("join Alex");
            // Six lines in quick succession: the sixth, within 5 s, is refused.
            for (int i = 0; i < 6; i++) r.in("chat Alex line " + i);
            r.waitFor("[to Alex] p.fe3ad7e4", 1); // the sixth in 5 s
            // Waits past the 5 s window so the repeated lines are judged as a repeat and not as
            // speed.
            Thread.sleep(5100);
            r.in("chat Alex same again", "chat Alex same again");
            r.waitFor("[to Alex] p.a03aee7f", 1); // a repeat
        }
    }

    @Test
    void cruxOnlyEntryGate(@TempDir Path root) throws Exception {
        Rig.config(root, "{\"extras\":{\"cruxOnly\":true}}");
        try (Rig r = new Rig(root, false)) {
            // Bob is made op before he joins. Only Alex, with no client and no op, is kicked.
            r.in("console op Bob", "join Alex", "join Cruxer crux", "join Bob");
            r.waitFor("[kick Alex] p.163026a6", 8);
            // Half a second gives a wrongful kick time to show before the negative check.
            Thread.sleep(500);
            assertFalse(r.saw("[kick Cruxer]") || r.saw("[kick Bob]"));
        }
    }
}
