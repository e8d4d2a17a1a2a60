package standin.proxy;

import com.google.gson.JsonObject;
import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Job 29: the stand-in proxy loads the packaged jar through bungee.yml. */
class ProxyLoadIT {

    /** Runs the stand-in proxy as the README starts it, feeding it {@code input}; returns its output. */
    static String run(Path root, String plugins, String input) throws Exception {
        List<String> cp = new ArrayList<>();
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            if (!e.endsWith("classes") || e.endsWith("test-classes")) if (!e.matches(".*crux-[^/]*\\.jar")) cp.add(e);
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.root=" + root, "-Dstandin.plugins=" + plugins,
                "-cp", String.join(File.pathSeparator, cp), "standin.proxy.StandInProxy")
                .redirectErrorStream(true).start();
        p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void thePackagedJarLoadsWithDefaultsAndAutoOff(@TempDir Path root) throws Exception {
        String out = run(root, "StaffChat", "stop\n");
        assertTrue(out.contains("Enabled plugin Crux version 1.0.0"), out);
        assertTrue(out.contains("Enabled plugin StaffChat"), out);
        Path data = root.resolve("plugins/Crux");
        JsonObject cfg = Store.read(data.resolve("config.json"));
        assertTrue(cfg.has("queue") && cfg.has("antibot"), cfg.toString());
        assertTrue(Store.bool(cfg.getAsJsonObject("staffchat"), "enabled", false), "the user's value stays on");
        assertEquals("{\"staffchat\":\"StaffChat\"}", Store.read(data.resolve("auto-off.json")).toString());
        assertTrue(data.resolve("crux.properties").toFile().exists());
    }
}
