/*
 * Exercises Store's JSON helpers: obj and arr swap a missing or wrongly typed child for a new
 * container attached to the parent, the typed getters fall back to their default on a wrong type,
 * defaults merges a template in deeply by copying it, read gives an empty object for an absent or
 * broken file, and color and strip handle & and § codes.
 */
package crux.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StoreTest {

    @Test
    void missingOrMistypedChildrenAreAttachedSoWritesPersist() {
        JsonObject root = JsonParser.parseString("{\"a\":5,\"list\":\"x\"}").getAsJsonObject();
        // "a" holds a number, so obj replaces it with a new object under the same key; the string
        // check below shows the write reached root.
        Store.obj(root, "a").addProperty("k", 1);
        Store.arr(root, "list").add("e");
        Store.arr(root, "fresh").add(2);
        assertEquals("{\"a\":{\"k\":1},\"list\":[\"e\"],\"fresh\":[2]}", root.toString());
        // After the swaps "a" is an object and "list" is an array, so the string and number
        // getters return their defaults.
        assertEquals("d", Store.str(root, "a", "d"));
        assertEquals(7, Store.num(root, "list", 7));
        assertTrue(Store.bool(root, "missing", true));
    }

    @Test
    void defaultsFillNestedKeysAndKeepPresentValues() {
        JsonObject cfg = JsonParser.parseString("{\"tab\":{\"enabled\":true},\"x\":1}").getAsJsonObject();
        JsonObject def = JsonParser.parseString("{\"tab\":{\"enabled\":false,\"header\":\"h\"},\"x\":2,\"y\":{\"z\":3}}").getAsJsonObject();
        Store.defaults(cfg, def);
        assertEquals("{\"tab\":{\"enabled\":true,\"header\":\"h\"},\"x\":1,\"y\":{\"z\":3}}", cfg.toString());
        cfg.getAsJsonObject("y").addProperty("z", 9);
        assertEquals(3, def.getAsJsonObject("y").get("z").getAsInt(), "defaults are copied, not shared");
    }

    @Test
    void readAndWriteRoundTripAndSurviveBadFiles(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("mail/a.json");
        // Reading a file whose directory does not exist yet gives an empty object; the write below
        // has to create the mail directory.
        assertEquals(0, Store.read(f).size());
        JsonObject o = new JsonObject();
        o.addProperty("t", "<b>&");
        Store.write(f, o);
        assertTrue(Files.readString(f).contains("\"<b>&\""));
        assertEquals(o, Store.read(f));
        Files.writeString(f, "{broken");
        assertEquals(0, Store.read(f).size());
    }

    @Test
    void colorCodesTurnIntoSectionCodesAndStripRemovesThem() {
        // Only & followed by a valid code letter, in either case, is turned into §; the lone & and
        // &z stay as written.
        assertEquals("§cRed §LBold & &zplain", Store.color("&cRed &LBold & &zplain"));
        assertEquals("Red Bold", Store.strip("§cRed §lBold"));
        // A trailing § with no code letter after it is dropped.
        assertEquals("end", Store.strip("end§"));
    }
}
