/**
 * Represents an entity in the game (such as the hero or an enemy).
 */
public class Actor {

    /** The sprite sheet holding the frames, boxes and movement data of the sprite. */
    public SpriteSheet type;

    /** The type of the sprite (its first byte). */
    public int kind;

    /** The current position of the sprite. */
    public int posX, posY;

    /** The current velocity of the sprite. */
    public int velX, velY;

    /** The current acceleration of the sprite. */
    public int accelX, accelY;

    /** The position of the ledge found by checkLedge. */
    public int limitX, limitY;

    /**
     * The current flags of the sprite.
     * - flags[0] indicates whether the sprite is turned horizontally.
     * - flags[1] indicates whether the sprite is turned vertically.
     * - flags[2] indicates whether the sprite can interact with other objects.
     * - flags[3] indicates whether the sprite is active.
     */
    public boolean[] flags = new boolean[4];

    /** The custom data of the sprite. */
    public byte[] args = new byte[4];

    /**
     * The block type last found on each side of the sprite while moving. A value of 2 means the
     * sprite is blocked by its partner sprite.
     */
    public byte blockLeft, blockUp, blockRight, blockDown;

    /** The current frame being used by the sprite. */
    public int frame;

    /** The sprite's mode, which determines the sprite's behaviours. */
    public int mode;

    /**
     * The index of the current frame. For example, in the mode causing an enemy to walk, if the
     * sprite has 4 frames and frameIndex = 2, then the frame that is drawn on screen will be the
     * third frame during the walking animation.
     */
    public int frameIndex;

    /** The number of game loops passed since the sprite's last frame switch. */
    public byte timer;

    /**
     * Determines if the sprite should change to the next frame after its animation ends. If
     * holdLast = true, the sprite will keep using the last frame of its current mode. Otherwise,
     * the sprite will reuse its first frame.
     */
    public boolean holdLast;

    /** Set when the animation of the current mode has reached its end. */
    public boolean frameEnded;

    /** The hitbox of the sprite, used to find collision between the actor and other objects. */
    public byte[] hitBox = new byte[4];

    /** The attacking area of the sprite. */
    public byte[] attackBox = new byte[4];

    /** A sprite linked to this one, which also blocks this sprite's movement. */
    public Actor partner;

    /** Number of hits left before the enemy is defeated. */
    public int hitsLeft;

    /** The number of hits the enemy starts with. */
    public int maxHits;

    /** The leftmost/upmost position of the sprite's range. */
    public int rangeMin;

    /** The rightmost/downmost position of the sprite's range. */
    public int rangeMax;

    /** A counter used by enemies, set to 45 when an enemy is defeated. */
    public int cooldown;

    /** Sets whether the sprite is active (flags[3]). */
    public void setActive(boolean active) {
        flags[3] = active;
    }

    /** Clears all attributes of the actor. */
    public void reset() {
        type = null;
        kind = 0;
        posX = posY = 0;
        velX = velY = 0;
        accelX = accelY = 0;
        limitX = limitY = 0;
        for (int i = 0; i < 4; ++i) {
            flags[i] = false;
            args[i] = 0;
            hitBox[i] = 0;
            attackBox[i] = 0;
        }
        blockLeft = blockUp = blockRight = blockDown = 0;
        frame = 0;
        mode = 0;
        frameIndex = 0;
        timer = 0;
        holdLast = false;
        frameEnded = false;
        partner = null;
        hitsLeft = maxHits = 0;
        rangeMin = rangeMax = 0;
        cooldown = 0;
    }

    /**
     * Loads the actor from level data.
     * @param data      the sprite's data.
     * @param start     the beginning index.
     */
    public void load(byte[] data, int start) {
        // Record layout relative to start: kind at +2, mode at +3, flag bits at +4, arg count at
        // +5, x at +6 and +7, y at +8 and +9, the bounds at +10 to +17, and custom args from +18
        // on. save writes the same offsets.
        int i = start + 2;
        int kind = data[i++];
        this.kind = kind;
        this.type = LevelScene.sheets[kind];
        this.mode = data[i++];
        int flags = data[i++];
        this.flags[0] = (flags & 1) != 0;
        this.flags[1] = (flags & 2) != 0;
        this.flags[2] = (flags & 4) != 0;
        this.flags[3] = (flags & 8) != 0;
        int argSize = data[i++];
        // Positions are fixed-point with 8 fractional bits. A stored pixel value of 100 becomes
        // 25600, and every ">> 8" elsewhere turns a position back into pixels.
        posX = GameScreen.readUnsignedShort(data, i) << 8;
        i += 2;
        posY = GameScreen.readUnsignedShort(data, i) << 8;
        i += 10; // skip the y position and 8 more bytes

        if (argSize > 0) {
            for (int j = 0; j < 4; ++j) {
                args[j] = 0;
            }
            // argSize must be 0 to 4, because args holds four bytes and arraycopy throws for a
            // longer count. Clearing first leaves the unused trailing args at 0. With argSize 0,
            // args keep whatever they held before.
            System.arraycopy(data, i, args, 0, argSize);
        }

        // This must run after type, flags and position are set. setMode reads the sprite sheet and
        // the turn flags, and initRange bases the range on the loaded position and args.
        setMode(mode, 1);
        initRange();
    }

    /**
     * Saves the actor's information into a level struct.
     * @param data                  the level target array.
     * @param start                 the start index of this object.
     */
    public void save(byte[] data, int start) {
        int i = start + 3;
        // Kinds 2 and 3 keep their stored mode byte and only get the flag byte rewritten. Kind 8
        // is always stored in mode 3 and skips the position.
        if (kind != 3 && kind != 2) {
            if (kind == 5) {
                // A kind 5 sprite in mode 9 is stored as mode 1 when both range ends are set, and
                // as mode 3 otherwise. One in mode 5 is stored inactive.
                if (mode == 9) {
                    if (rangeMin != 0 && rangeMax != 0) {
                        mode = 1;
                    } else {
                        mode = 3;
                    }
                } else if (mode == 5) {
                    // This must happen before the flag byte is built, so the cleared active bit is
                    // written.
                    flags[3] = false;
                }

                data[i] = (byte) mode;
            } else if (kind == 8) {
                data[i] = 3;
            } else {
                data[i] = (byte) mode;
            }
        }

        ++i;

        // The bit order is the same as in load: 1 horizontal turn, 2 vertical turn, 4
        // interactable, 8 active.
        int flags = 0;
        if (this.flags[0]) {
            flags += 1;
        }
        if (this.flags[1]) {
            flags += 2;
        }
        if (this.flags[2]) {
            flags += 4;
        }
        if (this.flags[3]) {
            flags += 8;
        }
        data[i++] = (byte) flags;

        if (kind == 3 || kind == 2) {
            return;
        }

        if (kind == 8) {
            return;
        }

        i++; // skip one byte that contains number of custom args

        // Converted back to whole pixels, then written high byte first, two bytes each.
        int posX = this.posX >> 8;
        data[i++] = (byte) (posX >> 8);
        data[i++] = (byte) posX;
        int posY = this.posY >> 8;
        data[i++] = (byte) (posY >> 8);
        data[i] = (byte) posY;
    }

    /** Updates the logics of the actor. Based on the sprite's kind, a different routine is run. */
    public boolean update(int screenX, int screenY) {
        if (flags[3] == false) {
            return false;
        } else if (frame == -1) {
            return false;
        }

        switch (kind) {
            case 2: // falling rock
            case 5: // walker
            case 6: // hero
                // Movement uses the velocity from the previous update, and acceleration is added
                // afterwards. Kind 3 moves without tile collision.
                moveWithCollision(false);
                break;
            case 3: // patrol
                posX += velX;
                posY += velY;
                break;
            default:
                break;
        }

        velX += accelX;
        velY += accelY;
        // Falling speed is capped at 4096, 16 pixels per update, with no upward cap.
        if (velY > 4096) {
            velY = 4096;
        }

        switch (kind) {
            case 1: // plate
                updatePlate();
                break;
            case 2: // falling rock
                updateRock();
                break;
            case 3: // patrol
                updatePatrol();
                break;
            case 4: // spikes
                updateSpikes();
                break;
            case 5: // walker
                updateWalker();
                break;
            case 7: // crate
                updateCrate();
                break;
            case 8: // enemy
                updateEnemy();
                break;
            case 9: // item
                updateItem();
                break;
        }

        return true;
    }

    /**
     * Sets a new mode for the sprite. The mode can be used to determine what values correspond to a
     * certain sprite behaviour.
     * @param mode                  the new mode.
     * @param reset                 if bit 1 is set, the mode's velocity and acceleration are applied.
     */
    public void setMode(int mode, int reset) {
        frameEnded = false;
        this.mode = mode;
        // Mode -1 hides the sprite. A frame of -1 makes update, nextFrame and the box methods skip
        // it, and computeBox leaves an empty box.
        if (this.mode == -1) {
            frame = -1;
            frameIndex = -1;
            computeBox();
            return;
        }

        frameIndex = 0;
        timer = 0;
        // getFrame gives the frame for a step of the mode, and getDuration (used in nextFrame)
        // gives how many updates that step lasts.
        frame = type.getFrame(this.mode, frameIndex);
        holdLast = false;
        computeBox();

        // The sheet holds four values per mode: x velocity, y velocity, x acceleration and y
        // acceleration, so mode 2 reads motion[8] to motion[11]. Each attribute bit decides
        // whether that value replaces the current one, negated when the sprite is turned on that
        // axis. With bit 1 of reset clear, motion carries over unchanged.
        if ((reset & 1) > 0) {
            byte attr = type.attributes[this.mode];
            if ((attr & 1) != 0) {
                velX = type.motion[this.mode * 4];
                if (flags[0]) {
                    velX = -velX;
                }
            }

            if ((attr & 2) != 0) {
                velY = type.motion[this.mode * 4 + 1];
                if (flags[1]) {
                    velY = -velY;
                }
            }

            if ((attr & 4) != 0) {
                accelX = type.motion[this.mode * 4 + 2];
                if (flags[0]) {
                    accelX = -accelX;
                }
            }

            if ((attr & 8) != 0) {
                accelY = type.motion[this.mode * 4 + 3];
                if (flags[1]) {
                    accelY = -accelY;
                }
            }
        }
    }

    /**
     * Stops the animation, or makes it keep its last frame when it ends.
     * @param hold                  true: stop the animation, false: keep the last frame.
     */
    public void setHold(boolean hold) {
        if (hold) {
            // A negative timer freezes the animation. nextFrame returns -1 without advancing until
            // setMode or updateItem sets timer back to 0.
            timer = -1;
        } else {
            holdLast = true;
        }
    }

    /**
     * Update the current frame of the sprite, using the data inside the sprite to calculate the new
     * frame and collision area. This method should be called at the end of each game frame to
     * update a sprite's animation.
     * @param wait                  true: advance immediately without waiting for the frame's duration.
     * @return                      the new sprite frame.
     */
    public int nextFrame(boolean wait) {
        if (frame == -1) {
            return -1;
        } else if (timer < 0) {
            return -1;
        }

        // Frame durations must stay within 127. timer is a byte, and past 127 it wraps negative,
        // which freezes the animation like setHold(true).
        if (!wait) {
            ++timer;
            if (timer < type.getDuration(mode, frameIndex)) {
                return frame;
            }
        }

        ++frameIndex;
        // At the end of a mode's frames, with 4 frames, frameIndex goes from 3 back to 0, or stays
        // at 3 when holdLast is set. frameEnded stays true until setMode clears it, so the update
        // handlers can react to it on a later update.
        if (frameIndex >= type.frameCounts[mode]) {
            if (holdLast) {
                --frameIndex;
            } else {
                frameIndex = 0;
            }
            frameEnded = true;
        }

        frame = type.getFrame(mode, frameIndex);
        computeBox();
        timer = 0;
        return frame;
    }

    /** Renders the current frame of the sprite on the screen. */
    public void renderAt(int screenX, int screenY) {
        int startX = (posX >> 8) - screenX;
        int startY = (posY >> 8) - screenY;
        type.drawFrame(startX, startY, flags[0], flags[1], frame);
        // GameScreen.playing skips the animation step for one draw and is cleared here, so it
        // affects only the first sprite drawn after it is set.
        if (GameScreen.playing) {
            GameScreen.playing = false;
            return;
        }
        // Animation only advances while no story runs and the screen is in state 0.
        if (GameScreen.storyIndex < 0 && GameScreen.screenState == 0) {
            nextFrame(false);
        }
    }

    /**
     * Calculates the hit box of the sprite. The hit box array contains 4 values representing the
     * top-left x, top-left y, bottom-right x and bottom-right y coordinates of the hit box.
     * 
     * @return                      the current hit box of the sprite, depending on flags[0].
     */
    public byte[] computeBox() {
        // The box is zeroed first, so a hidden frame or a sheet without box data gives an empty
        // box, which overlaps treats as no collision. This returns the shared hitBox array, so
        // callers holding it see the next recomputation.
        for (int i = 0; i < 4; ++i) {
            hitBox[i] = 0;
        }

        byte[] boxes = type.boxes;
        if (frame == -1 || boxes == null) {
            return hitBox;
        }

        // boxes holds 8 bytes per frame: the hit box left, top, right and bottom at 0 to 3, and
        // the attack box at 4 to 7, in pixels relative to the position.
        hitBox[1] = boxes[frame * 8 + 1];
        hitBox[3] = boxes[frame * 8 + 3];
        // Turning mirrors the box around the origin. Left and right swap and change sign, so a box
        // from -4 to 6 becomes -6 to 4, and left stays below right.
        if (flags[0]) {
            hitBox[0] = (byte) -boxes[frame * 8 + 2];
            hitBox[2] = (byte) -boxes[frame * 8];
        } else {
            hitBox[0] = boxes[frame * 8];
            hitBox[2] = boxes[frame * 8 + 2];
        }

        return hitBox;
    }

    public byte[] getHitBox() {
        if (hitBox == null) {
            computeBox();
        }
        return hitBox;
    }

    /**
     * Calculates the current attack box of the sprite.
     * @return                      the current attack box of the sprite, depending on flags[0].
     */
    public byte[] getAttackBox() {
        byte[] boxes = type.boxes;
        for (int i = 0; i < 4; ++i) {
            attackBox[i] = 0;
        }

        if (frame == -1 || boxes == null) {
            return attackBox;
        }

        attackBox[1] = boxes[frame * 8 + 5];
        attackBox[3] = boxes[frame * 8 + 7];
        if (flags[0]) {
            attackBox[0] = (byte) -boxes[frame * 8 + 6];
            attackBox[2] = (byte) -boxes[frame * 8 + 4];
        } else {
            attackBox[0] = boxes[frame * 8 + 4];
            attackBox[2] = boxes[frame * 8 + 6];
        }

        // The doubled values are cast back to bytes, so the stored attack box edges for these
        // kinds must lie within -64 to 63.
        if (kind != 6 && kind != 5) {
            // other kinds use an attack box twice as large
            attackBox[0] <<= 1;
            attackBox[1] <<= 1;
            attackBox[2] <<= 1;
            attackBox[3] <<= 1;
        }

        return attackBox;
    }

    /**
     * Turns the sprite to face the given side.
     * @param facingLeft            which side the sprite should be facing.
     */
    public void setFacing(boolean facingLeft) {
        if (flags[0] == facingLeft) { // no change
            return;
        }

        flags[0] = facingLeft;
        velX = -velX;
        accelX = -accelX;
        computeBox();
    }

    /** Returns true if this sprite collides with the attack box of another sprite. */
    public boolean hitsWith(Actor other) {
        // This sprite's hit box is checked against the other's attack box, so a.hitsWith(b) means
        // b's attack reaches a.
        return overlaps(other.posX, other.posY, other.getAttackBox(), 0);
    }

    /** Returns true if this sprite overlaps the hit box of another sprite. */
    public boolean touches(Actor other) {
        return overlaps(other.posX, other.posY, other.getHitBox(), 0);
    }

    /**
     * Checks whether this sprite and the given hit box overlap each other.
     * @param otherX                the other sprite's x position.
     * @param otherY                the other sprite's y position.
     * @param otherBox              the other sprite's hit box to compare with.
     * @param extraSpace            adds some blank space near the sprite to compensate errors.
     */
    public boolean overlaps(int otherX, int otherY, byte[] otherBox,
            int extraSpace) {
        // A box with equal left and right edges is empty and never overlaps. This covers the
        // all-zero box of a hidden sprite.
        if (otherBox[0] == otherBox[2]) {
            return false;
        }

        byte[] hitBox = getHitBox();
        // This is the other sprite's position relative to this one, in pixels. Edges are
        // inclusive, so boxes that only touch count as overlapping. extraSpace widens this
        // sprite's box by that many pixels on every side.
        int posX = (otherX - this.posX) >> 8;
        int posY = (otherY - this.posY) >> 8;
        if (posX + otherBox[0] <= hitBox[2] + extraSpace
                && posY + otherBox[1] <= hitBox[3] + extraSpace
                && posX + otherBox[2] >= hitBox[0] - extraSpace
                && posY + otherBox[3] >= hitBox[1] - extraSpace) {
            return true;
        }
        return false;
    }

    /**
     * Moves the sprite around and scan the level for obstacles. If an obstacle is detected, the
     * sprite will adjust its position to stay next to that obstacle.
     * @param force                 moves even if the sprite's velocity is 0.
     * @return                      true if the sprite has moved or tried to move.
     */
    public boolean moveWithCollision(boolean force) {
        if (!force && velX == 0 && velY == 0) {
            return false;
        }
        boolean scanH = velX == 0;
        boolean scanV = velY == 0;
        // A fast move is split into steps of about one tile at most, so a wall or floor can't be
        // skipped. For example, with a tile width of 16 and velX 8192 (32 pixels), 8192 / 16 >> 8
        // is 2, giving 3 steps of 2730 each.
        int stepCount = Math.max(Math.abs(velX / GameScreen.tileWidth) >> 8, Math.abs(velY / GameScreen.tileHeight) >> 8) + 1;
        int movedX = velX / stepCount;
        int movedY = velY / stepCount;
        // -1 marks a side not yet scanned in this move. Sides still at -1 after the loop get a
        // look-ahead scan, so every side ends with the tile type beside it.
        blockLeft = blockRight = blockUp = blockDown = -1;

        if (scanV) {
            scanHorizontal(0, false);
        }
        // The side the sprite faces is checked first, because each scan may push the sprite out of
        // a wall before the other side is tested.
        if (flags[0]) {
            if (scanHorizontal(-1, false) && movedX < 0) {
                movedX = 0;
            }
            if (scanHorizontal(1, false) && movedX > 0) {
                movedX = 0;
            }
        } else {
            if (scanHorizontal(1, false) && movedX > 0) {
                movedX = 0;
            }
            if (scanHorizontal(-1, false) && movedX < 0) {
                movedX = 0;
            }
        }

        for (int i = 0; i < stepCount; ++i) {
            posX += movedX;
            if (velX != 0) {
                boolean touchWall;
                if (velX > 0) {
                    touchWall = scanHorizontal(1, false);
                } else {
                    touchWall = scanHorizontal(-1, false);
                }

                if (touchWall) {
                    movedX = 0;
                }
            }

            posY += movedY;
            if (velY != 0) {
                boolean touchGroundOrCeiling;
                if (velY > 0) {
                    touchGroundOrCeiling = scanVertical(1, false);
                } else {
                    touchGroundOrCeiling = scanVertical(-1, false);
                }

                if (touchGroundOrCeiling) {
                    movedY = 0;
                }
            }

            // pushFrom zeroes velX when landing on the partner, which stops horizontal steps for
            // the rest of this move.
            if (partner != null && pushFrom(partner)) {
                // blocked by the partner
                if (velX == 0) {
                    movedX = 0;
                }
                if (velY == 0) {
                    movedY = 0;
                }
            }
        }

        // Stopping vertically clears velY, but only a landing clears accelY. A sprite resting on
        // ground then gains no downward speed until setMode applies a new acceleration.
        if (movedY == 0) {
            // blocked vertically
            if (velY > 0) {
                accelY = 0;
            }
            velY = 0;
        }

        if (blockLeft == -1) {
            scanHorizontal(-1, true);
        }
        if (blockRight == -1) {
            scanHorizontal(1, true);
        }
        if (blockUp == -1) {
            scanVertical(-1, true);
        }
        if (blockDown == -1) {
            scanVertical(1, true);
        }
        return true;
    }

    /**
     * Pushes this sprite from another object.
     * @param other                 another sprite in the level.
     * @return                      true if the other sprite stopped or pushed this object.
     */
    public boolean pushFrom(Actor other) {
        int deltaX = (posX - other.posX) >> 8;
        int deltaY = (posY - other.posY) >> 8;
        byte[] otherBox = other.getHitBox();

        if (deltaX + hitBox[0] > otherBox[2]) {
            return false;
        } else if (deltaX + hitBox[2] < otherBox[0]) {
            return false;
        } else if (deltaY + hitBox[1] > otherBox[3]) {
            return false;
        } else if (deltaY + hitBox[3] < otherBox[1]) {
            return false;
        }

        // When falling into the partner, the sprite is pushed up only if the overlap is no deeper
        // than this update's fall, meaning it came from above. For example, with velY 1024 (4
        // pixels), an overlap of 3 pixels (768) lands it on top.
        if (velY > 0) {
            if (deltaY + hitBox[3] >= otherBox[1]) {
                // this object is hitting other from above
                int offsetY = ((deltaY + hitBox[3]) - otherBox[1]) << 8;
                if (offsetY <= velY) {
                    posY -= offsetY;
                    blockDown = 2;
                    velX = velY = 0;
                    accelY = 0;
                    return true;
                }
            }
        } else if (velY < 0) {
            // When rising, offsetY is negative, so the same test against the negative velY detects
            // hitting the partner from below.
            if (deltaY + hitBox[1] <= otherBox[3]) {
                int offsetY = ((deltaY + hitBox[1]) - otherBox[3]) << 8;
                if (offsetY >= velY) {
                    posY -= offsetY;
                    blockUp = 2;
                    velY = 0;
                    return true;
                }
            }
        } else {
            // Standing still with its bottom exactly on the partner's top edge counts as resting
            // on it.
            if (deltaY + hitBox[3] == otherBox[1]) {
                blockDown = 2;
                return true;
            }
        }

        // Otherwise a horizontal side is blocked. When this box lies within the partner's width,
        // the side the sprite faces is used.
        if (deltaX + hitBox[0] < otherBox[0]) {
            if (deltaX > otherBox[2]) {
                blockLeft = 2;
            } else {
                blockRight = 2;
            }
        } else if (deltaX + hitBox[2] > otherBox[2]) {
            if (deltaX < otherBox[0]) {
                blockRight = 2;
            } else {
                blockLeft = 2;
            }
        } else {
            if (flags[0]) {
                blockLeft = 2;
            } else {
                blockRight = 2;
            }
        }

        // The sprite is pushed out by the horizontal overlap. If both sides are marked, the left
        // side wins.
        if (blockLeft == 2) {
            if (blockRight <= 2) {
                posX -= (deltaX + hitBox[0] - otherBox[2]) << 8;
            }
        } else if (blockRight == 2) {
            if (blockLeft <= 2) {
                posX -= (deltaX + hitBox[2] - otherBox[0]) << 8;
            }
        }

        return true;
    }

    /**
     * Finds any vertical obstacles that block the sprite.
     * @param side                  whether the left or right side of the sprite are being scanned.
     * @param ahead                 scans one pixel beyond the sprite's edge and always records the
     *                              block type found.
     * @return                      true if this sprite has touched a real obstacle.
     */
    public boolean scanHorizontal(int side, boolean ahead) {
        int posX = this.posX >> 8;
        if (side == -1) {
            // check left side
            posX += hitBox[0];
            if (ahead) {
                --posX;
            }
        } else if (side == 1) {
            // check right side
            posX += hitBox[2];
            if (ahead) {
                ++posX;
            }
        }

        int blockX;
        // Java division truncates toward zero, so -3 / 16 would give column 0. A negative pixel is
        // mapped to column -1 instead.
        if (posX < 0) {
            blockX = -1;
        } else {
            blockX = posX / GameScreen.tileWidth;
        }
        // The top pixel row is skipped, so a ceiling touching the head doesn't count as a wall.
        int startBlockY = (((this.posY >> 8) + hitBox[1] + 1) / GameScreen.tileHeight);
        int endBlockY = (((this.posY >> 8) + hitBox[3]) / GameScreen.tileHeight);
        byte blockType = 0;
        boolean touchWall = false;

        // Rows are scanned bottom-up, and only tile type 3 blocks. A blocking tile with another
        // type 3 tile right above it is reported as 4.
        for (int blockY = endBlockY; blockY >= startBlockY; --blockY) {
            blockType = GameScreen.tileType(blockX, blockY);
            if (blockType != 3) {
                continue;
            }
            if (blockY != startBlockY) {
                if (GameScreen.tileType(blockX, blockY - 1) == 3) {
                    blockType = 4;
                }
            }

            // Side 0 (the origin column) pushes out according to facing. The edge snaps just
            // outside the tile. For example, with tile width 16, a wall at column 5 and right edge
            // 7, posX becomes 72 pixels, so the edge sits at 79, the last pixel before the tile.
            if (side == -1 || (side == 0 && flags[0])) {
                this.posX = ((blockX + 1) * GameScreen.tileWidth - hitBox[0]) << 8;
            } else {
                this.posX = (blockX * GameScreen.tileWidth - hitBox[2] - 1) << 8;
            }

            touchWall = true;
            break;
        }

        // Side 0 records no block type. Without ahead, the type is stored only when a wall was
        // hit.
        if (touchWall || ahead) {
            if (side == -1) {
                blockLeft = blockType;
            } else if (side == 1) {
                blockRight = blockType;
            }
        }

        return blockType >= 3;
    }

    /**
     * Finds any horizontal obstacles that block the sprite.
     * @param side                  whether the upper or lower side of the sprite are being scanned.
     * @param ahead                 scans one pixel beyond the sprite's edge and always records the
     *                              block type found.
     * @return                      true if this sprite has touched a real obstacle.
     */
    public boolean scanVertical(int side, boolean ahead) {
        // Here every column under the box, edges included, is scanned from left to right, and only
        // type 3 counts.
        int startBlockX = (((this.posX >> 8) + hitBox[0]) / GameScreen.tileWidth);
        int endBlockX = (((this.posX >> 8) + hitBox[2]) / GameScreen.tileWidth);
        int posY = this.posY >> 8;
        if (side == -1) {
            // check top side
            posY += hitBox[1];
            if (ahead) {
                --posY;
            }
        } else {
            // check bottom side
            posY += hitBox[3];
            if (ahead) {
                ++posY;
            }
        }

        // Any side other than -1 is treated as the bottom.
        int blockY = posY / GameScreen.tileHeight;
        byte blockType = 0;
        boolean touchGround = false;

        for (int blockX = startBlockX; blockX <= endBlockX; ++blockX) {
            blockType = GameScreen.tileType(blockX, blockY);
            if (blockType != 3) {
                continue;
            }

            if (side == -1) {
                this.posY = ((blockY + 1) * GameScreen.tileHeight - hitBox[1]) << 8;
            } else {
                // The bottom edge lands on the pixel just above the tile, or the top edge just
                // below it.
                this.posY = (blockY * GameScreen.tileHeight - hitBox[3] - 1) << 8;
            }

            touchGround = true;
            break;
        }

        if (touchGround || ahead) {
            if (side == -1) {
                blockUp = blockType;
            } else {
                blockDown = blockType;
            }
        }

        return blockType == 3;
    }

    /**
     * Checks if there is a ledge in front of the sprite.
     * @param front                 the sprite's facing, determines whether ledge is in front or behind.
     * @return                      0: no ledge, 1: the gap has solid ground one row lower,
     *                              2: a ledge was found and stored in limitX and limitY.
     */
    public int checkLedge(boolean front) {
        int blockY = (((posY >> 8) + hitBox[3] + 1) / GameScreen.tileHeight);
        int blockStartX;
        int blockEndX;
        int targetMode = 3;
        int dir;
        // true scans left to right, from the left edge column to one column past the right edge.
        // false scans right to left, to one column past the left edge.
        if (front) {
            blockStartX = ((posX >> 8) + hitBox[0]) / GameScreen.tileWidth;
            blockEndX = ((posX >> 8) + hitBox[2]) / GameScreen.tileWidth + 1;
            dir = 1;
        } else {
            blockStartX = ((posX >> 8) + hitBox[2]) / GameScreen.tileWidth;
            blockEndX = ((posX >> 8) + hitBox[0]) / GameScreen.tileWidth - 1;
            dir = -1;
        }

        // targetMode keeps the type of the last non-solid column. Starting at 3 means a solid
        // first column ends the scan with 0.
        for (int blockX = blockStartX; blockX != blockEndX; blockX += dir) {
            byte blockType = GameScreen.tileType(blockX, blockY);

            if (blockType != 3) {
                // no solid ground under this column
                targetMode = blockType;
                continue;
            }

            if (targetMode == 3) {
                break;
            }

            // a gap was found before this solid block
            for (int i = blockX - dir, j = blockY + 1; j > blockY; --j) {
                if (GameScreen.tileType(i, j) == 3) {
                    return 1;
                }
            }

            // Both values are fixed-point. limitX is the last pixel before the solid block, or the
            // first pixel after it when scanning right to left. limitY is the last pixel row above
            // the ground row.
            if (front) {
                limitX = (blockX * GameScreen.tileWidth - 1) << 8;
            } else {
                limitX = ((blockX + 1) * GameScreen.tileWidth) << 8;
            }
            limitY = (blockY * GameScreen.tileHeight - 1) << 8;
            return 2;
        }

        return 0;
    }

    /** Calculates the range of a sprite, based on its initial position and custom data. */
    public void initRange() {
        switch (kind) {
            case 2: // falling rock
                rangeMin = posY;
                rangeMax = posY;
                break;
            case 3: // patrol
                switch (mode) {
                    case 0:
                    case 1:
                        // able to move left and right
                        rangeMin = posX - ((args[0] & 0xFF) << 8);
                        rangeMax = posX + ((args[1] & 0xFF) << 8);
                        return;
                    default:
                        // able to move up and down
                        rangeMin = posY - ((args[0] & 0xFF) << 8);
                        rangeMax = posY + ((args[1] & 0xFF) << 8);
                        return;
                }
            case 5: // walker
                // A rangeMin of 0 means no range for chaseHorizontal and updateWalker, so a walker
                // loaded at x 0 acts as unranged. Mode 1 sets both ends, and mode 2 sets only the
                // start.
                hitsLeft = GameScreen.currentStage < 3 ? 4 : 6;
                maxHits = hitsLeft;
                cooldown = 0;
                if (mode == 1) {
                    rangeMin = posX;
                    rangeMax = posX;
                } else if (mode == 2) {
                    rangeMin = posX;
                }
                break;
            case 8: // enemy
                maxHits = hitsLeft = 2;
                break;
            default:
                break;
        }
    }

    /** Checks if this sprite can interact with its partner sprite (for example a crate struck by the hero). */
    public boolean canInteract() {
        Actor partner = LevelScene.findPartner(this);

        if (partner == null) {
            return false;
        }

        switch (partner.kind) {
            case 2: // falling rock
            case 4: // spikes
                return true;
            case 3: // patrol
                // Side effect: a patrol partner switches to mode 4, which deactivates it when that
                // animation ends.
                partner.setMode(4, 1);
                return true;
            case 5: // walker
            case 6: // hero
                // Walker and hero partners count only when this sprite's args[1] is positive.
                return args[1] > 0;
        }

        return false;
    }

    /** Updates the logics of a crate. */
    public void updateCrate() {
        int currentStage = GameScreen.currentStage;

        switch (this.mode) {
            case 0:
                velX = 0;
                if (canInteract()) {
                    if (args[2] < 0) {
                        LevelScene.player.onEvent(2, this);
                        setMode(mode + 2, 0);
                        break;
                    }

                    // release the held sprite
                    byte released = args[2];
                    // With a non-negative args[3], the spawned index alternates by frameTime
                    // parity.
                    if (args[3] >= 0) {
                        if (GameScreen.frameTime % 2 == 0) {
                            released = args[3];
                        }
                    }
                    // Each stage and index gets one sprite, created once and reused afterwards.
                    if (LevelScene.sprites[currentStage][released] == null) {
                        LevelScene.sprites[currentStage][released] = LevelScene.spawnSprite(released);
                    }
                    Actor spawnedSprite = LevelScene.sprites[currentStage][released];
                    spawnedSprite.flags[3] = true; // set active
                    spawnedSprite.flags[2] = true; // set the unit to interactable
                    // The spawned sprite is centered on this hit box: (left + right) << 7 is half
                    // the sum in fixed-point, so 0 and 16 give 2048, which is 8 pixels.
                    spawnedSprite.posX = this.posX + ((this.getHitBox()[0] + this.getHitBox()[2]) << 7);
                    spawnedSprite.posY = this.posY;
                    LevelScene.player.onEvent(2, this);
                    // Mode 2 deactivates the crate when its animation ends. A reset of 0 keeps
                    // the current motion.
                    setMode(mode + 2, 0);
                } else if (this.blockDown < 2) {
                    LevelScene.player.onEvent(2, this);
                    setMode(mode + 1, 1);
                } else {
                    if (LevelScene.player.overlaps(this.posX, this.posY, this.getHitBox(), 16)) {
                        LevelScene.player.onEvent(1, this);
                    } else {
                        LevelScene.player.onEvent(2, this);
                    }
                }
                break;
            case 2:
                if (this.frameEnded) {
                    this.flags[3] = false;
                }
                break;
        }
    }

    /**
     * Executes a story event.
     * 
     * @param event
     *            the event index.
     */
    public void startEvent(byte event) {
        // Negative events, and a storyOn of 0 or less, start nothing.
        if (event < 0 || GameScreen.storyOn <= 0) {
            return;
        }

        GameScreen.storyIndex = event;
        GameScreen.storyLine = 0;
        GameScreen.pauseUntil = GameScreen.frameTime + 200;
        LevelScene.player.setMode(0, 1);
        GameScreen.clearInput();
    }

    /**
     * Updates the logics of an item, which only reacts while the hero touches it.
     */
    public void updateItem() {
        if (LevelScene.player.touches(this) == false) {
            return;
        }

        boolean firstOfType;
        switch (mode) {
            case 0:
                if (GameScreen.storyOn == 0) {
                    break;
                }
                if (frameEnded) {
                    this.flags[3] = false;
                    startEvent(args[1]);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (GameScreen.storyOn == 0) {
                    break;
                }
                // This resumes an animation frozen by setHold(true).
                if (timer < 0) {
                    timer = 0;
                }
                break;
            case 6:
                MainMidlet.game.finishStage(true);
                break;
            case 7:
                // The item is deactivated only when addHit succeeds, so it stays for a later
                // try.
                if (LevelScene.player.addHit()) {
                    this.flags[3] = false;
                }
                break;
            case 8:
                // upgrade
                byte upgrade = args[0];
                // This is read before takeUpgrade changes the count, so the event runs only when
                // the upgrade was not owned before.
                firstOfType = Player2.upgrades[upgrade] <= 0;

                if (LevelScene.player.takeUpgrade(upgrade)) {
                    this.flags[3] = false;
                    if (firstOfType) {
                        startEvent(args[1]);
                    }
                }
                break;
        }
    }

    /** Updates the logics of spikes. */
    public void updateSpikes() {
        if (LevelScene.player.hitsWith(this)) {
            LevelScene.player.onEvent(3, this);
        }
    }

    /** Updates the logics of a plate. */
    public void updatePlate() {
        int currentStage = GameScreen.currentStage;

        switch (mode) {
            case 0:
                if (LevelScene.canPair(this)) {
                    setMode(1, 0);
                    // A sprite indexed by args[0] that is in mode 2 is reset to mode 0 when the
                    // plate is pressed.
                    if (LevelScene.sprites[currentStage][args[0]] != null
                            && LevelScene.sprites[currentStage][args[0]].mode == 2) {
                        LevelScene.sprites[currentStage][args[0]].setMode(0, 1);
                    }
                }
                break;
            case 1:
                if (LevelScene.canPair(this) == false) {
                    setMode(0, 0);
                }
                break;
        }
    }

    /** Updates the logics of a falling rock. */
    public void updateRock() {
        switch (mode) {
            case 0:
                if (frameEnded) {
                    setMode(3, 1);
                }
                break;
            case 1:
                if (frameEnded) {
                    // With a positive args[0], the rock returns to rangeMax, its loaded height,
                    // and parks in mode 2. Otherwise it is deactivated.
                    if (args[0] > 0) {
                        posY = rangeMax;
                        setMode(2, 1);
                        blockDown = 0;
                    } else {
                        this.flags[3] = false;
                    }
                }
                break;
            case 2:
                // The position is pinned every update, so motion and gravity can't shift it.
                posY = rangeMax;
                break;
            case 3:
                if (LevelScene.player.hitsWith(this)) {
                    LevelScene.player.onEvent(3, this);
                }
                if (blockDown >= 3) {
                    setMode(1, 1);
                }
                break;
        }
    }

    /**
     * Checks whether the hero shares this sprite's row.
     * 
     * @return true if this enemy shares its row with the hero.
     */
    public boolean isInRow() {
        byte[] playerHitBox = LevelScene.player.getHitBox();

        // True when the hero's box overlaps this box vertically. Hero state 12 never counts.
        return LevelScene.player.currentState != 12
                && (LevelScene.player.posY >> 8) + playerHitBox[3] >= (this.posY >> 8)
                        + this.getHitBox()[1]
                && (LevelScene.player.posY >> 8) + playerHitBox[1] < (this.posY >> 8)
                        + this.getHitBox()[3];
    }

    /** Updates the enemy sprite. */
    public void updateEnemy() {
        int speed;
        int targetY;
        switch (mode) {
            case 0: // dash
            case 1:
            case 6: // fly away from player
                // The first enemy to run this becomes the focus sprite, which is cleared again
                // when that enemy is defeated.
                if (LevelScene.focusSprite == null) {
                    LevelScene.focusSprite = this;
                }
                // 768 is 3 pixels per update in mode 0, and modes 1 and 6 use 1536, which is 6
                // pixels.
                speed = mode == 0 ? 768 : 1536;
                if (mode == 6) {
                    if (flags[0]) {
                        this.posX += speed;
                    } else {
                        this.posX -= speed;
                    }
                    if (frameEnded) {
                        setMode(0, 1);
                        break;
                    }
                } else {
                    setFacing(this.posX > LevelScene.player.posX);
                    if (this.posX > LevelScene.player.posX) {
                        this.posX -= speed;
                    } else {
                        this.posX += speed;
                    }
                    // The target is the vertical center of the hero's hit box, and the clamps keep
                    // the enemy from overshooting it.
                    targetY = LevelScene.player.posY + ((LevelScene.player.getHitBox()[1]
                            + LevelScene.player.getHitBox()[3]) << 7);
                    if (this.posY > targetY) {
                        this.posY -= speed;
                        if (this.posY < targetY) {
                            this.posY = targetY;
                        }
                    } else {
                        this.posY += speed;
                        if (this.posY > targetY) {
                            this.posY = targetY;
                        }
                    }
                }
                // The enemy hurting the hero is checked first, so when both attack boxes reach,
                // the enemy takes no hit this update.
                if (LevelScene.player.hitsWith(this)) {
                    // the enemy hurts the player
                    LevelScene.player.onEvent(3, this);
                    setMode(6, 1);
                } else if (this.hitsWith(LevelScene.player)) {
                    hitsLeft--;
                    if (hitsLeft > 0) {
                        setMode(2, 1);
                    } else {
                        setMode(5, 1);
                        if (LevelScene.focusSprite.equals(this)) {
                            LevelScene.focusSprite = null;
                        }
                    }
                }
                break;
            case 2:
                // move away from the player
                speed = 1024;
                if (this.posX > LevelScene.player.posX) {
                    this.posX += speed;
                } else {
                    this.posX -= speed;
                }
                targetY = LevelScene.player.posY + ((LevelScene.player.getHitBox()[1]
                        + LevelScene.player.getHitBox()[3]) << 7);
                if (this.posY > targetY) {
                    this.posY += speed / 2;
                } else {
                    this.posY -= speed / 2;
                }
                if (frameEnded) {
                    setMode(1, 1);
                }
                break;
            case 3: // wait for the player to come near
                // 40960 and 23040 are 160 and 90 pixels.
                if (Math.abs(this.posX - LevelScene.player.posX) >= 40960
                        || Math.abs(this.posY - LevelScene.player.posY) >= 23040) {
                    // the player is too far
                    break;
                }
                // spot the player
                this.flags[2] = true;
                setMode(4, 1);
                setFacing(this.posX > LevelScene.player.posX);
                break;
            case 4:
                if (frameEnded) {
                    setMode(0, 1);
                    cooldown = 0;
                }
                break;
            case 5:
                if (frameEnded) {
                    this.flags[2] = false;
                    this.flags[3] = false;
                }
                break;
        }
    }

    /**
     * Returns false if this sprite has no partner, or if the partner is of kind 6, in which case
     * this sprite turns away from it, so an anchor that the hero strikes flies back.
     */
    public boolean checkChaser() {
        Actor partner = LevelScene.findPartner(this);
        if (partner == null) {
            return false;
        } else if (partner.kind == 6) {
            setFacing(partner.posX > this.posX);
            return false;
        }
        return true;
    }

    /** Handles a hit from the sprite found by LevelScene.findPartner; returns true if this sprite was hit. */
    public boolean takeHit() {
        Actor partner = LevelScene.findPartner(this);
        if (partner == null) {
            return false;
        }
        switch (partner.kind) {
            case 5:
                if (partner.mode != 10
                        || partner.posX > this.posX ^ partner.velX < 0) {
                    return false;
                }
                partner.setMode(11, 1);
                this.hitsLeft--;
                break;
            case 6:
                this.hitsLeft--;
                break;
            default:
                // Any other partner kind defeats this sprite at once.
                hitsLeft = 0;
        }
        // Modes below 6 recover through 13 or fall through 4, and the throwing modes use 12 and 8.
        if (this.mode < 6) {
            if (hitsLeft <= 0) {
                cooldown = 45;
                setMode(4, 1);
            } else {
                setMode(13, 1);
            }
        } else if (hitsLeft <= 0) {
            cooldown = 45;
            setMode(8, 1);
        } else {
            setMode(12, 1);
        }

        return true;
    }

    /** Determines whether a walker can chase the player. */
    public boolean canChase() {
        // flags[0] means turned left, so the XOR is true when the sprite faces away from the hero.
        // 51200 is 200 pixels.
        if (this.posX > LevelScene.player.posX ^ flags[0]) { // facing away from the player
            return false;
        } else if (Math.abs(this.posX
                - LevelScene.player.posX) >= 51200) {
            // the player is way too far away!
            return false;
        }
        return isInRow();
    }

    /** Chases the player in horizontal direction. */
    public boolean chaseHorizontal() {
        // A rangeMin of 0 gives no horizontal chase. A nonzero rangeMax allows free roaming. With
        // only rangeMin set, the walker returns to it and then waits there in mode 2.
        if (rangeMin == 0) {
            return false;
        } else if (rangeMax != 0) {
            // the walker is allowed to move freely over this area
            setMode(1, 1);
            setFacing(LevelScene.player.posX < this.posX);
        } else if (rangeMin != this.posX) {
            // When the walker is already returning, false lets the caller keep mode 3 instead of
            // restarting it.
            if (mode == 3) {
                return false;
            }
            // walk back to the start of the range
            setMode(3, 1);
            setFacing(rangeMin < this.posX);
        } else {
            setMode(2, 1);
            setFacing(LevelScene.player.posX < this.posX);
        }
        return true;
    }

    /** Make sure the walker isn't moving onto the player's position by scanning the row. */
    public void keepApart() {
        if (LevelScene.player.mode == 12) {
            return;
        }
        // keep the player from stacking on the walker
        if (LevelScene.player.velX == 0
                && LevelScene.player.mode != 7
                && (mode == 3 || mode == 0)) {
            LevelScene.player.pushFrom(this);
        }

        int oldPosX = LevelScene.player.posX;

        // Only acts when the vertical distance is within the walker's box height.
        if (Math.abs(this.posY
                - LevelScene.player.posY) > (this.hitBox[3] - this.hitBox[1]) << 8) {
            // the walker is not in the same row with the hero
            return;
        }

        if (this.posX > LevelScene.player.posX) {
            // prevent the player from getting too close to the walker's left side
            int safePositionX = this.posX
                    + ((this.hitBox[0] - LevelScene.player.getHitBox()[2]) << 8);
            if (LevelScene.player.posX > safePositionX) {
                // In hero mode 7, the walker moves instead, and only when both face the same way.
                if (LevelScene.player.mode == 7) {
                    if (this.flags[0]
                            && LevelScene.player.flags[0]) {
                        this.posX = LevelScene.player.posX
                                + ((LevelScene.player.getHitBox()[2] - this.hitBox[0]) << 8);
                    }
                } else {
                    // A hero already blocked on that side can't move, so the walker is pushed off
                    // the hero instead.
                    if (LevelScene.player.blockLeft >= 2) {
                        pushFrom(LevelScene.player);
                    } else if (LevelScene.player.posX - safePositionX > 8 << 8) {
                        LevelScene.player.posX -= (8 << 8) + LevelScene.player.velX;
                    } else {
                        LevelScene.player.posX = safePositionX;
                    }
                }
            }
        } else {
            // prevent the player from getting too close to the walker's right side
            int safePositionX = this.posX + ((this.hitBox[2] - LevelScene.player.getHitBox()[0]) << 8);
            if (LevelScene.player.posX < safePositionX) {
                if (LevelScene.player.mode == 7) {
                    if (!this.flags[0] && !LevelScene.player.flags[0]) {
                        this.posX = LevelScene.player.posX + ((LevelScene.player.getHitBox()[0] - this.hitBox[2]) << 8);
                    }
                } else {
                    if (LevelScene.player.blockRight >= 2) {
                        pushFrom(LevelScene.player);
                    } else if (safePositionX - LevelScene.player.posX > 8 << 8) {
                        LevelScene.player.posX += (8 << 8) - LevelScene.player.velX;
                    } else {
                        LevelScene.player.posX = safePositionX;
                    }
                }
            }
        }
        if (oldPosX != LevelScene.player.posX) {
            Player2.skipCameraStep = true;
        }
    }

    /** Updates the logics of a patrol sprite. */
    public void updatePatrol() {
        if (LevelScene.player.hitsWith(this)) {
            LevelScene.player.onEvent(3, this);
        }

        switch (mode) {
            case 0:
                if (rangeMin >= this.posX) {
                    setMode(1, 1);
                }
                break;
            case 1:
                if (rangeMax <= this.posX) {
                    setMode(0, 1);
                }
                break;
            case 2:
                if (rangeMin >= this.posY) {
                    setMode(3, 1);
                }
                break;
            case 3:
                if (rangeMax <= this.posY) {
                    setMode(2, 1);
                }
                break;
            case 4: // disappear
                if (this.frameEnded) {
                    this.flags[3] = false;
                }
                break;
        }
    }

    /** Updates the logics of a walker. */
    public void updateWalker() {
        boolean touchPlayer = LevelScene.player.hitsWith(this);

        if (touchPlayer) { // the walker is hurting the player
            LevelScene.player.onEvent(3, this);
        }

        switch (mode) {
            case 0:
            case 1:
                keepApart();
                if (takeHit()) {
                    break;
                }
                if (mode == 0) {
                    // The screen shake grows by 2 ticks on each update spent on the last frame of
                    // mode 0.
                    if (frameIndex == type.frameCounts[mode] - 1) {
                        LevelScene.shakeTicks += 2;
                    }
                }

                if (this.frameEnded) {
                    if (canChase()) { // can see the player
                        if (Math.abs(this.posX
                                - LevelScene.player.posX) <= 12800) {
                            if (rangeMin != 0) {
                                // For ranged walkers, cooldown toggles between 0 and 1.
                                cooldown = 1 - cooldown;
                            }
                            setMode(0, 1);
                        } else if (rangeMin != 0 && rangeMax != 0) {
                            setMode(1, 1);
                        } else {
                            setMode(3, 1);
                        }
                    } else if (!chaseHorizontal()) {
                        setMode(3, 1);
                    }
                }
                break;
            case 2:
                keepApart();
                if (takeHit()) {
                    break;
                }
                if (canChase()) {
                    setMode(1, 1);
                }
                break;
            case 3:
                keepApart();
                if (takeHit()) {
                    break;
                }
                if (canChase()) {
                    if (Math.abs(this.posX
                            - LevelScene.player.posX) <= 12800) {
                        setFacing(this.posX > LevelScene.player.posX);
                        setMode(0, 1);
                        break;
                    }
                } else if (chaseHorizontal()) {
                    break;
                }
                // The walker turns round at a ledge, or at a solid tile on the side it faces.
                int ledge = checkLedge(flags[0]);
                if (ledge > 0
                        || ((flags[0] && blockLeft >= 3)
                        || (!flags[0] && blockRight >= 3))) {
                    setFacing(!flags[0]); // turn back
                }
                break;
            case 4: // defeated
                if (this.frameEnded) {
                    startEvent(this.args[0]);
                    if (GameScreen.storyOn == 0) {
                        // startEvent ignores -1.
                        this.args[0] = -1;
                    }
                    setMode(5, 1);
                }
                break;
            case 5: // destroyed
            case 9:
                if (this.frameEnded) {
                    LevelScene.player.setMode(0, 1);
                    if (this.frameEnded) {
                        this.flags[3] = false;
                    }
                }
                break;
            case 6:
                keepApart();
                setHold(false);
                if (takeHit()) {
                    break;
                } else if (Math.abs(this.posY
                        - LevelScene.player.posY) > 12800) {
                    // the player is too far...
                    break;
                }
                setFacing(this.posX > LevelScene.player.posX);
                if (canChase() && partner != null
                        && partner.flags[3] == false) {
                    setMode(7, 1);
                }
                break;
            case 7: // launch the partner at the end of the animation
                keepApart();
                if (takeHit()) {
                    break;
                } else if (frameIndex >= type.frameCounts[mode] - 1) {
                    if (this.frameEnded) {
                        setMode(mode - 1, 1);
                        break;
                    }

                    partner.flags[3] = true;
                    partner.setFacing(flags[0]);
                    // The partner is placed 6 pixels ahead in the facing direction. rangeMin
                    // records the launch x, which mode 10 measures from.
                    partner.posX = this.posX + partner.velX
                            + (flags[0] ? -1536 : 1536);
                    partner.rangeMin = this.posX;
                    partner.posY = this.posY + ((getHitBox()[1] + 9) << 8);
                    partner.setMode(10, 1);
                }
                break;
            case 8: // defeated
                if (this.frameEnded) {
                    startEvent(this.args[0]);
                    if (GameScreen.storyOn == 0) {
                        this.args[0] = -1;
                    }
                    setMode(9, 1);
                }
                break;
            case 10:
                // The walker keeps flying with no wall beside it, without touching the hero, with
                // no partner or a hero partner, and while posX is at most 240 pixels right of the
                // launch point. Otherwise it switches to mode 11.
                if (blockLeft < 3 && blockRight < 3 && touchPlayer == false) {
                    if (!checkChaser()) {
                        if ((this.posX - this.rangeMin) >> 8 <= 240) {
                            break;
                        }
                    }
                }
                setMode(11, 1);
                break;
            case 11:
                if (this.frameEnded) {
                    this.flags[3] = false;
                }
                break;
            case 12:
                // turn towards the player before attacking again
                keepApart();
                if (this.frameEnded) {
                    if (this.flags[0] != this.posX > LevelScene.player.posX) {
                        setFacing(!this.flags[0]);
                        // Clearing frameEnded makes the next end of the animation recheck the
                        // facing before attacking.
                        this.frameEnded = false;
                    } else {
                        setMode(7, 1);
                    }
                }
                break;
            case 13:
                // turn towards the player before attacking again
                keepApart();
                if (this.frameEnded) {
                    if (this.flags[0] != this.posX > LevelScene.player.posX) {
                        setFacing(!this.flags[0]);
                        this.frameEnded = false;
                    } else {
                        setMode(0, 1);
                    }
                }
                break;
        }
        if (mode == 13) {
            // In mode 13, horizontal motion stops at a ledge behind the sprite.
            if (checkLedge(!flags[0]) > 0) {
                velX = 0;
            }
        }
    }

}
