/*
 * Connects a BungeeCord proxy to the shared Crux logic. CruxServerCore, Network and NetHub are
 * built in onEnable and are given this plugin as their platform, so they act on the proxy through
 * overrides such as kick, send and broadcast. Proxy events run the other way: login checks ask
 * Network for a denial message, server connects are routed through Network's queue, and chat,
 * joins, switches and quits are reported to the hub. The crux and optional sc commands offer their
 * arguments to Network first, then fall back to hub and core handling.
 */
package crux.server.bungee;

import crux.server.CruxServerCore;
import crux.server.core.L;
import crux.server.core.NetHub;
import crux.server.core.NetQueue;
import crux.server.core.Network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;

public final class CruxBungee extends Plugin implements Listener, CruxServerCore.Platform, NetHub.Platform {
    /**
     * Runs the given command line as if it were typed at the proxy console.
     */
    @Override public void console(String command) { getProxy().getPluginManager()
            .dispatchCommand(getProxy().getConsole(), command); }

    @Override public String kind() { return "bungeecord"; }
    /**
     * A positive global player limit wins; otherwise the largest listener maximum is used, or 0
     * with no listeners. Example: a limit of -1 with listeners of 100 and 500 gives 500.
     */
    @Override public int maxPlayers() {return getProxy().getConfig().getPlayerLimit() > 0
            ? getProxy().getConfig().getPlayerLimit()
            : getProxy().getConfig().getListeners().stream()
            .mapToInt(l -> l.getMaxPlayers()).max().orElse(0);}
    /**
     * Reports each server switch with the target server's name; nothing is reported while hub is
     * unset.
     */
    @EventHandler public void onConnected(ServerConnectedEvent e) {
        if (hub != null) hub.switched(e.getPlayer().getUniqueId(),
                e.getPlayer().getName(), e.getServer().getInfo().getName());
    }

    // Newer clients get "/crux api" rewritten so it reaches the backend server
    @EventHandler(priority = -64) public void onApiCommand(ChatEvent e) {
        // Only commands from players whose client protocol version is at least 759 are rewritten;
        // console senders and older clients pass through unchanged.
        if (!e.isCommand() || !(e.getSender() instanceof ProxiedPlayer p)
                || p.getPendingConnection().getVersion() < 759) return;
        String m = e.getMessage();
        // Matches "/crux api" alone or followed by arguments, ignoring case; comparing the first
        // 10 characters, trailing space included, keeps "/crux apix" from matching. The whole
        // message is replaced by a fixed one.
        if (m.equalsIgnoreCase("/crux api")
                || m.regionMatches(true, 0, "/crux api ", 0, 10))
            e.setMessage("/ crux-api-to-server");
    }

    @EventHandler public void onChat(ChatEvent e) {
        // Only uncancelled plain chat from players reaches the hub; the server name is null while
        // the player is not yet on a server.
        if (hub == null || e.isCommand() || e.isCancelled()
                || !(e.getSender() instanceof ProxiedPlayer p)) return;
        hub.chat(p.getName(), p.getServer() == null ? null
                : p.getServer().getInfo().getName(), e.getMessage());
    }

    /**
     * Each field is checked because it stays null if onEnable never reached its assignment; the
     * API is unregistered before the hub stops.
     */
    @Override public void onDisable() { if (net != null) net.registerApi(false); if (hub != null) hub.stop(); }

    /**
     * Builds a fresh snapshot on each call, using "?" as the server of a player who is not yet
     * connected to one.
     */
    @Override public List<Network.Proxy.Online> online() {
        var l = new ArrayList<Network.Proxy.Online>();
        for (var p : getProxy().getPlayers())
            l.add(new Network.Proxy.Online(p.getUniqueId(), p.getName(),
                    p.getServer() == null ? "?" : p.getServer().getInfo().getName()));
        return l;
    }

    @Override public void kick(UUID id, String reason) {
        var p = getProxy().getPlayer(id);
        // Offline ids are ignored; the reason is parsed as legacy colour-coded text.
        if (p != null) p.disconnect(TextComponent.fromLegacy(reason));
    }

    /**
     * Returns false for an offline player or unknown server name; true only means the connect was
     * requested, since the method returns before any outcome.
     */
    @Override public boolean send(UUID id, String server) {
        var p = getProxy().getPlayer(id);
        var s = getProxy().getServerInfo(server);
        if (p == null || s == null) return false;
        p.connect(s);
        return true;
    }

    @Override public Map<String, Integer> servers() {
        // Entries follow the iteration order of the proxy's server map, each mapped to its current
        // player count.
        var m = new LinkedHashMap<String, Integer>();
        for (var s : getProxy().getServers().values()) m.put(s.getName(), s.getPlayers().size());
        return m;
    }

    @Override public void broadcast(String message) {
        getProxy().broadcast(TextComponent.fromLegacy(message));
    }

    @Override public void message(UUID id, String message) {
        var p = getProxy().getPlayer(id);
        if (p != null) p.sendMessage(TextComponent.fromLegacy(message));
    }

    @Override public boolean isCrux(UUID id) {
        var p = getProxy().getPlayer(id);
        // Looks the player up by name in core, so an offline id is always false.
        return p != null && core.isCruxPlayer(p.getName());
    }

    @Override public boolean raw(UUID id, String json) {
        var p = getProxy().getPlayer(id);
        if (p == null) return false;
        // Malformed JSON makes deserialize throw; that is reported as false instead of escaping to
        // the caller.
        try {
            p.sendMessage(ComponentSerializer.deserialize(json));
            return true;
        } catch (RuntimeException e) { return false; }
    }

    @Override public boolean has(UUID id, String node) {
        var p = getProxy().getPlayer(id);
        return p != null && p.hasPermission(node);
    }

    @Override public boolean hasPlugin(String name) {
        for (var pl : getProxy().getPluginManager().getPlugins())
            if (Network.pluginMatch(pl.getDescription().getName(), name)) return true;
        return false;
    }

    @Override public void ping(String server, Consumer<Boolean> done) {
        var s = getProxy().getServerInfo(server);
        // An unknown server answers false at once; otherwise done runs later from the ping
        // callback, true when no error came back.
        if (s == null) {
            done.accept(false);
            return;
        }
        s.ping((result, error) -> done.accept(error == null));
    }

    @Override public void setTeam(String team, String json) { /* BungeeCord has no teams */ }

    /**
     * Runs the task once after the delay, on the proxy scheduler under this plugin.
     */
    @Override public void later(int seconds, Runnable task) {
        getProxy().getScheduler().schedule(this, task, seconds, TimeUnit.SECONDS);
    }

    @Override public void log(String message) {
        getLogger().info(message);
    }

    @Override public List<String> plugins() {
        var l = new ArrayList<String>();
        for (var pl : getProxy().getPluginManager().getPlugins())
            l.add(pl.getDescription().getName() + " " + pl.getDescription().getVersion());
        return l;
    }

    private static String ip(SocketAddress a) {
        // Gives the textual IP of a resolved internet address and null for unresolved or other
        // address types.
        return a instanceof InetSocketAddress i && i.getAddress() != null
                ? i.getAddress().getHostAddress() : null;
    }

    @EventHandler public void onPreLogin(PreLoginEvent e) {
        // Skips logins another listener already refused; a null answer from Network means allow.
        if (e.isCancelled()) return;
        String deny = net.preLogin(e.getConnection().getName(),
                ip(e.getConnection().getSocketAddress()));
        if (deny != null) {
            e.setCancelReason(TextComponent.fromLegacy(deny));
            e.setCancelled(true);
        }
    }

    @EventHandler public void onPing(ProxyPingEvent e) {
        var r = e.getResponse();
        // Responses without a player section are left alone, and a null motd keeps the existing
        // description.
        if (r == null || r.getPlayers() == null) return;
        String m = net.motd(r.getPlayers().getOnline(), r.getPlayers().getMax());
        if (m != null) {
            r.setDescriptionComponent(TextComponent.fromLegacy(m));
            e.setResponse(r);
        }
    }

    @EventHandler public void onLogin(LoginEvent e) {
        var id = e.getConnection().getUniqueId();
        // No UUID means there is nothing to check bans against, so the login is allowed here.
        if (id == null) return;
        // Bans only: maintenance waits for onPostLogin, where the bypass permission can be tested.
        String deny = net.login(id, true);
        if (deny != null) {
            e.setCancelReason(TextComponent.fromLegacy(deny));
            e.setCancelled(true);
        }
    }

    @EventHandler public void onPostLogin(PostLoginEvent e) {
        var p = e.getPlayer();
        // The second check runs with the player's real bypass permission; a denial disconnects
        // before joined is reported, so neither Network nor the hub records the join.
        String deny = net.login(p.getUniqueId(), p.hasPermission("crux.maintenance.bypass"));
        if (deny != null) {
            p.disconnect(TextComponent.fromLegacy(deny));
            return;
        }
        net.joined(p.getUniqueId(), p.getName(), ip(p.getSocketAddress()));
        if (hub != null) hub.joined(p.getUniqueId(), p.getName());
    }

    @EventHandler public void onServer(ServerConnectEvent e) {
        // Maintenance is checked before queueing, so a denied player never enters Network's queue.
        String deny = net.serverDeny(e.getTarget().getName(),
                e.getPlayer().hasPermission("crux.maintenance.bypass"));
        if (deny != null) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(TextComponent.fromLegacy(deny));
            return;
        }
        // The last argument is true when the player has no current server, which marks an initial
        // connection.
        NetQueue.Route r = net.connect(e.getPlayer().getUniqueId(),
                e.getTarget().getName(), e.getPlayer().getServer() == null);
        // A null route leaves the connect exactly as requested.
        if (r == null) return;
        // A route without a server, or naming one the proxy doesn't know, cancels the connect; its
        // message is sent either way.
        var to = r.server() == null ? null : getProxy().getServerInfo(r.server());
        if (to != null) e.setTarget(to);
        else e.setCancelled(true);
        if (r.message() != null)
            e.getPlayer().sendMessage(TextComponent.fromLegacy(r.message()));
    }

    @Override public void onEnable() {
        // Order matters: core and net load before the hub, which takes net, is built, and the API
        // is registered before the hub loads. The sc command is only registered if staff chat is
        // on at startup, and net.tick runs every second after a one-second delay.
        core = new CruxServerCore(this, getDataFolder().toPath().resolve("crux.properties"), true);
        core.load();
        net = new Network(this, getDataFolder().toPath());
        net.load();
        hub = new NetHub(this, net, getDataFolder().toPath());
        net.registerApi(true);
        hub.load();
        getProxy().registerChannel("crux:main");
        getProxy().getPluginManager().registerListener(this, this);
        getProxy().getPluginManager().registerCommand(this, new Cmd());

        if (net.staffchat()) getProxy().getPluginManager().registerCommand(this, new StaffChat());
        getProxy().getScheduler().schedule(this, net::tick, 1, 1, TimeUnit.SECONDS);
    }

    private NetHub hub;
    private CruxServerCore core;

    @EventHandler public void onMessage(PluginMessageEvent e) {
        if (!(e.getSender() instanceof ProxiedPlayer p)) return;
        // crux:main messages sent by players are cancelled so they are not forwarded. Brand
        // messages on either channel name show the welcome text only when core.brand returns true
        // and the text is not empty.
        if (e.getTag().equals("crux:main")) e.setCancelled(true);
        else if ((e.getTag().equals("minecraft:brand") || e.getTag().equals("MC|Brand"))
                && core.brand(p.getName(), CruxServerCore.readBrand(e.getData()))
                && !core.welcome().isEmpty()) p.sendMessage(TextComponent
                .fromLegacy("§c[Crux] §f" + core.welcome()));
    }

    @EventHandler public void onQuit(PlayerDisconnectEvent e) {
        // Core and Network are always told of the quit; the hub only when it exists.
        core.quit(e.getPlayer().getName());
        net.quit(e.getPlayer().getUniqueId());
        if (hub != null) hub.quit(e.getPlayer().getUniqueId(), e.getPlayer().getName());
    }

    private Network net;
    /**
     * Registered as "sc" with the alias "staffchat", requiring crux.staffchat.
     */
    private final class StaffChat extends Command {
        StaffChat() { super("sc", "crux.staffchat", "staffchat"); }

        @Override public void execute(CommandSender sender, String[] args) {
            // Prepending "sc" hands Network the same arguments as "/crux sc ...". The console
            // passes a null UUID.
            String[] a = new String[args.length + 1];
            a[0] = "sc";
            System.arraycopy(args, 0, a, 1, args.length);
            net.command(a, m -> sender.sendMessage(TextComponent.fromLegacy(m)), sender::hasPermission,
                    sender instanceof ProxiedPlayer p ? p.getUniqueId() : null);
        }
    }

    /**
     * Registered without a permission, so each branch below does its own checks.
     */
    private final class Cmd extends Command implements TabExecutor {
        Cmd() {
            super("crux");
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            return net.complete(args);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // A player's "/crux api ..." is sent on as chat from that player instead of being
            // handled on the proxy.
            if (sender instanceof ProxiedPlayer pp && args.length > 0 && args[0].equalsIgnoreCase("api")) {
                pp.chat("/crux " + String.join(" ", args));
                return;
            }
            UUID me = sender instanceof ProxiedPlayer p ? p.getUniqueId() : null;
            if (args.length > 0 && args[0].equalsIgnoreCase("link")) {
                // Players need crux.link or crux.admin; the console is always allowed.
                if (sender instanceof ProxiedPlayer && !sender.hasPermission("crux.link") && !sender.hasPermission("crux.admin")) {
                    sender.sendMessage(TextComponent.fromLegacy(L.t("p.d0c08e18")));
                    return;
                }

                hub.linkCommand(args, m -> sender.sendMessage(TextComponent.fromLegacy(m)));
                return;
            }
            // Network returns true when it handled the arguments, and crux.admin passes any
            // permission it asks about.
            if (net.command(args, m -> sender.sendMessage(TextComponent.fromLegacy(m)),
                    n -> sender.hasPermission(n) || sender.hasPermission("crux.admin"), me)) return;
            // Network has already reloaded its config for a holder of crux.reload (or crux.admin).
            boolean reload = args.length > 0 && args[0].equalsIgnoreCase("reload");
            if (!sender.hasPermission("crux.admin") && !(reload && sender.hasPermission("crux.reload"))) {
                sender.sendMessage(TextComponent.fromLegacy(L.t("p.d0c08e18")));
                return;
            }
            // After the hub reloads, "reload" still falls through to core.command.
            if (reload) hub.load();
            List<String> online = new ArrayList<>();
            for (ProxiedPlayer p : getProxy().getPlayers()) online.add(p.getName());
            // Needs at least one word of text; servers with no players are skipped and not
            // counted. Example: three servers with one empty gives n = 2.
            if (args.length > 1 && args[0].equalsIgnoreCase("notice")) {
                String text = String.join(" ",
                        Arrays.copyOfRange(args, 1, args.length)).trim();
                int n = 0;
                for (var s : getProxy().getServers().values()) {
                    if (s.getPlayers().isEmpty()) continue;
                    s.sendData("crux:main", CruxServerCore.proxyNotice(text));
                    n++;
                }
                sender.sendMessage(TextComponent.fromLegacy(L.t("p.818061ad") + n + L.t("p.5b30b93c") + text));
                return;
            }
            if (args.length > 0 && args[0].equalsIgnoreCase("features")) {
                sender.sendMessage(TextComponent.fromLegacy(L.t("p.7b5e4484")));
                return;
            }
            // Every other subcommand goes to core along with the names of all online players.
            for (String line : core.command(args, online))
                sender.sendMessage(TextComponent.fromLegacy(line));
        }
    }
}
