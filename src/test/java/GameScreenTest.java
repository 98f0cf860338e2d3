/*
 * Drives GameScreen on Phone's shared emulator, running frames by calling step with a test clock
 * and writing key states straight into GameScreen.keyState. The screen and its static state are
 * shared, so each test first sets the screen, story switch, upgrades or save it needs. One test
 * runs the real MIDlet thread and then restores Phone's MIDlet and screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet, the screens around the stages, the keys, the story and the save. */
public class GameScreenTest extends Phone {

    /**
     * The first step sees the key at 1 and turns it to 2. The key is then zeroed and a second step
     * runs with no key, which also loads a stage if the first step set screenState to 2.
     */
    private static void press(GameScreen screen, int key) throws Exception {
        GameScreen.keyState[key] = 1;
        screen.step(time += 50);
        GameScreen.keyState[key] = 0;
        screen.step(time += 50);
    }

    /**
     * Deleting the store makes the next writeSave add the first record.
     */
    private static void clearSave() throws Exception {
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
            // no save yet
        }
    }

    /**
     * UP wraps the title menu from 0 to (0 + 3) % 4 = 3, and FIRE there stops the loop, so
     * frameTime stops changing; one saved record is expected afterwards. The wait loop allows up
     * to 100 × 20 ms for the screen to show and a first frame to run.
     */
    @Test
    public void startShowsTheGameWhoseLoopRunsTheTitleUntilExitWritesTheSave() throws Exception {
        GameScreen tests = start();
        MainMidlet midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        clearSave();
        GameScreen.screenState = 1;
        GameScreen.frameTime = 0;
        MainMidlet.game = null;
        try {
            midlet.startApp();
            GameScreen game = MainMidlet.game;
            for (int i = 0; i < 100 && (GameScreen.frameTime == 0 || MainMidlet.display.getCurrent() == null); i++) {
                Thread.sleep(20);
            }
            assertSame(game, MainMidlet.display.getCurrent());
            assertTrue(GameScreen.frameTime > 0);
            assertEquals(1, GameScreen.screenState);
            int[] keys = {Canvas.UP, Canvas.FIRE};
            // Each key stays down 150 ms, longer than one 50 ms frame.
            for (int key : keys) {
                game.keyPressed(game.getKeyCode(key));
                Thread.sleep(150);
                game.keyReleased(game.getKeyCode(key));
                Thread.sleep(150);
            }
            long frame = GameScreen.frameTime;
            Thread.sleep(200);
            assertEquals(frame, GameScreen.frameTime);
            assertEquals(1, RecordStore.openRecordStore("save", false).getNumRecords());
        } finally {
            // Later tests use Phone's MIDlet and screen again.
            MIDletBridge.setCurrentMIDlet(midlet);
            MainMidlet.game = tests;
        }
    }

    /**
     * From entry 0, DOWN twice reaches 2, where each FIRE flips storyOn. UP back to 1 and FIRE
     * zero the stage and upgrades and set screenState 2, so press's second step loads stage 0,
     * which is 48 tiles wide.
     */
    @Test
    public void titleTogglesTheStorySwitchAndStartsANewGame() throws Exception {
        start();
        GameScreen title = new GameScreen(MIDletBridge.getCurrentMIDlet());
        GameScreen.screenState = 1;
        GameScreen.storyOn = 1;
        GameScreen.currentStage = 3;
        Player2.upgrades[4] = 1;
        press(title, DOWN);
        press(title, DOWN);
        press(title, FIRE);
        assertEquals(0, GameScreen.storyOn);
        press(title, FIRE);
        assertEquals(1, GameScreen.storyOn);
        press(title, UP);
        press(title, FIRE);
        assertEquals(0, GameScreen.screenState);
        assertEquals(0, GameScreen.currentStage);
        assertEquals(0, Player2.upgrades[4]);
        assertEquals(48, GameScreen.mapWidths[0]);
    }

    @Test
    public void saveKeepsStageUpgradesAndTheStorySwitch() throws Exception {
        start();
        clearSave();
        GameScreen.currentStage = 4;
        GameScreen.storyOn = 0;
        Player2.upgrades[3] = 1;
        GameScreen.writeSave();
        GameScreen.currentStage = 0;
        GameScreen.storyOn = 1;
        Player2.upgrades[3] = 0;
        GameScreen.readSave();
        assertEquals(4, GameScreen.currentStage);
        assertEquals(0, GameScreen.storyOn);
        assertEquals(1, Player2.upgrades[3]);
    }

    /**
     * On the game-over screen without FIRE, the screen stays unchanged and step only advances the
     * key states.
     */
    @Test
    public void keysArePressedForOneUpdateThenHeldAndASecondQuickSidePressIsADoubleTap() throws Exception {
        GameScreen screen = start();
        GameScreen.screenState = 4;
        GameScreen.clearInput();
        int left = screen.getKeyCode(Canvas.LEFT);
        screen.keyPressed(left);
        assertEquals(1, GameScreen.keyState[LEFT]);
        screen.step(time += 50);
        assertEquals(2, GameScreen.keyState[LEFT]);
        screen.keyReleased(left);
        assertEquals(0, GameScreen.keyState[LEFT]);
        // A new LEFT press within 300 ms of the last one gives 3, and releasing from 3 gives 0 at
        // once.
        screen.keyPressed(left);
        assertEquals(3, GameScreen.keyState[LEFT]);
        screen.keyReleased(left);

        // Press, release and press inside one frame: the release is left pending, the second press
        // is ignored because UP is not 0, and the step shows 1 once before clearing it to 0.
        int up = screen.getKeyCode(Canvas.UP);
        screen.keyPressed(up);
        screen.keyReleased(up);
        screen.keyPressed(up);
        assertEquals(1, GameScreen.keyState[UP]);
        screen.step(time += 50);
        assertEquals(0, GameScreen.keyState[UP]);

        // A press from the event thread while the game thread steps a frame is 1 after it.
        Thread tap = new Thread(() -> screen.keyPressed(up));
        // Holding the monitor blocks the synchronized keyPressed until this step ends. The press
        // therefore lands after the step and is not turned into 2.
        synchronized (screen) {
            tap.start();
            tap.join(100);
            screen.step(time += 50);
        }
        tap.join();
        assertEquals(1, GameScreen.keyState[UP]);
        GameScreen.clearInput();
    }

    /**
     * While storyIndex is set, step skips level.update, so RIGHT moves nothing. Each page sets
     * pauseUntil 200 ms ahead: FIRE 100 ms later is ignored, FIRE 300 ms later pages on, and the
     * FIRE after the third page ends the event.
     */
    @Test
    public void storyStopsTheStageAndFirePagesOnAfterThePauseToItsEnd() throws Exception {
        Player2 hero = stage(0);
        hero(330, 270);
        GameScreen.storyOn = 1;
        hero.startEvent((byte) 2);
        assertEquals(2, GameScreen.storyIndex);
        int x = hero.posX;
        play(3, RIGHT);
        assertEquals(x, hero.posX);
        play(1);
        play(1, FIRE);
        assertEquals(1, GameScreen.storyLine);
        play(1);
        play(1, FIRE);
        assertEquals(1, GameScreen.storyLine);
        play(3);
        play(1, FIRE);
        assertEquals(2, GameScreen.storyLine);
        play(4);
        play(1, FIRE);
        assertEquals(-1, GameScreen.storyIndex);
        play(3, RIGHT);
        assertTrue(hero.posX > x);

        GameScreen.storyOn = 0;
        hero.startEvent((byte) 2);
        assertEquals(-1, GameScreen.storyIndex);
    }

    /**
     * Screen 3's FIRE advances to stage 1, saves upgrade 1 and sets screenState 2 for the next
     * frame to load. Stage 5 is not below 5, so it ends on screen 5, whose FIRE saves stage 0 and
     * shows the title.
     */
    @Test
    public void clearingAStageSavesAndStartsTheNextAndTheSixthEndsTheGame() throws Exception {
        stage(0, 1);
        MainMidlet.game.finishStage(true);
        assertEquals(3, GameScreen.screenState);
        play(1, FIRE);
        play(1);
        assertEquals(0, GameScreen.screenState);
        assertEquals(1, GameScreen.currentStage);
        assertEquals(50, GameScreen.mapWidths[1]);
        Player2.upgrades[1] = 0;
        GameScreen.readSave();
        assertEquals(1, GameScreen.currentStage);
        assertEquals(1, Player2.upgrades[1]);

        stage(5);
        MainMidlet.game.finishStage(true);
        assertEquals(5, GameScreen.screenState);
        play(1, FIRE);
        assertEquals(1, GameScreen.screenState);
        assertEquals(0, GameScreen.currentStage);
    }

    /**
     * Screen 4's FIRE keeps currentStage, so the next frame reloads stage 2 and the hero is
     * expected back at its first spawn x.
     */
    @Test
    public void gameOverTriesTheSameStageAgain() throws Exception {
        Player2 hero = stage(2);
        int spawnX = hero.posX;
        hero(500, 200);
        MainMidlet.game.finishStage(false);
        assertEquals(4, GameScreen.screenState);
        play(1, FIRE);
        play(1);
        assertEquals(0, GameScreen.screenState);
        assertEquals(2, GameScreen.currentStage);
        assertEquals(spawnX, hero.posX);
        assertEquals(1, hero.attempts);
    }
}
