/*
 * Base type for the canvas's screens: the canvas sets graphics around render and forwards mapped
 * keys, and attach runs before a scene becomes current. items lists the resource names LoadingView
 * loads first. The static sizes are copied from GameCanvas once, when the class is initialized.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class Scene {
    GameCanvas canvas;
    Graphics graphics;
    byte kind;
    int loadIndex;
    Vector items;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;

    static {
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    public Scene() {
    }

    public abstract void attach(GameCanvas canvas);

    public abstract void release();

    public abstract void onKeyPressed(int key);

    public abstract void onKeyReleased(int key);

    public abstract void render();
}
