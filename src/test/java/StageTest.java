/*
 * Drives the game through the Phone base's helpers and checks the state LevelScene and GameScreen
 * are left in: the six stages' maps and entity tables, the camera as the hero moves, the widths of
 * the status bars, how SpriteSheet.drawFrame turns a tile, and that the sprite pool's in-use flags
 * match the live sprites. The bar tests put a Recorder in GameScreen.screenGraphics around one
 * render and read back only its fillRect calls. The drawing test puts in the screen and direct
 * graphics of an offscreen image and reads its pixels. Each test restores the swapped graphics in
 * a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/** Stage loading, LevelScene's camera, bars and sprite pool, and drawing sprite parts. */
public class StageTest extends Phone {

    /** Records the filled rectangles, each as x, width and colour. */
    static class Recorder extends Graphics {
        /**
         * Each entry holds x, y, width and the colour current at the call; width() reads index 1
         * as y, index 2 as width and index 3 as colour.
         */
        final List<int[]> fills = new ArrayList<int[]>();
        /**
         * Last colour given to setColor; it is 0 until a call sets it.
         */
        private int color;

        public void setColor(int rgb) {
            this.color = rgb;
        }

        public void fillRect(int x, int y, int width, int height) {
            fills.add(new int[] {x, y, width, this.color});
        }

        /**
         * Clips, outlines and images leave no record, so only fills can be checked.
         */
        public void setClip(int x, int y, int width, int height) {
        }

        public void clipRect(int x, int y, int width, int height) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        /**
         * Sums the widths of the fills at row y in colour rgb, so a bar drawn in several pieces
         * counts as one total; fills of width 30 and 20 at y 20 in that colour give 50, and a fill
         * at another row or in another colour adds 0.
         */
        int width(int y, int rgb) {
            int sum = 0;
            for (int[] fill : fills) {
                sum += fill[1] == y && fill[3] == rgb ? fill[2] : 0;
            }
            return sum;
        }
    }

    /**
     * The finally puts the real screen graphics back even if render throws, so later tests do not
     * draw into this Recorder.
     */
    private static Recorder bars() {
        Graphics screen = GameScreen.screenGraphics;
        Recorder recorder = new Recorder();
        GameScreen.screenGraphics = recorder;
        try {
            GameScreen.level.render();
        } finally {
            GameScreen.screenGraphics = screen;
        }
        return recorder;
    }

    @Test
    public void everyStageLoadsItsMapAndEntitiesAndSpawnsWhatIsInView() throws Exception {
        // Indexes 0 to 5 each go through stage(n), whose returned hero is checked at the end of
        // the round.
        for (int n = 0; n < 6; n++) {
            Player2 hero = stage(n);
            assertTrue(GameScreen.mapWidths[n] >= 15 && GameScreen.mapHeights[n] >= 20);
            // Column -1, left of the map, has to report tile type 3.
            assertEquals(3, GameScreen.tileType(-1, 0));
            boolean exit = false;
            for (int i = 0; i < LevelScene.entityCount[n]; i++) {
                int at = LevelScene.offsets[n][i];
                // Entity i's record starts at offsets[n][i] in liveData; a stage passes only if
                // some record holds 9 at offset 2 and 6 at offset 3.
                exit |= LevelScene.liveData[n][at + 2] == 9 && LevelScene.liveData[n][at + 3] == 6;
                // Only entities visible from the current camera must already have a sprite; the
                // others may still be null.
                if (GameScreen.level.isVisible(LevelScene.cameraX, LevelScene.cameraY, i)) {
                    assertNotNull(LevelScene.sprites[n][i]);
                }
            }
            assertTrue(exit);
            assertTrue(hero.flags[3]);
            // posX is fixed point with 8 fraction bits, so >> 8 gives pixels; the hero's screen x
            // has to lie in 0 to 239.
            int x = (hero.posX >> 8) - LevelScene.cameraX;
            assertTrue(x >= 0 && x < 240);
        }
    }

    @Test
    public void cameraSnapsLooksAheadFollowsStaysInsideAndShakes() throws Exception {
        stage(1);
        Player2 hero = hero(300, 340);
        // Expected x is the hero's 300, less half of 240, plus a 60-pixel look-ahead: 300 - 120 +
        // 60 = 240.
        assertEquals(300 - 120 + 60, LevelScene.cameraX);
        // Expected y is 24 rows of 16 pixels less 320: 384 - 320 = 64, the same y the later
        // asserts expect.
        assertEquals(24 * 16 - 320, LevelScene.cameraY);
        play(2, LEFT);
        int x = LevelScene.cameraX;
        // Two frames walking left move the camera off 240 but not as far as 180.
        assertTrue(x < 240 && x > 180);
        play(40, LEFT);
        // Forty more frames left bring x down to 0, where it stays.
        assertEquals(0, LevelScene.cameraX);
        assertEquals(64, LevelScene.cameraY);
        LevelScene.shakeTicks = 2;
        play(1);
        // With shakeTicks at 2, one frame sets y to 64 + 4 - 8 = 60; the next frame puts it back
        // at 64 and leaves shakeTicks at 0.
        assertEquals(64 + 4 - 8, LevelScene.cameraY);
        play(1);
        assertEquals(64, LevelScene.cameraY);
        assertEquals(0, LevelScene.shakeTicks);
        assertTrue(hero.posX > 0);
    }

    @Test
    public void hitsGaugeFillsItsWholeOutline() throws Exception {
        Player2 hero = stage(0);
        hero.hitsLeft = 1;
        Recorder drawn = bars();
        // Integer division runs left to right: a maxHits of 3 gives 285 / 7 = 40, then 80.
        int full = 95 * hero.maxHits / 7 * 2;
        // With one hit left the row at y 20 is split between two colours, whose widths together
        // must make up the full outline.
        assertEquals(full, drawn.width(20, 16711680) + drawn.width(20, 2097152));
    }

    @Test
    public void healthBarShowsWithItsUpgradeAndBlinksWhenLow() throws Exception {
        Player2 hero = stage(0);
        // Before upgrade 2 is set, nothing at y 30 is drawn in this colour.
        assertEquals(0, bars().width(30, 33008));
        Player2.upgrades[2] = 1;
        hero.health = hero.maxHealth;
        // frameTime is fixed so the blink phase is known: at 1000 a full bar shows.
        GameScreen.frameTime = 1000;
        assertTrue(bars().width(30, 33008) > 0);
        hero.health = hero.maxHealth / 4;
        // At a quarter of maxHealth and the same frameTime the bar is hidden; at 1200 it shows
        // again.
        assertEquals(0, bars().width(30, 33008));
        GameScreen.frameTime = 1200;
        assertTrue(bars().width(30, 33008) > 0);
    }

    @Test
    public void partsWithTheSwapBitAreDrawnTurnedAlsoWhenMirrored() throws Exception {
        start();
        SpriteSheet sheet = new SpriteSheet();
        // A 2x2 tile: red, green over blue, white.
        int[] tile = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF};
        sheet.image = Image.createRGBImage(tile, 2, 2, false);
        sheet.tileTable = new byte[] {0, 0, 2, 2};
        sheet.frames = new byte[][] {{0, 4, 0, 0}};
        Image screen = Image.createImage(40, 20);
        Graphics graphics = GameScreen.screenGraphics;
        DirectGraphics direct = GameScreen.directGraphics;
        GameScreen.screenGraphics = screen.getGraphics();
        GameScreen.directGraphics = DirectUtils.getDirectGraphics(GameScreen.screenGraphics);
        try {
            // Frame 0 is drawn once plain at 10, 10 and once mirrored at 20, 10.
            sheet.drawFrame(10, 10, false, false, 0);
            sheet.drawFrame(20, 10, true, false, 0);
        } finally {
            GameScreen.screenGraphics = graphics;
            GameScreen.directGraphics = direct;
        }
        int[] turned = new int[4];
        // The plain frame is read back at x 8, the mirrored one at x 20.
        screen.getRGB(turned, 0, 2, 8, 10, 2, 2);
        // The tile turned a quarter clockwise: blue, red over white, green.
        assertArrayEquals(new int[] {0xFF0000FF, 0xFFFF0000, 0xFFFFFFFF, 0xFF00FF00}, turned);
        int[] mirrored = new int[4];
        screen.getRGB(mirrored, 0, 2, 20, 10, 2, 2);
        // The clockwise turn mirrored left to right: red, blue over green, white, which is the
        // tile's transpose.
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF, 0xFF00FF00, 0xFFFFFFFF}, mirrored);
    }

    @Test
    public void respawnsFreeThePoolSlotsOfTheDroppedSprites() throws Exception {
        stage(0);
        hero(24, 270);
        // Each of the 120 rounds calls applyState(false) and then plays one frame.
        for (int death = 0; death < 120; death++) {
            LevelScene.applyState(false);
            play(1);
        }
        int used = 0;
        int live = 0;
        for (int i = 0; i < 100; i++) {
            used += LevelScene.poolInUse[i] ? 1 : 0;
        }
        for (Actor sprite : LevelScene.sprites[0]) {
            // The player object is left out, so the count covers only stage 0's other non-null
            // sprites.
            live += sprite != null && sprite != LevelScene.player ? 1 : 0;
        }
        // Every slot in use must match one live sprite, and at least one slot has to remain in
        // use.
        assertEquals(live, used);
        assertFalse(used == 0);
    }
}
