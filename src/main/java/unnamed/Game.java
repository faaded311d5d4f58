package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the engine: the loop, keys, timers, texts and font, the saved settings and high
 * scores, and the moves between the menus (MenuScreen) and the stages (GameScene).
 *
 * state: 0 and 6 go to the main menu, 1 menus, 2 a stage loading, 3 the pause menu over a stage,
 * 5 a stage playing.
 */
public final class Game extends MIDlet implements Runnable {
    public static Game instance;
    public static GameCanvas gameScreen;
    private static boolean running;

    // ── application properties ──
    public static String appVersion;
    public static String appVendor;
    /** Property Link-URL: the link entry of the main menu; none when not set. */
    public static String externalLink;
    /** Property Score-Server: the online mode's server; offline when not set. */
    public static String serverUrl;

    // ── loop ──
    private final static int tickMillis = 60;
    /** Ticks played; GameScene sets it to 0 when a stage (re)starts. */
    public static int frameCount;
    public static long currentTime;
    public static long lastTickTime;
    /** Milliseconds: timers 0 to 4 count down to 0, 5 and 6 count up. The pause stops them. */
    public final static int[] timers = new int[7];
    public static int state = 1;
    public static int nextState;
    public static int stateStart;
    public static int stageState;
    public static boolean screenChangePending;

    // ── keys, by Game's key numbers (1 to 21) ──
    private final static boolean[] keysHeld = new boolean[22];
    private final static boolean[] keysPressed = new boolean[22];
    /** Presses since the last tick; the tick moves them to keysPressed. */
    private final static boolean[] keysLatched = new boolean[22];

    // ── game ──
    public final static int levelCount = StageData.stageLayouts.length;
    /** 1 to levelCount. */
    public static int level;
    public static int score;
    public static int livesLeft;
    /** 1 for a game from the start or a saved level, 0 for one level from the level list (no high score). */
    public static int menuMode;
    public final static boolean[] flags = new boolean[6];
    public static int loadStep;
    public static int loadProgress;

    // ── camera and movement, in pixels ──
    public static int scrollX;
    public static int scrollY;
    public static int minScrollX;
    public static int hitPauseTimer;
    public final static int[] buttonStates = new int[2];
    public final static int fallSpeed = 4;
    public final static int bounceStep = MathUtil.toFixed(3);
    public final static int footOffset = 8;
    /** Fixed-point 1: the step that applyDrag scales friction by. */
    public final static int fixedOne = MathUtil.toFixed(1);

    // ── HUD resources, loaded with each stage ──
    private final static int hudSlot = 17;
    private final static int itemSlot = 14;
    public static Sprite hudText;
    public static Image coinIcon;
    public static Image alertIcon;

    // ── settings and high scores (record store) ──
    private final static String storeName = "settings";
    /** 1 to 5 as screen 2 sets it; -1 until one is chosen (texts1 is shown meanwhile). */
    public static int language = -1;
    public static boolean vibrationEnabled;
    public static int difficulty;
    public static boolean hardModeUnlocked;
    public static int savedLevel = -1;
    public static boolean firstRun = true;
    public static int onlineMode;
    public static boolean keepInput;
    public final static String[] highscoreNames = {"---", "---", "---", "---", "---", "---", "---", "---", "---", "---"};
    public final static int[] highscoreValues = new int[10];

    // ── texts ──
    private static String[] texts;
    private final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final static int fontHeight = font.getHeight();

    public Game() {
        instance = this;
    }

    protected void startApp() {
        if (gameScreen != null) {
            return;
        }
        appVersion = getAppProperty("MIDlet-Version");
        appVendor = getAppProperty("MIDlet-Vendor");
        externalLink = getAppProperty("Link-URL");
        serverUrl = getAppProperty("Score-Server");
        gameScreen = new MainCanvas();
        loadSavedGame();
        new MenuScreen((byte) (firstRun ? 22 : 3));
        Display.getDisplay(this).setCurrent(gameScreen);
        lastTickTime = System.currentTimeMillis();
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            gameScreen.repaint();
            gameScreen.serviceRepaints();
            long rest = tickMillis - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void tick() {
        currentTime = System.currentTimeMillis();
        synchronized (keysLatched) {
            for (int i = 0; i < keysLatched.length; i++) {
                keysPressed[i] = keysLatched[i];
                keysLatched[i] = false;
            }
        }
        // the pause menu stops the clocks; resuming (MenuScreen 131) restarts them from now
        if (state != 3) {
            int elapsed = (int) (currentTime - lastTickTime);
            for (int i = 0; i < timers.length; i++) {
                if (i < 5) {
                    timers[i] = Math.max(timers[i] - elapsed, 0);
                } else {
                    timers[i] += elapsed;
                }
            }
            lastTickTime = currentTime;
        }

        int stateBefore = state;
        if (state == 5) {
            frameCount++;
            GameScene.tick();
        }
        if (state == 2) {
            loadNextStep();
        }
        if (state == 0 || state == 6) {
            firstRun = false;
            MenuScreen.setScreen(3);
            state = 1;
        }
        if (state == 1 || state == 3) {
            if (screenChangePending) {
                screenChangePending = false;
                MenuScreen.screenId = MenuScreen.pendingScreenId;
                MenuScreen.initializing = true;
            }
            MenuScreen.resetCommands();
            MenuScreen.buildScreen();
            // keys go to the menu only once it was showing when they were pressed
            for (int key = 1; key < keysPressed.length && state == stateBefore && !screenChangePending; key++) {
                if (keysPressed[key]) {
                    MenuScreen.handleKey(key);
                }
            }
        }
    }

    // ================================================================
    // Keys
    // ================================================================

    static void keyDown(int key) {
        synchronized (keysLatched) {
            keysLatched[key] = true;
            keysHeld[key] = true;
        }
    }

    static void keyUp(int key) {
        keysHeld[key] = false;
    }

    /** True in the tick after the key went down. */
    public static boolean isKeyPressed(int key) {
        return keysPressed[key];
    }

    /** True while the key is down, and in the tick after a press that was already let go. */
    public static boolean isKeyHeld(int key) {
        return keysHeld[key] || keysPressed[key];
    }

    /** The key counts as up until it is pressed again. */
    public static void releaseKey(int key) {
        keysHeld[key] = false;
        keysPressed[key] = false;
    }

    /** Forgets every key, so the key that chose a menu entry does nothing in what follows. */
    public static void forgetKeys() {
        synchronized (keysLatched) {
            for (int i = 0; i < keysHeld.length; i++) {
                keysHeld[i] = false;
                keysPressed[i] = false;
                keysLatched[i] = false;
            }
        }
    }

    // ================================================================
    // Games and stages
    // ================================================================

    private static void beginGame(int firstLevel, int mode) {
        level = firstLevel;
        score = 0;
        livesLeft = 3;
        menuMode = mode;
    }

    /** Starts loading the stage of Game.level; the loop then plays it. */
    private static void loadLevel() {
        MenuScreen.clearMenu();
        loadStep = 0;
        loadProgress = 0;
        state = 2;
    }

    /** One load step per tick: GameScene.loadStep does steps 0 to 15, then the stage starts. */
    private static void loadNextStep() {
        if (loadStep == 0) {
            // releases the previous stage, freeResources included
            new GameScene();
        } else if (loadStep == 1) {
            try {
                Sprite.load(itemSlot, "items");
                Sprite.load(hudSlot, "hud");
            } catch (IOException e) {
            }
            hudText = new Sprite(hudSlot);
            coinIcon = ResourceLoader.loadImage("coin.png");
            alertIcon = ResourceLoader.loadImage("alert.png");
        }
        GameScene.loadStep();
        loadStep++;
        if (loadStep > 15) {
            GameScene.startStage();
            state = 5;
        }
    }

    /** Loads a sprite slot whose frames turn with facing when mirrored; the frame size is the sprite's own data in its .dat file. */
    public static void loadSprite(int slot, String name, boolean mirrored, int width, int height) throws IOException {
        Sprite.load(slot, name);
        Sprite.slotMirrored[slot] = mirrored;
    }

    public static void loadStageSprite(int slot, String name, boolean mirrored) {
        Sprite.loadStage(slot, name);
    }

    /** GameScene.releaseResources calls this last: what loadNextStep loaded for the stage. */
    public static void freeResources() {
        if (hudText != null) {
            hudText.release();
            hudText = null;
        }
        coinIcon = null;
        alertIcon = null;
        Sprite.unload(hudSlot);
        Sprite.unload(itemSlot);
    }

    /** Called when a stage (re)starts: the stage clock (timers[5]) counts from 0. */
    public static void initStage() {
        timers[5] = 0;
    }

    public static void changeState() {
        state = nextState;
    }

    public static void startNewGame() {
        beginGame(1, 1);
        // the new game replaces the saved one
        savedLevel = -1;
        saveSettings();
        MenuScreen.setScreen(16);
    }

    public static void continueGame() {
        beginGame(savedLevel, 1);
        loadLevel();
    }

    public static void startLevel(byte n) {
        beginGame(n, 0);
        loadLevel();
    }

    /** The story (16) leads to the first stage, the ending (17) to the high scores. */
    public static void storyFinished() {
        if (MenuScreen.screenId == 16) {
            loadLevel();
        } else {
            showScores();
        }
    }

    /** A stage is cleared (GameScene.totalScore holds the score with its bonuses): next stage, or the ending after the last. */
    public static void endGame() {
        score = GameScene.totalScore;
        if (level < levelCount) {
            level++;
            if (menuMode == 1) {
                savedLevel = level;
                saveSettings();
            }
            loadLevel();
            return;
        }
        if (menuMode == 1) {
            savedLevel = -1;
            hardModeUnlocked = true;
            saveSettings();
        }
        MenuScreen.setScreen(17);
        state = 1;
    }

    /** Game over in a single level: back to the main menu. */
    public static void openMenu() {
        MenuScreen.setScreen(3);
        state = 1;
    }

    /** Game over: the score (GameScene.totalScore) goes to the high scores. */
    public static void openResults() {
        score = GameScene.totalScore;
        showScores();
    }

    /** The name entry when the score makes the table, else the table. */
    private static void showScores() {
        MenuScreen.setScreen(score > highscoreValues[highscoreValues.length - 1] ? 9 : 11);
        state = 1;
    }

    public static boolean isOnline() {
        return serverUrl != null;
    }

    // ================================================================
    // Settings and high scores
    // ================================================================

    /** Reads the settings, the saved level and the high scores; firstRun stays true when none are stored. */
    public static void loadSavedGame() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                language = in.readByte();
                vibrationEnabled = in.readBoolean();
                difficulty = in.readByte();
                hardModeUnlocked = in.readBoolean();
                savedLevel = in.readByte();
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
                for (int i = 0; i < highscoreValues.length; i++) {
                    highscoreNames[i] = in.readUTF();
                    highscoreValues[i] = in.readInt();
                }
                firstRun = false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Record 1 holds the settings and the saved level, record 2 the high scores. */
    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(language);
            out.writeBoolean(vibrationEnabled);
            out.writeByte(difficulty);
            out.writeBoolean(hardModeUnlocked);
            out.writeByte(savedLevel);
            byte[] settings = bytes.toByteArray();
            bytes.reset();
            for (int i = 0; i < highscoreValues.length; i++) {
                out.writeUTF(highscoreNames[i]);
                out.writeInt(highscoreValues[i]);
            }
            byte[] table = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(settings, 0, settings.length);
                store.addRecord(table, 0, table.length);
            } else {
                store.setRecord(1, settings, 0, settings.length);
                store.setRecord(2, table, 0, table.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Puts the score into the table, best first, when it beats the last entry. */
    public static void submitScore(String name, int value) {
        int i = highscoreValues.length - 1;
        if (value <= highscoreValues[i]) {
            return;
        }
        for (; i > 0 && highscoreValues[i - 1] < value; i--) {
            highscoreNames[i] = highscoreNames[i - 1];
            highscoreValues[i] = highscoreValues[i - 1];
        }
        highscoreNames[i] = name;
        highscoreValues[i] = value;
        saveSettings();
    }

    // ================================================================
    // Texts
    // ================================================================

    /** Reads /texts<language>.txt (texts1 while none is chosen): UTF-8, line k is text k, a written \n is a line break. */
    public static void loadTexts() {
        try {
            InputStream in = Game.class.getResourceAsStream("/texts" + (language == -1 ? 1 : language) + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(replace(line, "\\n", "\n"));
                start = end + 1;
            }
            texts = new String[lines.size()];
            lines.copyInto(texts);
        } catch (IOException e) {
        }
    }

    public static void unloadTexts() {
        texts = null;
    }

    public static String getText(int n) {
        return texts[n];
    }

    private static String replace(String text, String from, String to) {
        int at = text.indexOf(from);
        if (at < 0) {
            return text;
        }
        StringBuffer b = new StringBuffer();
        int start = 0;
        for (; at >= 0; at = text.indexOf(from, start)) {
            b.append(text.substring(start, at)).append(to);
            start = at + from.length();
        }
        return b.append(text.substring(start)).toString();
    }

    /** Puts args[i] where the text has {i}. */
    public static String formatText(String text, String[] args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                text = replace(text, "{" + i + "}", args[i]);
            }
        }
        return text;
    }

    /** The formatted text in lines no wider than width: each \n ends a line, long lines break at spaces. */
    public static String[] wrapText(String text, int width, String[] args) {
        text = formatText(text, args);
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String rest = text.substring(start, end);
            do {
                int cut = rest.length();
                while (cut > 1 && font.stringWidth(rest.substring(0, cut)) > width) {
                    int space = rest.lastIndexOf(' ', cut - 1);
                    cut = space > 0 ? space : cut - 1;
                }
                lines.addElement(rest.substring(0, cut));
                rest = rest.substring(cut);
                if (rest.startsWith(" ")) {
                    rest = rest.substring(1);
                }
            } while (rest.length() > 0);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Zero-padded to digits; a value too large shows as "+99..9" (GameScene.toDigits). */
    public static String formatNumber(int value, int digits) {
        return new String(GameScene.toDigits(value, digits));
    }

    public static void drawText(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(Graphics g, char[] text, int x, int y) {
        drawText(g, new String(text), x, y);
    }

    public static void drawCentered(Graphics g, String text, int centerX, int y) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(text, centerX, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /** Width of n digits. */
    public static int getSpacing(int n) {
        return font.charWidth('0') * n;
    }

    /** Top of the bottom text line, where the soft key labels go. */
    public static int getBottomY() {
        return GameCanvas.screenHeight - fontHeight;
    }
}
