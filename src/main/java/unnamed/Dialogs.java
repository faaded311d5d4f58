package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

/**
 * The online screens, used while Game.isOnline(): 505 asks the name (and a PIN unless
 * Game.onlineMode is 2), 506 sends them with Game.score, 507 says the score was not sent, 517
 * lists the online table. HTTP to the score server at Game.serverUrl:
 * GET serverUrl/submit?name=..&pin=..&score=.. answers 200 when stored;
 * GET serverUrl/scores answers one "name\tscore" line per entry, best first.
 */
public final class Dialogs implements Runnable {
    /** Read by MenuScreen's main menu; the main menu is rebuilt on each visit, so the entries are always added and nothing sets this. */
    public static boolean menuAdded;
    /** The online table for 517; null when there is none (MenuScreen then shows text 109). */
    public static String[] scoreNames;
    public static int[] scoreValues;

    /** What the worker does: true sends the score first, then fetches the table. */
    private final boolean submit;

    private Dialogs(boolean submit) {
        this.submit = submit;
    }

    /** After the start questions the online game goes on as the offline one does. */
    public static final void continueStart() {
        MenuScreen.clearMenu();
        Game.state = 0;
    }

    /** Main menu entries: the online table (event 140) and sending the score (screen 505). */
    public static final void addMenuItems() {
        MenuScreen.addMenuItem(Game.getText(104), 140, -1);
        MenuScreen.addMenuItem(Game.getText(105), 4, 505);
    }

    /** Dialogs keeps no texts of its own (it reads Game.getText each time), so there is nothing to reload. */
    public static final void reloadTexts() {
    }

    public static final void handleCommand(int ev, int arg) {
        if (ev == 140) {
            // fetches the table, then shows 517
            new Thread(new Dialogs(false)).start();
        }
    }

    public static final void buildScreen() {
        switch (MenuScreen.screenId) {
        case 505:
            if (MenuScreen.initializing) {
                MenuScreen.beginLayout(MenuScreen.needsRedraw);
                MenuScreen.setTitle(Game.getText(105), null);
                MenuScreen.addMenuItem(Game.getText(66), 134, 0);
                if (Game.onlineMode != 2) {
                    MenuScreen.addMenuItem(Game.getText(106), 134, 1);
                }
                // the fields keep what was typed before; editing starts in the name field
                MenuScreen.editingSecond = false;
                MenuScreen.inputLength = MenuScreen.inputText.length();
                MenuScreen.cursorPos = MenuScreen.inputLength;
                MenuScreen.charRepeatIndex = -1;
                MenuScreen.lastTapKey = -1;
                MenuScreen.charRepeatDeadline = -1L;
                MenuScreen.newCharPending = true;
                MenuScreen.finishLayout();
            }
            MenuScreen.leftSoftKeyText = 8;
            MenuScreen.addCommand(6, 114);
            if ((MenuScreen.editingSecond ? MenuScreen.secondInputText : MenuScreen.inputText).length() > 0) {
                MenuScreen.rightSoftKeyText = 67;
                MenuScreen.addCommandWithArg(7, 134, -1);
            }
            if (Game.onlineMode != 2) {
                // only the arrow keys switch fields: the digit keys 2 and 8 type
                MenuScreen.addCommand(1, 1);
                MenuScreen.addCommand(2, 2);
            }
            MenuScreen.needsTypingKeys = true;
            break;

        case 506:
            if (MenuScreen.initializing) {
                MenuScreen.beginLayout(MenuScreen.needsRedraw);
                MenuScreen.setTitle(Game.getText(105), null);
                MenuScreen.setInfo(Game.getText(107), null, true, true);
                MenuScreen.finishLayout();
                new Thread(new Dialogs(true)).start();
            }
            break;

        case 507:
            if (MenuScreen.initializing) {
                MenuScreen.beginLayout(MenuScreen.needsRedraw);
                MenuScreen.setTitle(Game.getText(105), null);
                MenuScreen.setInfo(Game.getText(108), null, true, true);
                MenuScreen.finishLayout();
            }
            MenuScreen.rightSoftKeyText = 9;
            MenuScreen.addCommandWithArg(7, 4, 3);
            break;

        case 517:
            if (MenuScreen.initializing) {
                MenuScreen.beginLayout(MenuScreen.needsRedraw);
                MenuScreen.setTitle(Game.getText(104), null);
                MenuScreen.scrollOffset = 0;
                MenuScreen.finishLayout();
            }
            MenuScreen.rightSoftKeyText = 9;
            MenuScreen.addCommandWithArg(7, 4, 3);
            MenuScreen.needsNavKeys = true;
            break;
        }
    }

    public static final void paint(Graphics g) {
        switch (MenuScreen.screenId) {
        case 505:
            MenuScreen.paintEditor(g);
            break;
        case 506:
        case 507:
            MenuScreen.paintListScreen(g);
            break;
        case 517:
            MenuScreen.paintScoreTable(g);
            break;
        }
    }

    public void run() {
        if (submit) {
            String pin = Game.onlineMode != 2 ? MenuScreen.secondInputText.toString() : "";
            if (get(Game.serverUrl + "/submit?name=" + encode(MenuScreen.inputText.toString())
                    + "&pin=" + pin + "&score=" + Game.score) == null) {
                MenuScreen.setScreen(507);
                return;
            }
        }
        String table = get(Game.serverUrl + "/scores");
        Vector names = new Vector();
        Vector values = new Vector();
        int start = 0;
        while (table != null && start < table.length()) {
            int end = table.indexOf('\n', start);
            if (end < 0) {
                end = table.length();
            }
            int tab = table.indexOf('\t', start);
            if (tab >= 0 && tab < end) {
                names.addElement(table.substring(start, tab));
                values.addElement(table.substring(tab + 1, end).trim());
            }
            start = end + 1;
        }
        // names is cleared first and set last, so paintScoreTable never pairs it with other values
        scoreNames = null;
        if (names.size() > 0) {
            String[] n = new String[names.size()];
            int[] v = new int[n.length];
            names.copyInto(n);
            for (int i = 0; i < v.length; i++) {
                v[i] = Integer.parseInt((String) values.elementAt(i));
            }
            scoreValues = v;
            scoreNames = n;
        }
        MenuScreen.setScreen(517);
    }

    /** The body of an HTTP GET answered with 200, or null. */
    private static String get(String url) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(url);
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = c.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** URL-encodes text as UTF-8: letters and digits stay, every other byte becomes %XX. */
    private static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xFF;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                    sb.append((char) b);
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
        }
        return sb.toString();
    }
}
