/**
 * Drives the player character as a state machine over numeric modes, fed by GameScreen.keyState
 * and the tile grid. Each update runs the Actor step, regenerates health and counts timers down,
 * copies mode into currentState and nextState, picks nextState from the current state, runs the
 * ledge and landing checks and then the input checks, and calls setMode only if the state changed.
 * The tile probes checkLedge, checkWallCollision and findLandingSpot write a target into limitX
 * and limitY, which tryStepUp or update then moves to. onEvent handles contact, hits and
 * checkpoints, while the static upgrades and look-ahead values are shared with the rest of the
 * game.
 */
public class Player2 extends Actor {

    /**
     * Value of mode at the start of the current update; branches that call setMode at once
     * overwrite it to stay in step.
     */
    public int currentState;

    /**
     * State picked during update; the end of update calls setMode with it when it differs from
     * currentState.
     */
    public int nextState;

    /**
     * Rises by 1 each update up to maxHealth; dashing costs 6 per update and tryShield 26.
     */
    public int health;

    public int maxHealth;

    /**
     * Static, so pick-ups outlast any one Player2. Index 0 adds hits to the base 3 (pick-ups raise
     * it while below 4), 1 enables state 5 on key 4, 3 is needed by tryShield, 4 by tryDash, and 5
     * gives the health bonus; takeUpgrade writes 1 into the index it is given.
     */
    public static byte[] upgrades = new byte[10];

    /**
     * Horizontal offset of -60 or 60, set at the end of update from facing or the left and right
     * keys.
     */
    public static int lookAheadX;

    /**
     * Vertical offset of -53 or 53; in state 7 it keeps its value across updates unless key 4
     * flips it or key 1 is held.
     */
    public static int lookAheadY;

    /**
     * While true, update skips the input block but still runs the state switch and movement
     * checks.
     */
    public static boolean paused = false;

    /**
     * Cleared at the start of each update.
     */
    public static boolean skipCameraStep = false;

    public boolean droppedFromLedge = false;

    /**
     * Facing saved with the respawn point and restored on respawn.
     */
    public boolean respawnFacingLeft;

    /**
     * Incremented by each initRange; a finished death in state 12 with more than 3 ends the stage
     * through finishStage(false).
     */
    public int attempts;

    /**
     * Set to 100 on respawn and counted down once per update.
     */
    public int respawnTimer;

    /**
     * Zeroes the per-run fields; the static upgrades and look-ahead values are left as they are.
     */
    public void resetPlayer() {
        this.currentState = 0;
        this.nextState = 0;
        this.health = 0;
        this.maxHealth = 0;
        this.droppedFromLedge = false;
        this.respawnFacingLeft = false;
        this.attempts = 0;
        this.respawnTimer = 0;
    }

    /**
     * Makes the current position the respawn point (rangeMin holds X, rangeMax holds Y, both in
     * 1/256 pixel units) and refills hits and health from upgrades. For example upgrades[0] = 2
     * gives 5 hits, and upgrades[5] = 1 gives 60 + 40 = 100 health, the value takeUpgrade(5) sets.
     */
    public void initRange() {
        LevelScene.showBar = true;
        this.attempts++;
        this.rangeMin = this.posX;
        this.rangeMax = this.posY;
        this.respawnFacingLeft = this.flags[0];
        this.hitsLeft = 3 + Player2.upgrades[0];
        this.maxHits = this.hitsLeft;
        this.maxHealth = 60 + Player2.upgrades[5] * 40;
        this.health = this.maxHealth;
        Player2.lookAheadX = 60;
        Player2.lookAheadY = -53;
        // Clearing the partner lets the next event 1 from the same actor push the player again.
        this.partner = null;
    }

    /**
     * Returns false when hits are full; otherwise adds one hit and plays mode 16 with input
     * cleared.
     */
    public boolean addHit() {
        if (this.hitsLeft >= this.maxHits) {
            return false;
        }
        setMode(16, 1);
        GameScreen.clearInput();
        this.hitsLeft++;
        return true;
    }

    /**
     * Type 0 only recomputes maxHits from upgrades[0]. An owned type below 6 is refused. An owned
     * type 6 or above only refills hits, and only when they are not full. The first pick-up of
     * a type marks it as owned.
     */
    public boolean takeUpgrade(int type) {
        if (type == 0) {
            // This branch uses upgrades[0] as it stands and marks nothing as owned.
            this.maxHits = 3 + upgrades[0];
            this.hitsLeft = this.maxHits;
            return true;
        }
        if (upgrades[type] > 0) {
            if (type < 6 || this.hitsLeft >= this.maxHits) {
                return false;
            }
            this.hitsLeft = this.maxHits;
        } else {
            // The first type 5 pick-up gives 100 health, matching what initRange later computes
            // from upgrades[5] = 1.
            if (type == 5) {
                this.maxHealth = 100;
                this.health = this.maxHealth;
            } else if (type >= 6) {
                // A new type 6 or above raises maxHits now and upgrades[0] too, capped at 4, so
                // later initRange calls keep the extra hit. For example upgrades[0] = 1 with
                // maxHits 4 becomes 2 and 5.
                this.maxHits++;
                if (upgrades[0] < 4) {
                    upgrades[0] = (byte) (upgrades[0] + 1);
                }
            }
            // Types 1 to 4 only refill hits and mark ownership; type must be below 10, the length
            // of upgrades.
            this.hitsLeft = this.maxHits;
            upgrades[type] = 1;
        }
        // Mode 16 returns to state 0 when its animation ends and still reads input meanwhile.
        setMode(16, 1);
        GameScreen.clearInput();
        return true;
    }

    /**
     * Clamps at 0 and returns what is left, so callers test the result against 0; health 20 minus
     * 26 gives 0.
     */
    public int takeDamage(int amount) {
        this.health -= amount;
        if (this.health < 0) {
            this.health = 0;
        }
        return this.health;
    }

    /**
     * Event 1 records a contact partner, 3 is a hit and 4 sets a checkpoint; 2 and any other value
     * do nothing.
     */
    public void onEvent(int event, Actor actor) {
        switch (event) {
            case 1:
                // A new or different actor becomes partner and pushes the player away once;
                // repeated events from the same partner do nothing.
                if (this.partner == null || !this.partner.equals(actor)) {
                    this.partner = actor;
                    pushFrom(this.partner);
                    return;
                }
                return;
            case 2:
            default:
                return;
            case 3:
                // Hits are ignored while the 30-update cooldown runs and in modes 10 and 12.
                if (this.cooldown != 0 || this.mode == 10 || this.mode == 12) {
                    return;
                }
                // hitCount counts each accepted hit, including the last one.
                GameScreen.hitCount++;
                // A hit while in mode 7 first drops the player off via dropFromLedge.
                if (this.mode == 7) {
                    dropFromLedge();
                }
                this.hitsLeft--;
                // With hits left the player plays mode 10 unless in mode 9, and turns toward the
                // attacker: setFacing(true) when the player is right of it. Kinds 3 and 4 do not
                // turn it here, and the anchor of kind 5 turns it only outside modes 9, 15 and 3.
                if (this.hitsLeft > 0) {
                    if (this.mode != 9) {
                        setMode(10, 1);
                    }
                    if (actor.kind != 3 && actor.kind != 4) {
                        if (actor.kind == 5 && actor.equals(LevelScene.anchor)) {
                            if (this.mode != 9 && this.mode != 15 && this.mode != 3) {
                                setFacing(this.posX > actor.posX);
                            }
                        } else {
                            setFacing(this.posX > actor.posX);
                        }
                    }
                    // Odd cooldown values make renderAt skip drawing, so the player blinks while
                    // it counts down.
                    this.cooldown = 30;
                    return;
                }
                // The last hit enters mode 12; update respawns the player or ends the stage once
                // that animation ends with velY at 0.
                setMode(12, 1);
                setHold(false);
                return;
            case 4:
                // The actor's position becomes the respawn point, kept with the current facing.
                this.rangeMin = actor.posX;
                this.rangeMax = actor.posY;
                this.respawnFacingLeft = this.flags[0];
                LevelScene.applyState(true);
                return;
        }
    }

    /**
     * Returns true whenever the facing side is blocked with value 4, even if the shield upgrade or
     * 26 health is missing. The caller then only clears droppedFromLedge.
     */
    private boolean tryShield() {
        // Goes on only when the facing side reports 4: blockLeft when facing left, blockRight when
        // facing right.
        if ((!this.flags[0] || this.blockLeft != 4) && (this.flags[0] || this.blockRight != 4)) {
            return false;
        }
        // With upgrades[3] set and at least 26 health, the player turns round and enters 13;
        // health of exactly 26 drops to 0, so state 13 then leads to 9 instead of 15.
        if (upgrades[3] > 0 && this.health >= 26) {
            setFacing(!this.flags[0]);
            this.nextState = 13;
            takeDamage(26);
        }
        return true;
    }

    private boolean checkWallCollision() {
        // tx is the pixel 15 beyond the facing edge of the hit box, and checkCol is the next
        // column back toward the player (flags[0] set means facing left, as step and lookAheadX
        // show).
        int tx = (this.posX >> 8) + (this.flags[0] ? this.hitBox[0] - 15 : this.hitBox[2] + 15);
        int tileCol = tx / GameScreen.tileWidth;
        int checkCol = tileCol + (this.flags[0] ? 1 : -1);
        int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / GameScreen.tileHeight;
        int topRow = ((this.posY >> 8) + this.hitBox[1]) / GameScreen.tileHeight;
        // Rows run from one body height above the head down to the feet. With tileHeight 16, feet
        // at pixel 100 and head at 68, bottomRow is 6, topRow 4, and rows 2 to 6 are scanned.
        int startRow = topRow - (bottomRow - topRow);
        for (int r = startRow; r <= bottomRow; r++) {
            // A type 3 tile in the column nearer the player at any scanned row rules the wall
            // target out.
            if (GameScreen.tileType(checkCol, r) == 3) {
                return false;
            }
            // The first type 3 tile ahead must lie between the head row and the row above the
            // feet; the target is just outside its near edge and one pixel above its top.
            if (GameScreen.tileType(tileCol, r) == 3) {
                if (r >= bottomRow || r < topRow) {
                    return false;
                }
                if (this.flags[0]) {
                    this.limitX = (tileCol + 1) * GameScreen.tileWidth << 8;
                } else {
                    this.limitX = ((tileCol * GameScreen.tileWidth) - 1) << 8;
                }
                this.limitY = ((r * GameScreen.tileHeight) - 1) << 8;
                return true;
            }
        }
        // With no wall target, a partner at the same Y on the facing side gives a target at its
        // near hit box edge and its top.
        if (this.partner != null) {
            byte[] hb = this.partner.getHitBox();
            if (this.posY == this.partner.posY) {
                if (this.flags[0] && this.posX > this.partner.posX) {
                    this.limitX = this.partner.posX + (hb[2] << 8);
                    this.limitY = this.partner.posY + (hb[1] << 8);
                    return true;
                } else if (!this.flags[0] && this.posX < this.partner.posX) {
                    this.limitX = this.partner.posX + (hb[0] << 8);
                    this.limitY = this.partner.posY + (hb[1] << 8);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean findLandingSpot() {
        // step is the facing direction in columns, and x0 the column of the facing edge.
        int step = this.flags[0] ? -1 : 1;
        byte[] hb = getHitBox();
        int x0 = ((this.posX >> 8) + (this.flags[0] ? hb[0] : hb[2])) / GameScreen.tileWidth;
        // r starts one row above the row holding the hit box top, and the outer loop moves up one
        // more row.
        int r = (((this.posY >> 8) + hb[1]) / GameScreen.tileHeight) - 1;
        // scan two rows upwards, up to three tiles ahead each
        for (int pass = 0; pass < 2; pass++, r--) {
            int x = x0;
            for (int n = 0; n < 3; n++, x += step) {
                // In each row the first type 3 tile decides: it is a target if the tile above it
                // and the tile behind it toward the player are not type 3; otherwise that row is
                // given up.
                if (GameScreen.tileType(x, r) != 3) {
                    continue;
                }
                if (GameScreen.tileType(x, r - 1) != 3 && GameScreen.tileType(x - step, r) != 3) {
                    if (this.flags[0]) {
                        this.limitX = (x + 1) * GameScreen.tileWidth << 8;
                    } else {
                        this.limitX = ((x * GameScreen.tileWidth) - 1) << 8;
                    }
                    this.limitY = ((r * GameScreen.tileHeight) - 1) << 8;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private boolean checkLedge() {
        // Probes 7 pixels beyond the facing edge, 3 pixels below the hit box top.
        int checkCol = (this.posX >> 8) + (this.flags[0] ? this.hitBox[0] - 7 : this.hitBox[2] + 7);
        int col = checkCol / GameScreen.tileWidth;
        int row = (((this.posY >> 8) + this.hitBox[1]) + 3) / GameScreen.tileHeight;
        // A ledge needs a type 3 tile at the probe with none above it, and no type 3 tile in the
        // column nearer the player at either row.
        if (GameScreen.tileType(col, row) != 3 || GameScreen.tileType(col, row - 1) == 3 || GameScreen.tileType(col - (this.flags[0] ? -1 : 1), row) == 3 || GameScreen.tileType(col - (this.flags[0] ? -1 : 1), row - 1) == 3) {
            return false;
        }
        // Targets follow the same edge rule as checkWallCollision: the tile's right edge when
        // facing left, one pixel before its left edge when facing right.
        if (this.flags[0]) {
            this.limitX = (col + 1) * GameScreen.tileWidth << 8;
        } else {
            this.limitX = ((col * GameScreen.tileWidth) - 1) << 8;
        }
        this.limitY = ((row * GameScreen.tileHeight) - 1) << 8;
        return true;
    }

    /**
     * Moves to limitX, limitY in mode 7, then checks the column under the hit box centre at the
     * feet row and the row above. Both free keeps the move, adds 2 pixels (512) when facing right
     * and sets nextState 7; otherwise the old position and mode currentState come back.
     */
    private boolean tryStepUp() {
        int origX = this.posX;
        int origY = this.posY;
        this.posX = this.limitX;
        this.posY = this.limitY;
        setMode(7, 0);
        int col = ((this.posX >> 8) + ((this.hitBox[0] + this.hitBox[2]) / 2)) / GameScreen.tileWidth;
        int row = ((this.posY >> 8) + this.hitBox[3]) / GameScreen.tileHeight;
        if (GameScreen.tileType(col, row) != 3 && GameScreen.tileType(col, row - 1) != 3) {
            if (!this.flags[0]) {
                this.posX += 512;
            }
            this.nextState = 7;
            return true;
        }
        this.posX = origX;
        this.posY = origY;
        setMode(this.currentState, 0);
        return false;
    }

    private void dropFromLedge() {
        byte[] hb = getHitBox();
        // Moves down by the hit box height, then sideways away from the facing direction by half
        // the width plus 4 pixels; a 16-pixel-wide box moves 12 pixels.
        this.posY += (hb[3] - hb[1]) << 8;
        setMode(9, 1);
        this.nextState = 9;
        this.currentState = 9;
        byte[] hb2 = getHitBox();
        int offset = (((hb2[2] - hb2[0]) / 2) + 4) << 8;
        this.posX += this.flags[0] ? offset : -offset;
        // When scanVertical(1, true) returns true, the player is put straight into state 0 instead
        // of falling.
        if (scanVertical(1, true)) {
            setMode(0, 1);
            this.nextState = 0;
            this.currentState = 0;
            return;
        }
        setHold(false);
    }

    private boolean tryDash() {
        // Without upgrades[4] the state simply becomes 1; true is returned only when nextState is
        // 6.
        if (upgrades[4] > 0) {
            // Key state 3 on left or right plus health above 12 starts the dash (6). Otherwise the
            // key is lowered to 2 and the state still becomes 1.
            if (GameScreen.keyState[2] == 3 || GameScreen.keyState[3] == 3) {
                if (this.health > 12) {
                    this.nextState = 6;
                    return true;
                }
                // Lowering the key from 3 to 2 keeps the next call from seeing 3 on it until
                // GameScreen sets it again.
                if (GameScreen.keyState[2] == 3) {
                    GameScreen.keyState[2] = 2;
                } else {
                    GameScreen.keyState[3] = 2;
                }
            }
        }
        this.nextState = 1;
        return false;
    }

    @Override
    public boolean update(int screenX, int screenY) {
        skipCameraStep = false;
        // Returns false with nothing done when flags[3] is clear or there is no frame.
        if (!this.flags[3] || this.frame == -1) {
            return false;
        }
        super.update(screenX, screenY);
        if (this.health < this.maxHealth) {
            this.health++;
        }
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.respawnTimer > 0) {
            this.respawnTimer--;
        }
        // Both states start equal to mode, so nothing changes unless a branch below sets
        // nextState.
        this.currentState = this.nextState = this.mode;
        // states 0 and 16 read the controls; states 3, 9 and 15 check ledges and walls
        boolean handleInput = false;
        boolean handleMovement = false;
        switch (this.currentState) {
            case 0:
                handleInput = true;
                break;
            case 1:
                // Off the ground (blockDown below 2) the player falls; else a dash may start, key
                // 0 leads to 3, and releasing both side keys or holding the key opposite the
                // facing stops in 0.
                if (this.blockDown < 2) {
                    this.nextState = 9;
                } else if (!tryDash()) {
                    if (GameScreen.keyState[0] == 1) {
                        this.nextState = 3;
                    } else if ((GameScreen.keyState[2] < 1 && GameScreen.keyState[3] < 1) || this.flags[0] != (GameScreen.keyState[2] >= 1)) {
                        this.nextState = 0;
                    }
                }
                break;
            case 2:
                // Eases toward limitX by one sixteenth of the gap each update; a gap of 3200 units
                // gives velX 200.
                this.velX = (this.limitX - this.posX) / 16;
                // Stays in 2 while rising freely with no ledge in reach; otherwise a step up to
                // the target is tried, and failure falls into 9. checkLedge refreshes limitX and
                // limitY when it finds a ledge.
                if ((!checkLedge() && this.blockUp < 2 && this.velY < 0) || tryStepUp()) {
                    break;
                }
                this.nextState = 9;
                break;
            case 3:
            case 15:
                // Stopping vertically or falling faster than 4608, that is 18 << 8, ends this
                // state in a fall.
                if (this.velY == 0 || this.velY > 4608) {
                    setMode(9, 1);
                    this.nextState = 9;
                    this.currentState = 9;
                    setHold(false);
                }
                handleMovement = true;
                break;
            case 4:
                if (this.frameEnded) {
                    this.nextState = 0;
                }
                break;
            case 5:
                if (this.frameEnded) {
                    this.nextState = 0;
                }
                break;
            case 6:
                // A dash off the ground falls and drops half a hit box. On the ground each update
                // costs 6 health, and the dash goes on while health stays above 0 and a side key
                // state is 3; else it stops in 0, facing the held key if any.
                if (this.blockDown < 2) {
                    this.nextState = 9;
                    byte[] hb = getHitBox();
                    this.posY += ((hb[3] - hb[1]) / 2) << 8;
                } else if (takeDamage(6) > 0 && (GameScreen.keyState[2] == 3 || GameScreen.keyState[3] == 3)) {
                    break;
                } else if (GameScreen.keyState[2] < 1 && GameScreen.keyState[3] < 1) {
                    this.nextState = 0;
                } else {
                    setFacing(GameScreen.keyState[2] >= 1);
                    this.nextState = 0;
                }
                break;
            case 7:
                if (GameScreen.keyState[0] == 1) {
                    this.nextState = 8;
                } else if (GameScreen.keyState[1] == 1) {
                    this.droppedFromLedge = true;
                    dropFromLedge();
                } else if (GameScreen.keyState[4] == 1) {
                    // Key 4 flips the vertical look-ahead, and the value holds because the end of
                    // update leaves lookAheadY alone while the state stays 7.
                    lookAheadY = -lookAheadY;
                }
                break;
            case 8:
                // On the mode's last frame the player moves 2 pixels forward and stands.
                if (this.frameIndex >= this.type.frameCounts[this.mode] - 1) {
                    this.posX += (this.flags[0] ? -2 : 2) << 8;
                    this.nextState = 0;
                }
                break;
            case 9:
                handleMovement = true;
                break;
            case 10:
                if (this.frameEnded) {
                    this.nextState = 0;
                }
                break;
            case 12:
                if (this.frameEnded && this.velY == 0) {
                    // More than 3 attempts ends the stage; otherwise the player respawns at the
                    // saved point, initRange counts another attempt and refills, and respawnTimer
                    // starts at 100.
                    if (this.attempts > 3) {
                        MainMidlet.game.finishStage(false);
                    } else {
                        LevelScene.applyState(false);
                        this.posX = this.rangeMin;
                        this.posY = this.rangeMax;
                        setFacing(this.respawnFacingLeft);
                        initRange();
                        this.respawnTimer = 100;
                        scanVertical(1, true);
                        LevelScene.updateCamera(true);
                        setMode(16, 1);
                    }
                }
                break;
            case 13:
                if (this.frameEnded) {
                    // After the turn in state 13 a player with 0 health falls into 9, otherwise
                    // enters 15.
                    this.nextState = this.health == 0 ? 9 : 15;
                }
                break;
            case 14:
                // At the last frame a failed step up drops the player instead.
                if (this.frameIndex >= this.type.frameCounts[this.mode] - 1 && !tryStepUp()) {
                    dropFromLedge();
                }
                break;
            case 16:
                if (this.frameEnded) {
                    this.nextState = 0;
                }
                handleInput = true;
                break;
            default:
                break;
        }
        // After letting go of a ledge, the hero catches no ledge until it lands or presses UP at
        // a wall.
        if (handleMovement && !(checkLedge() && !this.droppedFromLedge && tryStepUp())) {
            if (GameScreen.keyState[0] == 1 && tryShield()) {
                this.droppedFromLedge = false;
            } else if (this.velY >= 0 && this.blockDown >= 2) {
                this.droppedFromLedge = false;
                // Landing under a blockUp of 3 or more skips state 4 and, if the side behind the
                // player is also blocked, moves one tile toward the facing side.
                if (this.blockUp >= 3) {
                    if (!this.flags[0] && this.blockLeft >= 3) {
                        this.posX += GameScreen.tileWidth << 8;
                    } else if (this.flags[0] && this.blockRight >= 3) {
                        this.posX -= GameScreen.tileWidth << 8;
                    }
                } else {
                    this.nextState = 4;
                }
            }
        }
        if (handleInput && !paused) {
            // The checks below are exclusive: falling, then key 1 on blockDown 3, then key 0 or
            // key 4 with no side key, then a side key.
            if (this.blockDown < 2) {
                this.nextState = 9;
            } else if (GameScreen.keyState[1] == 1 && this.blockDown == 3) {
                // checkLedge(false) is tried before checkLedge(true); a result of 2 whose target
                // LevelScene.isBlocked passes moves the player onto limitX, limitY in state 14,
                // facing left for false and right for true.
                if (checkLedge(false) == 2) {
                    if (!LevelScene.isBlocked(this.limitY >> 8, this.limitX >> 8, true)) {
                        setFacing(true);
                        this.posX = this.limitX;
                        this.posY = this.limitY;
                        this.nextState = 14;
                    }
                } else if (checkLedge(true) == 2 && !LevelScene.isBlocked(this.limitY >> 8, this.limitX >> 8, false)) {
                    setFacing(false);
                    this.posX = this.limitX;
                    this.posY = this.limitY;
                    this.nextState = 14;
                }
            } else if (GameScreen.keyState[2] < 1 && GameScreen.keyState[3] < 1) {
                if (GameScreen.keyState[0] == 1) {
                    // A wall target moves the player onto it and starts state 8 at once, two
                    // frames in; otherwise a landing spot gives 2 and none gives 3.
                    if (checkWallCollision()) {
                        this.posX = this.limitX;
                        this.posY = this.limitY;
                        this.nextState = 8;
                        this.currentState = 8;
                        setMode(8, 1);
                        nextFrame(true);
                        nextFrame(true);
                    } else if (findLandingSpot()) {
                        this.nextState = 2;
                    } else {
                        this.nextState = 3;
                    }
                } else if (upgrades[1] > 0 && GameScreen.keyState[4] == 1) {
                    this.nextState = 5;
                }
            } else {
                // A side key turns the player, then tryDash sets 1 or 6.
                setFacing(GameScreen.keyState[2] >= 1);
                tryDash();
            }
        }
        // A state change calls setMode once: 9 also moves down 1 pixel (256), halves velX and
        // releases hold, 0 runs moveWithCollision(true), and 7 or 3 call setHold(false); 5 gets
        // setMode only.
        if (this.currentState != this.nextState) {
            setMode(this.nextState, 1);
            if (this.nextState != 5) {
                if (this.nextState == 9) {
                    this.posY += 256;
                    this.velX /= 2;
                    setHold(false);
                } else if (this.nextState == 0) {
                    moveWithCollision(true);
                } else if (this.nextState == 7 || this.nextState == 3) {
                    setHold(false);
                }
            }
        }
        // States 14 and 9 look down (53), catching into 7 from 9 looks up (-53), and any state but
        // 7 resets both axes from facing; held keys 1, 2 or 3 then override one axis, in that
        // order.
        if (this.nextState == 14 || this.nextState == 9) {
            lookAheadY = 53;
        } else if (this.nextState == 7 && this.currentState == 9) {
            lookAheadY = -53;
        } else if (this.nextState != 7) {
            if (this.flags[0]) {
                lookAheadX = -60;
            } else {
                lookAheadX = 60;
            }
            lookAheadY = -53;
        }
        if (GameScreen.keyState[1] >= 1) {
            lookAheadY = 53;
        } else if (GameScreen.keyState[2] >= 1) {
            lookAheadX = -60;
        } else if (GameScreen.keyState[3] >= 1) {
            lookAheadX = 60;
        }
        return true;
    }

    @Override
    public void renderAt(int screenX, int screenY) {
        // While cooldown is odd and storyIndex is below 0 the sprite is not drawn but its
        // animation still advances, giving the blink after each hit.
        if (this.cooldown % 2 == 1 && GameScreen.storyIndex < 0) {
            nextFrame(false);
        } else {
            super.renderAt(screenX, screenY);
        }
    }

}
