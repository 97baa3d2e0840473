import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that shows a splash screen on first start and restores the stored screen when
 * resumed.
 */
public class GameAppBase extends MIDlet implements CommandListener {
    public Displayable currentDisplay;
    public GameCanvas gameCanvas;

    public GameAppBase() {
        // This stays null until SplashCanvas stores the game canvas here, and startApp uses it to
        // choose between the splash and resume.
        currentDisplay = Display.getDisplay(this).getCurrent();
    }

    protected void pauseApp() {
        // Clearing shown makes the game loop and paint skip work while paused.
        gameCanvas.shown = false;
        notifyPaused();
    }

    public void showGameCanvas() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void startApp() throws MIDletStateChangeException {
        if (currentDisplay == null) {
            SplashCanvas splashCanvas = new SplashCanvas(this);
            splashCanvas.startSplash();
            Display.getDisplay(this).setCurrent(splashCanvas);
        } else {
            // The stored screen may still be current, and a host may answer setting it again
            // with a late hideNotify; so it is set only when it has changed, and shown is restored
            // here rather than left to showNotify.
            if (Display.getDisplay(this).getCurrent() != currentDisplay) {
                Display.getDisplay(this).setCurrent(currentDisplay);
            }
            gameCanvas.shown = true;
        }

    }

    public void commandAction(Command command, Displayable displayable) {
        notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // Nulling gameThread ends GameCanvas.run, whose loop continues only while its thread
        // equals gameThread.
        gameCanvas.gameThread = null;
        gameCanvas = null;
    }

    public void quit() {
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
        }
        notifyDestroyed();
    }
}
