/*
 * Walks from the main menu into help, opens each of its four pages and comes back, reading each
 * page's wrapped text through Emulator's reflection.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    /** Job 8: help's four entries open text screens 12 to 15 and go back to help; 15 shows game.jad's version and vendor. */
    @Test
    public void helpPagesOpenAndAboutShowsVersionAndVendor() throws Exception {
        Emulator.toMainMenu();
        // Action 4 with value 6 is the main menu entry that opens screen 6, the help menu.
        Emulator.choose(4, 6);
        Emulator.screen(6);
        assertArrayEquals(new int[] {12, 13, 14, 15}, MenuScreen.menuValues);
        for (int page = 12; page <= 15; page++) {
            Emulator.choose(4, page);
            Emulator.screen(page);
            String[] body = (String[]) Emulator.menu("wrappedLines");
            assertTrue("page " + page, body.length > 0 && body[0].length() > 0);
            if (page == 15) {
                assertTrue(Arrays.toString(body), Arrays.asList(body).containsAll(Arrays.asList("Version 1.0", "unnamed")));
            }
            // Key 7 leaves a page back to help, and the 7 after the loop leaves help for the main
            // menu, screen 3.
            Emulator.press(7);
            Emulator.screen(6);
        }
        Emulator.press(7);
        Emulator.screen(3);
    }
}
