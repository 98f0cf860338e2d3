import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

/**
 * Runs the game: the frame loop, the keys, the map, the screens around the stages and the save.
 */
public class GameScreen extends Canvas implements Runnable {

    /** Everything is drawn to this off-screen 240x320 image, which paint shows. */
    public static Graphics screenGraphics;

    public static DirectGraphics directGraphics;

    /** The images of sprite sheet formats 6, 7 and 8. */
    public static Image itemImage, clxImage, altImage;

    public static int currentStage;

    public static int tileWidth = 16;

    public static int tileHeight = 16;

    /** Map sizes in tiles, and the tile types row by row: 0 free, 3 solid. */
    public static int[] mapWidths = new int[6];

    public static int[] mapHeights = new int[6];

    public static byte[][] maps = new byte[6][];

    /** Set when the camera jumps, so the cached map view is drawn anew. */
    public static boolean mapDirty;

    public static boolean playing;

    /** The millisecond clock of the current frame. Story keys wait until it passes pauseUntil. */
    public static long frameTime;

    public static long pauseUntil;

    /** 0 a stage is played, 1 title, 2 a stage loads, 3 stage clear, 4 game over, 5 ending. */
    public static int screenState = 1;

    /** The running story event, -1 when none, and its page. */
    public static int storyIndex = -1;

    public static int storyLine;

    /** Each line of /story.txt is one event; its pages are separated by '|'. */
    public static String[] stories;

    /** The story switch: story events run only while it is above 0. */
    public static int storyOn = 1;

    /** Hits the hero took in this stage. */
    public static int hitCount;

    /**
     * UP, DOWN, LEFT, RIGHT, FIRE: 0 released, 1 pressed (for one update), 2 held, 3 LEFT or
     * RIGHT pressed again within 300 ms and held.
     */
    public static int[] keyState = new int[5];

    private static long[] pressTime = new long[5];

    /** A key released before an update saw it pressed is cleared after that update. */
    private static boolean[] releasePending = new boolean[5];

    public static LevelScene level;

    private MIDlet midlet;

    private Image screenImage;

    private Image mapImage;

    private int mapCameraX = -1;

    private int mapCameraY = -1;

    private int menuIndex;

    private boolean running = true;

    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        this.screenImage = Image.createImage(240, 320);
        this.mapImage = Image.createImage(240, 320);
        screenGraphics = this.screenImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
        readSave();
    }

    /** Loads the images, the sprite sheets and the story text. */
    public static void loadResources() throws Exception {
        itemImage = Image.createImage("/item.png");
        clxImage = Image.createImage("/clx.png");
        altImage = Image.createImage("/alt.png");
        InputStream in = GameScreen.class.getResourceAsStream("/sprites.bin");
        LevelScene.sheets = new SpriteSheet[readShort(in)];
        for (int i = 0; i < LevelScene.sheets.length; i++) {
            LevelScene.sheets[i] = new SpriteSheet();
            LevelScene.sheets[i].load(in);
        }
        in.close();
        StringBuffer text = new StringBuffer();
        InputStreamReader reader = new InputStreamReader(GameScreen.class.getResourceAsStream("/story.txt"), "UTF-8");
        for (int c = reader.read(); c != -1; c = reader.read()) {
            if (c != '\r') {
                text.append((char) c);
            }
        }
        reader.close();
        stories = split(text.toString(), '\n');
        level = new LevelScene();
    }

    /** Loads the map and the entities of currentStage and starts it. */
    public static void startStage() throws Exception {
        int i = currentStage;
        level.reset();
        InputStream in = GameScreen.class.getResourceAsStream("/stage" + i + ".bin");
        mapWidths[i] = readShort(in);
        mapHeights[i] = readShort(in);
        maps[i] = new byte[mapWidths[i] * mapHeights[i]];
        readBytes(in, maps[i], 0, maps[i].length);
        level.loadLayer(in, readShort(in));
        in.close();
        level.restart();
        hitCount = 0;
        storyIndex = -1;
        clearInput();
        screenState = 0;
    }

    /** Tile type at a map cell of the current stage. Outside the map everything is solid. */
    public static byte tileType(int col, int row) {
        int i = currentStage;
        if (col < 0 || row < 0 || col >= mapWidths[i] || row >= mapHeights[i]) {
            return 3;
        }
        return maps[i][row * mapWidths[i] + col];
    }

    /**
     * Ends the stage: cleared by the exit pick-up, or lost after the last death. It runs inside
     * LevelScene.update, so only the screen changes here; the next stage loads from that screen.
     */
    public void finishStage(boolean cleared) {
        if (!cleared) {
            screenState = 4;
        } else {
            screenState = currentStage < 5 ? 3 : 5;
        }
        clearInput();
    }

    public void run() {
        try {
            loadResources();
            while (this.running) {
                long start = System.currentTimeMillis();
                step(start);
                repaint();
                serviceRepaints();
                long wait = 50 - (System.currentTimeMillis() - start);
                Thread.sleep(wait > 0 ? wait : 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.midlet.notifyDestroyed();
        }
    }

    /** One frame: the update of the current screen, then its drawing. Key presses wait for it. */
    public synchronized void step(long time) throws Exception {
        frameTime = time;
        if (screenState == 2) {
            startStage();
        }
        if (screenState == 0) {
            if (storyIndex >= 0) {
                updateStory();
            } else {
                level.update();
            }
        } else {
            updateMenu();
        }
        draw();
        for (int i = 0; i < 5; i++) {
            if (releasePending[i]) {
                releasePending[i] = false;
                keyState[i] = 0;
            } else if (keyState[i] == 1) {
                keyState[i] = 2;
            }
        }
    }

    private void updateStory() {
        // FIRE pages on once the pause after the last page has passed.
        if (keyState[4] == 1 && frameTime > pauseUntil) {
            pauseUntil = frameTime + 200;
            storyLine++;
            if (storyLine >= split(stories[storyIndex], '|').length) {
                storyIndex = -1;
                clearInput();
            }
        }
    }

    private void updateMenu() {
        if (screenState == 1) {
            if (keyState[0] == 1) {
                this.menuIndex = (this.menuIndex + 3) % 4;
            } else if (keyState[1] == 1) {
                this.menuIndex = (this.menuIndex + 1) % 4;
            } else if (keyState[4] == 1) {
                if (this.menuIndex == 1) {
                    currentStage = 0;
                    for (int i = 0; i < Player2.upgrades.length; i++) {
                        Player2.upgrades[i] = 0;
                    }
                }
                if (this.menuIndex == 2) {
                    storyOn = storyOn > 0 ? 0 : 1;
                } else if (this.menuIndex == 3) {
                    this.running = false;
                    ((MainMidlet) this.midlet).destroyApp(true);
                    this.midlet.notifyDestroyed();
                } else {
                    screenState = 2;
                }
            }
        } else if (keyState[4] == 1) {
            if (screenState == 3) {
                currentStage++;
                writeSave();
                screenState = 2;
            } else if (screenState == 4) {
                screenState = 2;
            } else {
                // After the ending the game starts again from the first stage.
                currentStage = 0;
                writeSave();
                screenState = 1;
            }
        }
    }

    private void draw() {
        Graphics g = screenGraphics;
        g.setClip(0, 0, 240, 320);
        if (screenState == 0) {
            drawMap();
            level.render();
            if (storyIndex >= 0) {
                g.setColor(0);
                g.fillRect(8, 48, 224, 60);
                g.setColor(16777215);
                g.drawRect(8, 48, 223, 59);
                g.drawString(split(stories[storyIndex], '|')[storyLine], 16, 60, 20);
                g.drawString("FIRE", 224, 88, 24);
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        if (screenState == 1) {
            String[] items = {"Start", "New game", "Story: " + (storyOn > 0 ? "on" : "off"), "Exit"};
            for (int i = 0; i < items.length; i++) {
                g.drawString((i == this.menuIndex ? "> " : "  ") + items[i], 70, 120 + i * 24, 20);
            }
        } else if (screenState == 3) {
            g.drawString("Stage " + (currentStage + 1) + " clear", 120, 130, 17);
            g.drawString("Hits taken: " + hitCount, 120, 160, 17);
        } else if (screenState == 4) {
            g.drawString("Game over", 120, 140, 17);
        } else if (screenState == 5) {
            g.drawString("The end", 120, 140, 17);
        }
        if (screenState > 2) {
            g.drawString("FIRE", 120, 200, 17);
        }
    }

    /** Draws the map view into its cache when the camera moved or jumped, then on the screen. */
    private void drawMap() {
        int camX = LevelScene.cameraX;
        int camY = LevelScene.cameraY;
        if (mapDirty || camX != this.mapCameraX || camY != this.mapCameraY) {
            mapDirty = false;
            this.mapCameraX = camX;
            this.mapCameraY = camY;
            Graphics g = this.mapImage.getGraphics();
            g.setColor(1056816);
            g.fillRect(0, 0, 240, 320);
            g.setColor(8421504);
            for (int row = camY / tileHeight; row <= (camY + 319) / tileHeight; row++) {
                for (int col = camX / tileWidth; col <= (camX + 239) / tileWidth; col++) {
                    if (tileType(col, row) == 3) {
                        g.fillRect(col * tileWidth - camX, row * tileHeight - camY, tileWidth - 1, tileHeight - 1);
                    }
                }
            }
        }
        screenGraphics.drawImage(this.mapImage, 0, 0, 20);
    }

    protected void paint(Graphics g) {
        g.drawImage(this.screenImage, 0, 0, 20);
    }

    protected synchronized void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0 && keyState[key] == 0) {
            long now = System.currentTimeMillis();
            keyState[key] = (key == 2 || key == 3) && now - pressTime[key] < 300 ? 3 : 1;
            pressTime[key] = now;
        }
    }

    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        if (key >= 0) {
            if (keyState[key] == 1) {
                releasePending[key] = true;
            } else {
                keyState[key] = 0;
            }
        }
    }

    private int keyIndex(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
        }
        return -1;
    }

    public static void clearInput() {
        for (int i = 0; i < 5; i++) {
            keyState[i] = 0;
            releasePending[i] = false;
        }
    }

    /** Saves the stage, the story switch and the upgrades in one record. */
    public static void writeSave() {
        byte[] data = new byte[2 + Player2.upgrades.length];
        data[0] = (byte) currentStage;
        data[1] = (byte) storyOn;
        System.arraycopy(Player2.upgrades, 0, data, 2, Player2.upgrades.length);
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                currentStage = data[0];
                storyOn = data[1];
                System.arraycopy(data, 2, Player2.upgrades, 0, Player2.upgrades.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads an unsigned big-endian short. */
    public static int readShort(InputStream in) throws Exception {
        int high = in.read();
        return (high << 8) | in.read();
    }

    public static int readUnsignedByte(InputStream in) throws Exception {
        return in.read();
    }

    /** Reads up to length bytes and returns how many were read. */
    public static int readBytes(InputStream in, byte[] data, int offset, int length) throws Exception {
        int count = 0;
        while (count < length) {
            int n = in.read(data, offset + count, length - count);
            if (n <= 0) {
                break;
            }
            count += n;
        }
        return count;
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    private static String[] split(String text, char separator) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf(separator, start);
            parts[i] = text.substring(start, end < 0 ? text.length() : end);
            start = end + 1;
        }
        return parts;
    }
}
