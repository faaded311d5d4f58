/*
 * Runs the online mode against a real HTTP server process. Before the tests it picks a free port,
 * starts the ScoreServer.java program with the current JVM, and waits until that port accepts
 * connections. It then starts the emulator with a copy of game.jad that adds a Score-Server
 * attribute pointing at the server. The tests run in name order because the second one stops the
 * server. The first sends a score with a name and PIN and checks the table the game shows; the
 * second checks that the table screen then shows text 109 instead of entries.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 15: the online mode against the stand-in score server (stubs/ScoreServer.java), then with it stopped. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static Process server;
    private static String url;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port, which is closed again so the
        // server process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is launched from its source file by the java launcher of the running JVM,
        // which runs single-file programs directly; inheritIO sends its output to the test's
        // console.
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ScoreServer.java", Integer.toString(port)).inheritIO().start();
        // The hook ends the server even when the JVM exits without running the @AfterClass method.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        Emulator.waitFor("the score server", () -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        url = "http://127.0.0.1:" + port;
        // trim drops trailing line breaks, so the added attribute starts on a line of its own.
        String jad = new String(Files.readAllBytes(Paths.get("game.jad")), StandardCharsets.UTF_8).trim()
                + "\nScore-Server: " + url + "\n";
        File online = new File("target/online.jad");
        Files.write(online.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Emulator.start(online.getPath());
        Emulator.toMainMenu();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // waitFor blocks until the process has ended, so the server is gone before the next
            // step runs.
            server.waitFor();
        }
    }

    @Before
    public void atMainMenu() throws Exception {
        MenuScreen.setScreen(3);
        Emulator.waitFor("the main menu", () -> MenuScreen.screenId == 3 && !Game.screenChangePending && !MenuScreen.initializing);
    }

    /**
     * Moves the highlight down with key 2 once per step, waits until MenuScreen.selectedIndex
     * shows the entry, then selects it with key 5; index 0 presses key 2 not at all.
     */
    private static void select(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            Emulator.press(2);
        }
        Emulator.waitFor("entry " + index, () -> MenuScreen.selectedIndex == index);
        Emulator.press(5);
    }

    @Test
    public void a_sendsNameAndDigitPinWithTheScoreAndListsTheTable() throws Exception {
        assertEquals("Play, online table, send score, options, help, quit", 6, MenuScreen.menuActions.length);
        assertEquals(140, MenuScreen.menuActions[1]);
        assertEquals(505, MenuScreen.menuValues[2]);
        // Set directly so the submitted score is known; the table must then hold exactly 4321
        // under the name.
        Game.score = 4321;
        select(2);
        Emulator.waitFor("screen 505", () -> MenuScreen.screenId == 505);
        Emulator.press(13);
        Emulator.press(14);
        Emulator.waitFor("the name", () -> MenuScreen.inputText.toString().equals("ad"));
        Emulator.press(2);
        Emulator.waitFor("the second field", () -> MenuScreen.editingSecond);
        Emulator.press(13);
        Emulator.press(13);
        Emulator.press(20);
        // In the second field each press appends its key's digit, so 13, 13, 20 give "229" instead
        // of cycling letters as in the name field.
        Emulator.waitFor("a PIN of digits", () -> MenuScreen.secondInputText.toString().equals("229"));
        assertEquals("ad", MenuScreen.inputText.toString());
        Emulator.press(6);
        Emulator.waitFor("the online table", () -> MenuScreen.screenId == 517);
        assertArrayEquals(new String[] {"ad"}, Dialogs.scoreNames);
        assertArrayEquals(new int[] {4321}, Dialogs.scoreValues);
        // A second request reuses the same name and PIN; the assertion expects the server to
        // answer 200 when the PIN matches the one first sent with that name.
        HttpURLConnection samePin = (HttpURLConnection) new URL(url + "/submit?name=ad&pin=229&score=1").openConnection();
        assertEquals("the stand-in keeps the PIN it was sent with the name", 200, samePin.getResponseCode());
    }

    @Test
    public void b_withTheServerStoppedTheTableShowsText109() throws Exception {
        server.destroy();
        server.waitFor();
        select(1);
        Emulator.waitFor("the online table", () -> MenuScreen.screenId == 517);
        assertNull(Dialogs.scoreNames);
        Field shown = MenuScreen.class.getDeclaredField("wrappedLines");
        shown.setAccessible(true);
        // The expected lines come from the same wrapping call and panel width, so the check
        // compares the text shown rather than the layout.
        String[] text109 = Game.wrapText(Game.getText(109) + "\n", MenuScreen.getPanelWidth(), null);
        Emulator.waitFor("text 109 on screen", () -> Arrays.equals(text109, (String[]) shown.get(null)));
    }
}
