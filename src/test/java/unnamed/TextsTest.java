/*
 * One emulator is started once for the whole class. Any test may change Game.language, so the
 * @After hook sets it back to -1 and reloads the texts before the next test runs. Expected texts
 * are read straight from the resource file and compared with getText line by line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The texts' rules: which file loadTexts reads, {i} substitution, wrapping and written line breaks. */
public class TextsTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        Emulator.start();
    }

    @After
    public void backToNoLanguage() {
        Game.language = -1;
        Game.loadTexts();
    }

    /**
     * Reads the whole resource as UTF-8 and splits it on LF or CRLF. The -1 limit keeps trailing
     * empty lines, so index n stays the file's nth line.
     */
    private static String[] lines(String resource) throws Exception {
        try (InputStream in = TextsTest.class.getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1;) {
                out.write(b);
            }
            return new String(out.toByteArray(), "UTF-8").split("\r?\n", -1);
        }
    }

    @Test
    public void loadTextsReadsTheLanguagesFileLineByLineAndTexts1WhileNoneIsChosen() throws Exception {
        for (int language : new int[] {-1, 3}) {
            Game.language = language;
            Game.loadTexts();
            // Language -1 must read texts1.txt, the same file as language 1, while language 3
            // reads texts3.txt.
            String[] file = lines("/texts" + (language == -1 ? 1 : language) + ".txt");
            for (int n = 0; n < 110; n++) {
                // A literal backslash-n written in the file becomes a real newline once loaded.
                assertEquals("text " + n + " of language " + language, file[n].replace("\\n", "\n"), Game.getText(n));
            }
        }
        assertEquals("Langue", Game.getText(23));
        assertEquals("a written \\n is a line break", "Version {0}\n{1}", Game.getText(47));
    }

    @Test
    public void formatTextPutsEachArgumentWhereItsNumberIs() {
        // Worked example: {1} becomes b, {0} becomes a and {1} becomes b again, while {2} has no
        // argument and stays as written.
        assertEquals("b-a-b {2}", Game.formatText("{1}-{0}-{1} {2}", new String[] {"a", "b"}));
        // A null argument array leaves every placeholder untouched.
        assertEquals("Level {0}", Game.formatText("Level {0}", null));
    }

    @Test
    public void wrapTextBreaksAtSpacesToFitTheWidth() {
        // The width fits exactly "aaa bbb", so adding " ccc" would overflow and ccc starts the
        // next line.
        int width = Game.textWidth("aaa bbb");
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, Game.wrapText("aaa bbb ccc", width, null));
    }

    @Test
    public void wrapTextBreaksAWordTooLongForTheWidth() {
        int width = Game.textWidth("abc");
        String[] wrapped = Game.wrapText("abcdefgh", width, null);
        assertTrue(wrapped.length > 1);
        for (String line : wrapped) {
            assertTrue(line + " fits", Game.textWidth(line) <= width);
        }
        // Joining the pieces gives back the word, so breaking it neither drops nor adds
        // characters.
        assertEquals("abcdefgh", String.join("", wrapped));
    }

    @Test
    public void wrapTextEndsALineAtEachWrittenLineBreak() {
        // Loads the texts for the current language so that text 47 holds its written line break.
        Game.loadTexts();
        assertArrayEquals(new String[] {"Version 1.0", "unnamed"}, Game.wrapText(Game.getText(47), 1000, new String[] {"1.0", "unnamed"}));
        // Two breaks in a row leave an empty line between a and b.
        assertArrayEquals(new String[] {"a", "", "b"}, Game.wrapText("a\n\nb", 1000, null));
    }
}
