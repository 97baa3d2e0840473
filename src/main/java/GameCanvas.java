/*
 * Full-screen canvas that runs the game: it owns the current Scene, a pool of reusable sprite
 * slots and the game thread. The thread in run calls tick roughly every 10 ms while the canvas is
 * shown. Each tick requests a repaint and waits for it, and paint hands the platform Graphics to
 * the scene and the draw helpers only while render runs. Key events are translated by mapKey and
 * passed to the current scene. The constructor fills the sprite pool and asks a LoadingView to
 * bring up the menu scene, which is how the scene field first gets set.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    /**
     * Graphics.TOP | Graphics.LEFT (16 + 4), so the helpers that use it place images and text by
     * their top-left corner.
     */
    static final int ANCHOR = 20;

    public Thread gameThread;
    private final int retryCount = 10;
    static final byte SPRITES_COUNT = 81;
    /**
     * The values scenes receive from mapKey; number-key and soft-key aliases are folded onto them.
     */
    static final int KEY_UP = -1;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_RIGHT = -4;
    static final int KEY_FIRE = -5;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_NUM1 = 1;

    /**
     * Menu labels by row; the second row holds two alternative labels.
     */
    public final static String menuItems[][] = { { "继续游戏" },
            { "音效[开]", "音效[关]" }, { "返回主菜单" } };
    GameAppBase app;
    static boolean soundEnabled = false;
    static String version = "Ver 1.0";
    /**
     * The Graphics is stored only while paint runs, and the draw helpers return early while it is
     * null.
     */
    public Image bufferImage;
    public Graphics graphics;
    /**
     * Count of loaded slots at the front of sprites; loadSprite appends at this index and
     * clearSprites resets it.
     */
    short spriteCount;
    short spriteCursor;
    SpriteImage sprites[];

    public Scene scene;
    /**
     * UI callbacks and the app lifecycle write this while the game thread reads it, hence
     * volatile; while it is false, run does not tick and paint draws nothing.
     */
    volatile boolean shown;
    Timer timer;
    static int screenHeight;
    static int screenWidth;
    RepaintTask repaintTask;
    LoadingView loadingView;
    BilliardsScreen menu;
    HitBallScreen hitBallScreen;
    boolean busy;

    private Random random = new Random();
    boolean quitRequested;

    /**
     * The range is inclusive. The non-negative value modulo the span is shifted by nMin, so nMin 1
     * and nMax 6 give i % 6 + 1, a value from 1 to 6.
     */
    public int randomRange(int nMin, int nMax) {
        int i = random.nextInt();

        if (i < 0) {
            i = -i;
        }
        return i % (nMax + 1 - nMin) + nMin;
    }

    protected GameCanvas(GameAppBase gameAppBase) {
        bufferImage = null;
        graphics = null;
        spriteCount = 0;
        spriteCursor = 0;
        scene = null;
        repaintTask = null;
        loadingView = null;
        menu = null;
        busy = false;
        quitRequested = false;

        app = gameAppBase;
        setFullScreenMode(true);
        // Scene copies these sizes in its static block when that class is first initialized, so
        // they are set before the LoadingView below is constructed.
        screenHeight = 208;
        screenWidth = 176;

        shown = true;
        // All 81 slots exist from the start and are reused; only the image each one holds changes.
        sprites = new SpriteImage[SPRITES_COUNT];
        for (int j = SPRITES_COUNT - 1; j >= 0; j--) {
            sprites[j] = new SpriteImage();
        }

        repaintTask = new RepaintTask(this);
        loadingView = new LoadingView();
        menu = new BilliardsScreen();
        hitBallScreen = new HitBallScreen();
        loadingView.attach(this);
        try {
            // With no previous scene, nothing is released and loading of the menu's items begins.
            loadingView.enterScene(null, menu);
        } catch (Exception e) {
        }
    }

    protected void clearSprites() {
        // Only the loaded prefix needs clearing, because slots past spriteCount are already empty.
        for (int i = spriteCount - 1; i >= 0; i--) {
            sprites[i].clear();
        }
        spriteCount = 0;
        spriteCursor = 0;
    }

    /**
     * Precondition: fewer than 81 sprites loaded since the last clearSprites, or the array index
     * overflows. A slot whose image fails to load is still counted, with a null image that the
     * draw helpers skip.
     */
    protected SpriteImage loadSprite(String name) {
        sprites[spriteCount].load(name);
        spriteCount++;
        return sprites[spriteCount - 1];
    }

    /**
     * The cursor is 1-based and returns the loaded slots 0 through spriteCount - 1 in turn, then
     * starts again at slot 0.
     */
    protected SpriteImage nextSprite() {
        // With 3 loaded, a cursor of 3 becomes 4, wraps to 1 and returns slot 0; with none loaded,
        // it returns the empty slot 0.
        if (++spriteCursor > spriteCount) {
            spriteCursor = 1;
        }
        return sprites[spriteCursor - 1];
    }

    /**
     * This may return a slot that was never loaded; an index outside the 81 slots gives null.
     */
    protected SpriteImage getSprite(int index) {
        if (index >= 0 && index < SPRITES_COUNT) {
            return sprites[index];
        }
        return null;
    }

    protected void showNotify() {
        if (!shown) {
            shown = true;
        }
    }

    protected void hideNotify() {
        // Painting and ticking stop until showNotify or startApp sets the flag again.
        shown = false;
    }

    protected void paint(Graphics g) {
        if (!shown) {
            return;
        }
        // The Graphics is valid only during this call, so it is published for render and cleared
        // afterwards.
        graphics = g;
        scene.graphics = g;
        scene.render();
        graphics = null;
        scene.graphics = null;
    }

    public void startThread() {
        // There is at most one game thread: a call while one is set does nothing.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void stopThread() {
        // Clearing the reference is enough, because run leaves its loop once the running thread no
        // longer matches gameThread.
        gameThread = null;
    }

    public void tick() {

        if (!shown || scene == null) {
            return;
        }
        shown = true;

        // serviceRepaints blocks until paint has run, so each tick renders one whole frame of the
        // 220-pixel-high region before returning.
        repaint(0, 0, screenWidth, 220);
        serviceRepaints();

        // Quitting is handled after the frame, on the thread that ran the tick.
        if (quitRequested) {
            stopThread();
            app.notifyDestroyed();
        }
    }

    /**
     * Shows a clipWidth by clipHeight window of the image, taken from image point (x, y) and
     * placed at screen point (left, top). For example, left 10, top 20, x 32 and y 0 draw the
     * image at (-22, 20), clipped to the window. The clip is then reset to 176 by 220.
     */
    public void drawSprite(int left, int top, int clipWidth, int clipHeight,
                           int x, int y, SpriteImage spriteImage) {

        if (spriteImage.image == null || graphics == null) {
            return;
        }

        graphics.setClip(left, top, clipWidth, clipHeight);
        graphics.drawImage(spriteImage.image, left - x, top - y, ANCHOR);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * This gives the same result as drawSprite.
     */
    public void drawSpriteInRect(int left, int top, int clipWidth, int clipHeight,
                                 int x, int y, SpriteImage spriteImage) {

        if (spriteImage.image == null || graphics == null) {
            return;
        }

        graphics.setClip(left, top, clipWidth, clipHeight);
        graphics.drawImage(spriteImage.image, left - x, top - y, ANCHOR);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * The null check is on spriteImage, but the given image is drawn through the same window; this
     * clip reset uses screenWidth by screenHeight.
     */
    public void drawSpriteWithImage(int left, int top, int clipWidth, int clipHeight,
                                    int x, int y, SpriteImage spriteImage, Image image) {
        if (spriteImage.image == null || graphics == null) {
            return;
        }
        graphics.setClip(left, top, clipWidth, clipHeight);
        graphics.drawImage(image, left - x, top - y, ANCHOR);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * No clip is set before drawing, so whatever clip is current applies; the clip is then reset
     * to the screen size.
     */
    public void drawSpriteNoClip(int left, int top, int clipWidth, int clipHeight,
                                 int x, int y, SpriteImage spriteImage) {
        if (spriteImage.image == null || graphics == null) {
            return;
        }
        graphics.drawImage(spriteImage.image, left - x, top - y, ANCHOR);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The clip is centred on (left, top): clipWidth 20 and clipHeight 10 at (50, 40) clip from
     * (40, 35). The image is centred on (left - x, top - y).
     */
    public void drawSpriteCentered(int left, int top, int clipWidth, int clipHeight,
                                   int x, int y, SpriteImage spriteImage) {

        if (spriteImage.image == null || graphics == null) {
            return;
        }
        graphics.setClip(left - clipWidth / 2, top - clipHeight / 2, clipWidth,
                clipHeight);
        graphics.drawImage(spriteImage.image, left - x, top - y,
                Graphics.HCENTER | Graphics.VCENTER);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * This needs scene to be set.
     */
    protected void keyPressed(int keyCode) {
        scene.onKeyPressed(mapKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        scene.onKeyReleased(mapKey(keyCode));
    }

    // Maps game actions and number keys to the game's own key codes.
    private int mapKey(int keyCode) {
        // The soft keys fold together with '#' and '*', and '2', '4', '6', '8' share codes with
        // the Canvas direction constants; for example, '6' becomes KEY_RIGHT (-4). Unlisted codes
        // pass through unchanged.
        switch (keyCode) {
            case KEY_SOFT_RIGHT:
            case '#':
                return KEY_SOFT_RIGHT;

            case KEY_SOFT_LEFT:
            case '*':
                return KEY_SOFT_LEFT;

            case UP:
            case '2':
                return KEY_UP;

            case LEFT:
            case '4':
                return KEY_LEFT;

            case RIGHT:
            case '6':
                return KEY_RIGHT;

            case DOWN:
            case '8':
                return KEY_DOWN;

            case '1':
                return KEY_NUM1;

            default:
                return keyCode;
        }
    }

    /**
     * Callable only while paint runs, because graphics is needed; the colour is reset to black
     * afterwards.
     */
    public void drawText(String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, ANCHOR);
        graphics.setColor(0x0);
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        long startTime = System.currentTimeMillis();
        // The loop runs until stopThread or destroyApp replaces gameThread; while not shown, it
        // loops without ticking.
        while (currentThread == gameThread) {
            if (shown) {

                long timeElapsed = System.currentTimeMillis() - startTime;

                // Elapsed time is capped at 100 ms, and under 10 ms the thread sleeps the
                // remainder: 4 ms elapsed sleeps 6 ms, so ticks are about 10 ms or more apart.
                if (timeElapsed > 100L) {
                    timeElapsed = 100L;
                }
                if (timeElapsed < 10L) {
                    try {
                        Thread.sleep(10L - timeElapsed);
                    } catch (InterruptedException interruptedException) {
                    }
                    timeElapsed = System.currentTimeMillis() - startTime;
                }

                startTime = System.currentTimeMillis();
                // tick runs under the canvas lock, so code that synchronizes on this canvas does
                // not overlap a frame.
                synchronized (this) {
                    tick();
                }
            }
        }
    }

    /**
     * Timer task that calls tick directly, without taking the canvas lock that run holds.
     */
    static class RepaintTask extends TimerTask {
        private final GameCanvas canvas;

        public RepaintTask(GameCanvas gameCanvas) {
            canvas = gameCanvas;
        }

        public void run() {
            canvas.tick();
        }
    }
}
