/*
 * Drives the CruxApi the way another plugin would, against a Rig that takes scripted input lines
 * (join, api, chat, cmd) and collects output lines. Alex joins with the crux marker and so is a
 * client player, whose JSON messages appear on "[api Alex]" lines. Bob joins without it, and his
 * answers fall back to chat on "[to Bob]" lines. Callbacks go into the shared heard list, and the
 * heard helper polls that list. CruxApi.get works only while a Rig is open; once the Rig closes,
 * it throws.
 */
package standin.server;

import crux.api.CruxApi;
import crux.api.CruxDialog;
import crux.api.CruxListener;
import crux.api.CruxMenu;
import crux.api.CruxRpg;
import crux.api.CruxStyle;
import crux.api.CruxWindow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 25–28: the public API from another plugin's side, with a project client and a vanilla player. */
class ApiTest {
    /**
     * The ids come from StandInServer.uuidOf, so they match what the server assigns to the same
     * names.
     */
    final UUID alex = StandInServer.uuidOf("Alex"), bob = StandInServer.uuidOf("Bob");
    /**
     * The list is synchronized because listener callbacks may add to it while the test thread
     * polls it with contains.
     */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each callback records one space-joined line, so assertions compare exact strings such as
     * "menu shop b1". A callback that never fires leaves no entry.
     */
    final CruxListener listener = new CruxListener() {
        @Override public void onCruxJoin(UUID p, CruxApi.ClientInfo i) { heard.add("join " + i.language() + " " + i.width()); }
        @Override public void onKey(UUID p, String id) { heard.add("key " + id); }
        @Override public void onDialog(UUID p, String d, String c) { heard.add("dialog " + d + " " + c); }
        @Override public void onMenu(UUID p, String m, String b) { heard.add("menu " + m + " " + b); }
        @Override public void onWindow(UUID p, String w, String s) { heard.add("window " + w + " " + s); }
        @Override public void onText(UUID p, String a, String t) { heard.add("text " + a + " " + t); }
        @Override public void onClose(UUID p, String s) { heard.add("close " + s); }
        @Override public void onReport(UUID r, UUID t, String reason, String d) { heard.add("report " + reason + " " + d); }
    };

    /**
     * Checks up to 40 times at 50 ms, about 2 s in all, and returns as soon as the entry appears.
     * The failure message prints the whole list.
     */
    void heard(String what) throws InterruptedException {
        for (int i = 0; i < 40 && !heard.contains(what); i++) Thread.sleep(50);
        assertTrue(heard.contains(what), what + " in " + heard);
    }

    @Test
    void clientStateScreensAndCallbacks(@TempDir Path root) throws Exception {
        // The API can be fetched only inside this block; closing the Rig at its end is what makes
        // the checks after it hold.
        try (Rig r = new Rig(root, false)) {
            CruxApi api = CruxApi.get();
            api.listen(listener);
            // Only Alex's join carries "crux", so only he fires onCruxJoin, reported with language
            // en_us and width 1920.
            r.in("join Alex crux", "join Bob");
            heard("join en_us 1920");
            assertTrue(api.isCruxPlayer(alex));
            assertFalse(api.isCruxPlayer(bob));
            assertEquals("1.0.0", api.clientVersion(alex).orElse(null));
            assertEquals(Map.of(alex, "1.0.0"), api.cruxPlayers());
            assertTrue(api.clientInfo(bob).isEmpty());
            assertEquals(List.of(), api.badges(alex).get(), "no web service: no badges");

            assertTrue(api.toast(alex, "Quest", "done"));
            r.waitFor("[api Alex] {\"v\":1,\"t\":\"toast\",\"title\":\"Quest\",\"text\":\"done\"}", 2);
            // This is checked only near the end, with a 10 s wait, because delivery to Bob is held
            // back at first.
            api.notify(bob, "Hello Bob"); // held while Bob's client may still identify itself

            assertTrue(api.askText(alex, "nick", "Your nick", "3-16 letters"));
            r.waitFor("\"t\":\"ask\"", 2);
            // The reply after the id keeps its spaces, so onText gets "Steve the Great" whole.
            r.in("api Alex i nick Steve the Great");
            heard("text nick Steve the Great");
            api.dialog(alex, CruxDialog.of("quest1", "Elder", "Help?", new CruxDialog.Choice("yes", "Yes")));
            // The same answer arrives twice but is counted once below: the first answer uses up
            // the dialog.
            r.in("api Alex c quest1 yes", "api Alex c quest1 yes");
            heard("dialog quest1 yes");
            assertEquals(1, heard.stream().filter("dialog quest1 yes"::equals).count(), "answered once");
            api.menu(alex, new CruxMenu("shop", "Shop", "Buy", List.of(new CruxMenu.Button("b1", "Sword", "", ""))), CruxStyle.parse("glass"));
            // "forged" is not a button of the shop menu, so only b1 reaches onMenu.
            r.in("api Alex m shop b1", "api Alex m shop forged");
            heard("menu shop b1");
            assertFalse(heard.contains("menu shop forged"));
            api.window(alex, new CruxWindow("bank", "Bank", 3, List.of(CruxWindow.Slot.of("s1", "minecraft:gold_ingot", "Gold")),
                    List.of(), List.of(), false));
            // The "x bank" line closes the window; only the slot click is awaited.
            r.in("api Alex w bank s1", "api Alex x bank");
            heard("window bank s1");
            // The ask is closed before Alex answers. The 300 ms sleep gives a wrong callback time
            // to appear before the negative check.
            api.askText(alex, "later", "Later", "");
            api.closeScreen(alex);
            r.in("api Alex i later too late");
            Thread.sleep(300);
            assertFalse(heard.contains("text later too late"), "closed screens take no answers");

            // Bob has no client, so this ask goes out as chat carrying clickable "/crux api i
            // vote" commands, which are checked at the end.
            api.askText(bob, "vote", "Vote", "");

            assertTrue(api.registerKey(alex, "dash", "R", "Dash"));
            // Only registered key ids are passed on; "other" was never registered with
            // registerKey.
            r.in("api Alex k dash", "api Alex k other");
            heard("key dash");
            assertFalse(heard.contains("key other"));

            // Carl joins first so that the report has a target. "nonsense" is not an accepted
            // reason, so only the cheat report reaches onReport and reports.json.
            r.in("join Carl", "api Alex rp Carl cheat flying", "api Alex rp Carl nonsense x");
            heard("report cheat flying");
            assertTrue(Files.readString(r.data.resolve("reports.json")).contains("\"flying\""));
            r.waitFor("[to Bob] Hello Bob", 10); // a vanilla player: chat
            assertTrue(r.waitFor("[to Bob] Vote", 2).contains("{/crux api i vote"), "chat buttons");
        }
        assertFalse(CruxApi.available());
        assertThrows(IllegalStateException.class, CruxApi::get);
    }

    @Test
    void pushSurfacesReachTheClient(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            CruxApi api = CruxApi.get();
            r.in("join Alex crux", "join Bob");
            // Pushes begin only after Alex's client has received the pok message.
            r.waitFor("[api Alex] {\"t\":\"pok\"}", 5);
            assertTrue(api.hud(alex, "hp", "HP 20"));
            assertTrue(api.hudLive(alex, "online", "Online now", 1));
            assertTrue(api.inventoryOffset(alex, 500));
            assertTrue(api.marker(alex, "m1", 1, 64, 2, "Here", 0xFF0000));
            assertTrue(api.waypoint(alex, "w1", 5, 64, 5, "Base", 0x00FF00));
            assertTrue(api.highlight(alex, 7, 0xFFFFFF, 500));
            assertTrue(api.fade(alex, 0xFF000000, 10, 20, 10));
            // 20 + 500 + 100 = 620 ticks, over the 600 limit, so this is refused; the accepted
            // fade above totals 10 + 20 + 10 = 40.
            assertFalse(api.fade(alex, 0xFF000000, 20, 500, 100), "longer than 600 ticks");
            assertTrue(api.cameraMode(alex, "shoulder", 50, 1, 1));
            assertTrue(api.effect(alex, "ring", 0, 64, 0, 0, 0, 0, 3, 0xFF00FF, 12));
            assertTrue(api.telegraph(alex, CruxRpg.Telegraph.circle("t1", 0, 64, 0, 4, 0xFF0000, 2000)));
            assertTrue(api.cutscene(alex, List.of(new CruxRpg.CameraPoint(0, 70, 0, 0, 0, 1000))));
            assertTrue(api.skillBar(alex, List.of(new CruxRpg.Skill("fire", "minecraft:blaze_powder", "1"))));
            assertTrue(api.quest(alex, new CruxRpg.Quest("Find", List.of("a", "b"))));
            assertTrue(api.music(alex, "music.calm", 0.5f, 40, true));
            r.waitFor("{\"v\":1,\"t\":\"hud\"", 2);
            r.waitFor("\"text\":\"Online now\"", 3);
            // The offset of 500 comes out as y 120.
            r.waitFor("\"t\":\"inventory\",\"y\":120", 2); // clamped
            r.waitFor("\"t\":\"marker\",\"id\":\"m1\"", 2);
            r.waitFor("\"t\":\"highlight\",\"e\":7,\"color\":16777215,\"distance\":256", 2);
            // The distance of 50 given to cameraMode comes out as 20.0.
            r.waitFor("\"t\":\"camera_mode\",\"mode\":\"shoulder\",\"distance\":20.0", 2);
            r.waitFor("\"t\":\"fx\",\"type\":\"ring\"", 2);
            r.waitFor("\"t\":\"bgm\",\"sound\":\"music.calm\",\"volume\":0.5,\"fade\":40", 2);

            // The asset is offered before it is sent: entityModel causes an asset_offer, the
            // client's "a crate 0" reply brings the asset message, and the model message follows.
            api.registerAsset("crate", "{\"elements\":[]}", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            assertTrue(api.entityModel(alex, 9, "crate", "idle", true, 1));
            r.waitFor("\"t\":\"asset_offer\"", 2);
            r.in("api Alex a crate 0");
            r.waitFor("\"t\":\"asset\"", 3);
            r.waitFor("\"t\":\"model\",\"e\":9,\"asset\":\"crate\",\"state\":\"idle\",\"replace\":true", 2);
        }
    }

    @Test
    void stylesParseWithinTheSetterBounds() {
        // menuCols=9 and hudBg=500 must give the same values as the setters called with those
        // numbers, so parse applies whatever bounds the setters apply.
        assertEquals(CruxStyle.of().menuColumns(9).hudBackground(500).values(),
                CruxStyle.parse("menuCols=9 hudBg=500").values());
    }
}
