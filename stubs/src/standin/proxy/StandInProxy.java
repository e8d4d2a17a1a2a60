/*
 * STAND-IN for the BungeeCord proxy. Only the proxy's API is served, not the proxy, so this plain
 * in-memory proxy does BungeeCord's part for the Crux proxy plug-in and no more: it loads the
 * packaged plug-in jar from a plugins folder with the API's real PluginManager (bungee.yml finds
 * the plug-in), fires the proxy's events for players made from input lines, runs the scheduled
 * tasks, and prints what players, backends and the console would see. Members that the plug-in
 * does not reach throw UnsupportedOperationException. It is not part of the plug-in jar.
 */
package standin.proxy;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class StandInProxy extends ProxyServer {

    static String setting(String key, String def) { return System.getProperty("standin." + key, def); }

    private final Path root;
    private final Consumer<String> out;
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager plugins;
    private final Scheduler scheduler = new Scheduler();
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, Set<ProxiedPlayer>> serverPlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    /** Permissions by player name, kept across sessions as a permissions plug-in would. */
    private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
    /**
     * The player limit comes from the standin.maxPlayers system property, default 100. BungeeCord
     * reads player_limit from its config.yml instead.
     */
    private final int limit = Integer.parseInt(setting("maxPlayers", "100"));
    private final CommandSender console;

    public StandInProxy(Path root, List<String> serverNames, Consumer<String> out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[log] " + new SimpleFormatter().formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        ProxyServer.setInstance(this);
        for (String s : serverNames) servers.put(s, server(s));
        console = (CommandSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CommandSender.class},
                (px, m, a) -> switch (m.getName()) {
                    case "getName", "toString" -> "CONSOLE";
                    case "hasPermission" -> true;
                    case "sendMessage", "sendMessages" -> { print("[console] " + text(a)); yield null; }
                    case "hashCode" -> System.identityHashCode(px);
                    case "equals" -> px == a[0];
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        plugins = new PluginManager(this);
        // The proxy's own command that plug-ins reach through the console.
        plugins.registerCommand(null, new net.md_5.bungee.api.plugin.Command("end", "bungeecord.command.end") {
            @Override public void execute(CommandSender sender, String[] args) { StandInProxy.this.stop(); }
        });
    }

    /** Finds and enables the plug-ins in {@code <root>/plugins}. */
    public void start() {
        plugins.detectPlugins(getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    /** Disables the plug-ins and ends the scheduled tasks. */
    public void shutdown() {
        for (Plugin p : plugins.getPlugins()) {
            try { p.onDisable(); } catch (RuntimeException e) { print("[error] " + e); }
            scheduler.cancel(p);
        }
        scheduler.pool.shutdownNow();
        print("[log] proxy stopped");
    }

    synchronized void print(String line) { out.accept(line.replaceAll("§.?", "")); }

    static String text(Object[] args) {
        StringBuilder b = new StringBuilder();
        if (args != null) for (Object o : args) {
            if (o instanceof BaseComponent c) b.append(c.toLegacyText());
            else if (o instanceof BaseComponent[] cs) b.append(BaseComponent.toLegacyText(cs));
            else if (o instanceof String s) b.append(s);
            else if (o instanceof String[] ss) b.append(String.join("\n", ss));
        }
        return b.toString();
    }

    // ---- input ----

    /** One input line; false once the proxy has stopped. */
    public boolean input(String line) {
        String[] w = line.trim().split(" ");
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "", "#" -> { }
                case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1", w.length > 3 ? Integer.parseInt(w[3]) : 767);
                case "console" -> {
                    if (!plugins.dispatchCommand(console, rest(w, 1))) print("[console] Command not found");
                }
                case "ping" -> ping();
                case "wait" -> Thread.sleep((long) (Double.parseDouble(w[1]) * 1000));
                case "stop" -> { shutdown(); return false; }
                default -> {
                    Player p = find(w[1]);
                    if (p == null) { print("[error] unknown action or player: " + line); break; }
                    switch (w[0].toLowerCase(Locale.ROOT)) {
                        case "quit" -> p.disconnect(null);
                        case "chat" -> chat(p, rest(w, 2));
                        case "brand" -> brand(p, rest(w, 2));
                        case "connect" -> connect(p, getServerInfo(w[2]), ServerConnectEvent.Reason.COMMAND);
                        case "perm" -> p.perms.add(w[2]);
                        case "tab" -> {
                            List<String> r = new ArrayList<>();
                            plugins.dispatchCommand(p.player, rest(w, 2).replaceFirst("^/", ""), r);
                            print("[tab " + p.name + "] " + String.join(", ", r));
                        }
                        default -> print("[error] unknown action: " + w[0]);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("[error] " + e);
        }
        return true;
    }

    private static String rest(String[] w, int from) { return String.join(" ", Arrays.copyOfRange(w, Math.min(from, w.length), w.length)); }

    private Player find(String name) {
        for (Player p : players.values()) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    private void join(String name, String ip, int protocol) {
        Player p = new Player(name, ip, protocol);
        // Login goes on as soon as callEvent returns, and the done callbacks do nothing. A plug-in
        // that registers an intent and completes the event later is therefore not waited for, as
        // it would be in BungeeCord.
        PreLoginEvent pre = plugins.callEvent(new PreLoginEvent(p.pending, (r, e) -> { }));
        if (pre.isCancelled()) { print("[kick " + name + "] " + text(new Object[]{pre.getReason()})); return; }
        LoginEvent login = plugins.callEvent(new LoginEvent(p.pending, (r, e) -> { }));
        if (login.isCancelled()) { print("[kick " + name + "] " + text(new Object[]{login.getReason()})); return; }
        if (players.size() >= limit) { print("[kick " + name + "] Server is full"); return; }
        players.put(p.id, p);
        ServerInfo lobby = servers.values().iterator().next();
        plugins.callEvent(new PostLoginEvent(p.player, lobby, (r, e) -> { }));
        if (!p.online) return;
        print("[log] " + name + " joined the proxy");
        connect(p, lobby, ServerConnectEvent.Reason.JOIN_PROXY);
        if (p.online && p.server == null) p.disconnect(new Object[]{"Could not connect to a server"});
    }

    void connect(Player p, ServerInfo target, ServerConnectEvent.Reason reason) {
        if (!p.online || target == null) return;
        ServerConnectEvent e = plugins.callEvent(new ServerConnectEvent(p.player, target, reason));
        if (e.isCancelled()) { print("[connect " + p.name + "] cancelled"); return; }
        ServerInfo to = e.getTarget(), from = p.server;
        if (to == from) return;
        if (from != null) serverPlayers.get(from.getName()).remove(p.player);
        p.server = to;
        serverPlayers.get(to.getName()).add(p.player);
        print("[connect " + p.name + "] " + to.getName());
        plugins.callEvent(new ServerConnectedEvent(p.player, p.connection()));
        plugins.callEvent(new ServerSwitchEvent(p.player, from));
    }

    private void chat(Player p, String message) {
        ChatEvent e = plugins.callEvent(new ChatEvent(p.player, p.connection(), message));
        if (e.isCancelled()) return;
        String m = e.getMessage();
        if (m.startsWith("/") && plugins.dispatchCommand(p.player, m.substring(1))) return;
        forward(p, m);
    }

    /** What reaches the player's backend server. */
    private void forward(Player p, String message) {
        print("[server " + (p.server == null ? "?" : p.server.getName()) + "] " + p.name + ": " + message);
    }

    private void brand(Player p, String brand) {
        byte[] text = brand.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int v = text.length;
        while ((v & ~0x7F) != 0) { b.write(v & 0x7F | 0x80); v >>>= 7; }
        b.write(v);
        b.writeBytes(text);
        plugins.callEvent(new PluginMessageEvent(p.player, p.connection(), "minecraft:brand", b.toByteArray()));
    }

    private void ping() {
        ServerPing r = new ServerPing(new ServerPing.Protocol("BungeeCord 1.21", 767),
                new ServerPing.Players(getConfig().getPlayerLimit(), players.size(), null),
                new TextComponent("A stand-in proxy"), null);
        // The ping event gets a null connection here. BungeeCord passes the pinging client's
        // PendingConnection.
        ProxyPingEvent e = plugins.callEvent(new ProxyPingEvent(null, r, (x, t) -> { }));
        ServerPing res = e.getResponse();
        print("[ping] " + res.getPlayers().getOnline() + "/" + res.getPlayers().getMax() + " "
                + res.getDescriptionComponent().toLegacyText());
    }

    // ---- servers ----

    private ServerInfo server(String name) {
        serverPlayers.put(name, ConcurrentHashMap.newKeySet());
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 25566 + servers.size());
        return (ServerInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServerInfo.class},
                (px, m, a) -> switch (m.getName()) {
                    case "getName" -> name;
                    case "toString" -> "server " + name;
                    case "getPlayers" -> new ArrayList<>(serverPlayers.get(name));
                    case "getAddress", "getSocketAddress" -> address;
                    case "getMotd" -> "A stand-in " + name + " server";
                    case "canAccess" -> true;
                    case "isRestricted" -> false;
                    case "sendData" -> {
                        print("[server " + name + " " + a[0] + "] " + new String((byte[]) a[1], StandardCharsets.UTF_8));
                        yield m.getReturnType() == boolean.class ? true : null;
                    }
                    case "ping" -> {
                        @SuppressWarnings("unchecked") Callback<ServerPing> cb = (Callback<ServerPing>) a[0];
                        cb.done(new ServerPing(new ServerPing.Protocol("stand-in", 767),
                                new ServerPing.Players(20, serverPlayers.get(name).size(), null),
                                new TextComponent(name), null), null);
                        yield null;
                    }
                    case "hashCode" -> System.identityHashCode(px);
                    case "equals" -> px == a[0];
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    // ---- players ----

    final class Player {
        final String name, ip;
        final UUID id;
        final int protocol;
        final Set<String> perms;
        volatile ServerInfo server;
        volatile boolean online = true;
        final PendingConnection pending;
        final ProxiedPlayer player;

        Player(String name, String ip, int protocol) {
            this.name = name;
            this.ip = ip;
            this.protocol = protocol;
            this.perms = permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> ConcurrentHashMap.newKeySet());
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            pending = (PendingConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{PendingConnection.class}, this::common);
            player = (ProxiedPlayer) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{ProxiedPlayer.class}, this::invoke);
        }

        private Object common(Object px, Method m, Object[] a) throws IOException {
            return switch (m.getName()) {
                case "getName", "toString", "getDisplayName" -> name;
                case "getUniqueId" -> id;
                case "getVersion" -> protocol;
                // The port is always 50000 here, whereas BungeeCord reports the client's real
                // remote address.
                case "getAddress", "getSocketAddress" -> new InetSocketAddress(InetAddress.getByName(ip), 50000);
                case "isOnlineMode" -> false;
                case "isConnected" -> online;
                case "hashCode" -> System.identityHashCode(px);
                case "equals" -> px == a[0];
                case "disconnect" -> { disconnect(a); yield null; }
                default -> throw new UnsupportedOperationException(m.getName());
            };
        }

        private Object invoke(Object px, Method m, Object[] a) throws IOException {
            return switch (m.getName()) {
                case "sendMessage", "sendMessages" -> { print("[to " + name + "] " + text(a)); yield null; }
                case "hasPermission" -> perms.contains((String) a[0]);
                case "getPermissions" -> new ArrayList<>(perms);
                // Every call builds a new Server object, and equals compares identity, so two
                // calls never give equal results. BungeeCord returns the player's one current
                // server connection.
                case "getServer" -> server == null ? null : connection();
                case "getPendingConnection" -> pending;
                case "connect" -> {
                    connect(this, (ServerInfo) a[0], ServerConnectEvent.Reason.PLUGIN);
                    yield null;
                }
                case "chat" -> { forward(this, (String) a[0]); yield null; }
                default -> common(px, m, a);
            };
        }

        void disconnect(Object[] reason) {
            if (!online) return;
            online = false;
            if (reason != null) print("[kick " + name + "] " + text(reason));
            plugins.callEvent(new PlayerDisconnectEvent(player));
            players.remove(id);
            if (server != null) serverPlayers.get(server.getName()).remove(player);
            print("[log] " + name + " left the proxy");
        }

        Server connection() {
            ServerInfo info = server;
            return (Server) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Server.class},
                    (px, m, a) -> switch (m.getName()) {
                        case "getInfo" -> info;
                        case "getAddress", "getSocketAddress" -> info.getAddress();
                        case "sendData" -> { info.sendData((String) a[0], (byte[]) a[1]); yield null; }
                        case "toString" -> "connection to " + info.getName();
                        case "hashCode" -> System.identityHashCode(px);
                        case "equals" -> px == a[0];
                        default -> throw new UnsupportedOperationException(m.getName());
                    });
        }
    }

    // ---- scheduler ----

    final class Scheduler implements TaskScheduler {
        final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "Proxy scheduler");
            t.setDaemon(true);
            return t;
        });
        final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();

        final class Task implements ScheduledTask {
            final int id = ids.incrementAndGet();
            final Plugin owner;
            final Runnable task;
            volatile ScheduledFuture<?> future;
            Task(Plugin owner, Runnable task) { this.owner = owner; this.task = task; }
            @Override public int getId() { return id; }
            @Override public Plugin getOwner() { return owner; }
            @Override public Runnable getTask() { return task; }
            @Override public void cancel() { tasks.remove(id); if (future != null) future.cancel(false); }
            void run() {
                try { task.run(); } catch (RuntimeException e) { print("[error] task of " + owner.getDescription().getName() + ": " + e); }
            }
        }

        @Override public void cancel(int id) { Task t = tasks.get(id); if (t != null) t.cancel(); }
        @Override public void cancel(ScheduledTask task) { task.cancel(); }
        @Override public int cancel(Plugin plugin) {
            int n = 0;
            for (Task t : new ArrayList<>(tasks.values())) if (t.owner == plugin) { t.cancel(); n++; }
            return n;
        }
        @Override public ScheduledTask runAsync(Plugin owner, Runnable task) { return schedule(owner, task, 0, TimeUnit.MILLISECONDS); }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
            Task t = new Task(owner, task);
            tasks.put(t.id, t);
            t.future = pool.schedule(() -> { tasks.remove(t.id); t.run(); }, delay, unit);
            return t;
        }
        @Override public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
            Task t = new Task(owner, task);
            tasks.put(t.id, t);
            t.future = pool.scheduleAtFixedRate(t::run, delay, period, unit);
            return t;
        }
        @Override public Unsafe unsafe() { throw new UnsupportedOperationException("unsafe"); }
    }

    // ---- ProxyServer ----

    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * The key and its arguments are returned as they are, where BungeeCord looks the key up in its
     * messages and formats the arguments into the text.
     */
    @Override public String getTranslation(String key, Object... args) { return key + (args.length == 0 ? "" : " " + Arrays.toString(args)); }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() {
        List<ProxiedPlayer> l = new ArrayList<>();
        for (Player p : players.values()) l.add(p.player);
        return l;
    }
    @Override public ProxiedPlayer getPlayer(String name) { Player p = find(name); return p == null ? null : p.player; }
    @Override public ProxiedPlayer getPlayer(UUID id) { Player p = players.get(id); return p == null ? null : p.player; }
    @Override public Map<String, ServerInfo> getServers() { return new LinkedHashMap<>(servers); }
    @Override public ServerInfo getServerInfo(String name) { return name == null ? null : servers.get(name); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public void registerChannel(String channel) { channels.add(channel); }
    @Override public void unregisterChannel(String channel) { channels.remove(channel); }
    @Override public Collection<String> getChannels() { return new ArrayList<>(channels); }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return root.resolve("plugins").toFile(); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * One broadcast line is printed instead of a message going to each player.
     */
    @Override public void broadcast(String message) { print("[broadcast] " + message); }
    @Override public void broadcast(BaseComponent... message) { print("[broadcast] " + BaseComponent.toLegacyText(message)); }
    @Override public void broadcast(BaseComponent message) { print("[broadcast] " + message.toLegacyText()); }
    /**
     * This list is always empty, whereas BungeeCord takes it from disabled_commands in config.yml.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() {
        ListenerInfo listener = new ListenerInfo(new InetSocketAddress(InetAddress.getLoopbackAddress(), 25577),
                "A stand-in proxy", limit, 12, new ArrayList<>(servers.keySet()), false, Map.of(), "GLOBAL_PING",
                false, false, 25577, false, false);
        InvocationHandler h = (px, m, a) -> switch (m.getName()) {
            case "getPlayerLimit" -> limit;
            case "getListeners" -> List.of(listener);
            case "isLogCommands" -> false;
            case "toString" -> "stand-in proxy config";
            default -> throw new UnsupportedOperationException(m.getName());
        };
        return (ProxyConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ProxyConfig.class}, h);
    }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter a) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler h) { throw new UnsupportedOperationException(); }
    @Override public void stop() { stop("Proxy stopping"); }
    @Override public void stop(String reason) {
        for (Player p : new ArrayList<>(players.values())) p.disconnect(new Object[]{reason});
        shutdown();
        System.exit(0);
    }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    @Override public ServerInfo constructServerInfo(String n, InetSocketAddress a, String m, boolean r) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String n, SocketAddress a, String m, boolean r) { throw new UnsupportedOperationException(); }
    /**
     * This always matches on name prefix, so a name that also starts another player's name returns
     * both players. BungeeCord returns only the exact match when there is one.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String partial) {
        List<ProxiedPlayer> l = new ArrayList<>();
        for (Player p : players.values()) if (p.name.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT))) l.add(p.player);
        return l;
    }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }

    // ---- start ----

    /** Writes a minimal plug-in jar named {@code name}, so other installed plug-ins can be tried. */
    static void otherPlugin(Path folder, String name) throws IOException {
        String cls = "standin/other/" + name.replaceAll("[^A-Za-z0-9]", "_");
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, cls, null, "net/md_5/bungee/api/plugin/Plugin", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "net/md_5/bungee/api/plugin/Plugin", "<init>", "()V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        cw.visitEnd();
        try (OutputStream f = Files.newOutputStream(folder.resolve(name + ".jar")); JarOutputStream jar = new JarOutputStream(f)) {
            jar.putNextEntry(new JarEntry("bungee.yml"));
            jar.write(("name: " + name + "\nmain: " + cls.replace('/', '.') + "\nversion: '1'\n").getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry(cls + ".class"));
            jar.write(cw.toByteArray());
        }
    }

    /** Lays out {@code <root>/plugins} with the plug-in jar and the named other plug-ins. */
    public static void prepare(Path root, Path pluginJar, List<String> others) throws IOException {
        Path folder = root.resolve("plugins");
        Files.createDirectories(folder);
        try (var old = Files.list(folder)) {
            for (Path p : old.toList()) if (p.toString().endsWith(".jar")) Files.delete(p);
        }
        Files.copy(pluginJar, folder.resolve(pluginJar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        for (String o : others) otherPlugin(folder, o);
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of(setting("root", "run/proxy"));
        Path jar;
        try (var l = Files.list(Path.of("target"))) {
            jar = Path.of(setting("jar", l.filter(p -> p.getFileName().toString().matches("crux-.*\\.jar")).findFirst()
                    .orElseThrow(() -> new IllegalStateException("package the plug-in first")).toString()));
        }
        List<String> others = new ArrayList<>();
        for (String s : setting("plugins", "").split(",")) if (!s.isBlank()) others.add(s.trim());
        prepare(root, jar, others);
        StandInProxy proxy = new StandInProxy(root, List.of(setting("servers", "lobby,survival").split(",")),
                System.out::println);
        proxy.print("[log] stand-in BungeeCord proxy; plug-ins in " + proxy.getPluginsFolder().getAbsolutePath());
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) if (!proxy.input(line)) break;
        if (line == null) proxy.shutdown();
        System.exit(0);
    }
}
