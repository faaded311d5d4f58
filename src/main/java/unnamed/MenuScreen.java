/*
 * Runs the game's menu, text, score and name-entry screens from static state that all its methods
 * share. Each buildScreen call first builds the layout for screenId while initializing is set:
 * beginLayout, then title, info, body and menu items, then finishLayout, which clears the flag.
 * After that, on every call, it sets the soft key labels and appends key-to-event bindings to the
 * command table. handleKey looks a key up in that table and hands the event to dispatchCommand,
 * which moves the selection, scrolls, edits text, or passes it on to handleMenuEvent for settings,
 * game start and screen changes. paint draws the tiled frame and then the painter chosen by
 * screenId; the painters record where a page stopped, and later key handling reads this to decide
 * whether it can move further.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// 画面描画・入力処理・コマンド管理
public final class MenuScreen {
    // ── レイアウト定数 ──
    private static final int itemWidth = GameCanvas.screenWidth - 10;
    private static final int itemHeight = GameCanvas.screenHeight - (10 + Game.fontHeight) - 0;

    // ── 状態フラグ ──
    public static int screenId;           // 現在の画面ID
    /**
     * While true, the next buildScreen rebuilds the layout of screenId from scratch, and paint
     * fills the screen black instead of drawing the tiled frame. finishLayout sets it back to
     * false.
     */
    public static boolean initializing;
    /**
     * buildScreen sets this to true at the end of every call that reaches its end.
     */
    public static boolean needsRedraw = true;
    /**
     * Set to true when screen 1 is built and to false when screen 3 is built. Screen 6 reads it to
     * choose whether its back command returns to screen 1 or to screen 3.
     */
    private static boolean extraEnabled = false;

    // ── スクロール ──
    public static int scrollOffset;
    /**
     * Number of score rows. moveDown stops advancing scrollOffset, the first score row painted, at
     * itemCount - 1.
     */
    private static int itemCount;
    public static byte footerHeight;
    public static byte leftSoftKeyText;
    public static byte rightSoftKeyText;

    // ── リスト選択 ──
    public static int selectedIndex;
    /**
     * topIndex is the first menu item painted. pageEnd is the last item that fitted, written by
     * paintListScreen and read by moveDown to decide when to scroll.
     */
    public static int topIndex;
    private static int pageEnd;
    /**
     * Lowest y that content may reach, computed by computeLayout from the heights of the soft key
     * bar tiles.
     */
    private static int bottomY;

    // ── テキスト表示 ──
    private static int rowCount;
    /**
     * Body text already wrapped to contentWidth, painted by paintWrappedText. paintScoreTable also
     * reuses it for its empty-list message.
     */
    private static String[] wrappedLines;
    /**
     * Pixel offset added to body text on screens 16 and 17. It starts at bottomY - contentTop, so
     * the first line appears at the bottom, and buildScreen lowers it by 2 on every call.
     */
    private static int scrollPos;
    /**
     * Index of the first body line shown; scrollUp and scrollDown change it.
     */
    private static short lineOffset;
    /**
     * Set by the score and text painters when their last row was drawn; it stops scrollDown and
     * moveDown from going further.
     */
    private static boolean reachedEnd;
    private static Sprite tileSet;

    // ── 文字入力 ──
    private static boolean textScrolledOff = false;
    /**
     * Text of the first input field. secondInputText below is the second field, used only on
     * online screen 505.
     */
    public static StringBuffer inputText = new StringBuffer(10);
    public static StringBuffer secondInputText = new StringBuffer(10);
    public static boolean editingSecond;
    public static int maxInputLength = 10;
    /**
     * Counts down buildScreen calls on the typing screen. Starting at -1 makes the first call
     * toggle the cursor at once; after that it toggles every 8 calls.
     */
    public static int blinkCounter = -1;
    public static boolean cursorVisible = true;
    /**
     * Time in milliseconds after which the character being cycled is committed. -1 means nothing
     * is pending, and 0 commits on the next buildScreen because any current time is larger.
     */
    public static long charRepeatDeadline = -1L;
    /**
     * Offset of the shown character inside the current key's group in keyTable, or -1 when no
     * group is being cycled.
     */
    public static int charRepeatIndex = -1;
    /**
     * Key code of the last letter key handled. A different key while a cycle is open commits the
     * old character first.
     */
    public static int lastTapKey = -1;
    /**
     * True when the next tap appends a new character; false when it replaces the last character
     * with the next one in the group.
     */
    public static boolean newCharPending = true;
    public static int inputLength;
    /**
     * Cursor position in the active field. paintEditor passes it as the end index to substring, so
     * it must not exceed that field's length.
     */
    public static int cursorPos;
    /**
     * Selects the second half of keyTable, which starts at index 60 and holds the capital letters.
     */
    private static boolean capsLock;
    public static final char[] keyTable = {11, ' ', '0', 0, 12, '.', '-', '1', 0, 13, 'a', 'b', 'c', '2', 0, 14, 'd', 'e', 'f', '3', 0, 15, 'g', 'h', 'i', '4', 0, 16, 'j', 'k', 'l', '5', 0, 17, 'm', 'n', 'o', '6', 0, 18, 'p', 'q', 'r', 's', '7', 0, 19, 't', 'u', 'v', '8', 0, 20, 'w', 'x', 'y', 'z', '9', 0, '\u00ff', 11, ' ', '0', 0, 12, '.', '-', '1', 0, 13, 'A', 'B', 'C', '2', 0, 14, 'D', 'E', 'F', '3', 0, 15, 'G', 'H', 'I', '4', 0, 16, 'J', 'K', 'L', '5', 0, 17, 'M', 'N', 'O', '6', 0, 18, 'P', 'Q', 'R', 'S', '7', 0, 19, 'T', 'U', 'V', '8', 0, 20, 'W', 'X', 'Y', 'Z', '9', 0, '\u00ff'};
    public static String textResult;
    public static String secondTextResult;
    /**
     * -1 while no screen change has been requested.
     */
    public static int pendingScreenId = -1;
    /**
     * Set by individual buildScreen cases. The end of buildScreen turns each set flag into a fixed
     * group of key bindings and clears it.
     */
    public static boolean needsNavKeys, needsScrollKeys, needsPrimaryKeys, needsTypingKeys;

    // ── スクロール矢印の座標 ──
    private static int upArrowX, upArrowY, downArrowX, downArrowY;
    // ── レイアウト ──
    private static int leftX;
    private static int centerX;
    private static int baseY;

    /**
     * Width between the two side columns of the frame; it is the wrap width for the title, info,
     * body and item labels.
     */
    private static int contentWidth;
    private static int availableHeight;
    /**
     * Number of text rows that fit in the list area, from finishLayout; paintListScreen stops
     * adding items when this budget would be exceeded.
     */
    private static int visibleLines;
    private static int titleBlockHeight;
    /**
     * Vertical centre of the title block; computeLayout fixes it at 20.
     */
    private static int titleCenterY;
    private static String[] titleLines;
    /**
     * Top of the info block. beginLayout starts it at contentTop, and the four-argument setInfo
     * may push it down to centre the block.
     */
    private static int infoTopY;
    private static int infoBlockHeight;
    private static String[] infoLines;
    /**
     * Chooses between centred and left-aligned info lines; clearMenu resets it to centred.
     */
    private static boolean centerLines;

    // ── メニュー項目 ──
    private static String[] menuLabels;
    /**
     * Event and argument for each menu item, one pair per index. Event 3 re-dispatches the pair of
     * the selected item.
     */
    public static int[] menuActions;
    public static int[] menuValues;
    /**
     * Holds indexes returned by addMenuItemWithArgs for items whose label setMenuItem rewrites
     * later, such as the vibration and difficulty toggles.
     */
    public static int[] menuItemIndices = new int[10];
    /**
     * Top of the list or body area. computeLayout sets it below the top frame, and setInfo moves
     * it below the info block.
     */
    private static int contentTop;
    /**
     * Number of items added since the label arrays were allocated. It is also the next free slot,
     * with a capacity of 30.
     */
    private static int itemBufferCount;
    /**
     * Chooses between centred and left-aligned body lines.
     */
    private static boolean centerWrapped;
    /**
     * For item i, labelLineStarts[i] is the index in labelLines of its first wrapped line, and
     * labelLineStarts[i + 1] ends it. The last entry is the total line count.
     */
    private static int[] labelLineStarts;
    private static String[] labelLines;

    // ── コマンド ──
    public static int commandCount;
    /**
     * Parallel arrays with 32 slots: the key, the event and its argument. A key of 127 matches any
     * key in handleKey.
     */
    public static int[] commandKeys;
    public static int[] commandEvents;
    public static int[] commandArgs;
    public static boolean consumeAll;            // true = 全キーイベントを消費

    /**
     * The tileset must be loaded before any buildScreen, because computeLayout measures its
     * frames. The first screen is only requested here, not built.
     */
    public MenuScreen(byte initScreen) {
        initCommands();
        initTileset();
        Game.forgetKeys();
        Game.loadTexts();
        requestScreen(initScreen);
    }

    /**
     * Frees the command table and the tileset sprite. A later constructor call reallocates both,
     * because initCommands allocates only when commandKeys is null.
     */
    public static final void release() {
        commandArgs = null;
        commandEvents = null;
        commandKeys = null;

        tileSet.release();
        tileSet = null;
        Sprite.unload(19);
    }

    /**
     * Walks keyTable group by group. For each group, keyIdx moves past the key code to the first
     * character, and keyEnd scans forward to the group's 0 terminator. Caps lock starts the walk
     * at the capital half.
     */
    private static void handleTextInput(StringBuffer buf) {
        System.out.println("");
        int keyIdx = 0;
        if (capsLock) {
            keyIdx += 60;
        }
        int keyEnd;
        for (; keyTable[keyIdx] != '\u00ff'; keyIdx = keyEnd + 1) {
            keyEnd = keyIdx;
            char c = keyTable[keyIdx++];
            // find the end of this key's character group
            for (; keyTable[keyEnd] != '\0'; keyEnd++) {}
            // Only the first pressed key found is handled, because the method returns right after
            // it.
            if (Game.isKeyPressed(c)) {
                System.out.println("isKeyPressed");
                // A different key while a character is still cycling commits that character: the
                // next tap appends, and the cursor moves past it.
                if (charRepeatIndex != -1 && lastTapKey != c) {
                    newCharPending = true;
                    charRepeatIndex = -1;
                    cursorPos++;
                }
                cycleChar(keyIdx, keyEnd, buf);
                lastTapKey = c;
                // Keeps the cursor on the last character while it is still being cycled.
                if (cursorPos >= buf.length()) cursorPos = buf.length() - 1;
                return;
            }
        }
        // Key 9 flips between the lower-case and upper-case halves of keyTable.
        if (Game.isKeyPressed(9)) {
            capsLock = !capsLock;
            return;
        }
        // Keys 7 and 21 delete the last character, cancel any open cycle, and put the cursor at
        // the end with the cursor shown.
        if (Game.isKeyPressed(7) || Game.isKeyPressed(21)) {
            if (buf.length() > 0) {
                buf.setLength(buf.length() - 1);
                newCharPending = true;
                charRepeatDeadline = -1L;
                charRepeatIndex = -1;
                inputLength--;
                if (inputLength < 0) inputLength = 0;
                cursorPos = buf.length();
                if (cursorPos < 0) cursorPos = 0;
                cursorVisible = true;
            }
        }
    }

    /**
     * ks is the index of the group's first character and ke the index of its 0 terminator. Example
     * for the group 'a','b','c','2': ks is 10 and ke is 14. Taps within the deadline give
     * charRepeatIndex 0, 1, 2 and 3, showing a, b, c and 2. A fifth tap reaches index 14, which
     * holds 0, so it wraps back to 'a'.
     */
    private static void cycleChar(final int ks, final int ke, StringBuffer slot) {
        charRepeatIndex++;
        if (keyTable[ks + charRepeatIndex] == 0) charRepeatIndex = 0;
        // The second field does not cycle. Each tap appends the group's last character,
        // keyTable[ke - 1], or overwrites the last one when the field is full, and the deadline of
        // 0 commits it on the next buildScreen.
        if (editingSecond) {
            if (slot.length() < maxInputLength) {
                slot.append(keyTable[ke - 1]);
                inputLength++;
            } else {
                slot.setCharAt(slot.length() - 1, keyTable[ke - 1]);
            }
            charRepeatIndex = -1;
            charRepeatDeadline = 0L;
        } else {
            // When the field is full, a new character overwrites the last one instead of growing
            // the buffer past maxInputLength.
            if (newCharPending) {
                if (slot.length() < maxInputLength) {
                    slot.append(keyTable[ks + charRepeatIndex]);
                    inputLength++;
                } else {
                    slot.setCharAt(slot.length() - 1, keyTable[ks + charRepeatIndex]);
                }
            } else {
                slot.setCharAt(slot.length() - 1, keyTable[ks + charRepeatIndex]);
            }
            // The tap opens a one-second window in which pressing the same key replaces the
            // character. A group with a single character commits at once through a deadline of 0.
            charRepeatDeadline = System.currentTimeMillis() + 1000L;
            if (ke - ks == 1) charRepeatDeadline = 0L;
            newCharPending = false;
        }
    }

    /**
     * Returns whether the key was used. Key 32 always goes to the first input field, before the
     * command table is searched. Otherwise the first entry whose key matches, or whose key is 127,
     * is dispatched. consumeAll reports every key as used, even when no entry matched.
     */
    public static final boolean handleKey(int keyCode) {
        boolean consumed = false;
        if (commandKeys != null) {
            if (keyCode == 32) {
                handleTextInput(inputText);
                textResult = inputText.toString();
                return true;
            }

            for (int i = 0; i < commandKeys.length && !consumed; i++) {
                if (keyCode == commandKeys[i]
                        || (commandKeys[i] == 127)) {
                    consumed = true;
                    dispatchCommand(keyCode, commandEvents[i], commandArgs[i]);
                }
            }
        }

        if (consumeAll) {
            consumed = true;
        }

        return consumed;
    }

    /**
     * Events 0 to 7 and 134 are handled here. Event 3 activates the selected item by dispatching
     * that item's own event and value. For example, an item added with event 4 and value 11 calls
     * setScreen(11). Any other event goes to handleMenuEvent.
     */
    private static final void dispatchCommand(int keyCode, int ev, int arg) {
        switch (ev) {
        case 0:
            break;
        case 1:
            moveUp();
            break;
        case 2:
            moveDown();
            break;
        case 3:
            if (menuActions != null) dispatchCommand(keyCode, menuActions[selectedIndex], menuValues[selectedIndex]);
            break;
        case 4:
            setScreen(arg);
            break;
        case 5:
            scrollDown();
            break;
        case 6:
            scrollUp();
            break;
        case 7:
            // Event 7 drops the whole menu layout before switching Game.state, so the next menu
            // visit starts without old items.
            clearMenu();
            Game.state = arg;
            break;
        // Event 134 feeds the field being edited and then copies its text to the matching result
        // string.
        case 134:
            if (editingSecond) {
                handleTextInput(secondInputText);
                secondTextResult = secondInputText.toString();
            } else {
                handleTextInput(inputText);
                textResult = inputText.toString();
            }
            break;
        default:
            handleMenuEvent(ev, arg);
        }
    }

    /**
     * Handles the events above 100 that menu items and soft keys carry. Events not listed here go
     * to Dialogs only when the game is online.
     */
    private static final void handleMenuEvent(int menuEvent, int arg) {
        switch (menuEvent) {
            // 101 and 102 answer the vibration question, 101 turning it on and 102 off. Both save
            // the settings and leave the menus.
            case 101:
            case 102:
                Game.vibrationEnabled = true;
                if (menuEvent == 102) Game.vibrationEnabled = false;
                Game.saveSettings();
                if (Game.isOnline()) {
                    Dialogs.continueStart();
                } else {
                    clearMenu();
                    Game.state = 0;
                }
                return;

            case 110:
                Game.exitApp();
                return;

            case 112:
                // A changed language unloads and reloads the texts and saves the choice. On first
                // run the flow continues to screen 19; otherwise it returns to screen 5.
                if (Game.language != arg) {
                    Game.unloadTexts();
                    Game.language = arg;
                    Game.loadTexts();
                    Game.saveSettings();

                    if (Game.isOnline()) {
                        Dialogs.reloadTexts();
                    }
                }

                if (Game.firstRun) {
                    MenuScreen.setScreen(19);
                    return;
                }

                MenuScreen.setScreen(5);
                return;

            case 113:
                GameCanvas.openUrl(Game.externalLink);
                return;

            case 114:
                // On screen 9 the typed name is submitted with Game.score and the score table is
                // shown. On online screen 505 it moves on to screen 506.
                if (screenId == 9) {
                    Game.submitScore(inputText.toString(), Game.score);
                    setScreen(11);
                    return;
                } else if (Game.isOnline() && screenId == 505) {
                    MenuScreen.setScreen(506);
                    return;
                }
                break;

            case 116:
                return;

            case 120:
                // Without a saved level a new game starts directly. With one, screen 8 asks first,
                // and its yes command uses event 135.
                if (Game.savedLevel == -1) {
                    Game.startNewGame();
                    return;
                }

                MenuScreen.setScreen(8);
                return;

            case 121:
                Game.continueGame();
                return;

            case 123:
                // The difficulty cycles 0, 1, 2, 0 when hard mode is unlocked, and 0, 1, 0
                // otherwise.
                Game.difficulty++;

                if (Game.hardModeUnlocked && Game.difficulty > 2 || (Game.difficulty > 1 && !Game.hardModeUnlocked)) {
                    Game.difficulty = 0;
                }

                Game.saveSettings();
                return;

            case 124:
                Game.vibrationEnabled = !Game.vibrationEnabled;
                Game.saveSettings();

                if (Game.vibrationEnabled) {
                    // The short vibration confirms that vibration was switched on; switching it
                    // off stops any running vibration.
                    Haptics.vibrate(5);
                } else {
                    Haptics.stop();
                }
                return;

            case 130:
                Game.startLevel((byte) arg);
                return;

            case 131:
                // Resumes play: the menu is dropped, state 5 is set, and lastTickTime is reset to
                // the current time.
                Game.forgetKeys();
                MenuScreen.clearMenu();
                Game.state = 5;
                System.currentTimeMillis();
                Game.lastTickTime = Game.currentTime;
                return;

            case 133:
                Game.exitApp();
                return;

            case 135:
                Game.startNewGame();
                return;

            case 136:
                Game.storyFinished();
                break;

            default:
                if (Game.isOnline()) {
                    Dialogs.handleCommand(menuEvent, arg);
                    return;
                }
                break;
        }
    }

    /**
     * lineOffset never goes below 0.
     */
    private static final void scrollUp() {
        if (lineOffset > 0)
            lineOffset--;
    }

    /**
     * Stops when the painter has already drawn the last line, or when the offset reaches the last
     * line.
     */
    private static final void scrollDown() {
        if (!reachedEnd && lineOffset < wrappedLines.length - 1)
            lineOffset++;
    }

    /**
     * On online screen 505, up selects the first input field and moves the cursor to the end of
     * its text. Elsewhere it moves the selection up, scrolling the list when the selection passes
     * topIndex. From the first item it wraps to the last one. Example: with 12 items and 5 visible
     * lines, selectedIndex becomes 11 and topIndex becomes 7.
     */
    private static final void moveUp() {
        if (Game.isOnline() && screenId == 505) {
            // 一つ目の入力欄へ切り替え
            selectedIndex = 0;
            editingSecond = false;
            inputLength = inputText.length();
            cursorPos = inputLength;
            return;
        }
        if (selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex < topIndex)
                topIndex--;
        } else {
            selectedIndex = rowCount - 1;
            topIndex = rowCount - visibleLines;
            if (topIndex < 0)
                topIndex = 0;
        }
        // scrollOffset pages the score table. It moves along with the selection and never goes
        // below 0.
        if (scrollOffset > 0)
            scrollOffset--;
    }

    /**
     * On online screen 505, down selects the second input field. Elsewhere it moves the selection
     * down and scrolls one item when the selection passes pageEnd. From the last item it wraps to
     * the top.
     */
    private static final void moveDown() {
        if (Game.isOnline() && screenId == 505) {
            // 二つ目の入力欄へ切り替え
            selectedIndex = 1;
            editingSecond = true;
            inputLength = secondInputText.length();
            cursorPos = inputLength;
            return;
        }
        if (selectedIndex < rowCount - 1) {
            selectedIndex++;
            if (selectedIndex > pageEnd)
                topIndex++;
        } else {
            selectedIndex = 0;
            topIndex = 0;
            pageEnd = topIndex + visibleLines;
        }
        // The score table stops advancing once its last row has been drawn or the offset reaches
        // the last row.
        if (!reachedEnd && scrollOffset < itemCount - 1)
            scrollOffset++;
    }

    /**
     * Draws the frame, then one of the painters according to screenId. While a layout is being
     * built, only a black fill is drawn.
     */
    public static void paint(Graphics g) {
        if (!initializing) {
            paintBackground(g);
        } else {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        switch (screenId) {

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 10:
        case 20:
        case 21:
        case 23:
            paintListScreen(g);
            return;

        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 19:
        case 22:
            paintWrappedText(g);
            return;

        case 24:
            paintBackground(g);
            Game.drawCentered(g, Game.getText(10), centerX, GameCanvas.screenHeight / 2);

            // Screen 24 polls key 16 while painting and requests screen 19 when that key is down.
            if (Game.isKeyPressed(16)) {
                setScreen(19);
                return;
            }
            break;

        default:
            if (screenId == 11) {
                paintScoreTable(g);
                return;
            }

            if (screenId == 9) {
                paintEditor(g);
                return;
            }

            // Screens not handled here are painted by Dialogs, and only when the game is online.
            if (Game.isOnline()) {
                Dialogs.paint(g);
            }
            break;
        }
    }

    // ================================================================
    // Layout / Menu building
    // ================================================================

    public static final void setScreen(int id) {
        // Like requestScreen, this only records the wish; screenId does not change here.
        requestScreen(id);
    }

    /**
     * Requests a screen change that is carried out later.
     */
    public static final void requestScreen(int id) {
        // Both fields must be set together; repeated requests before the switch keep only the last
        // id.
        Game.screenChangePending = true;
        pendingScreenId = id;
    }

    /**
     * Returns effective panel width for menu panels (accounts for tablets).
     */
    public static final int getPanelWidth() {
        // itemWidth was computed once from the screen width when the class was initialised, while
        // the tablet branch reads the current width.
        int width;
        return width = GameCanvas.isTablet ? GameCanvas.screenWidth - 10 : itemWidth;
    }

    /**
     * Build menu content based on current screenId.
     */
    public static final void buildScreen() {
        // Both soft key labels are reset to -1 here; painters draw no label for a negative value.
        // The layout blocks in each case run only while initializing is set. Label refreshes,
        // timers and command bindings run on every call, so they keep appending to the command
        // table.
        leftSoftKeyText = -1;
        rightSoftKeyText = -1;
        switch (screenId) {

        case 1: {
            String[] vibrationArg = new String[1];
            vibrationArg[0] = "" + Game.getText(Game.vibrationEnabled ? 6 : 7);
            if (initializing) {
                beginLayout(false);
                setTitle(Game.getText(1), null);
                addMenuItem(Game.getText(2), 131, -1);
                menuItemIndices[0] = addMenuItemWithArgs(Game.getText(4), 124, -1, vibrationArg);
                extraEnabled = true;
                addMenuItem(Game.getText(42), 4, 6);
                addMenuItem(Game.getText(5), 4, 21);
                finishLayout();
            }
            // Rewritten on every call, so that a toggle made through event 124 shows on the next
            // frame.
            setMenuItem(menuItemIndices[0], Game.getText(4), vibrationArg, 124, -1);

            leftSoftKeyText = 8;
            rightSoftKeyText = 9;
            needsNavKeys = true;
            needsPrimaryKeys = true;
            addCommand(7, 131);
            break;
        }

        case 2:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(23), null);
                // The value passed to event 112 is the language number, 1 to 5.
                addMenuItem(Game.getText(24), 112, 1);
                addMenuItem(Game.getText(25), 112, 2);
                addMenuItem(Game.getText(26), 112, 3);
                addMenuItem(Game.getText(27), 112, 4);
                addMenuItem(Game.getText(28), 112, 5);
                finishLayout();
            }

            leftSoftKeyText = 8;

            // On first run the language screen has no back command, so a language must be picked.
            if (!Game.firstRun) {
                rightSoftKeyText = 9;
                addCommandWithArg(7, 4, 5);
            }

            needsNavKeys = true;
            needsPrimaryKeys = true;
            break;

        case 3:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(22), null);
                addMenuItem(Game.getText(32), 4, 4);
                // Dialogs adds its items only once, guarded by its menuAdded flag.
                if (Game.isOnline() && !Dialogs.menuAdded) {
                    Dialogs.addMenuItems();
                }
                if (!Game.isOnline()) {
                    addMenuItem(Game.getText(38), 4, 11);
                }
                addMenuItem(Game.getText(39), 4, 5);
                if (Game.externalLink != null) {
                    addMenuItem(Game.getText(61), 4, 20);
                }
                extraEnabled = false;
                addMenuItem(Game.getText(42), 4, 6);
                addMenuItem(Game.getText(60), 4, 7);
                finishLayout();
            }

            leftSoftKeyText = 8;
            rightSoftKeyText = 60;
            needsNavKeys = true;
            needsPrimaryKeys = true;
            addCommandWithArg(7, 4, 7);
            break;

        case 4:
            if (initializing) {
                // The save is read before the items are built, so the continue item appears only
                // when Game.savedLevel is not -1.
                Game.loadSavedGame();
                beginLayout(needsRedraw);
                setTitle(Game.getText(32), null);
                addMenuItem(Game.getText(48), 120, -1);
                if (Game.savedLevel != -1) {
                    addMenuItem(Game.getText(49), 121, -1);
                }
                addMenuItem(Game.getText(37), 4, 10);
                finishLayout();
            }
            leftSoftKeyText = 8;
            rightSoftKeyText = 9;
            needsNavKeys = true;
            needsPrimaryKeys = true;
            addCommandWithArg(7, 4, 3);
            break;

        case 5: {
            String[] extraArg = new String[1];
            // Difficulty names are consecutive texts; difficulty 2, for example, uses text 36.
            extraArg[0] = Game.getText(34 + Game.difficulty);
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(39), null);
                menuItemIndices[0] = addMenuItemWithArgs(Game.getText(33), 123, -1, extraArg);
                // The one-slot array is reused: addMenuItemWithArgs has already formatted the
                // difficulty label, so refilling the array changes only the next item.
                extraArg[0] = Game.getText(Game.vibrationEnabled ? 6 : 7);
                menuItemIndices[1] = addMenuItemWithArgs(Game.getText(4), 124, -1, extraArg);
                if (Game.isOnline()) {
                    if (Game.onlineMode != 1 && Game.onlineMode != 0) {
                        addMenuItem(Game.getText(23), 4, 2);
                    }
                } else {
                    addMenuItem(Game.getText(23), 4, 2);
                }
                finishLayout();
            } else {
                setMenuItem(menuItemIndices[0], Game.getText(33), extraArg, 123, -1);
                extraArg[0] = Game.getText(Game.vibrationEnabled ? 6 : 7);
                setMenuItem(menuItemIndices[1], Game.getText(4), extraArg, 124, -1);
            }
            leftSoftKeyText = 8;
            rightSoftKeyText = 9;
            needsNavKeys = true;
            needsPrimaryKeys = true;
            addCommandWithArg(7, 4, 3);
            break;
        }

        case 6:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(42), null);
                addMenuItem(Game.getText(43), 4, 12);
                addMenuItem(Game.getText(44), 4, 13);
                addMenuItem(Game.getText(45), 4, 14);
                addMenuItem(Game.getText(46), 4, 15);
                finishLayout();
            }

            leftSoftKeyText = 8;
            rightSoftKeyText = 9;
            needsNavKeys = true;
            needsPrimaryKeys = true;

            // Back returns to screen 1 or to screen 3, depending on which of them set extraEnabled
            // last.
            if (!extraEnabled) {
                addCommandWithArg(7, 4, 3);
            } else {
                addCommandWithArg(7, 4, 1);
            }
            break;

        case 7:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(60), null);
                setInfo(Game.getText(17), null, true, true);
                finishLayout();
            }
            leftSoftKeyText = 18;
            rightSoftKeyText = 19;
            addCommandWithArg(6, 133, -1);
            addCommandWithArg(7, 4, 3);
            break;

        case 8:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(17), null);
                setInfo(Game.getText(63), null, true, true);
                finishLayout();
            }
            leftSoftKeyText = 18;
            rightSoftKeyText = 19;
            addCommandWithArg(6, 135, -1);
            addCommandWithArg(7, 4, 4);
            break;

        case 10:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(37), null);
                String[] levelMenuArg = new String[1];
                // Adds one item per level with a 1-based label and the level number as value;
                // activating an item sends event 130, which calls Game.startLevel.
                for (int i = 0; i < Game.levelCount; i++) {
                    levelMenuArg[0] = "" + (i + 1);
                    addMenuItemWithArgs(Game.getText(13), 130, i + 1, levelMenuArg);
                }
                finishLayout();
            }
            leftSoftKeyText = 8;
            rightSoftKeyText = 9;
            needsNavKeys = true;
            needsPrimaryKeys = true;
            addCommandWithArg(7, 4, 4);
            break;

        case 11:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(38), null);
                // Each visit starts the score table at its first row.
                scrollOffset = 0;
                finishLayout();
            }
            leftSoftKeyText = -1;
            rightSoftKeyText = 9;
            addCommandWithArg(7, 4, 3);
            needsNavKeys = true;
            break;

        case 12:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(43), null);
                setBody(Game.getText(50), null, false);
                finishLayout();
            }
            leftSoftKeyText = -1;
            rightSoftKeyText = 9;
            needsScrollKeys = true;
            addCommandWithArg(7, 4, 6);
            break;

        case 13:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(44), null);
                String[] parts = new String[1];
                parts[0] = Game.getText(52);
                setBody(Game.getText(GameCanvas.isTablet ? GameCanvas.screenWidth > GameCanvas.screenHeight ? -1 : -1 : 51), parts, false);
                finishLayout();
            }
            leftSoftKeyText = -1;
            rightSoftKeyText = 9;
            needsScrollKeys = true;
            addCommandWithArg(7, 4, 6);
            break;

        case 14:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(45), null);
                setBody(Game.getText(54), null, false);
                finishLayout();
            }
            leftSoftKeyText = -1;
            rightSoftKeyText = 9;
            needsScrollKeys = true;
            addCommandWithArg(7, 4, 6);
            break;

        case 15:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(46), null);
                String[] aboutArgs = new String[3];
                aboutArgs[0] = Game.appVersion;
                aboutArgs[1] = Game.appVendor;
                aboutArgs[2] = Game.getText(55);
                setBody(Game.getText(47) + "\n\n" + Game.getText(55), aboutArgs, false);
                finishLayout();
            }
            leftSoftKeyText = -1;
            rightSoftKeyText = 9;
            needsScrollKeys = true;
            addCommandWithArg(7, 4, 6);
            break;

        case 16:
        case 17:
            if (initializing) {
                beginLayout(false);
                int id;
                if (screenId == 16) {
                    setTitle(Game.getText(56), null);
                    id = 57;
                } else {
                    setTitle(Game.getText(16), null);
                    id = 58;
                }
                String t = Game.getText(id);
                setBody(t + "\n\n" + Game.getText(55), null, false);
                finishLayout();
                // The scrolling text starts with its first line at bottomY, pushed down by the
                // whole height of the content area.
                scrollPos = bottomY - contentTop;
                textScrolledOff = false;
            }
            // Each call moves the text up 2 pixels; paintWrappedText skips the lines that have
            // passed contentTop.
            scrollPos -= 2;

            leftSoftKeyText = 8;
            addCommand(6, 136);
            // paintWrappedText sets textScrolledOff once every line is above contentTop. Event 136
            // then ends the story, and the return skips the binding blocks and the redraw flag.
            if (textScrolledOff) {
                handleMenuEvent(136, -1);
                return;
            }
            break;

        case 19: {
            String[] payPalArg = new String[2];
            if (initializing) {
                // A 10-second countdown starts when the screen is first built.
                Game.timers[0] = 10000;
            }
            // Whole seconds left, rounded up: 9500 ms gives (9500 + 999) / 1000 = 10, 9000 gives
            // 9, and 1 gives 1.
            int remainingSeconds = (Game.timers[0] + 999) / 1000;
            payPalArg[0] = "" + Game.getText(Game.vibrationEnabled ? 6 : 7);
            payPalArg[1] = "" + Integer.toString(remainingSeconds);
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(29), null);
                setInfo(Game.getText(30), payPalArg, true, false);
                setBody(Game.getText(68), null, true);
                finishLayout();
            }
            // When the countdown reaches 0, the game continues as if no answer was given.
            if (Game.timers[0] == 0) {
                if (Game.isOnline()) {
                    Dialogs.continueStart();
                } else {
                    Game.state = 0;
                }
            }
            // The three-argument setInfo keeps infoTopY, so the countdown text changes without
            // moving the block down again.
            setInfo(Game.getText(30), payPalArg, true);
            leftSoftKeyText = 18;
            rightSoftKeyText = 19;
            addCommand(6, 101);
            addCommand(7, 102);
            needsScrollKeys = true;
            break;
        }

        case 20:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(61), null);
                setInfo(Game.getText(62), null, true, true);
                finishLayout();
            }
            leftSoftKeyText = 18;
            rightSoftKeyText = 19;
            addCommand(6, 113);
            addCommandWithArg(7, 4, 3);
            break;

        case 21:
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(17), null);
                setInfo(Game.getText(21), null, true, true);
                finishLayout();
            }
            leftSoftKeyText = 18;
            rightSoftKeyText = 19;
            addCommandWithArg(6, 110, -1);
            addCommandWithArg(7, 4, 1);
            break;

        case 22: {
            if (initializing) {
                beginLayout(needsRedraw);
                setTitle(Game.getText(40), null);
                setBody(Game.getText(41), null, false);
                finishLayout();
            }
            leftSoftKeyText = 8;
            rightSoftKeyText = -1;
            needsScrollKeys = true;

            int type;
            // Without a chosen language, screen 2 comes first; otherwise screen 19 follows with a
            // fresh 10-second timer.
            if (Game.language == -1) {
                type = 2;
            } else {
                Game.timers[0] = 10000;
                type = 19;
            }
            addCommandWithArg(6, 4, type);
            break;
        }

        case 100:
            // Screen 100 only acts on first run; otherwise it builds nothing.
            if (Game.firstRun) {
                if (Game.isOnline()) {
                    Dialogs.continueStart();
                } else {
                    clearMenu();
                    Game.state = 0;
                }
            }
            break;

        default:
            if (Game.isOnline()) {
                Dialogs.buildScreen();
            }
            // Screen 9 is the name entry. Its one item carries event 134, and the old text is
            // cleared unless Game.keepInput asked to keep it.
            if (screenId == 9) {
                if (initializing) {
                    beginLayout(needsRedraw);
                    setTitle(Game.getText(38), null);
                    addMenuItem(Game.getText(66), 134, 0);
                    if (!Game.keepInput) {
                        textResult = "";
                        inputText.setLength(0);
                        inputText.append(textResult);
                        inputLength = 0;
                        cursorPos = 0;
                    }
                    editingSecond = false;
                    charRepeatIndex = -1;
                    lastTapKey = -1;
                    charRepeatDeadline = -1L;
                    newCharPending = true;
                    finishLayout();
                }
                leftSoftKeyText = 8;
                addCommand(6, 114);
                // While there is text, key 7 is bound to event 134, whose handler deletes the last
                // character when key 7 is down.
                if (inputText.length() > 0) {
                    rightSoftKeyText = 67;
                    addCommandWithArg(7, 134, -1);
                }
                needsTypingKeys = true;
            }
            break;
        }

        // These blocks write without the capacity check of addCommandWithArg, so commandCount must
        // leave enough of the 32 slots free. The typing block alone needs 12.
        if (needsPrimaryKeys) {
            needsPrimaryKeys = false;
            // Keys 6, 5 and 16 activate the selected item through event 3.
            commandKeys[commandCount] = 6;
            commandEvents[commandCount] = 3;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 5;
            commandEvents[commandCount] = 3;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 16;
            commandEvents[commandCount] = 3;
            commandArgs[commandCount++] = 0;
        }

        if (needsNavKeys) {
            needsNavKeys = false;
            // Keys 1 and 13 move the selection up; keys 2 and 19 move it down.
            commandKeys[commandCount] = 1;
            commandEvents[commandCount] = 1;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 13;
            commandEvents[commandCount] = 1;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 2;
            commandEvents[commandCount] = 2;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 19;
            commandEvents[commandCount] = 2;
            commandArgs[commandCount++] = 0;
        }

        if (needsScrollKeys) {
            needsScrollKeys = false;
            // The same four keys scroll body text instead: up through event 6, down through event
            // 5.
            commandKeys[commandCount] = 1;
            commandEvents[commandCount] = 6;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 13;
            commandEvents[commandCount] = 6;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 2;
            commandEvents[commandCount] = 5;
            commandArgs[commandCount++] = 0;
            commandKeys[commandCount] = 19;
            commandEvents[commandCount] = 5;
            commandArgs[commandCount++] = 0;
        }

        if (needsTypingKeys) {
            needsTypingKeys = false;
            // Keys 11 to 20 are the key codes that start the groups in keyTable; key 9 toggles
            // caps and key 21 deletes. All of them go through handleTextInput.
            commandKeys[commandCount] = 11;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 12;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 13;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 14;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 15;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 16;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 17;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 18;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 19;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 20;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 9;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;
            commandKeys[commandCount] = 21;
            commandEvents[commandCount] = 134;
            commandArgs[commandCount++] = -1;

            // Cursor blinking is driven by buildScreen calls, not by time.
            if (--blinkCounter <= 0) {
                blinkCounter = 8;
                cursorVisible = !cursorVisible;
            }

            // Once the tap window has passed, the cycled character is committed: the cursor moves
            // past it, and the next tap appends.
            if (charRepeatDeadline != -1L && System.currentTimeMillis() > charRepeatDeadline) {
                charRepeatDeadline = -1L;
                newCharPending = true;
                cursorPos++;
                cursorVisible = true;
                charRepeatIndex = -1;
            }
        }

        needsRedraw = true;
    }

    /**
     * Loads the frame tiles as sprite 19 and selects frame 0; the loading error is ignored.
     */
    private static final void initTileset() {
        try {
            Sprite.load(19, "gui_tileset");
        } catch (IOException e) {
        }
        tileSet = new Sprite(19);
        tileSet.frame = 0;
    }

    /**
     * Builds the frame out of tiles, with every tile assumed to be as wide as frame 0. The side
     * columns are filled from the bottom corner tiles upward, then the top band of three rows,
     * then the corners, then the soft key bar at the bottom centre.
     */
    private static void paintBackground(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        tileSet.frame = 0;
        int tileSize = tileSet.getWidth();
        tileSet.frame = 15;
        int tilesY = Game.getBottomY() - tileSize - 0;
        tileSet.draw(g, 0, tilesY);

        tileSet.frame = 16;
        int xb = GameCanvas.screenWidth - tileSize;
        tileSet.draw(g, xb, tilesY);

        tileSet.frame = 13;
        // Stops once the next tile would start above y = 0.
        while ((tilesY -= tileSize) >= 0) {
            tileSet.frame = 13;
            tileSet.draw(g, 0, tilesY);
            tileSet.frame = 14;
            tileSet.draw(g, xb, tilesY);
        }

        int x = 0;
        tileSet.frame = 0;
        // yb ends at twice the tile size, so frame 2 fills the top row and frame 10 fills the
        // third row across the full width.
        int yb = 0 + tileSize;
        tileSet.frame = 5;
        yb += tileSize;
        for (; x < GameCanvas.screenWidth; x += tileSize) {
            tileSet.frame = 2;
            tileSet.draw(g, x, 0);
            tileSet.frame = 10;
            tileSet.draw(g, x, yb);
        }

        // top-left corner
        tileSet.frame = 0;
        tileSet.draw(g, 0, 0);
        tileSet.frame = 1;
        tileSet.draw(g, 0 + tileSize, 0);
        int yt = 0 + tileSize;
        tileSet.frame = 5;
        tileSet.draw(g, 0, yt);
        yt += tileSize;
        tileSet.frame = 8;
        tileSet.draw(g, 0, yt);
        tileSet.frame = 9;
        tileSet.draw(g, 0 + tileSize, yt);

        // top-right corner
        tileSet.frame = 4;
        xb = GameCanvas.screenWidth - tileSize;
        tileSet.draw(g, xb, 0);
        tileSet.frame = 3;
        tileSet.draw(g, xb - tileSize, 0);

        tileSet.frame = 4;
        yt = tileSize;
        tileSet.frame = 7;
        xb = GameCanvas.screenWidth - tileSize;
        tileSet.draw(g, xb, yt);
        tileSet.frame = 6;
        tileSet.draw(g, xb - tileSize, yt);

        tileSet.frame = 7;
        yt += tileSize;
        tileSet.frame = 12;
        xb = GameCanvas.screenWidth - tileSize;
        tileSet.draw(g, xb, yt);
        tileSet.frame = 11;
        xb -= tileSize;
        tileSet.draw(g, xb, yt);
        xb += tileSize;
        tileSet.frame = 7;
        tileSet.draw(g, xb + tileSize, yt);

        // soft key buttons
        tileSet.frame = 24;
        int yBottom = GameCanvas.screenHeight - tileSize - 0;
        tileSet.frame = 19;
        yt = yBottom - tileSize;
        int x0 = GameCanvas.screenWidth - tileSize >> 1;
        tileSet.frame = 18;
        x0 -= tileSize;
        tileSet.frame = 17;
        x0 -= tileSize;
        tileSet.draw(g, x0, yt);
        tileSet.frame = 22;
        tileSet.draw(g, x0, yBottom);

        x0 += tileSize;
        tileSet.frame = 18;
        tileSet.draw(g, x0, yt);
        // The arrow positions are saved for drawScrollArrows, so arrows drawn in a frame without
        // the background use the last saved positions.
        upArrowX = x0 + 9;
        upArrowY = yt + 8;
        tileSet.frame = 23;
        tileSet.draw(g, x0, yBottom);

        x0 += tileSize;
        tileSet.frame = 19;
        tileSet.draw(g, x0, yt);
        downArrowX = x0 + 10;
        downArrowY = yt + 9;
        tileSet.frame = 24;
        tileSet.draw(g, x0, yBottom);

        x0 += tileSize;
        tileSet.frame = 20;
        tileSet.draw(g, x0, yt);
        tileSet.frame = 25;
        tileSet.draw(g, x0, yBottom);

        x0 += tileSize;
        tileSet.frame = 21;
        tileSet.draw(g, x0, yt);
        tileSet.frame = 26;
        tileSet.draw(g, x0, yBottom);
    }

    /**
     * Places a soft key label in screen coordinates by subtracting the current translation. On
     * landscape tablets both labels are right-aligned, the left one at the bottom and the right
     * one near the top. Otherwise the left label sits at x = 2 and the right one ends at the
     * screen edge.
     */
    public static final void drawSoftKey(Graphics g, boolean leftSide) {
        String softKeyLabel;
        int textX;
        int textY;
        if (GameCanvas.isTablet) {
            if (GameCanvas.screenWidth > GameCanvas.screenHeight) {
                byte keyID = leftSide ? leftSoftKeyText : rightSoftKeyText;
                String keyName = Game.getText(keyID);
                int keyWidth = Game.textWidth(keyName);
                int x = GameCanvas.screenWidth - 2 - g.getTranslateX() - keyWidth;
                int y = Game.getBottomY() - g.getTranslateY();
                if (!leftSide) {
                    y = g.getTranslateY() + Game.fontHeight * 2 + 2;
                }
                softKeyLabel = Game.getText(keyID);
                textX = x;
                textY = y - 2;
            } else {
                int y = Game.getBottomY() - g.getTranslateY();
                int x = 2 - g.getTranslateX();
                byte keyID = leftSide ? leftSoftKeyText : rightSoftKeyText;
                if (!leftSide) {
                    x = GameCanvas.screenWidth - 0 - Game.textWidth(Game.getText(keyID)) - g.getTranslateX();
                }
                softKeyLabel = Game.getText(keyID);
                textX = x;
                textY = y - 2;
            }
        } else {
            int y = Game.getBottomY() - g.getTranslateY() - 0;
            int x = 2 - g.getTranslateX();
            byte keyID = leftSide ? leftSoftKeyText : rightSoftKeyText;
            if (!leftSide) {
                x = GameCanvas.screenWidth - Game.textWidth(Game.getText(keyID)) - g.getTranslateX() - 0;
            }
            softKeyLabel = Game.getText(keyID);
            textX = x;
            textY = y;
        }
        Game.drawText(g, softKeyLabel, textX, textY);
    }

    /**
     * Frame 28 is drawn for up and frame 27 for down, at the positions saved by paintBackground;
     * the clip is reset first so a menu highlight clip cannot cut them off.
     */
    private static final void drawScrollArrows(Graphics g, boolean canScrollDown, boolean canScrollUp) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (canScrollUp) {
            tileSet.frame = 28;
            tileSet.draw(g, upArrowX, upArrowY);
        }
        if (canScrollDown) {
            tileSet.frame = 27;
            tileSet.draw(g, downArrowX, downArrowY);
        }
    }

    /**
     * Centres the title block around titleCenterY. Example with fontHeight 12 and two lines: the
     * lines start at 20 - 12 = 8 and 22.
     */
    private static final void paintTitle(Graphics g) {
        int yb = titleCenterY;
        yb -= (titleLines.length * Game.fontHeight) >> 1;
        for (int i = 0; i < titleLines.length; i++) {
            Game.drawCentered(g, titleLines[i], centerX, yb);
            Game.textWidth(titleLines[i]);

            yb += Game.fontHeight + 2;
        }
    }

    /**
     * Info lines run down from infoTopY, with fontHeight + 2 pixels per line.
     */
    private static final void paintMessage(Graphics g) {
        int yb = infoTopY;
        for (int i = 0; i < infoLines.length; i++) {
            if (centerLines)
                Game.drawCentered(g, infoLines[i], centerX, yb);
            else
                Game.drawText(g, infoLines[i], leftX, yb);
            yb += Game.fontHeight + 2;
        }
    }

    /**
     * Paints items from topIndex down, each as its run of wrapped lines from labelLines, until the
     * next item would exceed visibleLines.
     */
    public static final void paintListScreen(Graphics g) {
        if (titleLines != null) {
            paintTitle(g);
        }
        if (infoLines != null) {
            paintMessage(g);
        }

        if (leftSoftKeyText >= 0)
            drawSoftKey(g, true);
        if (rightSoftKeyText >= 0)
            drawSoftKey(g, false);

        int yb = contentTop;
        int rowsUsed = 0;
        boolean canScrollUp, canScrollDown;

        if (labelLines != null && labelLines.length > 0) {

            for (int i = topIndex; i < rowCount; i++) {
                int first = labelLineStarts[i];
                int last = labelLineStarts[i + 1];
                int numLines = last - first;
                // The item that does not fit is left out whole, and pageEnd records the last item
                // that did fit.
                if (rowsUsed + numLines > visibleLines) {
                    pageEnd = i - 1;
                    break;
                }
                rowsUsed += numLines;
                if (i == selectedIndex) {
                    // Equals numLines * (fontHeight + 2) + 2, drawn from 2 pixels above the text.
                    // With fontHeight 12, a two-line item gets a 30-pixel bar.
                    int h = (numLines - 1) * (Game.fontHeight + 2) + Game.fontHeight + 2 + 2;
                    g.setClip(leftX, yb - 2, contentWidth, h + 0);
                    g.setColor(0x225533);
                    g.fillRect(leftX, yb - 2, contentWidth, h + 0);
                }
                for (int j = first; j < last; j++) {
                    if (i == selectedIndex)
                        Game.textWidth(labelLines[j]);

                    Game.drawCentered(g, labelLines[j], centerX, yb);

                    yb += Game.fontHeight + 2;
                }
                if (i == selectedIndex)
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                // With the 2-pixel gap, a one-line item takes fontHeight + 4 pixels, the per-line
                // budget that finishLayout used for visibleLines.
                yb += 2;
                // pageEnd is reset to the last item after each item drawn, so it only stays lower
                // when the loop breaks.
                pageEnd = rowCount - 1;
            }

            canScrollUp = topIndex > 0;
            canScrollDown = pageEnd < rowCount - 1;
            drawScrollArrows(g, canScrollDown, canScrollUp);
        }
    }

    // ================================================================
    // Menu / Text / Editor painting
    // ================================================================

    public static final void paintScoreTable(Graphics g) {
        // Paints numbered rows of name and value, starting at scrollOffset. Screen 11 reads Game's
        // local table; online screen 517 reads the lists held by Dialogs.
        if (titleLines != null) {
            paintTitle(g);
        }
        if (infoLines != null) {
            paintMessage(g);
        }

        if (leftSoftKeyText >= 0)
            drawSoftKey(g, true);
        if (rightSoftKeyText >= 0)
            drawSoftKey(g, false);

        int yb = contentTop;

        int cnt = scrollOffset;
        reachedEnd = false;
        boolean canScrollUp = cnt > 0;
        boolean canScrollDown = true;
        String[] names = null;
        int[] args = null;

        if (screenId == 11) {
            names = Game.highscoreNames;
            args = Game.highscoreValues;
            itemCount = args.length;
        } else if (Game.isOnline() && screenId == 517) {
            names = Dialogs.scoreNames;
            args = Dialogs.scoreValues;
            if (names == null) {
                // no list available: show a message instead
                wrappedLines = Game.wrapText(Game.getText(109) + "\n", getPanelWidth(), null);
                for (int i = 0; i < wrappedLines.length; i++) {
                    Game.drawText(g, wrappedLines[i], leftX, yb);
                    yb += Game.fontHeight + 4;
                }
                itemCount = 0;
                return;
            }
            itemCount = args.length;
        }

        StringBuffer buffer = new StringBuffer();
        // At least one row is always drawn. After that, rows stop when the list ends or the next
        // row would come within two font heights of bottomY.
        do {
            buffer.setLength(0);
            buffer.append("" + (cnt + 1) + ") ");
            String name = names[cnt];
            String value = "   " + args[cnt++];

            int shownChars = 0;
            // Characters of the name are added one at a time while the row text plus the value
            // stays narrower than contentWidth.
            do {
                if (name.length() > 0) {
                    buffer.append(name.charAt(shownChars++));
                }
            } while (Game.textWidth(buffer.toString() + value) < contentWidth && shownChars < name.length());
            // A name that did not fit loses its last two shown characters and gets "..." instead.
            if (shownChars < name.length()) {
                buffer.delete(buffer.length() - 2, buffer.length());
                buffer.append("...");
            }

            Game.drawText(g, buffer.toString(), leftX, yb);
            // The value is right-aligned 5 pixels inside the content width.
            Game.drawText(g, value, leftX + contentWidth - 5 - Game.textWidth(value) + 0, yb);

            yb += Game.fontHeight + 4;
        } while (cnt < itemCount && yb + (Game.fontHeight << 1) + 2 < bottomY);

        // Drawing the last row sets reachedEnd, which stops paging further down.
        if (cnt == itemCount) {
            reachedEnd = true;
            canScrollDown = false;
        }

        drawScrollArrows(g, canScrollDown, canScrollUp);
    }

    /**
     * Paints body lines from lineOffset until the next line would pass bottomY - fontHeight. On
     * screens 16 and 17, the text is also shifted down by scrollPos and no arrows are drawn.
     */
    public static final void paintWrappedText(Graphics g) {
        int yb = 0;

        if (titleLines != null) {
            paintTitle(g);
        }
        if (infoLines != null) {
            paintMessage(g);
        }

        if (leftSoftKeyText >= 0)
            drawSoftKey(g, true);
        if (rightSoftKeyText >= 0)
            drawSoftKey(g, false);

        yb = contentTop;
        if (screenId == 16 || screenId == 17) {
            yb += scrollPos;
        }
        final int xLeft = leftX;

        int cnt = lineOffset;
        reachedEnd = false;
        boolean canScrollUp = cnt > 0;
        boolean canScrollDown = true;

        int y = bottomY - Game.fontHeight;

        if (screenId == 16 || screenId == 17)
            y = bottomY - Game.fontHeight;

        while (cnt < wrappedLines.length
                && yb + Game.fontHeight < y) {
            // lines scrolled above the content area are skipped
            if ((screenId == 16 || screenId == 17) && yb < contentTop) {
                yb += Game.fontHeight + 2;
                cnt++;
                continue;
            }
            if (centerWrapped)
                Game.drawCentered(g, wrappedLines[cnt++], centerX, yb);
            else
                Game.drawText(g, wrappedLines[cnt++], xLeft, yb);
            yb += Game.fontHeight + 2;
        }
        // If even the last line ends above contentTop, the whole text has scrolled off, and
        // buildScreen ends the screen on its next call.
        if (yb < contentTop) textScrolledOff = true;
        if (cnt == wrappedLines.length) {
            reachedEnd = true;
            canScrollDown = false;
        }

        if (screenId == 16 || screenId == 17) return;

        drawScrollArrows(g, canScrollDown, canScrollUp);
    }

    /**
     * With one field, it sits just above the screen's vertical middle. With two online fields, the
     * first is at one quarter and the second at three quarters. Example with height 320: the
     * labels sit fontHeight + 2 pixels above y = 80 and y = 240.
     */
    public static final void paintEditor(Graphics g) {
        if (titleLines != null) {
            paintTitle(g);
        }
        if (infoLines != null) {
            paintMessage(g);
        }

        if (leftSoftKeyText >= 0)
            drawSoftKey(g, true);
        if (rightSoftKeyText >= 0)
            drawSoftKey(g, false);

        int tx0, ty0, h;

        // FIRST INPUT FIELD
        int yb = GameCanvas.screenHeight >> 1;
        int cw = contentWidth - 10;
        // Each box is one and a half font heights tall, and the text starts a quarter of the box
        // height below its top.
        h = Game.fontHeight + (Game.fontHeight >> 1);
        tx0 = GameCanvas.screenWidth - cw >> 1;
        ty0 = 0;
        if (rowCount == 1) {
            ty0 = yb - (Game.fontHeight + 2);
        } else if (rowCount == 2 && Game.isOnline() && Game.onlineMode != 2) {
            ty0 = (yb >> 1) - (Game.fontHeight + 2);
        }
        Game.drawText(g, menuLabels[0], tx0, ty0);

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        ty0 += Game.fontHeight + 2;
        g.setColor(0);
        g.fillRect(tx0, ty0, cw, h);
        // The active field gets a white outline and the other a near-black one; the cursor is
        // drawn only in the active field.
        int color = editingSecond ? 0x080808 : 0xFFFFFF;
        g.setColor(color);
        g.drawRect(tx0, ty0, cw, h);

        int textY = ty0 + (h >> 2);
        Game.drawText(g, inputText.toString(), tx0 + 5, textY);
        if (!editingSecond && cursorVisible) {
            // The cursor is an underscore placed after the width of the text up to cursorPos.
            int off = Game.textWidth(inputText.toString().substring(0, cursorPos));
            Game.drawText(g, "_", tx0 + 5 + off, textY + 2);
        }

        // SECOND INPUT FIELD
        if (rowCount == 2 && Game.isOnline() && Game.onlineMode != 2) {
            int labelY = yb + (yb >> 1) - (Game.fontHeight + 2);
            Game.drawText(g, menuLabels[1], tx0, labelY);

            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int secondFieldY = labelY + (Game.fontHeight + 2);
            g.setColor(0);
            g.fillRect(tx0, secondFieldY, cw, h);
            color = !editingSecond ? 0x080808 : 0xFFFFFF;
            g.setColor(color);
            g.drawRect(tx0, secondFieldY, cw, h);
            int textY2 = secondFieldY + (h >> 2);
            Game.drawText(g, secondInputText.toString(), tx0 + 5, textY2);
            if (editingSecond && cursorVisible) {
                int off = Game.textWidth(secondInputText.toString().substring(0, cursorPos));
                Game.drawText(g, "_", tx0 + 5 + off, textY2 + 2);
            }
        }
    }

    /** Clears the menu and switches the game state to 6. */
    public static final void returnToMenu() {
        // Same as event 7 with argument 6.
        clearMenu();
        Game.state = 6;
    }

    private static void computeLayout() {
        // Measures the frame tiles to place content inside them. Example with 16-pixel tiles on a
        // 240x320 screen: bottomY is 320 - 16 - 16 - 5 = 283, leftX is 16, contentWidth is 208,
        // centerX is 120, contentTop is 48 and availableHeight is 235.
        tileSet.frame = 24;
        bottomY = GameCanvas.screenHeight - tileSet.getHeight();
        tileSet.frame = 19;
        bottomY -= tileSet.getHeight() + 5;
        tileSet.frame = 13;
        leftX = tileSet.getWidth();
        contentWidth = GameCanvas.screenWidth - (leftX << 1);
        centerX = leftX + (contentWidth >> 1);
        tileSet.frame = 4;
        contentTop = tileSet.getHeight();
        tileSet.frame = 7;
        contentTop += tileSet.getHeight();
        tileSet.frame = 12;
        contentTop += tileSet.getHeight();
        availableHeight = bottomY - contentTop;
        titleCenterY = 20;
    }

    /**
     * Reset all menu state and release arrays.
     */
    public static final void clearMenu() {
        // Drops the strings and arrays of the current layout and resets selection, scrolling and
        // labels. rowCount, visibleLines and the layout coordinates stay as they were.
        if (titleLines != null) {
            for (int i = 0; i < titleLines.length; i++)
                titleLines[i] = null;
            titleLines = null;
        }
        titleBlockHeight = 0;
        if (infoLines != null) {
            for (int i = 0; i < infoLines.length; i++)
                infoLines[i] = null;
            infoLines = null;
        }
        if (labelLines != null) {
            for (int i = 0; i < labelLines.length; i++)
                labelLines[i] = null;
            labelLines = null;
        }
        if (menuLabels != null) {
            for (int i = 0; i < menuLabels.length; i++)
                menuLabels[i] = null;
            menuLabels = null;
        }
        infoBlockHeight = 0;
        centerLines = true;
        labelLineStarts = null;
        menuActions = null;
        menuValues = null;
        selectedIndex = 0;
        topIndex = 0;
        pageEnd = 0;
        itemBufferCount = 0;
        lineOffset = 0;
        centerWrapped = false;
        if (wrappedLines != null) {
            for (int i = 0; i < wrappedLines.length; i++)
                wrappedLines[i] = null;
            wrappedLines = null;
        }
        leftSoftKeyText = -1;
        rightSoftKeyText = -1;
    }

    // ── Layout ──

    /** Compute standard layout regions and reset the menu. */
    public static final void beginLayout(boolean redraw) {
        // computeLayout must run before infoTopY is set, because contentTop comes from it;
        // clearMenu does not touch either value.
        computeLayout();
        infoTopY = contentTop;
        clearMenu();
    }

    // ── Title ──

    public static final void setTitle(String text, String[] args) {
        // The title is wrapped to the content width, so a long title takes several lines, centred
        // by paintTitle.
        titleLines = Game.wrapText(text, contentWidth, args);
    }

    // ── Info ──

    public static final void setInfo(String text, String args[], boolean center, boolean vcenter) {
        // With vcenter, the block moves down by half the height left over. Example: with 235
        // pixels available and three 14-pixel lines, it moves down (235 - 42) >> 1 = 96 from
        // contentTop 48, and the list then starts at 144 + 42 + 8 = 194.
        infoLines = Game.wrapText(text, contentWidth, args);
        infoBlockHeight = (Game.fontHeight + 2) * infoLines.length;
        if (infoTopY == 0)
            infoTopY = baseY;
        if (vcenter) {
            infoTopY += (availableHeight - infoBlockHeight) >> 1;
        }
        contentTop = infoTopY + infoBlockHeight + 8;
        centerLines = center;
    }

    /**
     * Refreshes the info text without moving infoTopY, so it can be called on every frame.
     */
    public static final void setInfo(String text, String[] args, boolean center) {
        infoLines = Game.wrapText(text, contentWidth, args);
        infoBlockHeight = (Game.fontHeight + 2) * infoLines.length;
        contentTop = infoTopY + infoBlockHeight + 8;
        centerLines = center;
    }

    /**
     * The body replaces any previous text; its lines are painted by paintWrappedText.
     */
    public static final void setBody(String text, String[] args, boolean center) {
        wrappedLines = Game.wrapText(text, contentWidth + 0, args);
        centerWrapped = center;
    }

    public static final int addMenuItem(String fragment, int actionId, int value) {
        return addMenuItemWithArgs(fragment, actionId, value, null);
    }

    /**
     * Allocates 30 slots the first time it is called after clearMenu. The label is formatted
     * immediately, and the action and value are cut to short, so 70000 would be stored as 4464.
     * Returns the new item's index for setMenuItem.
     */
    public static final int addMenuItemWithArgs(String fragment, int actionId, int value, String[] args) {
        if (menuLabels == null) {
            final int DEFAULT_CHILDS = 30;
            menuLabels = new String[DEFAULT_CHILDS];
            menuActions = new int[DEFAULT_CHILDS];
            menuValues = new int[DEFAULT_CHILDS];
            labelLineStarts = new int[DEFAULT_CHILDS + 1];
            itemBufferCount = 0;
        }
        menuLabels[itemBufferCount] = Game.formatText(fragment, args);
        menuActions[itemBufferCount] = (short) actionId;
        menuValues[itemBufferCount++] = (short) value;
        return itemBufferCount - 1;
    }

    /**
     * Rewrites one item in place and rewraps all labels, because the new label may need a
     * different number of lines.
     */
    private static void setMenuItem(int index, String fragment, String[] args, int actionId, int value) {
        menuLabels[index] = Game.formatText(fragment, args);
        menuActions[index] = (short) actionId;
        menuValues[index] = (short) value;
        rebuildLabelLines();
    }

    /**
     * Wraps the joined labels of the first i items for each i and records the line count as the
     * start of item i, then wraps all labels together. The starts match labelLines only if
     * wrapping a prefix gives the same lines as that part of the full text.
     */
    private static void rebuildLabelLines() {
        StringBuffer b = new StringBuffer();
        if (menuLabels != null) {
            for (int i = 0; i <= itemBufferCount; i++) {
                String[] l = Game.wrapText(b.toString(), contentWidth, null);
                labelLineStarts[i] = (!b.toString().equals("")) ? l.length : 0;
                if (i < itemBufferCount)
                    b.append(menuLabels[i] + "\n");
            }
            labelLines = Game.wrapText(b.toString(), contentWidth, null);
        }
    }

    /**
     * Must come after all items are added. It ends the build, computes how many text rows fit
     * under the title, info and footer, and shrinks the item arrays to their exact size, so later
     * additions need a new layout.
     */
    public static final void finishLayout() {
        initializing = false;
        Game.keepInput = false;
        rebuildLabelLines();
        int localHeight = availableHeight;
        localHeight -= footerHeight + 2;
        if (titleLines != null)
            localHeight -= titleBlockHeight;
        if (infoLines != null)
            localHeight -= infoBlockHeight;
        visibleLines = localHeight / (Game.fontHeight + 4);
        if (menuActions != null) {
            int[] tmp = menuActions;
            menuActions = new int[itemBufferCount];
            System.arraycopy(tmp, 0, menuActions, 0, itemBufferCount);
            tmp = menuValues;
            menuValues = new int[itemBufferCount];
            System.arraycopy(tmp, 0, menuValues, 0, itemBufferCount);
            tmp = labelLineStarts;
            labelLineStarts = new int[itemBufferCount + 1];
            System.arraycopy(tmp, 0, labelLineStarts, 0, itemBufferCount + 1);
            rowCount = itemBufferCount;
        }
    }

    /**
     * Allocates the 32-slot command table only when none exists, so repeated constructions keep
     * the current one.
     */
    private static void initCommands() {
        if (commandKeys == null) {
            final int DEFAULT_CMDS = 32;
            commandKeys = new int[DEFAULT_CMDS];
            commandEvents = new int[DEFAULT_CMDS];
            commandArgs = new int[DEFAULT_CMDS];
            commandCount = 0;
        }
    }

    /**
     * Empties all 32 slots. Unused slots hold key 0 with event 0, which does nothing when
     * dispatched.
     */
    public static final void resetCommands() {
        commandCount = 0;
        for (int i = 0; i < 32; i++) {
            commandKeys[i] = 0;
            commandEvents[i] = 0;
            commandArgs[i] = 0;
        }
    }

    public static final void addCommand(int keyCode, int ev) {
        addCommandWithArg(keyCode, ev, 0);
    }

    /**
     * Bindings past the 32nd are dropped without notice.
     */
    public static final void addCommandWithArg(int keyCode, int ev, int arg) {
        if (commandCount < 32) {
            commandKeys[commandCount] = keyCode;
            commandEvents[commandCount] = ev;
            commandArgs[commandCount++] = arg;
        }
    }
}
