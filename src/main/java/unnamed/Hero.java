package unnamed;

/**
 * The camera: it keeps the hero in view, inside the stage, and while a section holds (limitsActive) inside
 * cameraLimits, where the hero is held too.
 */
public final class Hero {
    public static int cameraX;
    public static int cameraY;
    /** The screen in the stage: left, top, right, bottom. */
    public static short[] viewRect = new short[4];
    public static short[] cameraLimits = new short[4];
    public static boolean limitsActive;
    public static boolean trackCamera;
    public static int[] trackPos = new int[2];

    public static void update() {
        BaseObject hero = EvilHunterCanvas.actorHolder;
        GameWorld world = EvilHunterCanvas.mapRenderer.world;
        if (limitsActive) {
            hero.fillBox(1, BaseObject.tempRect);
            if (BaseObject.tempRect[0] < cameraLimits[0]) {
                hero.posX += (cameraLimits[0] - BaseObject.tempRect[0]) << 8;
            } else if (BaseObject.tempRect[2] > cameraLimits[2]) {
                hero.posX -= (BaseObject.tempRect[2] - cameraLimits[2]) << 8;
            }
        }
        int x = (hero.posX >> 8) - 120;
        int y = (hero.posY >> 8) - 200;
        if (limitsActive) {
            x = Math.max(cameraLimits[0], Math.min(x, cameraLimits[2] - 240));
            y = Math.max(cameraLimits[1], Math.min(y, cameraLimits[3] - 320));
        }
        cameraX = Math.max(0, Math.min(x, world.pixelWidth - 240));
        cameraY = Math.max(0, Math.min(y, world.pixelHeight - 320));
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 320);
    }
}
