/*
 * Loads crux.properties into one Properties snapshot that the flag, welcome and block-list readers
 * share, tracks each player's last reported client brand by lowercased name, and turns the policy
 * into JSON handed to Platform.setTeam under "crux_policy" or "crux_notice". Until load runs,
 * props is empty, so every flag reads true, welcome reads empty and nothing is blocked. command
 * ties the parts together: reload calls load then publish, notice calls notice, and users and
 * features read the brand map and the snapshot.
 */
package crux.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import crux.server.core.Store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client policy shared by the proxy and the backend: crux.properties (welcome text, relay
 * switches, the client features asked off), the client brands seen, and the policy commands.
 */
public final class CruxServerCore {

    /** What the policy needs from the program that loads it. */
    public interface Platform {
        void log(String message);
        /** Run {@code task} once after {@code seconds}; on a game server, on the server thread. */
        void later(int seconds, Runnable task);
        /** Hand team data to the clients. */
        void setTeam(String team, String json);
    }

    /**
     * Prefix on every line command returns: the red tag, then white text, in § colour codes.
     */
    private static final String P = "§c[Crux] §f";
    /**
     * Substring a brand must contain to count as a project client; "fabric+crux/1.2" does,
     * "vanilla" does not.
     */
    private static final String MARK = "+crux/";

    private final Platform platform;
    private final Path file;
    /**
     * Only picks the header of a newly written file, "Crux proxy policy" or "Crux server policy".
     */
    private final boolean proxy;
    /**
     * Lowercased player name to the last brand that player reported, project client or not; quit
     * removes the entry.
     */
    private final Map<String, String> brands = new ConcurrentHashMap<>();
    /**
     * Replaced whole by load and never edited in place, so a reader sees either the old or the new
     * settings, not a mix.
     */
    private volatile Properties props = new Properties();

    public CruxServerCore(Platform platform, Path propertiesFile, boolean proxy) {
        this.platform = platform;
        this.file = propertiesFile;
        this.proxy = proxy;
    }

    /** Reads crux.properties, writing it with the defaults first when it is missing. */
    public void load() {
        // Defaults go in before reading, so a key missing from the file keeps its default;
        // Properties.load only overwrites keys it finds.
        Properties p = new Properties();
        p.setProperty("welcome", "");
        p.setProperty("chunkCache", "true");
        p.setProperty("seedTerrain", "true");
        p.setProperty("terrainGen", "true");
        p.setProperty("block", "");
        p.setProperty("from", "");
        try {
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
            } else {
                // Parent directories are created first so the first write on a fresh install does
                // not fail.
                Files.createDirectories(file.toAbsolutePath().getParent());
                try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    // Only a missing file is written; an existing one is never rewritten, so keys
                    // it lacks exist in memory only, as defaults.
                    p.store(w, "Crux " + (proxy ? "proxy" : "server") + " policy");
                }
            }
        } catch (IOException e) {
            // A read or write failure is only logged; the in-memory settings still replace the old
            // ones below.
            platform.log("[Crux] crux.properties: " + e);
        }
        props = p;
    }

    public boolean chunkCache() { return flag("chunkCache"); }
    public boolean seedTerrain() { return flag("seedTerrain"); }
    public boolean terrainGen() { return flag("terrainGen"); }

    /** The welcome text for project clients, {@code &} codes turned into {@code §}; never null. */
    public String welcome() {
        // Trimmed before colouring, so a value of " &aHi " gives "§aHi".
        return Store.color(props.getProperty("welcome", "").trim());
    }

    private boolean flag(String key) {
        // A missing key counts as true; any value other than true, in any case, counts as false,
        // so "yes" or "1" turns the feature off.
        return Boolean.parseBoolean(props.getProperty(key, "true").trim());
    }

    private List<String> blocked() {
        List<String> l = new ArrayList<>();
        // Split on commas, blank pieces dropped and the rest trimmed: "zoom, minimap,," gives
        // [zoom, minimap].
        for (String s : props.getProperty("block", "").split(","))
            if (!s.isBlank()) l.add(s.trim());
        return l;
    }

    // ---- client brands ----

    /** Records a player's client brand; true when it marks a project client. */
    public boolean brand(String name, String brand) {
        // A null name or brand records nothing and reports no project client.
        if (name == null || brand == null) return false;
        // Lowercased with Locale.ROOT so Steve and STEVE share one entry whatever the default
        // locale is.
        brands.put(name.toLowerCase(Locale.ROOT), brand);
        return brand.contains(MARK);
    }

    public String brandOf(String name) {
        return name == null ? null : brands.get(name.toLowerCase(Locale.ROOT));
    }

    public boolean isCruxPlayer(String name) {
        // Goes by the stored brand, so a player who never sent one, or has quit, is not a project
        // client.
        String b = brandOf(name);
        return b != null && b.contains(MARK);
    }

    public void quit(String name) {
        if (name != null) brands.remove(name.toLowerCase(Locale.ROOT));
    }

    /** A brand plugin message: a VarInt length, then UTF-8; null when malformed. */
    public static String readBrand(byte[] data) {
        if (data == null) return null;
        // len collects seven bits per byte, lowest group first; shift is where the next group
        // lands.
        int len = 0, i = 0, shift = 0;
        while (true) {
            // Running out of bytes mid-number, or needing a sixth byte (shift 35), makes the
            // length malformed.
            if (i >= data.length || shift > 28) return null;
            byte b = data[i++];
            len |= (b & 0x7F) << shift;
            // A clear top bit ends the VarInt. Example: bytes 0xC8 0x01 give 72 | (1 << 7) = 200,
            // and the text starts at index 2.
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        // A fifth byte can push len negative; comparing with the bytes left, rather than adding i
        // to len, keeps the check free of overflow. Bytes after the string are ignored.
        if (len < 0 || len > data.length - i) return null;
        return new String(data, i, len, StandardCharsets.UTF_8);
    }

    /** A complete JSON string literal, quotes included. */
    public static String quote(String s) {
        // JsonPrimitive's toString escapes quotes and backslashes and adds the surrounding quotes;
        // null gives the empty literal "".
        return new JsonPrimitive(s == null ? "" : s).toString();
    }

    // ---- team data ----

    /** Hands the blocked feature list to project clients. */
    public void publish() {
        // Builds e.g. {"block":["zoom","minimap"],"from":"Net"}; with no block key the array is
        // empty and from is the empty string.
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        blocked().forEach(a::add);
        o.add("block", a);
        o.addProperty("from", props.getProperty("from", ""));
        platform.setTeam("crux_policy", o.toString());
    }

    /** Hands a notice to project clients. */
    public void notice(String text) {
        JsonObject o = new JsonObject();
        // Null text goes out as an empty string; the notice reaches clients only through the
        // platform's team data, not chat.
        o.addProperty("text", text == null ? "" : text);
        platform.setTeam("crux_notice", o.toString());
    }

    /** The {@code crux:main} payload that carries a notice from the proxy to a backend. */
    public static byte[] proxyNotice(String text) {
        // For "hi" the bytes are {"t":"notice","text":"hi"} in UTF-8; the t field names the
        // message kind.
        JsonObject o = new JsonObject();
        o.addProperty("t", "notice");
        o.addProperty("text", text == null ? "" : text);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    // ---- commands ----

    /** users, features, notice, reload; plain lines, never throws. */
    public List<String> command(String[] args, List<String> onlineNames) {
        List<String> out = new ArrayList<>();
        try {
            // The subcommand matches in any case; no arguments select the usage line.
            String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            switch (sub) {
                case "users" -> {
                    List<String> crux = new ArrayList<>();
                    // Only the names the caller passes are counted, whatever the brand map still
                    // holds.
                    for (String n : onlineNames) if (isCruxPlayer(n)) crux.add(n);
                    out.add(P + crux.size() + " of " + onlineNames.size() + " online players use the Crux client.");
                    for (String n : crux) out.add(P + n + " §7" + brandOf(n));
                }
                case "features" -> {
                    List<String> b = blocked();
                    if (b.isEmpty()) out.add(P + "No client features are blocked.");
                    else {
                        out.add(P + "Blocked client features: " + String.join(", ", b));
                        String from = props.getProperty("from", "");
                        if (!from.isEmpty()) out.add(P + "From: " + from);
                    }
                }
                case "notice" -> {
                    // Everything after the subcommand, joined by single spaces; Math.min keeps the
                    // range valid even for an empty args array.
                    String text = String.join(" ", Arrays.copyOfRange(args, Math.min(1, args.length), args.length)).trim();
                    if (text.isEmpty()) out.add(P + "Usage: /crux notice <text>");
                    else {
                        notice(text);
                        // The count is the online project clients among the given names, not a
                        // delivery confirmation; setTeam was called once regardless.
                        int n = 0;
                        for (String name : onlineNames) if (isCruxPlayer(name)) n++;
                        out.add(P + "Notice sent to " + n + " Crux client(s).");
                    }
                }
                case "reload" -> {
                    // load comes first so publish sends the block list and from value just read.
                    load();
                    publish();
                    out.add(P + "crux.properties reloaded.");
                }
                default -> out.add(P + "Usage: /crux <users|features|notice <text>|reload>");
            }
        } catch (RuntimeException e) {
            // Any runtime failure, a null args or onlineNames included, ends as one error line
            // rather than an exception; lines gathered before it stay in the list.
            out.add(P + "Error: " + e.getMessage());
        }
        return out;
    }
}
