package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the stage: position and motion in 1/256 px (posY is the bottom row of its feet), a state, a look
 * that plays actions, flags, and its contacts with the map. stats[n] holds the actor's param 16384+n.
 * Status bits (setFlags, testBits): 0x80000001 faces left, 0x40010000 its attack has hit,
 * 0x40100000 it has been hurt; the high bits 0xC0000000 only mark the group and are kept by clearBits.
 * flagBits: 1 lets the hero's close attack reach it (an enemy, a door), 0x1000000 moves with gravity against the
 * map (else it glides with its velocity), 16 can be pushed, 32 is a floor that carries what stands on it.
 */
public class BaseObject {
    /**
     * Shared scratch boxes: every call that fills one overwrites it, so a result must be used
     * before the next such call.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];
    public static short[] tempRect = new short[4];
    /** Ticks that each frame of a look lasts, by look id. */
    public static byte[] frameTable = { 4, 6, 2, 8, 8, 8, 8, 2, 2, 8, 8, 8, 4 };
    private static short[] ownBox = new short[4];
    /** Per action that moves: action id, velX (forward), velY, accel. Other actions stop, with gravity 256. */
    private static final short[][] motions = {
        { 3, 1536, 0, 256 }, { 4, 1536, 0, 256 }, { 111, 1536, 0, 256 },
        { 17, 0, -2560, 256 }, { 19, 1024, -1536, 256 }, { 55, 0, 0, 0 }, { 56, 0, -2048, 0 }, { 57, 0, 0, 0 },
        { 73, 0, 0, 0 }, { 74, 1024, 0, 0 }, { 75, 0, 0, 0 }, { 76, 0, 0, 0 }, { 79, 768, 0, 256 },
        { 81, 0, 0, 0 }, { 82, 0, 0, 0 }, { 83, 0, 0, 0 },
        { 90, 0, 0, 0 }, { 91, 0, 0, 0 }, { 92, 0, -1024, 0 }, { 93, 0, 1536, 0 },
        { 100, 512, 0, 256 }
    };

    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int accel;
    public int state;
    public int lastState;
    public int action;
    public Anim anim;
    public short[] stats = new short[40];
    public short[] extra = { 0, 0, -1, 0 };
    public int flagBits;
    public int linkId = -1;
    public int targetId = -1;
    public int typeId;
    public int objIndex;
    public int areaIndex;
    public int lifetime;
    public boolean visible;
    public boolean grounded;
    public boolean onGround;
    public boolean locked;
    public int idleTimer;
    public int invulnTimer;
    public BaseObject followTarget;
    public int attachFlags;
    public int carryX;
    public boolean snapLeft;
    public boolean snapRight;
    public boolean ladderAbove;
    public boolean ladderBelow;
    public boolean ropeNear;
    public int grabX;
    public int grabY;
    public boolean ignoreFloor;
    public boolean dropped;
    public boolean pendingExit;
    public int renderFlags;
    private int statusBits;

    /** A new actor of the class that its type's kind needs. */
    public static BaseObject create(int typeId) {
        switch (StageData.typeTable[typeId]) {
            case 0:
                return new PlayerActor();
            case 1:
                return new Checkpoint();
            case 2:
                return new Entity();
            case 21:
            case 40:
            case 41:
            case 42:
                return new Prop();
            default:
                return new BaseObject();
        }
    }

    public static BaseObject spawn(int typeId, int x, int y, boolean flip) {
        BaseObject actor = create(typeId);
        actor.typeId = typeId;
        actor.objIndex = typeId;
        actor.posX = x;
        actor.posY = y;
        actor.init();
        if (flip) {
            actor.setFacing(-1);
        }
        EvilHunterCanvas.addActor(actor, true);
        return actor;
    }

    /** Copies the stage's area (l, t, r, b) into out. */
    public static short[] loadArea(int index, short[] out) {
        System.arraycopy(EvilHunterCanvas.mapRenderer.world.areas[index], 0, out, 0, 4);
        return out;
    }

    public void init() {
        flagBits = StageData.typeFlags[typeId];
        clearFlags();
        state = 0;
        lastState = 0;
        velX = 0;
        velY = 0;
        accel = 256;
        lifetime = 0;
        idleTimer = 0;
        invulnTimer = 0;
        visible = true;
        locked = false;
        followTarget = null;
        attachFlags = 0;
        carryX = 0;
        // The look is placed in whole pixels, while posX and posY are in 1/256 px.
        anim = new Anim(StageData.objectIds[objIndex], posX >> 8, posY >> 8);
        action = anim.action;
        // Reads the map contacts around the body box at once, so grounded and the walls are right
        // before the first tick.
        fillBox(1, tempRect);
        applyBounds(tempRect, 0, 0);
    }

    public boolean setState(int newState) {
        lastState = state;
        state = newState;
        idleTimer = 0;
        return true;
    }

    /** Plays the action with its motion; the vertical speed stays once if the look keeps it (state 8). */
    public void setAction(int newAction) {
        action = newAction;
        // State 8 keeps velY through this one action change only, since it is removed right after
        // being read.
        boolean keep = anim.hasState(8);
        anim.removeState(8);
        // Sets the facing again because startAction may have cleared the look's mirror bit 16.
        setFacing(facingDir());
        anim.setAction(newAction);
        short[] motion = { (short) newAction, 0, 0, 256 };
        // The last match wins. An action not in the table stops the actor, with accel 256.
        for (int i = 0; i < motions.length; i++) {
            if (motions[i][0] == newAction) {
                motion = motions[i];
            }
        }
        // The forward speed takes the sign of facing: action 3 facing left gives velX -1536, that
        // is 6 px per tick to the left.
        velX = motion[1] * facingDir();
        if (!keep) {
            velY = motion[2];
        }
        accel = motion[3];
    }

    /** setAction with state bits added (-1 none) and the number of cycles to play (-1 as the action plays). */
    public void playAction(int newAction, int bits, int cycles) {
        if (bits != -1) {
            anim.addState(bits);
        }
        setAction(newAction);
        if (cycles != -1) {
            // The cycle count is set after setAction.
            anim.playMode = cycles;
        }
    }

    /** playAction that starts the look afresh: only the given bits stay set. */
    public void startAction(int newAction, int bits, int cycles) {
        anim.removeState(-1);
        playAction(newAction, bits, cycles);
    }

    public void setFacing(int dir) {
        if (dir < 0) {
            // Bit 0 is the facing and the high bit is the group mark.
            statusBits |= 0x80000001;
            anim.addState(16);
        } else {
            // Only bit 0 is cleared. The group mark stays, since clearBits also keeps it.
            statusBits &= ~1;
            anim.removeState(16);
        }
    }

    public int facingDir() {
        // testBits needs both bits set, so an actor that once faced left and then turned right
        // reads 1.
        return testBits(0x80000001) ? -1 : 1;
    }

    /** Ticks each frame of the actor's look lasts. */
    public int frameSpeed() {
        return frameTable[anim.id];
    }

    public void setMode(int mode) {
        objIndex = mode;
        anim = new Anim(StageData.objectIds[mode], posX >> 8, posY >> 8);
        setAction(action);
    }

    public int shotType() {
        return stats[33];
    }

    /** Turns the actor to the key behind it; standing, it plays its turn. */
    public void turnAround() {
        setFacing(-facingDir());
        if (state == 0) {
            // Only a standing actor (state 0) plays the turn. In other states only the facing
            // changes.
            setAction(ActionIds.actionTable[0][1]);
        }
    }

    public void registerHit() {
        setFlags(0x40010000);
    }

    public boolean onHit(int damage) {
        // While invulnerable or in state 4 the hit is ignored: no damage and no hurt bit.
        if (invulnTimer > 0 || state == 4) {
            return false;
        }
        // stats[1] is the health shown as HP. It can go below zero.
        stats[1] -= damage;
        setFlags(0x40100000);
        return true;
    }

    public void setFlags(int bits) {
        statusBits |= bits;
    }

    public void clearFlags(int bits) {
        statusBits &= ~bits;
    }

    public void clearFlags() {
        statusBits = 0;
    }

    public void clearBits(int bits) {
        // The top two bits are taken out of the mask, so the group marks survive.
        statusBits &= ~(bits & 0x3fffffff);
    }

    public boolean testBits(int bits) {
        // True only when every given bit is set, not any of them.
        return (statusBits & bits) == bits;
    }

    public void setFlag(int bits) {
        flagBits |= bits;
    }

    public boolean hasFlag(int bits) {
        return (flagBits & bits) != 0;
    }

    public boolean hasFlagMask(int value, int mask) {
        // Tests only its arguments, not this actor's flags.
        return (value & mask) == mask;
    }

    /** Param key of the form the actor has: the stage actor linkId names (its own at the start), else its own. */
    public short getParam(int key) {
        // linkId is an actor id, not a slot; slotOfActor turns it into one. Spawned actors keep -1
        // and read their own stats.
        BaseObject form = linkId < 0 ? this : EvilHunterCanvas.actorSlots[EvilHunterCanvas.slotOfActor[linkId]];
        // Key 16385 reads stats[1].
        return form.stats[key - 16384];
    }

    public boolean isSuspended() {
        return EvilHunterCanvas.paused;
    }

    /** Box 1 (body) or 2 (attack) in the stage. */
    public void fillBox(int which, short[] box) {
        fillBoxAlt(which, box);
        // The box is in pixels relative to the feet; the position is shifted down from 1/256 px.
        box[0] += posX >> 8;
        box[2] += posX >> 8;
        box[1] += posY >> 8;
        box[3] += posY >> 8;
    }

    /** Box 1 (body) or 2 (attack) from the feet, turned the way the actor faces. */
    public void fillBoxAlt(int which, short[] box) {
        short[] src = which == 1 ? anim.bounds : anim.attack;
        if (facingDir() < 0) {
            // Mirrored about the feet: a box from -6 to 10 becomes -10 to 6 when facing left.
            box[0] = (short) -src[2];
            box[2] = (short) -src[0];
        } else {
            box[0] = src[0];
            box[2] = src[2];
        }
        box[1] = src[1];
        box[3] = src[3];
    }

    /** The nearest other visible actor of the kind (-1 any) with the flag, within range px of the offset point. */
    public BaseObject findNear(int kind, int flag, int range, int offsetX, int offsetY) {
        BaseObject best = null;
        // The range plus one lets an actor exactly range px away still count.
        int bestDistance = range + 1;
        int x = (posX >> 8) + offsetX * facingDir();
        int y = (posY >> 8) + offsetY;
        for (int i = 0; i < EvilHunterCanvas.actorSlots.length; i++) {
            BaseObject other = EvilHunterCanvas.actorSlots[i];
            if (other == null || other == this || !other.visible || !other.hasFlag(flag)
                    || kind != -1 && StageData.typeTable[other.typeId] != kind) {
                continue;
            }
            // The larger of the two axis distances, so the range is a square, not a circle.
            int distance = Math.max(Math.abs((other.posX >> 8) - x), Math.abs((other.posY >> 8) - y));
            if (distance < bestDistance) {
                best = other;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Whether the other actor is on the side this one faces. */
    public boolean canReach(BaseObject other) {
        // An actor at the same x counts as reachable either way.
        return (other.posX - posX) * facingDir() >= 0;
    }

    /** The sides of the mask where this actor touches the other: 1 it is above, 2 under the feet, 4 left, 8 right. */
    public int linkFlags(BaseObject other, int mask) {
        fillBox(1, ownBox);
        return touching(ownBox, other) & mask;
    }

    private static int touching(short[] box, BaseObject other) {
        other.fillBox(1, tempRect);
        int sides = 0;
        // Overlap on x includes touching edges; on y it must be strict.
        boolean acrossX = box[0] <= tempRect[2] && tempRect[0] <= box[2];
        boolean acrossY = box[1] < tempRect[3] && tempRect[1] < box[3];
        // The other's bottom lies 0 to 2 px above this box's top.
        if (acrossX && box[1] - tempRect[3] >= 0 && box[1] - tempRect[3] <= 2) {
            sides |= 1;
        }
        // The other's top lies 0 to 2 px below this box's feet.
        if (acrossX && tempRect[1] - box[3] >= 0 && tempRect[1] - box[3] <= 2) {
            sides |= 2;
        }
        // The other's right edge is from 1 px left of this box's left edge to 2 px inside it.
        if (acrossY && box[0] - tempRect[2] >= -2 && box[0] - tempRect[2] <= 1) {
            sides |= 4;
        }
        if (acrossY && tempRect[0] - box[2] >= -2 && tempRect[0] - box[2] <= 1) {
            sides |= 8;
        }
        return sides;
    }

    /** Whether this actor's feet are within margin px of the box (relative) placed at (x, y). */
    public boolean inRange(int x, int y, short[] box, int margin) {
        int px = posX >> 8;
        int py = posY >> 8;
        // The margin widens the box by that many pixels on every side.
        return px >= (x >> 8) + box[0] - margin && px <= (x >> 8) + box[2] + margin
                && py >= (y >> 8) + box[1] - margin && py <= (y >> 8) + box[3] + margin;
    }

    /** Follows the target (null lets go), touching it on the sides its box (in the stage) finds. */
    public void attachTo(BaseObject target, short[] box) {
        followTarget = target;
        // The box must already be in stage pixels; the sides are taken once, here.
        attachFlags = target == null ? 0 : touching(box, target);
        if (target == null) {
            carryX = 0;
        }
    }

    public void stopMovement() {
        velX = 0;
        velY = 0;
        carryX = 0;
    }

    public void snapToTrack(int[] pos) {
        posX = pos[0] << 8;
        posY = pos[1] << 8;
        velX = 0;
        velY = 0;
    }

    /** Reads the map around the box (in the stage) moved by (dx, dy): floor, ceiling, walls, ladders, rope. */
    public void applyBounds(short[] box, int dx, int dy) {
        GameWorld world = EvilHunterCanvas.mapRenderer.world;
        int left = box[0] + dx;
        int top = box[1] + dy;
        int right = box[2] + dx;
        int feet = box[3] + dy;
        // The row of the pixel just under the feet.
        int below = (feet + 1) >> 4;
        grounded = false;
        onGround = false;
        for (int col = left >> 4; col <= right >> 4; col++) {
            int tile = world.getTileAttribute(col, below);
            // Solid tiles always carry. One-way floors and ladder tops carry only when the feet
            // are on the last pixel above the tile: feet 31 gives 32 & 15 == 0, row 2.
            if (tile == 1 || isFloor(tile) && ((feet + 1) & 15) == 0 && !ignoreFloor) {
                grounded = true;
            }
            // onGround is set by a solid tile in the row just above the box's top.
            if (world.getTileAttribute(col, (top - 1) >> 4) == 1) {
                onGround = true;
            }
        }
        snapLeft = false;
        snapRight = false;
        for (int row = top >> 4; row <= feet >> 4; row++) {
            // A wall counts only 1 px outside a side, in any row the box spans.
            snapLeft |= world.getTileAttribute((left - 1) >> 4, row) == 1;
            snapRight |= world.getTileAttribute((right + 1) >> 4, row) == 1;
        }
        // Ladders and rope are read in the column under the box's centre.
        int col = ((left + right) / 2) >> 4;
        int head = world.getTileAttribute(col, top >> 4);
        ladderAbove = head == 10 || head == 3;
        ladderBelow = world.getTileAttribute(col, below) == 3;
        ropeNear = head == 12;
        // Centre of that column in 1/256 px: column 3 gives 56 px, 14336.
        grabX = (col * 16 + 8) << 8;
        // Over a ladder top, the point one body height plus 1 below the feet: top 10 and feet 31
        // give 53 px.
        grabY = ladderBelow ? (feet + feet - top + 1) << 8 : posY + (dy << 8);
    }

    static boolean isFloor(int tile) {
        return tile == 1 || tile == 17 || tile == 3;
    }

    public boolean tickActor() {
        if (!visible) {
            return false;
        }
        if (invulnTimer > 0) {
            invulnTimer--;
        }
        // A lifetime of 0 never runs out. Otherwise the actor hides on the tick it reaches 0, and
        // the frame loop then frees its slot.
        if (lifetime > 0 && --lifetime == 0) {
            visible = false;
            return false;
        }
        return true;
    }

    /** One step of motion: gravity, velocity against the map, then the animation. */
    public void updateAnim() {
        if (hasFlag(0x1000000)) {
            velY += accel;
            // The cap of 4096, 16 px or one tile per tick, keeps the landing check on the new feet
            // row from passing over a floor row.
            if (velY > 4096) {
                velY = 4096;
            }
            // carryX is the velX of the floor that carried the actor on the last step.
            move(velX + carryX, velY);
        } else {
            posX += velX;
            posY += velY;
        }
        tickFrame();
    }

    private void move(int dx, int dy) {
        GameWorld world = EvilHunterCanvas.mapRenderer.world;
        fillBoxAlt(1, ownBox);
        posX += dx;
        int x = posX >> 8;
        int top = (posY >> 8) + ownBox[1];
        int feet = (posY >> 8) + ownBox[3];
        // The leading edge in the direction of motion.
        int side = dx < 0 ? x + ownBox[0] : x + ownBox[2];
        // Horizontal motion is settled first, then vertical, so a wall and a floor never resolve
        // together.
        for (int row = top >> 4; dx != 0 && row <= feet >> 4; row++) {
            if (world.getTileAttribute(side >> 4, row) == 1) {
                // Flush with the wall tile: moving left into column 2 puts the box's left edge at
                // 48 px.
                posX = (dx < 0 ? ((side >> 4) + 1) * 16 - ownBox[0] : (side >> 4) * 16 - 1 - ownBox[2]) << 8;
                velX = 0;
                break;
            }
        }
        x = posX >> 8;
        BaseObject floor = null;
        // Carrying floors are tried only when the actor is not rising.
        for (int i = EvilHunterCanvas.activeListHead; i != -1 && dy >= 0; i = EvilHunterCanvas.nextActorIdx[i]) {
            BaseObject other = EvilHunterCanvas.actorSlots[i];
            if (other != this && other.hasFlag(32)) {
                other.fillBox(1, tempRect);
                if (x + ownBox[2] >= tempRect[0] && x + ownBox[0] <= tempRect[2]
                        && feet <= tempRect[1] + 4 && feet + (dy >> 8) >= tempRect[1]) {
                    floor = other;
                    // Changes dy so the feet end exactly on the floor's top row.
                    dy = ((tempRect[1] - ownBox[3]) << 8) - posY;
                    velY = 0;
                }
            }
        }
        posY += dy;
        int newTop = (posY >> 8) + ownBox[1];
        int newFeet = (posY >> 8) + ownBox[3];
        for (int col = (x + ownBox[0]) >> 4; col <= (x + ownBox[2]) >> 4; col++) {
            if (dy > 0) {
                int tile = world.getTileAttribute(col, newFeet >> 4);
                int tileTop = (newFeet >> 4) * 16;
                // A one-way floor stops the fall only if the feet were above its top before the
                // move.
                if (tile == 1 || isFloor(tile) && feet < tileTop && !ignoreFloor) {
                    // Feet end on the last pixel above the tile.
                    posY = (tileTop - 1 - ownBox[3]) << 8;
                    velY = 0;
                    break;
                }
            } else if (dy < 0 && world.getTileAttribute(col, newTop >> 4) == 1) {
                // A head bump puts the top on the first pixel below the ceiling tile.
                posY = (((newTop >> 4) + 1) * 16 - ownBox[1]) << 8;
                velY = 0;
                break;
            }
        }
        // The contacts are read again at the final place. Then a carrying floor also makes the
        // actor grounded.
        fillBox(1, ownBox);
        applyBounds(ownBox, 0, 0);
        grounded |= floor != null;
        carryX = floor == null ? 0 : floor.velX;
    }

    /** One tick of the look, at the actor's place. */
    public void tickFrame() {
        anim.setPos(posX >> 8, posY >> 8);
        anim.tick();
    }

    public void render(Graphics g) {
        anim.setPos(posX >> 8, posY >> 8);
        anim.draw(g, null);
        paintBase(g, (posX >> 8) - Hero.cameraX, (posY >> 8) - Hero.cameraY);
    }

    /** In the collision view, the body box around the feet at (x, y) on the screen. */
    public void paintBase(Graphics g, int x, int y) {
        if (Settings.showCollisionGrid) {
            fillBoxAlt(1, ownBox);
            // Clips to the whole 240 x 320 screen, since other drawing may leave a smaller clip.
            g.setClip(0, 0, 240, 320);
            g.setColor(0x00ff00);
            g.drawRect(x + ownBox[0], y + ownBox[1], ownBox[2] - ownBox[0], ownBox[3] - ownBox[1]);
        }
    }

    /** In the collision view, the attack box while there is one. */
    public void drawOverlay(Graphics g) {
        fillBox(2, ownBox);
        // A box of zero width means the look has no attack box just now.
        if (Settings.showCollisionGrid && ownBox[0] != ownBox[2]) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff0000);
            g.drawRect(ownBox[0] - Hero.cameraX, ownBox[1] - Hero.cameraY, ownBox[2] - ownBox[0], ownBox[3] - ownBox[1]);
        }
    }
}
