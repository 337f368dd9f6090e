package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Short animations put into the stage, such as a shot's streak ending at (x, y): each plays its cycles, then goes. */
public final class Effects {
    final Vector list = new Vector();

    public void add(int id, int x, int y, boolean flip, short cycles) {
        Anim effect = new Anim(id, x, y);
        effect.anchor = Graphics.BOTTOM | Graphics.RIGHT;
        if (flip) {
            effect.addState(16);
        }
        effect.playMode = cycles;
        list.addElement(effect);
    }

    public void tick() {
        for (int i = list.size() - 1; i >= 0; i--) {
            Anim effect = (Anim) list.elementAt(i);
            effect.tick();
            if (effect.hasState(4) && effect.nextFrame < 0) {
                list.removeElementAt(i);
            }
        }
    }

    public void draw(Graphics g) {
        for (int i = 0; i < list.size(); i++) {
            ((Anim) list.elementAt(i)).draw(g, null);
        }
    }
}
