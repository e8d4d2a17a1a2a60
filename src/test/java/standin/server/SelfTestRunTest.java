/*
 * Runs the self test from the console, first for a missing player to show the refusal and then for
 * an op on a project client. It waits up to 90 seconds for "host done 0", checks two event steps,
 * and asserts that no output line reports a FAIL.
 */
package standin.server;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 23: the self test, run with -Dcrux.srvtest=true (its own surefire execution). */
class SelfTestRunTest {

    @Test
    void everyStepTheStandInSupportsPasses(@TempDir Path root) throws Exception {
        // The property is set only in the dedicated test run, and this assertion makes the test
        // fail at once without it.
        assertTrue(Boolean.getBoolean("crux.srvtest"));
        try (Rig r = new Rig(root, false)) {
            r.in("join Steve crux", "op Steve", "wait 2", "console crux selftest Nobody", "console crux selftest Steve");
            r.waitFor("[console] srvtest: no player Nobody", 1);
            r.waitFor("srvtest host done 0", 90);
            r.waitFor("srvtest event break OK", 1);
            r.waitFor("srvtest event death OK", 1);
            assertFalse(r.out.stream().anyMatch(l -> l.contains(" FAIL")), "no step fails");
        }
    }
}
