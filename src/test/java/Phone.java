import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameAppBase in MicroEmulator as README's headless start does, in the test's JVM with the
 * in-memory record store, and presses the phone's keys on the game canvas.
 */
class Phone {
    static final int UP = GameCanvas.KEY_UP, DOWN = GameCanvas.KEY_DOWN, LEFT = GameCanvas.KEY_LEFT,
            RIGHT = GameCanvas.KEY_RIGHT, SELECT = GameCanvas.KEY_FIRE, RIGHT_SOFT = GameCanvas.KEY_SOFT_RIGHT;

    static GameAppBase app;
    static GameCanvas canvas;
    /**
     * What the start showed, in order: "splash 50", "splash 100", "loading".
     */
    static final List<String> seen = new ArrayList<>();

    /**
     * Starts the MIDlet and waits for the splash to hand over to the main menu.
     */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "GameAppBase"});
        app = (GameAppBase) MIDletBridge.getCurrentMIDlet();
        waitFor("the main menu", () -> {
            Object current = Display.getDisplay(app).getCurrent();
            String showing = current instanceof SplashCanvas ? "splash " + ((SplashCanvas) current).stage
                    : app.gameCanvas != null && app.gameCanvas.scene instanceof LoadingView ? "loading" : null;
            if (showing != null && (seen.isEmpty() || !showing.equals(seen.get(seen.size() - 1)))) {
                seen.add(showing);
            }
            return app.gameCanvas != null && app.gameCanvas.scene == app.gameCanvas.menu;
        }, 20000);
        canvas = app.gameCanvas;
    }

    static void press(int... keys) {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    static void down(int key) {
        synchronized (canvas) {
            canvas.keyPressed(key);
        }
    }

    static void up(int key) {
        synchronized (canvas) {
            canvas.keyReleased(key);
        }
    }

    /**
     * Polls the condition between the game's frames, so that it never sees a frame half done.
     */
    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!between(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(5);
        }
    }

    private static boolean between(BooleanSupplier condition) {
        synchronized (canvas != null ? canvas : Phone.class) {
            return condition.getAsBoolean();
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void write(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a field the screens keep to themselves, such as HitBallScreen.screenState.
     */
    static Object read(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
