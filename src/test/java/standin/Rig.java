/*
 * Runs a StandInServer in this JVM, and a StandInWeb when asked, with every output line from both
 * collected into one list that the query methods scan. Tests feed commands with in, then check
 * with waitFor, saw, count or last; close stops the server if it is still running and stops the
 * web service. config has to be called before the constructor so the plugin finds the file when it
 * starts.
 */
package standin;

import standin.server.StandInServer;
import standin.web.StandInWeb;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

/** Test helper: the stand-in server (and, when asked, the stand-in web service), their output in one list. */
public final class Rig implements AutoCloseable {
    /**
     * Written to by the server and web threads; iterating a synchronized list needs its lock held,
     * which is why every reader below wraps it in synchronized (out).
     */
    public final List<String> out = Collections.synchronizedList(new ArrayList<>());
    public final Path data;
    public final StandInServer server;
    public StandInWeb web;

    public Rig(Path root, boolean withWeb, String... plugins) throws Exception {
        data = root.resolve("plugins/Crux");
        // The web service is started before the server, so it is already up when the server
        // starts.
        if (withWeb) web = web(out);
        server = new StandInServer(root, data, List.of(plugins), out::add);
        server.start();
    }

    /** The stand-in web service on the port of -Dcrux.api, started, printing into {@code out}. */
    public static StandInWeb web(List<String> out) throws Exception {
        // Only the port of the crux.api URI is used; the web words file path is relative to the
        // working directory.
        StandInWeb web = new StandInWeb(URI.create(System.getProperty("crux.api")).getPort(), Path.of("stubs/web-words.json"), out::add);
        web.start();
        return web;
    }

    /** Input lines to the server. */
    public Rig in(String... lines) {
        for (String l : lines) server.input(l);
        return this;
    }

    /** The first line from {@code from} on that contains {@code text}, waiting up to {@code seconds}. */
    public String waitFor(String text, int seconds) {
        // Polls every 50 ms until the deadline, scanning the whole list each time, so a line
        // printed before this call also matches. An interrupt ends the wait early and leads to the
        // failure below.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            synchronized (out) { for (String l : out) if (l.contains(text)) return l; }
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        // fail throws, so this return only satisfies the compiler; the message dumps all output so
        // far.
        return fail("no line with \"" + text + "\" in:\n" + String.join("\n", out));
    }

    /** How many output lines equal {@code line}. */
    public long count(String line) {
        synchronized (out) { return out.stream().filter(line::equals).count(); }
    }

    /** Writes the plug-in's config.json under {@code root} before a start. */
    public static void config(Path root, String json) {
        crux.server.core.Store.write(root.resolve("plugins/Crux/config.json"), com.google.gson.JsonParser.parseString(json));
    }

    /** The last output line that starts with {@code prefix}. */
    public String last(String prefix) {
        // reduce keeps the last match; orElseThrow throws NoSuchElementException when no line has
        // the prefix.
        synchronized (out) { return out.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElseThrow(); }
    }

    public boolean saw(String text) {
        synchronized (out) { for (String l : out) if (l.contains(text)) return true; }
        return false;
    }

    @Override public void close() {
        // The running check skips stop when the server has already stopped.
        if (server.running()) server.stop();
        if (web != null) web.stop();
    }
}
