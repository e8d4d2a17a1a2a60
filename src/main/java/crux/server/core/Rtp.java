/*
 * Teleports a player to a random point in a ring around (0,0) in an allowed world, with a
 * per-player cooldown. load clamps the ring, cooldown and try count, and command checks the world
 * and cooldown, then records the use before passing candidate points and the safeGround test to
 * host.rtpSearch, finishing in its callback. The used map is shared by command, the callback and
 * resetCooldown. find is a direct variant that probes the host block by block and returns the
 * first point it accepts.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/** Телепорт в случайную точку кольца вокруг (0,0). */
final class Rtp implements Module {
    private boolean on;
    private int radius, minRadius, cooldown, tries;
    /**
     * An empty list means every world except Nether-like and End-like names is allowed.
     */
    private final List<String> worlds = new ArrayList<>();
    /** Когда игрок в последний раз рандомился — для кулдауна (id → epoch ms). */
    private final Map<UUID, Long> used = new HashMap<>();

    /** Обнулить кулдаун рандома для игрока. */
    void resetCooldown(UUID id) { used.remove(id); }

    /**
     * These are the settings load reads; load clamps each number, so an out-of-range value here is
     * limited there too.
     */
    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("radius", 3000);     // максимальное расстояние от (0,0)
        d.addProperty("minRadius", 300);   // ближняя кромка кольца
        d.addProperty("cooldownSeconds", 300);
        d.addProperty("tries", 12);        // сколько точек перебрать за один поиск
        d.add("worlds", new JsonArray());
        return d;
    }

    @Override public String id() { return "rtp"; }

    @Override public void load(JsonObject s, boolean enabled) {
        this.on = enabled;
        this.radius = (int) Math.max(100, Math.min(100000, Store.num(s, "radius", 3000)));
        // minRadius is clamped after radius, so it always stays at least 50 below it: radius 3000
        // with minRadius 5000 gives 2950, and a negative value gives 0.
        this.minRadius = (int) Math.max(0, Math.min(radius - 50, Store.num(s, "minRadius", 300)));
        this.cooldown = (int) Math.max(0, Math.min(86400, Store.num(s, "cooldownSeconds", 300)));
        this.tries = (int) Math.max(1, Math.min(40, Store.num(s, "tries", 12)));
        worlds.clear();
        // Names are stored as given, and allowed compares them exactly.
        for (JsonElement e : Store.arr(s, "worlds")) worlds.add(e.getAsString());
    }

    @Override public boolean on() { return on; }

    boolean allowed(String world) {
        // With a list the match is exact and case-sensitive; without one, only the lowercased name
        // is tested.
        if (!worlds.isEmpty()) return worlds.contains(world);
        // без списка — всё, кроме Нижнего мира и Края
        String w = world.toLowerCase(Locale.ROOT);
        // For example "world_nether" and "world_the_end" are refused, while "world" is allowed.
        return !w.contains("nether") && !w.contains("the_end") && !w.endsWith("_end");
    }

    /** Проходимая ли поверхность под ногами (пол, не «в траве/жидкости/огне»). */
    static boolean safeGround(String state) {
        // A null state and air never count as ground.
        if (state == null || Host.isAir(state)) return false;
        // Namespace and block properties are cut off, so "minecraft:water[level=0]" reduces to
        // "water" and is matched against BAD.
        String s = state.startsWith("minecraft:") ? state.substring(10) : state;
        int b = s.indexOf('[');
        if (b >= 0) s = s.substring(0, b);
        // Any leaves block is refused, whatever its wood type.
        if (s.contains("leaves")) return false;           // на листве не встанешь надёжно
        return !BAD.contains(s);
    }

    /** Блоки, после которых приземляться нельзя. */
    static final List<String> BAD = List.of("water", "lava", "magma_block", "cactus", "fire", "soul_fire",
            "campfire", "soul_campfire", "powder_snow", "sweet_berry_bush", "pointed_dripstone",
            "bubble_column", "kelp", "seagrass");

    /** Кандидаты точек (x, z) в кольце вокруг (0,0). */
    List<int[]> candidates() {
        var r = ThreadLocalRandom.current();
        List<int[]> out = new ArrayList<>();
        // Each try draws one independent point, so a search sees exactly tries candidates.
        for (int i = 0; i < tries; i++) {
            double ang = r.nextDouble(Math.PI * 2);
            // The square root spreads points evenly by area rather than crowding the inner edge:
            // with minRadius 300 and radius 3000, a draw of 0.25 gives 300 + 0.5 × 2700 = 1650.
            double dist = minRadius + Math.sqrt(r.nextDouble()) * (radius - minRadius); // равномерно по площади
            out.add(new int[] { (int) Math.round(Math.cos(ang) * dist), (int) Math.round(Math.sin(ang) * dist) });
        }
        return out;
    }

    /**
     * Синхронный поиск точки: берёт самый высокий блок в случайной точке кольца и проверяет,
     * что пол безопасен, а над ним два блока воздуха. Возвращает {@code {x, y, z}} или null.
     */
    int[] find(Host host, String world) {
        var r = ThreadLocalRandom.current();
        for (int i = 0; i < tries; i++) {
            double ang = r.nextDouble(Math.PI * 2);
            double dist = minRadius + Math.sqrt(r.nextDouble()) * (radius - minRadius);
            int x = (int) Math.round(Math.cos(ang) * dist);
            int z = (int) Math.round(Math.sin(ang) * dist);
            // y is treated as the top solid block, and the two blocks above it must be free.
            Integer y = host.highestY(world, x, z);
            if (y == null) continue; // высота неизвестна — пробуем следующую точку
            String ground = host.block(world, x, y, z);
            String feet = host.block(world, x, y + 1, z);
            String head = host.block(world, x, y + 2, z);
            if (!safeGround(ground)) continue;                       // вода/лава/кактус/огонь внизу
            // A null block state counts as blocked, the same as a solid one.
            if (feet == null || !Host.isAir(feet)) continue;
            if (head == null || !Host.isAir(head)) continue;
            // The returned y is one above the ground block, so the player stands on the floor.
            return new int[] { x, y + 1, z };
        }
        return null;
    }

    @Override public boolean command(Crux c, Sender s, String sub, String[] a) {
        if (!sub.equals("rtp")) return false;
        CPlayer p = s.player();
        // The console cannot be teleported, so it only gets a message.
        if (p == null) { s.send(L.t("p.62326261")); return true; }
        if (!allowed(p.world())) { p.send(L.t("p.b119ada6")); return true; }
        long now = System.currentTimeMillis();
        Long t = used.get(p.id());
        // The wait applies only when the cooldown is positive, an earlier use is recorded, the
        // time has not passed yet and the player lacks the bypass permission.
        if (cooldown > 0 && t != null && now - t < cooldown * 1000L && !c.can(p, "crux.rtp.bypass")) {
            // Seconds left are rounded up by adding 1 after integer division: 125400 ms left gives
            // 126, shown as 2 minutes and 6 seconds.
            long left = (cooldown * 1000L - (now - t)) / 1000L + 1;
            p.send("§7" + (left >= 60 ? left / 60 + L.t("p.8223e3ee") : "") + left % 60 + L.t("p.09e81ee0"));
            return true;
        }
        p.send(L.t("p.45cbd3ae"));
        final String world = p.world();
        used.put(p.id(), now); // ставим кулдаун сразу: повторный вызов, пока ищем точку, не пройдёт
        // Candidates are drawn once here, and the callback receives the chosen {x, y, z} or null.
        c.host.rtpSearch(world, candidates(), Rtp::safeGround, at -> {
            if (at == null) {
                used.remove(p.id()); // не вышло — не тратим кулдаун
                p.send(L.t("p.16d87433"));
                return;
            }
            // beforeTeleport is called before the position changes.
            c.beforeTeleport(p);
            // The world captured before the search is used, so the teleport goes to the world that
            // was searched even if the player has moved since; 0.5 centers them on the block.
            p.teleport(world, at[0] + 0.5, at[1], at[2] + 0.5);
            p.send("§c[Crux] §f" + at[0] + ", " + at[1] + ", " + at[2] + L.t("p.7851ed06"));
        });
        return true;
    }
}
