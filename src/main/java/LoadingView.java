/*
 * Scene shown between other scenes: it draws a loading bar and loads the next scene's item names
 * into the canvas's sprite slots. enterScene releases the old scene. If the new scene has no
 * items, enterScene switches straight to it; otherwise it makes this view the canvas's scene.
 * After a short stick animation, each render loads one item, and once all are loaded, advanceScene
 * attaches the new scene and makes it current. The four images are static and shared, loaded by
 * attach and dropped by release.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingView extends Scene {
    int viewWidth;
    int viewHeight;
    Scene previousScene;
    Scene nextScene;

    public static Image backgroundImage;
    public static Image ballImage;
    public static Image stickImage;
    public static Image pocketImage;

    int itemCount;
    static final Font font;
    static final int fontHeight;
    private long lastFrameTime = 0L;
    private int animStep = 0;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
    }

    /**
     * This must run before enterScene, which uses canvas; if one image fails to load, the ones
     * after it stay unloaded.
     */
    public void attach(GameCanvas gameCanvas) {
        this.canvas = gameCanvas;
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        try {
            ballImage = Image.createImage("/res/pocket_ball.png");
            stickImage = Image.createImage("/res/stick.png");
            pocketImage = Image.createImage("/res/pocket.png");
            backgroundImage = Image.createImage("/res/back.png");
        } catch (IOException ioEx) {
            System.out.println("gamestwich");
        }
    }

    public boolean enterScene(Scene oldScene, Scene newScene) {
        if (newScene == null) {
            return false;
        }
        previousScene = oldScene;
        nextScene = newScene;
        if (previousScene != null) {
            previousScene.release();
        }
        // animStep restarts here and loadIndex below, so each transition begins with the animation
        // and the first item.
        animStep = 0;
        itemCount = newScene.items.size();
        if (itemCount <= 0) {
            System.out.println("g");
            advanceScene();
        } else {
            System.out.println("y");
            canvas.scene = this;
            loadIndex = 0;
        }
        return true;
    }

    private boolean loadNext() {
        if (loadIndex < itemCount) {
            canvas.loadSprite((String) nextScene.items.elementAt(loadIndex));
            loadIndex++;
            return true;
        } else {
            return false;
        }
    }

    public void render() {
        try {
            drawLoading(loadIndex, itemCount);
            // Loading waits until animStep reaches 4, then one item loads per frame; when none
            // remain, the next scene takes over. Exceptions are dropped, so a failing frame is
            // skipped.
            if (animStep >= 4 && !loadNext()) {
                advanceScene();
            }
        } catch (Exception ex) {
        }
    }

    public void release() {
        backgroundImage = null;
        ballImage = null;
        stickImage = null;
        pocketImage = null;
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    private void drawLoading(int loaded, int total) {
        canvas.graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        canvas.graphics.setColor(200, 200, 200);
        canvas.graphics.setFont(font);
        // (viewWidth - 160) / 2 centres a 160-pixel-wide bar: on the 176-wide screen it is 8, and
        // the bar's line is at viewHeight / 2 + 10, which is 114 for a height of 208.
        canvas.graphics.drawString("读取中...", (viewWidth - 160) / 2, viewHeight / 2
                + 10, Graphics.LEFT | Graphics.BOTTOM);
        canvas.graphics.drawImage(pocketImage, (viewWidth - 160) / 2, viewHeight / 2
                + 10, Graphics.TOP | Graphics.LEFT);

        // animStep advances at most once per 5 ms, and the stick is drawn only on frames where it
        // advances: at the bar's x for step 1, 10 pixels left for steps 2 and 3, and back at x
        // from step 4.
        if (System.currentTimeMillis() - lastFrameTime > 5L) {

            lastFrameTime = System.currentTimeMillis();
            animStep++;

            if (animStep < 2) {
                canvas.graphics.drawImage(stickImage, (viewWidth - 160) / 2, viewHeight
                        / 2 + 10 + 7, Graphics.TOP | Graphics.LEFT);
            }

            if (animStep >= 2 && animStep < 4) {
                canvas.graphics.drawImage(stickImage,
                        (viewWidth - 160) / 2 - 10, viewHeight / 2 + 10 + 7, Graphics.TOP | Graphics.LEFT);
            }

            if (animStep >= 4) {
                canvas.graphics.drawImage(stickImage, (viewWidth - 160) / 2, viewHeight
                        / 2 + 10 + 7, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The ball moves across 128 pixels as items load: 3 of 6 loaded puts it at 8 + 20 + 64 =
        // 92 on the 176-wide screen.
        canvas.graphics.drawImage(ballImage, (viewWidth - 160) / 2 + 20
                + 128 * loaded / total, viewHeight / 2 + 10 + 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The scene is attached before it becomes current, so it is ready for its first render.
     */
    private void advanceScene() {
        if (nextScene != null) {
            nextScene.attach(canvas);
            canvas.scene = nextScene;
        }
    }
}
