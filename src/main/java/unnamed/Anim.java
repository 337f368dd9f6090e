package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * An actor's or an effect's animation: a look (frames of the actors sheet and a body box) playing one action.
 * State bits: 1 skips the next tick, 2 plays backwards, 4 a cycle has ended, 8 keeps the actor's vertical
 * speed at the next action, 16 draws mirrored.
 */
public final class Anim {
    /** Per look: first frame in the actors sheet, frame count, body box left, top, right, bottom (px from the feet). */
    public static final short[][] looks = {
        { 0, 2, -6, -30, 6, 0 },     // 0 hero
        { 3, 2, -7, -15, 7, 0 },     // 1 enemy
        { 6, 1, -3, -6, 3, 0 },      // 2 shot
        { 7, 1, -8, -31, 8, 0 },     // 3 door
        { 8, 1, -8, -15, 8, 0 },     // 4 box
        { 9, 1, -16, -7, 16, 0 },    // 5 platform
        { 15, 1, 0, 0, 0, 0 },       // 6 section, never drawn
        { 10, 2, 0, 0, 0, 0 },       // 7 muzzle flash
        { 11, 2, 0, 0, 0, 0 },       // 8 spark
        { 15, 1, -24, -4, 24, 0 },   // 9 bar
        { 15, 1, -2, -95, 2, 0 },    // 10 pole
        { 15, 1, -2, -2, 2, 2 },     // 11 swing
        { 13, 1, -6, -30, 6, 0 }     // 12 the hero's other form
    };
    /** Actions with frames of their own: action id, then per frame ticks, frame of the look, attack box l, t, r, b. */
    static final short[][] sequences = {
        { 1, 3, 0, 0, 0, 0, 0 },
        { 9, 2, 2, 0, 0, 0, 0, 1, 2, 6, -12, 70, -8, 3, 2, 0, 0, 0, 0 },
        { 12, 2, 2, 0, 0, 0, 0, 1, 2, 6, -12, 70, -8, 3, 2, 0, 0, 0, 0 },
        { 48, 2, 12, 0, 0, 0, 0, 1, 12, 6, -8, 70, -4, 3, 12, 0, 0, 0, 0 },
        { 35, 2, 2, 0, 0, 0, 0, 3, 2, 4, -26, 24, -6, 3, 0, 0, 0, 0, 0 },
        { 36, 2, 2, 0, 0, 0, 0, 3, 2, 4, -30, 26, -2, 3, 0, 0, 0, 0, 0 },
        { 27, 4, 12, 0, 0, 0, 0 },
        { 29, 2, 12, 0, 0, 0, 0 },
        { 30, 4, 12, 0, 0, 0, 0 },
        { 14, 30, 1, 0, 0, 0, 0 },
        { 56, 12, 0, 0, 0, 0, 0 },
        { 101, 12, 2, 0, 0, 0, 0 }
    };

    public int id;
    public int x;
    public int y;
    public int action;
    public int frame;
    /** The frame that follows the current one; -1 holds the current frame. */
    public int nextFrame;
    /** How many cycles the action plays before it holds its last frame; 0 loops (an own sequence plays once). */
    public int playMode;
    /** Where the frame is drawn from (x, y): feet in the middle, or an effect's far end. */
    public int anchor = Graphics.BOTTOM | Graphics.HCENTER;
    public short[] bounds = new short[4];
    public short[] attack = new short[4];
    private int states;
    private int timer;
    private int cycles;
    private short[] sequence;

    public Anim(int id, int x, int y) {
        this.id = id;
        setPos(x, y);
        init();
    }

    public void init() {
        states = 0;
        setAction(action);
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void addState(int bits) {
        states |= bits;
    }

    public void removeState(int bits) {
        states &= ~bits;
    }

    public boolean hasState(int bits) {
        return (states & bits) != 0;
    }

    public void setAction(int action) {
        this.action = action;
        sequence = null;
        for (int i = 0; i < sequences.length; i++) {
            if (sequences[i][0] == action) {
                sequence = sequences[i];
            }
        }
        removeState(4);
        timer = 0;
        cycles = 0;
        playMode = 0;
        showFrame(hasState(2) ? frameCount() - 1 : 0);
    }

    public void tick() {
        if (hasState(1)) {
            removeState(1);
            return;
        }
        if (++timer < (sequence == null ? BaseObject.frameTable[id] : sequence[1 + frame * 6])) {
            return;
        }
        timer = 0;
        if (nextFrame < 0) {
            addState(4);
            return;
        }
        if (frame == (hasState(2) ? 0 : frameCount() - 1)) {
            addState(4);
            if (sequence != null || playMode > 0 && ++cycles >= playMode) {
                nextFrame = -1;
                return;
            }
        }
        showFrame(nextFrame);
    }

    private int frameCount() {
        return sequence == null ? looks[id][1] : (sequence.length - 1) / 6;
    }

    private void showFrame(int f) {
        frame = f;
        int count = frameCount();
        if (hasState(2)) {
            nextFrame = f > 0 ? f - 1 : count - 1;
        } else {
            nextFrame = f < count - 1 ? f + 1 : 0;
        }
        System.arraycopy(looks[id], 2, bounds, 0, 4);
        if (sequence == null) {
            attack[0] = attack[1] = attack[2] = attack[3] = 0;
        } else {
            System.arraycopy(sequence, 3 + f * 6, attack, 0, 4);
        }
    }

    /** Draws the current frame with its feet at (x, y) in the stage, inside clip (screen l, t, r, b) or the whole screen. */
    public void draw(Graphics g, short[] clip) {
        if (clip == null) {
            g.setClip(0, 0, 240, 320);
        } else {
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        int sheetFrame = looks[id][0] + (sequence == null ? frame : sequence[2 + frame * 6]);
        GameWorld.sprites[1].drawFrame(g, sheetFrame, x - Hero.cameraX, y + 1 - Hero.cameraY, anchor,
                hasState(16) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }
}
