/*
 * Takes stream events for a streamer who is online on this server, cleans the viewer name and
 * message, and sends them on. Donation rules in StreamRules get every event when donations are on;
 * events other than chat are also broadcast to the server, run the configured donation commands
 * and show as toasts. Every event kind goes to other players with the client as a chat feed while
 * the chat HUD is on. Broadcasts and console commands are queued through host.runSync. join
 * prepares example rules and, after a delay, turns on relay for a player allowed to stream.
 */
package crux.server.core;

import com.google.gson.JsonObject;

import crux.api.CruxListener;

import java.util.UUID;

final class StreamEvents implements CruxListener {
    private final Crux crux;
    final StreamRules rules;

    StreamEvents(Crux crux) { this.crux = crux; this.rules = new StreamRules(crux, crux.host.dataDir()); }

    /** Подчистить текст события: лимит длины, без §-кодов, управляющих символов, кавычек,
     * обратных слэшей и фигурных скобок. */
    private static String clean(String s, int max) {
        // Quotes, backslashes, braces, § and control characters are removed, the text is trimmed
        // and then cut: "Hi {x}\"" becomes "Hi x".
        String t = (s == null ? "" : s.replaceAll("[\"\\\\{}§\\p{Cntrl}]", "").trim());
        return t.length() > max ? t.substring(0, max) : t;
    }

    /** Имя для подстановки в команду одним аргументом: без пробелов и без селектора в начале. */
    private static String arg(String s) {
        // Whitespace becomes underscores and leading @ signs are removed, so "@a  b" becomes
        // "a_b"; a result with nothing left becomes "?".
        String t = s.replaceAll("\\s+", "_").replaceFirst("^@+", "");
        return t.isEmpty() ? "?" : t;
    }

    @Override public void onStream(UUID streamer, String provider, String kind,
                                   String user, long amount, String message) {
        Stream st = crux.stream;
        if (!st.enabled()) return;
        // ищем стримера среди игроков по id
        CPlayer sp = null;
        // Every player is checked, so if several match, the last one wins.
        for (CPlayer p : crux.host.players()) if (p.id().equals(streamer)) sp = p;
        if (sp == null) return;
        String name = sp.name(); // имя стримера на сервере — для {streamer}
        // The name is cleaned before masking, and an empty result is replaced below.
        String who = crux.masked(clean(user, 32));
        String msg = crux.masked(clean(message, 120));
        if (who.isEmpty()) who = "?";
        String hudText = msg; // обычный чат идёт как он есть
        // The rules put the name into console commands, so it goes in as one safe argument.
        if (st.donationsOn()) rules.fire(provider, kind, arg(who), amount, msg, name);
        if (!kind.equals("chat")) {
            String what = switch (kind) {
                // %,d groups digits using the default locale.
                case "donation" -> String.format("%,d", amount) + L.t("p.672e45c6");
                case "sub" -> L.t("p.fc286ca7") + (amount > 1 ? " " + amount + L.t("p.d2dfd117") : "");
                case "cheer" -> amount + L.t("p.9f4857f5");
                default -> L.t("p.9b74075a");
            };
            hudText = what + (msg.isEmpty() ? "" : " — " + msg);
            String line = "§d♥ §f" + who + " §7→ §f" + name + " §7· " + what
                    + (msg.isEmpty() ? "" : " §8— §7" + msg);
            crux.host.runSync(() -> crux.host.broadcast(line)); // для всех на сервере
            if (kind.equals("donation")) for (String cmd : st.donationCommands(amount)) {
                // {player} gets the one-argument form of the name, while {message} is inserted as
                // cleaned text that may contain spaces.
                String c = cmd.replace("{player}", arg(who)).replace("{amount}", String.valueOf(amount))
                        .replace("{message}", msg).replace("{streamer}", name);
                crux.host.runSync(() -> crux.host.console(c));
            }
            // Toasts are sent only for events other than chat; the chat feed below covers every
            // kind.
            if (st.chatHud()) for (CPlayer p : crux.host.players()) // тост остальным игрокам с crux
                if (!p.id().equals(streamer) && crux.api.isCruxPlayer(p.id()))
                    crux.api.toast(p.id(), "♥ " + who, what + (msg.isEmpty() ? "" : " — " + msg));
        }
        // поток чата стрима остальным игрокам с crux
        if (st.chatHud()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", who);
            o.addProperty("text", hudText);
            // alert marks events other than chat, so the client can tell them apart from ordinary
            // messages.
            o.addProperty("alert", !kind.equals("chat"));
            o.addProperty("provider", provider);
            for (CPlayer p : crux.host.players()) // кроме самого стримера
                if (!p.id().equals(streamer) && crux.api.isCruxPlayer(p.id())) crux.api.streamChat(p.id(), o);
        }
    }

    /** Подключился игрок с правом на стрим: создаём пример правил и включаем ретрансляцию чата. */
    void join(CPlayer p) {
        if (!crux.stream.enabled() || !crux.can(p, "crux.stream")) return;
        rules.ensureExample();
        // Relay is turned on only when the chat HUD is on, or when donations are on and the rules
        // want chat.
        if (!crux.stream.chatHud() && !(crux.stream.donationsOn() && rules.wantsChat())) return;
        UUID id = p.id();
        // After the delay the player is checked again, so one who left or lacks the client gets no
        // relay.
        crux.host.later(5, () -> { if (crux.api.isCruxPlayer(id)) crux.api.streamRelay(id, true); });
    }
}
