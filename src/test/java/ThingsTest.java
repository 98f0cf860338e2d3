/*
 * Plays the shipped stages frame by frame through Phone's helpers and checks how single sprites
 * behave, by reading their mode, flags, position and hit count and those of the hero. The helper
 * until plays frames until a sprite reaches a mode and fails when the frame limit runs out first.
 * The helper beside moves a sprite to a whole-pixel offset from the hero. Several tests set state
 * directly (setMode, setFacing, cooldown, hitsLeft, storyOn) before pressing FIRE or a direction,
 * and they reset storyIndex to -1 after reading it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Enemies, walkers, crates, plates, rocks and pick-ups as the shipped stages place them. */
public class ThingsTest extends Phone {

    /** Plays until the sprite is in the mode, at most a number of frames. */
    private static void until(Actor sprite, int mode, int frames) throws Exception {
        // The loop stops once the mode matches, so no frame is played if it already does; the
        // assert fails the test when the limit is used up first.
        for (int i = 0; i < frames && sprite.mode != mode; i++) {
            play(1);
        }
        assertEquals(mode, sprite.mode);
    }

    /** Places a sprite beside the hero, its centre at the hero's mid height. */
    private static void beside(Actor sprite, int dx, int dy) {
        // Whole pixels are shifted into the 8-bit fixed-point position: a dx of 30 adds 7680.
        sprite.posX = LevelScene.player.posX + (dx << 8);
        sprite.posY = LevelScene.player.posY + (dy << 8);
    }

    @Test
    public void flyingEnemySpotsDashesHurtsFliesOffAndFallsAfterTwoHits() throws Exception {
        stage(2, 1);
        Actor enemy = sprite(8);
        assertEquals(3, enemy.mode);
        Player2 hero = LevelScene.player;
        // Putting the hero at x 160 for one frame takes the enemy from mode 3 to 4 and sets its
        // flag 2.
        hero.posX = 160 << 8;
        play(1);
        assertEquals(4, enemy.mode);
        assertTrue(enemy.flags[2]);
        until(enemy, 0, 20);
        play(1);
        // One frame after mode 0 the level's focusSprite is this enemy.
        assertSame(enemy, LevelScene.focusSprite);
        until(enemy, 6, 30);
        // Reaching mode 6 has cost the hero a hit, leaving 2, and has cleared its flag 0.
        assertEquals(2, hero.hitsLeft);
        assertFalse(hero.flags[0]);
        // It flies off away from the hero, who is on its left.
        int x = enemy.posX;
        play(1);
        // 1536 is 6 << 8, a move of 6 pixels to the right in one frame.
        assertEquals(x + 1536, enemy.posX);

        play(31);
        until(enemy, 0, 30);
        // 30 pixels right and 13 up from the hero, one FIRE frame and two more put the enemy in
        // mode 2 with one hit left.
        beside(enemy, 30, -13);
        play(1, FIRE);
        play(2);
        assertEquals(2, enemy.mode);
        assertEquals(1, enemy.hitsLeft);
        until(enemy, 1, 20);
        // The second hit is set up at 42 pixels with the mode forced to 1; it ends in mode 5 and
        // clears focusSprite.
        beside(enemy, 42, -13);
        enemy.setMode(1, 1);
        play(1, FIRE);
        play(2);
        assertEquals(5, enemy.mode);
        assertNull(LevelScene.focusSprite);
        play(15);
        assertFalse(enemy.flags[3]);
    }

    @Test
    public void walkerTurnsAtTheLedgeAndTheWallThenStompsAndShakesNearTheHero() throws Exception {
        stage(2);
        hero(420, 270);
        Actor walker = sprite(5);
        assertFalse(walker.flags[0]);
        // A limit of 1 requires mode 3 after at most one frame.
        until(walker, 3, 1);
        int right = 0;
        // Keeps the furthest pixel x reached before flag 0 sets.
        for (int i = 0; i < 100 && !walker.flags[0]; i++) {
            play(1);
            right = Math.max(right, walker.posX >> 8);
        }
        assertTrue(walker.flags[0]);
        // right + 11 must stay below 43 * 16 + 8 = 696.
        assertTrue(right + 11 < 43 * 16 + 8);
        for (int i = 0; i < 100 && walker.flags[0]; i++) {
            play(1);
        }
        // On the way back, x less 12 has to end at or below 31 * 16 + 2 = 498.
        assertTrue((walker.posX >> 8) - 12 <= 31 * 16 + 2);
        // + binds before >>, so this is (posX + 20480) >> 8, the walker's pixel x plus 80.
        hero(walker.posX + (80 << 8) >> 8, 270);
        until(walker, 0, 60);
        int shake = 0;
        // shakeTicks is sampled each frame and the peak is kept, since a single late reading could
        // miss a short shake.
        for (int i = 0; i < 20; i++) {
            play(1);
            shake = Math.max(shake, LevelScene.shakeTicks);
        }
        assertTrue(shake > 0);
    }

    @Test
    public void walkerTakesFourHitsThenStartsItsStoryAndIsGone() throws Exception {
        stage(2, 1);
        Player2 hero = hero(520, 270);
        Actor walker = sprite(5);
        GameScreen.storyOn = 1;
        // Each round sets mode 2, setFacing(true) and a spot 30 pixels right; one FIRE frame and
        // three more remove one hit, leaving 3, 2, 1 and then 0.
        for (int hit = 1; hit <= 4; hit++) {
            walker.setMode(2, 1);
            walker.setFacing(true);
            beside(walker, 30, 0);
            play(1, FIRE);
            play(3);
            assertEquals(4 - hit, walker.hitsLeft);
            play(20);
            // Cooldown and hits are reset so that each round starts the same way.
            hero.cooldown = 0;
            hero.hitsLeft = 3;
        }
        until(walker, 5, 30);
        // With storyOn at 1 the fourth hit leads to storyIndex 9.
        assertEquals(9, GameScreen.storyIndex);
        GameScreen.storyIndex = -1;
        play(12);
        assertFalse(walker.flags[3]);
    }

    @Test
    public void walkerFromTheFourthStageChasesTheHeroInItsRowAndTakesSixHits() throws Exception {
        stage(3);
        Player2 hero = hero(500, 340);
        // Entity 5 of stage 3 is read straight from sprites, not through sprite().
        Actor walker = LevelScene.sprites[3][5];
        assertEquals(6, walker.hitsLeft);
        assertEquals(1, walker.mode);
        int x = walker.posX;
        play(3);
        assertFalse(walker.flags[0]);
        // In three frames the walker moves right but stays left of the hero.
        assertTrue(walker.posX > x && walker.posX < hero.posX);
    }

    @Test
    public void walkerKeepsTheHeroFromWalkingThrough() throws Exception {
        stage(2);
        Player2 hero = hero(520, 270);
        Actor walker = sprite(5);
        walker.setMode(2, 1);
        walker.setFacing(true);
        beside(walker, 20, 0);
        play(2, RIGHT);
        // - binds before <<, so the limit is the walker's x plus (hitBox[0] - hero hitBox[2])
        // pixels in fixed point.
        assertTrue(hero.posX <= walker.posX + (walker.hitBox[0] - hero.getHitBox()[2] << 8));
    }

    @Test
    public void throwerThrowsTheAnchorThatHitsOrFliesBackWhenStruck() throws Exception {
        stage(3, 1);
        Player2 hero = hero(690, 250);
        Actor thrower = LevelScene.sprites[3][0];
        Actor anchor = LevelScene.anchor;
        // The anchor must reach mode 10 with flag 3 set and velX below 0, then mode 11 with the
        // hero down to 2 hits.
        until(anchor, 10, 40);
        assertTrue(anchor.flags[3]);
        assertTrue(anchor.velX < 0);
        until(anchor, 11, 40);
        assertEquals(2, hero.hitsLeft);

        play(40);
        // After 40 frames and a zero cooldown, the hero is ready for the second throw.
        hero.cooldown = 0;
        until(anchor, 10, 60);
        // (anchor.posX - hero.posX) >> 8 is the pixel gap; frames run until it is 40 or less.
        while ((anchor.posX - hero.posX >> 8) > 40) {
            play(1);
        }
        play(1, FIRE);
        play(4);
        // After the strike velX is positive, and the anchor's return leaves the thrower in mode 12
        // with 5 hits.
        assertTrue(anchor.velX > 0);
        until(anchor, 11, 30);
        assertEquals(5, thrower.hitsLeft);
        assertEquals(12, thrower.mode);
    }

    @Test
    public void crateIsClimbedAsThePartnerAndBreaksToReleaseItsPickUp() throws Exception {
        stage(1, 1);
        Player2 hero = hero(300, 340);
        Actor crate = sprite(7);
        // Eight frames right and two idle leave the crate as hero.partner.
        play(8, RIGHT);
        play(2);
        assertSame(crate, hero.partner);
        // UP puts the hero in mode 8; six frames later its y is 31 pixels above the crate's and
        // blockDown is 2.
        play(1, UP);
        assertEquals(8, hero.mode);
        play(6);
        assertEquals(crate.posY - (31 << 8), hero.posY);
        assertEquals(2, hero.blockDown);

        // The hero is placed again for the breaking half.
        hero(300, 340);
        play(8, RIGHT);
        play(2);
        play(1, FIRE);
        play(3);
        assertEquals(2, crate.mode);
        Actor held = LevelScene.sprites[1][5];
        assertTrue(held.flags[3]);
        // 31 << 7 is half of 31 pixels in fixed point, so the held sprite sits 15.5 pixels right
        // of the crate's x.
        assertEquals(crate.posX + (31 << 7), held.posX);
        play(12);
        assertFalse(crate.flags[3]);
        play(10, RIGHT);
        assertFalse(held.flags[3]);
        // Walking over the released pick-up raises maxHits to 4.
        assertEquals(4, hero.maxHits);
    }

    @Test
    public void crateWithNoGroundBelowGoesToModeOne() throws Exception {
        stage(1);
        hero(300, 340);
        Actor crate = sprite(7);
        // Clearing blockDown before a frame puts the crate in mode 1.
        crate.blockDown = 0;
        play(1);
        assertEquals(1, crate.mode);
    }

    @Test
    public void plateRearmsTheWaitingRockThatFallsLandsAndWaitsAgain() throws Exception {
        stage(1);
        hero(140, 340);
        Actor rock = sprite(2);
        // The rock goes through modes 3, 1 and 2 in turn and ends at its rangeMax y.
        until(rock, 3, 20);
        until(rock, 1, 30);
        until(rock, 2, 20);
        assertEquals(rock.rangeMax, rock.posY);
        Actor plate = sprite(1);
        // With the hero at 184 the plate is in mode 1 and the rock returns to mode 3; at 140 the
        // plate is back in mode 0.
        Player2 hero = hero(184, 340);
        assertEquals(1, plate.mode);
        until(rock, 3, 20);
        hero(140, 340);
        assertEquals(0, plate.mode);
    }

    @Test
    public void fallingRockHurtsTheHeroBelowAndOneWithoutArgumentVanishes() throws Exception {
        stage(1);
        Player2 hero = hero(216, 340);
        // A hero at 216 has lost a hit by the time the rock reaches mode 1.
        until(sprite(2), 1, 40);
        assertEquals(2, hero.hitsLeft);

        stage(2);
        hero(376, 270);
        Actor rock = sprite(2);
        // On stage 2 this rock clears its flag 3 within 10 frames of reaching mode 1.
        until(rock, 1, 40);
        play(10);
        assertFalse(rock.flags[3]);
    }

    @Test
    public void pickUpsGiveStoriesExtraHitsUpgradesAndTheExit() throws Exception {
        stage(1);
        GameScreen.storyOn = 1;
        hero(72, 340);
        // With storyOn at 1, placing the hero at 72 sets storyIndex to 5.
        assertEquals(5, GameScreen.storyIndex);
        GameScreen.storyIndex = -1;

        Player2 hero = hero(600, 340);
        Actor extra = sprite(9);
        // The loop plays no frames; it takes entity 7 of stage 1 as the extra hit once its mode
        // reads 7.
        while (extra.mode != 7) {
            extra = LevelScene.sprites[1][7];
        }
        assertTrue(extra.flags[3]);
        // Hits are set to 2 so the pick-up is taken: one frame raises them to 3 and clears its
        // flag 3.
        hero.hitsLeft = 2;
        play(1);
        assertEquals(3, hero.hitsLeft);
        assertFalse(extra.flags[3]);

        // At 648 the hero gets story 7 and maxHealth 100, and takeUpgrade(5) then returns false.
        hero(648, 340);
        assertEquals(7, GameScreen.storyIndex);
        assertEquals(100, hero.maxHealth);
        GameScreen.storyIndex = -1;
        assertFalse(hero.takeUpgrade(5));

        // At 776 the screen state becomes 3.
        hero(776, 340);
        assertEquals(3, GameScreen.screenState);
    }

    @Test
    public void upgradeOfTypeZeroRefillsTheHits() throws Exception {
        Player2 hero = stage(2);
        hero.hitsLeft = 1;
        // A hero at 104 with one hit left is refilled to 3, and entity 4 of stage 2 is gone.
        hero(104, 270);
        assertEquals(3, hero.hitsLeft);
        assertFalse(LevelScene.sprites[2][4].flags[3]);
    }

    @Test
    public void extraHitIsRefusedWhileHitsAreFull() throws Exception {
        stage(1);
        Player2 hero = hero(600, 340);
        // With hits already at 3, entity 7 stays active.
        assertEquals(3, hero.hitsLeft);
        assertTrue(LevelScene.sprites[1][7].flags[3]);
    }

    @Test
    public void storyPickUpStartsNothingWithTheStorySwitchOff() throws Exception {
        stage(1);
        // storyOn is not set here, so 20 frames at 72 leave storyIndex at -1.
        hero(72, 340);
        play(20);
        assertEquals(-1, GameScreen.storyIndex);
    }
}
