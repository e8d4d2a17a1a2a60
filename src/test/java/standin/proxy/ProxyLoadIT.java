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
        try (ProxyRun p = new ProxyRun(root, "StaffChat", null)) {
            p.waitFor("Enabled plugin Crux version 1.0.0", 20);
            p.waitFor("Enabled plugin StaffChat", 5);
        }
        Path data = root.resolve("plugins/Crux");
        JsonObject cfg = Store.read(data.resolve("config.json"));
        assertTrue(cfg.has("queue") && cfg.has("antibot"), cfg.toString());
        assertTrue(Store.bool(cfg.getAsJsonObject("staffchat"), "enabled", false), "the user's value stays on");
        assertEquals("{\"staffchat\":\"StaffChat\"}", Store.read(data.resolve("auto-off.json")).toString());
        assertTrue(data.resolve("crux.properties").toFile().exists());
    }
}
