/*
 * Checks the hero's moves on the stage 0 map. Phone.hero places the hero, frames run with keys
 * held, and the tests assert modes, states, flags and positions, with positions given in pixels
 * shifted left by 8. Expected heights come from the 16 px grid, as in 287 = 18 × 16 − 1 above the
 * ground row 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The hero's moves on the first stage: ground at row 18, a low wall at columns 10 to 12. */
public class HeroTest extends Phone {

    /**
     * RIGHT gives state 1 with flags[0] false. On release the state is 0 with at most 3 px more
     * travel, and LEFT sets flags[0] and moves the hero back.
     */
    @Test
    public void walksTurnsAndStops() throws Exception {
        stage(0);
        Player2 hero = hero(330, 270);
        play(6, RIGHT);
        assertEquals(1, hero.currentState);
        assertFalse(hero.flags[0]);
        int x = hero.posX;
        assertTrue(x > 330 << 8);
        play(2);
        assertEquals(0, hero.currentState);
        play(3);
        assertTrue(hero.posX - x <= 3 << 8);
        x = hero.posX;
        play(3, LEFT);
        assertTrue(hero.flags[0]);
        assertTrue(hero.posX < x);
    }

    /**
     * UP gives mode 3. Within 40 frames mode 9 and then mode 4 must appear, and the top must pass
     * y 240, 47 px above the landing height. The hero ends in state 0 at 287.
     */
    @Test
    public void jumpsFallsAndLands() throws Exception {
        stage(0);
        Player2 hero = hero(330, 270);
        play(1, UP);
        assertEquals(3, hero.mode);
        int top = hero.posY;
        boolean fell = false;
        boolean landed = false;
        for (int i = 0; i < 40; i++) {
            play(1);
            top = Math.min(top, hero.posY);
            fell |= hero.mode == 9;
            landed |= fell && hero.mode == 4;
        }
        assertTrue(fell && landed);
        assertEquals(0, hero.currentState);
        assertEquals(287 << 8, hero.posY);
        assertTrue(top < 240 << 8);
    }

    /**
     * From x 232 the walk right stops at exactly 250 with blockRight at least 3.
     */
    @Test
    public void wallsAndCeilingsStopTheHero() throws Exception {
        stage(0);
        Player2 hero = hero(232, 270);
        play(10, RIGHT);
        assertEquals(250 << 8, hero.posX);
        assertTrue(hero.blockRight >= 3);
        // High up in the air, rising into the map's top row of tiles.
        hero.posX = 600 << 8;
        hero.posY = 60 << 8;
        hero.setMode(3, 1);
        play(2);
        assertEquals(43 << 8, hero.posY);
        play(1);
        assertTrue(hero.posY > 43 << 8);
    }

    /**
     * From (150, 250) the hero settles in mode 7, where FIRE negates lookAheadY. UP gives mode 8
     * and, 14 frames on, mode 0 at 255 = 16 × 16 − 1, while DOWN gives mode 9 and a fall to 287.
     */
    @Test
    public void catchesALedgeFallingThenClimbsUpOrLetsGo() throws Exception {
        stage(0);
        Player2 hero = hero(150, 250);
        assertEquals(7, hero.mode);
        int look = Player2.lookAheadY;
        play(1, FIRE);
        assertEquals(-look, Player2.lookAheadY);
        play(1, UP);
        assertEquals(8, hero.mode);
        play(14);
        assertEquals(0, hero.mode);
        assertEquals(255 << 8, hero.posY);

        hero(150, 250);
        assertEquals(7, hero.mode);
        play(1, DOWN);
        assertEquals(9, hero.mode);
        play(20);
        assertEquals(287 << 8, hero.posY);
    }

    /**
     * From x 130 the climb is mode 8 up to 255. From x 230 UP gives mode 2, then mode 7 at 239 =
     * 15 × 16 − 1.
     */
    @Test
    public void climbsALowWallAndJumpsUpToAHigherLedge() throws Exception {
        stage(0);
        Player2 hero = hero(130, 270);
        play(8, RIGHT);
        play(2);
        play(1, UP);
        assertEquals(8, hero.mode);
        play(6);
        assertEquals(255 << 8, hero.posY);

        hero(230, 270);
        play(8, RIGHT);
        play(2);
        play(1, UP);
        assertEquals(2, hero.mode);
        play(1);
        assertEquals(7, hero.mode);
        assertEquals(239 << 8, hero.posY);
        // The last free pixel before the block at column 16, then tryStepUp's 2 px.
        assertEquals(16 * 16 - 1 + 2 << 8, hero.posX);
    }

    /**
     * DOWN at the edge gives mode 14 and sets flags[0]; eight frames later the hero is in mode 7
     * at 223 = 14 × 16 − 1.
     */
    @Test
    public void climbsDownFromAnEdgeToHang() throws Exception {
        stage(0);
        Player2 hero = hero(420, 200);
        play(4, RIGHT);
        play(1);
        play(1, DOWN);
        assertEquals(14, hero.mode);
        assertTrue(hero.flags[0]);
        play(8);
        assertEquals(7, hero.mode);
        assertEquals(223 << 8, hero.posY);
    }

    /**
     * RIGHT is set to 3 by hand, and play keeps that value. With upgrade 4 this gives mode 6 at
     * exactly 6 px a frame, 3 × 6 << 8 over three frames, and it costs health. At health 11 or
     * without the upgrade the result is mode 1, and RIGHT is expected at 2.
     */
    @Test
    public void dashesOnADoubleTapWithTheUpgradeAndHealth() throws Exception {
        stage(0, 4);
        Player2 hero = hero(330, 270);
        GameScreen.keyState[RIGHT] = 3;
        play(1, RIGHT);
        assertEquals(6, hero.mode);
        int x = hero.posX;
        play(3, RIGHT);
        assertEquals(x + (3 * 6 << 8), hero.posX);
        assertTrue(hero.health < hero.maxHealth);

        play(5);
        hero.health = 11;
        GameScreen.keyState[RIGHT] = 3;
        play(1, RIGHT);
        assertEquals(1, hero.mode);
        assertEquals(2, GameScreen.keyState[RIGHT]);

        stage(0);
        hero(330, 270);
        GameScreen.keyState[RIGHT] = 3;
        play(1, RIGHT);
        assertEquals(1, hero.mode);
    }

    /** Jumps from the ground against the stage's left wall, then presses UP there. */
    private static Player2 jumpAgainstTheLeftWall() throws Exception {
        Player2 hero = hero(40, 270);
        play(2, LEFT);
        // UP is new on the first of these frames and held after it. The next call zeroes UP, so
        // the last UP is a fresh press.
        play(3, LEFT, UP);
        play(2, LEFT);
        play(1, UP);
        return hero;
    }

    /**
     * With upgrade 3 this gives mode 13, clears flags[0] and costs over 20 health, then mode 15
     * moving right and up. Without the upgrade the hero stays in mode 3.
     */
    @Test
    public void springsOffAWallWithTheShield() throws Exception {
        stage(0, 3);
        Player2 hero = jumpAgainstTheLeftWall();
        assertEquals(13, hero.mode);
        assertFalse(hero.flags[0]);
        assertTrue(hero.health < hero.maxHealth - 20);
        play(6);
        assertEquals(15, hero.mode);
        assertTrue(hero.velX > 0 && hero.velY < 0);

        stage(0);
        jumpAgainstTheLeftWall();
        assertEquals(3, hero.mode);
    }

    /**
     * With upgrade 1, FIRE gives mode 5 and a non-empty attack box within six frames; without it
     * the hero stays in mode 0.
     */
    @Test
    public void attacksOnlyWithTheBlade() throws Exception {
        stage(0, 1);
        Player2 hero = hero(330, 270);
        play(1, FIRE);
        assertEquals(5, hero.mode);
        boolean reached = false;
        for (int i = 0; i < 6; i++) {
            play(1);
            reached |= hero.getAttackBox()[2] > 0;
        }
        assertTrue(reached);

        stage(0);
        hero(330, 270);
        play(1, FIRE);
        assertEquals(0, hero.mode);
    }

    /**
     * The first hit lands while hero lets the hero settle. A second hit, with mode 10, is expected
     * only after the remaining cooldown.
     */
    @Test
    public void spikesHurtThenTheHeroBlinksUntilTheCooldownEnds() throws Exception {
        stage(0);
        Player2 hero = hero(505, 250);
        assertEquals(2, hero.hitsLeft);
        assertEquals(1, GameScreen.hitCount);
        assertTrue(hero.cooldown > 0);
        play(hero.cooldown - 1);
        assertEquals(2, hero.hitsLeft);
        play(2);
        assertEquals(1, hero.hitsLeft);
        assertEquals(10, hero.mode);
    }

    @Test
    public void patrolHurtsWithoutTurningTheHero() throws Exception {
        stage(0);
        Player2 hero = hero(616, 270);
        assertEquals(2, hero.hitsLeft);
        assertFalse(hero.flags[0]);
    }

    /**
     * After 30 damage and ten frames, health must sit 20 below maxHealth.
     */
    @Test
    public void healthRefills() throws Exception {
        stage(0);
        Player2 hero = hero(330, 270);
        hero.takeDamage(30);
        play(10);
        assertEquals(hero.maxHealth - 20, hero.health);
    }

    /**
     * Each death forces hitsLeft to 1 and sends event 3 from the first kind-4 sprite. After 30
     * frames, deaths 1 to 3 respawn at rangeMin with 3 hits, attempts one higher and flags[3] set
     * on slot [0][2], and the fourth death ends on screen 4.
     */
    @Test
    public void diesRespawnsWithTheStageAsSavedAndEndsAfterTheFourthDeath() throws Exception {
        stage(0);
        Player2 hero = LevelScene.player;
        int spawnX = hero.rangeMin;
        hero(56, 270);
        Actor blade = LevelScene.sprites[0][2];
        assertFalse(blade.flags[3]);
        for (int death = 1; death <= 4; death++) {
            hero.hitsLeft = 1;
            hero.onEvent(3, sprite(4));
            assertEquals(12, hero.mode);
            play(30);
            if (death < 4) {
                assertEquals(spawnX, hero.posX);
                assertEquals(3, hero.hitsLeft);
                assertEquals(death + 1, hero.attempts);
                assertTrue(LevelScene.sprites[0][2].flags[3]);
            }
        }
        assertEquals(4, GameScreen.screenState);
    }
}
