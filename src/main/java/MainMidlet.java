/*
 * Runs the game as a MIDlet: the first startApp gets the Display, builds one shared GameScreen,
 * shows it and starts it on its own thread, and destroyApp writes a save once that screen exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static Display display = null;
    public static GameScreen game = null;

    @Override
    public void startApp() {
        // Any Exception or Error thrown during startup ends the app through destroyApp and
        // notifyDestroyed.
        try {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            if (game == null) {
                game = new GameScreen(this);
                display.setCurrent(game);
                new Thread(game).start();
            }
        } catch (Exception e) {
            destroyApp(false);
            notifyDestroyed();
        } catch (Error e) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (game != null) {
            GameScreen.writeSave();
        }
    }
}
