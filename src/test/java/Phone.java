/*
 * Sets up a windowless MicroEmulator device once for all tests and builds one shared GameScreen
 * with its resources. Helpers start a stage, run frames of step on a test clock that advances 50
 * ms a frame, place the hero and find sprites. Since the helpers call step directly, no game
 * thread runs and keys are written into GameScreen.keyState.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's 240x320 device without a window, as its headless launcher does, so that
 * Canvas, Image and RecordStore (kept in memory) work in the tests; then loads the game's data.
 */
class Phone {

    /**
     * Indexes into GameScreen.keyState, in the same order as keyIndex.
     */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, FIRE = 4;

    static GameScreen screen;

    /**
     * Advanced 50 ms per frame, the same pace as the loop in run.
     */
    static long time = 1000000;

    /**
     * Synchronized and guarded by screen, so the emulator and resources are set up only once.
     * Resources come from the test classpath, and --rms memory keeps record stores in memory.
     */
    static synchronized GameScreen start() throws Exception {
        if (screen == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            List<String> params = new ArrayList<String>();
            params.add("--rms");
            params.add("memory");
            new Common(context).initParams(params,
                    new DeviceEntry("Large device", null, "org/microemu/device/large/device.xml", true, false),
                    J2SEDevice.class);
            // The MIDlet is made current before the GameScreen is built, because its constructor
            // already reads the save. loadResources is called here because run never starts.
            MainMidlet midlet = new MainMidlet();
            MIDletBridge.setCurrentMIDlet(midlet);
            screen = new GameScreen(midlet);
            MainMidlet.game = screen;
            GameScreen.loadResources();
        }
        return screen;
    }

    /** Starts a shipped stage as GameScreen does, with the given upgrades and the story off. */
    static Player2 stage(int number, int... upgrades) throws Exception {
        start();
        for (int i = 0; i < Player2.upgrades.length; i++) {
            Player2.upgrades[i] = 0;
        }
        // Listed upgrades become 1 and all others stay 0.
        for (int u : upgrades) {
            Player2.upgrades[u] = 1;
        }
        GameScreen.storyOn = 0;
        GameScreen.currentStage = number;
        // With screenState 2, this one frame loads the stage through startStage and then runs its
        // first update.
        GameScreen.screenState = 2;
        play(1);
        return LevelScene.player;
    }

    /** Runs frames of the game loop with these keys held; a key not held before is pressed. */
    static void play(int frames, int... keys) throws Exception {
        for (int f = 0; f < frames; f++) {
            for (int k = 0; k < 5; k++) {
                boolean held = false;
                for (int key : keys) {
                    held |= key == k;
                }
                // Unlisted keys are zeroed directly, so no release stays pending. A listed key
                // becomes 1 only from 0, so a key held across calls is 2 after its first step, and
                // a 3 set by hand is kept.
                if (!held) {
                    GameScreen.keyState[k] = 0;
                } else if (GameScreen.keyState[k] == 0) {
                    GameScreen.keyState[k] = 1;
                }
            }
            time += 50;
            screen.step(time);
        }
    }

    /** Puts the hero at a pixel position and lets it settle. */
    static Player2 hero(int x, int y) throws Exception {
        Player2 hero = LevelScene.player;
        // Positions are fixed point with 8 fraction bits; blockDown 0 and the camera update come
        // before twenty frames with no keys.
        hero.posX = x << 8;
        hero.posY = y << 8;
        hero.blockDown = 0;
        LevelScene.updateCamera(true);
        play(20);
        return hero;
    }

    /** The first live sprite of a kind in the current stage. */
    static Actor sprite(int kind) {
        Actor[] sprites = LevelScene.sprites[GameScreen.currentStage];
        for (int i = 0; i < sprites.length; i++) {
            // Skips empty slots and the anchor, and returns null if no sprite matches.
            if (sprites[i] != null && sprites[i].kind == kind && sprites[i] != LevelScene.anchor) {
                return sprites[i];
            }
        }
        return null;
    }
}
