package crux.server.core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * World backups as zip archives in crux-backups/. A restore is only requested here: the backup
 * name is written to the crux-restore.txt marker file.
 */
public final class Backup {
  private Backup() {}

  /** The configured level name, with "world" as the fallback. */
  static String world(Path root) {
    try (var r = Files.newBufferedReader(root.resolve("server.properties"), StandardCharsets.UTF_8)) {
      var p = new Properties();
      p.load(r);
      // Falls back to "world" when the key is absent or server.properties cannot be read.
      return p.getProperty("level-name", "world");
    } catch (IOException e) {
      return "world";
    }
  }

  /** All backup names, newest first. */
  public static List<String> list(Path root) {
    List<String> l = new ArrayList<>();
    try (Stream<Path> s = Files.isDirectory(root.resolve("crux-backups"))
        ? Files.list(root.resolve("crux-backups")) : Stream.empty()) {
      // Names are yyyy-MM-dd_HH-mm timestamps, so reverse path order is newest first.
      s.filter(f -> f.toString().endsWith(".zip")).sorted(Comparator.reverseOrder())
          .forEach(f -> l.add(f.getFileName().toString().replace(".zip", "")));
    } catch (IOException e) {
      // none yet
    }
    return l;
  }

  /** Zip the world folders into crux-backups/<timestamp>.zip and prune to the newest 10. */
  public static String make(Path root) {
    // Names have minute resolution, so a second backup in the same minute overwrites the first
    // file.
    String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm"));
    Path dir = root.resolve("crux-backups");
    List<Path> worlds = new ArrayList<>();
    String w = world(root);
    // Only the main, _nether and _the_end folders that exist are archived.
    for (String n : new String[] { w, w + "_nether", w + "_the_end" })
      if (Files.isDirectory(root.resolve(n))) worlds.add(root.resolve(n));
    // A failure starts with "!", which the caller shows as an error.
    if (worlds.isEmpty()) return "!" + L.t("p.06e211f6");
    try {
      Files.createDirectories(dir);
      try (OutputStream o = Files.newOutputStream(dir.resolve(name + ".zip"));
           ZipOutputStream z = new ZipOutputStream(o)) {
        for (Path wd : worlds) try (Stream<Path> s = Files.walk(wd)) {
          for (Path f : s.filter(Files::isRegularFile).toList()) {
            if (f.getFileName().toString().equals("session.lock")) continue; // locked by the running server
            // Entry names are relative to root and use '/', for example "world/level.dat".
            z.putNextEntry(new ZipEntry(root.relativize(f).toString().replace('\\', '/')));
            // A file that cannot be read is left as an empty or partial entry, and the archive
            // still completes.
            try { Files.copy(f, z); } catch (IOException ex) { /* file in use: skip */ }
            z.closeEntry();
          }
        }
      }
      List<String> all = list(root);
      // Keeps the 10 newest archives and deletes from index 10 onward.
      for (int i = 10; i < all.size(); i++) Files.deleteIfExists(dir.resolve(all.get(i) + ".zip"));
      return name;
    } catch (IOException e) {
      // On failure the returned value is an error message, marked with "!", rather than a name.
      return "!" + L.t("p.9978162b") + e.getMessage();
    }
  }

  /** Queue a restore of crux-backups/&lt;name&gt;.zip by writing the marker file; null on success. */
  public static String requestRestore(Path root, String name) {
    // The name may contain only digits, '_' and '-', which covers every name make() produces and
    // allows no path separators.
    if (!name.matches("[0-9_\\-]+") || !Files.exists(root.resolve("crux-backups").resolve(name + ".zip")))
      return L.t("p.050c38db");
    try { Files.writeString(root.resolve("crux-restore.txt"), name, StandardCharsets.UTF_8); return null; }
    catch (IOException e) { return L.t("p.04068992") + e.getMessage(); }
  }
}
