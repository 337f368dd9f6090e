package unnamed;

/**
 * An enemy: it walks its beat, turns at walls, edges and the hero it runs into, hurts the hero it touches, is hurt
 * by his attack, and at no health plays its death (state 4). Its section ticks and draws it.
 * Param 16403 = 1: the section holds until it is dead.
 */
public final class Entity extends BaseObject {
    public boolean required;

    public void init() {
        super.init();
        required = getParam(16403) == 1;
        setState(1);
        setAction(100);
    }

    public boolean tickActor() {
        if (!super.tickActor() || state == 4) {
            return false;
        }
        PlayerActor hero = EvilHunterCanvas.actorHolder;
        hero.fillBox(2, boxB);
        fillBox(1, boxA);
        if (boxB[0] != boxB[2] && ImageLoader.overlaps(boxA, boxB) && onHit(1)) {
            invulnTimer = 4;
            hero.registerHit();
        }
        if (stats[1] <= 0) {
            setState(4);
            setAction(101);
            flagBits &= ~1;
            return true;
        }
        hero.fillBox(1, boxB);
        boolean touching = ImageLoader.overlaps(boxA, boxB);
        if (touching) {
            hero.onHit(1);
        }
        int front = facingDir() < 0 ? boxA[0] - 1 : boxA[2] + 1;
        int ahead = EvilHunterCanvas.mapRenderer.world.getTileAttribute(front >> 4, (boxA[3] + 1) >> 4);
        if ((facingDir() < 0 ? snapLeft : snapRight) || grounded && !isFloor(ahead)
                || touching && (hero.posX - posX) * facingDir() > 0) {
            setFacing(-facingDir());
            setAction(100);
        }
        return true;
    }
}
