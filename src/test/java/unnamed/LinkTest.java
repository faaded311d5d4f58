package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class LinkTest {
    private static final String URL = "http://127.0.0.1/game";

    /**
     * Job 11: with Link-URL set the main menu offers the link (20); no goes back, yes (113) asks the
     * platform to open the URL. The MIDlet exits only when the platform answers that it must
     * (GameCanvas.openUrl); MicroEmulator opens it without that, so the game goes on.
     */
    @Test
    public void linkEntryOpensTheUrl() throws Exception {
        Path jad = Paths.get("target", "link.jad");
        Files.write(jad, (new String(Files.readAllBytes(Paths.get("game.jad")), "UTF-8") + "Link-URL: " + URL + "\n").getBytes("UTF-8"));
        List<String> requests = new Vector<>();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requests.add(text));
        Emulator.start(jad.toString());
        Emulator.toMainMenu();
        Emulator.screen(3);
        assertArrayEquals(new int[] {4, 11, 5, 20, 6, 7}, MenuScreen.menuValues);
        Emulator.choose(4, 20);
        Emulator.screen(20);
        Emulator.press(7);
        Emulator.screen(3);
        Emulator.choose(4, 20);
        Emulator.screen(20);
        Emulator.press(6);
        Emulator.waitFor("the platform request", () -> requests.toString().contains(URL));
        Thread.sleep(300);
        assertTrue(Game.state == 1 && org.microemu.MIDletBridge.getMIDletContext(Game.instance) != null);
    }
}
