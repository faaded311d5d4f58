package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawable, animated object that draws its frames from one loaded slot. A slot holds an image,
 * four shorts per frame (source x, y, width, height) and two per frame (draw offset from the
 * sprite's point). Frames are mirrored at draw time when facingLeft is set and the slot turns.
 */
public final class Sprite {
    /** Per-slot data filled by load and loadStage, indexed by slot number (0..36). */
    public static final Image[] slotImages = new Image[37];
    public static final short[][] slotRects = new short[37][];
    public static final short[][] slotOffsets = new short[37][];
    /** Whether a slot's frames turn with facingLeft (Game.loadSprite's flag); the others always draw as stored. */
    public static final boolean[] slotMirrored = new boolean[37];

    /**
     * World position of the sprite's point in pixels; a fixedPoint sprite (a shot) keeps it in
     * MathUtil's fixed point. An attached child's x and y are its offset from its parent.
     */
    public int x;
    public int y;
    public boolean fixedPoint;

    private Image images;
    private short[] frameRects;
    private short[] frameOffsets;
    private boolean mirrored;

    public int frame;
    /** Part frames relative to frame, all drawn at the sprite's point; null for a single frame. */
    public byte[] frames;
    /** Children are drawn at this sprite's point plus their own x and y. */
    public Sprite[] children;
    public Sprite[] parts;
    /** Drawing order of the children; -1 stands for this sprite itself. */
    public byte[] childOffsets;
    public boolean attached;

    /** Id given to setAnimation; -1 when none runs or a non-looping one has ended. */
    public int animId = -1;
    /** Position in the running animation. */
    public int animPos;
    private byte[] animTable;
    private int animStart;
    private int animLength;
    private boolean animLoop;

    public boolean active;
    public boolean visible = true;
    public boolean facingLeft;

    // State the scene keeps per object.
    public int kind;
    public int state;
    public int nextActionFrame;
    public int nextTime;
    public int nextShotFrame;
    public int health;
    public int flags;
    public int steerFlags;
    public int timer;
    public int counter;
    public int phase;
    public int step;
    public int stepCount;
    public int idleTicks;
    public int layer;
    public int direction;
    public int dropItem;
    public int animSpeed;
    public int animation;
    public int parent = -1;
    public int lockIndex;
    public int radius;
    public int frameCount;
    public int hitIndex;
    public int hitCount;
    public int hitFrame = -1;
    public int targetIndex;
    public int effectState;
    public int cooldownUntil = -1;
    public int powerState;
    public int actionState;
    public int actionTimer;
    public int riseLimit;
    public int fallTimer;
    public int duration;
    public int startFrame;
    public int extraArg;
    public int moveX;
    public int speedX;
    public int drawDelay;
    public boolean grounded;
    public boolean landed;
    public boolean affectedByGravity;
    public boolean spawned;
    public boolean interactable;
    public boolean bottomAligned;
    public boolean blastPending;
    public boolean launched;
    public boolean crouching;
    public boolean dirty;
    public boolean wrap;
    public boolean flipped;
    public boolean hidden;
    /**
     * One pair under three names: the velocity of a mover, the link of a block and its actor, and
     * the end count of an actor (-1 while it is alive, then ticks since it was destroyed).
     */
    public final int[] velocity = {-1, -1};
    public final int[] links = velocity;
    public final int[] timers = velocity;
    public final int[] targetPos = new int[2];
    public final int[] offset = new int[2];
    public final int[] speedLimit = new int[2];
    public final int[] brakeStep = new int[2];
    public final int[] friction = new int[2];
    public final byte[] moveDir = new byte[2];
    public final byte[] stateFlags = moveDir;
    public int[] stripes;
    public Sprite target;

    public Sprite(int slot) {
        setAnimation(slot);
    }

    /**
     * Reads "/name.png" and "/name.dat": a short frame count, then per frame six shorts: source
     * x, y, width, height, then the draw offset x and y.
     */
    public static void load(int slot, String name) throws IOException {
        slotImages[slot] = ResourceLoader.loadImage(name + ".png");
        DataInputStream in = ResourceLoader.openResource(name + ".dat");
        try {
            int count = in.readShort();
            short[] rects = new short[count * 4];
            short[] offsets = new short[count * 2];
            for (int f = 0; f < count; f++) {
                for (int k = 0; k < 4; k++) {
                    rects[f * 4 + k] = in.readShort();
                }
                offsets[f * 2] = in.readShort();
                offsets[f * 2 + 1] = in.readShort();
            }
            slotRects[slot] = rects;
            slotOffsets[slot] = offsets;
        } finally {
            in.close();
        }
    }

    /** A stage object is one image and one frame, drawn with its bottom centre at the point. */
    public static void loadStage(int slot, String name) {
        Image image = ResourceLoader.loadImage(name + ".png");
        int width = image.getWidth();
        int height = image.getHeight();
        slotImages[slot] = image;
        slotRects[slot] = new short[] {0, 0, (short) width, (short) height};
        slotOffsets[slot] = new short[] {(short) -(width / 2), (short) -height};
    }

    public static void unload(int slot) {
        slotImages[slot] = null;
        slotRects[slot] = null;
        slotOffsets[slot] = null;
        slotMirrored[slot] = false;
    }

    /** Draws from another slot; position, frame and animation stay. */
    public void setAnimation(int slot) {
        images = slotImages[slot];
        frameRects = slotRects[slot];
        frameOffsets = slotOffsets[slot];
        mirrored = slotMirrored[slot];
    }

    /** Back to the state of a new sprite, keeping the slot. */
    public void reset() {
        x = 0;
        y = 0;
        frame = 0;
        frames = null;
        children = null;
        parts = null;
        childOffsets = null;
        attached = false;
        animId = -1;
        animPos = 0;
        animTable = null;
        active = false;
        visible = true;
        facingLeft = false;
        kind = 0;
        state = 0;
        nextActionFrame = 0;
        nextTime = 0;
        nextShotFrame = 0;
        health = 0;
        flags = 0;
        steerFlags = 0;
        timer = 0;
        counter = 0;
        phase = 0;
        step = 0;
        stepCount = 0;
        idleTicks = 0;
        layer = 0;
        direction = 0;
        dropItem = 0;
        animSpeed = 0;
        animation = 0;
        parent = -1;
        lockIndex = 0;
        radius = 0;
        frameCount = 0;
        hitIndex = 0;
        hitCount = 0;
        hitFrame = -1;
        targetIndex = 0;
        effectState = 0;
        cooldownUntil = -1;
        powerState = 0;
        actionState = 0;
        actionTimer = 0;
        riseLimit = 0;
        fallTimer = 0;
        duration = 0;
        startFrame = 0;
        extraArg = 0;
        moveX = 0;
        speedX = 0;
        drawDelay = 0;
        grounded = false;
        landed = false;
        spawned = false;
        interactable = false;
        bottomAligned = false;
        blastPending = false;
        launched = false;
        crouching = false;
        dirty = false;
        wrap = false;
        for (int axis = 0; axis < 2; axis++) {
            velocity[axis] = -1;
            targetPos[axis] = 0;
            offset[axis] = 0;
            moveDir[axis] = 0;
        }
        setStep(0);
        stripes = null;
        target = null;
    }

    /** Starts an object: slot, AI state, time of its first action, health, frame, flag bits. */
    public void setup(int slot, int state, int nextActionFrame, int health, int frame, int flags) {
        setAnimation(slot);
        this.state = state;
        this.nextActionFrame = nextActionFrame;
        this.health = health;
        this.frame = frame;
        this.flags = flags;
        active = true;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * A count above 0 plays the first count entries of table. A count of 0 or below plays group
     * -count of a grouped table: entry 0 is the number of groups, then one size per group, then
     * the groups' frames back to back; on a table without that header it shows entry -count.
     * Asking for the id already running changes nothing.
     */
    public void setAnimation(int id, byte[] table, int count, boolean loop) {
        if (id == animId) {
            return;
        }
        animId = id;
        animTable = table;
        animLoop = loop;
        animPos = 0;
        if (count > 0) {
            animStart = 0;
            animLength = Math.min(count, table.length);
        } else if (table[0] >= -count && 1 + table[0] < table.length) {
            animStart = 1 + table[0];
            for (int group = 0; group < -count; group++) {
                animStart += table[1 + group];
            }
            animLength = table[1 - count];
        } else {
            // a plain table: entry -count alone
            animStart = Math.min(-count, table.length - 1);
            animLength = 1;
        }
        frame = table[animStart];
    }

    public void setFrames(int id, byte[] table, int count, boolean loop) {
        setAnimation(id, table, count, loop);
    }

    public void setSequence(int id, byte[] table, int count, boolean loop) {
        setAnimation(id, table, count, loop);
    }

    /**
     * Steering row n (0 to 4) of StageData.steerMaxSpeed, steerPush and steerBrake: the speed limit, the push toward
     * the target and the brake, per axis, as moveSprite reads them; any other n keeps the current.
     */
    public void setStep(int row) {
        if (row >= 0 && row < StageData.steerMaxSpeed.length) {
            for (int axis = 0; axis < 2; axis++) {
                speedLimit[axis] = StageData.steerMaxSpeed[row][axis];
                friction[axis] = StageData.steerPush[row][axis];
                brakeStep[axis] = StageData.steerBrake[row][axis];
            }
        }
    }

    /** A non-looping animation that runs off its end keeps its last frame and sets animId -1. */
    public void advanceFrame() {
        if (animId == -1) {
            return;
        }
        animPos++;
        if (animPos >= animLength) {
            if (!animLoop) {
                animId = -1;
                return;
            }
            animPos = 0;
        }
        frame = animTable[animStart + animPos];
    }

    public void advance() {
        advanceFrame();
    }

    public void update() {
        advanceFrame();
    }

    public void animate() {
        advanceFrame();
    }

    public void tick() {
        advanceFrame();
    }

    // ── position on the screen: the world position less the camera ──

    public int getX() {
        return (fixedPoint ? MathUtil.toPixels(x) : x) - Game.scrollX;
    }

    public int getY() {
        return (fixedPoint ? MathUtil.toPixels(y) : y) - Game.scrollY;
    }

    public void setX(int screenX) {
        x = fixedPoint ? MathUtil.toFixed(screenX + Game.scrollX) : screenX + Game.scrollX;
    }

    public void setY(int screenY) {
        y = fixedPoint ? MathUtil.toFixed(screenY + Game.scrollY) : screenY + Game.scrollY;
    }

    public int getScreenX() {
        return getX();
    }

    public int getScreenY() {
        return getY();
    }

    public void setScreenX(int screenX) {
        setX(screenX);
    }

    public void setScreenY(int screenY) {
        setY(screenY);
    }

    /** The point is the bottom centre of the frame. */
    public int centerX() {
        return getX();
    }

    public int centerY() {
        return getY() - getHeight() / 2;
    }

    public void setCenterY(int screenY) {
        setY(screenY + getHeight() / 2);
    }

    // ── drawing ──

    public void draw(Graphics g) {
        draw(g, getX(), getY());
    }

    public void paint(Graphics g) {
        draw(g, getX(), getY());
    }

    public void paintAt(Graphics g, int screenX, int screenY) {
        draw(g, screenX, screenY);
    }

    public void drawAt(Graphics g, int screenX, int screenY) {
        draw(g, screenX, screenY);
    }

    public void draw(Graphics g, int px, int py) {
        if (!visible) {
            return;
        }
        if (children == null) {
            drawParts(g, px, py);
            return;
        }
        for (int i = 0; i < childOffsets.length; i++) {
            int index = childOffsets[i];
            if (index == -1) {
                drawParts(g, px, py);
            } else if (children[index] != null) {
                children[index].draw(g, px + children[index].x, py + children[index].y);
            }
        }
    }

    private void drawParts(Graphics g, int px, int py) {
        if (frames == null) {
            drawFrame(g, frame, px, py);
            return;
        }
        for (int part = 0; part < frames.length; part++) {
            drawFrame(g, frame + frames[part], px, py);
        }
    }

    private boolean hasFrame(int f) {
        return frameRects != null && f >= 0 && f * 4 < frameRects.length;
    }

    /** A frame outside the slot draws nothing, and so does a sprite whose slot is not loaded. */
    private void drawFrame(Graphics g, int f, int px, int py) {
        if (images == null || !hasFrame(f)) {
            return;
        }
        int dx = left(f, px);
        int dy = py + frameOffsets[f * 2 + 1];
        // like GameCanvas.drawImageClipped, the clip is the frame's own rectangle; the caller's comes back after
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(dx, dy, frameRects[f * 4 + 2], frameRects[f * 4 + 3]);
        g.drawRegion(images, frameRects[f * 4], frameRects[f * 4 + 1], frameRects[f * 4 + 2], frameRects[f * 4 + 3],
                facingLeft && mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                dx, dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private int left(int f, int px) {
        if (!hasFrame(f)) {
            return px;
        }
        if (facingLeft && mirrored) {
            return px - frameOffsets[f * 2] - frameRects[f * 4 + 2];
        }
        return px + frameOffsets[f * 2];
    }

    private int partFrame(int part, int frame) {
        if (frames == null || part >= frames.length) {
            return frame;
        }
        return frame + frames[part];
    }

    // ── size and boxes, on the screen ──

    /** Size of the current frame (of part 0 for a sprite with parts); 0 without frame data. */
    public int getWidth() {
        int f = partFrame(0, frame);
        return hasFrame(f) ? frameRects[f * 4 + 2] : 0;
    }

    public int getHeight() {
        int f = partFrame(0, frame);
        return hasFrame(f) ? frameRects[f * 4 + 3] : 0;
    }

    public int width() {
        return getWidth();
    }

    public int height() {
        return getHeight();
    }

    public int getFrameWidth() {
        return getWidth();
    }

    public int getFrameHeight() {
        return getHeight();
    }

    public int getBodyWidth() {
        return getWidth();
    }

    public int getBodyHeight() {
        return getHeight();
    }

    public int getSpawnOffset() {
        return getWidth();
    }

    /**
     * Edges of one part's box at the given frame, in screen pixels. A beam (frame -1 with stripes)
     * has the box that GameScene.drawStripes paints for it.
     */
    public int frameLeft(int part, int frame) {
        if (isBeam(frame)) {
            return Math.min(beamEnd(0), beamEnd(1));
        }
        return left(partFrame(part, frame), getX());
    }

    public int frameRight(int part, int frame) {
        if (isBeam(frame)) {
            return Math.max(beamEnd(0), beamEnd(1));
        }
        int f = partFrame(part, frame);
        return left(f, getX()) + (hasFrame(f) ? frameRects[f * 4 + 2] : 0);
    }

    public int frameTop(int part, int frame) {
        if (isBeam(frame)) {
            return Math.min(beamEnd(2), beamEnd(3));
        }
        int f = partFrame(part, frame);
        return getY() + (hasFrame(f) ? frameOffsets[f * 2 + 1] : 0);
    }

    public int frameBottom(int part, int frame) {
        if (isBeam(frame)) {
            return Math.max(beamEnd(2), beamEnd(3));
        }
        int f = partFrame(part, frame);
        return frameTop(part, frame) + (hasFrame(f) ? frameRects[f * 4 + 3] : 0);
    }

    /**
     * The hit edges; a beam keeps the ends of its line unordered, so that the diagonal from
     * (hitLeft, hitBottom) to (hitRight, hitTop) runs along the line drawStripes draws.
     */
    public int hitLeft(int part, int frame) {
        return isBeam(frame) ? beamEnd(0) : frameLeft(part, frame);
    }

    public int hitRight(int part, int frame) {
        return isBeam(frame) ? beamEnd(1) : frameRight(part, frame);
    }

    public int hitTop(int part, int frame) {
        return isBeam(frame) ? beamEnd(3) : frameTop(part, frame);
    }

    public int hitBottom(int part, int frame) {
        return isBeam(frame) ? beamEnd(2) : frameBottom(part, frame);
    }

    private boolean isBeam(int frame) {
        return frame == -1 && stripes != null;
    }

    /**
     * A beam's extent as drawStripes paints it from velocity (w, h in fixed point, either may be
     * negative): 0 and 1 are its start and end x, 2 and 3 its start and end y. Direction 0 runs
     * from the origin to x + w, h tall around it; direction 1 runs from the origin to y + h, w
     * wide around it; direction 2 is the line from (x - w/2, y) to (x + w/2, y + h).
     */
    private int beamEnd(int end) {
        int w = MathUtil.toPixels(velocity[0]);
        int h = MathUtil.toPixels(velocity[1]);
        int startX = direction == 0 ? getX() : getX() - (w >> 1);
        int startY = direction == 0 ? getY() - (h >> 1) : getY();
        switch (end) {
            case 0:
                return startX;
            case 1:
                return startX + w;
            case 2:
                return startY;
            default:
                return startY + h;
        }
    }

    /** Shot origins on a part's box: horizontal centre, front edge, top, bottom, middle. */
    public int muzzleXa(int frame, int part) {
        return (frameLeft(part, frame) + frameRight(part, frame)) / 2;
    }

    public int muzzleXb(int frame, int part) {
        return facingLeft ? frameLeft(part, frame) : frameRight(part, frame);
    }

    public int muzzleYa(int frame, int part) {
        return frameTop(part, frame);
    }

    public int muzzleYb(int frame, int part) {
        return frameBottom(part, frame);
    }

    public int muzzleYc(int frame, int part) {
        return (frameTop(part, frame) + frameBottom(part, frame)) / 2;
    }

    public void release() {
        images = null;
        frameRects = null;
        frameOffsets = null;
        frames = null;
        children = null;
        parts = null;
        animTable = null;
        target = null;
    }
}
