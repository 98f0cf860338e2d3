/*
 * Keeps each stage's entity records in three byte buffers (as loaded, live, and a checkpoint copy)
 * and turns records into pooled Actor objects while their bounds overlap the 240x320 view. When an
 * actor leaves the view, its state is written back into its live record. loadLayer must run first
 * for the current stage, since every method indexes the per-stage arrays by
 * GameScreen.currentStage. Each update spawns and culls actors, runs them, and then moves the
 * camera. applyState and restart move data between the buffers. The file also answers collision
 * queries against active actors and draws the HUD bars.
 */
import java.io.InputStream;

public class LevelScene {
    public static Player2 player = new Player2();
    public static Actor anchor = new Actor();
    public static int[] entityCount = new int[6];
    public static Actor[][] sprites = new Actor[6][];
    public static int[][][] bounds = new int[6][][];
    public static int[][] offsets = new int[6][];
    public static byte[][] pristineData = new byte[6][];
    public static byte[][] liveData = new byte[6][];
    public static byte[][] savedData = new byte[6][];
    public static SpriteSheet[] sheets;
    public static boolean showBar;
    private int barWidth;
    private int trailWidth;
    public static int cameraX;
    public static int cameraY;
    public static int shakeTicks;
    public static Actor focusSprite;
    /**
     * Fixed set of 100 reusable actors. poolKeys holds the entity index a slot was last handed out
     * for, and poolInUse marks slots currently taken.
     */
    public static Actor[] pool = new Actor[100];
    public static short[] poolKeys = new short[100];
    public static boolean[] poolInUse = new boolean[100];
    
    public LevelScene() { 
        for (int i = 0; i < 100; i++) {
            pool[i] = new Actor();
            // A key of -1 matches no entity index, so releasePooled cannot free a slot that was
            // never allocated.
            poolKeys[i] = -1;
            poolInUse[i] = false;
        }
    }

    public int loadLayer(InputStream stream, int length) throws Exception {
        int i = GameScreen.currentStage;
        pristineData[i] = new byte[length];
        liveData[i] = new byte[length];
        savedData[i] = new byte[length];
        GameScreen.readBytes(stream, liveData[i], 0, length);
        System.arraycopy(liveData[i], 0, pristineData[i], 0, length);
        // The buffer starts with a 2-byte record count. Records follow from byte 2, each led by a
        // 2-byte body length.
        entityCount[i] = GameScreen.readUnsignedShort(liveData[i], 0);
        bounds[i] = new int[entityCount[i]][];
        sprites[i] = new Actor[entityCount[i]];
        offsets[i] = new int[entityCount[i]];
        // No actors are bound yet, so this only clears the anchor flag and copies the freshly
        // loaded live bytes into the checkpoint buffer.
        applyState(true);
        int offset = 2;
        for (int j = 0; j < entityCount[i]; j++) {
            offsets[i][j] = offset;
            // Byte 2 of a record is its kind. Kind 6, and kind 5 with bit 4 of byte 4 set, are
            // bound to the shared player and anchor objects. All other entries stay null until
            // spawnSprite fills them.
            if (liveData[i][offset + 2] == 6) {
                sprites[i][j] = player;
            } else if (liveData[i][offset + 2] == 5 && (liveData[i][offset + 4] & 4) != 0) {
                sprites[i][j] = anchor;
            }
            bounds[i][j] = new int[4];
            // Bytes 10 to 17 hold four unsigned shorts that isVisible reads as left, top, right
            // and bottom in pixels.
            bounds[i][j][0] = GameScreen.readUnsignedShort(liveData[i], offset + 10);
            bounds[i][j][1] = GameScreen.readUnsignedShort(liveData[i], offset + 12);
            bounds[i][j][2] = GameScreen.readUnsignedShort(liveData[i], offset + 14);
            bounds[i][j][3] = GameScreen.readUnsignedShort(liveData[i], offset + 16);
            // Skips the length field and the body. For example, a record at offset 2 with length
            // 20 puts the next one at 24.
            offset += 2 + GameScreen.readUnsignedShort(liveData[i], offset);
        }
        // Returns the offset just past the last record, which is the number of bytes the layer
        // used.
        return offset;
    }

    public void reset() {
        int i = GameScreen.currentStage;
        if (sheets != null) {
            for (int j = 0; j < sheets.length; j++) {
                sheets[j].image = null;
            }
        }
        if (sprites[i] != null) {
            for (int j = 0; j < entityCount[i]; j++) {
                // Player and anchor live outside the pool and keep their slots across resets.
                // Every other slot is dropped, and the pool is then marked entirely free.
                if (sprites[i][j] != null && !sprites[i][j].equals(player) && !sprites[i][j].equals(anchor)) {
                    sprites[i][j] = null;
                }
            }
        }
        for (int j = 0; j < 100; j++) {
            poolKeys[j] = -1;
            poolInUse[j] = false;
        }
    }

    public static Actor spawnSprite(int entityIndex) {
        int k = GameScreen.currentStage;
        // Takes the first free pool slot, tags it with this entity index, and fills the actor from
        // its live record.
        Actor sprite = allocatePooled(entityIndex);
        sprites[k][entityIndex] = sprite;
        sprite.load(liveData[k], offsets[k][entityIndex]);
        // Kind 5 actors in modes 6 to 9 are linked to the shared anchor, and kind 7 actors run a
        // vertical scan as soon as they spawn.
        if (sprite.kind == 5 && sprite.mode >= 6 && sprite.mode <= 9) {
            sprite.partner = anchor;
        } else if (sprite.kind == 7) {
            sprite.scanVertical(1, true);
        }
        return sprite;
    }

    public void removeSprite(int entityIndex) {
        int k = GameScreen.currentStage;
        // Writes the actor's state back into its record before releasing it, so the next spawn
        // resumes where this one left off.
        sprites[k][entityIndex].save(liveData[k], offsets[k][entityIndex]);
        if (focusSprite != null && focusSprite.equals(sprites[k][entityIndex])) {
            focusSprite = null;
        }
        sprites[k][entityIndex] = null;
        // Frees the pool slot whose key matches this entity index.
        releasePooled(entityIndex);
    }

    /**
     * With save true, writes every bound actor into the live buffer and snapshots that buffer as
     * the checkpoint. With save false, copies the checkpoint back over the live buffer and drops
     * pooled actors so they respawn from the restored records. Player and anchor are kept but are
     * not reloaded here.
     */
    public static void applyState(boolean save) {
        int k = GameScreen.currentStage;
        if (save) {
            if (anchor != null) {
                anchor.flags[3] = false;
            }
            for (int i = 0; i < entityCount[k]; i++) {
                if (sprites[k][i] != null) {
                    sprites[k][i].save(liveData[k], offsets[k][i]);
                }
            }
            System.arraycopy(liveData[k], 0, savedData[k], 0, liveData[k].length);
        } else {
            System.arraycopy(savedData[k], 0, liveData[k], 0, liveData[k].length);
            for (int i = 0; i < entityCount[k]; i++) {
                if (sprites[k][i] != null && !sprites[k][i].equals(player) && !sprites[k][i].equals(anchor)) {
                    sprites[k][i] = null;
                    releasePooled(i);
                }
            }
            if (anchor != null) {
                anchor.flags[3] = false;
            }
            focusSprite = null;
        }
    }

    public void restart() {
        int k = GameScreen.currentStage;
        for (int i = 0; i < sheets.length; i++) {
            sheets[i].bindImage();
        }
        // Both live and checkpoint buffers go back to the data as loaded, so any earlier
        // checkpoint is lost.
        System.arraycopy(pristineData[k], 0, liveData[k], 0, pristineData[k].length);
        System.arraycopy(pristineData[k], 0, savedData[k], 0, pristineData[k].length);
        anchor.reset();
        player.reset();
        player.resetPlayer();
        for (int i = 0; i < entityCount[k]; i++) {
            Actor sprite = sprites[k][i];
            if (sprite != null) {
                // Actors still bound, including the player and anchor, reload from the now
                // pristine records.
                sprite.load(liveData[k], offsets[k][i]);
            }
        }
        focusSprite = null;
        // Snaps the camera first so the visibility test below uses the final view.
        updateCamera(true);
        for (int i = 0; i < entityCount[k]; i++) {
            if (isVisible(cameraX, cameraY, i) && sprites[k][i] == null) {
                spawnSprite(i);
            }
        }
        barWidth = 0;
        trailWidth = 0;
        player.setActive(true);
    }

    public void render() {
        int i = GameScreen.currentStage;
        for (int j = 0; j < entityCount[i]; j++) {
            Actor sprite = sprites[i][j];
            // Only actors with flags[3] set are drawn.
            if (sprite != null && sprite.flags[3]) {
                sprite.renderAt(cameraX, cameraY);
            }
        }
        // Restores a full-screen clip in case actor drawing left a smaller one.
        GameScreen.screenGraphics.setClip(0, 0, 240, 320);
        GameScreen.screenGraphics.clipRect(0, 0, 240, 320);
        if (player != null && showBar) {
            drawBars();
        }
    }

    private void drawBars() {
        int x = 43;
        int y = 20;
        int height = 10;
        int totalWidth = 95;
        // Example: maxHits 7 gives 95*7/7*2 = 190 px.
        int maxWidth = totalWidth * player.maxHits / 7 * 2;
        // Integer division happens before doubling. For example, hitsLeft 3 gives 95*3 = 285, then
        // 285/7 = 40, then 80 px in red, and the rest of the bar is filled dark.
        barWidth = totalWidth * player.hitsLeft / 7 * 2;
        GameScreen.screenGraphics.setColor(16711680);
        GameScreen.screenGraphics.fillRect(x, y, barWidth, height);
        GameScreen.screenGraphics.setColor(2097152);
        GameScreen.screenGraphics.fillRect(x + barWidth, y, maxWidth - barWidth, height);
        GameScreen.screenGraphics.setColor(16777215);
        GameScreen.screenGraphics.drawRect(x - 1, y - 1, maxWidth, height);
        // The second bar is drawn only once upgrade slot 2 is above zero.
        if (Player2.upgrades[2] <= 0) {
            return;
        }
        y = 30;
        // Health is a percentage of 95 px. For example, maxHealth 100 gives 95 and health 30 gives
        // 28.
        maxWidth = totalWidth * player.maxHealth / 100;
        int healthWidth = totalWidth * player.health / 100;
        // blink the health bar when it is low
        if (GameScreen.screenState == 0 && GameScreen.frameTime % 600L > 300L && healthWidth * 10 / maxWidth < 4) {
            return;
        }
        trailWidth = healthWidth;
        GameScreen.screenGraphics.setColor(33008);
        // The filled part is anchored to the right edge, and the empty part fills from the left.
        GameScreen.screenGraphics.fillRect(x + maxWidth - trailWidth, y, trailWidth, height);
        GameScreen.screenGraphics.setColor(4128);
        GameScreen.screenGraphics.fillRect(x, y, maxWidth - trailWidth, height);
        GameScreen.screenGraphics.setColor(16777215);
        GameScreen.screenGraphics.drawRect(x - 1, y - 1, maxWidth, height);
    }

    public static Actor findPartner(Actor self) {
        int j = GameScreen.currentStage;
        // Scans from the highest index down, so when several actors overlap, the one with the
        // larger index wins.
        for (int i = entityCount[j] - 1; i >= 0; i--) {
            Actor sprite = sprites[j][i];
            if (sprite != null && sprite.flags[3] && sprite != self && (sprite.kind == 2 || sprite.kind == 6 || sprite.kind == 3 || sprite.kind == 5)) {
                if (self.hitsWith(sprite)) {
                    return sprite;
                }
            }
        }
        return null;
    }

    public static boolean canPair(Actor self) {
        int j = GameScreen.currentStage;
        for (int i = entityCount[j] - 1; i >= 0; i--) {
            Actor sprite = sprites[j][i];
            if (sprite != null && sprite.flags[3] && (sprite.kind == 6 || sprite.kind == 7 || sprite.kind == 5)) {
                // Positions are fixed-point with 8 fraction bits, so 2048 is 8 px. The other actor
                // may be anywhere above self or at most 8 px below it.
                if (self.touches(sprite) && sprite.posY - self.posY < 2048) {
                    return true;
                }
            }
        }
        return false;
    }

    public void update() {
        int i = GameScreen.currentStage;
        // For each entry, in reverse, a visible entry with no actor is spawned. An off-screen
        // actor is removed unless flags[2] keeps it or it is the player or anchor.
        for (int j = entityCount[i] - 1; j >= 0; j--) {
            Actor sprite = sprites[i][j];
            if (isVisible(cameraX, cameraY, j)) {
                if (sprite == null) {
                    sprite = spawnSprite(j);
                }
            } else if (sprite != null && !sprite.flags[2] && !sprite.equals(player) && !sprite.equals(anchor)) {
                if (sprite.kind == 7 && sprite.partner != null) {
                    // Clears the back-link so the partner does not keep pointing at a released
                    // actor.
                    sprite.partner.partner = null;
                }
                removeSprite(j);
                continue;
            }
            if (sprite != null) {
                sprite.update(cameraX, cameraY);
            }
        }
        updateCamera(false);
    }

    // true when the entity's bounds overlap the 240x320 view at the given camera position
    public boolean isVisible(int camX, int camY, int entityIndex) {
        int j = GameScreen.currentStage;
        if (camX <= bounds[j][entityIndex][2] && camY <= bounds[j][entityIndex][3]) {
            // Edges count as overlap. For example, camX 60 reaches 300, so an entity whose left
            // edge is at 300 is visible.
            if (camX + 240 >= bounds[j][entityIndex][0] && camY + 320 >= bounds[j][entityIndex][1]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * x and y are in pixels. The checked area spans 54 px down and 28 px across. Kind 7
     * extends 32 px up from its posY and kind 5 extends 44 px up.
     */
    public static boolean isBlocked(int y, int x, boolean vertical) {
        int j = GameScreen.currentStage;
        for (int i = 0; i < entityCount[j]; i++) {
            Actor sprite = sprites[j][i];
            if (sprite != null && sprite.flags[3]) {
                if (sprite.kind == 7) {
                    int spriteX = sprite.posX >> 8;
                    int spriteY = sprite.posY >> 8;
                    if (spriteY > y && spriteY - 32 < y + 54 && (!vertical && spriteX + 34 < x && spriteX + 34 > x - 28 || vertical && spriteX > x && spriteX < x + 28)) {
                        return true;
                    }
                } else if (sprite.kind == 5) {
                    int spriteX = sprite.posX >> 8;
                    int spriteY = sprite.posY >> 8;
                    if (spriteY > y && spriteY - 44 < y + 54 && (!vertical && spriteX - 12 < x && spriteX + 12 > x - 28 || vertical && spriteX + 12 > x && spriteX - 12 < x + 28)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null once all 100 slots are in use.
     */
    public static Actor allocatePooled(int entityIndex) {
        for (int i = 0; i < 100; i++) {
            if (!poolInUse[i]) {
                poolKeys[i] = (short) entityIndex;
                poolInUse[i] = true;
                pool[i].reset();
                return pool[i];
            }
        }
        return null;
    }

    public static void releasePooled(int entityIndex) {
        for (int i = 0; i < 100; i++) {
            if (poolKeys[i] == entityIndex) {
                poolInUse[i] = false;
                pool[i].reset();
                return;
            }
        }
    }

    /**
     * Gives one frame's camera step toward an offset diff, given the player speed vel in pixels.
     * When |diff| is at most |vel|, it returns diff, so the camera lands exactly. Otherwise it
     * moves 1, 2 or 4 px depending on the distance left, plus vel when the player is moving the
     * same way. For example, diff 50 with vel 3 becomes 47, steps 4, and then adds 3 to give 7.
     * Diff -10 with vel 3 gives -2.
     */
    private static int stepToward(int diff, int vel) {
        if (Math.abs(diff) > Math.abs(vel)) {
            if (vel != 0 && diff / vel > 0) {
                diff -= vel;
            }
            if (diff > 0) {
                if (diff < 8) {
                    diff = 1;
                } else if (diff < 32) {
                    diff = 2;
                } else {
                    diff = 4;
                }
                if (vel > 0) {
                    diff += vel;
                }
            } else {
                if (diff > -8) {
                    diff = -1;
                } else if (diff > -32) {
                    diff = -2;
                } else {
                    diff = -4;
                }
                if (vel < 0) {
                    diff += vel;
                }
            }
        }
        return diff;
    }

    public static void updateCamera(boolean instant) {
        int targetX = -1;
        int targetY = -1;
        // when the focus sprite is close enough, center between it and the player
        if (focusSprite != null) {
            // Distances are in pixels. The focus view applies only while both actors fit within
            // 180x240 px of each other.
            int dx = player.posX - focusSprite.posX >> 8;
            int dy = player.posY - focusSprite.posY >> 8;
            if (dx < 0) dx = -dx;
            if (dy < 0) dy = -dy;
            if (dx < 180 && dy < 240) {
                // Targets are offsets from the current camera, and 120 and 160 centre the point on
                // screen. The vertical point is the middle of the player's hit box.
                targetX = ((player.posX + focusSprite.posX) / 2 >> 8) - 120 - cameraX;
                targetY = ((player.posY + focusSprite.posY) / 2 >> 8) + (player.getHitBox()[3] + player.getHitBox()[1]) / 2 - 160 - cameraY;
            } else {
                targetX = -1;
                targetY = -1;
            }
        }
        if (targetX == -1) {
            // -1 marks that no focus target was chosen, so the camera follows the player shifted
            // by the look-ahead values.
            targetX = (player.posX >> 8) - 120 + (Player2.lookAheadX - cameraX);
            targetY = (player.posY >> 8) + (player.getHitBox()[3] + player.getHitBox()[1]) / 2 - 160 + (Player2.lookAheadY - cameraY);
        }
        if (instant) {
            // An instant move jumps straight to the target and flags the map for a full redraw.
            GameScreen.mapDirty = true;
            cameraX += targetX;
            cameraY += targetY;
        } else if (!Player2.skipCameraStep) {
            cameraX += stepToward(targetX, player.velX >> 8);
            cameraY += stepToward(targetY, player.velY >> 8);
            if (shakeTicks > 0) {
                // Shake moves the view 8 px up or down on alternate frames until shakeTicks
                // reaches zero.
                cameraY += shakeTicks % 2 == 1 ? 8 : -8;
                shakeTicks--;
            }
        }
        int i = GameScreen.currentStage;
        if (cameraX < 0) cameraX = 0;
        // Clamps so the 240x320 view stays within the map's pixel size.
        if (cameraX > GameScreen.mapWidths[i] * GameScreen.tileWidth - 240) cameraX = GameScreen.mapWidths[i] * GameScreen.tileWidth - 240;
        if (cameraY < 0) cameraY = 0;
        if (cameraY > GameScreen.mapHeights[i] * GameScreen.tileHeight - 320) cameraY = GameScreen.mapHeights[i] * GameScreen.tileHeight - 320;
    }
}
