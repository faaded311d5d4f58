package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    private static Image backdropImage;
    private static int playerLeftBound;
    private static int startY;
    public static int dissolveTimer;
    private static int cameraX;
    private static int cameraY;
    private static int eventCounter;
    private static int fadeTimer;
    private static int backColor;
    private static int groundColor;
    private static int topScrollX;
    private static int bottomScrollX;
    private static int bossCount;
    private static int hudAlpha;
    private static Image spriteSheet;
    private static Image overlayImage;
    private static Image bottomStrip;
    private static int overlayStep;
    private static int bottomImageHeight;
    private static int topImageHeight;
    private static boolean flipY;
    private static int topStripY;
    private static int bottomStripY;
    private static short[] tileX;
    private static int flagCount;
    private static byte[] tileData;
    private static short[] tileValues;
    private static short[] tileY;
    private static byte[] animFrames;
    private static byte[] spawnTimers;
    private static byte[] sizeIdx;
    private static boolean[] tileBlocked;
    public static boolean[] tileDestroyed;
    private static byte[] regen;
    private static int enemyCount;
    private static byte[] breathePhases;
    private static byte[] breatheYTargets;
    private static byte[] enemyTypes;
    private static byte[] enemyFlags;
    private static Sprite[] blocks;
    public static int ammoCount;
    private static int visibleRows;
    private static int boundaryY;
    private static int boundaryX;
    public static int centerOffset;
    public static int subState;
    private static boolean initialized = false;
    private static int levelIndex;
    public static boolean firstBossCompleted;
    public static int frameCounter = 0;
    public static int[] playerStats = new int[25];
    public static int cameraLock = 0;

    private static int baseTranslateX = 0, baseTranslateY = 0;

    public static void paint(Graphics g) {
        try {
            if (initialized) g.translate(baseTranslateX, baseTranslateY);
            else g.translate(-g.getTranslateX(), -g.getTranslateY());
            // Substates 0 and 5 draw the scene only after firstBossCompleted; 9 always draws it; 2
            // draws only the background and panel; any other state draws nothing.
            switch (subState) {
                case 0:
                case 5:
                    if (!firstBossCompleted) {
                        return;
                    }
                    break;
                case 2:
                    // Substate 2 draws from the screen origin, ignoring the base translation set
                    // above.
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    paintBackground(g);
                    drawStatusPanel(g);
                    return;
                case 9:
                    break;
                default:
                    return;
            }
            try {
                for (int i = 0; i < fadeTimer; i++) {
                    paintLayer(i);
                }

                // the backdrop is a wrapping buffer: draw it in two pieces around the scroll seam
                int mErr = World.scrollX % 16;
                // Example with a 192-pixel backdrop and scrollX 300: mErr is 12 and yErr is 288 %
                // 192 = 96. The first piece is clipped to 84 pixels and drawn at -108. The second
                // starts at 84 with a 96-pixel clip.
                int yErr = (World.scrollX - mErr) % backdropImage.getWidth();
                g.setClip(0, 0, backdropImage.getWidth() - yErr - mErr, backdropImage.getHeight());
                g.drawImage(backdropImage, -yErr - mErr, 0, 0);
                g.setClip(backdropImage.getWidth() - yErr - mErr, 0, yErr, backdropImage.getHeight());
                g.drawImage(backdropImage, backdropImage.getWidth() - yErr - mErr, 0, 0);
                // Reached only when the backdrop was drawn without throwing, so a failed frame
                // keeps the full redraw for the next one.
                World.fullRedraw = false;
            } catch (Throwable th) {}

            drawSprites2(g);
            drawActors(g);
            renderPlayer(g);
            drawEffects(g);
            drawParticles(g);
            drawSprites(g);

            int offset = 0;

            drawHud(g);
            drawStateText(g);
        } catch (Throwable th2) {}
    }

    private static final void paintBackground(Graphics g) {
        int offset = 0;
        int width = backdropImage.getWidth();
        if (GameConfig.musicEnabled) {
            g.setClip(0, 0, width + 0, GameCanvas.screenHeight + 0);
            g.setColor(backColor);
            g.fillRect(0, 0, width + 0, GameCanvas.screenHeight + 0);
        }
        if (overlayStep == 0 || overlayImage == null) {
            g.setClip(0, 0, width + 0, GameCanvas.screenHeight + 0);
            g.setColor(backColor);
            g.fillRect(0, 0, width + 0, GameCanvas.screenHeight + 0);
            return;
        }
        // topScrollX is 8.8 fixed point, so 0x1400 gives 20 pixels. A positive start steps back
        // one strip width so the left edge is covered.
        int x = topScrollX >> 8;
        if (x > 0) {
            x -= overlayStep;
        }
        int y = topStripY - World.scrollY;
        if (y > getDefaultOffset()) {
            g.setColor(backColor);
            g.fillRect(0, 0, width + 0, y + 0);
        }
        for (; x < width; x += overlayStep) {
            g.drawImage(overlayImage, x, y, 20);
        }
        if (y + topImageHeight < GameCanvas.screenHeight - getDefaultOffset() - getDefaultLimit()) {
            g.setColor(groundColor);
            g.fillRect(0, y + topImageHeight, width, GameCanvas.screenHeight - getDefaultOffset() - getDefaultLimit());
        }
        if (flipY || bottomImageHeight == 0) {
            return;
        }
        // The bottom strip is also 8.8 fixed point and advances by bottomImageHeight per copy.
        int bottomX = bottomScrollX >> 8;
        if (bottomX > 0) {
            bottomX -= bottomImageHeight;
        }
        int bottomY = bottomStripY - World.scrollY;
        while (bottomX < width) {
            g.drawImage(bottomStrip, bottomX, bottomY, 20);
            bottomX += bottomImageHeight;
        }
    }

    private static void loadLevel() {
        int index = levelIndex;
        try {
            DataInputStream dataInputStream = null;

            try {
                dataInputStream = ResourceLoader.openResource(new StringBuffer().append(StageData.stageNames[StageData.stageLayouts[index][1]]).append(".lvl").toString());

                DataInputStream dataInputStream2 = dataInputStream;
                eventCounter = dataInputStream2.readByte();
                fadeTimer = eventCounter;
                cameraX = dataInputStream2.readShort();
                cameraY = dataInputStream2.readShort();

                // One grid per layer, all sized by the first header. Later layers' two leading
                // shorts are read and discarded.
                tileX = new short[cameraX * cameraY * eventCounter];
                int pos = 0;
                for (int layer = 0; layer < eventCounter; layer++) {
                    if (layer != 0) {
                        dataInputStream2.readShort();
                        dataInputStream2.readShort();
                    }

                    for (int row = 0; row < cameraY - 1; row++) {
                        for (int column = 0; column < cameraX; column++) {
                            tileX[pos++] = dataInputStream2.readShort();
                        }
                    }
                    for (int column = 0; column < cameraX; column++) {
                        // Bit 15 marks the bottom row of every layer. tileAt reports 32768 for
                        // rows below the map, so both read as "last row or lower". Drawing masks
                        // it off with 0xff.
                        tileX[pos++] = (short) (dataInputStream2.readShort() | 0x8000); //Letzte Zeile
                    }
                }

                backColor = dataInputStream2.readInt();
                groundColor = dataInputStream2.readInt();
                int startTileX = dataInputStream2.readShort() * 16;
                int startTileY = dataInputStream2.readShort() * 16;
                // Start position is kept negated in pixels; a start tile of 3 gives -48.
                bossCount = -startTileX;
                hudAlpha = -startTileY;
                // bit 7 set: the strip is placed relative to the bottom of the map
                byte topFlags = dataInputStream2.readByte();
                byte bottomFlags = dataInputStream2.readByte();
                // With bit 7 set and the image present, y counts up from the map bottom. For
                // cameraY 15, height 64 and flags 0x85 this is 240 - 64 - 5 = 171. Otherwise the
                // low 7 bits are an absolute y.
                topStripY = (topFlags & 128) != 0 && overlayImage != null ? (cameraY * 16) - overlayImage.getHeight() - (topFlags & 127) : (topFlags & 127);
                bottomStripY = (bottomFlags & 128) != 0 && bottomStrip != null ? (cameraY * 16) - bottomStrip.getHeight() - (bottomFlags & 127) : (bottomFlags & 127);

                // With cameraX 100 and screen width 176 this is 98 * 16 - 176 = 1392.
                boundaryY = ((cameraX - 2) * 16) - GameCanvas.screenWidth;
                boundaryX = cameraX * 16;
                // Masking makes the count unsigned, 0..255.
                flagCount = dataInputStream2.readByte() & 255;
                tileData = new byte[flagCount];
                tileValues = new short[flagCount];
                tileY = new short[flagCount];
                animFrames = new byte[flagCount];
                spawnTimers = new byte[flagCount];
                sizeIdx = new byte[flagCount];
                tileDestroyed = new boolean[flagCount];
                tileBlocked = new boolean[flagCount];
                regen = new byte[flagCount];

                int slot = 0;
                World.maxAnimFrame = 0;
                for (int k = 0; k < flagCount; k++) {
                    // packed entry: type(5) value(8) y(5) blocked(1) frame(3) timing(5) regen(5)
                    int readInt = dataInputStream2.readInt();
                    int type = (readInt >> 27) & 31;
                    int value = (readInt >> 19) & 255;
                    int posY = (readInt >> 14) & 31;
                    int blocked = (readInt >> 13) & 1;
                    int frame = (readInt >> 10) & 7;
                    int timing = (readInt >> 5) & 31;
                    int regenValue = readInt & 31;
                    int timer;
                    int size;

                    // Bit 4 of timing chooses its meaning. Clear gives timer = low 4 bits and size
                    // 127. Set gives timer 0 and size = low 4 bits; 0x13 yields size 3, timer 0.
                    if ((timing & 16) == 0) {
                        timer = timing & 15;
                        size = 127;
                    } else {
                        timer = 0;
                        size = timing & 15;
                    }

                    if (frame > World.maxAnimFrame) {
                        World.maxAnimFrame = (byte) frame;
                    }

                    // These types sit two rows lower than their stored y.
                    if (type == 26 || type == 15 || type == 5 || type == 16 || type == 23) {
                        posY += 2;
                    }
                    tileData[slot] = (byte) type;
                    // Types 0..3 and the listed types are kept as read. Any other type is stored
                    // as 0.
                    if (type > 3 &&
                            type != 17 &&
                            type != 23 &&
                            type != 25 &&
                            type != 26 &&
                            type != 6 &&
                            type != 7 &&
                            type != 15 &&
                            type != 10 &&
                            type != 5 &&
                            type != 14 &&
                            type != 16) {
                        tileData[slot] = 0;
                    }
                    tileValues[slot] = (short) value;
                    tileY[slot] = (short) posY;
                    animFrames[slot] = (byte) frame;
                    tileDestroyed[slot] = false;
                    spawnTimers[slot] = (byte) timer;
                    sizeIdx[slot] = (byte) size;
                    tileBlocked[slot] = blocked == 1;
                    regen[slot] = (byte) regenValue;
                    slot++;
                }
                enemyCount = dataInputStream2.readByte() & 255;
                // With a count of zero the arrays from the previous level are kept; the loop below
                // does not touch them.
                if (enemyCount != 0) {
                    breathePhases = new byte[enemyCount];
                    breatheYTargets = new byte[enemyCount];
                    enemyTypes = new byte[enemyCount];
                    enemyFlags = new byte[enemyCount];
                }
                for (int k = 0; k < enemyCount; k++) {
                    int readInt2 = dataInputStream2.readInt();
                    int phase = (readInt2 >> 27) & 31;
                    int target = (readInt2 >> 19) & 255;
                    int kind = (readInt2 >> 14) & 31;
                    int flags = (readInt2 >> 10) & 15;
                    breathePhases[k] = (byte) phase;
                    breatheYTargets[k] = (byte) target;
                    enemyTypes[k] = (byte) kind;
                    enemyFlags[k] = (byte) flags;
                }

                startY = containsSlot(25) ? 80 : 176;
                playerLeftBound = 64;
            } finally {
                dataInputStream.close();
            }
            World.onLevelLoaded();
        } catch (Throwable th) {
        }
    }

    private static int tileAt(int tx, int ty) {
        int i = 0;
        if (tx < 0 || tx >= cameraX || ty < 0 || ty >= cameraY) {
            // Outside the map only rows at or below cameraY report the bottom flag. Left, right
            // and above return 0. This indexes layer 0 only.
            i = ty >= cameraY ? 32768 : 0;
        } else {
            i = tileX[(ty * cameraX) + tx];
        }
        return i;
    }

    /**
     * A negative y is clamped to row 0, and division truncating toward zero already maps -1..-15
     * there. x is not clamped, so it must lie within 0..cameraX*16-1. Only the low 8 bits, the
     * tile number, are returned.
     */
    private static int tileIndexAt(int x, int y, int layer) {
        int i = layer * cameraX * cameraY;
        int i2 = y / 16;
        int i3 = i2 < 0 ? -i2 : 0;
        int i4 = (i2 + i3) * cameraX;
        int i5 = x / 16;
        return tileX[i + i4 + i5] & 0xff;
    }

    private static final void paintLayer(int layer) {
        Graphics graphics = backdropImage.getGraphics();
        if (World.fullRedraw) {
            // redraw the whole visible part of the layer
            playerStats[layer] = 0;
            // paint loops over fadeTimer, which can exceed the number of loaded layers; such
            // layers draw nothing.
            if (layer >= eventCounter) {
                return;
            }
            // Layer 0 first paints the background so tiles of every layer land on it.
            if (layer == 0) {
                graphics.setClip(0, getDefaultOffset(), GameCanvas.screenWidth + 16, GameCanvas.screenHeight - getDefaultOffset() - getDefaultLimit());
                paintBackground(graphics);
            }
            graphics.setClip(0, getDefaultOffset(), GameCanvas.screenWidth + 16, GameCanvas.screenHeight - getDefaultOffset() - getDefaultLimit());
            int layerBase = layer * cameraX * cameraY;
            int unusedColumn = 0;
            int firstRow = World.scrollY / 16;
            int rowOffset = World.scrollY % 16;
            int skipRows = 0;
            if (firstRow < 0) {
                skipRows = -firstRow;
            }
            int rowEnd = visibleRows;
            // Rows past the map bottom are never read.
            if (firstRow + rowEnd > cameraY) {
                rowEnd = cameraY - firstRow;
            }
            int drawY = (skipRows * 16) - rowOffset;
            int rowIndex = ((firstRow + skipRows) * cameraX) + layerBase;
            for (int row = skipRows; row < rowEnd; row++) {
                int firstColumn = World.scrollX / 16;
                int skipColumns = 0;
                if (firstColumn < 0) {
                    skipColumns = -firstColumn;
                }
                // One column beyond the screen covers the partial tile left by the sub-tile scroll
                // offset.
                int columnEnd = ammoCount + 1;
                if (firstColumn + columnEnd > cameraX) {
                    columnEnd = cameraX - firstColumn;
                }
                int drawX = 0;
                for (int column = skipColumns; column < columnEnd; column++) {
                    short s = tileX[rowIndex + (firstColumn + column)];
                    int tile = s & 0xff;
                    if (tile != 0) {
                        // Tile t comes from sheet row (t - 1) * 16; tile 0 is empty and skipped.
                        GameCanvas.drawImageClipped(graphics, spriteSheet, 0, (tile - 1) * 16, 16, 16, drawX, drawY, 20);
                    }
                    drawX += 16;
                }
                rowIndex += cameraX;
                drawY += 16;
            }
            return;
        }
        // draw only the newly exposed column
        int rowOffset = World.scrollY % 16;
        int columnOffset = World.scrollX % 16;
        int startRowY = World.scrollY - rowOffset;
        int alignedX = World.scrollX - columnOffset;
        int column = alignedX / 16;
        // playerStats[layer] holds the last tile column drawn into the buffer for this layer. An
        // unchanged column means nothing new is exposed.
        if (column == playerStats[layer]) {
            return;
        }
        int lastX = playerStats[layer] * 16;
        int unusedRow = 0;
        int endY = startRowY + (visibleRows * 16);
        if (endY > cameraY * 16) {
            endY = cameraY * 16;
        }
        int drawY = -rowOffset;
        int unusedX = 0;
        int drawX;
        if (lastX <= alignedX) {
            // Buffer slot for a rightward scroll. With width 192 and alignedX 208, 16 - 16 gives
            // slot 0. A negative result wraps to the last slot, width - 16.
            drawX = alignedX % backdropImage.getWidth() - 16;
            if (drawX < 0) {
                drawX = backdropImage.getWidth() - 16;
            }
        } else {
            drawX = alignedX % backdropImage.getWidth();
        }
        for (int y = startRowY; y < endY; y += 16) {
            if (layer == 0) {
                graphics.setClip(drawX, drawY, 16, 16);
                paintBackground(graphics);
            }
            // Scrolling right fetches the map column one buffer width minus a tile ahead, at
            // alignedX + width - 16. Scrolling left fetches the column at alignedX itself.
            int tile = tileIndexAt(lastX <= alignedX ? alignedX + backdropImage.getWidth() - 16 : alignedX, y, layer);
            if (tile != 0) {
                GameCanvas.drawImageClipped(graphics, spriteSheet, 0, (tile - 1) * 16, 16, 16, drawX, drawY, 20);
            }
            drawY += 16;
        }
        playerStats[layer] = column;
    }

    /**
     * 80 percent with integer truncation, so 47 gives 37. value * 80 overflows int above about
     * 26.8 million.
     */
    private static final int percentOf(int value) {
        return (value * 80) / 100;
    }

    /**
     * States 1..3 select animations 4..6. Any other state is still stored, but the animation is
     * left unchanged.
     */
    private static final void setSpriteState(Sprite sprite, int state) {
        switch (state) {
            case 1:
                sprite.animation = 4;
                break;
            case 2:
                sprite.animation = 5;
                break;
            case 3:
                sprite.animation = 6;
                break;
        }
        sprite.state = state;
    }

    private static final int collide(int x, int y, int w, int h, int type, boolean flag) {
        return spawnEffect(x, y, w, h, type, flag, 0);
    }

    /**
     * array needs at least 4 slots. Each axis has a 15-pixel dead zone. For x 100 and targetX 120,
     * 100 < 105 gives 1; for x 110 it gives 0.
     */
    private static final void setDirection(int[] array, int x, int y, int targetX, int targetY) {
        if (x < targetX - 15) {
            array[0] = 1;
        } else if (x > targetX + 15) {
            array[0] = -1;
        } else {
            array[0] = 0;
        }
        if (y < targetY - 15) {
            array[1] = 1;
        } else if (y > targetY + 15) {
            array[1] = -1;
        } else {
            array[1] = 0;
        }
        // array[2] encodes vertical sign with diagonal. For a negative y step it is 1 with x
        // movement and 0 without. For a positive y step it is 3 with x movement and 4 without.
        // Otherwise it is 2.
        if (array[1] < 0) {
            if (array[0] != 0) {
                array[2] = 1;
            } else {
                array[2] = 0;
            }
        } else if (array[1] > 0) {
            if (array[0] != 0) {
                array[2] = 3;
            } else {
                array[2] = 4;
            }
        } else {
            array[2] = 2;
        }
        // array[3] is 1 only when stepping toward smaller x.
        if (array[0] < 0) {
            array[3] = 1;
        } else {
            array[3] = 0;
        }
    }
}
