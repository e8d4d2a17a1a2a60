package crux.server.core;

import com.google.gson.JsonObject;

import java.nio.file.Path;

/**
 * Pré-geração de chunks em espiral em volta do centro configurado, com o
 * progresso salvo em pregen-progress.json. Também repassa farView e lodRadius
 * ao SeedTerrain.
 */
final class Pregen implements Module {
    private final Path file;
    private boolean on, idleOnly;
    private int radius, cx, cz;
    private String world = "";
    private long done = -1, total, savedAt, logAt;

    /** Handle da tarefa repetida; run() a cancela. */
    private Runnable task;
    private boolean finished;

    Pregen(Path dataDir) {
        this.file = dataDir.resolve("pregen-progress.json");
    }

    static JsonObject defaults() {
        JsonObject d = new JsonObject();
        d.addProperty("enabled", true);
        d.addProperty("radius", 0);
        d.addProperty("world", "");
        d.addProperty("centerX", 0);
        d.addProperty("centerZ", 0);
        d.addProperty("idleOnly", true);
        d.addProperty("farView", true);
        d.addProperty("lodRadius", 32);
        return d;
    }

    @Override
    public String id() {
        return "pregen";
    }

    @Override
    public void load(JsonObject s, boolean enabled) {
        // Radius is in blocks, clamped to 0–30000. The maximum gives 1875 chunks and a total of
        // 3751² = 14,070,001, which still fits the int passed to spiral().
        int r = (int) Math.max(0, Math.min(30000, Store.num(s, "radius", 0)));
        String w = Store.str(s, "world", "");
        // The cast binds before >>, so block coordinates become chunk coordinates: 100 → 6, -1 →
        // -1.
        int x = (int) Store.num(s, "centerX", 0) >> 4, z = (int) Store.num(s, "centerZ", 0) >> 4;
        idleOnly = Store.bool(s, "idleOnly", true);
        SeedTerrain.farView = enabled && Store.bool(s, "farView", true);
        SeedTerrain.lodRadius = (int) Math.max(4, Math.min(64, Store.num(s, "lodRadius", 32)));
        // Needs at least 16 blocks, one chunk of radius. Even then total is at least 9.
        on = enabled && r >= 16;
        // Compared against the previous values before they are overwritten. done < 0 is the
        // initial state, so the first load always reads the file.
        boolean same = (r / 16 == radius && x == cx && z == cz && w.equals(world));
        radius = r / 16;
        cx = x;
        cz = z;
        world = w;
        total = (2L * radius + 1) * (2L * radius + 1);
        if (!same || done < 0) { // mudou o alvo (ou primeira vez): relê o progresso.
            JsonObject p = Store.read(file);
            // Saved progress is reused only when world, radius and center all match; otherwise
            // counting restarts at 0.
            boolean match = p != null && Store.num(p, "radius", -1) == radius
                    && Store.num(p, "cx", 0) == cx && Store.num(p, "cz", 0) == cz
                    && Store.str(p, "world", "").equals(world);
            done = match ? Math.max(0, Store.num(p, "done", 0)) : 0;
            finished = done >= total;
        }
    }

    @Override
    public boolean on() {
        return on;
    }

    /**
     * Agenda step() a cada tick enquanto houver trabalho; ao desligar ou
     * concluir, cancela a tarefa e salva o progresso.
     */
    @Override
    public void tick(Crux c) {
        if (on && !finished && task == null)
            task = c.host.repeat(1, () -> step(c));
        if ((!on || finished) && task != null) {
            task.run();
            task = null;
            save(); // progresso final
        }
    }

    private void step(Crux c) {
        if (!on || finished || c.pregenBusy())
            return;
        // An empty world name means the first world the host lists. If there is none, this tick is
        // skipped.
        String w = world.isEmpty() ? c.host.worlds().stream().findFirst().orElse(null) : world;
        if (w == null)
            return;
        double tps = c.host.tps();
        boolean empty = c.host.players().isEmpty();
        // A tps of 0 is treated as unknown and does not pause generation.
        if (idleOnly && !empty && tps > 0 && tps < 19)
            return; // com jogadores e tps baixo: espera
        // 20 ms per tick with no players, 8 ms with players.
        long budget = (empty ? 20 : 8) * 1_000_000L; // ns por tick: maior sem jogadores
        long t0 = System.nanoTime();
        while (done < total && System.nanoTime() - t0 < budget) {
            int[] xy = Crux.spiral((int) done);
            if (!c.host.generate(w, cx + xy[0], cz + xy[1]))
                break; // geração recusada: tenta no próximo tick
            done++;
            // Below 15 tps, at most one chunk is generated per tick.
            if (tps > 0 && tps < 15)
                break;
        }
        long now = System.currentTimeMillis();
        // savedAt starts at 0, so the first step saves immediately.
        if (now - savedAt > 30_000) {
            save(); // checkpoint a cada 30 s
        }
        if (now - logAt > 300_000 || done >= total) { // progresso no console a cada 5 min ou ao concluir
            logAt = now;
            c.host.log("[Crux] pregen " + w + " " + done + "/" + total + " (" + (total == 0 ? 100 : done * 100 / total) + "%)");
        }
        // Once finished, the next tick() cancels the task.
        if (done >= total) {
            finished = true;
            save();
        }
    }

    private void save() {
        savedAt = System.currentTimeMillis();
        JsonObject p = new JsonObject();
        p.addProperty("world", world);
        p.addProperty("radius", radius);
        p.addProperty("cx", cx);
        p.addProperty("cz", cz);
        p.addProperty("done", done);
        p.addProperty("total", total);
        Store.write(file, p);
    }

    /** Progresso legível: "auto done/total", "auto 100%" ou vazio se desligado. */
    String status() {
        return !on ? "" : finished ? "auto 100%" : "auto " + done + "/" + total;
    }

    @Override
    public void stop(Crux c) {
        if (task != null) {
            task.run();
            task = null;
        }
        // Progress is saved only while the module is on.
        if (on)
            save();
    }
}
