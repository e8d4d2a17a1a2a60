/*
 * Checks that Discord link codes are six characters from an alphabet without I, O, 0 and 1, that a
 * second code for a player replaces that player's first one without touching other players' codes,
 * and that saveLink writes the group id under the player's UUID string.
 */
package crux.server.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class DiscordTest {

    @Test
    void aNewLinkCodeReplacesThePlayersEarlierOne(@TempDir Path dir) throws Exception {
        Discord d = new Discord(dir);
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        String first = d.newLinkCode(a), other = d.newLinkCode(b), second = d.newLinkCode(a);
        assertTrue(second.matches("[A-HJ-NP-Z2-9]{6}"));
        // Passes when the first code is gone, or when the new code happens to equal it.
        assertFalse(d.linkCodes.containsKey(first) && !first.equals(second));
        assertEquals(a, d.linkCodes.get(second));
        assertEquals(b, d.linkCodes.get(other));
        assertNull(d.groupFor(a).get(), "no saved link");
        d.saveLink("123", a);
        assertEquals("123", Store.read(dir.resolve("discord-links.json")).get(a.toString()).getAsString());
    }
}
