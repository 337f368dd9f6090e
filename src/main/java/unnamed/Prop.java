package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A thing of the stage that the hero uses; each frame it hands him what his state reads while he is at it.
 * Kinds: 21 a platform gliding with velocity stats[4], stats[5] that turns back every stats[6] ticks;
 * 40 a bar he catches from below and hangs on (state 18); 41 a pole he grabs in the air and slides (state 25);
 * 42 a swing, a rope of stats[7] px hanging from its place, that he grabs in the air (state 26).
 */
public final class Prop extends BaseObject {
    public void init() {
        super.init();
        velX = stats[4];
        velY = stats[5];
    }

    public boolean tickActor() {
        if (!super.tickActor()) {
            return false;
        }
        PlayerActor hero = EvilHunterCanvas.actorHolder;
        fillBox(1, boxA);
        hero.fillBox(1, boxB);
        boolean touching = ImageLoader.overlaps(boxA, boxB);
        int height = boxB[3] - boxB[1];
        switch (StageData.typeTable[typeId]) {
            case 21:
                if (++idleTimer >= stats[6]) {
                    idleTimer = 0;
                    velX = -velX;
                    velY = -velY;
                }
                break;
            case 40:
                if (touching && (hero.velY < 0 || hero.state == 18)) {
                    hero.boundsLocked = true;
                    hero.boundsY = (boxA[1] + height) << 8;
                    hero.boundsLeft = boxA[0] << 8;
                    hero.boundsRight = boxA[2] << 8;
                }
                break;
            case 41:
                if (touching) {
                    hero.chaseActive = true;
                    hero.chaseNear = boxA[1] + height;
                    hero.chaseFar = boxA[3];
                    hero.chaseX = posX;
                    hero.chaseDir = hero.posX < posX ? 1 : -1;
                }
                break;
            case 42:
                if (hero.state != 26 && boxB[0] <= posX >> 8 && posX >> 8 <= boxB[2]
                        && boxB[1] <= (posY >> 8) + stats[7] && boxB[3] >= posY >> 8) {
                    hero.dashReady = true;
                    hero.swingEnabled = true;
                    hero.anchorX = posX;
                    hero.anchorY = posY;
                    hero.jumpLimit = stats[7] + height;
                    hero.swingPower = Math.max(5, Math.min((hero.posY - posY) >> 8, hero.jumpLimit - 5));
                }
                break;
        }
        return true;
    }

    /** A platform has its frame; a bar or a pole is drawn as its box, a swing as its rope to the hero or straight down. */
    public void render(Graphics g) {
        int kind = StageData.typeTable[typeId];
        if (kind == 21) {
            super.render(g);
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(kind == 42 ? 0xa0522d : 0xc0c0c0);
        int x = (posX >> 8) - Hero.cameraX;
        int y = (posY >> 8) - Hero.cameraY;
        if (kind == 42) {
            PlayerActor hero = EvilHunterCanvas.actorHolder;
            boolean held = hero.state == 26 && hero.anchorX == posX;
            g.drawLine(x, y, held ? (hero.posX >> 8) - Hero.cameraX : x, held ? (hero.posY >> 8) - 30 - Hero.cameraY : y + stats[7]);
            return;
        }
        fillBox(1, boxA);
        g.fillRect(boxA[0] - Hero.cameraX, boxA[1] - Hero.cameraY, boxA[2] - boxA[0] + 1, boxA[3] - boxA[1] + 1);
    }
}
