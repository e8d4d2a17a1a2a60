/*
 * Gathers the JSON helpers the rest of the code uses: typed getters that fall back to a default
 * instead of throwing, obj and arr that create and attach missing children, whole-file read and
 * write, defaults for filling in missing settings, and the § colour code helpers used for chat
 * text and for stripping codes before text is relayed.
 */
package crux.server.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.regex.Pattern;

/** JSON files and values: typed reads with defaults, safe writes, and colour codes. */
public final class Store {
    /**
     * Pretty-printed, with HTML escaping off so characters such as < and = are written as they
     * are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Matches & before a hex digit or one of k to o and r, in either case; other letters after &
     * are left alone.
     */
    private static final Pattern AMP = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /**
     * A § with the character after it, if any; DOTALL lets that character be a line break too.
     */
    private static final Pattern SECTION = Pattern.compile("§.?", Pattern.DOTALL);

    private Store() { }

    /** The string at {@code key}, or {@code def} when missing or not a string. */
    public static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        // A null object, missing key, JSON null or value of another type all yield def; {"n":5}
        // read as a string gives def.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : def;
    }

    /** The number at {@code key}, or {@code def} when missing or not a number. */
    public static long num(JsonObject o, String key, long def) {
        JsonElement e = o == null ? null : o.get(key);
        // A numeric string such as "5" is not a number here and gives def.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsLong() : def;
    }

    /** The boolean at {@code key}, or {@code def} when missing or not a boolean. */
    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : def;
    }

    /** The child object; a missing or mistyped one is replaced by a new one attached to the parent. */
    public static JsonObject obj(JsonObject parent, String key) {
        // parent must not be null. The new child is attached, so writes into it land in the
        // parent; a mistyped value such as "roles": 3 is overwritten.
        JsonElement e = parent.get(key);
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        JsonObject o = new JsonObject();
        parent.add(key, o);
        return o;
    }

    /** The child array; a missing or mistyped one is replaced by a new one attached to the parent. */
    public static JsonArray arr(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        JsonArray a = new JsonArray();
        parent.add(key, a);
        return a;
    }

    /** The file's object; an empty one when the file is missing or unreadable. */
    public static JsonObject read(Path file) {
        try {
            if (Files.isRegularFile(file)) {
                // An IO or parse error, or a top level that is not an object, falls through to an
                // empty object, so callers cannot tell a missing file from a broken one.
                JsonElement e = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            }
        } catch (IOException | RuntimeException ignored) {
            // unreadable: start empty
        }
        return new JsonObject();
    }

    /** Writes pretty JSON through a temp file and a move; failures are only printed. */
    public static void write(Path file, JsonElement value) {
        try {
            Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            // The temp file sits in the target's directory so the move stays on one file system.
            Path tmp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            try {
                // Readers see the old file or the complete new one; where an atomic move is
                // unsupported a plain replacing move follows.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            // Errors go only to stderr; the caller is not told the write failed.
            System.err.println("[Crux] cannot write " + file + ": " + e);
        }
    }

    /** Adds every key of {@code defaults} that {@code target} lacks, recursing into objects. */
    public static void defaults(JsonObject target, JsonObject defaults) {
        for (Map.Entry<String, JsonElement> e : defaults.entrySet()) {
            JsonElement have = target.get(e.getKey());
            // Only absent keys are added, as copies; an existing value of another type is kept.
            // Target {"a":{"x":1}} with defaults {"a":{"x":2,"y":3},"b":true} becomes
            // {"a":{"x":1,"y":3},"b":true}.
            if (have == null) target.add(e.getKey(), e.getValue().deepCopy());
            else if (have.isJsonObject() && e.getValue().isJsonObject())
                defaults(have.getAsJsonObject(), e.getValue().getAsJsonObject());
        }
    }

    /** {@code &c} style codes to {@code §c}. */
    public static String color(String s) {
        // "&aHi" gives "§aHi"; null stays null.
        return s == null ? null : AMP.matcher(s).replaceAll("§$1");
    }

    /** Drops each {@code §} code. */
    public static String strip(String s) {
        // "§aHi§" gives "Hi", since a lone trailing § also matches.
        return s == null ? null : SECTION.matcher(s).replaceAll("");
    }
}
