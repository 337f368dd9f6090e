/*
 * Runs the player character: each frame tickActor checks pending damage, then updateState calls
 * the handler for the current state number. Each handler reads Input, moves between action ids
 * taken from actionTable and switches state through changeState or setState. Running, jumping,
 * crouching, ladders, bars, poles, ropes, swinging, pushing, shooting, combo attacks and form
 * swaps each have their own handler, and these handlers share the one-frame flags boundsLocked,
 * dashReady and chaseActive, which updateState clears after every dispatch. checkContacts,
 * handleContact, onContact and followAnchor keep followTarget, the actor being pushed or linked
 * to, in step with the player. Positions and velocities are stored shifted left by 8, so >> 8
 * gives the whole units used for tiles, boxes and drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A state number is also the first index into actionTable: entering state n usually starts
 * actionTable[n][k], and a handler tells its sub-phases apart by comparing action with entries of
 * that row.
 */
public final class PlayerActor extends BaseObject implements ActionIds {
    public static int stateCounter = 0;
    /**
     * Static 0, 1 or 3, set by the input handlers; changeState(1) reads it to choose
     * actionTable[1][0], [1][1] or [1][2] as the running action.
     */
    public static int facing = 0;
    /**
     * Extra animation that drawShadow draws at the player's position until it reports state 4; it
     * is static, so one instance is shared.
     */
    private static Anim overlay;
    /**
     * Static rope drift built up by stateRope, 256 per held frame, kept within -2304..2304 and
     * never reset in this class, so it carries over to the next rope grab.
     */
    private static int headingX;
    public static int headingY;
    /**
     * Frames left to press the next combo key; advanceCombo counts it down and sets it to -1 on a
     * match, and resetComboTimer and playComboStep set it to 12.
     */
    public int pendingTimer;
    /**
     * One row per combo, holding the key mask needed at each step; advanceCombo tests row i at
     * index comboStep.
     */
    public static final int[][] comboKeyMasks = {
        new int[] { 16384, 16384 }, new int[] { 16384, 16384, 16384 }, new int[] { 16384, 16384, 16384 }
    };
    /**
     * Action ids played by playComboStep, indexed by comboIndex and comboStep; row 0 plays 35 then
     * 36.
     */
    public static final int[][] comboActions = {
        new int[] { 35, 36 }, new int[] { -1, -1, -1 }
    };
    /**
     * Three, the row count of comboKeyMasks; bits 0..2 of comboPending map to these rows.
     */
    public static final int comboCount = comboKeyMasks.length;
    /**
     * Bitmask of combos that can still continue; bit i stands for row i of comboKeyMasks.
     * resetComboTimer(-1) sets every bit.
     */
    public static int comboPending;
    /**
     * Index of the next step within the matched combo; it starts at 0 and playComboStep advances
     * it.
     */
    public static byte comboStep;
    /**
     * Row matched by advanceCombo for the step now pending, or -1 when none; playComboStep uses it
     * once and sets it back to -1.
     */
    public static int comboIndex;
    /**
     * Holds linkId, action, objIndex and stats[1] from before a form swap. It stays null while the
     * player is in its own form, and because the copy is only taken while it is null, chained
     * swaps keep the first form.
     */
    public int[] savedState = null;
    /**
     * Bar grab data: tryBar snaps to boundsY and clamps X into boundsLeft..boundsRight. The flag
     * is cleared after each updateState, so it has to be set again before every frame in which a
     * grab should happen.
     */
    public boolean boundsLocked;
    public int boundsY;
    public int boundsLeft;
    public int boundsRight;
    /**
     * Pole grab data: chaseNear and chaseFar are the Y ends in whole units, chaseX is the X in
     * fixed point and chaseDir the facing to take. chaseActive lasts one frame.
     */
    public boolean chaseActive;
    public int chaseNear;
    public int chaseFar;
    public int chaseX;
    public int chaseDir;
    /**
     * Pendulum radius at which stateSwing drops the player, compared against swingPower.
     */
    public int jumpLimit;
    /**
     * Swing is a pendulum around anchorX/anchorY: swingPower is the radius in whole units and
     * swingAngle the angle, where 64 is the centre and 0..128 the range. swingVelocity is the
     * change in angle per frame and swingStep the change in that velocity per frame.
     */
    public boolean swingEnabled;
    public int swingPower;
    public int swingVelocity;
    public int swingStep = 2;
    public int anchorX;
    public int anchorY;
    public int swingAngle;
    /**
     * One-frame trigger for trySwing, cleared at the end of every updateState.
     */
    public boolean dashReady;
    public int unusedFlag;
    /**
     * True while the pendulum is at rest; updateSwingArc does nothing until a left or right pump
     * clears it.
     */
    public boolean swingStarted = true;
    /**
     * Allow one pump per half swing: each is cleared when used and set again by updateSwingArc at
     * a turning point or when the swing stops.
     */
    public boolean swingLeftPending;
    public boolean swingRightPending;
    /**
     * Direction of travel along the arc: true while the angle is meant to grow, since a reversal
     * happens when velocity falls to 0 or below.
     */
    public boolean swingReversed;
    /**
     * Set at a turning point and cleared after the pass through the centre angle 64, so the centre
     * check in updateSwingArc fires once per half swing.
     */
    public boolean swingTurned;
    /**
     * Largest absolute swingVelocity allowed, in angle units per frame.
     */
    public int swingMaxStep = 15;
    public int swingBaseStep = 2;
    /**
     * Per-mode action ids, with the row chosen by stats[34], which resetCounters sets to 0.
     * stateCrouch reads column 4, and stateFinish reads columns 0 and 1 to decide which shot to
     * fire.
     */
    private static short[][] animFrames;

    static {
        animFrames = new short[][] {
            { 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47 }, new short[0],
            { 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70 }
        };
    }

    
    /**
     * Sets flag bits, including 0x1000000, which startSwing clears and the swing exits set again.
     * It then enters idle with its action and drops any saved form, so a fresh player always
     * starts in its own form.
     */
    public final void init() {
        super.init();
        flagBits |= 0x1000001;
        clearFlags();
        changeState(0, -1, true);
        savedState = null;
        setMode(EvilHunterCanvas.playerMode);
    }

    
    /**
     * Zeroes every stat, then sets stats[37] to 10, which tryShoot uses as the shot count, and
     * stats[34] to 0, which selects the animFrames row.
     */
    public final void resetCounters() {
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        setMode(1);
        stats[33] = 1;
        stats[34] = 0;
        stats[37] = 10;
    }

    
    /**
     * Runs the base state change, then keeps flag bit 1 set only in states 0, 1 and 2 with no
     * followTarget; every other state clears it.
     */
    public final boolean setState(int newState) {
        super.setState(newState);
        if (newState == 1 || newState == 0 || newState == 2) {
            if (followTarget == null) {
                flagBits |= 1;
            } else {
                flagBits &= ~1;
            }
        } else {
            flagBits &= ~1;
        }
        // Every state change resets renderFlags to the same value, so no state keeps a custom
        // render mode.
        renderFlags = 1548;
        switch (newState) {
            case 26: 
                startSwing();
                break;
        }
        return true;
    }

    
    /**
     * Sets the state, unlocks movement, optionally adds animation state bits, and when withAction
     * is true picks the entry action from actionTable. States not listed keep their current
     * action.
     */
    public final boolean changeState(int newState, int bits, boolean withAction) {
        setState(newState);
        locked = false;
        // bits == -1 means no extra animation state; tryClimbDown passes 10 here.
        if (bits != -1) {
            anim.addState(bits);
        }
        if (withAction) {
            switch (newState) {
                case 0: 
                    setAction(actionTable[0][0]);
                    break;
                
                case 1: 
                    if (facing == 1) {
                        setAction(actionTable[1][1]);
                    } else if (facing == 3) {
                        setAction(actionTable[1][2]);
                    } else {
                        setAction(actionTable[1][0]);
                    }
                    break;
                
                case 2: 
                    setAction(actionTable[2][0]);
                    break;
                
                case 5: 
                    setAction(actionTable[5][0]);
                    break;
                
                case 6: 
                    setAction(actionTable[6][1]);
                    break;
                
                case 9: 
                    // When leaving the finish action (22,0) into crouch, this starts (9,7)
                    // instead, and tryHomeIn maps (9,7) back to (22,0), so the two form a chain.
                    if (action == actionTable[22][0]) {
                        startAction(actionTable[9][7], 1, 1);
                    } else {
                        setAction(actionTable[9][2]);
                    }
                    break;
                
                case 10: 
                    // The landing animation depends on which air action was playing: (6,4) lands
                    // with (10,1), anything else with (10,0).
                    if (action == actionTable[6][4]) {
                        playAction(actionTable[10][1], 8, -1);
                    } else {
                        playAction(actionTable[10][0], 8, -1);
                    }
                    break;
                
                case 11: 
                    setAction(actionTable[11][0]);
                    break;
                
                case 12: 
                    setAction(actionTable[12][0]);
                    break;
                
                case 13: 
                    setAction(actionTable[13][0]);
                    break;
                
                case 14: 
                    setAction(actionTable[14][0]);
                    break;
                
                case 18: 
                    setAction(actionTable[18][0]);
                    break;
                
                case 22: 
                    setAction(actionTable[22][0]);
                    break;
                
                case 24: 
                    anim.addState(10);
                    setAction(actionTable[24][1]);
                    break;
                
                case 28: 
                    setAction(actionTable[28][0]);
                    break;
                
                case 29: 
                    // The transform state rebuilds the animation from
                    // StageData.objectIds[objIndex] at the current whole-unit position;
                    // tryEnterDoor, takeForm and restoreState change objIndex just before this
                    // runs.
                    anim = new Anim(StageData.objectIds[objIndex], posX >> 8, posY >> 8);
                    setAction(actionTable[29][0]);
                    break;
            }
        }
        return true;
    }

    
    /**
     * Maps forward or back to key 8 or 4 using the facing bit: when ahead and
     * testBits(-2147483647) differ the result is 8, when they match it is 4. Turning around
     * therefore swaps which key counts as forward.
     */
    public final int directionKey(boolean ahead) {
        if (ahead ^ testBits(-2147483647)) {
            return 8;
        }
        return 4;
    }

    
    public final int standJumpKey(boolean ahead) {
        if (ahead != testBits(-2147483647)) {
            return 128;
        }
        return 128;
    }

    
    /**
     * A hit the base class accepts starts 12 frames of invulnerability, which paint shows as
     * blinking.
     */
    public final boolean onHit(int damage) {
        if (super.onHit(damage)) {
            invulnTimer = 12;
            return true;
        }
        return false;
    }

    
    /**
     * advanceCombo runs before the dispatch so a key pressed this frame can already match a combo
     * step. Most grounded handlers are followed by fireShot, which emits only when box 2 has size,
     * and by tryEnterDoor.
     */
    private void updateState() {
        advanceCombo();
        switch (state) {
            case 9: 
                stateCrouch();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 3: 
                stateCombo();
                tryEnterDoor();
                break;
            
            case 0: 
                stateIdle();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 1: 
                stateRun();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 2: 
                stateJump();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 5: 
                stateHurt();
                fireShot(0);
                break;
            
            case 10: 
                stateLand();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 29: 
                stateTransform();
                break;
            
            case 6: 
                stateAir();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 26: 
                stateSwing();
                fireShot(0);
                break;
            
            case 18: 
                stateBar();
                fireShot(0);
                break;
            
            case 24: 
                stateLadder();
                fireShot(0);
                break;
            
            case 23: 
                stateLaunch();
                fireShot(0);
                break;
            
            case 16: 
                stateGrab();
                fireShot(0);
                break;
            
            case 15: 
                stateRopeHold();
                fireShot(0);
                break;
            
            case 11: 
                stateRope();
                break;
            
            case 4: 
                stateLost();
                break;
            
            case 14: 
                stateRopeStart();
                fireShot(0);
                break;
            
            case 12: 
                stateDie();
                fireShot(0);
                tryEnterDoor();
                break;
            
            case 13: 
                stateSwim();
                tryEnterDoor();
                break;
            
            case 22: 
                stateFinish();
                break;
            
            case 28: 
                stateShoot();
                fireShot(0);
                break;
            
            case 19: 
                statePush();
                break;
            
            case 25: 
                statePole();
                fireShot(0);
                break;
        }
        // One-frame triggers: they must be set again before the next updateState, or bar, swing
        // and pole grabs stop happening.
        boundsLocked = false;
        dashReady = false;
        chaseActive = false;
    }
    /**
     * Once the lost animation (4,0) ends, either the player's own form comes back or the game
     * pauses and moves to scene 23.
     */
    private void stateLost() {
        if (action == actionTable[4][0]) {
            if (anim.hasState(4)) {
                // Parameter 16402 == 1 means the swap is undone: restoreState, clearing and saving
                // Records.solved[4], and returning to stage 0.
                if (getParam(16402) == 1) {
                    restoreState();
                    Records.solved[4] = false;
                    Records.saveRecords();
                    EvilHunterCanvas.stageIndex = 0;
                } else {
                    EvilHunterCanvas.setPaused(true);
                    EvilHunterCanvas.setScene(23);
                    Input.consume();
                }
            }
        }
    }
    /**
     * Checked in priority order: the forward key starts a run with facing 0. Holding key 1 only
     * swaps to the brake action (0,2), and releasing it returns to (0,0). Keys 32/64 and 256/512
     * set the facing direction and facing 1 or 3 before running, which changes the run action
     * changeState picks.
     */
    private boolean tryWalk() {
        if (Input.held(directionKey(true)) || Input.pressed(directionKey(true))) {
            facing = 0;
            changeState(1, -1, true);
            return true;
        } 
        // This branch changes the action but not the state, and returns false, so the later checks
        // still run in the same frame.
        if (Input.held(1)) {
            if (action != actionTable[0][2]) {
                facing = 1;
                setAction(actionTable[0][2]);
            }
        } else if (action == actionTable[0][2]) {
            setAction(actionTable[0][0]);
        }
        if (Input.pressed(32)) {
            setFacing(-1);
            facing = 1;
            changeState(1, -1, true);
            return true;
        } 
        if (Input.pressed(64)) {
            setFacing(1);
            facing = 1;
            changeState(1, -1, true);
            return true;
        } 
        if (Input.pressed(256)) {
            setFacing(-1);
            facing = 3;
            changeState(1, -1, true);
            return true;
        } 
        if (Input.pressed(512)) {
            setFacing(1);
            facing = 3;
            changeState(1, -1, true);
            return true;
        } 
        return false;
    }
    /**
     * Releasing the forward key while the turn action ends leads into state 2.
     */
    private boolean tryDive() {
        if (Input.released(directionKey(true))) {
            changeState(2, -1, true);
            return true;
        } 
        return false;
    }
    private boolean tryTurn() {
        if (Input.held(directionKey(false)) || Input.pressed(directionKey(false))) {
            turnAround();
            return true;
        } 
        return false;
    }
    /**
     * Key 16384 from idle or running enters state 6 with horizontal speed zeroed. From state 2 the
     * key comes from standJumpKey, and the action already playing is kept.
     */
    private boolean tryJump() {
        if (state == 0) {
            if (Input.pressed(16384) || Input.held(16384)) {
                facing = 1;
                changeState(6, -1, true);
                velX = 0;
                return true;
            }
        } else if (state == 1) {
            if (Input.pressed(16384) || Input.held(16384)) {
                facing = 1;
                changeState(6, -1, true);
                velX = 0;
                return true;
            }
        } else if (state == 2) {
            if (Input.pressed(standJumpKey(true)) || Input.held(standJumpKey(true))) {
                changeState(6, -1, false);
                return true;
            }
        }
        return false;
    }
    private boolean tryCrouch() {
        if (Input.pressed(2) || Input.held(2)) {
            facing = 0;
            changeState(9, -1, true);
            return true;
        } 
        return false;
    }
    /**
     * Returns true and enters the locked fall (state 6, action (6,10)) when the player has no
     * ground. It also drops through a floor tile whose attribute is 17 when crouched and key 2 is
     * pressed.
     */
    private boolean tryFall() {
        if (!grounded) {
            locked = true;
            setState(6);
            setAction(actionTable[6][10]);
            return true;
        } 
        // Tile under the feet: one unit below posY. For example, with a 16-unit tile, posY 10240
        // (40 units) reads row 41 / 16 = 2.
        int x = (posX >> 8) / GameWorld.tileWidth;
        int y = ((posY >> 8) + 1) / GameWorld.tileHeight;
        if (state == 9 && EvilHunterCanvas.mapRenderer.world.getTileAttribute(x, y) == 17) {
            if (Input.pressed(2)) {
                ignoreFloor = false;
                // Moves 16 units (4096 >> 8) down so the next frame no longer rests on the floor
                // tile.
                posY += 4096;
                locked = true;
                setState(6);
                setAction(actionTable[6][10]);
                return true;
            } 
        } 
        return false;
    }
    /**
     * Advances the overlay one tick per paint and releases it when it reports state 4.
     */
    private void drawShadow(Graphics graphics) {
        if (overlay != null) {
            overlay.setPos(posX >> 8, posY >> 8);
            overlay.draw(graphics, null);
            overlay.tick();
            if (overlay.hasState(4)) {
                overlay.init();
                overlay = null;
            }
        }
    }
    /**
     * Actions other than idle, turn and brake are reset to idle on entry. Falling, close attack,
     * shot and ladder checks come first, and each returns once it changes state.
     */
    private void stateIdle() {
        int idleAction = actionTable[0][0];
        int turnAction = actionTable[0][1];
        int brakeAction = actionTable[0][2];
        if (action != idleAction && action != brakeAction && action != turnAction) {
            setAction(idleAction);
        }
        if (tryFall()) return;
        if (tryCloseAttack()) return;
        if (tryShoot()) return;
        if (tryClimbUp()) return;
        if (tryClimbDown()) return;
        if (action == idleAction || action == brakeAction) {
            if (action == idleAction) {
                facing = 0;
            }
            idleTimer += frameSpeed();
            // Turn and crouch win over walking. tryJump runs after tryWalk, so in the same frame
            // it can see state 1 set by a walk.
            if (tryTurn() || tryCrouch()) {
                return;
            }
            tryWalk();
            tryJump();
        } else if (action == turnAction) {
            if (anim.hasState(4)) {
                if (tryDive() == false) {
                    setAction(idleAction);
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }
    /**
     * Each run action stays only while its keys are held: literal action 111 needs 256 or 512,
     * (1,1) needs 32 or 64, and (1,0) needs the forward key. Otherwise the player goes back to
     * idle.
     */
    private void stateRun() {
        int walkAction = actionTable[1][0];
        int walkEnd = actionTable[1][1];
        if (tryFall()) return;
        if (tryCloseAttack()) return;
        if (tryShoot()) return;
        if (tryCrouch()) return;
        if (action == 111) {
            boolean keep = false;
            if (Input.held(256)) keep = true;
            if (Input.held(512)) keep = true;
            if (keep == false) {
                changeState(0, -1, true);
                return;
            }
        }
        if (action == walkEnd) {
            boolean keep = false;
            if (Input.held(32)) keep = true;
            if (Input.held(64)) keep = true;
            if (keep == false) {
                changeState(0, -1, true);
                return;
            }
        }
        if (action == walkAction) {
            if (Input.held(directionKey(true)) == false) {
                changeState(0, -1, true);
                return;
            }
            tryJump();
        }
    }
    /**
     * idleTimer keeps growing by frameSpeed in this state; after 10 the first action (2,0) moves
     * on to (2,1). Key 16384 moves either of them to (2,2), which then ticks its frames until it
     * ends and returns to idle.
     */
    private void stateJump() {
        idleTimer += frameSpeed();
        int jumpA = actionTable[2][0];
        int jumpB = actionTable[2][1];
        int jumpC = actionTable[2][2];
        if (tryFall()) return;
        if (tryCloseAttack()) return;
        if (tryCrouch()) return;
        if (action == jumpA) {
            if (Input.pressed(16384)) {
                setAction(jumpC);
                return;
            }
            if (tryJump()) return;
            if (idleTimer >= 10) {
                idleTimer = 0;
                setAction(jumpB);
                return;
            }
        } else if (action == jumpB || action == jumpC) {
            if (action == jumpB) {
                if (Input.pressed(16384)) {
                    setAction(jumpC);
                    return;
                }
                if (tryJump()) return;
            }
            if (anim.hasState(4)) {
                changeState(0, -1, true);
            }
            if (action == jumpC) {
                tickFrame();
            }
        }
    }
    /**
     * Consumes the input so the same key press is not read again by later checks in this frame.
     */
    private boolean tryGuard() {
        if (Input.pressed(1)) {
            setAction(actionTable[9][1]);
            Input.consume();
            return true;
        }
        return false;
    }
    /**
     * Crouch sub-phases: a rise that returns to crouch idle, a guard that ends in tryHomeIn, a dip
     * while forward is held, a move that returns to standing, and hold, end and alternate actions
     * that fall back to crouch idle. A shot may start before any of them.
     */
    private void stateCrouch() {
        int crouchIdle = actionTable[9][0];
        int crouchGuard = actionTable[9][1];
        int crouchRise = actionTable[9][2];
        int crouchDip = actionTable[9][3];
        int crouchHold = actionTable[9][4];
        int crouchEnd = actionTable[9][5];
        int crouchMove = actionTable[9][6];
        // Read from the animFrames row selected by stats[34]; while that action plays, fireShot
        // runs every frame until it ends.
        short altAction = animFrames[stats[34]][4];
        int crouchAlt = actionTable[9][8];
        if (tryFall()) return;
        if (tryClimbDown()) return;
        tryShoot();
        if (action == crouchRise) {
            if (anim.hasState(4)) {
                setAction(crouchIdle);
                return;
            }
        } else if (action == crouchGuard) {
            // When the guard started by key 1 finishes, tryHomeIn decides whether to crouch,
            // finish or stand.
            if (anim.hasState(4)) {
                tryHomeIn();
                return;
            }
        } else if (action == crouchIdle) {
            if (action == crouchIdle) {
                anim.removeState(1);
            }
            if (tryGuard()) return;
            if (Input.pressed(directionKey(false))) {
                turnAround();
                return;
            }
            if (Input.released(directionKey(true))) {
                anim.removeState(1);
                setAction(crouchMove);
                return;
            }
            if (Input.held(directionKey(true))) {
                anim.removeState(1);
                setAction(crouchDip);
                return;
            }
        } else if (action == crouchDip) {
            if (Input.held(directionKey(true)) == false) {
                setAction(crouchIdle);
                return;
            }
        } else if (action == crouchHold) {
            if (anim.hasState(4)) {
                setAction(crouchIdle);
                return;
            }
        } else if (action == crouchEnd) {
            if (anim.hasState(4)) {
                setAction(crouchIdle);
            }
            tickFrame();
            return;
        } else if (action == crouchMove) {
            if (anim.hasState(4)) {
                changeState(0, -1, true);
                return;
            }
        } else if (action == altAction) {
            if (anim.hasState(4)) {
                setAction(crouchIdle);
            }
            fireShot(0);
            return;
        } else if (action == crouchAlt) {
            if (anim.hasState(4)) {
                setAction(crouchIdle);
            }
        }
    }
    /**
     * From idle or running, finds a nearby actor with findNear, skips it if its linkId has the
     * mask bits or it cannot be reached, and when key 16384 is down within range starts a
     * single-combo attack in state 3.
     */
    private boolean tryCloseAttack() {
        stats[36] = 30;
        BaseObject near;
        if (state == 0 || state == 1) {
            if ((near = findNear(-1, 1, 240, 0, 0)) != null && hasFlagMask(near.linkId, -2147483520) == false && canReach(near) == true) {
                // Reach is stats[36] = 30 units in X and 16 units in Y, compared in fixed point.
                // For example, a gap of 7000 passes since 7000 < 30 << 8 = 7680.
                if (Math.abs(posX - near.posX) < (stats[36] << 8)) {
                    if (Math.abs(posY - near.posY) < (16 << 8)) {
                        if (Input.pressed(16384) || Input.held(16384)) {
                            setState(3);
                            resetComboTimer(1);
                            advanceCombo();
                            playComboStep();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    private void stateTransform() {
        boolean ended = anim.hasState(4);
        if (action != actionTable[29][0]) {
            if (ended) {
                changeState(0, -1, true);
                return;
            }
        } else if (ended) {
            changeState(0, -1, true);
        }
    }
    /**
     * Each time a combo action ends, playComboStep is given the chance to chain the step matched
     * by advanceCombo; if none was matched the player returns to idle. The bits cleared here are
     * the same ones playComboStep tests.
     */
    private void stateCombo() {
        if (tryFall()) return;
        if (anim.hasState(4)) {
            if (playComboStep() == false) {
                changeState(0, -1, true);
            }
            clearBits(1073807360);
        }
        tickFrame();
    }
    private void stateSwim() {
        if (tryFall()) return;
        if (anim.hasState(4)) {
            changeState(0, -1, true);
        }
        tickFrame();
    }
    private void stateHurt() {
        if (anim.hasState(4)) {
            changeState(0, -1, true);
        }
    }
    /**
     * Runs before updateState each tick. When the damage bits are set it picks a reaction: lost at
     * stats[1] <= 0, a hit action in air or crouch, otherwise hurt state 5 (with its action only
     * when dropped is false). It then clears the bits and dropped.
     */
    public final void checkDamage() {
        if (!testBits(1074790400)) {
            return;
        } else {
            if (stats[1] <= 0) {
                setState(4);
                setAction(actionTable[4][0]);
            } else if (state == 6) {
                setAction(actionTable[6][9]);
            } else if (state == 9) {
                setAction(actionTable[9][4]);
            } else {
                setState(5);
                if (dropped == false) {
                    setAction(actionTable[5][0]);
                }
            }
            clearBits(1074790400);
            dropped = false;
        }
    }
    /**
     * velY is positive downward, since dropping through a floor adds to posY. While rising (velY
     * <= 0) and idleTimer is below 4 × Difficulty.level(), the jump actions (6,1) and (6,3) get
     * accel >> 1 added to velY each frame.
     */
    private void updateMomentum() {
        if (velY > 0) {
            if (accel == 256) {
                accel = 256;
            } else {
                accel = accel + 256;
            }
        }
        if (velY <= 0 && idleTimer < (4 * Difficulty.level())) {
            if (action == actionTable[6][1]) {
                velY += accel >> 1;
            } else if (action == actionTable[6][3]) {
                velY += accel >> 1;
            } else {
                return;
            }
        }
    }
    /**
     * The back key turns except during (3,3); the forward key sets velX to 8 units a frame in the
     * current facing direction.
     */
    private void updateSteer() {
        int hold = actionTable[3][3];
        if (Input.pressed(directionKey(false)) && action != hold) {
            turnAround();
        }
        if (Input.pressed(directionKey(true)) || Input.held(directionKey(true))) {
            velX = facingDir() * 2048;
        }
    }
    /**
     * tryTimedMove handles most airborne work; keys 4 and 8 nudge posX 8 units on the pressed
     * frame. When rising stops (velY >= 0), (6,1) switches to (6,2), and the end of (6,9) goes
     * back through tryFall.
     */
    private void stateAir() {
        int runA = actionTable[6][1];
        int runB = actionTable[6][2];
        int runEnd = actionTable[6][9];
        if (tryTimedMove()) {
            anim.removeState(8);
            return;
        }
        if (Input.pressed(4)) {
            posX -= 2048;
        }
        if (Input.pressed(8)) {
            posX += 2048;
        }
        tryShoot();
        if (action == runA) {
            if (action != actionTable[6][0]) {
                locked = true;
            }
            if (velY >= 0) {
                clearBits(1077936128);
                anim.addState(8);
                setAction(runB);
            }
        } else if (action == runEnd) {
            if (anim.hasState(4)) {
                tryFall();
            }
        }
    }
    private boolean tryLand() {
        if (grounded) {
            locked = false;
            changeState(10, -1, true);
            return true;
        }
        return false;
    }
    /**
     * Runs only while locked (set by tryFall and the jump exits). Fall speed is capped at 16 units
     * a frame. Landing, rope, bar, pole and swing are tried in that order and the first success
     * ends the frame; otherwise steering and momentum are applied.
     */
    private boolean tryTimedMove() {
        if (locked) {
            if (velY >= 4096) {
                velY = 4096;
                accel = 0;
            }
            if (tryLand()) return true;
            if (tryGrabRope()) return true;
            if (tryBar()) return true;
            if (tryPole()) return true;
            if (trySwing()) return true;
            updateSteer();
            updateMomentum();
            // Resting on ground without falling stops vertical motion and counts as handled.
            if (velY <= 0 && onGround) {
                velY = 0;
                return true;
            }
        }
        return false;
    }
    private void stateLand() {
        if (tryFall()) return;
        if (anim.hasState(4)) {
            changeState(0, -1, true);
        }
    }
    /**
     * (11,0) leads into (11,1), where held keys move the player and build up headingX/headingY
     * drift. Movement on an axis only applies while that axis's keys are down, and key 16 leaves
     * the rope for idle unless tryFall takes over.
     */
    private void stateRope() {
        int ropeA = actionTable[11][0];
        int ropeB = actionTable[11][1];
        if (action == ropeA) {
            if (anim.hasState(4)) {
                setAction(ropeB);
                return;
            }
        } else if (action == ropeB) {
            if (Input.pressed(directionKey(false))) {
                turnAround();
            }
            boolean leftHeld = Input.held(4);
            boolean rightHeld = Input.held(8);
            boolean upHeld = Input.held(1);
            boolean downHeld = Input.held(2);
            int dx = 0;
            int dy = 0;
            // Heading moves 256 per held frame and stops once it reaches ±2304. For example, from
            // 0 with key 8 held, the ninth frame reaches 2304, giving velX 512 + 2304 = 2816.
            if (leftHeld) {
                dx = -512;
                if (headingX > -2304) {
                    headingX -= 256;
                }
            }
            if (rightHeld) {
                dx = 512;
                if (headingX < 2304) {
                    headingX += 256;
                }
            }
            if (upHeld) {
                dy = -512;
                if (headingY > -2304) {
                    headingY -= 256;
                }
            }
            if (downHeld) {
                dy = 512;
                if (headingY < 2304) {
                    headingY += 256;
                }
            }
            velX = dx + headingX;
            velY = dy + headingY;
            // Vertical speed is held to ±2048 (8 units a frame); horizontal speed has no cap here.
            if (velY >= 2048) {
                velY = 2048;
            } else if (velY <= -2048) {
                velY = -2048;
            }
            if (velX == 2048 * facingDir()) {
                velX = (2048 * facingDir());
            }
            // Only the forward key keeps horizontal movement, so holding the back key after
            // turning still leaves velX at 0 on that frame.
            if (Input.held(directionKey(true)) == false && Input.pressed(directionKey(true)) == false) {
                velX = 0;
            }
            if (Input.held(1) == false && Input.pressed(1) == false && Input.held(2) == false && Input.pressed(2) == false) {
                velY = 0;
            }
            if (Input.pressed(16) && tryFall() == false) {
                changeState(0, -1, true);
            }
        }
    }
    private void stateDie() {
        if (anim.hasState(4)) {
            changeState(0, -1, true);
        }
    }
    /**
     * (19,0) waits for a key: holding 4 while to the right of followTarget, or not holding 4 while
     * to its left, starts (19,2); otherwise the player goes back to idle. (19,2) keeps the target
     * attached until the player stops or lets go of the key for the facing direction, then
     * detaches it.
     */
    private void statePush() {
        if (action == actionTable[19][0]) {
            if (Input.held(4) || Input.held(8)) {
                boolean leftHeld;
                // The first branch reads followTarget without a null check, so state 19 must only
                // be entered with a target set, as onContact(1) does.
                if (((leftHeld = Input.held(4)) && posX > followTarget.posX) || (leftHeld == false && posX < followTarget.posX)) {
                    setAction(actionTable[19][2]);
                } else {
                    changeState(0, -1, true);
                }
                followAnchor();
                return;
            }
            if (Input.anyReleased()) {
                changeState(0, -1, true);
                return;
            }
        } else if (action == actionTable[19][2]) {
            followAnchor();
            if (followTarget != null) {
                if (velX == 0 || action == actionTable[19][2] && ((facingDir() == -1 && (Input.held(4) == false)) || (facingDir() == 1 && (Input.held(8) == false)))) {
                    changeState(0, -1, true);
                    fillBox(1, boxA);
                    attachTo(null, boxA);
                    velX = 0;
                }
            }
        }
    }
    
    /**
     * Starts a 12-frame window for the first combo step with only the combos in mask enabled; -1
     * enables all. For example, tryCloseAttack passes 1, which leaves only row 0 possible.
     */
    public final void resetComboTimer(int mask) {
        pendingTimer = 12;
        comboIndex = -1;
        comboPending = 0;
        if (mask == -1) {
            comboPending = -1;
        } else {
            comboPending |= mask;
        }
        comboStep = 0;
    }
    
    /**
     * While the window is open, counts it down and looks for the first enabled combo whose key for
     * comboStep is pressed. On a match it records comboIndex, drops the other combos that do not
     * share this key or have no later step, and closes the window with -1.
     */
    public final void advanceCombo() {
        if (pendingTimer <= 0) {
            return;
        }
        pendingTimer--;
        for (int i = 0; i < comboCount; i++) {
            if ((comboPending & (1 << i)) != 0) {
                if (Input.pressed(comboKeyMasks[i][comboStep])) {
                    comboIndex = i;
                    System.out.println(new StringBuffer().append("index = ").append(i).toString());
                    for (int j = 0; j < comboCount; j++) {
                        if (i != j && (comboPending & (1 << j)) != 0) {
                            if (!Input.pressed(comboKeyMasks[j][comboStep]) || comboStep >= comboKeyMasks[j].length - 1) {
                                comboPending &= ~(1 << j);
                            }
                        }
                    }
                    // -1 stops further matching until playComboStep opens a new 12-frame window.
                    pendingTimer = -1;
                    break;
                }
            }
        }
    }
    
    /**
     * Plays the matched step when the chain bits are set or the step is the first one. Example:
     * row 0 at step 0 plays 35 and moves to step 1; at step 1 it plays 36, reaches length 2 and
     * clears bit 0. It returns false when nothing was matched or chaining is not allowed yet.
     */
    public final boolean playComboStep() {
        if (comboIndex < 0) {
            return false;
        }
        if (testBits(1073807360) || comboStep == 0) {
            setAction(comboActions[comboIndex][comboStep]);
            pendingTimer = 12;
            comboStep++;
            if (comboStep >= comboActions[comboIndex].length) {
                comboPending &= ~(1 << comboIndex);
            }
            comboIndex = -1;
            return true;
        }
        return false;
    }
    
    /**
     * Box 2 with zero width or height disables the check. Otherwise, any type-34 actor whose box 1
     * overlaps the player's and whose extra[2] is not -1 is set to state 2, and the player takes
     * on the action and objIndex of the actor linked by that id.
     */
    public final void tryEnterDoor() {
        fillBox(2, boxA);
        if (boxA[0] == boxA[2] || boxA[1] == boxA[3]) {
            return;
        } else {
            // Walks the active actor list through nextActorIdx until -1.
            for (int actorIdx = EvilHunterCanvas.activeListHead; actorIdx != -1; actorIdx = EvilHunterCanvas.nextActorIdx[actorIdx]) {
                BaseObject actor = EvilHunterCanvas.actorSlots[actorIdx];
                if (StageData.typeTable[actor.typeId] == 34) {
                    actor.fillBox(1, boxA);
                    fillBox(1, boxB);
                    if (ImageLoader.overlaps(boxA, boxB)) {
                        if (actor.extra[2] != -1) {
                            actor.setState(2);
                            if (savedState == null) {
                                savedState = new int[4];
                                savedState[0] = linkId;
                                savedState[1] = action;
                                savedState[2] = objIndex;
                                savedState[3] = stats[1];
                            }
                            linkId = actor.extra[2];
                            short slot = EvilHunterCanvas.slotOfActor[linkId];
                            BaseObject linked = EvilHunterCanvas.actorSlots[slot];
                            action = linked.action;
                            objIndex = linked.objIndex;
                            // Rebuilds the animation for the new objIndex; the first match
                            // returns, so at most one swap happens per frame.
                            changeState(29, -1, true);
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Saves the current form once, then copies action and objIndex from the actor in the slot of
     * formId and rebuilds the animation. The loop body does not depend on the actor index, so
     * every pass repeats the same swap.
     */
    public final void takeForm(int formId) {
        for (int actorIdx = EvilHunterCanvas.activeListHead; actorIdx != -1; actorIdx = EvilHunterCanvas.nextActorIdx[actorIdx]) {
            if (savedState == null) {
                savedState = new int[4];
                savedState[0] = linkId;
                savedState[1] = action;
                savedState[2] = objIndex;
                savedState[3] = stats[1];
            }
            linkId = formId;
            short slot = EvilHunterCanvas.slotOfActor[linkId];
            BaseObject target = EvilHunterCanvas.actorSlots[slot];
            action = target.action;
            objIndex = target.objIndex;
            changeState(29, -1, true);
        }
    }
    
    /**
     * Puts back the four saved values, clears the save so a later swap takes a new copy, and
     * rebuilds the animation for the restored objIndex.
     */
    public final void restoreState() {
        if (savedState != null) {
            linkId = savedState[0];
            action = savedState[1];
            objIndex = savedState[2];
            stats[1] = (short) savedState[3];
            savedState = null;
            changeState(29, -1, true);
        }
    }
    
    public final void tickFrame() {
        super.tickFrame();
    }
    
    /**
     * For each active actor: flag 32 actors go through handleContact, with carryX added to velX
     * only for that call. Other flag-16 actors are attached, detached or handed to actorHolder
     * depending on whether they are grounded and within range.
     */
    public final void checkContacts() {
        for (int actorIdx = EvilHunterCanvas.activeListHead; actorIdx != -1; actorIdx = EvilHunterCanvas.nextActorIdx[actorIdx]) {
            BaseObject other;
            if ((other = EvilHunterCanvas.actorSlots[actorIdx]).hasFlag(32)) {
                // carryX is removed right after the call, so the player's own velocity is left
                // unchanged.
                if (carryX != 0) {
                    velX += carryX;
                }
                if (other != this && handleContact(other)) {
                    registerHit();
                }
                if (carryX != 0) {
                    velX -= carryX;
                }
            } else if (other != this && other.hasFlag(16)) {
                other.fillBoxAlt(1, boxB);
                // An airborne flag-16 actor is reported to actorHolder as a type-2 contact with
                // the player, not with that actor.
                if (!other.grounded) {
                    EvilHunterCanvas.actorHolder.onContact(2, this);
                } else if (inRange(other.posX, other.posY, boxB, 10)) {
                    onContact(1, other);
                    attachFlags = linkFlags(other, 6);
                    registerHit();
                } else {
                    onContact(2, other);
                }
            }
        }
    }
    
    /**
     * Type groups 26/201 link on mask 12 and 21/23/29/30 on mask 2. A new target becomes
     * followTarget when linkFlags shares those bits, and the current target is dropped once the
     * boxes stop overlapping.
     */
    public final boolean handleContact(BaseObject target) {
        short kind;
        switch (kind = StageData.typeTable[target.typeId]) {
            default: 
                break;
            
            case 26: 
            case 201: 
                if (followTarget != target || followTarget == null) {
                    int linkMask;
                    if (((linkMask = linkFlags(target, 12)) & 12) != 0) {
                        attachFlags = linkMask;
                        followTarget = target;
                        return true;
                    }
                } else {
                    followTarget.fillBox(1, boxA);
                    fillBox(1, boxB);
                    if ((followTarget != target) || ImageLoader.overlaps(boxA, boxB)) {
                        break;
                    }
                    attachFlags = 0;
                    followTarget = null;
                    return false;
                }
                break;
            
            case 21: 
            case 23: 
            case 29: 
            case 30: 
                if (followTarget != target || followTarget == null) {
                    int linkMask;
                    if (((linkMask = linkFlags(target, 2)) & 2) != 0) {
                        attachFlags = linkMask;
                        followTarget = target;
                        return true;
                    }
                } else {
                    followTarget.fillBox(1, boxA);
                    fillBox(1, boxB);
                    if ((followTarget != target) || ImageLoader.overlaps(boxA, boxB)) {
                        break;
                    }
                    attachFlags = 0;
                    followTarget = null;
                    return false;
                }
                break;
        }
        // Every other case, including types outside both groups, counts as a hit, so the method
        // returns false only when a link is dropped.
        return true;
    }
    
    /**
     * Kind 1 links to the target and, when conditions allow, starts pushing it. Kind 2 detaches
     * the target if it is the current one and stops it.
     */
    public final void onContact(int kindArg, BaseObject target) {
        switch (kindArg) {
            default: 
                break;
            
            case 1: 
                // The target is not changed while (19,0) is waiting for input, so a push already
                // under way keeps its target.
                if (followTarget == null || (followTarget.equals(target) == false)) {
                    if (action != actionTable[19][0]) {
                        followTarget = target;
                    }
                }
                if (target != null) {
                    if (canReach(target)) {
                        if (state == 1 || state == 2) {
                            if (target.hasFlag(16)) {
                                if (grounded) {
                                    if (snapLeft == false && snapRight == false) {
                                        setState(19);
                                        setAction(actionTable[19][0]);
                                        followAnchor();
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            // Stopping the target's horizontal speed keeps a released object from drifting with
            // the speed copied by followAnchor.
            case 2: 
                if (followTarget != null && followTarget.equals(target)) {
                    followTarget.velX = 0;
                    followTarget = null;
                    if (state == 19) {
                        changeState(0, -1, true);
                        attachFlags = 0;
                    }
                }
                break;
        }
    }
    
    /**
     * Gives the target the player's velX and places the player flush against it: when the facing
     * bit is set, the player's left box edge meets the target's right edge, otherwise the player's
     * right edge meets the target's left edge. When the snap flag for that side blocks it outside
     * (19,0) and (19,1), the target is detached.
     */
    public final void followAnchor() {
        if (followTarget == null) {
            Debug.check(false, "m_relativeMisc is null(in followBox())");
            return;
        } else {
            followTarget.velX = velX;
            followTarget.fillBoxAlt(1, boxA);
            fillBoxAlt(1, boxB);
            if (testBits(-2147483647)) {
                if (!snapLeft || action == actionTable[19][0] || action == actionTable[19][1]) {
                    // Example: target at 25600 (100 units), its right edge offset 8, the player's
                    // left offset -6: posX = 25600 + (14 << 8) = 29184.
                    posX = followTarget.posX + ((boxA[2] - boxB[0]) << 8);
                    if (velX != 0) {
                        posX -= velX;
                    }
                    return;
                }
            } else if (!snapRight || action == actionTable[19][0] || action == actionTable[19][1]) {
                posX = followTarget.posX + ((boxA[0] - boxB[2]) << 8);
                if (velX != 0) {
                    posX -= velX;
                }
                return;
            }
            onContact(2, followTarget);
            return;
        }
    }
    
    private boolean isFrozen() {
        return false;
    }
    
    /**
     * The base tick decides whether this frame runs. Damage is handled before state logic so a hit
     * can override the handler. Scenes 2 and 23 return false before the animation update, as
     * stateLost and pendingExit both switch to scene 23.
     */
    public final boolean tickActor() {
        if (isFrozen()) {
            return true;
        }
        if (super.tickActor()) {
            checkDamage();
            updateState();
            if (EvilHunterCanvas.sceneId == 2 || EvilHunterCanvas.sceneId == 23) {
                return false;
            }
            updateAnim();
            if (pendingExit) {
                EvilHunterCanvas.setScene(23);
            }
            if (Hero.trackCamera) {
                snapToTrack(Hero.trackPos);
            }
        }
        return true;
    }
    
    /**
     * Draws the base layer and overlay at camera-relative whole units, then the sprite.
     */
    public final void paint(Graphics graphics) {
        if (anim == null) return;
        paintBase(graphics, (posX >> 8) - Hero.cameraX, (posY >> 8) - Hero.cameraY);
        drawOverlay(graphics);
        // While invulnTimer is positive, the sprite is drawn only on even values, which makes it
        // blink.
        if (invulnTimer <= 0 || invulnTimer % 2 == 0) {
            anim.setPos(posX >> 8, posY >> 8);
            anim.draw(graphics, null);
            drawShadow(graphics);
        }
    }
    
    /**
     * Returns the shared frameTable followed by an empty table.
     */
    public final byte[][] frameData() {
        return (new byte[][] { 
            frameTable, new byte[0] 
        });
    }
    /**
     * Ends a guard or rope climb: the next action is (22,0) after (9,7), otherwise idle. After
     * applyBounds, being on ground leads to crouch, the finish action to state 22, and anything
     * else to idle.
     */
    private void tryHomeIn() {
        if (state == 15) {
            playAction(actionTable[0][0], 8, -1);
        }
        if (action == actionTable[9][7]) {
            setAction(actionTable[22][0]);
        } else {
            setAction(actionTable[0][0]);
        }
        fillBox(1, boxA);
        applyBounds(boxA, facingDir(), 0);
        if (onGround) {
            changeState(9, -1, true);
            return;
        }
        if (action == actionTable[22][0]) {
            changeState(22, -1, true);
            startAction(action, 1, 1);
            return;
        }
        changeState(0, -1, true);
    }
    /**
     * Also counts idleTimer up once per airborne frame. lastState != 14 stops a rope just let go
     * of from being grabbed again at once.
     */
    private boolean tryGrabRope() {
        idleTimer++;
        if (ropeNear && lastState != 14) {
            posX = grabX;
            posY = grabY;
            changeState(14, -1, true);
            return true;
        }
        return false;
    }
    /**
     * Key 1 climbs up into the rope hold; key 2 lets go into a locked fall with horizontal speed
     * zeroed.
     */
    private void stateRopeStart() {
        if (Input.pressed(1)) {
            setState(15);
            setAction(actionTable[15][0]);
            anim.addState(8);
            return;
        }
        if (Input.pressed(2)) {
            locked = true;
            setState(6);
            playAction(actionTable[6][2], 8, 1);
            velX = 0;
            return;
        }
    }
    /**
     * The end of (15,1) returns to the rope start, and the end of (15,0) goes through tryHomeIn.
     */
    private void stateRopeHold() {
        if (action == actionTable[15][1]) {
            if (anim.hasState(4)) {
                changeState(14, -1, true);
                setFacing(facingDir());
                return;
            }
        } else if (action == actionTable[15][0] && anim.hasState(4)) {
            tryHomeIn();
        }
    }
    /**
     * A grab that releases into (16,1) when the forward key is let go or the action ends. Key 1
     * starts (16,2), which turns the player around into the locked (16,3); that action falls once
     * velY >= 0.
     */
    private void stateGrab() {
        if (action == actionTable[16][0]) {
            if (tryGrabRope()) return;
            if (!Input.held(directionKey(true)) || anim.hasState(4)) {
                anim.addState(8);
                setAction(actionTable[16][1]);
            }
            if (Input.pressed(1)) {
                setAction(actionTable[16][2]);
                return;
            }
        } else if (action == actionTable[16][1]) {
            if (!tryLand() && Input.pressed(1)) {
                setAction(actionTable[16][2]);
                return;
            }
        } else if (action == actionTable[16][2]) {
            if (anim.hasState(4)) {
                locked = true;
                playAction(actionTable[16][3], 8, -1);
                turnAround();
                return;
            }
        } else if (action == actionTable[16][3] && velY >= 0) {
            tryFall();
        }
    }
    /**
     * Snaps onto the bar when boundsLocked was set this frame: Y to boundsY and X clamped into the
     * bar's range.
     */
    private boolean tryBar() {
        if (boundsLocked) {
            posY = boundsY;
            if (posX < boundsLeft) {
                posX = boundsLeft;
            } else if (posX > boundsRight) {
                posX = boundsRight;
            }
            changeState(18, -1, true);
            return true;
        }
        return false;
    }
    /**
     * Keeps the player on the bar each frame: if the next step would move either box edge (offsets
     * from fillBoxAlt) past boundsLeft or boundsRight, the player is set against that end and
     * stopped.
     */
    private void stateBar() {
        fillBoxAlt(1, boxA);
        // Example: boundsLeft 8192, posX 8448, velX -512, left offset -4: 8448 - 512 - 1024 = 6912
        // < 8192, so posX becomes 8192 + 1024 = 9216.
        if (posX + velX + (boxA[0] << 8) < boundsLeft) {
            posX = boundsLeft - (boxA[0] << 8);
            velX = 0;
        } else if (posX + velX + (boxA[2] << 8) > boundsRight) {
            posX = boundsRight - (boxA[2] << 8);
            velX = 0;
        }
        posY = boundsY;
        if (action == actionTable[18][0]) {
            if (Input.pressed(directionKey(true)) || Input.held(directionKey(true))) {
                setAction(actionTable[18][1]);
                return;
            }
            if (Input.pressed(directionKey(false)) || Input.pressed(directionKey(false))) {
                turnAround();
                return;
            }
            if (Input.pressed(16384)) {
                return;
            }
            // Key 2 drops off the bar only in mid-air; it clears boundsLocked so tryTimedMove does
            // not grab the bar again in the same frame.
            if (Input.pressed(2) && !grounded) {
                boundsLocked = false;
                locked = true;
                setState(6);
                playAction(actionTable[6][2], -1, 1);
                return;
            }
        } else if (action == actionTable[18][1]) {
            if (!Input.held(directionKey(true))) {
                setAction(actionTable[18][0]);
            } else if (Input.pressed(2) && !grounded) {
                boundsLocked = false;
                locked = true;
                setState(6);
                playAction(actionTable[6][2], -1, 1);
            }
            if (Input.pressed(16384)) {
                return;
            }
        } else {
            if (action == actionTable[18][2]) {
                if (anim.hasState(4)) {
                    setAction(actionTable[18][0]);
                }
                tickFrame();
                return;
            }
            if (action == actionTable[18][3] && anim.hasState(4)) {
                setAction(actionTable[18][0]);
            }
        }
    }
    /**
     * When the launch action ends, the player moves 1 unit down and goes to idle with a registered
     * hit.
     */
    private void stateLaunch() {
        if (action == actionTable[23][0] && anim.hasState(4)) {
            anim.removeState(8);
            registerHit();
            setState(0);
            playAction(actionTable[0][0], 8, 3);
            posY += 256;
            anim.removeState(8);
        }
    }
    /**
     * Phases of the ladder state are told apart by action: (24,0) climbing, (24,1) and (24,2)
     * getting on or off, (24,6) sliding, (24,7) and (6,2) dropping off, and (24,8) and (24,5)
     * returning to the climb.
     */
    private void stateLadder() {
        if (action == actionTable[24][0]) {
            boolean upHeld = Input.held(1) | Input.pressed(1);
            boolean downHeld = Input.held(2) | Input.pressed(2);
            // Climbing past the top (rising, no ladder above, not on ground) snaps to the bottom
            // row of the tile holding the box top and starts the dismount. `+` binds before `<<`:
            // box top 37 with 16-unit tiles gives (32 + 15) << 8 = 12032.
            if (velY < 0 && !ladderAbove && !onGround) {
                fillBox(1, boxA);
                // snap to the bottom pixel row of the tile
                posY = boxA[1] / GameWorld.tileHeight * GameWorld.tileHeight + GameWorld.tileHeight - 1 << 8;
                anim.removeState(10);
                setAction(actionTable[24][2]);
                return;
            }
            // Moving down onto ground counts as the down key and marks the step finished, so the
            // dismount below runs in this frame.
            if (velY > 0 && grounded) {
                downHeld = true;
                anim.addState(4);
            } else if (velY > 0 && !ladderAbove) {
                tryFall();
            }
            anim.removeState(1);
            // extra[0] == 1, set when the climb is entered, marks the step as finished once so
            // input is read on the first climbing frame.
            if (extra[0] == 1) {
                anim.addState(4);
                extra[0] = 0;
            }
            if (!anim.hasState(4)) {
                return;
            }
            // Input is read only when a climbing step has finished; a key in the direction of
            // motion, or with no motion, starts a new step, and anything else freezes the
            // animation and stops.
            if (upHeld && velY <= 0 || downHeld && velY >= 0) {
                if (!upHeld || !onGround) {
                    if (anim.playMode == 0) {
                        anim.addState(8);
                        anim.removeState(2);
                        setAction(actionTable[24][0]);
                    } else {
                        anim.addState(8);
                        anim.addState(2);
                        setAction(actionTable[24][0]);
                    }
                    // Each climbing step moves 4 units a frame (1024 >> 8).
                    velY = upHeld ? -1024 : 1024;
                }
                if (downHeld) {
                    if (grounded) {
                        fillBox(1, boxA);
                        // Reaching ground while climbing down snaps to the bottom row of the tile
                        // holding the box bottom and plays the get-off action (24,1).
                        posY = boxA[3] / GameWorld.tileHeight * GameWorld.tileHeight + GameWorld.tileHeight - 1 << 8;
                        anim.removeState(10);
                        anim.addState(8);
                        setAction(actionTable[24][1]);
                    }
                } else if (upHeld && !ladderAbove && !onGround) {
                    fillBox(1, boxA);
                    posY = boxA[1] / GameWorld.tileHeight * GameWorld.tileHeight + GameWorld.tileHeight - 1 << 8;
                    anim.removeState(10);
                    setAction(actionTable[24][2]);
                    return;
                }
            } else {
                anim.nextFrame = -1;
                velY = 0;
            }
            return;
        }
        if (action == actionTable[24][1]) {
            if (anim.hasState(4)) {
                anim.removeState(8);
                if (!anim.hasState(2)) {
                    changeState(0, -1, true);
                    return;
                }
                anim.removeState(2);
                anim.addState(1);
                setAction(actionTable[24][0]);
                // Moves up by (bounds[3] + 1) units before climbing again, as `+` binds before
                // `<<`.
                posY -= anim.bounds[3] + 1 << 8;
                extra[0] = 1;
                return;
            }
        } else if (action == actionTable[24][2]) {
            if (anim.hasState(2)) {
                if (anim.hasState(4)) {
                    anim.addState(1);
                    extra[0] = 1;
                    setAction(actionTable[24][0]);
                    return;
                }
            } else if (anim.hasState(4)) {
                changeState(0, -1, true);
                return;
            }
        } else if (action == actionTable[24][6]) {
            tickFrame();
            if (velY > 0 && !ladderAbove) {
                tryFall();
            }
            if (grounded) {
                fillBox(1, boxA);
                posY = boxA[3] / GameWorld.tileHeight * GameWorld.tileHeight + GameWorld.tileHeight - 1 << 8;
                changeState(0, -1, true);
                return;
            }
        } else if (action == actionTable[24][7]) {
            tryTimedMove();
            if (anim.hasState(4)) {
                // Moves down by the animation's bottom extent before the fall action (6,2) takes
                // over.
                posY += anim.bounds[3] << 8;
                anim.addState(8);
                setAction(actionTable[6][2]);
                return;
            }
        } else if (action == actionTable[6][2]) {
            tryTimedMove();
            if (anim.hasState(4)) {
                clearBits(1077936128);
                tryFall();
                return;
            }
            if (grounded) {
                anim.removeState(8);
                changeState(10, -1, true);
            }
            // While dropping off, a ladder above catches the player again at the grab point,
            // placed the animation's height above it.
            if (ladderAbove) {
                setState(24);
                anim.addState(1);
                extra[0] = 1;
                setAction(actionTable[24][0]);
                posX = grabX;
                posY = grabY - (anim.bounds[3] - anim.bounds[1] << 8);
                return;
            }
        } else if (action == actionTable[24][8]) {
            if (anim.hasState(4)) {
                setAction(actionTable[24][0]);
                return;
            }
        } else if (action == actionTable[24][5]) {
            tickFrame();
            if (anim.hasState(4)) {
                setAction(actionTable[24][0]);
            }
        }
    }
    /**
     * Key 1 with a ladder above snaps to the grab point and starts climbing with its entry action.
     */
    private boolean tryClimbUp() {
        if (Input.pressed(1) && ladderAbove) {
            posX = grabX;
            posY = grabY;
            changeState(24, -1, true);
            return true;
        }
        return false;
    }
    /**
     * Key 2 with a ladder below adds animation state 10 and plays the dismount (24,2) to get onto
     * the ladder from above.
     */
    private boolean tryClimbDown() {
        if (Input.pressed(2) && ladderBelow) {
            posX = grabX;
            posY = grabY;
            changeState(24, 10, false);
            setAction(actionTable[24][2]);
            return true;
        }
        return false;
    }
    /**
     * A grab needs chaseActive this frame; re-grabbing the pole just left also needs idleTimer
     * above 10.
     */
    private boolean tryPole() {
        if (chaseActive && (lastState != 25 || idleTimer > 10)) {
            // While falling, the player snaps to chaseNear if that end is closer, otherwise to
            // chaseFar. Example: y 100, near 96, far 160: 60 > 4, so posY = 96 << 8.
            if (velY > 0 && Math.abs((posY >> 8) - chaseFar) > Math.abs((posY >> 8) - chaseNear)) {
                posY = chaseNear << 8;
            } else {
                posY = chaseFar << 8;
            }
            setFacing(chaseDir);
            // Facing -1 places the player 1 unit to the right of chaseX.
            posX = chaseX + ((facingDir() == -1 ? 1 : 0) << 8);
            playAction(actionTable[25][0], -1, 3);
            setState(25);
            anim.removeState(8);
            return true;
        }
        return false;
    }
    /**
     * Key 1 next to a rope moves onto it. (25,0) settles into (25,1); from there key 1 climbs with
     * (25,2) and key 2 slides with (25,3), each lasting while its key is held.
     */
    private void statePole() {
        if (ropeNear && (Input.pressed(1) || Input.held(1))) {
            posX = grabX;
            posY = grabY;
            setState(14);
            setAction(actionTable[14][0]);
            setFlag(8);
        }
        if (action == actionTable[25][0] && anim.hasState(4)) {
            setAction(actionTable[25][1]);
        }
        if (action == actionTable[25][1]) {
            if (Input.pressed(1)) {
                setAction(actionTable[25][2]);
            }
            if (Input.pressed(2)) {
                setAction(actionTable[25][3]);
                return;
            }
        } else if (action == actionTable[25][2]) {
            if (!Input.held(1)) {
                setAction(actionTable[25][1]);
                return;
            }
            fillBox(1, boxA);
            // Climbing stops once the box bottom passes above chaseNear.
            if (boxA[3] < chaseNear) {
                velY = 0;
                return;
            }
        } else if (action == actionTable[25][3]) {
            if (!Input.held(2)) {
                setAction(actionTable[25][1]);
            }
            fillBox(1, boxA);
            // Sliding past chaseFar lets go through tryFall.
            if (boxA[3] > chaseFar) {
                tryFall();
            }
        }
    }
    /**
     * A swing grab needs dashReady this frame; re-grabbing also needs idleTimer above 5 ×
     * frameSpeed.
     */
    private boolean trySwing() {
        if (dashReady && (lastState != 26 || idleTimer > 5 * frameSpeed())) {
            playAction(actionTable[26][0], -1, 1);
            setState(26);
            anim.removeState(8);
            return true;
        }
        return false;
    }
    /**
     * Each frame: pump and reach keys, then updateSwingArc moves the angle, and the position is
     * set from the anchor by polar offset.
     */
    private void stateSwing() {
        // A pump or reach action goes back to the plain swing (26,0) once it ends and its key (4,
        // 8, 2 or 1) is no longer held.
        if (anim.hasState(4) && (action == actionTable[26][1] && !Input.held(4) || action == actionTable[26][2] && !Input.held(8)
                || action == actionTable[26][4] && !Input.held(2) || action == actionTable[26][3] && !Input.held(1))) {
            setAction(actionTable[26][0]);
        }
        // Key 16384 jumps off into the air state, undoing the flag changes made by startSwing.
        if (Input.pressed(16384)) {
            setState(6);
            playAction(actionTable[6][3], 0, 1);
            setFlag(8);
            flagBits |= 0x1000000;
            flagBits &= ~0x20;
            return;
        }
        if (swingEnabled && (Input.pressed(1) || Input.held(1))) {
            // Key 1 pulls in the radius by 2 a frame, down to 5 units.
            swingPower -= 2;
            if (swingPower < 5) {
                swingPower = 5;
            }
            if (action != actionTable[26][3]) {
                setAction(actionTable[26][3]);
                anim.removeState(8);
            }
        }
        if (swingEnabled && (Input.pressed(2) || Input.held(2))) {
            swingPower += 5;
            if (action != actionTable[26][4]) {
                setAction(actionTable[26][4]);
                anim.removeState(8);
            }
            // Key 2 lengthens the radius by 5 a frame; at jumpLimit the player drops off with the
            // same flag changes as the jump.
            if (swingPower >= jumpLimit) {
                tryFall();
                playAction(actionTable[6][2], -1, 3);
                flagBits |= 0x1000000;
                flagBits &= ~0x20;
                return;
            }
        }
        // A pump counts once per half swing. From rest it starts the swing with velocity 8;
        // otherwise it adds 4, or half the current size in the direction of travel.
        if (Input.held(4) && swingLeftPending) {
            if (action != actionTable[26][1]) {
                setAction(actionTable[26][1]);
                setFlag(8);
            }
            if (swingStarted) {
                swingVelocity = 8;
                swingStarted = false;
                swingReversed = true;
                swingTurned = false;
                swingStep = -swingBaseStep;
            } else if (swingVelocity <= 0) {
                swingVelocity += -Math.abs(swingVelocity / 2);
            } else {
                swingVelocity += 4;
            }
            swingLeftPending = false;
        }
        if (Input.held(8) && swingRightPending) {
            if (action != actionTable[26][2]) {
                setAction(actionTable[26][2]);
                setFlag(8);
            }
            if (swingStarted) {
                swingVelocity = -8;
                swingStarted = false;
                swingReversed = false;
                swingTurned = false;
                swingStep = swingBaseStep;
            } else if (swingVelocity >= 0) {
                swingVelocity += Math.abs(swingVelocity / 2);
            } else {
                swingVelocity -= 4;
            }
            swingRightPending = false;
        }
        // The arc must be updated before polarX/polarY read swingAngle; the radius is shifted to
        // fixed point so the offset adds directly to the anchor.
        updateSwingArc();
        int offsetX = ImageLoader.polarX(swingPower << 8, swingAngle);
        int offsetY = ImageLoader.polarY(swingPower << 8, swingAngle);
        posX = anchorX + offsetX;
        posY = anchorY + offsetY;
    }
    
    /**
     * Moves the pendulum one frame. At a turning point it reverses direction and allows pumps
     * again. On the first pass through the centre after a turn, it either comes to rest when slow
     * or flips the acceleration sign. It then applies acceleration, clamps the speed to
     * swingMaxStep and clamps the angle.
     */
    public final void updateSwingArc() {
        if (swingStarted) {
            return;
        }
        // Velocity reaching zero or the wrong sign for the direction of travel marks a turning
        // point.
        if (!swingReversed && swingVelocity >= 0 || swingReversed && swingVelocity <= 0) {
            swingReversed = !swingReversed;
            swingVelocity = 0;
            swingTurned = true;
            swingRightPending = true;
            swingLeftPending = true;
        } else if ((swingReversed && swingAngle >= 64 || !swingReversed && swingAngle <= 64) && swingTurned) {
            if (Math.abs(swingVelocity) <= 2) {
                swingStarted = true;
                swingVelocity = 0;
                if (state == 26) {
                    posX = anchorX;
                }
                swingRightPending = true;
                swingLeftPending = true;
                return;
            }
            // Speed above 2 at the centre flips acceleration so it pulls back toward 64; the angle
            // is snapped to 64 exactly.
            swingStep = -swingStep;
            swingTurned = false;
            swingAngle = 64;
        }
        // The speed limit is applied before the angle moves, so one frame moves the angle at most
        // 15.
        swingVelocity += swingStep;
        if (Math.abs(swingVelocity) >= swingMaxStep) {
            swingVelocity = swingVelocity > 0 ? swingMaxStep : -swingMaxStep;
        }
        swingAngle += swingVelocity;
        // angle is kept within 0..128
        if (swingAngle < 0) {
            swingAngle = 0;
            return;
        }
        if (swingAngle > 128) {
            swingAngle = 128;
        }
    }
    /**
     * Called by setState(26). Places the player swingPower units below the anchor at angle 64 and
     * starts moving in the facing direction with velocity 8 and matching acceleration, and sets
     * flag changes that the swing exits undo.
     */
    private void startSwing() {
        posX = anchorX;
        posY = anchorY + (swingPower << 8);
        swingReversed = facingDir() == -1;
        swingAngle = 64;
        swingTurned = true;
        swingStarted = false;
        swingLeftPending = true;
        swingRightPending = true;
        swingVelocity = facingDir() == -1 ? 8 : -8;
        swingStep = facingDir() == -1 ? swingBaseStep : -swingBaseStep;
        flagBits &= 0xfeffffff;
        flagBits |= 0x20;
    }
    /**
     * Key 16 fires while the action is not 9 or 12. Shots cost one of stats[37], and none are
     * allowed at 0, unless Records.solved[5] is set. Standing or running enters state 28; in the
     * air or crouched the shot action is played within the shooting state.
     */
    private boolean tryShoot() {
        if (action != 9 && action != 12) {
            if (Input.pressed(16)) {
                if (stats[37] <= 0 && !Records.solved[5]) {
                    return false;
                }
                switch (state) {
                    case 0:
                    case 1:
                        changeState(28, -1, true);
                        if (!Records.solved[5]) {
                            stats[37]--;
                        }
                        return true;
                    // In the air a shot is charged on every press, even while (6,11) is already
                    // playing.
                    case 6:
                        if (action != actionTable[6][11]) {
                            changeState(28, -1, false);
                            setAction(actionTable[6][11]);
                        }
                        if (!Records.solved[5]) {
                            stats[37]--;
                        }
                        return true;
                    // Crouched, the shot is charged only when it starts (9,8); this case returns
                    // false.
                    case 9:
                        if (action != actionTable[9][8]) {
                            changeState(28, -1, false);
                            setAction(actionTable[9][8]);
                            if (!Records.solved[5]) {
                                stats[37]--;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        return false;
    }
    private void stateShoot() {
        if (anim.hasState(4)) {
            changeState(0, -1, true);
        }
    }
    /**
     * Spawns parameter 16400's object kind at the centre of box 2 with a lifetime of 100, a small
     * upward throw (velY -768, accel 512), and one of three horizontal speeds sent along the
     * facing bit.
     */
    private void spawnProjectile() {
        short kind = getParam(16400);
        fillBox(2, boxA);
        BaseObject shot;
        (shot = BaseObject.spawn(kind, (boxA[0] + boxA[2]) / 2 << 8, (boxA[1] + boxA[3]) / 2 << 8, false)).lifetime = 100;
        // Rolls 1 and 2 give 256 and 512; any other roll gives 180, each with the sign set by the
        // facing bit.
        int roll = ImageLoader.random(0, 2);
        if (!testBits(-2147483647)) {
            if (roll == 1) {
                shot.velX = -256;
            } else if (roll == 2) {
                shot.velX = -512;
            } else {
                shot.velX = -180;
            }
        } else if (roll == 1) {
            shot.velX = 256;
        } else if (roll == 2) {
            shot.velX = 512;
        } else {
            shot.velX = 180;
        }
        shot.velY = -768;
        shot.accel = 512;
    }
    /**
     * Returns to idle when the finish action ends; while it plays, it fires on either of the
     * animFrames actions for the current stats[34] row.
     */
    private void stateFinish() {
        if (anim.hasState(4)) {
            changeState(0, -1, true);
        }
        if (action == animFrames[stats[34]][0]) {
            fireShot(0);
            return;
        }
        if (action == animFrames[stats[34]][1]) {
            fireShot(1);
        }
    }
    
    /**
     * Called every frame from most states. It emits only when box 2 does not collapse to a single
     * point: an effect at the box-2 corner offset from the player, then a projectile from
     * spawnProjectile.
     */
    public final void fireShot(int slot) {
        fillBoxAlt(2, boxA);
        if (boxA[0] == boxA[2] && boxA[1] == boxA[3]) {
            return;
        }
        int type = shotType();
        // The effect id comes from shotType, and the facing bit decides its side.
        EvilHunterCanvas.effects.add(ShotData.effectIds[type], (posX >> 8) + boxA[2], (posY >> 8) + boxA[3], testBits(-2147483647), (short) 1);
        spawnProjectile();
    }
}
