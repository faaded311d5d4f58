package unnamed;

/**
 * toFixed results are method calls, not constant expressions. They are set when this class is
 * initialized rather than inlined into other classes.
 */
public class GameConfig {
    public static final byte[] shakeStrength = {9, 5, 3};
    public static final byte[] fireDelays = {4, 5, 6, 8, 1, 1, 0, 0, 8};
    public static final byte[] tableS = {1, 2, 3, 2, 3, 2, 0, 0, 4, 2, 1, 3, 2, 3, 3, 3, 3, 5, 1, 4, 3, 2, 10, 1, 3, 2, 2, 2, 15, 10, 10, 0, 0, 0, 0, 0, 0, 20, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public static final int timeoutFrames = MathUtil.toFixed(10);
    public static final int healthMax = MathUtil.toFixed(10);
    public static final int ammoMax = MathUtil.toFixed(10);
    public static final int lives = MathUtil.toFixed(10);
    public static final int continues = MathUtil.toFixed(10);
    public static final int speedBase = MathUtil.toFixed(10);
    public static final int gravityA = MathUtil.toFixed(-3);
    public static final int gravityB = MathUtil.toFixed(-6);
    public static final int jumpForce = MathUtil.toFixed(-7);
    public static final int cameraOffset = MathUtil.toFixed(12);
    public static final int cameraLimit = MathUtil.toFixed(15);
    public static final int boundsLimit = MathUtil.toFixed(15);
    public static final byte[] tableT = {-1, 0, 1};
    /**
     * Values run across tableU through tableY as one sequence 0..22: tableU uses 0..6, tableV
     * 7..10, tableW 11..14, tableX 15..18, tableY 19..22. Renumbering one table shifts the ones
     * after it.
     */
    public static final byte[] tableU = {0, 1, 2, 3, 4, 5, 6};
    public static final byte[] tableV = {7, 8, 9, 10, 7, 8, 9, 10, 7, 8, 9, 10};
    public static final byte[] tableW = {11, 12, 13, 14, 11, 12, 13, 14, 11, 12, 13, 14, 11, 12, 13, 14};
    public static final byte[] tableX = {15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18};
    public static final byte[] tableY = {19, 20, 21, 22, 19, 20, 21, 22, 19, 20, 21, 22};
    public static final byte[] tableZ = {0, 1, 2, 3};
    public static final byte[] tableAa = {0, 1};
    public static final byte[] tableAb = {10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static final int[] levelScores = {100, 80, 60};
    public static final byte[][] levelTiles = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7, 8}, {9, 10}, {11, 12}, {13, 14}, {15}, {16}, {17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}, {38, 39}, {40, 41}, {42, 43}, {44, 44, 45, 45, 45}};
    /**
     * There are 32 entries, all 100 except index 27, which is 2000.
     */
    public static final int[] pointValues = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 2000, 100, 100, 100, 100};
    /**
     * bonusValues and extraValues both have six entries with the same ordering pattern.
     */
    public static final int[] bonusValues = {500, 75, 75, 500, 500, 25};
    public static final int[] extraValues = {200, 30, 30, 200, 200, 10};
    public static final int[] actorParams = {1, 1, 6, 6, 4, 10, 10, 15, 30, 35, 10, 10, 1, 1, 5, 2, 10, 1, 1, 1, 1, 1, 1, 250, 1, 1704352100, -1567630934, 1, 1, 1};
    public static final int[] cannonOffsetY = {-75, -75, -80, -75, -75};
    public static final int[] cannonOffsetX = {8, 23, 45, 62, 77};
    public static final byte[] kind23Frames = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Row 2 is row 1 reversed, and rows 0, 3 and 5 hold a single value each.
     */
    public static final byte[][] pathTable = {{0}, {0, 1, 2, 3}, {3, 2, 1, 0}, {3}, {0, 1, 2, 3, 4, 5, 6}, {6}};
    public static final byte[] kind16Frames = {0, 0, 1, 1, 2, 2, 3, 3};
    public static final byte[] kind7Frames = {0, 1, 2, 3, 4};
    public static final int[] speedTable = {1000, 1500, 2000};
    public static final int[] delayTable = {10, 10, 10, 10, 10, 150, 100, 150, 0, 0, 50, 0, 10, 0, 10, 100, 10, 10, 0, 0, 0, 0, 0, 500, 0, 100, 200};
    public static final byte[] tableAf = {5, 4, 2};
    /**
     * Player health maximum for each of the eight stages (rows of StageData.stageLayouts).
     */
    public static final int[] stageHealthMax = {10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Mutable runtime state, unlike the final tables above. Every flag starts false and
     * currentStage starts at 0.
     */
    public static boolean debugEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = false;
    public static int currentStage = 0;
}
