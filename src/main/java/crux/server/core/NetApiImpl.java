/*
 * Implements the public network API by packing each request as a small JSON payload and sending it
 * to Crux clients through the proxy. toast and notify report false for players who aren't Crux
 * clients; toastAll and notifyAll then fall back to plain chat and return only the count reached
 * via the payload.
 */
package crux.server.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import crux.api.CruxNetApi;

import java.util.UUID;

/** CruxNetApi implementation — everything delegates to the Proxy. */
final class NetApiImpl implements CruxNetApi {
    private final Network.Proxy proxy;

    NetApiImpl(Network.Proxy proxy) { this.proxy = proxy; }

    @Override public int apiVersion() { return 1; }
    @Override public boolean isCruxPlayer(UUID player) { return player != null && proxy.isCrux(player); }

    @Override
    public boolean toast(UUID player, String title, String text) {
        var o = new JsonObject();
        o.addProperty("t", "toast");
        o.addProperty("title", cut(title, 64));
        o.addProperty("text", cut(text, 200));
        return send(player, o);
    }

    @Override
    public boolean notify(UUID player, String text) {
        var o = new JsonObject();
        o.addProperty("t", "notify");
        o.addProperty("text", cut(text, 200));
        return send(player, o);
    }

    @Override
    public int toastAll(String title, String text) {
        int n = 0;
        for (var p : proxy.online())
            if (toast(p.id(), title, text)) n++;
            else proxy.message(p.id(), "§6" + cut(title, 64) + " §f" + cut(text, 200)); // plain chat fallback
        return n;
    }

    @Override
    public int notifyAll(String text) {
        int n = 0;
        for (var p : proxy.online())
            if (notify(p.id(), text)) n++;
            else proxy.message(p.id(), "§f" + cut(text, 200));
        return n;
    }

    private boolean send(UUID player, JsonObject o) {
        if (!isCruxPlayer(player)) return false;
        // The payload's JSON text rides as the single argument of a translatable component keyed
        // "crux.api"; the result is whatever proxy.raw reports.
        var one = new JsonObject();
        one.addProperty("text", o.toString());
        var with = new JsonArray();
        with.add(one);
        var c = new JsonObject();
        c.addProperty("translate", "crux.api");
        c.add("with", with);
        return proxy.raw(player, c.toString());
    }

    private static String cut(String s, int n) {
        if (s == null) return "";
        // Null becomes empty; control characters turn into spaces before truncation, e.g. a
        // 70-character title keeps its first 64.
        s = s.replaceAll("[\\p{Cntrl}]", " "); // no line breaks or other control characters
        return s.length() <= n ? s : s.substring(0, n);
    }
}
