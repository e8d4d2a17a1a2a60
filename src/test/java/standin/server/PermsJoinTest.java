package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 4 and 7: permissions, nameplates, tab, sidebar and the join hooks through the stand-in server. */
class PermsJoinTest {

    @Test
    void groupsNodesNegationParentsAndOps(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // The order matters. Steve is made op first so he can assign groups, and Alex ends up
            // as helper because that was assigned last. Bob joins again after the kick so the ban
            // has a target.
            r.in("join Steve", "op Steve", "join Alex", "join Bob",
                    "cmd Steve /crux group list", "cmd Steve /crux group Alex mod", "cmd Steve /crux group Alex helper",
                    "cmd Alex /crux kick Bob first", "join Bob", "cmd Alex /crux ban Bob");
            r.waitFor("[to Steve]  admin p.dd0d875b", 1);
            r.waitFor("[to Steve] p.5c7e1c1bmod", 1);
            r.waitFor("[team Alex] c989helper p.117e8935Alex", 1); // weight 10 → 999 - 10
            r.waitFor("[kick Bob] p.acb64dc3first", 1); // helper has crux.kick
            r.waitFor("[to Alex] p.f51cdc2dcrux.ban)", 1); // but not crux.ban

            // A negated node on Alex's own entry outranks the grant from the helper group, so the
            // next kick by Alex is refused with the crux.kick message.
            r.in("cmd Steve /crux perm Alex -crux.kick", "cmd Alex /crux kick Bob", "cmd Steve /crux perm Alex worldedit.wand");
            r.waitFor("[to Alex] p.f51cdc2dcrux.kick)", 1);
            // The cast exposes the host player's node set: a node given with /crux perm reaches it
            // without a rejoin or reload.
            assertTrue(((StandInServer.Player) r.server.player("Alex")).nodes.contains("worldedit.wand"), "reaches the host at once");
            // With the trailing false the negation is dropped, so the kick after it goes through
            // again.
            r.in("cmd Steve /crux perm Alex -crux.kick false", "cmd Alex /crux kick Bob second");
            r.waitFor("[kick Bob] p.acb64dc3second", 1);
            JsonObject users = Store.read(r.data.resolve("groups.json")).getAsJsonObject("users");
            JsonObject alex = users.getAsJsonObject(StandInServer.uuidOf("Alex").toString());
            assertEquals("helper", Store.str(alex, "group", null));
            assertEquals("Alex", Store.str(alex, "name", null));

            // Making Alex admin replaces helper, which changes the team prefix. Bob rejoins so the
            // timed ban has someone to kick.
            r.in("cmd Steve /crux group Alex admin", "join Bob", "cmd Alex /crux ban Bob 1h");
            r.waitFor("[team Alex] c899admin p.dd0d875bAlex", 1);
            r.waitFor("[kick Bob] p.f1517943", 1); // crux.* from admin
            // Steve negates crux.ban on himself, but as an op he still passes while opsHaveAll is
            // on.
            r.in("cmd Steve /crux unban Bob", "cmd Steve /crux perm Steve -crux.ban", "cmd Steve /crux ban Bob");
            assertFalse(r.saw("[to Steve] p.f51cdc2dcrux.ban)"), "opsHaveAll: an op passes every check");
            // The file written holds only the perms section. After the reload the negation applies
            // to Steve, and his unban is refused with the crux.ban message.
            Store.write(r.data.resolve("config.json"), JsonParser.parseString("{\"perms\":{\"opsHaveAll\":false}}"));
            r.in("cmd Steve /crux reload", "cmd Steve /crux unban Bob");
            r.waitFor("[to Steve] p.f51cdc2dcrux.ban)", 1);
            r.in("cmd Steve /crux kick Nobody");
            r.waitFor("[to Steve] 'Nobodyp.224a6536", 1); // no node matches: ops still pass
        }
    }

    @Test
    void joinRecordsTheNameplateTabSidebarRewardAndAutomation(@TempDir Path root) throws Exception {
        Rig.config(root, "{"
                + "\"tab\":{\"enabled\":true,\"header\":\"&aHi {player}\\\\n{online}/{max}\",\"footer\":\"{group} in {world}\"},"
                + "\"sidebar\":{\"enabled\":true,\"title\":\"&lBoard\",\"lines\":[\"Online {online}/{max}\"]},"
                + "\"extras\":{\"reward\":{\"enabled\":true,\"commands\":[\"give {player} minecraft:bread 8\"]},"
                + "\"automation\":[{\"event\":\"first\",\"command\":\"say welcome {player}\"}]},"
                + "\"title\":{\"list\":{\"vet\":\"&6[Vet]\"}}}");
        try (Rig r = new Rig(root, false)) {
            // Steve must be op to give the title. Alex then selects it, which changes the prefix
            // on his nameplate team.
            r.in("join Steve", "op Steve", "join Alex", "cmd Steve /titles give Alex vet", "cmd Alex /titles set vet");
            // 2/20 is the two players online against the maximum. The footer shows "default"
            // because Alex was never given a group.
            r.waitFor("[tab Alex] Hi Alex / 2/20 | default in world", 5);
            r.waitFor("[sidebar] Board: Online 2/20", 5);
            r.waitFor("[log] console: give Alex minecraft:bread 8", 1);
            r.waitFor("[team Alex] c9t", 1);
            // waitFor returns the line it matched, so this checks that the nameplate ends with the
            // title's text and the name, with the colour code removed.
            assertTrue(r.waitFor("[team Alex] c9t", 1).endsWith("[Vet] Alex"));
            JsonObject players = Store.read(r.data.resolve("moderation.json")).getAsJsonObject("players");
            assertEquals("Alex", Store.str(players.getAsJsonObject(StandInServer.uuidOf("Alex").toString()), "name", null));
            // The rejoin must not fire the "first" automation again, so the exact broadcast is
            // counted and must appear only once.
            r.in("quit Alex", "join Alex");
            assertEquals(1, r.out.stream().filter(l -> l.equals("[broadcast] [Server] welcome Alex")).count(), "first join only");
        }
    }
}
