package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Terrain seeding. Observed chunks are cached per 8x8-chunk region; regions that
 * sit quiet are uploaded, and their published names are hinted to nearby players.
 */
public final class Terrain {
	static final int SIZE = 8;
	static final int CELLS = 64;
	static final long QUIET_MS = 10 * 60_000;
	// Back off uploads after the backend refuses or is overloaded.
	static final long OFF_MS = 6 * 60 * 60_000;
	static final long KEEP_MS = 6 * 60 * 60_000;
	static final int MIN_PLAYERS = 3;
	static final int MAX_REGIONS = 20_000;
	// Radius, in regions, around a player whose published names are hinted.
	static final int HINT_RADIUS = 2;
	static final int MAX_HINTED = 2048;

	// Caps uploads per server per day.
	static final int DAILY = 1000;

	// Regions unchanged this long need fewer players before uploading.
	static final long STABLE_MS = 3L * 24 * 60 * 60_000;

	// Upload thresholds: quiet time before the first upload, and before and
	// between re-uploads.
	static final long FIRST_QUIET_MS = 60 * 60_000;
	static final long REUP_QUIET_MS = 24 * 60 * 60_000;
	static final long REUP_GAP_MS = 24 * 60 * 60_000;
	// Last-use cutoffs for keeping and for re-uploading.
	static final long KEEP_USED_MS = 7L * 24 * 60 * 60_000;
	static final long REUP_USED_MS = 24L * 60 * 60_000;
	// Fewest cached chunks a region needs before it is uploaded.
	static final int MIN_CELLS = 16;
	// Prices used by the upload and keep cost gates.
	static final double PUT_USD = 4.5e-06;
	static final double GET_USD = 7e-07;
	static final double STORE_USD_GB_MONTH = 0.015;
	static final int CELL_BYTES = 4800;
	volatile double relayUsdPerGb = 0.025;

	// Local relay test: CRUX_TERRAIN_DIR on a testing build writes uploads under
	// that folder instead of HTTP.
	static final Path LOCAL = ChunkCache.TESTING && System.getenv("CRUX_TERRAIN_DIR") != null
			? Path.of(System.getenv("CRUX_TERRAIN_DIR")) : null;
	static final long QUIET = LOCAL != null && System.getenv("CRUX_TERRAIN_QUIET_MS") != null
			? Long.parseLong(System.getenv("CRUX_TERRAIN_QUIET_MS")) : QUIET_MS;
	// Players needed to qualify an upload; local tests may lower it with
	// CRUX_TERRAIN_PLAYERS.
	static final int PLAYERS = LOCAL != null && System.getenv("CRUX_TERRAIN_PLAYERS") != null
			? Integer.parseInt(System.getenv("CRUX_TERRAIN_PLAYERS")) : MIN_PLAYERS;

	private static final HttpClient HTTP = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(8)).build();

	private final Crux crux;
	private final Map<String, Region> regions = new ConcurrentHashMap<>();
	// Names already hinted per player.
	private final Map<UUID, Set<String>> hinted = new ConcurrentHashMap<>();
	// File and network I/O leave the tick thread; one low-priority daemon runs it in order.
	private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Crux-Terrain");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	});
	private volatile long offUntil, keptAt, dayAt;
	private volatile int today;
	private volatile String secret;
	private volatile String mc = ""; // observing() gates on this
	private volatile int layout;
	// Telemetry.
	public volatile long uploaded, hints, failed;
	private volatile boolean noDirect; // older backend without the presign route

	static final int FILL_AHEAD = 24;
	static final int FILL_PENDING = 8;
	static final int FILL_CHECKING = 48;
	static final int FILL_TRIED = 200_000;
	static final double FILL_MSPT = 30.0;
	static final int GEN_AHEAD = 48;
	static final int GEN_PENDING = 2;
	static final int GEN_DAILY = 20_000;
	static final long GEN_TIMEOUT_MS = 60_000;

	/** One 8x8-chunk region: per-chunk hashes plus upload and visitor bookkeeping. */
	private static final class Region {
		final String dim;
		final int rx;
		final int rz;
		final long[] hash = new long[CELLS];
		final boolean[] has = new boolean[CELLS];
		final boolean[] natural = new boolean[CELLS];
		final Set<UUID> plain = ConcurrentHashMap.newKeySet();
		int filled;
		volatile long changedAt = System.currentTimeMillis();
		final Set<UUID> players = ConcurrentHashMap.newKeySet();
		volatile String name;
		volatile boolean fill;
		volatile long triedAt;
		volatile long upAt;
		volatile int ups;
		volatile long usedAt;
		final Set<UUID> sinceChange = ConcurrentHashMap.newKeySet();
		// Arrival times of the most recent new visitors, newest first.
		final long[] newAt = new long[4];

		Region(String dim, int rx, int rz) {
			this.dim = dim;
			this.rx = rx;
			this.rz = rz;
		}
	}

	Terrain(Crux crux) {
		this.crux = crux;
	}

	/** Sets the game version and the chunk hash layout. */
	public void version(String minecraft, int chunkLayout) {
		// A null or blank version keeps the current one, while the layout is always replaced.
		if (minecraft != null && !minecraft.isBlank()) mc = minecraft.trim();
		layout = chunkLayout;
	}

	public boolean observing() {
		if (mc.isEmpty() || !crux.chunks.on()
				|| LOCAL == null && crux.link.auth() == null
				|| System.currentTimeMillis() < offUntil) return false;
		if (!loaded) load(); // first call loads the index
		return true;
	}

	public void observe(UUID player, String dim, int cx, int cz, byte[] b, int off, int len, long h) {
		// Chunks of up to 2,097,152 bytes (2 MiB) are accepted.
		if (!observing() || len <= 0 || len > 2_097_152) return;
		int rx = Math.floorDiv(cx, SIZE), rz = Math.floorDiv(cz, SIZE);
		// Cell index is local x times 8 plus local z, with floorDiv so negative chunks land in
		// 0..63. Example: cx = -1, cz = 3 gives rx = -1, local x 7, rz = 0, local z 3, so i = 59.
		int i = (cx - rx * SIZE) * SIZE + (cz - rz * SIZE);
		String k = dim + "|" + rx + "|" + rz;
		Region r = regions.get(k);
		if (r == null) {
			// Once the map holds MAX_REGIONS entries, chunks in new regions are dropped, while
			// known regions keep updating.
			if (regions.size() >= MAX_REGIONS) return;
			r = regions.computeIfAbsent(k, x -> new Region(dim, rx, rz));
		}
		synchronized (r) {
			if (!r.has[i] || r.hash[i] != h) {
				if (!r.has[i]) r.filled++;
				r.has[i] = true;
				r.hash[i] = h;
				r.changedAt = System.currentTimeMillis();
				r.name = null;
				// Only visitors after the latest change count toward a re-upload.
				r.sinceChange.clear(); // visitors must be counted from the new bytes
				dirty = true;
				// The write runs later on the io thread, so it gets its own copy of the range
				// rather than the caller's array.
				byte[] copy = Arrays.copyOfRange(b, off, off + len);
				Path f = cellFile(dim, cx, cz);
				io.execute(() -> write(f, copy, h));
			}
		}
		r.usedAt = System.currentTimeMillis();
		// Count new visitors for the upload and keep decisions.
		// Past 16 recorded players a newcomer cannot be told from a returning one, so only recorded
		// players count as arrivals.
		if (!r.players.contains(player) && r.players.size() < 16) {
			r.players.add(player);
			synchronized (r) { // rotate the shift register, newest at the front
				System.arraycopy(r.newAt, 0, r.newAt, 1, r.newAt.length - 1);
				r.newAt[0] = System.currentTimeMillis();
			}
			dirty = true;
		}
		// Visitors since the last change, capped.
		if (r.sinceChange.size() < 8 && r.sinceChange.add(player)) dirty = true;
		// Remember visitors without seed capability, capped.
		if (!crux.seed.capable(player) && r.plain.size() < 8) r.plain.add(player);
		hint(player, dim, rx, rz);
	}

	/** Marks whether a chunk is natural terrain. */
	public void natural(String dim, int cx, int cz, boolean nat) {
		Region r = regions.get(dim + "|" + Math.floorDiv(cx, SIZE) + "|" + Math.floorDiv(cz, SIZE));
		if (r == null) return;
		int i = (cx - Math.floorDiv(cx, SIZE) * SIZE) * SIZE + (cz - Math.floorDiv(cz, SIZE) * SIZE);
		synchronized (r) {
			if (r.natural[i] != nat) dirty = true;
			r.natural[i] = nat;
		}
	}

	/** Players needed before a region uploads: one if its center lies in a region
	 * or claim on a matching world, fewer once it has sat unchanged for STABLE_MS,
	 * otherwise PLAYERS. */
	private int needPlayers(Region r, long now) {
		// Block coordinates of the region's centre: a region spans 8 × 16 = 128 blocks, so rx = -1
		// gives -128 + 64 = -64.
		int bx = r.rx * SIZE * 16 + 64, bz = r.rz * SIZE * 16 + 64;
		for (String w : crux.host.worlds())
			if (crux.host.cacheDim(w).equals(r.dim)
					&& (crux.regions.at(w, bx, 64, bz) != null
							|| crux.host.claimed(w, bx, bz))) return 1;
		if (now - r.changedAt > STABLE_MS) return Math.min(2, PLAYERS);
		return PLAYERS;
	}

	/** Should this region be uploaded now? The first upload needs a quiet hour;
	 * re-uploads need a quiet day and recent use, and both must pay for themselves. */
	private boolean worth(Region r, long now) {
		// Local tests use QUIET for every gate and a player count instead of the cost model.
		if (LOCAL != null) return r.ups == 0
				? now - r.changedAt >= QUIET && r.players.size() >= needPlayers(r, now)
				: now - r.upAt >= QUIET && now - r.changedAt >= QUIET && r.sinceChange.size() >= 1;
		// Regions inside a region or claim count two extra visitors.
		int bonus = needPlayers(r, now) <= 1 ? 2 : 0;
		// First upload: one recorded player is left out of the visitor count. For example, 3
		// players and no bonus count as 2.
		if (r.ups == 0) return now - r.changedAt >= FIRST_QUIET_MS && pays(r.players.size() - 1 + bonus, bytes(r));
		// A re-upload waits a day after the last upload and the last change.
		if (now - r.upAt < REUP_QUIET_MS || now - r.changedAt < REUP_QUIET_MS) return false;
		// Only regions used within the last day re-upload.
		if (now - r.usedAt > REUP_USED_MS) return false;
		// A re-upload counts visitors since the last change (at most 8) plus the bonus.
		return pays(r.sinceChange.size() + bonus, bytes(r));
	}

	/** Estimated upload size of the cached chunks in a region. */
	private static long bytes(Region r) {
		int n = 0;
		for (int i = 0; i < CELLS; i++) if (r.has[i]) n++;
		return n * (long) CELL_BYTES;
	}

	/** Would {@code newVisitors} return visits pay for uploading {@code bytes}? */
	boolean pays(double newVisitors, long bytes) {
		if (newVisitors <= 0) return false;
		double gb = bytes / 1e9;
		// Worked example at the default prices: a full region is 64 × 4800 = 307,200 bytes
		// (0.0003072 GB), earning about 6.98e-6 per visitor against 9.108e-6 in cost, so 2
		// visitors pay. A 16-cell region (76,800 bytes) earns about 1.22e-6 per visitor against
		// 5.652e-6, so it needs 5. If gb × relay price does not exceed GET_USD, nothing ever pays.
		return newVisitors * (gb * relayUsdPerGb - GET_USD) > PUT_USD + gb * STORE_USD_GB_MONTH;
	}

	/** Does keeping the uploaded copy pay? Weighs arrivals over the last 30 days
	 * against a month of storage; regions without arrival records are kept while
	 * used within KEEP_USED_MS. */
	private boolean keepPays(Region r, long now) {
		int fresh = 0;
		boolean known = false;
		synchronized (r) {
			for (long t : r.newAt) {
				if (t != 0) known = true;
				// 2,592,000,000 ms is 30 days.
				if (t != 0 && now - t < 2_592_000_000L) fresh++;
			}
		}
		// Zero entries in newAt mean an empty slot, so a region never visited by a new player
		// since load has no record.
		if (!known) // no arrival record: keep while recently used
			return now - r.usedAt < KEEP_USED_MS;
		// Regions inside a region or claim count two extra arrivals while recently used.
		if (needPlayers(r, now) <= 1 && now - r.usedAt < KEEP_USED_MS) fresh += 2;
		double gb = bytes(r) / 1e9;
		// Keeping weighs only a month of storage, with no PUT cost, so it pays at fewer arrivals
		// than an upload.
		return fresh * (gb * relayUsdPerGb - GET_USD) > gb * STORE_USD_GB_MONTH;
	}

	private void hint(UUID player, String dim, int rx, int rz) {
		Set<String> seen = hinted.computeIfAbsent(player, x -> ConcurrentHashMap.newKeySet());
		if (seen.size() >= MAX_HINTED) return;
		// Without a link id there is nothing to hint.
		String link = LOCAL != null ? "ext-0000000000" : crux.link.linkId();
		if (link == null) return;
		for (int dx = -HINT_RADIUS; dx <= HINT_RADIUS; dx++)
			for (int dz = -HINT_RADIUS; dz <= HINT_RADIUS; dz++) {
				// Hint each published name nearby once per player.
				Region q = regions.get(dim + "|" + (rx + dx) + "|" + (rz + dz));
				String n = q == null ? null : q.name;
				if (n == null || !seen.add(n)) continue;
				hints++;
				JsonObject o = new JsonObject();
				o.addProperty("t", "cb");
				o.addProperty("k", link + "/" + n);
				o.addProperty("v", mc);
				crux.api.raw(player, o.toString());
			}
	}

	void quit(UUID player) {
		hinted.remove(player);
		// regions keep their visitor records
	}

	// ---- upload -----------------------------------------------------------

	void tick() {
		if (!observing()) return;
		long now = System.currentTimeMillis();
		// The daily cap resets 24 hours after the previous reset, not at a fixed hour.
		if (now - dayAt > 86_400_000L) { dayAt = now; today = 0; }
		for (Region r : regions.values()) {
			if (today >= DAILY) break;
			// Skip regions already published or too sparse.
			if (r.name != null || r.filled < MIN_CELLS) continue;
			// triedAt keeps a failed or aborted region from being retried before another QUIET
			// period.
			if (now - r.changedAt < QUIET || now - r.triedAt < QUIET) continue;
			if (!worth(r, now)) continue;
			r.triedAt = now;
			today++;
			io.execute(() -> upload(r));
		}
		if (now - keptAt > KEEP_MS && LOCAL == null) {
			keptAt = now;
			io.execute(this::keep);
		}
		if (dirty && now - savedAt > 60_000) {
			savedAt = now;
			io.execute(this::save);
		}
	}

	private void upload(Region r) {
		try {
			// Snapshot fields under the region lock so a racing observe() cannot
			// tear the record.
			boolean[] skip = new boolean[CELLS];
			long[] hs;
			synchronized (r) {
				if (r.filled < MIN_CELLS) return;
				hs = r.hash.clone();
				for (int i = 0; i < CELLS; i++) skip[i] = !r.has[i];
			}
			int count = 0;
			for (boolean s : skip) if (!s) count++;
			if (count == 0) return;
			ByteArrayOutputStream buf = new ByteArrayOutputStream(1 << 18);
			DataOutputStream out = new DataOutputStream(buf);
			// Body layout: magic, format 2, game version, layout, dim, rx, rz, cell count. Then,
			// for each cell: cx, cz, hash, compressed length and the compressed bytes as stored on
			// disk.
			out.writeBytes("CRXT");
			out.writeByte(2);
			out.writeUTF(mc);
			out.writeInt(layout);
			out.writeUTF(r.dim);
			out.writeInt(r.rx);
			out.writeInt(r.rz);
			// count is at most 64, so it fits the short.
			out.writeShort(count);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// The name depends on the per-server secret, the region key and the hex hashes of the
			// shipped cells in cell order. The same content gives the same name, and any changed
			// cell gives a new one.
			md.update((secret() + "|" + r.dim + "|" + r.rx + "|" + r.rz)
					.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < CELLS; i++) {
				if (skip[i]) continue;
				// Inverse of the cell index: i / 8 is local x and i % 8 is local z, so i = 59 in
				// region (-1, 0) is chunk (-1, 3).
				int cx = r.rx * SIZE + i / SIZE, cz = r.rz * SIZE + i % SIZE;
				byte[] z = Files.readAllBytes(cellFile(r.dim, cx, cz));
				// Disk is never trusted blind: decompress and verify against the
				// recorded hash, so a corrupt or stale-layout cell cannot ship.
				byte[] raw = inflate(z);
				// One unreadable or mismatched cell aborts the whole upload without counting a
				// failure. triedAt is already set, so the next attempt waits QUIET.
				if (raw == null || ChunkCache.chunkHash(raw, 0, raw.length, layout) != hs[i]) return;
				out.writeInt(cx);
				out.writeInt(cz);
				out.writeLong(hs[i]);
				out.writeInt(z.length);
				out.write(z);
				md.update(Long.toHexString(hs[i]).getBytes(StandardCharsets.UTF_8));
			}
			// 32 hex digits are the first 128 bits of the SHA-256 digest.
			String name = hex(md.digest()).substring(0, 32);
			byte[] body = buf.toByteArray();
			// Only direct() returns a negative status, meaning the presign route is unavailable.
			int status = LOCAL != null ? local(name, body) : direct(name, r, body);
			if (status < 0) {
				String q = "?name=" + name + "&dim=" + URLEncoder.encode(r.dim, StandardCharsets.UTF_8)
						+ "&rx=" + r.rx + "&rz=" + r.rz;
				HttpRequest req = HttpRequest.newBuilder(URI.create(crux.link.apiBase() + "/v1/server/terrain" + q))
						.timeout(Duration.ofSeconds(30)).header("authorization", crux.link.auth())
						.header("content-type", "application/octet-stream")
						.PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build();
				status = HTTP.send(req, HttpResponse.BodyHandlers.ofString()).statusCode();
			}
			if (status == 200) {
				synchronized (r) {
					// Only record the name if the region still matches what shipped;
					// a concurrent change leaves it unpublished for a later upload.
					if (Arrays.equals(hs, r.hash)) r.name = name;
					// upAt and ups advance even when the name is not recorded, so the re-upload
					// gap still applies.
					r.upAt = System.currentTimeMillis();
					r.ups++;
					dirty = true; // persist across restarts even with no new chunks
				}
				uploaded++;
			}
			else if (status == 403) { failed++; offUntil = System.currentTimeMillis() + OFF_MS; }
			else if (status == 503 || status == 507 || status == 429) {
				failed++;
				offUntil = System.currentTimeMillis() + OFF_MS;
			}
			else failed++;
		} catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
			failed++;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Direct upload via a presigned URL. -1 means the backend lacks the presign
	 * route (404); the caller then falls back to a PUT through the API. */
	private int direct(String name, Region r, byte[] body) throws IOException, InterruptedException {
		if (noDirect) return -1;
		JsonObject it = new JsonObject();
		it.addProperty("name", name);
		it.addProperty("len", body.length);
		it.addProperty("dim", r.dim);
		it.addProperty("rx", r.rx);
		it.addProperty("rz", r.rz);
		JsonArray items = new JsonArray();
		items.add(it);
		JsonObject req = new JsonObject();
		req.add("items", items);
		HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(crux.link.apiBase() + "/v1/server/terrain/presign"))
				.timeout(Duration.ofSeconds(20)).header("authorization", crux.link.auth())
				.header("content-type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(req.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		// noDirect is never reset in this process, so after one 404 every upload uses the API PUT
		// until restart.
		if (res.statusCode() == 404) { noDirect = true; return -1; }
		if (res.statusCode() != 200) return res.statusCode();
		String url;
		try {
			JsonObject po = JsonParser.parseString(res.body()).getAsJsonObject();
			price(po);
			// A name the backend already holds counts as uploaded without the PUT.
			if (po.has("exists")) for (JsonElement e : po.getAsJsonArray("exists"))
				if (name.equals(e.getAsString())) return 200;
			url = po.getAsJsonObject("urls").get(name).getAsString();
		} catch (RuntimeException e) { return 500; }
		HttpResponse<Void> put = HTTP.send(HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
				HttpResponse.BodyHandlers.discarding());
		return put.statusCode();
	}

	/** Track the relay price the backend advertises; sanity-bounded. */
	private void price(JsonObject o) {
		try {
			if (o.has("rp")) {
				double v = o.get("rp").getAsDouble();
				// Only prices in [0, 1) are accepted. Anything else, or a non-number, keeps the
				// current price.
				if (v >= 0 && v < 1.0) relayUsdPerGb = v;
			}
		} catch (RuntimeException ignored) {}
	}

	/**
	 * Asks the backend to keep the published names that still pay. Names the
	 * backend reports gone are cleared (cell files stay, so a later upload can
	 * publish them again).
	 */
	private void keep() {
		JsonArray names = new JsonArray();
		long now = System.currentTimeMillis();
		for (Region r : regions.values())
			if (r.name != null && keepPays(r, now)
					&& names.size() < 2000) names.add(r.name);
		if (names.isEmpty()) return;
		try {
			JsonObject body = new JsonObject();
			body.add("names", names);
			HttpRequest req = HttpRequest.newBuilder(URI.create(crux.link.apiBase() + "/v1/server/terrain/keep"))
					.timeout(Duration.ofSeconds(20)).header("authorization", crux.link.auth())
					.header("content-type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
			HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			if (res.statusCode() != 200) return;
			JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
			price(o);
			if (!o.has("gone")) return;
			Set<String> gone = new HashSet<>();
			o.getAsJsonArray("gone").forEach(e -> gone.add(e.getAsString()));
			// Clearing the name makes the region eligible again in tick(), which skips only named
			// or sparse regions.
			for (Region r : regions.values()) if (r.name != null && gone.contains(r.name)) { r.name = null; dirty = true; }
		} catch (IOException | RuntimeException e) {
		} catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	// ---- fill and generation ----------------------------------------------
	//
	// While players stand still and the server is not busy, chunks around them that
	// are not cached yet are loaded (or, if enabled, generated) and cached.

	/** Milliseconds players must stand still before generation — tests override. */
	static final long GEN_STILL_MS = LOCAL != null && System.getenv("CRUX_TERRAIN_GEN_STILL_MS") != null
			? Long.parseLong(System.getenv("CRUX_TERRAIN_GEN_STILL_MS")) : 60_000;
	/** MSPT above which generation pauses. */
	static final double GEN_MSPT = 20;
	private final ConcurrentLinkedQueue<Object[]> genReady = new ConcurrentLinkedQueue<>();
	private volatile long genDayAt;
	private volatile int genToday;
	public volatile long genned, genCancel;

	private static final boolean GEN_OFF =
			"off".equals(System.getProperty("crux.terrain.gen", ""));

	private final Map<String, Object[]> fillPending = new ConcurrentHashMap<>();
	private final ConcurrentLinkedQueue<Object[]> fillReady = new ConcurrentLinkedQueue<>();
	private final Set<String> fillChecking = ConcurrentHashMap.newKeySet();
	private final Set<String> fillTried = ConcurrentHashMap.newKeySet();
	// Last chunk position per player: dim, cx, cz, time, ring memo.
	private final Map<UUID, Object[]> fillLast = new ConcurrentHashMap<>();
	static final long FILL_STILL_MS = 30_000;
	private int fillScan;
	public volatile long filled, fillFail;

	/** Is this chunk not cached yet (and would a new region still fit)? */
	private boolean fillWanted(String dim, int cx, int cz) {
		Region r = regions.get(dim + "|" + Math.floorDiv(cx, SIZE) + "|" + Math.floorDiv(cz, SIZE));
		if (r == null) return regions.size() < MAX_REGIONS;
		synchronized (r) {
			return !r.has[(cx - Math.floorDiv(cx, SIZE) * SIZE) * SIZE + (cz - Math.floorDiv(cz, SIZE) * SIZE)];
		}
	}

	private String fillWhy = "";

	/** The fill scheduler: settles pending loads, tracks player movement, and
	 * issues new loads and generation while everyone stands still. */
	public void fillTick() {
		long now = System.currentTimeMillis();
		if (ChunkCache.TESTING && now - fillLogAt > 10_000) {
			fillLogAt = now;
			crux.host.log("srvtest fill why " + fillWhy + " observing " + observing()
					+ " supported " + crux.host.fillSupported()
					+ " mspt " + Math.round(crux.host.mspt())
					+ " last " + fillLast.size() + " checking " + fillChecking.size()
					+ " ready " + fillReady.size() + " pending " + fillPending.size()
					+ " tried " + fillTried.size() + " filled " + filled + " fail " + fillFail
					+ " gen " + genned + " genReady " + genReady.size()
					+ " genCancel " + genCancel + " genToday " + genToday);
		}
		if (!observing() || !crux.host.fillSupported()) { fillWhy = "off"; return; }
		// Settle loads whose bytes arrived.
		for (var it = fillPending.values().iterator(); it.hasNext();) {
			Object[] p = it.next();
			String dim = (String) p[0];
			int cx = (Integer) p[1], cz = (Integer) p[2];
			// Generated loads get a longer timeout.
			boolean gen = p.length > 4;
			byte[] b = crux.host.fillBytes(dim, cx, cz);
			if (b != null) {
				fillCell(dim, cx, cz, b, ChunkCache.chunkHash(b, 0, b.length, layout));
				crux.host.fillLoad(dim, cx, cz, false);
				it.remove();
				filled++;
				if (gen) genned++;
			} else if (now - (Long) p[3] > (gen ? GEN_TIMEOUT_MS : 15_000)) {
				// Timed out: release the load.
				crux.host.fillLoad(dim, cx, cz, false);
				it.remove();
				fillFail++;
			}
		}
		List<CPlayer> ps = crux.host.players();
		// Pause while anyone changed chunk recently.
		boolean moving = false;
		long stillFor = Long.MAX_VALUE;
		for (CPlayer p : ps) {
			String dim = crux.host.cacheDim(p.world());
			int cx = p.x() >> 4, cz = p.z() >> 4;
			Object[] last = fillLast.get(p.id());
			if (last == null || !dim.equals(last[0])
					|| (Integer) last[1] != cx || (Integer) last[2] != cz) {
				// A new position resets the time and gets a fresh ring memo, so scanning restarts
				// just beyond view distance.
				fillLast.put(p.id(), new Object[]{dim, cx, cz, now, new int[1]});
				if (fillLast.size() > 64) // drop entries idle for six hours
					fillLast.values().removeIf(v -> now - (Long) v[3] > 6 * 3600_000L);
				moving = true;
				stillFor = 0;
			} else {
				// With no players online, stillFor stays Long.MAX_VALUE, so the still-time check
				// for generation passes.
				stillFor = Math.min(stillFor, now - (Long) last[3]);
				if (now - (Long) last[3] < FILL_STILL_MS) moving = true;
			}
		}
		// Moving or busy cancels only generated loads. Plain loads already issued keep settling
		// above.
		if (moving || crux.host.mspt() > FILL_MSPT) {
			fillWhy = moving ? "moving" : "busy";
			cancelGen();
			return;
		}
		fillWhy = "run";
		// Issue loads from the ready queue; an empty server loads more per tick.
		int budget = ps.isEmpty() ? 4 : 1;
		Object[] c;
		while (budget > 0 && fillPending.size() < FILL_PENDING
				&& (c = fillReady.poll()) != null) {
			String dim = (String) c[0];
			int cx = (Integer) c[1], cz = (Integer) c[2];
			// Skipped entries do not use up the budget, so stale queue entries drain within one
			// tick.
			if (!fillWanted(dim, cx, cz)) continue; // cached since it queued
			crux.host.fillLoad(dim, cx, cz, true);
			fillPending.put(dim + "|" + cx + "|" + cz, new Object[]{dim, cx, cz, now});
			budget--;
		}
		// Generation: paced by a daily cap and an in-flight cap.
		boolean gen = genAllowed(now, stillFor);
		if (gen) {
			fillWhy = "gen";
			int pendingGen = 0;
			// Counts generated loads already in flight so GEN_PENDING caps them together with the
			// new ones.
			for (Object[] p : fillPending.values()) if (p.length > 4) pendingGen++;
			Object[] c2;
			while (pendingGen < GEN_PENDING && fillPending.size() < FILL_PENDING
					&& (c2 = genReady.poll()) != null) {
				String dim = (String) c2[0];
				int cx = (Integer) c2[1], cz = (Integer) c2[2];
				if (!fillWanted(dim, cx, cz)) continue;
				crux.host.fillLoad(dim, cx, cz, true);
				fillPending.put(dim + "|" + cx + "|" + cz, new Object[]{dim, cx, cz, now, true});
				pendingGen++;
				genToday++;
			}
		} else if (crux.host.mspt() > GEN_MSPT) {
			cancelGen();
		}
		// Scanning runs every fourth call, and only while the check and ready queues are short.
		if (++fillScan % 4 == 0
				&& fillChecking.size() < FILL_AHEAD * 2 && fillReady.size() < 64
				&& genReady.size() < 64)
			scanFill(gen ? GEN_AHEAD : FILL_AHEAD); // grow each player's ring
	}

	/** Generation needs to be enabled and supported, players still long enough,
	 * daily allowance left and a light server. */
	private boolean genAllowed(long now, long stillFor) {
		if (GEN_OFF) return false;
		if (!crux.policy.terrainGen() || !crux.host.fillGenSupported()) return false;
		if (now - genDayAt > 86_400_000L) { genDayAt = now; genToday = 0; }
		return genToday < GEN_DAILY && stillFor >= GEN_STILL_MS && crux.host.mspt() <= GEN_MSPT;
	}

	/** Cancels pending generated loads and lets their chunks be tried again. */
	private void cancelGen() {
		for (var it = fillPending.values().iterator(); it.hasNext();) {
			Object[] p = it.next();
			if (p.length <= 4) continue; // plain loads still settle normally
			crux.host.fillLoad((String) p[0], (Integer) p[1], (Integer) p[2], false);
			// Removing the key from fillTried lets a later scan offer the chunk again.
			fillTried.remove(p[0] + "|" + p[1] + "|" + p[2]); // a later start may retry
			it.remove();
			genCancel++;
		}
	}

	private long fillLogAt;

	/**
	 * Walk each player's square rings beyond view distance out to {@code ahead},
	 * collecting uncached, untried chunks, then check the nearest 16.
	 */
	private void scanFill(int ahead) {
		int view = 10;
		List<Object[]> cand = new ArrayList<>();
		for (Object[] c : fillLast.values()) {
			String dim = (String) c[0];
			int cx = (Integer) c[1], cz = (Integer) c[2];
			// Remember how far rings were exhausted so later scans skip them; a new
			// position gets a fresh memo.
			int[] doneRing = c.length > 4 ? (int[]) c[4] : new int[1];
			// Rings start at max(view + 1, memo + 1). With view 10, a plain scan covers rings 11
			// to 34 and a generation scan 11 to 58.
			for (int d = Math.max(view + 1, doneRing[0] + 1); d <= view + ahead && cand.size() < 64; d++) {
				boolean open = false; // a cell still being checked or loaded
				int before = cand.size();
				for (int ox = -d; ox <= d; ox++) for (int oz = -d; oz <= d; oz++) {
					if (Math.max(Math.abs(ox), Math.abs(oz)) != d) continue; // ring only
					String key = dim + "|" + (cx + ox) + "|" + (cz + oz);
					if (fillChecking.contains(key) || fillPending.containsKey(key)) {
						open = true;
						continue;
					}
					if (fillTried.contains(key) || !fillWanted(dim, cx + ox, cz + oz)) continue;
					cand.add(new Object[]{dim, cx + ox, cz + oz, d});
				}
				// Exhausted means nothing open and nothing offered; the memo only
				// advances one ring at a time.
				if (!open && cand.size() == before && doneRing[0] == d - 1) doneRing[0] = d;
			}
		}
		cand.sort((a, b) -> (Integer) a[3] - (Integer) b[3]); // nearest ring first across players
		for (int i = 0; i < Math.min(16, cand.size()); i++)
			check((String) cand.get(i)[0], (Integer) cand.get(i)[1], (Integer) cand.get(i)[2]);
	}

	/**
	 * Asks the host whether the chunk exists on disk. Existing chunks queue for
	 * loading; missing ones queue for generation when it is enabled. Each chunk is
	 * tried once.
	 */
	private void check(String dim, int cx, int cz) {
		String key = dim + "|" + cx + "|" + cz;
		if (!fillChecking.add(key)) return; // a check is already in flight
		// Past 200,000 entries the whole tried set is cleared, and every chunk becomes eligible
		// for another check.
		if (fillTried.size() > FILL_TRIED) fillTried.clear();
		// A chunk is marked tried before the answer arrives. A failed or negative check is not
		// repeated until the set is cleared or generation is cancelled.
		fillTried.add(key);
		crux.host.fillExists(dim, cx, cz, 2).whenComplete((ok, e) -> {
			fillChecking.remove(key);
			// When the check completes with an exception, the chunk is queued nowhere.
			if (Boolean.TRUE.equals(ok)) fillReady.add(new Object[]{dim, cx, cz});
			else if (e == null && !GEN_OFF && crux.policy.terrainGen()
					&& crux.host.fillGenSupported())
				genReady.add(new Object[]{dim, cx, cz});
		});
	}

	/** Caches one loaded chunk's bytes, marking its region as filled. */
	private void fillCell(String dim, int cx, int cz, byte[] b, long h) {
		int rx = Math.floorDiv(cx, SIZE), rz = Math.floorDiv(cz, SIZE);
		int i = (cx - rx * SIZE) * SIZE + (cz - rz * SIZE);
		String k = dim + "|" + rx + "|" + rz;
		Region r = regions.get(k);
		if (r == null) {
			if (regions.size() >= MAX_REGIONS) return;
			r = regions.computeIfAbsent(k, x -> new Region(dim, rx, rz));
		}
		synchronized (r) {
			r.fill = true;
			// The region is flagged as filled even when the cell was already cached with the same
			// hash.
			if (r.has[i] && r.hash[i] == h) return; // unchanged
			if (!r.has[i]) r.filled++;
			r.has[i] = true;
			r.hash[i] = h;
			r.changedAt = System.currentTimeMillis(); // restart the upload quiet gate
			r.name = null;                    // a changed region must re-upload
			dirty = true;
		}
		Path f = cellFile(dim, cx, cz);
		io.execute(() -> write(f, b, h));
	}

	/** Local relay test path: the file a backend would serve, under the test dir. */
	private static int local(String name, byte[] body) {
		try {
			Path f = LOCAL.resolve("v1").resolve("terrain")
					.resolve("ext-0000000000").resolve(name);
			Files.createDirectories(f.getParent());
			Files.write(f, body);
			return 200;
		} catch (IOException e) {
			return 500;
		}
	}

	/** The index survives restarts: region hashes plus which regions were
	 * published under which names (layout v4 adds arrival times). */
	private static final int INDEX_MAGIC = 0x43525849; // "CRXI"
	private volatile boolean loaded, dirty;
	private volatile long savedAt;

	private Path indexFile() {
		return crux.host.dataDir().resolve("terrain").resolve("index.dat");
	}

	private synchronized void load() { // once, on first observing()
		if (loaded) return;
		loaded = true;
		Path f = indexFile();
		if (!Files.isRegularFile(f)) return;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				new InflaterInputStream(Files.newInputStream(f))))) {
			if (in.readInt() != INDEX_MAGIC) return;
			int ver = in.readByte();
			if (ver < 1 || ver > 4) return;
			String fileMc = in.readUTF();
			int lay = in.readInt();
			// A version or layout change leaves the map empty. The next save overwrites the old
			// index with the current version.
			if (!fileMc.equals(mc) || lay != layout) return; // version moved — cells recached
			int n = in.readInt();
			for (int k = 0; k < n && regions.size() < MAX_REGIONS; k++) {
				Region r = new Region(in.readUTF(), in.readInt(), in.readInt());
				// filled never exceeds 64, so it round-trips through the unsigned byte.
				r.filled = in.readUnsignedByte();
				r.changedAt = in.readLong();
				String nm = in.readUTF();
				r.name = nm.isEmpty() ? null : nm;
				for (int c = 0; c < CELLS; c++) r.hash[c] = in.readLong();
				long hb = in.readLong(), nb = in.readLong();
				for (int c = 0; c < CELLS; c++) {
					// Bit c of each mask holds cell c, matching the masks built in save().
					r.has[c] = (hb >>> c & 1) != 0;
					r.natural[c] = (nb >>> c & 1) != 0;
				}
				if (ver >= 2) r.fill = in.readBoolean();
				// Version 3 and later store upload and use times; older files infer ups from a
				// published name.
				if (ver >= 3) { r.upAt = in.readLong(); r.ups = in.readInt(); r.usedAt = in.readLong(); }
				else if (r.name != null) r.ups = 1; // the name was published, so it uploaded
				// Older indexes have no last-use time; start it at load.
				if (ver < 3) r.usedAt = System.currentTimeMillis();
				if (ver >= 4) for (int c = 0; c < r.newAt.length; c++) r.newAt[c] = in.readLong();
				// Each visitor list is prefixed with a count byte; save() writes at most 16
				// entries.
				for (int c = in.readUnsignedByte(); c > 0; c--) r.players.add(new UUID(in.readLong(), in.readLong()));
				for (int c = in.readUnsignedByte(); c > 0; c--) r.plain.add(new UUID(in.readLong(), in.readLong()));
				regions.putIfAbsent(r.dim + "|" + r.rx + "|" + r.rz, r);
			}
			if (ChunkCache.TESTING) crux.host.log("srvtest terrain index load " + regions.size());
		} catch (IOException | RuntimeException e) {
			// Corrupt index: start fresh.
		}
	}

	private synchronized void save() {
		// An empty game version would be rejected by load(), so nothing is written until version()
		// sets one.
		if (!dirty || mc.isEmpty()) return; // never write a record the version guard rejects
		// dirty is cleared before writing. A change made during the write sets it again and is
		// saved on a later cycle.
		dirty = false;
		Path f = indexFile();
		// Writing to a temp file and then moving it over the index means a failed write leaves the
		// previous index in place.
		Path t = f.resolveSibling("index.dat.tmp");
		try {
			Files.createDirectories(f.getParent());
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					new DeflaterOutputStream(Files.newOutputStream(t))))) {
				out.writeInt(INDEX_MAGIC);
				out.writeByte(4);
				out.writeUTF(mc);
				out.writeInt(layout);
				List<Region> list = new ArrayList<>(regions.values());
				out.writeInt(list.size());
				for (Region r : list) synchronized (r) {
					out.writeUTF(r.dim);
					out.writeInt(r.rx);
					out.writeInt(r.rz);
					out.writeByte(r.filled);
					out.writeLong(r.changedAt);
					out.writeUTF(r.name == null ? "" : r.name);
					for (int c = 0; c < CELLS; c++) out.writeLong(r.hash[c]);
					long hb = 0, nb = 0;
					for (int c = 0; c < CELLS; c++) {
						if (r.has[c]) hb |= 1L << c;
						if (r.natural[c]) nb |= 1L << c;
					}
					out.writeLong(hb);
					out.writeLong(nb);
					out.writeBoolean(r.fill);
					out.writeLong(r.upAt);
					out.writeInt(r.ups);
					out.writeLong(r.usedAt);
					for (long na : r.newAt) out.writeLong(na);
					for (Set<UUID> set : List.of(r.players, r.plain)) {
						List<UUID> u = new ArrayList<>(set);
						int m = Math.min(16, u.size());
						out.writeByte(m);
						for (int c = 0; c < m; c++) {
							out.writeLong(u.get(c).getMostSignificantBits());
							out.writeLong(u.get(c).getLeastSignificantBits());
						}
					}
				}
			}
			Files.move(t, f, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			dirty = true; // retry next cycle
		}
	}

	/** Final save on graceful stop so the index is current for the next run. */
	public void stop() {
		try {
			// stop() saves on the calling thread, not on the io executor.
			save();
		} catch (RuntimeException ignored) {
		}
	}

	// ---- cell cache -------------------------------------------------------

	private Path cellFile(String dim, int cx, int cz) {
		return crux.host.dataDir().resolve("terrain")
				.resolve(dim.replaceAll("[^a-zA-Z0-9_.-]", "_"))
				.resolve(cx + "." + cz + ".bin");
	}

	private static void write(Path f, byte[] raw, long h) {
		try {
			Files.createDirectories(f.getParent());
			Deflater d = new Deflater(6);
			d.setInput(raw);
			d.finish();
			ByteArrayOutputStream o = new ByteArrayOutputStream(raw.length / 2 + 64);
			byte[] tmp = new byte[16384];
			while (!d.finished()) o.write(tmp, 0, d.deflate(tmp));
			d.end();
			Path t = f.resolveSibling(f.getFileName() + ".tmp");
			Files.write(t, o.toByteArray());
			Files.move(t, f, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ignored) {}
	}

	private static byte[] inflate(byte[] z) {
		Inflater in = new Inflater();
		try {
			in.setInput(z);
			ByteArrayOutputStream o = new ByteArrayOutputStream(z.length * 3);
			byte[] tmp = new byte[16384];
			while (!in.finished()) {
				int n = in.inflate(tmp);
				// A truncated or dictionary stream stops early and returns what was inflated so
				// far. The upload's hash check then rejects it.
				if (n == 0 && (in.needsInput() || in.needsDictionary())) break;
				o.write(tmp, 0, n);
				// 4,194,304 bytes is 4 MiB, twice the 2 MiB limit observe() accepts.
				if (o.size() > 4_194_304) return null; // decompression bomb guard
			}
			return o.toByteArray();
		} catch (DataFormatException e) {
			return null;
		} finally {
			in.end();
		}
	}

	// ---- secret -----------------------------------------------------------

	private String secret() throws IOException {
		String s = secret;
		if (s != null) return s;
		Path f = crux.host.dataDir().resolve("terrain-secret.txt");
		if (Files.exists(f)) s = Files.readString(f, StandardCharsets.UTF_8).trim();
		// A missing or malformed secret is replaced by a fresh 32-hex-digit value. Every later
		// upload name then differs from those already published.
		if (s == null || !s.matches("[0-9a-f]{32}")) {
			s = UUID.randomUUID().toString().replace("-", "");
			Files.createDirectories(f.getParent());
			Files.writeString(f, s, StandardCharsets.UTF_8);
		}
		secret = s;
		return s;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		// Each byte becomes two lowercase hex digits, high nibble first.
		for (byte x : b) sb.append(Character.forDigit(x >> 4 & 15, 16))
				.append(Character.forDigit(x & 15, 16));
		return sb.toString();
	}
}
