/*
 * Finds the most recently modified .txt report in the root's crash-reports folder and condenses it
 * into a short list of localized lines. latest reads the file once, collecting the description,
 * the first exception-like line after it, the suspected-mod list and how often each non-platform
 * package appears in stack frames. It then emits these in that order, each capped in size. If no
 * report is found or it can't be read, a single message line is returned instead.
 */
package crux.server.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What does the newest crash report in /crash-reports say? Summarises exception,
 * description, suspected mods and the mod packages seen in the stack, so you know which
 * mod to look at without reading the file. */
public final class CrashScan {
    /**
     * Captures the class name before the method, e.g. "at a.b.C.run(" gives "a.b.C"; a module
     * path before it, as in "at TRANSFORMER/mod@1.0/a.b.C.run(", is group 1 ("TRANSFORMER/mod@1.0/").
     */
    private static final Pattern AT = Pattern.compile("^\\s*at\\s+((?:[^\\s/(]+/)*)([a-zA-Z0-9_$.]+)\\.[^.(]+\\(");
    /**
     * A frame is skipped when either its class name or its module path plus class starts with one
     * of these prefixes, so only frames outside the platform and common libraries are counted.
     */
    private static final String[] SKIP = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "net.minecraft.", "com.mojang.",
        "net.neoforged.", "net.minecraftforge.", "cpw.mods.", "net.fabricmc.",
        "org.spongepowered.", "io.netty.", "it.unimi.", "com.google.", "org.apache.",
        "org.slf4j.", "org.objectweb.", "MC-BOOTSTRAP"
    };

    private CrashScan() {}

    public static List<String> latest(Path root) {
        List<String> out = new ArrayList<>();
        Path dir = root.resolve("crash-reports");
        Path f;
        // A missing folder yields an empty stream, so f stays null and the "no report" line is
        // returned.
        try (var s = Files.isDirectory(dir) ? Files.list(dir) : java.util.stream.Stream.<Path>empty()) {
            f = s.filter(p -> p.toString().endsWith(".txt"))
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified())).orElse(null);
        } catch (Exception e) {
            f = null;
        }
        if (f == null) { out.add(L.t("p.c01e7674")); return out; }
        List<String> lines;
        try { lines = Files.readAllLines(f, StandardCharsets.UTF_8); } catch (Exception e) {
            out.add(L.t("p.00a3a14f") + e.getMessage()); return out;
        }
        out.add(L.t("p.570ec8ff") + f.getFileName());
        String desc = null, first = null;
        List<String> suspects = new ArrayList<>();
        Map<String, Integer> pkgs = new LinkedHashMap<>();
        boolean inSuspects = false;
        for (String l : lines) {
            if (l.startsWith("Description:")) desc = l.substring(12).trim();
            // Only lines after the Description line are considered, so header text above it can't
            // become the first exception line.
            if (first == null && desc != null && !l.isBlank() && !l.startsWith("Description:")
                    && (l.contains("Exception") || l.contains("Error"))) first = l.trim();
            // The header match ignores case, and any text after its colon on the same line counts
            // as a suspect.
            if (l.toLowerCase().startsWith("suspected mod")) { inSuspects = true;
                if (l.contains(":") && !l.endsWith(":")) suspects.add(l.substring(l.indexOf(':') + 1).trim());
                continue;
            }
            if (inSuspects) {
                // Tab-indented lines continue the list; a blank or unindented line ends it and
                // still falls through to stack matching below.
                if (l.isBlank() || !l.startsWith("\t")) inSuspects = false; // end of the list
                else suspects.add(l.trim());
            }
            Matcher m = AT.matcher(l);
            if (m.find()) {
                String cls = m.group(2), full = m.group(1) + cls;
                boolean skip = false; for (String s : SKIP) if (cls.startsWith(s) || full.startsWith(s)) { skip = true; break; }
                if (!skip) {
                    String[] parts = cls.split("\\.");
                    // The package key is the first three dotted segments, e.g. "a.b.c.D" gives
                    // "a.b.c"; class names with fewer segments are used whole.
                    String pkg = parts.length >= 3 ? parts[0] + "." + parts[1] + "." + parts[2] : cls;
                    pkgs.merge(pkg, 1, Integer::sum);
                }
            }
        }
        if (desc != null) out.add(L.t("p.757ad10a") + desc);
        if (first != null) out.add(L.t("p.f3381058") + (first.length() > 200 ? first.substring(0, 200) + "…" : first));
        if (!suspects.isEmpty()) out.add(L.t("p.e9538e1a") + String.join(", ", suspects.subList(0, Math.min(5, suspects.size()))));
        if (!pkgs.isEmpty()) {
            var top = new ArrayList<>(pkgs.entrySet());
            // Sorted by count, highest first; the sort is stable, so ties keep the first-seen
            // order from the LinkedHashMap.
            top.sort((a, b) -> b.getValue() - a.getValue());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Math.min(4, top.size()); i++) sb.append(i == 0 ? "" : ", ").append(top.get(i).getKey()).append(" (").append(top.get(i).getValue()).append(')');
            out.add(L.t("p.a97e0a11") + sb);
        }
        out.add(L.t("p.a76e08fb"));
        return out;
    }
}
