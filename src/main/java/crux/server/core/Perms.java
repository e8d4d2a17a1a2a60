/*
 * Keeps group definitions, each player's group, personal nodes and last-known name in memory,
 * loaded from and written back to groups.json in the data directory. load() takes its switches
 * from a config object, then rebuilds all four maps from the file, seeding three default groups
 * when the file has none. Each mutator rewrites the whole file through save(). has() flattens a
 * player's nodes through nodes() and lets the last matching pattern decide. display() walks the
 * same group chain to pick a prefix and suffix. Group names, parents and nodes are lower-cased on
 * load, so lookups ignore case.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Grupos e permissões, guardados em groups.json.
 *
 * Resolução: nodes herdados dos grupos pais, depois os do grupo, depois os do
 * jogador; o último que casa vence ("-nó" revoga); "x.*" casa tudo abaixo de
 * x; "*" casa tudo; ops têm tudo por padrão (opsHaveAll).
 */
public final class Perms {
    private final Path file;

    /**
     * name is the lower-cased map key; perms and parents keep the order they were stored in.
     */
    public record Group(String name, String prefix, String suffix, int weight,
                        List<String> perms, List<String> parents) {
    }

    /**
     * A LinkedHashMap keeps the file's order, so save() writes the groups back in the same order.
     */
    private final Map<String, Group> groups = new LinkedHashMap<>();
    /**
     * save() writes only players found here, which is why setPerm() also adds an entry to this
     * map.
     */
    private final Map<UUID, String> userGroup = new LinkedHashMap<>();
    private final Map<UUID, List<String>> userPerms = new LinkedHashMap<>();
    private final Map<UUID, String> userName = new LinkedHashMap<>();
    private String defaultGroup = "default";
    private boolean opsHaveAll = true;
    private boolean enabled = true;

    public Perms(Path dataDir) {
        this.file = dataDir.resolve("groups.json");
    }

    // --- Persistência ----------------------------------------------------

    public void load(JsonObject cfg) {
        // These switches come from the config object passed in, not from groups.json.
        this.enabled = Store.bool(cfg, "enabled", true);
        this.opsHaveAll = Store.bool(cfg, "opsHaveAll", true);
        this.defaultGroup = Store.str(cfg, "defaultGroup", "default");
        JsonObject j = Store.read(file);
        // Clearing first means a reload replaces state instead of merging with it.
        groups.clear();
        userGroup.clear();
        userPerms.clear();
        userName.clear();

        JsonObject g = Store.obj(j, "groups");
        // The seeded groups go into the same JSON object and are parsed by the loop below, like
        // saved groups; admin inherits from helper, which inherits from default.
        if (g.size() == 0) {
            // Sem grupos salvos: cria os grupos padrão.
            g.add("default", group("", "", 0, List.of(), List.of()));
            g.add("helper", group(L.t("p.117e8935"), "", 10,
                    List.of("crux.kick", "crux.mute", "crux.warn", "crux.log", "crux.panel"),
                    List.of("default")));
            g.add("admin", group(L.t("p.dd0d875b"), "", 100, List.of("crux.*"), List.of("helper")));
        }
        for (Map.Entry<String, JsonElement> e : g.entrySet()) {
            if (!e.getValue().isJsonObject())
                continue;
            JsonObject o = e.getValue().getAsJsonObject();
            // Keys differing only in case collapse into one group, and the later one wins.
            groups.put(e.getKey().toLowerCase(), new Group(e.getKey().toLowerCase(),
                    Store.str(o, "prefix", ""), Store.str(o, "suffix", ""),
                    (int) Store.num(o, "weight", 0), list(Store.arr(o, "perms")), list(Store.arr(o, "parents"))));
        }
        for (Map.Entry<String, JsonElement> e : Store.obj(j, "users").entrySet()) {
            try {
                // An entry with a bad UUID or a value that is not an object lands in the catch and
                // is skipped.
                UUID id = UUID.fromString(e.getKey());
                JsonObject o = e.getValue().getAsJsonObject();
                // A missing group falls back to the default group as it is at load time.
                userGroup.put(id, Store.str(o, "group", defaultGroup).toLowerCase());
                userPerms.put(id, list(Store.arr(o, "perms")));
                String name = Store.str(o, "name", "");
                if (!name.isEmpty()) userName.put(id, name);
            } catch (Exception ignored) {
            }
        }
        // The file is read again so the seeded defaults are written only when it had no "groups"
        // key.
        if (!Store.read(file).has("groups"))
            save();
    }

    /**
     * Builds the JSON shape shared by the seeded defaults and save().
     */
    private static JsonObject group(String prefix, String suffix, int weight,
                                    List<String> perms, List<String> parents) {
        JsonObject o = new JsonObject();
        o.addProperty("prefix", prefix);
        o.addProperty("suffix", suffix);
        o.addProperty("weight", weight);
        JsonArray p = new JsonArray();
        perms.forEach(p::add);
        o.add("perms", p);
        JsonArray a = new JsonArray();
        parents.forEach(a::add);
        o.add("parents", a);
        return o;
    }

    private static List<String> list(JsonArray a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : a)
            l.add(e.getAsString().trim().toLowerCase());
        return l;
    }

    /**
     * Writes the whole file from memory; a player with no known name gets an empty string.
     */
    public synchronized void save() {
        JsonObject j = new JsonObject();
        JsonObject g = new JsonObject();
        for (Group x : groups.values())
            g.add(x.name(), group(x.prefix(), x.suffix(), x.weight(), x.perms(), x.parents()));
        j.add("groups", g);
        JsonObject u = new JsonObject();
        for (Map.Entry<UUID, String> e : userGroup.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", userName.getOrDefault(e.getKey(), ""));
            o.addProperty("group", e.getValue());
            JsonArray p = new JsonArray();
            userPerms.getOrDefault(e.getKey(), List.of()).forEach(p::add);
            o.add("perms", p);
            u.add(e.getKey().toString(), o);
        }
        j.add("users", u);
        Store.write(file, j);
    }

    // --- Consultas ---------------------------------------------------------

    public boolean enabled() {
        return enabled;
    }

    public Map<String, Group> groups() {
        return groups;
    }

    public String groupOf(UUID id) {
        // Falls back to the default group when the player has no entry or the assigned group no
        // longer exists.
        String g = userGroup.getOrDefault(id, defaultGroup);
        return groups.containsKey(g) ? g : defaultGroup;
    }

    public Group group(String name) {
        // A null name selects the default group.
        return groups.get(name == null ? defaultGroup : name.toLowerCase());
    }

    public synchronized void setGroup(UUID id, String name, String group) {
        // The group is not checked here; groupOf() falls back to the default if it is unknown.
        userGroup.put(id, group.toLowerCase());
        if (name != null)
            userName.put(id, name);
        save();
    }

    /** add=true adiciona o node ao jogador; add=false só remove o node e a sua negação. */
    public synchronized void setPerm(UUID id, String name, String node, boolean add) {
        // Copied because the List.of() fallback is immutable.
        List<String> l = new ArrayList<>(userPerms.getOrDefault(id, List.of()));
        // Both the grant and its negation are removed, so one node never appears twice; with
        // add=false the player falls back to group nodes.
        l.remove(node.toLowerCase());
        l.remove("-" + node.toLowerCase());
        if (add)
            l.add(node.toLowerCase());
        userPerms.put(id, l);
        userGroup.putIfAbsent(id, defaultGroup);
        if (name != null)
            userName.put(id, name);
        save();
    }

    /** Atualiza o nome salvo de quem já tem entrada em groups.json. */
    public synchronized void remember(UUID id, String name) {
        // Only players already known are updated, and an unchanged name does not trigger a
        // rewrite.
        if (!userGroup.containsKey(id) || name.equals(userName.get(id)))
            return;
        userName.put(id, name);
        save();
    }

    /** Nodes efetivos (herdados, do grupo, pessoais), na ordem de precedência. */
    public List<String> nodes(UUID id) {
        List<String> out = new ArrayList<>();
        collect(groupOf(id), out, new HashSet<>());
        // Personal nodes come last, so they override inherited and group nodes.
        out.addAll(userPerms.getOrDefault(id, List.of()));
        return out;
    }

    private void collect(String g, List<String> out, Set<String> seen) {
        // The seen set stops parent cycles and visits a shared ancestor only once.
        if (!seen.add(g))
            return;
        Group x = groups.get(g);
        if (x == null)
            return;
        // Parents are expanded before the group's own nodes, so a child group overrides its
        // ancestors.
        for (String p : x.parents())
            collect(p, out, seen);
        out.addAll(x.perms());
    }

    /**
     * Example: with nodes ["crux.*", "-crux.kick"], checking "crux.kick" matches first as true,
     * then as false, so the result is false; with no match at all, the result is the op flag.
     */
    public boolean has(UUID id, boolean op, String node) {
        if (op && opsHaveAll)
            return true;
        // When disabled, only ops pass.
        if (!enabled)
            return op;
        node = node.toLowerCase();
        Boolean r = null;
        for (String p : nodes(id)) {
            boolean neg = p.startsWith("-");
            String n = neg ? p.substring(1) : p;
            if (matches(n, node))
                r = !neg; // o último que casa vence
        }
        return r != null ? r : op;
    }

    /**
     * "crux.*" tests the prefix "crux.", so "crux.kick" matches but "crux" and "cruxx.kick" do
     * not.
     */
    static boolean matches(String pattern, String node) {
        return pattern.equals("*") || pattern.equals(node)
                || (pattern.endsWith(".*") && node.startsWith(pattern.substring(0, pattern.length() - 1)));
    }

    /** Grupo de maior peso com prefixo/sufixo definido, ou null. */
    public Group display(UUID id) {
        Group best = null;
        List<String> chain = new ArrayList<>();
        // The chain starts with the player's own group and then its ancestors.
        collectNames(groupOf(id), chain, new HashSet<>());
        for (String g : chain) {
            Group x = groups.get(g);
            if (x == null || (x.prefix().isEmpty() && x.suffix().isEmpty()))
                continue;
            // Strictly greater: on a tie, the group earlier in the chain stays.
            if (best == null || x.weight() > best.weight())
                best = x;
        }
        return best;
    }

    /**
     * Unlike collect(), each group is added before its parents.
     */
    private void collectNames(String g, List<String> out, Set<String> seen) {
        if (!seen.add(g))
            return;
        out.add(g);
        Group x = groups.get(g);
        if (x != null)
            for (String p : x.parents())
                collectNames(p, out, seen);
    }

    public Map<UUID, String> members() {
        // Returns the internal map itself, not a copy.
        return userGroup;
    }

    public String nameOf(UUID id) {
        // Without a saved name, the first eight characters of the UUID string are used, which is
        // its first hex block.
        return userName.getOrDefault(id, id.toString().substring(0, 8));
    }
}
