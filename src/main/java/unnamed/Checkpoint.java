/*
 * Runs one checkpoint section: it ticks and draws a group of actors whose slot ids are kept as
 * decimal strings in a static Vector that every Checkpoint shares, and counts down the required
 * ones as they finish. While it runs it also pins the hero's camera limits on the sides marked by
 * gateLeft and gateRight. It sends the hero to scene 23 and resets the stage when the hero's box
 * passes those limits. When no required actors remain, allDone saves the current view rectangle in
 * the shared lastCheckpoint. Control then passes to the actor numbered nextSectionId. load must
 * run after areaIndex is set, and registerEntity after load, because load zeroes pendingCount.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Checkpoint extends BaseObject {

    public final void load() {
        super.init();
        
        setFlags(1075838976);
        
        pendingCount = 0;
        gateOpened = false;
        // These four values, and gateLeft and gateRight below, are static, so the checkpoint
        // loaded last sets them for every instance.
        hasGateX = getParam(16409);
        nextSectionId = getParam(16412);
        cooldown = getParam(16411);
        clearOnExit = getParam(16410);

        gateLeft = getParam(16413);
        gateRight = getParam(16414);
        
        area = BaseObject.loadArea(areaIndex, area);

        // Works on a copy so that area keeps the section's own bounds for the overlap tests in
        // update, even when a saved edge replaces a limit here.
        short[] activeArea = new short[4];
        System.arraycopy(area, 0, activeArea, 0, 4);

        // A negative entry in lastCheckpoint means no checkpoint has been saved yet, so the loaded
        // edge is kept.
        if (lastCheckpoint[0] >= 0) {
            if (gateLeft == 1) {
                activeArea[0] = lastCheckpoint[0];
            }
        }
        if (lastCheckpoint[3] >= 0) {
            if (gateRight == 1) {
                activeArea[3] = lastCheckpoint[3];
            }
        }

        Hero.limitsActive = true;
        System.arraycopy(activeArea, 0, Hero.cameraLimits, 0, 4);
    }
    
    public final void reset() {
        linkId = -1;
        targetId = -1;

        setFlags(1075838976);

        nextSectionId = -1;

        area = new short[4];
        pendingCount = 0;
        cooldown = 0;
        entityIds = new Vector();

        hasGateX = 0;
        
        clearOnExit = 0;

        gateLeft = 0;
        gateRight = 0;

        gateOpened = false;

        // A fresh array of -1 values makes the next load ignore any previously saved view.
        lastCheckpoint = new short[] {-1, -1, -1, -1};
    }
    
    public final void setAreaIndex(int areaIndex) {
        this.areaIndex = areaIndex;
    }


    private short nextSectionId;
    private int pendingCount;
    private int cooldown;
    public static Vector entityIds = new Vector();
    public static short[] lastCheckpoint = new short[4];
    public static short hasGateX = 0;
    public short[] area = new short[4];

    public static short gateLeft = 0;
    public static short gateRight = 0;
    
    public boolean gateOpened = false;
    
    public static short clearOnExit = 0;

    /**
     * lastCheckpoint is static, so constructing any Checkpoint wipes the saved view for all of
     * them.
     */
    public Checkpoint() {
        lastCheckpoint[3] = -1;
        lastCheckpoint[2] = -1;
        lastCheckpoint[1] = -1;
        lastCheckpoint[0] = -1;
    }
    
    /**
     * The id is stored as a string and is also a direct index into actorSlots, whose entry must be
     * an Entity or the cast fails. Registering the same id twice adds it twice and counts it
     * twice.
     */
    public final void registerEntity(int entityId) {
        entityIds.addElement(String.valueOf(entityId));
        Entity entity = (Entity) EvilHunterCanvas.actorSlots[entityId];
        if (entity.required) {
            pendingCount++;
        }
    }

    /**
     * Does nothing while suspended, while the bonus mode runs, or while the hero is in state 4.
     * The actor loop runs only while hero stat 1 is positive and actors remain.
     */
    public final void update() {
        if (isSuspended()) {
            return;
        }
        
        if (EvilHunterCanvas.bonusActive) {
            return;
        }
        
        if (EvilHunterCanvas.actorHolder.state == 4) {
            return;
        }

        if ((EvilHunterCanvas.actorHolder.stats[1] > 0) && (Checkpoint.entityIds.size() > 0)) {
            for (int i = 0; i < Checkpoint.entityIds.size(); i++) {
                int id = Integer.parseInt((String) Checkpoint.entityIds.elementAt(i));
                if (Checkpoint.entityIds.contains(String.valueOf(id))) {
                    Entity entity = (Entity) EvilHunterCanvas.actorSlots[id];
                    if (entity.visible) {
                        entity.tickActor();
                    }
                    if ((entity.state == 4) && (entity.anim != null)) {
                        if (entity.anim.hasState(4)) {
                            int index = Checkpoint.entityIds.indexOf(String.valueOf(id));
                            EvilHunterCanvas.bonusLimit++;
                            Checkpoint.entityIds.removeElementAt(index);
                            // Steps the index back so the element that shifted into slot i is not
                            // skipped. The removed actor still gets updateAnim this frame.
                            i--;
                            if (entity.required) {
                                pendingCount--;
                            }
                        }
                    }
                    entity.updateAnim();
                }
            }
            if (hasGateX == 1) {
                if (!gateOpened) {
                    // Once the section area overlaps the view and the view edge has reached the
                    // area edge, the limit is pinned there and gateOpened stops further changes.
                    if (ImageLoader.overlaps(area, Hero.viewRect)) {
                        if (gateLeft == 1) {
                            if (area[0] <= Hero.viewRect[0]) {
                                Hero.cameraLimits[0] = area[0];
                                gateOpened = true;
                            }
                        }
                        if (gateRight == 1) {
                            if (area[1] <= Hero.viewRect[1]) {
                                Hero.cameraLimits[1] = area[1];
                                gateOpened = true;
                            }
                        }
                    }
                }
            }
            // With no gate, the lower limit follows the camera each frame, so the view cannot
            // scroll back past where it is now.
            if (Hero.limitsActive && hasGateX == 0) {
                if (gateLeft == 1) {
                    Hero.cameraLimits[0] = (short) Hero.cameraX;
                }
                if (gateRight == 1) {
                    Hero.cameraLimits[3] = Hero.viewRect[3];
                }
            } else if (hasGateX == 1 && !gateOpened) {
                if (gateLeft == 1) {
                    if (area[0] > Hero.viewRect[0]) {
                        Hero.cameraLimits[0] = (short) Hero.cameraX;
                    }
                }
                if (gateRight == 1) {
                    if (area[1] < Hero.viewRect[1]) {
                        Hero.cameraLimits[1] = (short) Hero.cameraY;
                    }
                }
            }


            if (gateRight == 1) {
                EvilHunterCanvas.actorHolder.fillBox(1, BaseObject.tempRect);
                if (!ImageLoader.overlaps(Hero.cameraLimits, BaseObject.tempRect)) {
                    if (BaseObject.tempRect[1] < Hero.cameraLimits[1]) {
                        // Puts the hero back inside the limits, with posY in 8-bit fixed point.
                        // For example, limit top 100 and box top 90, bottom 120 give (100 + 30) <<
                        // 8 = 33280.
                        EvilHunterCanvas.actorHolder.posY = (Hero.cameraLimits[1] + BaseObject.tempRect[3] - BaseObject.tempRect[1]) << 8;
                    } else {
                        linkId = -1;
                        targetId = -1;
                        EvilHunterCanvas.actorHolder.stats[1] = 0;
                        EvilHunterCanvas.setScene(23);
                        EvilHunterCanvas.actorHolder.stopMovement();
                        StageReset.reset();
                        Checkpoint.entityIds.removeAllElements();
                    }
                }
            }
            if (gateLeft == 1) {
                EvilHunterCanvas.actorHolder.fillBox(1, BaseObject.tempRect);
               
                if (BaseObject.tempRect[3] >= Hero.cameraLimits[3]) {
                    EvilHunterCanvas.actorHolder.stats[1] = 0;
                    EvilHunterCanvas.setScene(23);
                    StageReset.reset();
                    Checkpoint.entityIds.removeAllElements();
                }
            }
        } else {
            // Without hero parameter 16402 the list is emptied, so this section's actors are
            // dropped.
            if (EvilHunterCanvas.actorHolder.getParam(16402) == 0) {
                Checkpoint.entityIds.removeAllElements();
            }
        }
        // allDone has side effects: each frame while the count is at or below zero it saves the
        // view again and may clear flags. Because of that, isSuspended is checked again
        // afterwards. A checkpoint with no required actors finishes on its first update.
        if (allDone()) {
            if (!isSuspended()) {
                if (clearOnExit == 1) {
                    Checkpoint.entityIds = new Vector();
                }
                EvilHunterCanvas.focusActorIndex = nextSectionId;
                EvilHunterCanvas.refreshFocusActor();
            }
        }
        // Decremented every update; it is not read in this class.
        cooldown--;
    }

    public final void render(Graphics g) {
        if (EvilHunterCanvas.bonusActive) {
            return;
        }
        
        for (int i = 0; i < entityIds.size(); i++) {
            int id = Integer.parseInt((String) entityIds.elementAt(i));
            if (EvilHunterCanvas.actorSlots[id].visible) {
                EvilHunterCanvas.actorSlots[id].render(g);
            }
        }
    }

    public final boolean allDone() {
        // Zero or below counts as done, so extra decrements cannot keep the section open.
        if (pendingCount <= 0) {
            System.arraycopy(Hero.viewRect, 0, lastCheckpoint, 0, 4);
            if (linkId >= 0) {
                clearFlags(1075838976);
            }
            return true;
        } else {
            return false;
        }
    }
}
