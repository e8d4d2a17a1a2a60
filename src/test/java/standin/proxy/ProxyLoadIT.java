/*
 * Starts the proxy with StaffChat and LiteBans loaded alongside Crux and checks that a ban still
 * kicks Alex and reports back to Steve. After the proxy has stopped, it reads the data folder:
 * config.json has the queue and antibot defaults, staffchat stays enabled, auto-off.json names the
 * plugin that took over each feature, and crux.properties exists.
 */
package standin.proxy;

import com.google.gson.JsonObject;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Job 29: the stand-in proxy loads the packaged jar through bungee.yml. */
class ProxyLoadIT {

    @Test
    void thePackagedJarLoadsWithDefaultsAndAutoOff(@TempDir Path root) throws Exception {
        try (ProxyRun p = new ProxyRun(root, "StaffChat,LiteBans", null)) {
            p.waitFor("Enabled plugin Crux version 1.0.0", 20);
            p.waitFor("Enabled plugin StaffChat", 5);
            p.in("join Steve", "perm Steve crux.admin", "join Alex", "chat Steve /crux ban Alex 1h griefing");
            p.waitFor("[kick Alex] p.acb64dc3griefing", 5); // moderation off: no login-refusal text, a kick's
            p.waitFor("[to Steve] [Crux] Alex p.9ee15941", 5);
        }
        // Read after the try block has closed the proxy, so the files are in their final state.
        Path data = root.resolve("plugins/Crux");
        JsonObject cfg = Store.read(data.resolve("config.json"));
        assertTrue(cfg.has("queue") && cfg.has("antibot"), cfg.toString());
        assertTrue(Store.bool(cfg.getAsJsonObject("staffchat"), "enabled", false), "the user's value stays on");
        assertEquals("{\"moderation\":\"LiteBans\",\"staffchat\":\"StaffChat\"}", Store.read(data.resolve("auto-off.json")).toString());
        assertTrue(data.resolve("crux.properties").toFile().exists());
    }
}
