/*
 * Runs moderation through chat commands, with Steve made op and Alex as the target, and reads
 * moderation.json through Store to check stored times. Kicks, bans, mutes and warnings are tried
 * against a non-op sender, an offline target and a name never seen, then lifted. A second test
 * covers maintenance and the chat format.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 3, 5 and 6: moderation commands, the login gate and chat through the stand-in server. */
class ModerationTest {

    /**
     * History entries are kept in issue order, so for Alex index 0 is the kick and index 1 the
     * ban.
     */
    static JsonArray history(Rig r, String name) {
        return Store.read(r.data.resolve("moderation.json")).getAsJsonObject("players")
                .getAsJsonObject(StandInServer.uuidOf(name).toString()).getAsJsonArray("history");
    }

    @Test
    void kickBanMuteWarnAndTheirLifts(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // Alex cannot kick Steve. Steve's kick of Alex works, and Alex rejoins and quits, so
            // the last kick finds him offline.
            r.in("join Steve", "op Steve", "join Alex",
                    "cmd Alex /crux kick Steve",
                    "cmd Steve /crux kick Alex being loud", "join Alex", "quit Alex",
                    "cmd Steve /crux kick Alex");
            r.waitFor("[to Alex] p.f51cdc2dcrux.kick)", 1);
            r.waitFor("[kick Alex] p.acb64dc3being loud", 1);
            r.waitFor("[to Steve] p.2dce6064", 1); // kick needs the player online

            r.in("cmd Steve /crux ban Alex 2w grief more", "join Alex");
            r.waitFor("[kick Alex] p.f1517943grief more", 1);
            JsonObject ban = history(r, "Alex").get(1).getAsJsonObject();
            // 2w is 14 × 86400 = 1209600, so until and at are stored in seconds.
            assertEquals(1209600, ban.get("until").getAsLong() - ban.get("at").getAsLong());
            r.in("cmd Steve /crux bans");
            r.waitFor("[to Steve]  Alex — grief more", 1);
            // The second unban finds no ban, and Alex can then join.
            r.in("cmd Steve /crux unban Alex", "cmd Steve /crux unban Alex", "join Alex");
            r.waitFor("[to Steve] p.6d590d9f", 1); // nothing left to lift
            r.waitFor("[to Alex] [Crux] p.a84d5adb", 1);

            r.in("cmd Steve /crux mute Alex rudeness", "chat Alex hello");
            // The mute was given without a duration, so it is permanent.
            r.waitFor("[to Steve] [Crux] Alex p.625e1571 — p.1c3dba43 · rudeness", 1); // no duration: permanent
            r.waitFor("[to Alex] p.7e060489rudeness", 1);
            assertFalse(r.saw("<Alex> hello"));
            r.in("cmd Steve /crux mutes", "cmd Steve /crux unmute Alex", "chat Alex hello");
            r.waitFor("[broadcast] <Alex> hello", 1);

            // The first warn has no reason and is refused; the count in the reply covers only the
            // two with reasons.
            r.in("cmd Steve /crux warn Alex", "cmd Steve /crux warn Alex be nice", "cmd Steve /crux warn Alex again");
            r.waitFor("[to Steve] p.e1125ae5", 1); // a warning needs a reason
            r.waitFor("[to Steve] [Crux] Alexp.413b5d8c2p.96ed0ad3again", 1);
            r.in("cmd Steve /crux info Alex");
            r.waitFor("[to Steve] p.716d8550default", 1);

            // Nobody has never joined. Alex quits before his 6h ban, so the ban is applied
            // offline, and his next join is kicked.
            r.in("cmd Steve /crux ban Nobody", "quit Alex", "cmd Steve /crux ban Alex 6h");
            r.waitFor("[to Steve] 'Nobodyp.224a6536", 1); // a name never seen
            r.waitFor("[to Steve] [Crux] Alex p.ca139249 — 6p.6c35133c · p.df353503", 1); // offline, by moderation.json
            r.in("join Alex");
            r.waitFor("[kick Alex] p.f1517943p.df353503", 1);
        }
    }

    @Test
    void maintenanceLetsInOnlyOpsAndBypassAndChatFormatFillsPlaceholders(@TempDir Path root) throws Exception {
        // The format uses {prefix}, {player}, {suffix} and {message} with an &7 code.
        Rig.config(root, "{\"tab\":{\"chatFormat\":\"&7[{prefix}] {player}{suffix}: {message}\"}}");
        try (Rig r = new Rig(root, false)) {
            // Steve is op and Bob holds the bypass permission, so turning maintenance on kicks
            // only Alex.
            r.in("join Steve", "op Steve", "join Alex", "join Bob", "cmd Steve /crux perm Bob crux.maintenance.bypass",
                    "cmd Steve /crux maintenance on");
            r.waitFor("[kick Alex] p.331fa916", 1);
            assertFalse(r.saw("[kick Bob]") || r.saw("[kick Steve]"));
            r.waitFor("[motd] p.afb52a78", 1);
            assertTrue(Store.bool(Store.read(r.data.resolve("config.json")).getAsJsonObject("maintenance"), "enabled", false));
            r.in("join Alex", "quit Bob", "join Bob");
            // Alex's rejoin is kicked again, two kick lines in total, while Bob's rejoin goes
            // through.
            assertEquals(2, r.out.stream().filter(l -> l.equals("[kick Alex] p.331fa916")).count());
            r.waitFor("[broadcast] Bob joined the game", 1);
            r.in("cmd Steve /crux maintenance off", "join Alex");
            r.waitFor("[to Alex] [Crux] p.a84d5adb", 1);

            r.in("cmd Steve /crux group Alex admin", "chat Alex hi &cthere");
            // The format's &7 is gone from the output, while the &c that Alex typed stays as
            // written.
            r.waitFor("[broadcast] [p.dd0d875b] Alex: hi &cthere", 1); // the player's own text keeps its codes
        }
    }
}
