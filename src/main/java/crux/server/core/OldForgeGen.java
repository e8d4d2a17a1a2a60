/*
 * Builds, once, a read-only list of "kind:className" entries naming mod classes that take part in
 * world generation on older Forge runtimes, found purely through reflection. parts() caches what
 * read() returns. read() walks four sources in order: the generator registry, the listener maps of
 * the terrain and ore buses, the per-event listener arrays on the main bus, and the biome
 * manager's per-type lists. Every class name goes through add(), which drops platform and
 * own-package names and caps the set at 64. Each source is wrapped so that a failed lookup or link
 * just skips it, but a missing registry class or field ends the scan with an empty list.
 */
package crux.server.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lista, por reflexão e só leitura, os geradores de mundo de mods no Forge antigo.
 * Tudo é resolvido por nome: se faltar classe/campo, a lista fica menor ou vazia.
 *
 * De onde sai a lista:
 *  - o registro de geradores do Forge (GameRegistry.worldGenerators);
 *  - os listeners dos buses TERRAIN_GEN_BUS e ORE_GEN_BUS;
 *  - os listeners de populate/decorate do EVENT_BUS, via ListenerList;
 *  - os biomas registrados no BiomeManager.
 * Classes do Forge, do Minecraft e do próprio Crux ficam de fora.
 */
public final class OldForgeGen {
    /**
     * False only when CRUX_SEED_MODGEN equals "off", ignoring case; equalsIgnoreCase(null) is
     * false, so an unset variable leaves it true.
     */
    static final boolean ALLOW =
            !"off".equalsIgnoreCase(System.getenv("CRUX_SEED_MODGEN"));

    private OldForgeGen() {}

    /**
     * Matched with startsWith, so each prefix also excludes every subpackage beneath it.
     */
    private static final String[] OURS = {
            "net.minecraftforge.", "cpw.mods.fml.", "net.minecraft.", "crux.", "gg.crux."};

    /**
     * Null until the first parts() call stores the finished list.
     */
    private static volatile List<String> parts;

    /** Lista final ("kind:classe"), imutável; lida uma vez. */
    public static List<String> parts() {
        // The volatile field is read once into a local so the null check and the return use the
        // same reference.
        List<String> p = parts;
        // Copying the LinkedHashSet keeps source order and the de-duplication done by read().
        if (p == null) parts = p = Collections.unmodifiableList(new ArrayList<>(read()));
        return p;
    }

    private static Set<String> read() {
        Set<String> out = new LinkedHashSet<>();
        // Pacotes net.minecraftforge.fml e cpw.mods.fml: o primeiro que resolver.
        Class<?> gr = find("net.minecraftforge.fml.common.registry.GameRegistry",
                "cpw.mods.fml.common.registry.GameRegistry");
        // If neither package has GameRegistry, none of the other sources are tried.
        if (gr == null) return out;
        // 1) registro de geradores (worldGenerators).
        Field gens;
        try {
            gens = gr.getDeclaredField("worldGenerators");
        } catch (NoSuchFieldException | RuntimeException | LinkageError e) {
            // A missing worldGenerators field also ends the scan before the buses and biomes.
            return out; // campo ausente: lista vazia
        }
        try {
            // The field is static, so get(null) is used, after setAccessible in case it is not
            // public.
            gens.setAccessible(true);
            Object v = gens.get(null);
            // A value that is not a Collection adds nothing; null elements reach add() as null and
            // are dropped there.
            if (v instanceof Collection<?> c)
                for (Object g : c) add(out, "gen", g == null ? null : g.getClass().getName());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // This marker goes straight into the set, so neither the prefix filter nor the
            // 64-entry cap applies to it.
            out.add("gen:?");
        }
        // 2) buses TERRAIN/ORE_GEN; campos ausentes são pulados.
        Class<?> mf = find("net.minecraftforge.common.MinecraftForge");
        if (mf != null) {
            for (String bus : new String[]{"TERRAIN_GEN_BUS", "ORE_GEN_BUS"}) {
                try {
                    // The listener-map keys can be Class objects or handler instances, so the name
                    // is taken from whichever it is.
                    for (Object target : targets(mf.getField(bus).get(null)))
                        add(out, bus.startsWith("ORE") ? "ore" : "terrain",
                                target instanceof Class<?> c ? c.getName()
                                        : target.getClass().getName());
                } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* sem esse bus */ }
            }
            // 3) listeners de populate/decorate do bus principal; eventos que não
            // resolvem são pulados.
            try {
                Object main = mf.getField("EVENT_BUS").get(null);
                // busId() returns -1 when there is no busID field, and the check below then skips
                // every event.
                int id = busId(main);
                for (String ev : new String[]{"PopulateChunkEvent$Pre", "PopulateChunkEvent$Post",
                        "DecorateBiomeEvent$Pre", "DecorateBiomeEvent$Post",
                        "ChunkGeneratorEvent$ReplaceBiomeBlocks", "ChunkProviderEvent$ReplaceBiomeBlocks"}) {
                    // The '$' names are nested event classes in binary-name form.
                    Class<?> ec = find("net.minecraftforge.event.terraingen." + ev);
                    if (ec == null || id < 0) continue;
                    try {
                        for (Object l : listeners(ec, id)) add(out, "populate", owner(l));
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* barato, não vital */ }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* bus/ASM indisponível */ }
        }
        // 4) biomas registrados no BiomeManager.
        try {
            Class<?> bm = find("net.minecraftforge.common.BiomeManager");
            Class<?> bt = find("net.minecraftforge.common.BiomeManager$BiomeType");
            if (bm != null && bt != null && bt.isEnum()) {
                Method get = bm.getMethod("getBiomes", bt);
                for (Object type : bt.getEnumConstants()) {
                    Object list = get.invoke(null, type);
                    if (!(list instanceof Collection<?> c)) continue;
                    for (Object entry : c) {
                        // getField only sees public fields; because the try wraps all the loops,
                        // one entry without a public biome field ends the whole biome scan.
                        Field bf = entry.getClass().getField("biome");
                        Object b = bf.get(entry);
                        // Biomes whose classes sit under net.minecraft. are removed by add(), so
                        // only mod biome classes remain.
                        add(out, "biome", b == null ? null : b.getClass().getName());
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { /* sem gerência de biomas */ }
        return out;
    }

    /**
     * Example: kind "ore" with cls "mymod.gen.Ore" adds "ore:mymod.gen.Ore" while the set holds
     * fewer than 64 entries; "net.minecraft.world.Gen" is dropped.
     */
    private static void add(Set<String> out, String kind, String cls) {
        if (cls == null || cls.isEmpty()) return;
        for (String p : OURS) if (cls.startsWith(p)) return;
        if (out.size() < 64) out.add(kind + ":" + cls);
    }

    private static Class<?> find(String... names) {
        for (String n : names) {
            try {
                // initialize=false keeps static initializers from running; this class's own loader
                // is used to resolve the name.
                return Class.forName(n, false, OldForgeGen.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) { /* próximo nome */
            }
        }
        return null;
    }

    // ----- ListenerList ASM

    private static Collection<?> targets(Object bus) throws ReflectiveOperationException {
        if (bus == null) return Collections.emptyList();
        for (Field f : bus.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())
                    && Map.class.isAssignableFrom(f.getType()) && f.getName().equals("listeners")) {
                f.setAccessible(true);
                Object m = f.get(bus);
                return m instanceof Map<?, ?> map ? new ArrayList<>(map.keySet()) : Collections.emptyList();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns -1 as a sentinel when no non-static int field named busID is declared.
     */
    private static int busId(Object bus) throws ReflectiveOperationException {
        for (Field f : bus.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())
                    && f.getType() == int.class && f.getName().equals("busID")) {
                f.setAccessible(true);
                return f.getInt(bus);
            }
        }
        return -1;
    }

    private static List<Object> listeners(Class<?> event, int busId) throws ReflectiveOperationException {
        // The event class needs a no-arg constructor; if it has none, the exception reaches the
        // caller, which skips that event.
        Constructor<?> c = event.getDeclaredConstructor();
        c.setAccessible(true);
        Object e = c.newInstance();
        Object list = e.getClass().getMethod("getListenerList").invoke(e);
        // The listener array is taken for this bus's ID only.
        Object arr = list.getClass().getMethod("getListeners", int.class).invoke(list, busId);
        List<Object> out = new ArrayList<>();
        if (arr instanceof Object[] a)
            for (Object l : a) if (l != null && !(l instanceof Enum)) out.add(l); // ignora marcadores enum
        return out;
    }

    /**
     * Example: "ASM: mymod.Handler@1 onPopulate" becomes "mymod.Handler@1 onPopulate" after the
     * prefix is removed; '@' at index 13 comes before the space at 15, so the result is
     * "mymod.Handler".
     */
    private static String owner(Object o) {
        if (o == null) return null;
        if (o instanceof Class<?> c) return c.getName();
        String s = String.valueOf(o);
        if (s.startsWith("ASM: ")) {
            s = s.substring(5);
            if (s.startsWith("class ")) s = s.substring(6);
            int cut = s.length();
            for (char ch : new char[]{'@', ' '}) {
                int i = s.indexOf(ch);
                if (i >= 0 && i < cut) cut = i;
            }
            return s.substring(0, cut);
        }
        // Any listener whose text lacks the ASM prefix is named by its runtime class, which add()
        // may then drop as a platform class.
        return o.getClass().getName();
    }
}
