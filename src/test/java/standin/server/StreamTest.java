package standin.server;

import com.google.gson.JsonParser;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Job 15: stream mode and stream events through the stand-in server. */
class StreamTest {

    /** The last game mode the stand-in set for {@code name}. */
    static String mode(Rig r, String name) {
        // The loop keeps the last match, so a later mode change wins. It returns null if no mode
        // was ever set. For example, "[gamemode Alex] survival" yields "survival".
        String m = null;
        // The loop holds r.out's lock so lines appended meanwhile cannot disturb it.
        synchronized (r.out) { for (String l : r.out) if (l.startsWith("[gamemode " + name + "] ")) m = l.substring(l.indexOf("] ") + 2); }
        return m;
    }

    @Test
    void queueSlotsRotationRaffleTeamsVoteAndBroadcast(@TempDir Path root) throws Exception {
        // Only two players can play at once. Everyone else waits as a spectator.
        Rig.config(root, "{\"stream\":{\"slots\":2}}");
        try (Rig r = new Rig(root, false)) {
            // Before stream on, Alex's /join is refused. Turning the stream on makes non-players
            // spectators and writes enabled true back to config.json.
            r.in("join Steve", "op Steve", "join Alex", "cmd Alex /join", "cmd Steve /crux stream on");
            r.waitFor("[to Alex] p.d3279074", 1); // off: only the toggle works
            r.waitFor("[broadcast] [Crux] p.e7c7df0ep.7a38693d", 1);
            assertEquals("spectator", mode(r, "Alex"));
            assertTrue(Store.read(r.data.resolve("config.json")).getAsJsonObject("stream").get("enabled").getAsBoolean());
            // Alex and Bob take the two slots, Carl and Dan queue as spectators, and Alex's second
            // /join is refused because he is already playing.
            r.in("join Bob", "join Carl", "join Dan", "cmd Alex /join", "cmd Bob /join", "cmd Carl /join", "cmd Dan /join", "cmd Alex /join");
            r.waitFor("[to Alex] p.756f5c21", 1); // already in
            assertEquals("survival", mode(r, "Alex"));
            assertEquals("survival", mode(r, "Bob"));
            assertEquals("spectator", mode(r, "Carl"));
            r.waitFor("[team Alex] c0play", 1);

            // /next moves out the two who have played longest, Alex and Bob, and brings in Carl
            // and Dan.
            r.in("cmd Steve /next");
            r.waitFor("[broadcast] p.aec129b6Carl, Danp.ae6238e0", 1); // the longest playing make room
            assertEquals("spectator", mode(r, "Alex"));

            r.in("cmd Steve /raffle 4", "cmd Steve /crux queue");
            // The text after the prefix lists the queued names. Anyone in it must be a spectator,
            // and anyone not in it must be playing.
            String queued = r.waitFor("[to Steve] p.daf811e3", 1).substring("[to Steve] p.daf811e3".length());
            for (String n : List.of("Alex", "Bob", "Carl", "Dan"))
                assertEquals(queued.contains(n) ? "spectator" : "survival", mode(r, n), n + " plays only if not queued");

            // The rotate interval is written back to config.json as rotateMinutes.
            r.in("cmd Steve /crux rotate 5", "cmd Steve /teams 2", "cmd Alex /leave");
            assertEquals(5, Store.num(Store.read(r.data.resolve("config.json")).getAsJsonObject("stream"), "rotateMinutes", 0));
            r.waitFor("[to Alex] [Crux] p.be362260", 1);

            // Bob's vote for option 2, forest, is accepted. Option 9 does not exist and is
            // refused. Steve's /broadcast turns on reduced debug info for him.
            r.in("cmd Steve /vote \"Next map?\" desert | forest 2", "cmd Bob /vote 2", "cmd Bob /vote 9", "cmd Steve /broadcast");
            r.waitFor("[broadcast] p.2b48451eNext map?", 1);
            r.waitFor("[broadcast]  /vote 2 — forest", 1);
            r.waitFor("[to Bob] [Crux] 2p.d14d0bca", 1);
            r.waitFor("[debug Steve] reduced true", 1);
            r.waitFor("forest", 5);
            // The rejoin resets reduced debug info, so the second /broadcast reports it again, for
            // two lines in all. Turning the stream off puts Carl, who was queued, back to
            // survival.
            r.in("quit Steve", "join Steve", "cmd Steve /broadcast", "cmd Steve /crux stream off");
            assertEquals(2, r.count("[debug Steve] reduced true"), "a rejoined streamer starts with full debug info");
            assertEquals("survival", mode(r, "Carl"));
        }
    }

    @Test
    void streamEventsRulesDonationsAndRelay(@TempDir Path root) throws Exception {
        // The donation rule in config.json gives a diamond for 1000 or more, independently of the
        // rules in stream-events.json.
        Rig.config(root, "{\"stream\":{\"enabled\":true,\"chatHud\":true,"
                + "\"donations\":{\"enabled\":true,\"rules\":[{\"min\":1000,\"command\":\"/give {player} minecraft:diamond 1\"}]}}}");
        try (Rig r = new Rig(root, false)) {
            r.in("console op Streamer", "join Streamer crux", "join Viewer crux");
            // A project client is sent a stream_relay message once stream mode is on.
            r.waitFor("\"t\":\"stream_relay\"", 8);
            // The first start writes example rules to the file, and the test then overwrites them.
            assertTrue(Files.readString(r.data.resolve("stream-events.json")).contains("\"rules\""), "the example rules");
            // The rules are: a donation between 500 and 9000; a twitch-only "!boom" rule with
            // stop; a "!boom" rule for any platform; and follows that run one of two commands at
            // random, with a 60-second cooldown.
            Store.write(r.data.resolve("stream-events.json"), JsonParser.parseString("{\"enabled\":true,\"rules\":["
                    + "{\"on\":[\"donation\"],\"min\":500,\"max\":9000,\"commands\":[\"say thanks {player} for {amount}\"]},"
                    + "{\"on\":[\"chat\"],\"contains\":\"!boom\",\"platform\":[\"twitch\"],\"commands\":[\"say boom {player}\"],\"stop\":true},"
                    + "{\"on\":[\"chat\"],\"contains\":\"!boom\",\"commands\":[\"say after {player}\"]},"
                    + "{\"on\":[\"follow\"],\"commands\":[\"say a\",\"say b\"],\"random\":true,\"cooldown\":60}]}"));
            r.in("api Streamer st twitch donation 5000 @evil_name great stream", "api Streamer st chzzk chat 0 fan !boom",
                    "api Streamer st twitch chat 0 fan2 !boom", "api Streamer st twitch follow 0 f1", "api Streamer st twitch follow 0 f2",
                    "api Streamer st twitch donation 20000 rich big");
            // The broadcast shows the donor name with the underscore turned into a space, while
            // the commands get the name unchanged.
            r.waitFor("[broadcast] ♥ @evil name → Streamer · ", 2);
            r.waitFor("[log] console: say thanks evil_name for 5000", 2);
            // 5000 reaches the config rule's minimum of 1000, so the diamond is given.
            r.waitFor("[log] console: give evil_name minecraft:diamond 1", 2);
            r.waitFor("[log] console: say boom fan2", 2);
            r.waitFor("[log] console: say after fan", 2); // chzzk: the twitch-only rule does not match
            assertFalse(r.out.contains("[log] console: say boom fan"));
            assertFalse(r.saw("say after fan2"), "stop ends the chain");
            // The second follow falls within the 60-second cooldown of the first, so only one of
            // "say a" and "say b" runs.
            assertEquals(1, r.out.stream().filter(l -> l.equals("[log] console: say a") || l.equals("[log] console: say b")).count(),
                    "cooldown");
            // 20000 is above the rule's max of 9000, so the thanks rule is skipped.
            assertFalse(r.saw("say thanks rich"), "over max");
            r.waitFor("[api Viewer] {\"v\":1,\"t\":\"toast\",\"title\":\"♥ @evil name\"", 2);
            r.waitFor("[api Viewer] {\"v\":1,\"t\":\"stream_chat\"", 2);
            assertFalse(r.saw("[api Streamer] {\"v\":1,\"t\":\"stream_chat\""), "not to the streamer");
            // Vanilla joined without "crux", and its stream event produces no second broadcast.
            r.in("join Vanilla", "api Vanilla st twitch donation 5000 x y");
            assertEquals(1, r.out.stream().filter(l -> l.startsWith("[broadcast] ♥ @evil")).count());
        }
    }
}
