/*
 * Shared tuning data as static tables: damage and fire delays, speeds already converted with
 * MathUtil.toFixed, frame sequences for effects and items, score and pickup tables, and a few
 * mutable global settings. Tables are read by index, so an entry's position is its meaning, and
 * lengths differ from table to table.
 */
package unnamed;

public class GameConfig {
    public static final byte[] shakeStrength = {9, 5, 3};
    public static final byte[] fireDelays = {4, 5, 6, 8, 1, 1, 0, 0, 8};
    public static final byte[] shotDamageByKind = {1, 2, 3, 2, 3, 2, 0, 0, 4, 2, 1, 3, 2, 3, 3, 3, 3, 5, 1, 4, 3, 2, 10, 1, 3, 2, 2, 2, 15, 10, 10, 0, 0, 0, 0, 0, 0, 20, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * These initializers call MathUtil.toFixed when the class is first initialized; StageData's
     * aim tables are derived from shotSpeedX and shotSpeedY, so changing these changes those too.
     */
    public static final int shotSpeedX = MathUtil.toFixed(10);
    public static final int shotSpeedY = MathUtil.toFixed(10);
    public static final int soldierGrenadeSpeedX = MathUtil.toFixed(10);
    public static final int soldierGrenadeSpeedY = MathUtil.toFixed(10);
    public static final int grenadeBounceSpeed = MathUtil.toFixed(10);
    public static final int grenadeMaxFallSpeed = MathUtil.toFixed(10);
    public static final int bomberBombSpeedX = MathUtil.toFixed(-3);
    public static final int pillboxShellSpeedX = MathUtil.toFixed(-6);
    public static final int pillboxShellSpeedY = MathUtil.toFixed(-7);
    public static final int bombMaxFallSpeed = MathUtil.toFixed(12);
    public static final int ufoShotSpeedX = MathUtil.toFixed(15);
    public static final int ufoShotSpeedY = MathUtil.toFixed(15);
    public static final byte[] shot1Jitter = {-1, 0, 1};
    /**
     * Values run across explosionFrames through particle3Frames as one sequence 0..22: explosionFrames uses 0..6, particle1Frames
     * 7..10, particle7Frames 11..14, particle2Frames 15..18, particle3Frames 19..22. Renumbering one table shifts the ones
     * after it.
     */
    public static final byte[] explosionFrames = {0, 1, 2, 3, 4, 5, 6};
    public static final byte[] particle1Frames = {7, 8, 9, 10, 7, 8, 9, 10, 7, 8, 9, 10};
    public static final byte[] particle7Frames = {11, 12, 13, 14, 11, 12, 13, 14, 11, 12, 13, 14, 11, 12, 13, 14};
    public static final byte[] particle2Frames = {15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18, 15, 16, 17, 18};
    public static final byte[] particle3Frames = {19, 20, 21, 22, 19, 20, 21, 22, 19, 20, 21, 22};
    public static final byte[] smokeFrames = {0, 1, 2, 3};
    public static final byte[] impactFrames = {0, 1};
    /**
     * Holds frame 10 for nine steps instead of animating.
     */
    public static final byte[] particle12Frames = {10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static final int[] levelScores = {100, 80, 60};
    /**
     * Rows differ in length (1, 2 or 5), so each row's own length must bound its index; frame
     * numbers run 0..45 in order across the 28 rows, and the last row holds 44 for two steps and
     * 45 for three.
     */
    public static final byte[][] itemFrames = {{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7, 8}, {9, 10}, {11, 12}, {13, 14}, {15}, {16}, {17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}, {36, 37}, {38, 39}, {40, 41}, {42, 43}, {44, 44, 45, 45, 45}};
    /**
     * 32 entries, all 100 except index 27, which is 2000.
     */
    public static final int[] pointValues = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
            100, 100, 100, 100, 100, 100, 100, 2000, 100, 100, 100, 100};
    /**
     * pickupLimits and pickupAmounts both have six entries with the same ordering pattern.
     */
    public static final int[] pickupLimits = {500, 75, 75, 500, 500, 25};
    /**
     * Each amount is 40% of the matching limit: 200 of 500, 30 of 75, 10 of 25.
     */
    public static final int[] pickupAmounts = {200, 30, 30, 200, 200, 10};
    public static final int[] actorHealth = {1, 1, 6, 6, 4, 10, 10, 15, 30, 35, 10, 10, 1, 1, 5, 2, 10, 1, 1, 1, 1, 1, 1, 250, 1, 1704352100, -1567630934, 1, 1, 1};
    /**
     * Paired with cannonOffsetX by index, five entries each; index 2 gives (45, -80), 5 more
     * negative in y than the other four.
     */
    public static final int[] cannonOffsetY = {-75, -75, -80, -75, -75};
    public static final int[] cannonOffsetX = {8, 23, 45, 62, 77};
    public static final byte[] kind23Frames = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Row 2 plays row 1 backwards, rows 0 and 3 hold its end frames, row 4 runs on to frame 6 and
     * row 5 holds 6.
     */
    public static final byte[][] bayDoorFrames = {{0}, {0, 1, 2, 3}, {3, 2, 1, 0}, {3}, {0, 1, 2, 3, 4, 5, 6}, {6}};
    /**
     * Each frame appears twice, so the sequence advances at half the step rate.
     */
    public static final byte[] kind16Frames = {0, 0, 1, 1, 2, 2, 3, 3};
    public static final byte[] kind7Frames = {0, 1, 2, 3, 4};
    public static final int[] rescueScores = {1000, 1500, 2000};
    /**
     * 27 entries against actorHealth's 30, so an index valid for actorHealth can run past this
     * table.
     */
    public static final int[] killScores = {10, 10, 10, 10, 10, 150, 100, 150, 0, 0, 50, 0, 10, 0, 10, 100, 10, 10, 0, 0, 0, 0, 0, 500, 0, 100, 200};
    public static final byte[] tableAf = {5, 4, 2};
    /**
     * Player health maximum for each of the eight stages (rows of StageData.stageLayouts).
     */
    public static final int[] stageHealthMax = {10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * Mutable globals, unlike the final tables above: they start false and 0, and any class can
     * change them at run time.
     */
    public static boolean debugEnabled = false;
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = false;
    public static int currentStage = 0;
}
