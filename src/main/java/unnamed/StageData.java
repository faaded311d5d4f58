/*
 * Per-stage and per-animation tables. Extending GameConfig lets these initializers use its shot
 * speeds unqualified, and the five-entry aim tables are built from them. stageLayouts rows index
 * into stageNames, the steering tables hold pairs of fixed-point values, and the rest are frame
 * sequences for the player, prisoners, soldiers, aliens and shots.
 */
package unnamed;

/**
 * Static fields here read shotSpeedX and shotSpeedY from GameConfig. The superclass is
 * initialized first, so those values are set before these arrays are built.
 */
public final class StageData extends GameConfig {
    /**
     * Five entries each, like aimShotSpeedX and aimShotSpeedY.
     */
    public static final byte[] bazookaMuzzleX = {6, 13, 27, 27, 12};
    public static final byte[] bazookaMuzzleY = {58, 50, 27, 13, 4};
    /**
     * Indexes 0 and 4 have only y speed and index 2 only x speed; 1 and 3 take half on each axis,
     * so a diagonal shot covers about 0.71 of a straight one's distance per step (√(0.5² + 0.5²)).
     */
    public static final int[] aimShotSpeedX = {0, shotSpeedX >> 1, shotSpeedX, shotSpeedX >> 1, 0};
    /**
     * Unary minus binds before the shift, so the second entry is (-shotSpeedY) >> 1, which rounds
     * toward negative infinity: -7 >> 1 is -4, while 7 >> 1 is 3.
     */
    public static final int[] aimShotSpeedY = {-shotSpeedY, -shotSpeedY >> 1, 0, shotSpeedY >> 1, shotSpeedY};
    /**
     * Not final, so both this list and stageLayouts can be replaced at run time.
     */
    public static String[] stageNames = {"pier", "pier_1", "stage5-bg01", "stage5-obj02_0", "stage5-obj02_1", "stage5-obj02_2", "stage5-obj02_3", "stage5-obj02_4", "stage5-obj02_5", "stage5-obj02_6", "bjungle", "xbtrackbushes", "btracks", "train", "train_1", "msa_1_1", "canyon_1", "town_1", "bossplane", "canyon", "town", "bosssub", "town_2", "", "stage4-obj02_0", "stage4-obj02_1", "bcanyon1", "bcanyon2", "btown", "ufotiles", "ufoboss", "bvortex", "bhelltown", "train_2", "pier_2", "canyon_2", "train_3", "train_4"};
    /**
     * Eight rows of twelve slots, each an index into stageNames, with -1 in unused slots; row 3
     * (19, 16, 26, 27) names canyon, canyon_1, bcanyon1 and bcanyon2. Rows 1, 2 and 4 differ only
     * in slot 1 (pier_1, bosssub, pier_2), as do rows 0 and 5, and rows 3 and 6.
     */
    public static short[][] stageLayouts = {{20, 17, 28, -1, 24, 25, -1, -1, -1, -1, -1, -1}, {0, 1, 2, -1, 3, 4, 4, 4, 7, 8, 9, -1}, {0, 21, 2, -1, 3, 4, 4, 4, 7, 8, 9, -1}, {19, 16, 26, 27, -1, -1, -1, -1, -1, -1, -1, -1}, {0, 34, 2, -1, 3, 4, 4, 4, 7, 8, 9, -1}, {20, 22, 28, -1, 24, 25, -1, -1, -1, -1, -1, -1}, {19, 35, 26, 27, -1, -1, -1, -1, -1, -1, -1, -1}, {29, 30, 31, 32, -1, -1, -1, -1, -1, -1, -1, -1}};
    /**
     * Each row is a pair of MathUtil.toFixed results, so these compare only with values from the
     * same conversion. steerMaxSpeed, steerPush and steerBrake each have five rows.
     */
    public static final int[][] steerMaxSpeed = {{MathUtil.toFixed(10), MathUtil.toFixed(10)}, {MathUtil.toFixed(20), MathUtil.toFixed(20)}, {MathUtil.toFixed(15), MathUtil.toFixed(7)}, {MathUtil.toFixed(15), MathUtil.toFixed(8)}, {MathUtil.toFixed(8), MathUtil.toFixed(8)}};
    public static final int[][] steerPush = {{MathUtil.toFixed(5), MathUtil.toFixed(100)}, {MathUtil.toFixed(5), MathUtil.toFixed(80)}, {MathUtil.toFixed(15), MathUtil.toFixed(80)}, {MathUtil.toFixed(15), MathUtil.toFixed(20)}, {MathUtil.toFixed(10), MathUtil.toFixed(20)}};
    /**
     * In rows 0 to 3 the first value is minus steerPush's first value (5, 5, 15, 15); row 4 has 15
     * against a push of 10, and every second value is minus toFixed(20).
     */
    public static final int[][] steerBrake = {{-MathUtil.toFixed(5), -MathUtil.toFixed(20)}, {-MathUtil.toFixed(5), -MathUtil.toFixed(20)}, {-MathUtil.toFixed(15), -MathUtil.toFixed(20)}, {-MathUtil.toFixed(15), -MathUtil.toFixed(20)}, {-MathUtil.toFixed(15), -MathUtil.toFixed(20)}};
    /**
     * Repeating a value makes that frame last two steps.
     */
    public static final int[] playerStandFrames = {0, 0, 1, 1};
    public static final int[] playerFidgetFrames = {2, 2, 3, 3};
    public static final int[] playerRunFrames = {4, 5, 6, 7, 8};
    /**
     * Values step by 5 here, and by 3 in the jump tables further down, skipping the numbers
     * between.
     */
    public static final int[] playerRunShootUpFrames = {14, 14, 19, 19};
    public static final int[] playerRunShootFrames = {24, 24, 29, 29};
    public static final int[] playerRunMeleeFrames = {34, 39, 44, 49, 54};
    public static final int[] playerRunThrowFrames = {59, 64, 69};
    public static final int[] playerRunShootDiagonalFrames = {9, 9, 9, 9};
    public static final int[] playerStandShootUpFrames = {77, 77, 78, 78};
    public static final int[] playerStandShootFrames = {74, 74, 75, 75};
    public static final int[] playerStandThrowFrames = {84, 85, 86};
    public static final int[] playerStandMeleeFrames = {79, 80, 81, 82, 83};
    public static final int[] playerCrouchFrames = {87, 88, 89};
    public static final int[] playerCrouchShootFrames = {90, 90, 91, 91};
    public static final int[] playerCrouchMeleeFrames = {92, 93, 94, 95, 96};
    public static final int[] playerCrouchThrowFrames = {97, 98, 99};
    public static final int[] playerJumpShootFrames = {100, 100, 103, 103};
    public static final int[] playerJumpShootDiagonalFrames = {106, 106, 106, 106};
    public static final int[] playerJumpMode9Frames = {109, 109, 109, 109};
    public static final int[] playerJumpMeleeFrames = {112, 115, 118};
    public static final int[] playerJumpThrowFrames = {121, 124, 127, 130, 133};
    public static final int[] playerJumpShootDownFrames = {139, 139, 136, 136};
    public static final int[] playerJumpShootUpFrames = {142, 142, 145, 145};
    public static final int[] playerHurtFrames = {148, 149};
    /**
     * Frame 150 for three steps, then 151 for four.
     */
    public static final int[] playerDeathFrames = {150, 150, 150, 151, 151, 151, 151};
    public static final byte[] kind17Frames = {0, 1, 2, 3};
    public static final byte[] prisonerFreedFrames = {4, 4, 5, 5, 6, 6, 7, 7};
    public static final byte[] prisonerWaitFrames = {8, 8, 8, 9, 9, 10, 11, 11, 11};
    public static final byte[] prisonerLeaveFrames = {12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17};
    public static final byte[] soldierThrowFrames = {24, 25, 26, 27};
    public static final byte[] soldierFireFrames = {56, 57, 58, 59};
    /**
     * Same contents as soldierFireFrames but a separate array, so editing one leaves the other unchanged.
     */
    public static final byte[] deathFrames = {56, 57, 58, 59};
    public static final byte[] soldierMeleeFrames = {3, 7, 8, 8, 8, 3, 3, 3};
    public static final byte[] soldierStartleFrames = {3, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10, 9, 9, 10, 10};
    public static final byte[] soldierFleeFrames = {11, 11, 12, 12, 13, 13, 12, 12};
    public static final byte[] soldierAltMeleeFrames = {60, 60, 61, 61, 62, 62, 63, 63};
    /**
     * The sizes fit a count-then-groups shape: 4, then four lengths (1, 1, 1, 3) adding to 6, then
     * six frames, 11 entries in all. runFrames, both soldier death tables, bazookaAimFrames and
     * the shot1, shot19, shot3 and shot2 tables fit it too, so an edited group keeps this fit only
     * if the numbers before it change as well.
     */
    public static final byte[] soldierStandFrames = {4, 1, 1, 1, 3, 3, 16, 51, 6, 7, 8};
    public static final byte[] runFrames = {4, 6, 6, 6, 6, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 51, 52, 53, 54, 55, 56, 0, 1, 2, 3, 4, 5};
    public static final byte[] soldierDeathFrames = {4, 4, 4, 1, 6, 32, 33, 34, 35, 32, 33, 34, 35, 32, 20, 21, 22, 23, 24, 25};
    /**
     * Fits that shape as 4, then lengths 9, 9, 9 and 6, then 33 frames: the run 36..40 three
     * times, then 20..25.
     */
    public static final byte[] soldierChainDeathFrames = {4, 9, 9, 9, 6, 36, 36, 37, 37, 38, 38, 39, 39, 40, 36, 36, 37, 37, 38, 38, 39, 39, 40, 36, 36, 37, 37, 38, 38, 39, 39, 40, 20, 21, 22, 23, 24, 25};
    public static final byte[] bazookaAimFrames = {5, 3, 3, 3, 3, 3, 11, 11, 11, 10, 10, 10, 9, 9, 9, 12, 12, 12, 13, 13, 13};
    public static final byte[] alienStandFrames = {0};
    public static final byte[] alienWalkFrames = {0, 1, 2, 3};
    public static final byte[] alienFireFrames = {4, 5, 6};
    public static final byte[] alienDeathFrames = {7, 8, 9, 10, 11, 12, 13, 14};
    public static final byte[] shot0Frames = {55};
    public static final byte[] shot4Frames = {41, 42, 42, 42, 43, 44};
    public static final byte[] shot12Frames = {2, 3, 4};
    public static final byte[] shot9Frames = {86, 87, 88, 89, 90, 91, 92, 93};
    public static final byte[] shot8Frames = {5, 6, 7, 8};
    public static final byte[] shellFrames = {52, 53};
    public static final byte[] shot17Frames = {74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85};
    public static final byte[] shot20Frames = {54};
    /**
     * shot14Frames holds the same values in its own array, as do shot10Frames and shot16Frames.
     */
    public static final byte[] shot21Frames = {68, 69};
    public static final byte[] shot10Frames = {49, 50, 51};
    public static final byte[] shot13Frames = {96, 97, 98, 99};
    public static final byte[] shot14Frames = {68, 69};
    public static final byte[] shot15Frames = {0, 1};
    public static final byte[] beamEndFrames = {104, 105, 106};
    public static final byte[] shot16Frames = {49, 50, 51};
    public static final byte[] shot24Frames = {58, 59, 60, 61, 62, 63, 65};
    /**
     * 5, then five 1s, then five frames stepping by 2; shot19Frames differs only in its frames
     * (25..33).
     */
    public static final byte[] shot1Frames = {5, 1, 1, 1, 1, 1, 9, 11, 13, 15, 17};
    public static final byte[] shot19Frames = {5, 1, 1, 1, 1, 1, 25, 27, 29, 31, 33};
    public static final byte[] shot3Frames = {3, 4, 4, 4, 36, 34, 39, 40, 35, 34, 39, 40, 38, 34, 39, 40};
    public static final byte[] shot2Frames = {3, 2, 2, 2, 100, 101, 66, 67, 102, 103};
}
