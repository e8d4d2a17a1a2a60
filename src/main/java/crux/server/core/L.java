package crux.server.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tiny translation store: bundled language packs, overridable and extensible through
 * {@code <dataDir>/lang/<code>.json}. The active language comes from {@code config.json}'s
 * {@code "language"} field.
 */
public final class L {

    /**
     * Matched against raw text, not parsed JSON, and only lowercase xx_xx codes match. Anything
     * else keeps the current language.
     */
    private static final Pattern LANG = Pattern.compile("\"language\"\\s*:\\s*\"([a-z]{2}_[a-z]{2})\"");
    private static final String[] BUNDLED = {"ko_kr", "en_us", "de_de", "fr_fr", "ja_jp"};

    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();
    /**
     * init does not reset this, so a config without a language keeps the previous value.
     */
    private static volatile String lang = "ko_kr";
    private static volatile Path dir;

    private L() {
    }

    /** Bind to a data dir: read the language, export the bundled packs the first time, reset the cache. */
    public static void init(Path dir) {
        L.dir = dir;
        // Cleared before reading so packs are loaded again from the new data dir.
        CACHE.clear();
        try {
            Path cfg = dir.resolve("config.json");
            if (Files.exists(cfg)) {
                Matcher m = LANG.matcher(Files.readString(cfg));
                if (m.find()) lang = m.group(1);
            }
            Path ld = dir.resolve("lang");
            Files.createDirectories(ld);
            for (String code : BUNDLED) {
                Path f = ld.resolve(code + ".json");
                // Existing files are left alone so user edits survive restarts.
                if (Files.exists(f)) continue; // keep existing copies
                try (InputStream in = L.class.getResourceAsStream("/crux-lang/" + code + ".json")) {
                    if (in != null) Files.copy(in, f);
                }
            }
        } catch (Exception ignored) {
            // Language setup is best-effort.
        }
    }

    public static String lang() {
        return lang;
    }

    /** Translate a key: active language → English → Korean → the key itself. */
    public static String t(String key) {
        String v = file(lang).get(key);
        // English is skipped for Korean languages. Example: "ja_jp" tries ja_jp, then en_us, then
        // ko_kr.
        if (v == null && !lang.startsWith("ko")) v = file("en_us").get(key);
        if (v == null) v = file("ko_kr").get(key);
        return v == null ? key : v;
    }

    private static Map<String, String> file(String code) {
        // Empty maps are cached too, so a missing pack is not looked up again until the next init.
        return CACHE.computeIfAbsent(code, L::load);
    }

    private static Map<String, String> load(String code) {
        Map<String, String> out = new ConcurrentHashMap<>();
        try (InputStream in = L.class.getResourceAsStream("/crux-lang/" + code + ".json")) {
            // Bundled strings go in first.
            if (in != null) read(new String(in.readAllBytes(), StandardCharsets.UTF_8), out);
        } catch (Exception ignored) {
        }
        Path d = dir;
        if (d != null) {
            try {
                Path f = d.resolve("lang").resolve(code + ".json");
                // The disk pack is read after the bundled one, so its keys override. Keys missing
                // on disk keep their bundled values.
                if (Files.exists(f)) read(Files.readString(f), out);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** Minimal flat-object reader: string keys to string values. Other values are skipped. */
    private static void read(String json, Map<String, String> out) {
        // Scans quote to quote, so keys in nested objects are stored as if top-level.
        int i = 0, n = json.length();
        while (i < n) {
            int q = json.indexOf('"', i);
            if (q < 0) break;
            StringBuilder key = new StringBuilder();
            i = str(json, q + 1, key);
            int colon = json.indexOf(':', i);
            if (colon < 0) break;
            int v = colon + 1;
            while (v < n && Character.isWhitespace(json.charAt(v))) v++;
            if (v < n && json.charAt(v) == '"') {
                StringBuilder val = new StringBuilder();
                i = str(json, v + 1, val);
                out.put(key.toString(), val.toString());
            } else {
                // Steps one character at a time past numbers, booleans or objects until the next
                // quote.
                i = v + 1; // a non-string value: step past one char and keep scanning
            }
        }
    }

    /** Reads a JSON string literal starting just after the opening quote; returns the index past the close. */
    private static int str(String s, int i, StringBuilder sb) {
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i++);
            if (c == '"') return i;
            if (c == '\\' && i < n) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        // Needs four hex digits. A malformed escape throws out of read, and load
                        // keeps the entries read before it.
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    // Covers \", \\ and \/ by appending the escaped character itself.
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        // An unterminated string ends at the input length, so the caller's scan stops.
        return i;
    }
}
