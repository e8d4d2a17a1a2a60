/*
 * Checks the timed jobs, which run against the wall clock and so need waits of up to about 70
 * seconds. The tests cover the restart command with its refusals and countdown, a scheduled
 * restart with a warning, and a repeating announcement together with autosave and dropped-item
 * cleanup. Each restart ends with a kick and a "server stopped" log line.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import static org.junit.jupiter.api.Assertions.*;

/** Job 9: restarts, scheduled restarts with warnings, announcements, autosave and item cleanup. */
class ScheduleTest {

    /**
     * Cuts LocalTime.toString down to "HH:mm", for example 09:05:30.123 becomes "09:05", which is
     * the form the restarts list uses.
     */
    static String hm(LocalTime t) { return t.toString().substring(0, 5); }

    @Test
    void restartCommandSavesAndShutsDown(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // Alex, who is not an op, lacks crux.maintenance. "soon" is refused because it is not
            // a number.
            r.in("join Steve", "op Steve", "join Alex", "cmd Alex /crux restart 1", "cmd Steve /crux restart soon");
            r.waitFor("[to Alex] p.f51cdc2dcrux.maintenance)", 1);
            r.waitFor("[to Steve] p.454340b9", 1); // not a number
            r.in("cmd Steve /crux restart 1");
            r.waitFor("[broadcast] [Crux] 1p.dd5a7b13", 1);
            r.waitFor("[kick Alex] p.f0c84f85", 5);
            r.waitFor("[log] server stopped", 5);
        }
    }

    @Test
    void scheduledRestartWarnsThenRestarts(@TempDir Path root) throws Exception {
        // If fewer than 10 seconds of the minute remain, the test sleeps into the next minute, so
        // that now is read early in a minute. For example, at second 55 it sleeps 6 seconds. The
        // server then starts within the same minute as hm(now).
        if (LocalTime.now().getSecond() > 50) Thread.sleep((61 - LocalTime.now().getSecond()) * 1000L);
        LocalTime now = LocalTime.now();
        // The list has three times: now plus one minute, which should fire; the current minute,
        // which must not fire; and "5:00" with a single-digit hour.
        Rig.config(root, "{\"schedule\":{\"restarts\":[\""
                + hm(now.plusMinutes(1)) + "\",\"" + hm(now) + "\", \"5:00\"],\"restartWarn\":[1]}}");
        try (Rig r = new Rig(root, false)) {
            r.in("join Alex");
            // restartWarn [1] gives a warning one minute before the restart due at now plus one
            // minute.
            r.waitFor("[broadcast] [Crux] 1p.5a64efee", 5);
            Thread.sleep(300);
            // The current minute is already under way when the server starts, so its restart is
            // skipped.
            assertFalse(r.saw("p.57667370"), "no restart in the minute the server started in");
            r.waitFor("[broadcast] [Crux] p.57667370", 65);
            r.waitFor("[kick Alex] p.dff20ad0", 5);
            r.waitFor("[log] server stopped", 5);
            // A scheduled restart leaves crux-restart.flag in the server root holding "scheduled".
            assertEquals("scheduled", Files.readString(root.resolve("crux-restart.flag")));
        }
    }

    @Test
    void announcementsAutosaveAndItemCleanupEveryMinute(@TempDir Path root) throws Exception {
        Rig.config(root, "{\"schedule\":{\"autosaveMinutes\":1,"
                + "\"announceMinutes\":1,\"announce\":[\"&aTip one\",\"Tip two\"]},\"extras\":{\"cleanupMinutes\":1}}");
        try (Rig r = new Rig(root, false)) {
            // Two stacks of 64 are dropped in the world so the cleanup has something to remove.
            r.in("item world 1 64 1", "item world 2 64 2");
            r.waitFor("[broadcast] Tip one", 70);
            r.waitFor("[broadcast] [Crux] p.fca721902p.aee281d1", 5);
            r.waitFor("[log] p.f79024b5", 5);
            // The announcements rotate one per interval, so only the first tip has been sent
            // within the wait.
            assertFalse(r.saw("Tip two"));
        }
    }
}
