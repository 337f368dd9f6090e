package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its loop. Keys go into Input; each frame the active actors tick, the hero meets what he
 * touches, the focused section (a Checkpoint) runs its enemies and holds the camera, and the camera follows.
 * Scenes: 1 playing, 2 the stage is cleared (the next stage follows), 23 the hero is lost (a key starts again).
 */
public final class EvilHunterCanvas extends Canvas implements Runnable {
    /**
     * At most 64 actors at once; addActor searches without bound and needs a free slot.
     */
    public static BaseObject[] actorSlots = new BaseObject[64];
    /** The active actors: a list through their slots, from activeListHead on by nextActorIdx; -1 ends it. */
    public static int[] nextActorIdx = new int[64];
    public static int activeListHead = -1;
    /** The slot of each actor id. */
    public static short[] slotOfActor = new short[64];
    public static PlayerActor actorHolder;
    /** The actor id of the section that has the focus, -1 none. */
    public static int focusActorIndex = -1;
    public static Checkpoint focus;
    public static boolean bonusActive;
    /** Enemies removed in this stage. */
    public static int bonusLimit;
    public static int sceneId;
    public static boolean paused;
    public static int stageIndex;
    public static int playerMode = 1;
    public static MapRenderer mapRenderer;
    public static Effects effects = new Effects();
    private static int sceneTimer;
    private Thread loop;

    public EvilHunterCanvas() {
        setFullScreenMode(true);
        GameWorld.sprites = new SpriteSheet[] { new SpriteSheet("tiles", 16, 16), new SpriteSheet("actors", 64, 32) };
        actorHolder = new PlayerActor();
        // The counters are reset only once. loadStage reuses this same hero, so he carries across
        // stages.
        actorHolder.resetCounters();
        loadStage(0);
        setScene(1);
    }

    /** Builds the stage: its map, and its actors with their params; the first section takes the focus. */
    public static void loadStage(int stage) {
        stageIndex = stage;
        GameWorld world = new GameWorld(stage);
        mapRenderer = new MapRenderer(world);
        MapRenderer.initBuffer();
        MapRenderer.loadLevel(world.mapIndex);
        for (int i = 0; i < actorSlots.length; i++) {
            actorSlots[i] = null;
        }
        activeListHead = -1;
        effects = new Effects();
        focus = null;
        focusActorIndex = -1;
        bonusLimit = 0;
        Hero.limitsActive = false;
        int sections = 0;
        for (int i = 0; i < world.actors.length; i++) {
            short[] record = world.actors[i];
            BaseObject actor = StageData.typeTable[record[0]] == 0 ? actorHolder : BaseObject.create(record[0]);
            actor.typeId = record[0];
            actor.objIndex = record[1];
            actor.posX = record[2] << 8;
            actor.posY = record[3] << 8;
            actor.linkId = record[4];
            // Pairs follow the five fixed values; a trailing lone value is ignored.
            for (int j = 5; j + 1 < record.length; j += 2) {
                if (record[j] >= 16384) {
                    actor.stats[record[j] - 16384] = record[j + 1];
                } else {
                    actor.extra[record[j]] = record[j + 1];
                }
            }
            int kind = StageData.typeTable[record[0]];
            // Kinds 1, 2 and 50 get a slot but stay off the active list, so the frame loop neither
            // ticks, draws nor frees them.
            slotOfActor[actor.linkId] = (short) addActor(actor, kind != 1 && kind != 2 && kind != 50);
            if (actor instanceof Checkpoint) {
                // The first section in file order takes the focus.
                if (focusActorIndex < 0) {
                    focusActorIndex = actor.linkId;
                }
                ((Checkpoint) actor).reset();
                ((Checkpoint) actor).setAreaIndex(sections++);
            } else {
                actor.init();
            }
        }
        // A stage without sections has no focus and is never cleared through refreshFocusActor.
        if (focusActorIndex >= 0) {
            refreshFocusActor();
        }
        Hero.update();
        mapRenderer.updateViewport(Hero.cameraX, Hero.cameraY, true);
    }

    /** Puts the actor into a free slot, and into the active list if it is to tick on its own. */
    public static int addActor(BaseObject actor, boolean active) {
        int slot = 0;
        while (actorSlots[slot] != null) {
            slot++;
        }
        actorSlots[slot] = actor;
        nextActorIdx[slot] = -1;
        if (active) {
            nextActorIdx[slot] = activeListHead;
            activeListHead = slot;
        }
        return slot;
    }

    /**
     * The focused section loads and takes the enemies that stand in its area; with none left the stage is cleared
     * and kept as solved in the records.
     */
    public static void refreshFocusActor() {
        // No section left to focus: the stage counts as cleared.
        if (focusActorIndex < 0) {
            focus = null;
            setScene(2);
            Records.solved[stageIndex] = true;
            Records.saveRecords();
            return;
        }
        focus = (Checkpoint) actorSlots[slotOfActor[focusActorIndex]];
        focus.load();
        short[] area = focus.area;
        for (int i = 0; i < actorSlots.length; i++) {
            BaseObject actor = actorSlots[i];
            // entityIds holds slot numbers as strings, so an enemy is taken once. Only living ones
            // count, and the area is left and top inclusive, right and bottom exclusive.
            if (actor instanceof Entity && actor.stats[1] > 0 && !Checkpoint.entityIds.contains(String.valueOf(i))
                    && actor.posX >> 8 >= area[0] && actor.posX >> 8 < area[2]
                    && actor.posY >> 8 >= area[1] && actor.posY >> 8 < area[3]) {
                focus.registerEntity(i);
            }
        }
    }

    public static void setScene(int id) {
        sceneId = id;
        sceneTimer = 0;
    }

    public static void setPaused(boolean pause) {
        paused = pause;
    }

    public static boolean isStageType(byte type) {
        return mapRenderer.world.type == type;
    }

    /** One frame of the game. */
    public static void tick() {
        Input.update();
        if (sceneId == 23) {
            if (Input.pressed(-1)) {
                StageReset.reset();
                setPaused(false);
                setScene(1);
            }
            return;
        }
        // 40 frames of 50 ms, about 2 s. After the last stage, play goes back to stage 0.
        if (sceneId == 2 && ++sceneTimer > 40) {
            loadStage(GameWorld.exists(stageIndex + 1) ? stageIndex + 1 : 0);
            setScene(1);
            return;
        }
        for (int i = activeListHead; i != -1; i = nextActorIdx[i]) {
            BaseObject actor = actorSlots[i];
            // The hero still counts down his timers here, but his motion is not run in this loop.
            if (actor.tickActor() && actor != actorHolder) {
                actor.updateAnim();
            }
        }
        // Contacts are checked after every actor has moved, and before the section judges its
        // enemies.
        actorHolder.checkContacts();
        if (focus != null) {
            focus.update();
        }
        effects.tick();
        Hero.update();
        if (MapRenderer.background != null) {
            // The background scrolls at half speed: cameraX 300 with a width of 240 gives -150.
            MapRenderer.backgroundOffset = -(Hero.cameraX / 2) % MapRenderer.background.getWidth();
        }
        // Hidden actors are taken off the active list and their slots freed. previous stays on the
        // last kept one.
        int previous = -1;
        for (int i = activeListHead; i != -1; i = nextActorIdx[i]) {
            if (actorSlots[i].visible) {
                previous = i;
            } else if (previous < 0) {
                activeListHead = nextActorIdx[i];
                actorSlots[i] = null;
            } else {
                nextActorIdx[previous] = nextActorIdx[i];
                actorSlots[i] = null;
            }
        }
    }

    protected void paint(Graphics g) {
        mapRenderer.updateViewport(Hero.cameraX, Hero.cameraY, false);
        mapRenderer.drawMap(g, Hero.cameraX, Hero.cameraY);
        for (int i = activeListHead; i != -1; i = nextActorIdx[i]) {
            if (actorSlots[i] != actorHolder) {
                actorSlots[i].render(g);
            }
        }
        if (focus != null) {
            focus.render(g);
        }
        actorHolder.paint(g);
        effects.draw(g);
        // Full-screen clip again for the HUD text.
        g.setClip(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.drawString("HP " + actorHolder.stats[1] + "  AMMO " + actorHolder.stats[37], 2, 2, Graphics.TOP | Graphics.LEFT);
        if (sceneId == 2 || sceneId == 23) {
            g.drawString(sceneId == 2 ? "STAGE CLEAR" : "LOST - PRESS A KEY", 120, 150, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void start() {
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        // stop() ends the loop by clearing the thread it checks.
        while (loop == self) {
            long started = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // 50 ms per frame, 20 frames a second. It sleeps at least 1 ms even when a frame runs
            // late.
            long rest = 50 - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The left soft key (-6) switches the collision grid on and off, the right one (-7) the tile tags. */
    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            if (keyCode == -6) {
                Settings.showCollisionGrid = !Settings.showCollisionGrid;
            } else {
                Settings.showTileTags = !Settings.showTileTags;
            }
            // The whole viewport is redrawn so the toggled overlay shows at once.
            mapRenderer.updateViewport(Hero.cameraX, Hero.cameraY, true);
            return;
        }
        Input.keyDown(keyBits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Input.keyUp(keyBits(keyCode));
    }

    /** The Input bit of a phone key: 2 4 6 8 and the arrows move, 5 and select fire, 0 jumps. */
    private int keyBits(int keyCode) {
        // Number keys are tried first, then the game action. Unknown keys give 0.
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 4;
            case KEY_NUM6:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM7:
                return 32;
            case KEY_NUM9:
                return 64;
            case KEY_STAR:
                return 128;
            case KEY_NUM1:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM0:
                return 16384;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }
}
