package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;

/**
 * A durable record of what players reported, stored in reports.json.
 *
 * The same record is what the web panel reads, and what is updated when a
 * case is resolved.
 */
public final class ReportLog {

    /** Number of reports kept; older ones are dropped. */
    private static final int KEEP = 300;

    private final Path file;
    private JsonObject data;
    private long nextId;

    /**
     * All public methods are synchronized, so ids and the list change under one lock.
     */
    ReportLog(Path dataDir) {
        this.file = dataDir.resolve("reports.json");
        this.data = Store.read(file);
        // Continue the id sequence rather than reusing ids after a restart.
        for (JsonElement e : list()) if (e.isJsonObject())
            nextId = Math.max(nextId, Store.num(e.getAsJsonObject(), "id", 0));
    }

    private JsonArray list() {
        // Repairs a missing or non-array list in memory. It is persisted on the next save.
        if (!data.has("list") || !data.get("list").isJsonArray()) data.add("list", new JsonArray());
        return data.getAsJsonArray("list");
    }

    /** Record a report. Returns its id. */
    public synchronized long add(String reporter, String target, String targetUuid, String reason, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ++nextId);
        o.addProperty("at", System.currentTimeMillis() / 1000);
        o.addProperty("reporter", reporter);
        o.addProperty("target", target);
        o.addProperty("targetUuid", targetUuid);
        o.addProperty("reason", reason);
        o.addProperty("detail", detail);
        o.addProperty("status", "open"); // open | ignored | kicked | banned

        JsonArray items = list();
        // Appended in id order, and the oldest entries are dropped from the front: the 301st
        // report removes the first.
        items.add(o);
        while (items.size() > KEEP) items.remove(0);
        // Written to disk on every add.
        save();
        return nextId;
    }

    /** Resolve a report. Returns true if it existed. */
    public synchronized boolean resolve(long id, String status, String by) {
        // Only the first matching id is updated. Resolving again overwrites status, by and doneAt.
        for (JsonElement e : list()) {
            JsonObject o = e.getAsJsonObject();
            if (Store.num(o, "id", -1) != id) continue;
            o.addProperty("status", status);
            o.addProperty("by", by);
            o.addProperty("doneAt", System.currentTimeMillis() / 1000);
            save();
            return true;
        }
        return false;
    }

    public synchronized JsonObject find(long id) {
        for (JsonElement e : list())
            if (e.isJsonObject() && Store.num(e.getAsJsonObject(), "id", -1) == id)
                return e.getAsJsonObject().deepCopy();
        return null;
    }

    public synchronized JsonArray recent(int n) {
        JsonArray items = list();
        JsonArray out = new JsonArray();
        // Newest first, at most n entries. n ≤ 0 gives an empty array.
        for (int i = items.size() - 1; i >= 0 && out.size() < n; i--) out.add(items.get(i).deepCopy());
        return out;
    }

    private void save() {
        Store.write(file, data);
    }
}
