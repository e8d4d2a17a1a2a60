package standin.server;

import crux.server.core.Store;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Rig;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 10, 11, 12 and 14 through the stand-in server. */
class WorldTest {

    @Test
    void regionsSelectCreateFlagMembersAndGuards(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // Left and right clicks with the golden axe set the two corners. The first create has
            // no name and is refused, and "sel" shows the outline.
            r.in("join Steve", "op Steve", "join Alex", "join Bob",
                    "click Steve 0 60 0 minecraft:golden_axe left", "click Steve 10 70 10 minecraft:golden_axe right",
                    "cmd Steve /crux region create", "cmd Steve /crux region create home", "cmd Steve /crux sel");
            r.waitFor("[outline Steve] world 0,60,0 to 10,70,10", 1);
            r.waitFor("[to Steve] p.9a8fde71", 1); // needs a name
            r.waitFor("[to Steve] [Crux] p.285306dehomep.94021be1", 1);
            assertTrue(Files.readString(r.data.resolve("regions.json")).contains("\"home\""));

            r.in("break Alex 5 63 5", "place Alex 5 64 5", "click Alex 5 64 5 minecraft:stick right",
                    "click Alex 5 64 5 minecraft:stick left", "break Alex 20 63 20", "break Steve 5 63 6");
            // Inside home, Alex's break, place and right-click with a stick are each refused,
            // which gives three identical messages.
            assertEquals(3, r.out.stream().filter(l -> l.equals("[to Alex] p.4630de82")).count());
            r.waitFor("[click Alex] allowed", 1); // left clicks are not guarded
            r.waitFor("[break Alex] minecraft:grass_block at 20 63 20", 1);
            r.waitFor("[break Steve] minecraft:grass_block at 5 63 6", 1); // op: crux.region.bypass

            // As a member Alex can break inside home. Bob gets the bypass node directly, and
            // "nope" is not a region.
            r.in("cmd Steve /crux region member home add Alex", "break Alex 5 63 5", "cmd Steve /crux region member home remove Alex",
                    "cmd Steve /crux perm Bob crux.region.bypass", "break Bob 6 63 6", "cmd Steve /crux region member nope add Alex");
            r.waitFor("[break Alex] minecraft:grass_block at 5 63 5", 1);
            r.waitFor("[break Bob] minecraft:grass_block at 6 63 6", 1);
            r.waitFor("[to Steve] p.08ed4ca2", 1);

            // Alex stands inside home for the hits. The explosion at 5,64,5 is inside the region
            // and does no block damage, while the one at 50,64,50 does. "flag home build" has no
            // value and gets a reply.
            r.in("tp Alex world 5 64 5", "hit Bob Alex", "cmd Steve /crux region flag home pvp false", "hit Bob Alex",
                    "boom world 5 64 5", "boom world 50 64 50", "cmd Steve /crux region flag home build",
                    "cmd Steve /crux region flag home break true", "break Alex 7 63 7");
            r.waitFor("[hit Bob] hit Alex", 1); // pvp is allowed unless a region says otherwise
            r.waitFor("[hit Bob] cancelled", 1);
            r.waitFor("[boom] no block damage", 1);
            r.waitFor("[boom] blocks destroyed", 1);
            r.waitFor("[to Steve] p.cb587cdb", 1);
            r.waitFor("[break Alex] minecraft:grass_block at 7 63 7", 1); // the break flag lets everyone break

            // "region spawn 4" protects the area around Steve at 300,64,300. Alex at 302,64,301 is
            // inside it, so Bob's hit is the second one cancelled.
            r.in("tp Steve world 300 64 300", "cmd Steve /crux region spawn 4", "tp Alex world 302 64 301", "hit Bob Alex",
                    "cmd Steve /crux region list", "cmd Steve /crux region info", "cmd Steve /crux region info home",
                    "cmd Steve /crux region remove home", "cmd Steve /crux region remove home", "cmd Steve /crux region info home");
            assertEquals(2, r.out.stream().filter(l -> l.equals("[hit Bob] cancelled")).count());
            // The list now counts two regions, home and spawn.
            r.waitFor("[to Steve] [Crux] p.222e3a232p.11600c9a", 1);
            // "info" without a name reports the region Steve stands in, which is spawn.
            r.waitFor("[to Steve] [Crux] spawn — ", 1);
            r.waitFor("[to Steve] [Crux] p.dafca601", 1);
            // After the first remove, the second remove and the info for home find nothing.
            r.waitFor("[to Steve] p.8b700799", 1);
        }
    }

    @Test
    void blockLogInspectLookupRollbackAndUndo(@TempDir Path root) throws Exception {
        try (Rig r = new Rig(root, false)) {
            // Alex logs four actions: a place and a break of dirt at 1,64,1, a TNT place, and a
            // grass break at 3,63,1. The first inspect turns inspect mode on so the stick click
            // shows that block's history, and the second turns it off.
            r.in("join Steve", "op Steve", "join Alex",
                    "place Alex 1 64 1 minecraft:dirt", "break Alex 1 64 1", "place Alex 2 64 1 minecraft:tnt", "break Alex 3 63 1",
                    "cmd Steve /crux inspect", "click Steve 1 64 1 minecraft:stick right", "cmd Steve /crux inspect",
                    "cmd Steve /crux log 10 1h Alex", "cmd Steve /crux log 10 1h Nobody");
            r.waitFor("[to Steve] p.4201cac91, 64, 1", 1);
            r.waitFor("[to Steve]  ", 1);
            r.waitFor("[to Steve] [Crux] p.b07f9b8510 · 1p.6c35133c · Alex — 4p.d202b4d7", 1);
            r.waitFor("[to Steve] [Crux] p.b07f9b8510 · 1p.6c35133c · Nobody — 0p.d202b4d7", 1);
            // Every logged action in world goes into a single file under blocklog/world.
            try (var files = Files.list(r.data.resolve("blocklog/world"))) { assertEquals(1, files.count()); }

            r.in("cmd Steve /crux rollback Alex 1h 10");
            r.waitFor("[to Steve] [Crux] p.8dc986d9", 5);
            // Rollback restores each block to its state before Alex's first action, so 1,64,1 goes
            // back to air and not to dirt.
            assertEquals("minecraft:air", r.server.block("world", 1, 64, 1), "the block that was air is air again");
            assertEquals("minecraft:air", r.server.block("world", 2, 64, 1));
            assertEquals("minecraft:grass_block", r.server.block("world", 3, 63, 1));
            // Nobody has no logged actions, so there is nothing to roll back.
            r.in("cmd Steve /crux rollback Nobody 1h");
            r.waitFor("[to Steve] p.e5f2acb9", 1);
            r.in("cmd Steve /crux undo");
            // The undo reverses the rollback, and the sleep lets the queued cells finish before
            // the TNT is checked.
            r.waitFor("[to Steve] [Crux] 2p.958bb2bc", 1);
            Thread.sleep(300);
            assertEquals("minecraft:tnt", r.server.block("world", 2, 64, 1));
        }
    }

    @Test
    void buildSetWallsReplaceCopyPasteAndUndo(@TempDir Path root) throws Exception {
        // maxBlocks caps a selection at 200 cells, and perTick caps how many cells change each
        // tick.
        Rig.config(root, "{\"build\":{\"maxBlocks\":200,\"perTick\":100}}");
        try (Rig r = new Rig(root, false)) {
            // "set stone" comes before the positions are set, and the bare "set" has no block.
            // pos1 at 0,64,0 and pos2 at 4,68,4 give 5 x 5 x 5 = 125 cells.
            r.in("join Steve", "op Steve", "cmd Steve /crux set stone", "tp Steve world 0 64 0", "cmd Steve /crux pos1",
                    "tp Steve world 4 68 4", "cmd Steve /crux pos2", "cmd Steve /crux set");
            r.waitFor("[to Steve] p.35f51205", 1); // no selection yet
            r.waitFor("[to Steve] p.9041d537setp.a9ff889d", 1); // usage
            r.in("cmd Steve /crux set stone");
            r.waitFor("[to Steve] [Crux] 125p.4a5521aa", 1);
            r.waitFor("[to Steve] [Crux] p.d6afce87", 5); // 125 cells at 100 a tick: done on the second tick
            r.in("cmd Steve /crux replace stone gold_block", "cmd Steve /crux walls glass");
            r.waitFor("[to Steve] [Crux] 125p.4a5521aa", 1);
            // The walls skip the 3 x 3 inside columns over 5 layers: 125 - 45 = 80.
            r.waitFor("[to Steve] [Crux] 80p.4a5521aa", 5);
            Thread.sleep(300);
            // 2,66,2 is inside the walls, so it keeps the gold; 0,66,2 is on the x 0 wall.
            assertEquals("minecraft:gold_block", r.server.block("world", 2, 66, 2));
            assertEquals("minecraft:glass", r.server.block("world", 0, 66, 2));

            // In order: paste with nothing copied; copy; paste at 100,64,100, which shows a ghost
            // preview and arms it; cancel, which clears it; confirm with nothing armed; paste
            // again; then confirm from back at 0,64,0.
            r.in("cmd Steve /crux paste", "cmd Steve /crux copy", "tp Steve world 100 64 100", "cmd Steve /crux paste",
                    "cmd Steve /crux paste cancel", "cmd Steve /crux paste confirm", "cmd Steve /crux paste", "tp Steve world 0 64 0",
                    "cmd Steve /crux paste confirm");
            r.waitFor("[to Steve] p.f3ca316a", 1); // nothing copied
            r.waitFor("[ghost Steve] 125 planned blocks", 1);
            r.waitFor("[ghost Steve] cleared", 1);
            r.waitFor("[to Steve] p.200d4f26", 1); // confirm after cancel: nothing armed
            r.waitFor("[to Steve] [Crux] 125p.17bd4076", 5); // at the armed spot, not where Steve stands
            Thread.sleep(300);
            // The glass comes from the pasted walls, placed relative to the armed spot and not to
            // Steve's current position.
            assertEquals("minecraft:glass", r.server.block("world", 96, 64, 96));
            r.in("cmd Steve /crux undo");
            Thread.sleep(300);
            assertEquals("minecraft:air", r.server.block("world", 96, 64, 96));

            // pos2 at 20,64,20 makes the selection 21 x 1 x 21 = 441 cells, over the 200 limit, so
            // set is refused and copy gets its own refusal.
            r.in("tp Steve world 20 64 20", "cmd Steve /crux pos2", "cmd Steve /crux set stone", "cmd Steve /crux copy");
            r.waitFor("[to Steve] p.eb83b9d7441 > 200)", 1);
            r.waitFor("[to Steve] p.30196341", 1);
        }
    }

    @Test
    void worldsAndPregen(@TempDir Path root) throws Exception {
        // A radius of 32 blocks is 2 chunks each way, so world_nether gets 5 x 5 = 25 chunks, from
        // -2 to 2 in x and z.
        Rig.config(root, "{\"pregen\":{\"radius\":32,\"world\":\"world_nether\"}}");
        try (Rig r = new Rig(root, false)) {
            r.in("join Steve", "op Steve", "cmd Steve /crux world list", "cmd Steve /crux world create mining",
                    "cmd Steve /crux world tp mining", "cmd Steve /crux world fly");
            r.waitFor("[to Steve] [Crux] Worlds: world, world_nether, world_the_end", 1);
            r.waitFor("[tp Steve] mining 0.5 64.0 0.5", 1);
            r.waitFor("[to Steve] p.b58b466b", 1); // not handled
            r.waitFor("[log] [Crux] pregen world_nether 25/25 (100%)", 10); // the auto module
            assertEquals(25, Store.num(Store.read(r.data.resolve("pregen-progress.json")), "done", 0));

            // "pregen 40 world" starts a second run, on world, with 25 chunks, and the bare
            // "pregen" while it runs gets a status reply.
            r.in("cmd Steve /crux pregen 40 world", "cmd Steve /crux pregen");
            r.waitFor("[to Steve] [Crux] worldp.f841c67340p.7aabc27325p.7ca8fb1b", 1);
            r.waitFor("[broadcast] [Crux] p.969bf9f425p.4fe0d873", 5);
            r.in("cmd Steve /crux pregen", "cmd Steve /crux pregen 20000", "cmd Steve /crux pregen stop", "cmd Steve /crux pregen");
            r.waitFor("[to Steve] p.fd6ab15b · auto 100%", 1);
            r.waitFor("[to Steve] [Crux] p.f49a02a0", 1);
            // The generated set holds chunk coordinates from both the manual and the automatic
            // run.
            assertTrue(r.server.generated.contains("world 0 0") && r.server.generated.contains("world_nether 2 -2"));
        }
        // The config is reset to empty, and Multiverse-Core is listed as installed, so the worlds
        // module switches itself off.
        Rig.config(root, "{}");
        try (Rig r = new Rig(root, false, "Multiverse-Core")) {
            r.in("join Steve", "op Steve", "cmd Steve /crux world list");
            r.waitFor("[to Steve] p.a51a95a6", 1); // auto-off: another plugin has the worlds
        }
    }
}
