/*
 * Starts StandInProxy in a child JVM, writes command lines to its stdin, and collects its merged
 * stdout and stderr on a daemon thread into out and the optional sink. waitFor polls the same way
 * Rig does; close sends stop and gives the process 30 seconds before killing it.
 */
package standin.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helper: the stand-in proxy as the README starts it, in its own JVM with the packaged jar. */
final class ProxyRun implements AutoCloseable {
    final List<String> out = Collections.synchronizedList(new ArrayList<>());
    final Process process;
    private final OutputStream in;

    ProxyRun(Path root, String plugins, List<String> sink) throws Exception {
        List<String> cp = new ArrayList<>();
        // Copies the test classpath but drops the main classes directory and any crux-*.jar:
        // target/classes is dropped, target/test-classes is kept.
        for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
            if ((!e.endsWith("classes") || e.endsWith("test-classes")) && !e.matches(".*crux-[^/]*\\.jar")) cp.add(e);
        // Root, the plugin list and crux.api reach the child as system properties; stderr is
        // merged into stdout.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.root=" + root, "-Dstandin.plugins=" + plugins, "-Dcrux.api=" + System.getProperty("crux.api"),
                "-cp", String.join(File.pathSeparator, cp), "standin.proxy.StandInProxy")
                .redirectErrorStream(true).start();
        in = process.getOutputStream();
        // Reads until the child's output closes; any exception ends the reader silently, and as a
        // daemon it never keeps the test JVM alive.
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) { out.add(l); if (sink != null) sink.add(l); }
            } catch (Exception ignored) { }
        });
        t.setDaemon(true);
        t.start();
    }

    ProxyRun in(String... lines) throws Exception {
        // Each line is newline-terminated, and the stream is flushed once after the batch.
        for (String l : lines) in.write((l + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        return this;
    }

    static String waitFor(List<String> out, String text, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            synchronized (out) { for (String l : out) if (l.contains(text)) return l; }
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        return fail("no line with \"" + text + "\" in:\n" + String.join("\n", out));
    }

    String waitFor(String text, int seconds) { return waitFor(out, text, seconds); }

    /** Sends stop and waits for the proxy to end. */
    @Override public void close() throws Exception {
        // stop is only sent to a live process, and errors from a closed pipe are ignored.
        if (process.isAlive()) try { in("stop"); in.close(); } catch (Exception ignored) { }
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
